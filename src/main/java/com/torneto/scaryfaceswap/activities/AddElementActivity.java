/*
 * Lets the user pick one photo from a horizontal strip of thumbnails, shows that photo in a large
 * preview, and returns the photo's resource id to the caller when the preview is tapped. The
 * selected index is shared by the thumbnail listeners, the preview and selectImage. It indexes
 * both PhotoResources.thumbnailIds and PhotoResources.photoIds, so the two arrays are read as
 * parallel. Without the RUNFROMACTIVITY extra set to true, the activity runs standalone: it starts
 * from the index stored in PrefsStore and writes the pick back on exit.
 */
package com.torneto.scaryfaceswap.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torneto.scaryfaceswap.PhotoResources;
import com.torneto.scaryfaceswap.PrefsStore;
import com.torneto.scaryfaceswap.R;

public class AddElementActivity extends Activity {
    Context context;
    Resources resources;
    ImageView preview;
    LinearLayout gallery;
    int selection;
    private int padding;
    /**
     * True unless the launching intent carries RUNFROMACTIVITY as true; a missing extra or a
     * missing extras bundle keeps it true.
     */
    private boolean standalone = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_element);
        context = this;
        resources = this.getResources();
        Intent hostIntent = getIntent();
        Bundle extras =  hostIntent.getExtras();
        if (extras != null){
            standalone = !extras.getBoolean("RUNFROMACTIVITY");
        }
        selection = 0;
        // Standalone runs restore the last pick from preferences and ignore savedInstanceState.
        // Embedded runs restore the index saved in onSaveInstanceState, so only that mode keeps
        // the pick across recreation.
        if (standalone){
            int last = PrefsStore.getWallpaperIndex(this);
            if (last != 0) selection = last;
        } else {
            if (savedInstanceState != null) selection = savedInstanceState.getInt("SELECTION");
            else selection = 0;
        }
        preview = findViewById(R.id.iv_preview);
        preview.setImageResource(PhotoResources.photoIds[selection]);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(null);
            }
        }) ;
        padding = (int) resources.getDimension(R.dimen.faces_bottom_preview_padding);
        gallery = findViewById(R.id.gallery_element_to_add);
        // Creates one view per thumbnail id. The loop index is captured in idx so each listener
        // sets selection to its own position; for example, tapping the third thumbnail sets
        // selection to 2 and shows photoIds[2].
        for (int i = 0; i < PhotoResources.thumbnailIds.length; i++){
            final int idx = i;
            ImageView iv = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(padding, 0, padding , 0);
            iv.setLayoutParams(layoutParams);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setAdjustViewBounds(true);
            iv.setImageResource(PhotoResources.thumbnailIds[i]);
            iv.setClickable(true);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    selection = idx;
                    preview.setImageResource(PhotoResources.photoIds[selection]);
                }
            });
            gallery.addView(iv);
        }
    }

    /**
     * The preview's click listener calls this with a null view, and the parameter is not read.
     */
    public void selectImage(View v){
        if (standalone){
            // Stores the pick under PrefsStore.WALLPAPER_INDEX in the PHOTOS preferences before
            // returning; commit writes synchronously.
            SharedPreferences.Editor editor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
            editor.putInt(PrefsStore.WALLPAPER_INDEX, selection);
            editor.commit();
        }
        Intent intent = new Intent();
        // The caller receives the full-size photo resource id in the RESID extra, not the index.
        intent.putExtra("RESID", PhotoResources.photoIds[selection]);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        bundle.putInt("SELECTION", selection);
    }
}
