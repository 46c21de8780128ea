/*
 * Renders a PhotoEditorView to a bitmap on a background thread and saves it through ImageTools
 * under a timestamped JPEG file name in the app directory. The resulting path is then passed to a
 * StringListener on the UI thread.
 */
package com.torneto.scaryfaceswap.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.torneto.scaryfaceswap.ImageTools;
import com.torneto.scaryfaceswap.PhotoEditorView;
import com.torneto.scaryfaceswap.listeners.StringListener;

public final class SaveBitmapTask extends AsyncTask<PhotoEditorView, Void, String> {
    Context context;
    StringListener listener;
    @Override
    protected final String doInBackground(PhotoEditorView... editor) {
        Bitmap result;
        String filename, path;
        // Only the first editor passed to execute is used. The file name is face_ plus
        // ImageTools.createTimeStamp() plus .jpg.
        result = editor[0].renderBitmap();
        filename = "face_" + ImageTools.createTimeStamp() + ".jpg";
        path = ImageTools.saveBitmapToAppDir(context, result, filename);
        return path;
    }

    @Override
    protected final void onPostExecute(String result) {
        listener.onValue(result);
    }

    public SaveBitmapTask(Context context, StringListener listener){
        this.context = context;
        this.listener = listener;
    }
}
