/*
 * Plain stand-in for blockly-android (not served by any registry), no drag and drop: the members
 * CodeActivity uses. See AbstractBlocklyActivity for what it does.
 */
package com.google.blockly.model;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Block definitions by type, and new blocks made from them. */
public class BlockFactory {
    private final Map<String, BlockDefinition> definitions = new LinkedHashMap<>();

    /** Adds every definition of a JSON array. */
    public void addJsonDefinitions(String json) throws BlockLoadingException {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) addDefinition(new BlockDefinition(array.getJSONObject(i)));
        } catch (org.json.JSONException e) {
            throw new BlockLoadingException(e);
        }
    }

    public void addDefinition(BlockDefinition definition) { definitions.put(definition.getTypeName(), definition); }
    public void removeDefinition(String type) { definitions.remove(type); }
    public List<BlockDefinition> getAllBlockDefinitions() { return new ArrayList<>(definitions.values()); }

    public Block obtainBlock(String type) throws BlockLoadingException {
        BlockDefinition definition = definitions.get(type);
        if (definition == null) throw new BlockLoadingException("Unknown block type: " + type);
        return new Block(definition);
    }
}
