/*
 * Robolectric tests for the Code tab and its block editor. Project rows are inserted into the
 * BlocklyProjects table through the content resolver, and must then show newest first in the
 * fragment's ListView. They must also be renamed, soft-deleted and created through the long-press
 * action mode, the toolbar and dialogs. Other tests open CodeActivity on a project URI and drive
 * its block editor's view tree. They run the generated Python on the robot through publish
 * messages, stop it, and check that the blocks are saved to the row and read back. Each test polls
 * with waitFor until the app's asynchronous work has landed.
 */
package com.vellador.aisoylab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.blockly.model.Block;
import com.google.blockly.model.BlockDefinition;
import com.vellador.aisoylab.activity.CodeActivity;
import com.vellador.aisoylab.activity.TabbarActivity;
import com.vellador.aisoylab.content.CodeContract;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The Code tab's project list and the block editor. */
public class CodeTest extends RobotAppTest {

    /**
     * Used by every test to seed and read the projects table directly, without going through the
     * UI.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri projects = CodeContract.BlocklyProjects.getUri(RuntimeEnvironment.getApplication());

    /**
     * Works on the most recent dialog. A null text leaves the name field as shown, while an empty
     * string clears it before the button is pressed.
     */
    private static void answer(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.name);
        if (text != null) name.setText(text);
        dialog.getButton(button).performClick();
    }

    /**
     * Builds a fresh row view for each adapter position instead of reading on-screen children, so
     * rows are seen even before the list has laid them out.
     */
    private static List<String> shown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * Fires the long-click listener directly, then takes the action mode the fragment keeps in its
     * private currentActionMode field and triggers the chosen menu item on it.
     */
    private static void longPressAndChoose(Fragment fragment, ListView list, int position, int item) {
        View row = list.getAdapter().getView(position, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
        ActionMode mode = ReflectionHelpers.getField(fragment, "currentActionMode");
        mode.getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void projectsListedNewestFirstCreatedRenamedAndRemoved() throws Exception {
        // The row with the later CREATED value is inserted second, so the expected order, newer
        // then older, shows the list sorts by date and not by insertion.
        for (String[] row : new String[][]{{"older", "2026-01-01 10:00:00"}, {"newer", "2026-02-01 10:00:00"}}) {
            ContentValues values = new ContentValues();
            values.put(CodeContract.BlocklyProjects.NAME, row[0]);
            values.put(CodeContract.BlocklyProjects.CREATED, row[1]);
            values.put(CodeContract.BlocklyProjects.UPDATED, row[1]);
            resolver.insert(projects, values);
        }
        TabbarActivity tabs = connect();
        // The tab grid has to exist before the Code tab button is pressed.
        waitFor(() -> tabs.findViewById(R.id.gridView) != null);
        tabs.findViewById(R.id.action_code).performClick();
        waitFor(() -> tabs.findViewById(R.id.list) instanceof ListView);
        ListView list = tabs.findViewById(R.id.list);
        Fragment fragment = tabs.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        // The adapter fills asynchronously, so the test waits until both seeded rows are counted.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("newer", "older"), shown(list));
        String created = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.created)).getText().toString();
        // The created column must show at least the year taken from the stored timestamp.
        assertTrue(created, created.contains("2026"));

        // Position 1 holds older; once renamed it keeps its place, so the order stays by date and
        // not by name.
        longPressAndChoose(fragment, list, 1, R.id.rename);
        answer("renamed", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shown(list).equals(List.of("renamed", "newer")));

        longPressAndChoose(fragment, list, 1, R.id.remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(list).equals(List.of("renamed")));
        // Removal marks the row with deleted = 1 instead of deleting it, so the row is still found
        // by this query.
        try (android.database.Cursor removed = resolver.query(projects, null, "deleted = 1", null, null)) {
            assertEquals(1, removed.getCount());
        }

        Toolbar toolbar = tabs.findViewById(R.id.appbar);
        toolbar.getMenu().performIdentifierAction(R.id.new_project, 0);
        // An empty name is accepted. The new project, the third insert, is opened in the editor by
        // its row URI and listed under the unnamed label.
        answer("", AlertDialog.BUTTON_POSITIVE);
        Intent editor = nextStarted(CodeActivity.class);
        assertEquals(projects + "/3", editor.getData().toString());
        waitFor(() -> shown(list).contains(tabs.getString(R.string.unnamed)));
    }

    /**
     * Inserts a project named dance; the XML column is set only when xml is given, so null makes a
     * row with no stored blocks.
     */
    private Uri project(String xml) {
        ContentValues values = new ContentValues();
        values.put(CodeContract.BlocklyProjects.NAME, "dance");
        if (xml != null) values.put(CodeContract.BlocklyProjects.XML, xml);
        return resolver.insert(projects, values);
    }

    private CodeActivity editor(Uri project) throws Exception {
        return start(CodeActivity.class, new Intent(RuntimeEnvironment.getApplication(), CodeActivity.class).setData(project));
    }

    /**
     * Reaches the ViewGroup with one child per block by fixed child indexes from the content root,
     * so a change to the editor's layout breaks this lookup.
     */
    private static ViewGroup blocksView(CodeActivity editor) {
        // the stand-in's workspace: the column's second child scrolls the block rows
        ViewGroup root = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup column = (ViewGroup) root.getChildAt(0);
        return (ViewGroup) ((ViewGroup) column.getChildAt(1)).getChildAt(0);
    }

    @Test
    public void editorRunsGeneratedPythonStopsAndSavesBlocks() throws Exception {
        connect();
        waitFor(() -> !robot.connections().isEmpty());
        // The sound list mixes an empty string and a number with two names; the dropdown options
        // asserted below keep only beep and ding.
        robot.state.put("sounds", new org.json.JSONArray().put("beep").put("").put(7).put("ding"));
        Uri project = project(null);
        CodeActivity editor = editor(project);
        View progress = editor.findViewById(R.id.progress);
        // The progress view is gone once the editor has loaded, and only then are the title and
        // block definitions checked.
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals("dance", editor.getSupportActionBar().getTitle());
        BlockDefinition sound = null;
        for (BlockDefinition d : editor.getController().getWorkspace().getBlockFactory().getAllBlockDefinitions()) {
            if (d.getTypeName().equals("vellador_sound")) sound = d;
        }
        assertEquals(List.of("beep", "ding"), sound.getOptions("list_sounds"));

        // The toolbox sits beside the block list two levels up; its first button adds a block to
        // the workspace.
        ViewGroup toolbox = (ViewGroup) ((ViewGroup) ((ViewGroup) blocksView(editor).getParent().getParent()).getChildAt(0)).getChildAt(0);
        ((Button) toolbox.getChildAt(0)).performClick();
        waitFor(() -> blocksView(editor).getChildCount() == 1);
        Spinner spinner = (Spinner) ((ViewGroup) blocksView(editor).getChildAt(0)).getChildAt(1);
        // Selecting index 1 among the options beep and ding must set the block's field to ding.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        Block block = editor.getController().getWorkspace().getBlocks().get(0);
        assertEquals("ding", block.getFieldValue("list_sounds"));

        // Run shows the progress view at once; a fresh RoboMenu is filled and prepared to check
        // that item 96 replaces the Run item while the run lasts.
        shadowOf(editor).clickMenuItem(R.id.action_run);
        assertEquals(View.VISIBLE, progress.getVisibility());
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(editor);
        editor.onCreateOptionsMenu(menu);
        editor.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(96).isVisible() && !menu.findItem(R.id.action_run).isVisible());
        waitFor(() -> robot.received("publish", "/airos/botapp/execute_script").size() == 1);
        // The script arrives as the data field of the publish message. It must start with a
        // shebang line and hold the play call for the chosen sound between the thread list and the
        // loop over threads.
        String script = robot.received("publish", "/airos/botapp/execute_script").get(0).getJSONObject("msg").getString("data");
        assertTrue(script.startsWith("#!/usr/bin/env python\n"));
        assertTrue(script, script.contains("threads = []\n\nvellador_audio.play('ding')\n\n\nfor thread in threads:"));

        // the script runs on the robot until the user taps Stop; the robot's stop state ends the run
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Tapping item 96 must publish stop_all, hide the progress view and bring Run back in
        // place of item 96.
        shadowOf(editor).clickMenuItem(96);
        waitFor(() -> robot.received("publish", "/airos/botapp/stop_all").size() == 1 && progress.getVisibility() == View.GONE);
        editor.onPrepareOptionsMenu(menu);
        assertTrue(!menu.findItem(96).isVisible() && menu.findItem(R.id.action_run).isVisible());

        // After cover, the stored XML must hold the field value chosen above.
        cover(editor);
        android.database.Cursor row = resolver.query(projects, null, "_id=" + project.getLastPathSegment(), null, null);
        row.moveToFirst();
        String xml = CodeContract.BlocklyProjects.fromCursorPosition(row).getXml();
        row.close();
        assertTrue(xml, xml.contains("<field name=\"list_sounds\">ding</field>"));

        // Reopening the same URI must rebuild exactly one block with its field value read from the
        // stored XML.
        CodeActivity again = editor(project);
        waitFor(() -> again.findViewById(R.id.progress).getVisibility() == View.GONE && again.getController().getWorkspace().getBlocks().size() == 1);
        assertEquals("ding", again.getController().getWorkspace().getBlocks().get(0).getFieldValue("list_sounds"));
    }

    @Test
    public void projectThatFailsToLoadKeepsItsStoredBlocks() throws Exception {
        connect();
        waitFor(() -> !robot.connections().isEmpty());
        // This stored XML does not load in the editor; after cover, the row must still hold the
        // exact same string.
        String stored = "<xml><block type=\"vellador_gone\"></block></xml>";
        Uri project = project(stored);
        CodeActivity editor = editor(project);
        waitFor(() -> editor.findViewById(R.id.progress).getVisibility() == View.GONE);
        cover(editor);
        try (android.database.Cursor row = resolver.query(projects, null, "_id=" + project.getLastPathSegment(), null, null)) {
            row.moveToFirst();
            assertEquals(stored, CodeContract.BlocklyProjects.fromCursorPosition(row).getXml());
        }
    }

    @Test
    public void editorClosesOnFailedReplyAndOnUrisThatAreNotProjectRows() throws Exception {
        connect();
        waitFor(() -> !robot.connections().isEmpty());
        // The table URI without a row id, and a URI of another authority, both make the editor
        // finish straight away, without any wait.
        assertTrue(editor(projects).isFinishing());
        assertTrue(editor(Uri.parse("content://other.authority/blockly_projects/1")).isFinishing());

        // Id 99 matches no row, so the editor finishes once its lookup completes.
        CodeActivity missing = editor(Uri.withAppendedPath(projects, "99"));
        waitFor(missing::isFinishing);

        // A failing reply from the audio list service closes the editor and shows the generic
        // error toast.
        robot.failing.add("/airos/audio/get_list_audio");
        CodeActivity failed = editor(project("<xml/>"));
        waitFor(failed::isFinishing);
        assertEquals(failed.getString(R.string.there_was_an_error), ShadowToast.getTextOfLatestToast());
    }
}
