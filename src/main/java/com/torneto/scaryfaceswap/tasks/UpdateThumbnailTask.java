/*
 * Records a thumbnail path for an image file in the last_images table on a background thread, as
 * an update-or-insert keyed on pathfile. It is called with two strings: paths[0] is the thumbnail
 * path and paths[1] is the image file path.
 */
package com.torneto.scaryfaceswap.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.torneto.scaryfaceswap.db.LastImageHelper;

import java.util.Calendar;

public final class UpdateThumbnailTask extends AsyncTask<String, Void, Void> {
    Context context;

    @Override
    protected final Void doInBackground(String... paths) {
        LastImageHelper helper = new LastImageHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues contents = new ContentValues();
        contents.put("paththb",paths[0]);
        contents.put("date", Calendar.getInstance().getTimeInMillis());
        String[] selectionArgs = {paths[1]};
        // Rows matching paths[1] get the new thumbnail path and the current time in milliseconds.
        // When no row matches, a new row holding both paths and the time is inserted, so repeated
        // calls for one file refresh its row instead of adding another.
        int affected = database.update("last_images", contents, "pathfile LIKE ?", selectionArgs);
        if (affected <= 0){
            ContentValues newContent = new ContentValues();
            newContent.put("paththb",paths[0]);
            newContent.put("pathfile",paths[1]);
            newContent.put("date", Calendar.getInstance().getTimeInMillis());
            database.insert("last_images", null, newContent);
        }
        database.close();
        helper.close();
        return null;
    }

    public UpdateThumbnailTask(Context context){
        this.context = context;
    }

    @Override
    protected final void onPostExecute(Void unused) {
    }
}
