/*
 * Plain stand-in for blockly-android (not served by any registry), no drag and drop: the members
 * CodeActivity uses. See AbstractBlocklyActivity for what it does.
 */
package com.google.blockly.model;

import android.util.Xml;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * One stack of blocks, run top to bottom. Its XML is Blockly's: the first block at the top, each
 * next one inside the previous one's next element.
 */
public class Workspace {
    private static final String NAMESPACE = "https://developers.google.com/blockly/xml";

    private final BlockFactory factory;
    private final List<Block> blocks = new ArrayList<>();

    public Workspace(BlockFactory factory) { this.factory = factory; }

    public BlockFactory getBlockFactory() { return factory; }
    public List<Block> getBlocks() { return blocks; }
    public void addBlock(Block block) { blocks.add(block); }

    public void serializeToXml(OutputStream os) throws BlocklySerializerException {
        try {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(os, "UTF-8");
            xml.setPrefix("", NAMESPACE);
            xml.startTag(NAMESPACE, "xml");
            for (Block block : blocks) {
                xml.startTag(NAMESPACE, "block").attribute(null, "type", block.getType());
                for (java.util.Map.Entry<String, String> field : block.getFields().entrySet()) {
                    xml.startTag(NAMESPACE, "field").attribute(null, "name", field.getKey()).text(field.getValue()).endTag(NAMESPACE, "field");
                }
                if (block != blocks.get(blocks.size() - 1)) xml.startTag(NAMESPACE, "next");
            }
            for (int i = blocks.size() - 1; i >= 0; i--) {
                xml.endTag(NAMESPACE, "block");
                if (i > 0) xml.endTag(NAMESPACE, "next");
            }
            xml.endTag(NAMESPACE, "xml");
            xml.endDocument();
        } catch (Exception e) {
            throw new BlocklySerializerException(e);
        }
    }

    /** Replaces the blocks with those of the XML, in document order. */
    public void loadXml(String text) throws BlockLoadingException {
        List<Block> loaded = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            Block current = null;
            String field = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "block".equals(parser.getName())) {
                    current = factory.obtainBlock(parser.getAttributeValue(null, "type"));
                    loaded.add(current);
                } else if (event == XmlPullParser.START_TAG && "field".equals(parser.getName())) {
                    field = parser.getAttributeValue(null, "name");
                } else if (event == XmlPullParser.TEXT && field != null && current != null) {
                    current.setFieldValue(field, parser.getText());
                } else if (event == XmlPullParser.END_TAG && "field".equals(parser.getName())) {
                    field = null;
                }
            }
        } catch (BlockLoadingException e) {
            throw e;
        } catch (Exception e) {
            throw new BlockLoadingException(e);
        }
        blocks.clear();
        blocks.addAll(loaded);
    }

    /** The blocks as a JSON array of {type, fields}, as the generator script reads them. */
    public String toJson() {
        JSONArray array = new JSONArray();
        try {
            for (Block block : blocks) {
                array.put(new JSONObject().put("type", block.getType()).put("fields", new JSONObject(block.getFields())));
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }
}
