/*
 * Opens the LastImage.db SQLite database at version 1 and creates its single last_images table,
 * which holds two path strings and an integer date per row. Any version change, up or down, drops
 * the table and rebuilds it empty.
 */
package com.torneto.scaryfaceswap.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class LastImageHelper extends SQLiteOpenHelper
    {
    private static final String DATABASE_NAME = "LastImage.db";

    private static final int DATABASE_VERSION = 1;

    public LastImageHelper(Context context)
        {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }   // -----------------------------------------------------------------------

    @Override
    public final void onCreate(SQLiteDatabase db)
        {
        // Declaring _id as INTEGER PRIMARY KEY makes it the rowid alias, so SQLite assigns it when
        // an insert leaves it out.
        db.execSQL("CREATE TABLE last_images (_id INTEGER PRIMARY KEY,paththb TEXT,pathfile TEXT,date INT )");
        }   // -----------------------------------------------------------------------

    // сюда попадаем когда происходит апдейт на новую версию
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        // сносим по старому сценарию и создаём новую таблицу
        db.execSQL("DROP TABLE IF EXISTS last_images");
        onCreate(db);
        }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        // SQLiteOpenHelper's default onDowngrade throws; routing here makes a downgrade also wipe
        // and rebuild the table.
        onUpgrade(db, oldVersion, newVersion);
        }

    }   // ******************************************************************************
