package com.torneto.scaryfaceswap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picture helpers: screen metrics, decoding, thumbnails, files and the colour effects of the
 * editor's elements. Files of the app live in its own files folder.
 */
public final class ImageTools {

	/**
	 * Screen width
	 * 
	 * @param context
	 * @return width of the display in pixels
	 */
	public static int getScreenWidth(Context context) 
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Screen height
	 * 
	 * @param context
	 * @return height of the display in pixels
	 */
	public static int getScreenHeight(Context context) 
	{
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Density scale
	 * 
	 * @param context
	 * @return logical density of the display (1 on mdpi)
	 */
	public static float getDensityScale(Context context) 
	{
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Decodes a picture sub-sampled by the largest power of two that keeps each requested side at
	 * or above its request.
	 * 
	 * @param context
	 * @param path file to decode, or null for the resource
	 * @param resId resource decoded when path is null
	 * @param reqWidth wanted width, -1 leaves it free
	 * @param reqHeight wanted height, -1 leaves it free
	 * @param mutable whether the bitmap will be drawn on
	 * @return the bitmap, or null when it can't be decoded
	 */
	public static Bitmap decodeSampledBitmap(Context context, String path, int resId,
											 int reqWidth, int reqHeight, boolean mutable) 
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(context, path, resId, options);
		final int width = options.outWidth;
		final int height = options.outHeight;
		if (width <= 0 || height <= 0) 
		{
			return null;
		}
		int sampleSize = 1;
		// With both sides free there is nothing to sub-sample for.
		if (reqWidth > 0 || reqHeight > 0) 
		{
			while ((reqWidth <= 0 || width / (sampleSize * 2) >= reqWidth)
					&& (reqHeight <= 0 || height / (sampleSize * 2) >= reqHeight)) 
			{
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		options.inMutable = mutable;
		return decode(context, path, resId, options);
	}

	private static Bitmap decode(Context context, String path, int resId, BitmapFactory.Options options) 
	{
		if (path != null) 
		{
			return BitmapFactory.decodeFile(path, options);
		}
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}

	/**
	 * Creates the thumbnail of an image. One image always gets the same thumbnail file.
	 * 
	 * @param context
	 * @param imagePath path of the image, which names the thumbnail
	 * @param bitmap the image
	 * @param height thumbnail height
	 * @return path of the thumbnail, or null when it can't be saved
	 */
	public static String createThumbnail(Context context, String imagePath, 
										 Bitmap bitmap, int height) 
	{
		int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
		Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, width, height, true);
		String fileName = "thb_" + imagePath.replaceAll("[^A-Za-z0-9._-]", "_") + ".jpg";
		return saveBitmapToAppDir(context, thumbnail, fileName);
	}

	/**
	 * Current time as yyyyMMdd_HHmmss
	 * 
	 * @return time stamp
	 */
	public static String createTimeStamp() 
	{
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	/**
	 * Saves a bitmap as a JPEG in the app's own files folder
	 * 
	 * @param context
	 * @param bitmap
	 * @param fileName name of the file
	 * @return absolute path of the file, or null when it fails
	 */
	public static String saveBitmapToAppDir(Context context, Bitmap bitmap, String fileName) 
	{
		File file = new File(context.getFilesDir(), fileName);
		try (OutputStream out = new FileOutputStream(file)) 
		{
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) 
			{
				return null;
			}
		} 
		catch (IOException e) 
		{
			return null;
		}
		return file.getAbsolutePath();
	}

	/**
	 * Deletes a file
	 * 
	 * @param path
	 * @return true when it was deleted
	 */
	public static boolean deleteTempFile(String path) 
	{
		return new File(path).delete();
	}

	/**
	 * Shows a short toast and closes the activity
	 * 
	 * @param activity
	 * @param messageId string of the toast
	 */
	public static void showToastAndFinish(Activity activity, int messageId) 
	{
		Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
		activity.finish();
	}

	/**
	 * Copies a file into a folder of the public Pictures folder and has the media scanner scan
	 * the copy.
	 * 
	 * @param context
	 * @param path file to copy
	 * @param folderName subfolder of Pictures
	 * @param listener told when the scan ends
	 */
	public static void copyToPicturesAndScan(Context context, String path, String folderName,
											 MediaScannerConnection.OnScanCompletedListener listener) 
	{
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
		folder.mkdirs();
		File copy = new File(folder, new File(path).getName());
		try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(copy)) 
		{
			copy(in, out);
		} 
		catch (IOException e) 
		{
			return;
		}
		MediaScannerConnection.scanFile(context, new String[]{copy.getAbsolutePath()}, null, listener);
	}

	/**
	 * Copies a stream to its end
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	static void copy(InputStream in, OutputStream out) throws IOException 
	{
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0) 
		{
			out.write(buffer, 0, count);
		}
	}

	/**
	 * Maps a face's photo id to its thumbnail id
	 * 
	 * @param resId
	 * @return the thumbnail at the same index of thumbnailIds, or resId when it is no face
	 */
	public static int remapResourceId(int resId) 
	{
		for (int i = 0; i < PhotoResources.photoIds.length; i++) 
		{
			if (PhotoResources.photoIds[i] == resId) 
			{
				return PhotoResources.thumbnailIds[i];
			}
		}
		return resId;
	}

	/**
	 * Measures the rows of an adapter
	 * 
	 * @param context
	 * @param adapter
	 * @return width of the widest row
	 */
	public static int measureMaxItemWidth(Context context, ListAdapter adapter) 
	{
		int maxWidth = 0;
		View row = null;
		FrameLayout parent = new FrameLayout(context);
		final int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) 
		{
			row = adapter.getView(i, row, parent);
			row.measure(spec, spec);
			maxWidth = Math.max(maxWidth, row.getMeasuredWidth());
		}
		return maxWidth;
	}

