/*
 * Plain stand-in for blockly-android (not served by any registry), no drag and drop: the members
 * CodeActivity uses. See AbstractBlocklyActivity for what it does.
 */
package com.google.blockly.model;

public class BlocklySerializerException extends Exception {
    public BlocklySerializerException(Throwable cause) { super(cause); }
}
