/*
 * Deletes, on a background thread, the last_images rows whose pathfile matches the first path
 * passed to execute; any further paths are ignored. Opening, querying and closing the database all
 * happen inside that one background call.
 */
package com.torneto.scaryfaceswap.tasks;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.torneto.scaryfaceswap.db.LastImageHelper;

public final class RemoveThumbnailTask extends AsyncTask<String, Void, Void> {
    Context context;

    @Override
    protected final Void doInBackground(String... paths) {
        return removeRecord(paths);
    }

    @Override
    protected final void onPostExecute(Void unused) {
    }

    public RemoveThumbnailTask(Context context){
        this.context = context;
    }

    private Void removeRecord(String... paths){
        String sql;
        LastImageHelper helper = new LastImageHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        sql = "DELETE FROM last_images where pathfile LIKE ?";
        try {
            // The path is bound as a parameter of the LIKE pattern. If an SQLException occurs, the
            // rows stay in place and the database is still closed below.
            database.execSQL(sql, new Object[]{paths[0]});
        } catch (SQLException e){
        }
        database.close();
        helper.close();
        return null;
    }
}
