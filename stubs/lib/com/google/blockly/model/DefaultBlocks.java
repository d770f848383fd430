/*
 * Plain stand-in for blockly-android (not served by any registry), no drag and drop: the members
 * CodeActivity uses. See AbstractBlocklyActivity for what it does.
 */
package com.google.blockly.model;

import java.util.Collections;
import java.util.List;

/** The stand-in ships no default block set: the app's own block files are the whole palette. */
public class DefaultBlocks {
    public static List<String> getAllBlockDefinitions() { return Collections.emptyList(); }
}
