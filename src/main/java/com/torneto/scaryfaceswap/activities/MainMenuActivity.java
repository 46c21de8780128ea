/*
 * Main menu screen that starts image editing from three sources: a gallery pick, a camera capture,
 * or a tap on a recent-image thumbnail. On Android M and later, each path first checks the
 * external storage write permission. A missing grant triggers a request whose code (1002, 1003 or
 * 1004) onRequestPermissionsResult maps back to the action or to a retry dialog. Gallery and
 * camera results arrive in onActivityResult, which resolves a file path and hands it to
 * onImageSelected; that method resets editor settings in PrefsStore and opens PhotoEditorActivity.
 * On every resume GalleryLoadTask rebuilds the recent-images row from the last_images table and
 * deletes rows whose image no longer decodes.
 */
package com.torneto.scaryfaceswap.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torneto.scaryfaceswap.R;
import com.torneto.scaryfaceswap.tasks.UpdateThumbnailTask;
import com.torneto.scaryfaceswap.ImagePathResolver;
import com.torneto.scaryfaceswap.PrefsStore;
import com.torneto.scaryfaceswap.promo.PromoRotation;
import com.torneto.scaryfaceswap.ImageTools;
import com.torneto.scaryfaceswap.db.LastImageHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Main menu: picks an image from the gallery or the camera and shows the recently used images.
 */
public class MainMenuActivity extends Activity {

    /**
     * Set to the activity itself in onCreate; the background task and the PrefsStore calls use it
     * as their Context.
     */
    Context context;
    Resources res;

    private String selectedImagePath;
    /**
     * Horizontal margin in pixels put on both sides of each recent thumbnail, read from a
     * dimension resource in onCreate.
     */
    private int panelPadding;

    /**
     * Passed as the LIMIT argument of the recent-images query, which takes a string, so at most
     * ten rows are loaded.
     */
    final String maxRecentImages = "10";

    /**
     * Request codes for startActivityForResult, switched on in onActivityResult; they are separate
     * from the permission request codes 1002 to 1004.
     */
    final int REQUEST_PICK_IMAGE = 1;
    final int REQUEST_CAPTURE_IMAGE = 2;


    LinearLayout galleryLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        // Found here because onResume clears and refills this row, and onCreate always runs before
        // the first onResume.
        galleryLayout = findViewById(R.id.gallery_last_images);

        context = this;
        res = this.getResources();
        panelPadding = (int) res.getDimension(R.dimen.main_menu_bottom_panel_padding);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        PromoRotation.init(this, new int[]{ R.id.other_games_1, R.id.other_games_2, R.id.other_games_3 , R.id.other_games_4 , R.id.other_games_5});
        PromoRotation.showPromoApps(this);
        // Old thumbnails are removed before the task adds new ones; otherwise each return to this
        // screen would append a duplicate set.
        galleryLayout.removeAllViews();

        new GalleryLoadTask().execute();


