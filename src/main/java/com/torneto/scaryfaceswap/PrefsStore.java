/*
 * Reads and writes the app's settings in the private "PHOTOS" shared preferences file, the same
 * file the wallpaper engine listens on. Each setter opens an editor, puts one or two values and
 * calls commit(), which writes synchronously before returning; the boolean result of commit is
 * ignored. Every getter returns a fixed default (null, 0 or false) for a key that was never
 * stored.
 */
package com.torneto.scaryfaceswap;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {
	
	/**
	 * IMG_PATH and PATH_TO_IMG are separate keys: saveImagePath writes the first, while
	 * savePathToImage and getPathToImage use the second.
	 */
	public static final String IMG_PATH = "IMG_PATH";
	public static final String PATH_TO_IMG = "PATH_TO_IMG";
	public static final String DRAG_COUNTER = "DRAG_COUNTER";
	public static final String BITMAP_W = "BITMAP_W";
	public static final String BITMAP_H = "BITMAP_H";
	public static final String BITMAP_SETUP = "BITMAP_SETUP";
	public static final String ELEMENTS_COUNT = "ELEMENTS_COUNT";
	public static final String BITMAP_ROTATION = "BITMAP_ROTATION";
	/**
	 * The stored key is "WALLPAPERLIVE_INDEX", not the constant's name. The wallpaper engine
	 * matches changed keys against this constant, so changing the value changes which key triggers
	 * reloads and leaves indexes saved under the old key unread.
	 */
	public static final String WALLPAPER_INDEX = "WALLPAPERLIVE_INDEX";
	public static final String GUIDELINE = "GUIDELINE";
	
	/**
	 * Saves image path
	 * 
	 * @param context
	 * @param path image path
	 */
	public static void saveImagePath(Context context, 
									  String path) 
	{	 
		SharedPreferences store = context.getSharedPreferences("PHOTOS", 
																Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = store.edit();
		editor.putString(IMG_PATH, path);
		editor.commit();
	}
	
	/**
	 * Resets elements count
	 * 
	 * @param context
	 */
	public static void resetElementsCount(Context context) 
	{	 
		SharedPreferences store = context.getSharedPreferences("PHOTOS", 
																Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = store.edit();
		// Stores an explicit 0 rather than removing the key.
		editor.putInt(ELEMENTS_COUNT, 0);
		editor.commit();
	}
	
	/**
	 * Saves whether the main image is set up
	 * 
	 * @param context callee activity
	 * @param setup setted or not
	 */
	public static void setBitmapSetup(Context context, 
									   boolean setup) 
	{	 
		SharedPreferences store = context.getSharedPreferences("PHOTOS", 
																Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = store.edit();
		editor.putBoolean(BITMAP_SETUP, setup);
		editor.commit();
	}
	
	/**
	 * Saves bitmap rotation
	 * 
	 * @param context
	 * @param rotation bitmap rotation
	 */
	public static void saveBitmapRotation(Context context, 
										  int rotation) 
	{	 
		SharedPreferences store = context.getSharedPreferences("PHOTOS", 
																Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = store.edit();
		editor.putInt(BITMAP_ROTATION, rotation);
		editor.commit();
	}
	
	/**
	 * Sets path
	 * 
	 * @param context
	 * @param path
	 */
	public static void savePathToImage(Context context, 
									   String path) 
	{	 
		SharedPreferences store = context.getSharedPreferences("PHOTOS", 
																Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = store.edit();
		editor.putString(PATH_TO_IMG, path);
		editor.commit();
	}
	
	/**
	 * Loads path
	 * 
	 * @param context
	 * @return
	 */
	public static String getPathToImage(Context context) 
	{	 
		return context.getSharedPreferences("PHOTOS", 
										    Context.MODE_PRIVATE).getString(PATH_TO_IMG, null);
	}
	
	public static boolean isGuidelineShown(Context context, int index)
	{
		// Each index has its own flag under "GUIDELINE" plus the index, so index 3 reads
		// "GUIDELINE3"; a flag that was never set reads false.
		return context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE)
				.getBoolean(GUIDELINE.concat(String.valueOf(index)), false);
	}
	
	public static void setGuidelineShown(Context context, int index)
	{
		SharedPreferences store = context.getSharedPreferences("PHOTOS", 
																Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = store.edit();
		// Only ever stores true; nothing here clears a flag once it is set.
		editor.putBoolean(GUIDELINE.concat(String.valueOf(index)), true);
		editor.commit();
	}
	
	/**
	 * Loads drag counter
	 * 
	 * @param context
	 * @return
	 */
	public static int getDragCounter(Context context) 
	{	 
		return context.getSharedPreferences("PHOTOS", 
										    Context.MODE_PRIVATE).getInt(DRAG_COUNTER, 0);
	}
	
	/**
	 * Saves bitmap size
	 * 
	 * @param context
	 * @param w width
	 * @param h height
	 */
	public static void saveBitmapSize(Context context, 
									   int w, int h) 
	{	 
		SharedPreferences store = context.getSharedPreferences("PHOTOS", 
																Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = store.edit();
		// Both dimensions go into a single commit, so they are written together.
		editor.putInt(BITMAP_W, w);
		editor.putInt(BITMAP_H, h);
		editor.commit();
	}
	
	public static int getWallpaperIndex(Context context) 
	{	 
		// Defaults to 0, the first entry of PhotoResources.photoIds.
		return context.getSharedPreferences("PHOTOS", 
										    Context.MODE_PRIVATE).getInt(WALLPAPER_INDEX, 0);
	}
}
