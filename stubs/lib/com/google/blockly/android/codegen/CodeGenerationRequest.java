/*
 * Plain stand-in for blockly-android (not served by any registry), no drag and drop: the members
 * CodeActivity uses. See AbstractBlocklyActivity for what it does.
 */
package com.google.blockly.android.codegen;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import java.util.List;

/**
 * Generates code with Mozilla Rhino: runs the language script and the generator scripts, then
 * calls the language's workspaceToCode with the workspace's blocks as JSON.
 */
public class CodeGenerationRequest {
    public interface CodeGeneratorCallback {
        void onFinishCodeGeneration(String generatedCode);
    }

    /** scripts: the language script's text first, then the generators'. */
    public static String generate(List<String> scripts, LanguageDefinition language, String blocksJson) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = cx.initStandardObjects();
            for (String script : scripts) {
                cx.evaluateString(scope, script, language.mLanguageFilename, 1, null);
            }
            Scriptable generator = (Scriptable) cx.evaluateString(scope, language.mGeneratorRef, "generator", 1, null);
            Function toCode = (Function) generator.get("workspaceToCode", generator);
            return Context.toString(toCode.call(cx, scope, generator, new Object[]{blocksJson}));
        } finally {
            Context.exit();
        }
    }
}
