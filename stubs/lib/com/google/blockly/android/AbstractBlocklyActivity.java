/*
 * Plain stand-in for blockly-android's AbstractBlocklyActivity (the library is not served by any
 * registry), no drag and drop. The screen holds a toolbox row, one button for each block of the
 * toolbox XML, which adds that block to the bottom of the workspace; the workspace below shows the
 * blocks in order, each with a spinner for each dropdown field. Block definitions come from the
 * JSON assets, the workspace loads and saves Blockly's XML, and Run generates code by running the
 * language and generator scripts through Mozilla Rhino, handing it to getCodeGenerationCallback.
 * The menu holds run, load, clear and save under their ids; Run is the one that acts.
 */
package com.google.blockly.android;

import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.codegen.LanguageDefinition;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlockFactory;
import com.google.blockly.model.Workspace;
import com.google.blockly.utils.BlockLoadingException;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBlocklyActivity extends AppCompatActivity {
    private static final String TAG = "AbstractBlocklyActivity";

    private BlocklyController controller;
    private LinearLayout blocksView;

    protected abstract List<String> getBlockDefinitionsJsonPaths();
    protected abstract LanguageDefinition getBlockGeneratorLanguage();
    protected abstract List<String> getGeneratorsJsPaths();
    protected abstract String getToolboxContentsXmlPath();
    protected abstract CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BlockFactory factory = new BlockFactory();
        try {
            for (String path : getBlockDefinitionsJsonPaths()) factory.addJsonDefinitions(readAsset(path));
        } catch (IOException | BlockLoadingException e) {
            throw new IllegalStateException("Block definitions could not be loaded", e);
        }
        controller = new BlocklyController(new Workspace(factory), this::showBlocks);

        LinearLayout toolbox = new LinearLayout(this);
        for (final String type : readToolbox()) {
            Button button = new Button(this);
            try {
                button.setText(factory.obtainBlock(type).getDefinition().getLabel());
            } catch (BlockLoadingException e) {
                continue;
            }
            button.setOnClickListener(v -> {
                try {
                    controller.addBlock(type);
                } catch (BlockLoadingException e) {
                    Log.w(TAG, e);
                }
            });
            toolbox.addView(button);
        }
        HorizontalScrollView toolboxScroll = new HorizontalScrollView(this);
        toolboxScroll.addView(toolbox);
        blocksView = new LinearLayout(this);
        blocksView.setOrientation(LinearLayout.VERTICAL);
        ScrollView blocksScroll = new ScrollView(this);
        blocksScroll.addView(blocksView);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(toolboxScroll);
        column.addView(blocksScroll);

        FrameLayout root = new FrameLayout(this);
        root.addView(column);
        root.addView(onCreateContentView(0));
        setContentView(root);

        onAutoload();
    }

    /** The view laid over the workspace. */
    protected View onCreateContentView(int containerId) {
        // containerId is ignored and an empty overlay is returned; blockly-android's default
        // inflates its unified workspace layout into the container.
        return new FrameLayout(this);
    }

    /** Nothing is saved by this stand-in, so nothing is loaded. */
    protected boolean onAutoload() {
        return false;
    }

    public BlocklyController getController() {
        return controller;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_run, Menu.NONE, "Run").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, R.id.action_load, Menu.NONE, "Load");
        menu.add(Menu.NONE, R.id.action_clear, Menu.NONE, "Clear");
        menu.add(Menu.NONE, R.id.action_save, Menu.NONE, "Save");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_run) {
            onRunCode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Generates the workspace's code off the main thread; the callback gets null on failure. */
    protected void onRunCode() {
        final CodeGenerationRequest.CodeGeneratorCallback callback = getCodeGenerationCallback();
        final LanguageDefinition language = getBlockGeneratorLanguage();
        final List<String> scripts = new ArrayList<>();
        // The workspace goes to the generator as JSON; blockly-android's CodeGenerationRequest
        // takes the workspace as Blockly XML.
        final String blocks = controller.getWorkspace().toJson();
        new Thread(() -> {
            String code = null;
            try {
                scripts.add(readAsset(language.mLanguageFilename));
                for (String path : getGeneratorsJsPaths()) scripts.add(readAsset(path));
                code = CodeGenerationRequest.generate(scripts, language, blocks);
            } catch (Exception e) {
                Log.w(TAG, "Code generation failed", e);
            }
            callback.onFinishCodeGeneration(code);
        }).start();
    }

    private String readAsset(String path) throws IOException {
        try (InputStream in = getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /** The block types of the toolbox XML, in order. */
    private List<String> readToolbox() {
        List<String> types = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(readAsset(getToolboxContentsXmlPath())));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Every block start tag becomes a button, nested ones included, and category and
                // shadow tags are passed over; in blockly-android a block nested in another
                // block's value is part of that block, and categories become toolbox tabs.
                if (event == XmlPullParser.START_TAG && "block".equals(parser.getName())) {
                    types.add(parser.getAttributeValue(null, "type"));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Toolbox not loaded", e);
        }
        return types;
    }

    private void showBlocks() {
        runOnUiThread(() -> {
            blocksView.removeAllViews();
            for (final Block block : controller.getWorkspace().getBlocks()) {
                LinearLayout row = new LinearLayout(this);
                TextView label = new TextView(this);
                label.setText(block.getDefinition().getLabel());
                row.addView(label);
                // Only dropdown fields get a control here; blockly-android renders each kind of
                // field, text and number included, and the blocks' connections.
                for (final String field : block.getFields().keySet()) {
                    final List<String> options = new ArrayList<>(block.getDefinition().getOptions(field));
                    if (!options.contains(block.getFieldValue(field))) options.add(block.getFieldValue(field));
                    Spinner spinner = new Spinner(this);
                    spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options));
                    spinner.setSelection(options.indexOf(block.getFieldValue(field)));
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            block.setFieldValue(field, options.get(position));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    row.addView(spinner);
                }
                blocksView.addView(row);
            }
        });
    }
}
