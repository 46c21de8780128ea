/*
 * Shows one of the bundled photos as a live wallpaper, centered on a black background. Each engine
 * reads the chosen index from the private "PHOTOS" preferences and decodes photoIds[index] once
 * the surface size is known. It redraws whenever the wallpaper becomes visible. A preference
 * listener reloads the photo when the wallpaper index changes, and bitmapLock keeps decoding and
 * drawing from using the bitmap at the same time.
 */
package com.torneto.scaryfaceswap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

@SuppressWarnings("deprecation")
public class ImagesWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    private final class WallpaperEngine extends Engine
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private int surfaceWidth;
        private int surfaceHeight;
        private Bitmap bitmap;
        private Paint paint = new Paint();
        private Object bitmapLock = new Object();
        /**
         * Index into PhotoResources.photoIds, so it must stay in 0..24; it reads 0 when nothing
         * has been stored.
         */
        private int wallpaperIndex;
        private SharedPreferences preferences;
        
        public WallpaperEngine() 
        {
        	super();
    		paint.setAntiAlias(true);
    		wallpaperIndex = PrefsStore.getWallpaperIndex(ImagesWallpaperService.this);
        	// This is the same file PrefsStore writes to, so the listener hears index changes
        	// saved through PrefsStore.
        	preferences = getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        }

        @Override
        public void onVisibilityChanged(boolean visible) 
        {
        	if(visible)
                drawFrame();
        	
        	// Registration happens on every visibility change, whether shown or hidden, and is
        	// undone only in onSurfaceDestroyed.
        	preferences.registerOnSharedPreferenceChangeListener(this);
        }
              
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) 
        {
            super.onSurfaceDestroyed(holder);
            // Dropping the bitmap makes the next onSurfaceChanged decode it again for the new
            // surface.
            bitmap = null;
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            System.gc();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) 
        {
        	// The size must be stored before loadBitmap runs, since the decode is sized to these
        	// dimensions.
        	surfaceWidth = width;
        	surfaceHeight = height;
        	// A bitmap is decoded only once per surface; later size changes keep the already
        	// decoded bitmap.
        	if(bitmap == null)
        	{
        		loadBitmap(wallpaperIndex);
        	}
            super.onSurfaceChanged(holder, format, width, height);
        }

        // Draws the bitmap centered on a black background
        private void drawFrame() 
        {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                // lockCanvas returns null while the surface is not ready, and then nothing is
                // drawn or posted.
                canvas = holder.lockCanvas();
                synchronized (bitmapLock) {
                    if (canvas != null) {
                        if (bitmap != null) {
                        	canvas.drawColor(Color.BLACK);
                        	// Example: a 1000x1500 bitmap on a 1080x1920 surface is drawn at (40,
                        	// 210); a bitmap larger than the surface gets negative offsets and its
                        	// edges are clipped.
                        	canvas.drawBitmap(bitmap,
                        			  		  (surfaceWidth - bitmap.getWidth())/2, 
                        			  		  (surfaceHeight - bitmap.getHeight())/2, 
                        			  		  paint);                        
                        }
                    }
                }
            } 
			finally 
			{
                // When the bitmap is null, the locked canvas is still posted with nothing drawn on
                // it.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
        
        private void loadBitmap(int index)
        {
        	synchronized(bitmapLock)
			{
        		bitmap = ImageTools.decodeSampledBitmap(ImagesWallpaperService.this,
        												null, 
        												PhotoResources.photoIds[index], 
        												surfaceWidth, 
        												surfaceHeight, 
        												false);
			}
        	// Called after the lock is released, because drawFrame takes the same lock itself.
        	drawFrame();
        }

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
		{
			// Only the wallpaper index key triggers a reload, and the index is read again through
			// PrefsStore rather than from the preferences passed in.
			if(key.compareTo(PrefsStore.WALLPAPER_INDEX) == 0)
			{
				wallpaperIndex = PrefsStore.getWallpaperIndex(ImagesWallpaperService.this);
				loadBitmap(wallpaperIndex);
			}
		}
    }
}
