/*
 * Plain stand-in for blockly-android (not served by any registry), no drag and drop: the members
 * CodeActivity uses. See AbstractBlocklyActivity for what it does.
 */
package com.google.blockly.android.control;

import com.google.blockly.model.Workspace;
import com.google.blockly.utils.BlockLoadingException;

/** The workspace and the calls that change it; the listener redraws the workspace view. */
public class BlocklyController {
    private final Workspace workspace;
    private final Runnable onChange;

    public BlocklyController(Workspace workspace, Runnable onChange) {
        this.workspace = workspace;
        this.onChange = onChange;
    }

    public Workspace getWorkspace() { return workspace; }

    public void loadWorkspaceContents(String xml) throws BlockLoadingException {
        workspace.loadXml(xml);
        onChange.run();
    }

    public void addBlock(String type) throws BlockLoadingException {
        workspace.addBlock(workspace.getBlockFactory().obtainBlock(type));
        onChange.run();
    }
}
