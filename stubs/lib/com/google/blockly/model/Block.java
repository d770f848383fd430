/*
 * Plain stand-in for blockly-android (not served by any registry), no drag and drop: the members
 * CodeActivity uses. See AbstractBlocklyActivity for what it does.
 */
package com.google.blockly.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** One block on the workspace: its type and its fields' values (a dropdown starts on its first). */
public class Block {
    private final BlockDefinition definition;
    private final Map<String, String> fields = new LinkedHashMap<>();

    Block(BlockDefinition definition) {
        this.definition = definition;
        for (String name : definition.getDropdownNames()) {
            java.util.List<String> options = definition.getOptions(name);
            fields.put(name, options.isEmpty() ? "" : options.get(0));
        }
    }

    public BlockDefinition getDefinition() { return definition; }
    public String getType() { return definition.getTypeName(); }
    public Map<String, String> getFields() { return fields; }
    public String getFieldValue(String name) { return fields.get(name); }
    public void setFieldValue(String name, String value) { fields.put(name, value); }
}
