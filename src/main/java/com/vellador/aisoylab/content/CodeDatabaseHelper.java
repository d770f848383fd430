/*
 * Creates or opens the code.sqlite database and builds the project table on first use. When
 * DATABASE_VERSION is raised, it drops and recreates the table, discarding every stored project.
 */
package com.vellador.aisoylab.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

public class CodeDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "code.sqlite";

    public static final int DATABASE_VERSION = 1;

    public CodeDatabaseHelper(@NonNull Context context) {
        super(context
                , DATABASE_NAME
                , null
                , DATABASE_VERSION
        );
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CodeContract.BlocklyProjects.SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every existing row is lost here, whatever oldVersion was.
        db.execSQL(CodeContract.BlocklyProjects.SQL_DROP);
        db.execSQL(CodeContract.BlocklyProjects.SQL_CREATE);
    }
}