        // The info dialog shows only once: the flag defaults to true when absent and is written
        // false right after showDialog, so later resumes skip it.
        SharedPreferences shp = getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);

        if (shp.getBoolean("ufoinphoto_firsTimeDialog", true)) {
            showDialog(1);
            SharedPreferences.Editor editor = getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
            editor.putBoolean("ufoinphoto_firsTimeDialog", false);
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each permission code maps to an action on grant and to a dialog id on denial: 1002 gives
        // gallery or dialog 3, 1003 gives camera or dialog 4, and 1004 gives the recent image or
        // dialog 6.
        switch (requestCode) {
            case 1002: // GALLERY
            case 1003: // CAMERA
            case 1004: // LOAD IMAGE
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, continue with the requested action

                    if(requestCode==1002){
                        pickFromGallery();
                    }
                    else if(requestCode==1004){
                        // The callback carries no path, so this reuses the selectedImagePath that
                        // startEditingWithPermission stored before requesting.
                        startEditingWithPermission(selectedImagePath);
                    }
                    else {
                        captureFromCamera();
                    }

                } else {

                    // permission denied, show the matching permission dialog

                    showDialog(requestCode == 1002 ? 3 : (requestCode==1003 ? 4 : 6));

                }
                return;
        }
    }

    public void onClickGallery(View view) {

        // Runtime permission checks apply only from API 23; on older versions the check is skipped
        // and the gallery opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1002);

        else
            pickFromGallery();

    }

    private void pickFromGallery(){
        // ACTION_PICK on the media store URI asks a gallery app to return a content URI for the
        // chosen image.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        try {
            startActivityForResult(i, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            // No gallery app handles ACTION_PICK -> let the user choose a content provider
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            // The fallback keeps REQUEST_PICK_IMAGE, so onActivityResult treats a chooser result
            // exactly like a gallery pick.
            startActivityForResult(
                    Intent.createChooser(intent, "Select Picture"),
                    REQUEST_PICK_IMAGE);
        }
    }

    public void onClickCaptureCamera(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1003);

        else
            captureFromCamera();

    }

    private void captureFromCamera(){

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity returns null when no app can handle image capture; starting the intent
        // then would throw ActivityNotFoundException.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            try {
                // createImageFile also saves the target path in preferences, and onActivityResult
                // reads the captured image's path back from there.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        	Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                    FileProvider.getUriForFile(
                                            this,
                                            "com.torneto.scaryfaceswap.fileprovider",
                                            photoFile)

                                :

                                    Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_CAPTURE_IMAGE);
            }
            else
            {
                // Reached when createImageFile threw IOException, so the user sees the same
                // no-camera toast.
                showNoCameraError();
            }
        }
        else
        {
            showNoCameraError();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri selectedImage;

        switch (requestCode) {
            case REQUEST_CAPTURE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {

                    SharedPreferences shp = getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
                    // The path comes from what createImageFile saved before the camera started; if
                    // nothing was saved, null is passed to the editor.
                    String filePath = shp.getString(PrefsStore.IMG_PATH,null);
                    onImageSelected(filePath);
                }
                break;
            case REQUEST_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {

                    // GET PATH OF SELECTED IMAGE

                    selectedImage = data.getData();
                    // ImagePathResolver turns the returned content URI into a file path, which is
                    // what the editor expects.
                    String filePath = ImagePathResolver.getPath(this, selectedImage);
                    onImageSelected(filePath);

                } else {
                    // A cancelled or failed pick changes nothing.
                    return;
                }
                break;
            default:
                return;

        }

    }


    // Load started with the selected image
    private void onImageSelected(String selectedImagePath) {
        // Stored so openPhotoEditor can put it into the intent.
        this.selectedImagePath = selectedImagePath;

        // Reset filter elements count
        PrefsStore.resetElementsCount(context);
        // Rotation and size are reset to zero so that values from a previously edited image are
        // not carried over to the new one.
        PrefsStore.setBitmapSetup(context, true);
        PrefsStore.saveBitmapRotation(context, 0);
        PrefsStore.saveBitmapSize(context, 0, 0);

        openPhotoEditor();
    }


    private void openPhotoEditor(){
        // Start Photo Editor with selected image
        Intent detailsIntent = new Intent(MainMenuActivity.this, PhotoEditorActivity.class);
        // PhotoEditorActivity receives the path under the "IMG_PATH" extra.
        detailsIntent.putExtra("IMG_PATH", selectedImagePath);
        startActivity(detailsIntent);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".jpg";
        File image=null;
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // Creates the public Pictures folder if it is missing; the return value is not checked.
        storageDir.mkdirs();
        image = new File(storageDir, imageFileName);
        // Saved before the camera starts because this path must still be known when
        // onActivityResult runs.
        PrefsStore.saveImagePath(MainMenuActivity.this,image.getAbsolutePath());

        return image;
    }

    private void showNoCameraError(){
        Toast.makeText(this,res.getString(R.string.error_no_camera),Toast.LENGTH_SHORT).show();
    }

    /* INNER CLASSES */

    final class GalleryLoadTask extends AsyncTask{

        /**
         * Runs off the UI thread, so the database read and bitmap decoding do not block the
         * screen.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Always returns null; the work is done for its side effects on the layout and the
            // database.
            return loadLastImages();
        }

        /**
         * Nothing is left to do here because each thumbnail view was already posted to the UI
         * thread during the loop.
         */
        @Override
        protected void onPostExecute(Object result) {
        }

        private Void loadLastImages(){
            LastImageHelper dbHelper = new LastImageHelper(context);
            SQLiteDatabase db;
            Cursor cursor;
            db = dbHelper.getReadableDatabase();
            String[] projection = {
                    "_id",
                    "paththb",
                    "pathfile"
            };

            // Reads the newest rows first by date, limited to maxRecentImages rows, with column
            // indexes 0, 1 and 2 matching the projection order.
            cursor = db.query(
                    "last_images",   // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    null,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    "date DESC",               // The sort order
                    maxRecentImages
            );

            List<Long> idsToRemove = new ArrayList<Long>();

            while(cursor.moveToNext()) {
                String thumbnailPath = cursor.getString(1);
                final String filePath = cursor.getString(2);

                Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath); // czy istnieje

                if(bitmap == null){
                    // nie znaleziono
                    // Rebuilds the thumbnail from the original image at one fifth of the screen
                    // height. For example, a 1920 px screen gives 384 px.
                    bitmap = ImageTools.decodeSampledBitmap(context, filePath, 0, -1, ImageTools.getScreenHeight(context)/5, false);
                    // The original file cannot be decoded either, so the row is marked for
                    // deletion and no view is built.
                    if(bitmap == null){
                        // the image can't be loaded anymore -> remove its row
                        idsToRemove.add(cursor.getLong(0));
                        continue;
                    }
                    // Writes a new thumbnail file from the decoded bitmap, then passes the new
                    // thumbnail path and the original path to UpdateThumbnailTask.
                    thumbnailPath = ImageTools.createThumbnail(context, filePath, bitmap, ImageTools.getScreenHeight(context)/5);

                    new UpdateThumbnailTask(context).execute(new String[]{thumbnailPath, filePath});
                }

                if (bitmap != null) {
                    final ImageView image = new ImageView(context);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(panelPadding, 0, panelPadding, 0);
                    image.setLayoutParams(layoutParams);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setAdjustViewBounds(true);

                    image.setImageBitmap(bitmap);
                    image.setClickable(true);
                    // A tap goes through the same permission check as the buttons, using the
                    // filePath captured for this row.
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startEditingWithPermission(filePath);
                        }
                    });

                    // Views may only be attached on the UI thread, so each finished ImageView is
                    // posted there as soon as it is built.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            galleryLayout.addView(image);
                        }
                    });
                }

            }

            cursor.close();
            db.close();

            // Stale rows are gathered during the loop and deleted in one statement after the read
            // cursor closes; for example, ids 4 and 9 give "DELETE FROM last_images where _id IN
            // (4,9)".
            if(idsToRemove.size()>0) {

                db = dbHelper.getWritableDatabase();

                String deleteSql = "DELETE FROM last_images where _id IN (";
                for (int i = 0; i < idsToRemove.size(); i++) {
                    long theId = idsToRemove.get(i);
                    // A comma follows every id except the last, so the list is never left with a
                    // trailing separator.
                    deleteSql += theId + (i==idsToRemove.size()-1 ? "" : ",");
                }

                deleteSql+=")";
                // An SQLException is ignored; the stale rows then stay and are found again on the
                // next load.
                try {
                    db.execSQL(deleteSql);
                } catch (SQLException e) {
                }
                db.close();
            }

            dbHelper.close();

            return null;
        }
    }

    /**
     * selectedImagePath is set first so that a 1004 permission grant in onRequestPermissionsResult
     * can resume with this path.
     */
    final void startEditingWithPermission(String filePath) {
        selectedImagePath=filePath;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1004);
        else
            onImageSelected(filePath);
    }


    @Override
    protected Dialog onCreateDialog(final int id) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Dialog 1 is the info message; ids 3, 4 and 6 share one permission-error layout and
        // differ only in which request the retry repeats.
        switch (id) {

            case 1: // INFO

                alertDialogBuilder.setTitle(R.string.app_name);
                alertDialogBuilder.setIcon(R.mipmap.ic_launcher_round);
                alertDialogBuilder.setMessage(R.string.info_msg);
                alertDialogBuilder.setPositiveButton(R.string.buton_ok, null);
                return alertDialogBuilder.create();

            case 3: // PERMISSION ERROR FOR GALLERY
            case 4: // PERMISSION ERROR FOR CAMERA
            case 6: // PERMISSION ERROR FOR LOADING A RECENT IMAGE
                alertDialogBuilder.setTitle(R.string.permission_title);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setMessage(R.string.permission_msg);
                alertDialogBuilder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Maps the dialog id back to its request code, so a grant resumes the same
                        // action: 3 becomes 1002, 4 becomes 1003, and 6 becomes 1004.
                        ActivityCompat.requestPermissions(MainMenuActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, (id == 3 ? 1002 : (id == 4 ? 1003 : 1004)));
                    }

                });
                alertDialogBuilder.setNegativeButton(R.string.permission_cancel, null);

                return alertDialogBuilder.create();
        }

        // Any other id gets no dialog.
        return null;
    }

    public void onClickInfo(View view){
        // Shows the same info dialog that appears on first run.
        showDialog(1);
    }


}
