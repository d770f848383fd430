/*
 * Plain stand-in for blockly-android (not served by any registry), no drag and drop: the members
 * CodeActivity uses. See AbstractBlocklyActivity for what it does.
 */
package com.google.blockly.model;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A block type from its JSON: type, message0 and args0, of which dropdowns become fields. */
public class BlockDefinition {
    private final JSONObject json;
    private final String typeName;

    public BlockDefinition(JSONObject json) throws BlockLoadingException {
        this.json = json;
        this.typeName = json.optString("type");
        if (typeName.isEmpty()) throw new BlockLoadingException("Block definition without type: " + json);
    }

    public String getTypeName() { return typeName; }

    /** The message with its %n placeholders left out. */
    public String getLabel() { return json.optString("message0", typeName).replaceAll("\\s*%\\d+", "").trim(); }

    /** The dropdown fields' names, in order. */
    public List<String> getDropdownNames() {
        List<String> names = new ArrayList<>();
        JSONArray args = json.optJSONArray("args0");
        for (int i = 0; args != null && i < args.length(); i++) {
            JSONObject arg = args.optJSONObject(i);
            if (arg != null && "field_dropdown".equals(arg.optString("type"))) names.add(arg.optString("name"));
        }
        return names;
    }

    /** The values of one dropdown's [label, value] options. */
    public List<String> getOptions(String field) {
        List<String> values = new ArrayList<>();
        JSONArray args = json.optJSONArray("args0");
        for (int i = 0; args != null && i < args.length(); i++) {
            JSONObject arg = args.optJSONObject(i);
            if (arg == null || !field.equals(arg.optString("name"))) continue;
            JSONArray options = arg.optJSONArray("options");
            for (int j = 0; options != null && j < options.length(); j++) {
                JSONArray option = options.optJSONArray(j);
                if (option != null) values.add(option.optString(1));
            }
        }
        return values;
    }
}
