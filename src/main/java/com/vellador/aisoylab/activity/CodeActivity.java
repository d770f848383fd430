/*
 * Hosts a Blockly workspace for one stored project, generates Python from its blocks and sends it
 * to the robot to run. onCreate reads the project row named by the intent's content URI. onResume
 * then asks the robot for its OS version, and the broadcast receiver chains that reply into a
 * sound-list request, rebuilds the sound block's dropdown and only then loads the project XML.
 * Running wraps the generated code in a fixed Python preamble and publishes it on the
 * execute-script topic; the running flag, menu and progress view are reset when a stop state
 * arrives. onPause writes the workspace back to the provider, but only after loading has finished.
 */
package com.vellador.aisoylab.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.vellador.aisoylab.AppDelegate;
import com.vellador.aisoylab.R;
import com.vellador.aisoylab.Utils;
import com.vellador.aisoylab.content.CodeContract;
import com.vellador.aisoylab.rb_messages.StringMessage;
import com.vellador.rbmanager.RBManager;
import com.vellador.rbmanager.RBUtils;
import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.codegen.LanguageDefinition;
import com.google.blockly.model.BlockDefinition;
import com.google.blockly.model.BlockFactory;
import com.google.blockly.model.BlocklySerializerException;
import com.google.blockly.model.DefaultBlocks;
import com.google.blockly.utils.BlockLoadingException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeActivity extends AbstractBlocklyActivity {

    /**
     * Menu item id for the stop action added in onCreateOptionsMenu; it must not collide with the
     * inherited menu ids.
     */
    private static final int ACTION_STOP                    = 96;
    /**
     * Generator script loaded alongside the language definition from getBlockGeneratorLanguage.
     */
    private static final List<String> GENERATORS_JS_PATHS   = Arrays.asList(
            "vellador/vellador_blockly_python_generator.js");

    /**
     * Stays null when the URI matched no row; loadProject then finishes the activity.
     */
    private CodeContract.BlocklyProject blocklyProject  = null;
    private View progressView                           = null;
    /**
     * Becomes true only in loadProject; onPause saves nothing before then, so the stored XML is
     * never overwritten by the still-empty workspace.
     */
    private boolean loaded                              = false;
    /**
     * True from the moment Run starts until a stop is reported; it decides which of Run and Stop
     * is visible.
     */
    private boolean running                             = false;
    /**
     * Filled from the build-version field of the version reply.
     */
    private int buildVersion                            = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.unnamed);

        progressView = findViewById(R.id.progress);

        // Only URIs of the form authority/blockly_projects/<number> match, with code 0; for
        // example .../blockly_projects/12 gives project id "12" below, while any other URI
        // finishes the activity.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(CodeContract.getAuthority(this),
                "blockly_projects/#",
                0);

        final Uri inputUri = getIntent().getData();
        if (inputUri == null || matcher.match(inputUri) != 0) {
            finish();
            return;
        }

        final String blocklyProjectId = inputUri.getLastPathSegment();

        final ContentResolver resolver = getContentResolver();
        final Uri fileUri              = CodeContract.BlocklyProjects.getUri(this);
        // The id is numeric here because the matcher's # segment accepts only digits.
        final String where             = "_id=" + blocklyProjectId;

        final Cursor cursor = resolver.query(fileUri,
                null,
                where,
                null,
                null);
        // An empty result returns without finishing; blocklyProject stays null and loadProject
        // closes the activity later.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            return;
        }

        blocklyProject = CodeContract.BlocklyProjects.fromCursorPosition(cursor);
        cursor.close();

        final String projectName = blocklyProject.getName();
        // Falls back to the unnamed label when the stored name is null or empty.
        actionBar.setTitle(!TextUtils.isEmpty(projectName) ? projectName :
                getString(R.string.unnamed));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final boolean result = super.onCreateOptionsMenu(menu);

        // Remove unnecessary items
        menu.findItem(R.id.action_load).setVisible(false);
        menu.findItem(R.id.action_clear).setVisible(false);
        menu.findItem(R.id.action_save).setVisible(false);

        // Stop is always shown as an action; onPrepareOptionsMenu hides whichever of Run and Stop
        // does not apply.
        menu.add(Menu.NONE, ACTION_STOP, Menu.NONE, R.string.stop)
                .setIcon(R.drawable.ic_stop_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The invalidateOptionsMenu calls elsewhere make this run again whenever running changes.
        menu.findItem(R.id.action_run).setVisible(!running);
        menu.findItem(ACTION_STOP).setVisible(running);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int actionId = item.getItemId();
        switch (actionId) {
            case android.R.id.home: {
                finish();
                return true;
            }

            case ACTION_STOP: {
                // Publishing stop-all does not reset running here; the reset waits for the state
                // topic to report stop.
                AppDelegate.getInstance().publishTopic(Utils.RB_TOPIC_AIROS_BOTAPP_STOP_ALL, null);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected View onCreateContentView(int blocklyLayout) {
        // The inflated layout must contain the view with id progress, which onCreate looks up.
        return getLayoutInflater().inflate(R.layout.vellador_blockly_workspace, null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any earlier run is treated as finished, because the state topic was unsubscribed during
        // the pause and a stop notice may have been missed.
        running = false;
        invalidateOptionsMenu();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Utils.RB_VELLADOR_SERVICE_GET_LIST_SOUNDS);
        intentFilter.addAction(Utils.RB_SERVICE_GET_AIROS_VERSION);
        intentFilter.addAction(Utils.RB_TOPIC_AIROS_BOTAPP_STATE);
        // Registered here and unregistered in onPause, so replies are handled only while the
        // activity is in front.
        registerReceiver(receiver, intentFilter);

        AppDelegate.getInstance().subscribeTopic(Utils.RB_TOPIC_AIROS_BOTAPP_STATE);

        // The load chain runs until the first completed load; later resumes keep the current
        // workspace. The progress view stays visible until the sound-list reply arrives.
        if (!loaded) {
            progressView.setVisibility(View.VISIBLE);
            AppDelegate.getInstance().callService(Utils.RB_SERVICE_GET_AIROS_VERSION, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        String xml = null;
        // 8 KB is only the initial capacity; the stream grows for larger workspaces.
        final ByteArrayOutputStream os = new ByteArrayOutputStream(8 * 1024);
        try {
            getController().getWorkspace().serializeToXml(os);
            // A serializer or encoding failure leaves xml null, which skips the save below.
            xml = os.toString("UTF-8");
        } catch (BlocklySerializerException | UnsupportedEncodingException e) {
            // Do nothing
        }

        // The save needs a finished load and an existing row; the row is updated by its id.
        if (loaded && xml != null && blocklyProject != null) {
            blocklyProject.setXml(xml);

            final ContentValues values = blocklyProject.toContentValues();
            getContentResolver().update(CodeContract.BlocklyProjects.getUri(this),
                    values,
                    "_id=" + blocklyProject.getId(),
                    null);
        }

        unregisterReceiver(receiver);

        AppDelegate.getInstance().unsubscribeTopic(Utils.RB_TOPIC_AIROS_BOTAPP_STATE);

        running = false;
        // Hiding the progress view lets onRunCode's visibility check start a run after returning.
        progressView.setVisibility(View.GONE);
    }

    @Override
    protected List<String> getBlockDefinitionsJsonPaths() {
        // Copies the default list so adding the app's block file leaves the list from
        // DefaultBlocks as it was.
        final List<String> paths = new ArrayList<>(DefaultBlocks.getAllBlockDefinitions());
        paths.add("vellador/vellador_blockly_blocks.json");

        return paths;
    }

    @Override
    protected LanguageDefinition getBlockGeneratorLanguage() {
        return new LanguageDefinition("vellador/python_compressed.js", "Blockly.Python");
    }

    @Override
    protected List<String> getGeneratorsJsPaths() {
        return GENERATORS_JS_PATHS;
    }

    @Override
    protected void onRunCode() {
        // The progress view doubles as a busy flag: it is visible while loading or running, so
        // repeated taps cannot start a second generation.
        if (progressView.getVisibility() == View.GONE) {
            progressView.setVisibility(View.VISIBLE);
            running = true;
            invalidateOptionsMenu();
            // Start generation
            super.onRunCode();
        }
    }

    @Override
    protected CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback() {
        return new CodeGenerationRequest.CodeGeneratorCallback() {
            @Override
            public void onFinishCodeGeneration(final String code) {
                // View and menu updates are posted to the main thread because the callback is not
                // tied to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        // Null or empty output ends the run at once, with nothing published.
                        if (TextUtils.isEmpty(code)) {
                            progressView.setVisibility(View.GONE);
                            running = false;
                            invalidateOptionsMenu();
                            return;
                        }

                        // Two newlines keep the generated code apart from the for loop that
                        // follows it in the script.
                        final String newCode = code + "\n\n";

                        StringMessage msg = new StringMessage();
                        // The generated code is placed after threads = [], so it can use the
                        // vellador_ objects created above and append threads to that list; the script
                        // then starts and joins every thread and sets both languages again from
                        // the configured system language.
                        msg.data = "#!/usr/bin/env python\n\n" +
                                "import airos5sdk.qr\n" +
                                "import airos5sdk.tts\n" +
                                "import airos5sdk.asr\n" +
                                "import airos5sdk.color\n" +
                                "import airos5sdk.touch\n" +
                                "import airos5sdk.audio\n" +
                                "import airos5sdk.accel\n" +
                                "import airos5sdk.servo\n" +
                                "import airos5sdk.performance\n" +
                                "import airos5sdk.vision\n" +
                                "import airos5sdk.display\n" +
                                "import threading\n" +
                                "import time\n" +
                                "vellador_qr = airos5sdk.qr.Qr()\n" +
                                "vellador_tts = airos5sdk.tts.Tts()\n" +
                                "vellador_asr = airos5sdk.asr.Asr()\n" +
                                "vellador_heart = airos5sdk.color.Color()\n" +
                                "vellador_touch = airos5sdk.touch.Touch()\n" +
                                "vellador_audio = airos5sdk.audio.Audio()\n" +
                                "vellador_accel = airos5sdk.accel.Accel()\n" +
                                "vellador_servo = airos5sdk.servo.Servo()\n" +
                                "vellador_vision = airos5sdk.vision.Vision()\n" +
                                "vellador_performance = airos5sdk.performance.Performance()\n" +
                                "\n" +
                                "from airos.helper import ConfigHelper\n" +
                                "\n" +
                                "vellador_display = airos5sdk.display.Display()\n" +
                                "config = ConfigHelper()\n" +
                                "system_lang=config.get_value('language')\n" +
                                "\n" +
                                "vellador_tts.set_language(system_lang)\n" +
                                "vellador_asr.set_language(system_lang)\n" +
                                "\n" +
                                "threads = []\n" +
                                "\n" + newCode +
                                "for thread in threads:\n" +
                                "\tthread.start()\n" +
                                "\n" +
                                "for thread in threads:\n" +
                                "\tthread.join()\n" +
                                "\n" +
                                "vellador_tts.set_language(system_lang)\n" +
                                "vellador_asr.set_language(system_lang)\n";

                        // running stays true after publishing; it is cleared by the botapp state
                        // broadcast or by the next pause or resume.
                        AppDelegate.getInstance().publishTopic(Utils.RB_TOPIC_AIROS_BOTAPP_EXECUTE_SCRIPT, msg);
                    }
                });
            }
        };
    }

    private void loadProject() {
        // Reached with a null project when onCreate found no row; the activity closes then.
        if (blocklyProject == null) {
            finish();
            return;
        }

        final String xml = blocklyProject.getXml();
        // Empty XML leaves the workspace empty. A load failure leaves loaded false, so no pause
        // overwrites the stored project with the workspace.
        if (!TextUtils.isEmpty(xml)) {
            try {
                getController().loadWorkspaceContents(xml);
            } catch (BlockLoadingException e) {
                return;
            }
        }

        loaded = true;
    }

    /**
     * Rebuilds the vellador_sound block definition from the robot's sound list so its dropdown offers
     * those names. For {"list":["beep","",7,"ding"]} the empty string and the number are skipped,
     * and the options become [["beep","beep"],["ding","ding"]], each pair being label and value.
     */
    private void handleGetListSoundsCallback(@NonNull final String response) {
        final BlockFactory factory           = getController().getWorkspace().getBlockFactory();
        final List<String> soundsArr         = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(response);
            JSONArray items = obj.optJSONArray("list");
            if (items != null) {
                int total = items.length();
                for (int i = 0; i < total; ++i) {
                    final Object item = items.get(i);
                    if (item instanceof String) {
                        String sound = (String) item;
                        if (!TextUtils.isEmpty(sound)) {
                            soundsArr.add(sound);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Do nothing
        }

        int total = soundsArr.size();
        // With no usable sounds the existing definition is left in place.
        if (total > 0) {
            try {
                JSONObject definition = new JSONObject("{\n" +
                        "    \"type\": \"vellador_sound\",\n" +
                        "    \"message0\": \"Vellador1 plays %1 %2\",\n" +
                        "    \"args0\": [{\n" +
                        "        \"type\": \"input_dummy\"\n" +
                        "      },\n" +
                        "      {\n" +
                        "        \"type\": \"field_dropdown\",\n" +
                        "        \"name\": \"list_sounds\",\n" +
                        "        \"options\": []\n" +
                        "      }\n" +
                        "    ],\n" +
                        "    \"inputsInline\": false,\n" +
                        "    \"previousStatement\": null,\n" +
                        "    \"nextStatement\": null,\n" +
                        "    \"colour\": 230,\n" +
                        "    \"tooltip\": \"\",\n" +
                        "    \"helpUrl\": \"\"\n" +
                        "  }");

                // Index 1 is the dropdown and index 0 the dummy input, so the template must keep
                // this order.
                final JSONArray args = definition.getJSONArray("args0");
                final JSONObject arg = args.getJSONObject(1);
                final JSONArray options = arg.getJSONArray("options");

                for (String sound : soundsArr) {
                    final JSONArray soundArray = new JSONArray();
                    soundArray.put(sound);
                    soundArray.put(sound);
                    options.put(soundArray);
                }

                // The old definition is removed so the factory holds only the new one under this
                // type; since the receiver calls loadProject right after this method, blocks
                // created by that load use the rebuilt definition.
                factory.removeDefinition("vellador_sound");

                final BlockDefinition blockDefinition = new BlockDefinition(definition);
                factory.addDefinition(blockDefinition);
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    private void showAlert(@NonNull final String title,
                           @NonNull final String message) {
        // Skipped when the activity is going away, since a dialog needs a live window.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected String getToolboxContentsXmlPath() {
        return "vellador/vellador_blockly_toolbox.xml";
    }

    @Override
    protected boolean onAutoload() {
        // The workspace is instead filled by loadProject once the sound-list reply has arrived.
        return false;
    }

    /**
     * Handles broadcasts for the registered actions; the op extra separates service responses from
     * topic publications, and any failed service response closes the activity.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            final String action = intent.getAction();
            final String op = intent.getStringExtra(RBManager.EXTRA_OP);

            if (RBManager.ROSMSG_OP_SERVICE_RESPONSE.equals(op)) {
                // A missing result extra counts as failure.
                if (!intent.getBooleanExtra(RBUtils.INTENT_MESSAGE_RESULT, false)) {
                    Toast.makeText(CodeActivity.this, R.string.there_was_an_error, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                if (Utils.RB_SERVICE_AIROS_BOTAPP_STOP_ALL.equals(action)) {
                    boolean result = false;
                    final String response = intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES);

                    try {
                        JSONObject object = new JSONObject(response);
                        // data is read as a boolean; a missing or unparsable value counts as
                        // failure and shows the alert below.
                        result = object.optBoolean("data");
                    } catch (Exception e) {
                        // Do nothing
                    }

                    progressView.setVisibility(View.GONE);
                    running = false;
                    invalidateOptionsMenu();

                    if (!result) {
                        showAlert(getString(R.string.error),
                                getString(R.string.there_was_an_error));
                    }
                } else if (Utils.RB_SERVICE_GET_AIROS_VERSION.equals(action)) {
                    try {
                        final String response = intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES);
                        final JSONObject object = new JSONObject(response);
                        // The data field holds JSON as text, so it is parsed a second time; when
                        // its build-version is "3", buildVersion becomes 3, and a non-numeric
                        // value makes parseInt throw.
                        final JSONObject data = new JSONObject(object.getString("data"));
                        buildVersion = Integer.parseInt(data.getString("build-version"));

                        // Only a parsable version reply continues to the sound-list request; any
                        // failure shows a toast and closes the activity.
                        AppDelegate.getInstance().callService(Utils.RB_VELLADOR_SERVICE_GET_LIST_SOUNDS, null);
                    } catch (Exception e) {
                        Toast.makeText(CodeActivity.this, R.string.there_was_an_error, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                } else if (Utils.RB_VELLADOR_SERVICE_GET_LIST_SOUNDS.equals(action)) {
                    // An empty list reply skips the rebuild but still loads the project, so the
                    // workspace opens even without sounds.
                    String values = intent.getStringExtra(RBUtils.INTENT_MESSAGE_VALUES);
                    if (!TextUtils.isEmpty(values)) {
                        handleGetListSoundsCallback(values);
                    }

                    loadProject();

                    // This is where the progress view shown in onResume is hidden.
                    progressView.setVisibility(View.GONE);
                    running = false;
                    invalidateOptionsMenu();
                }
            } else if (RBManager.ROSMSG_OP_PUBLISH.equals(op)) {
                if (Utils.RB_TOPIC_AIROS_BOTAPP_STATE.equals(action)) {
                    boolean result = false;
                    final String msg = intent.getStringExtra(RBManager.EXTRA_OP_PUBLISH_MSG);
                    try {
                        JSONObject msgObject = new JSONObject(msg);
                        // The state arrives as JSON text inside data, for example data holding
                        // {"state":"stop"}; any other state or unparsable text leaves the run
                        // flagged as running.
                        JSONObject dataObject = new JSONObject(msgObject.optString("data"));
                        result = "stop".equals(dataObject.optString("state"));
                    } catch (Exception e) {
                        // Do nothing
                    }

                    if (result) {
                        progressView.setVisibility(View.GONE);
                        running = false;
                        invalidateOptionsMenu();
                    }
                }
            }
        }
    };

}
