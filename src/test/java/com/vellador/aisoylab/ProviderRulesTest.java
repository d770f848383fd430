/*
 * Checks the content provider's rules for Blockly projects, going only through the application's
 * ContentResolver as a client would. The tests cover which URIs it answers, when observers are
 * notified, how update treats the two timestamps, whether bulk inserts are all-or-nothing, and how
 * unparseable timestamps read back. Small helpers build a row, count every row, and read back the
 * one row a selection matches. The tests assume each one starts on an empty table, which the count
 * checks rely on.
 */
package com.vellador.aisoylab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.vellador.aisoylab.content.CodeContract;
import com.vellador.aisoylab.content.CodeContract.BlocklyProject;
import com.vellador.aisoylab.content.CodeContract.BlocklyProjects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderRulesTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri projects = BlocklyProjects.getUri(RuntimeEnvironment.getApplication());

    /**
     * A null stamp leaves CREATED and UPDATED out so the provider picks them. A non-null stamp
     * sets both to the same text. A null name is still put, as an explicit null NAME.
     */
    private static ContentValues row(String name, String stamp) {
        ContentValues values = new ContentValues();
        values.put(BlocklyProjects.NAME, name);
        if (stamp != null) {
            values.put(BlocklyProjects.CREATED, stamp);
            values.put(BlocklyProjects.UPDATED, stamp);
        }
        return values;
    }

    /**
     * Fails unless the raw selection matches exactly one row, then converts that row with
     * fromCursorPosition. The cursor is closed by try-with-resources before the project is
     * returned.
     */
    private BlocklyProject only(String where) {
        try (Cursor cursor = resolver.query(projects, null, where, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return BlocklyProjects.fromCursorPosition(cursor);
        }
    }

    private int count() {
        try (Cursor cursor = resolver.query(projects, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void onlyTheProjectsTableMatches() {
        // A URI one segment below the table, such as .../1, must be refused by every operation
        // with its empty result. The final count of 0 proves that nothing was written through it.
        Uri other = Uri.withAppendedPath(projects, "1");
        assertNull(resolver.insert(other, row("x", null)));
        assertNull(resolver.query(other, null, null, null, null));
        assertEquals(0, resolver.update(other, row("x", null), null, null));
        assertEquals(0, resolver.delete(other, null, null));
        assertNull(resolver.getType(other));
        assertTrue(resolver.getType(projects).endsWith("/vnd." + CodeContract.getAuthority(RuntimeEnvironment.getApplication()) + ".blockly_projects"));
        assertEquals(0, count());
    }

    @Test
    public void observersAreToldOnlyOfChanges() {
        // Compares counts rather than absolute numbers, so notifications sent before this point do
        // not affect the check.
        int before = shadowOf(resolver).getNotifiedUris().size();
        // A delete or update that matches no row, and an empty bulk insert, each return 0 and must
        // add no notification.
        assertEquals(0, resolver.delete(projects, "_id=42", null));
        assertEquals(0, resolver.update(projects, row("x", null), "_id=42", null));
        assertEquals(0, resolver.bulkInsert(projects, new ContentValues[0]));
        assertEquals(before, shadowOf(resolver).getNotifiedUris().size());

        // One real insert must add exactly one notification, and it must be for the table URI.
        resolver.insert(projects, row("x", null));
        assertEquals(before + 1, shadowOf(resolver).getNotifiedUris().size());
        assertEquals(projects, shadowOf(resolver).getNotifiedUris().get(before).uri);
    }

    @Test
    public void updateStampsUpdatedAndKeepsCreated() {
        // Inserts with an old stamp, then renames through a full toContentValues round trip.
        // CREATED must keep the given value, while UPDATED must move to a time within the last 24
        // hours.
        Uri uri = resolver.insert(projects, row("old", "2000-01-01 00:00:00"));
        BlocklyProject project = only("_id=" + uri.getLastPathSegment());
        project.setName("new");
        assertEquals(1, resolver.update(projects, project.toContentValues(), "_id=" + project.getId(), null));

        BlocklyProject updated = only("_id=" + project.getId());
        assertEquals("new", updated.getName());
        assertEquals("2000-01-01 00:00:00.0", updated.getCreated().toString());
        assertTrue(updated.getUpdated().getTime() > System.currentTimeMillis() - 24 * 3600 * 1000L);
    }

    @Test
    public void bulkInsertKeepsAllOrNothing() {
        // A row with a null name still counts, so the first batch returns 2. The second batch
        // holds a null entry, so it must insert nothing, not even its valid first row, and the
        // count stays at 2.
        assertEquals(2, resolver.bulkInsert(projects, new ContentValues[]{row("a", null), row(null, null)}));
        assertEquals(2, count());
        assertEquals(0, resolver.bulkInsert(projects, new ContentValues[]{row("b", null), null}));
        assertEquals(2, count());
    }

    @Test
    public void unreadableTimestampsFallBackToNow() {
        // The text "yesterday" is not a timestamp, so both dates must read back within one minute
        // of now.
        resolver.insert(projects, row("odd", "yesterday"));
        long now = System.currentTimeMillis();
        BlocklyProject project = only("name='odd'");
        assertTrue(Math.abs(project.getCreated().getTime() - now) < 60000);
        assertTrue(Math.abs(project.getUpdated().getTime() - now) < 60000);
    }
}