	/**
	 * Turns the hues, keeping the luminance
	 * 
	 * @param cm matrix the effect is concatenated onto
	 * @param degrees -180..180
	 */
	public static void applyHue(ColorMatrix cm, float degrees) 
	{
		final double radians = Math.toRadians(degrees);
		final float cos = (float) Math.cos(radians);
		final float sin = (float) Math.sin(radians);
		final float lumR = 0.213f, lumG = 0.715f, lumB = 0.072f;
		cm.postConcat(new ColorMatrix(new float[]{
				lumR + cos * (1 - lumR) + sin * (-lumR), lumG + cos * (-lumG) + sin * (-lumG), lumB + cos * (-lumB) + sin * (1 - lumB), 0, 0,
				lumR + cos * (-lumR) + sin * 0.143f, lumG + cos * (1 - lumG) + sin * 0.140f, lumB + cos * (-lumB) + sin * (-0.283f), 0, 0,
				lumR + cos * (-lumR) + sin * (-(1 - lumR)), lumG + cos * (-lumG) + sin * lumG, lumB + cos * (1 - lumB) + sin * lumB, 0, 0,
				0, 0, 0, 1, 0}));
	}

	/**
	 * Changes the saturation
	 * 
	 * @param cm matrix the effect is concatenated onto
	 * @param value -100 (grey) .. 100 (twice as saturated)
	 */
	public static void applySaturation(ColorMatrix cm, int value) 
	{
		ColorMatrix saturation = new ColorMatrix();
		saturation.setSaturation(1 + value / 100f);
		cm.postConcat(saturation);
	}

	/**
	 * Changes the brightness
	 * 
	 * @param cm matrix the effect is concatenated onto
	 * @param value -100 (black) .. 100 (white)
	 */
	public static void applyBrightness(ColorMatrix cm, int value) 
	{
		final float offset = value * 255f / 100;
		cm.postConcat(new ColorMatrix(new float[]{
				1, 0, 0, 0, offset,
				0, 1, 0, 0, offset,
				0, 0, 1, 0, offset,
				0, 0, 0, 1, 0}));
	}

	/**
	 * Changes the contrast about the middle grey
	 * 
	 * @param cm matrix the effect is concatenated onto
	 * @param value -100 (flat grey) .. 100 (twice the contrast)
	 */
	public static void applyContrast(ColorMatrix cm, int value) 
	{
		final float scale = 1 + value / 100f;
		final float offset = 128 * (1 - scale);
		cm.postConcat(new ColorMatrix(new float[]{
				scale, 0, 0, 0, offset,
				0, scale, 0, 0, offset,
				0, 0, scale, 0, offset,
				0, 0, 0, 1, 0}));
	}

	/**
	 * Changes the opacity
	 * 
	 * @param cm matrix the effect is concatenated onto
	 * @param alpha 25..255, where 255 is opaque
	 */
	public static void applyAlpha(ColorMatrix cm, float alpha) 
	{
		ColorMatrix opacity = new ColorMatrix();
		opacity.setScale(1, 1, 1, alpha / 255f);
		cm.postConcat(opacity);
	}
}
