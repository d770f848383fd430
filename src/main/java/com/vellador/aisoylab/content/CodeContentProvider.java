/*
 * Exposes one SQLite table through a ContentProvider. A UriMatcher routes every call, and it
 * recognises only the table's directory URI; any other URI gives null or zero and touches nothing.
 * onCreate must open the database and register that URI before the other methods can act. Inserts,
 * updates and deletes that change rows notify the table URI, and query cursors register on that
 * same URI, so observers re-query after each change. update stamps the updated column itself.
 * bulkInsert writes the whole batch through one compiled statement inside a single transaction.
 */
package com.vellador.aisoylab.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CodeContentProvider extends ContentProvider {
    /**
     * Built in the constructor with NO_MATCH, so any URI not added in onCreate matches -1 and
     * falls past every switch case.
     */
    private UriMatcher uriMatcher;
    private SQLiteDatabase database;

    /**
     * This is the only match code registered, so it is the only case each method handles.
     */
    public static final int BLOCKLY_PROJECTS = 10;

    /**
     * Both MIME prefixes are filled in onCreate, and getType appends the table name to the
     * directory prefix.
     */
    private String multipleItemsTypeRoot;
    private String itemTypeRoot;

    /**
     * SimpleDateFormat is not thread-safe, and this provider may be called on several binder
     * threads at once, so it is used under its own lock. The pattern matches the format
     * Timestamp.valueOf parses when rows are read back.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public CodeContentProvider() {
        super();
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();

        CodeDatabaseHelper databaseHelper = new CodeDatabaseHelper(context);

        try {
            // If the database cannot be opened, onCreate returns false and no URI is registered,
            // so every later call matches nothing.
            database = databaseHelper.getWritableDatabase();
        } catch (Exception e) {
            return false;
        }

        String authority = CodeContract.getAuthority(context);

        uriMatcher.addURI(authority, CodeContract.BlocklyProjects.TABLE_NAME, BLOCKLY_PROJECTS);

        // With authority "a.b", for example, this is "vnd.android.cursor.dir/vnd.a.b.", and
        // getType returns it followed by "blockly_projects".
        multipleItemsTypeRoot = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + CodeContract.getAuthority(context) + ".";
        itemTypeRoot = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + CodeContract.getAuthority(context) + ".";

        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only the bare table path is registered, so a URI with an appended row id matches nothing
        // and gets null.
        switch (uriMatcher.match(uri)) {
            case BLOCKLY_PROJECTS:
                return multipleItemsTypeRoot + CodeContract.BlocklyProjects.TABLE_NAME;

            default:
                return null;
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int registersInserted = 0;

        switch (uriMatcher.match(uri)) {
            case BLOCKLY_PROJECTS:
                registersInserted = bulkInsertOnBlocklyProjects(values);
                break;
        }

        // Observers are woken only when at least one row went in, so an empty or rolled-back batch
        // stays silent.
        if (registersInserted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return registersInserted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = 0;

        switch (uriMatcher.match(uri)) {
            case BLOCKLY_PROJECTS:
                // SQLiteDatabase.insert returns -1 on failure, and the id > 0 check below then
                // yields a null Uri.
                id = database.insert(
                        CodeContract.BlocklyProjects.TABLE_NAME
                        , null
                        , values
                );
                break;
        }

        Uri uriReturn = null;

        if (id > 0) {
            // The returned Uri carries the new row id, for example .../blockly_projects/7, while
            // the change notice goes to the table URI itself.
            uriReturn = ContentUris.withAppendedId(uri, id);
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return uriReturn;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        switch (uriMatcher.match(uri)) {
            case BLOCKLY_PROJECTS:
                // With no caller order, rows come back in ascending _ID order, which is insertion
                // order.
                if (sortOrder == null) {
                    sortOrder = CodeContract.BlocklyProjects._ID + " " + "ASC";
                }

                // The first argument true makes this SELECT DISTINCT. Group-by, having and limit
                // are all unset.
                cursor = database.query(
                        true
                        , CodeContract.BlocklyProjects.TABLE_NAME
                        , projection
                        , selection
                        , selectionArgs
                        , null
                        , null
                        , sortOrder
                        , null
                );
                break;
        }

        if (cursor != null) {
            Context context = getContext();
            // The cursor listens on the same URI that insert, update and delete notify, so it is
            // marked stale after any change.
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = 0;
        switch (uriMatcher.match(uri)) {
            case BLOCKLY_PROJECTS:
                // A null selection deletes every row in the table.
                rows = database.delete(CodeContract.BlocklyProjects.TABLE_NAME, selection, selectionArgs);
                break;
        }

        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = 0;
        switch (uriMatcher.match(uri)) {
            case BLOCKLY_PROJECTS:
                // The updated column is set to the current local time, overriding any value the
                // caller supplied. The caller's own ContentValues object also gains this key. The
                // lock serialises use of the shared formatter.
                synchronized (dateFormat) {
                    values.put(CodeContract.BlocklyProjects.UPDATED, dateFormat.format(new Date()));
                }
                rows = database.update(CodeContract.BlocklyProjects.TABLE_NAME, values, selection, selectionArgs);
                break;
        }

        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rows;
    }

    private int bulkInsertOnBlocklyProjects(@NonNull ContentValues[] values) {
        int registersInserted = 0;

        // Only name and xml are inserted. created, updated and deleted take their defaults from
        // the table definition.
        SQLiteStatement query = database.compileStatement(
                "INSERT INTO " + CodeContract.BlocklyProjects.TABLE_NAME
                        + "("
                        + CodeContract.BlocklyProjects.NAME
                        + ", " + CodeContract.BlocklyProjects.XML
                        + ")"
                        + " VALUES"
                        + " (?, ?)"
        );

        // The whole batch commits together, or none of it does. If anything throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row.
        database.beginTransaction();

        try {
            for (int i = 0; i < values.length; i++) {
                String name = values[i].getAsString(CodeContract.BlocklyProjects.NAME);
                // SQLiteStatement.bindString rejects null, so a missing value is bound as SQL NULL
                // instead.
                if (name != null)
                    query.bindString(1, name);
                else
                    query.bindNull(1);

                String xml = values[i].getAsString(CodeContract.BlocklyProjects.XML);
                if (xml != null)
                    query.bindString(2, xml);
                else
                    query.bindNull(2);

                // executeInsert returns -1 for a row that was not inserted, so that row is not
                // counted.
                long index = query.executeInsert();

                if (index > -1) {
                    registersInserted++;
                }
            }

            database.setTransactionSuccessful();
            return registersInserted;
        } catch (Exception e) {
            // The transaction was never marked successful, so all rows are rolled back and 0
            // matches what the table holds.
            registersInserted = 0;
            return registersInserted;
        } finally {
            // This runs on both return paths, closing the transaction and releasing the compiled
            // statement.
            database.endTransaction();
            query.close();
        }
    }
}
