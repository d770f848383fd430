/*
 * Plain stand-in for blockly-android (not served by any registry), no drag and drop: the members
 * CodeActivity uses. See AbstractBlocklyActivity for what it does.
 */
package com.google.blockly.android.codegen;

/** A generator language: the asset script that defines it, and the name it defines. */
public class LanguageDefinition {
    public final String mLanguageFilename;
    public final String mGeneratorRef;

    public LanguageDefinition(String languageFilename, String generatorRef) {
        mLanguageFilename = languageFilename;
        mGeneratorRef = generatorRef;
    }
}
