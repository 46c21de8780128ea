package com.torneto.scaryfaceswap;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri that a picker returns into a file path.
 */
public final class ImagePathResolver {

	/**
	 * Resolves a file: or content: Uri
	 * 
	 * @param context
	 * @param uri picked image
	 * @return the path of a file: Uri; for a content: Uri, its MediaStore data column, or else
	 *         the path of a copy in the app's files folder; null when neither can be had
	 */
	public static String getPath(Context context, Uri uri) 
	{
		if ("file".equalsIgnoreCase(uri.getScheme())) 
		{
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) 
		{
			String path = null;
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) 
			{
				try 
				{
					int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (column >= 0 && cursor.moveToFirst()) 
					{
						path = cursor.getString(column);
					}
				} 
				finally 
				{
					cursor.close();
				}
			}
			// A picture with no file of its own, such as one kept in the cloud, is copied, and
			// the copy is edited.
			return path != null ? path : copyToAppDir(context, uri);
		}
		return null;
	}

	private static String copyToAppDir(Context context, Uri uri) 
	{
		File copy = new File(context.getFilesDir(), "JPEG_" + ImageTools.createTimeStamp() + ".jpg");
		try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) 
		{
			ImageTools.copy(in, out);
		} 
		catch (IOException e) 
		{
			copy.delete();
			return null;
		}
		return copy.getAbsolutePath();
	}
}
