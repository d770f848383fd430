/*
 * Holds the table's column names, DDL, content URI and cursor-to-object mapping, plus a plain
 * value class for one row. The provider and database helper build the table and route calls from
 * these constants. Callers address the provider with getUri, read a positioned cursor row with
 * fromCursorPosition, and turn an object into writable columns with toContentValues.
 */
package com.vellador.aisoylab.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import com.vellador.aisoylab.R;

import java.sql.Timestamp;

public class CodeContract {

    /**
     * Read from a string resource, so the provider's URI registration and getUri are built from
     * the same value.
     */
    public static String getAuthority(@NonNull Context context) {
        return context.getString(R.string.code_content_provider_authority);
    }

    public static final class BlocklyProjects implements BaseColumns {

        public static Uri getUri(@NonNull Context context) {
            String uriString = ContentResolver.SCHEME_CONTENT + "://"
                    + CodeContract.getAuthority(context) + "/"
                    + TABLE_NAME;

            return Uri.parse(uriString);
        }

        /**
         * Reads the row the cursor currently points at, so the caller must position it first. The
         * projection must include every column read here, because getColumnIndex returns -1 for
         * absent ones.
         */
        public static BlocklyProject fromCursorPosition(@NonNull Cursor cursor) {
            BlocklyProject blocklyProject = new BlocklyProject();
            blocklyProject.id = cursor.getLong(cursor.getColumnIndex(BlocklyProjects._ID));

            try {
                // Timestamp.valueOf parses "yyyy-mm-dd hh:mm:ss". Both the SQLite default and the
                // provider's update stamp produce that form. A null or malformed value falls back
                // to the current time.
                blocklyProject.created = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(BlocklyProjects.CREATED)));
            } catch (Exception e) {
                blocklyProject.created = new Timestamp(System.currentTimeMillis());
            }

            try {
                blocklyProject.updated = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(BlocklyProjects.UPDATED)));
            } catch (Exception e) {
                blocklyProject.updated = new Timestamp(System.currentTimeMillis());
            }

            // The flag is stored as an integer, and any nonzero value reads as true.
            blocklyProject.setDeleted(cursor.getInt(cursor.getColumnIndex(BlocklyProjects.DELETED)) != 0);
            blocklyProject.setName(cursor.getString(cursor.getColumnIndex(BlocklyProjects.NAME)));
            blocklyProject.setXml(cursor.getString(cursor.getColumnIndex(BlocklyProjects.XML)));

            return blocklyProject;
        }

        public static final String TABLE_NAME = "blockly_projects";
        public static final String CREATED = "created";
        public static final String UPDATED = "updated";
        public static final String DELETED = "deleted";
        public static final String NAME = "name";
        public static final String XML = "xml";

        public static final String ON_UPDATE_TRIGGER_NAME = "after_update_" + TABLE_NAME + "_" + UPDATED;

        /**
         * _ID is an INTEGER PRIMARY KEY, so it aliases the rowid, and insert returns it. Both
         * timestamps default to local time when a row is inserted.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + BlocklyProjects._ID + " INTEGER PRIMARY KEY,"
                + BlocklyProjects.CREATED + " DATETIME NOT NULL DEFAULT (datetime('now','localtime')),"
                + BlocklyProjects.UPDATED + " DATETIME NOT NULL DEFAULT (datetime('now','localtime')),"
                + BlocklyProjects.DELETED + " BOOLEAN NOT NULL DEFAULT FALSE,"
                + BlocklyProjects.NAME + " TEXT,"
                + BlocklyProjects.XML + " TEXT"
                + ")";

        /**
         * The database helper runs this and then SQL_CREATE when upgrading, so all rows are lost.
         */
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

        private BlocklyProjects() {
        }

    }

    /**
     * id, created and updated have no setters and are filled only by fromCursorPosition. A newly
     * built instance has id 0 and null timestamps.
     */
    public static class BlocklyProject {
        private long id;
        private Timestamp created;
        private Timestamp updated;
        private boolean deleted;
        private String name;
        private String xml;

        public BlocklyProject() {
            id = 0;
        }

        public long getId() {
            return id;
        }

        public Timestamp getCreated() {
            return created;
        }

        public Timestamp getUpdated() {
            return updated;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getXml() {
            return xml;
        }

        public void setXml(String xml) {
            this.xml = xml;
        }

        /**
         * id and the timestamps are left out, so the database assigns them. A null name or xml is
         * omitted rather than written, so an update leaves that column unchanged and an insert
         * leaves it NULL.
         */
        public ContentValues toContentValues() {
            ContentValues contentValues = new ContentValues();
            contentValues.put(BlocklyProjects.DELETED, deleted);
            if (name != null) contentValues.put(BlocklyProjects.NAME, name);
            if (xml != null) contentValues.put(BlocklyProjects.XML, xml);

            return contentValues;
        }
    }

}
