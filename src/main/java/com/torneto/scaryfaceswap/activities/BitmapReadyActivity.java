/*
 * Shows a finished image from a file path and offers three actions: save it to the shared pictures
 * folder, share it through other apps, or start over at the main menu. The path comes from the
 * IMG_PATH extra when present and is then stored through PrefsStore; otherwise it is read back
 * from PrefsStore, so a relaunch without extras still finds the last image. The decoded bitmap is
 * carried across configuration changes through the non-configuration instance. Saving shows a
 * loading layout until the media scan completes, then a saved dialog whose OK button may lead to a
 * one-time rate prompt tracked in the PHOTOS preferences.
 */
package com.torneto.scaryfaceswap.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torneto.scaryfaceswap.ImageTools;
import com.torneto.scaryfaceswap.PrefsStore;
import com.torneto.scaryfaceswap.R;
import com.torneto.scaryfaceswap.promo.PackageChecker;
import com.torneto.scaryfaceswap.promo.PromoRotation;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class BitmapReadyActivity extends Activity {

    PackageChecker rateHelper;
    /**
     * Ids of the five promo button views handed to PromoRotation.init.
     */
    private static final int[] otherButtonIds = new int[]{R.id.other_0, R.id.other_1, R.id.other_2, R.id.other_3, R.id.other_4};
    Bitmap bitmap;
    private ImageView imageView;
    private LinearLayout socialLayout;
    private Animation fadeIn;
    private String imagePath = null;
    private String language;
    /**
     * Set once the rate prompt has been shown, so the prompt appears at most once per activity
     * instance even while the app is not marked as rated.
     */
    private boolean ratePromptShown;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bitmap_ready);
        language = Locale.getDefault().getLanguage();
        rateHelper = PackageChecker.getInstance(this);
        imageView = findViewById(R.id.iv_readybitmap);
        Intent hostIntent = getIntent();
        Bundle extras =  hostIntent.getExtras();
        if (extras != null){
            imagePath = extras.getString("IMG_PATH");
            if (imagePath != null){
                PrefsStore.savePathToImage(this, imagePath);
            } else {
                imagePath = PrefsStore.getPathToImage(this);
            }
        } else {
            imagePath = PrefsStore.getPathToImage(this);
        }
        // With no path, ImageTools.showToastAndFinish is given the no-file-path message; the setup
        // after this if/else still runs in either case.
        if (imagePath == null) ImageTools.showToastAndFinish(this, R.string.error_no_file_path);
        else {
            // Reuses the bitmap retained by onRetainNonConfigurationInstance after a rotation,
            // which skips a second decode of the file. decodeFile returns null if the file cannot
            // be decoded.
            bitmap = (Bitmap) getLastNonConfigurationInstance();
            if (bitmap == null){
                bitmap = BitmapFactory.decodeFile(imagePath);
            }
            imageView.setImageBitmap(bitmap);
        }
        // A 150 ms fade-in, played each time the loading layout is shown while saving.
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(150);
        socialLayout = findViewById(R.id.lay_loading_social);
        PromoRotation.init(this, otherButtonIds);
        PromoRotation.showPromoApps(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance(){
        if (bitmap != null) return bitmap;
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any canceled result from a started activity hides the loading layout.
        if (resultCode == RESULT_CANCELED){
            socialLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // HIDE_LOADING_ON_RESUME is a one-shot flag. It is cleared before the loading layout is
        // hidden, so only the first resume after it is set hides the layout.
        if (getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).getBoolean("HIDE_LOADING_ON_RESUME", false)){
            SharedPreferences.Editor editor = getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
            editor.putBoolean("HIDE_LOADING_ON_RESUME", false);
            editor.commit();
            socialLayout.setVisibility(View.GONE);
        }
        PromoRotation.saveRotationTime(this);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        switch (dialogId){
            // file saved
            case 4:
                builder.setMessage(R.string.image_saved);
                builder.setPositiveButton(R.string.buton_ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showRatePromptIfNeeded();
                    }
                });
                return builder.create();
            // rate prompt
            case 5:
                LayoutInflater inflater = LayoutInflater.from(this);
                View rateLayout = inflater.inflate(R.layout.rate_layout, null);
                builder.setTitle(R.string.rate_title);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setView(rateLayout);
                // Not cancelable, so only one of the two buttons dismisses the prompt.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface di, int i){
                        // Marks the app as rated right after rateApp, so showRatePromptIfNeeded
                        // never shows the prompt again. The cancel button stores nothing, so a
                        // later activity instance may show the prompt again.
                        rateHelper.rateApp(BitmapReadyActivity.this, "com.torneto.scaryfaceswap", "com.sam.scaryfaceswap");
                        SharedPreferences.Editor editor = getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("APP_RATED", true);
                        editor.commit();
                    }
                });
                builder.setNegativeButton(R.string.rate_cancel, null);
                return builder.create();
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    public void onClick_Share(View v){
        String msg = (getResources().getString(R.string.email_subject));
        String extra = (getResources().getString(R.string.email_share_title));
        String footer;
        String link = "https://play.google.com/store/apps/details?id=" + getPackageName();
        // Arabic puts the link before the footer text; every other language, or a null language,
        // puts it after. For example, for "en" the text is the footer, a space, then the link.
        if (language == null || language.compareTo("ar") != 0){
            footer = getResources().getString(R.string.email_footer) + " " + link;
        } else {
            footer = link + " " + getResources().getString(R.string.email_footer);
        }
        shareImage(msg, footer, imagePath, extra);
    }

    public void onClick_Button_Save(View v){

        // The loading layout stays visible until the scan callback hides it.
        socialLayout.startAnimation(fadeIn);
        socialLayout.setVisibility(View.VISIBLE);
        ImageTools.copyToPicturesAndScan(this, imagePath, getResources().getString(R.string.app_name), new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String s, Uri uri) {
                // runOnUiThread moves the view change and the dialog onto the UI thread, since the
                // scan callback may arrive on another thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        socialLayout.setVisibility(View.GONE);
                        showDialog(4);
                    }
                });
            }
        });
    }

    /**
     * Builds an ACTION_SEND intent with the image as EXTRA_STREAM and opens a chooser titled
     * extraTitle. The mime type comes from the file extension, so a .jpg path gives image/jpeg; it
     * stays null when the extension is unknown.
     */
    private void shareImage(String msg, String textExtra, String imagePath, String extraTitle) {
        File imageFile = new File(imagePath);
        Uri uridata = null;
        try {
            // The authority is the package name plus .fileprovider and must match the FileProvider
            // the app declares; getUriForFile throws when the file lies outside the provider's
            // configured paths.
            uridata = FileProvider.getUriForFile(BitmapReadyActivity.this, getPackageName() + ".fileprovider", imageFile);
        } catch (Exception e){
        }
        // fall back to the raw path when FileProvider gives no uri
        if (uridata == null) uridata = Uri.parse(imagePath);

        Intent intent = new Intent(Intent.ACTION_SEND);
        String extension = MimeTypeMap.getFileExtensionFromUrl(imagePath);
        String mimeType = null;
        if (extension != null)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        intent.setType(mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uridata);
        if (msg != null) intent.putExtra(Intent.EXTRA_SUBJECT, msg);
        if (textExtra != null) intent.putExtra(Intent.EXTRA_TEXT, textExtra);
        // Grants read and write access on the uri to every activity that can handle the send
        // intent, on top of the read flag set on the intent itself.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uridata, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        try {
            startActivity(Intent.createChooser(intent, extraTitle));
        } catch (Exception e) {
        }
    }

    public void onClick_Button_StartOver(View v){
        Intent startOverIntent = new Intent(this, MainMenuActivity.class);
        // CLEAR_TOP closes the activities above an existing MainMenuActivity in the task.
        startOverIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startOverIntent);
    }

    public final void showRatePromptIfNeeded(){
        boolean rated;
        rated = getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).getBoolean("APP_RATED", false);
        // The prompt is shown only when the APP_RATED preference is false and this instance has
        // not shown it yet.
        if (rated || ratePromptShown) return;
        showDialog(5);
        ratePromptShown = true;
    }
}
