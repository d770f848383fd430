/*
 * Plain stand-in for blockly-android (not served by any registry), no drag and drop: the members
 * CodeActivity uses. See AbstractBlocklyActivity for what it does.
 */
package com.google.blockly.utils;

public class BlockLoadingException extends Exception {
    public BlockLoadingException(String message) { super(message); }
    public BlockLoadingException(Throwable cause) { super(cause); }
}
