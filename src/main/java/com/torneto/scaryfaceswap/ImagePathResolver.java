package com.torneto.scaryfaceswap;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the Uri that a picker returns into a file path.
 */
public final class ImagePathResolver {

	/**
	 * Resolves a file: or content: Uri
	 * 
	 * @param context
	 * @param uri picked image
	 * @return the path of a file: Uri, the MediaStore data column of a content: Uri, or null
	 */
	public static String getPath(Context context, Uri uri) 
	{
		if ("file".equalsIgnoreCase(uri.getScheme())) 
		{
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) 
		{
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor == null) 
			{
				return null;
			}
			try 
			{
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column >= 0 && cursor.moveToFirst()) 
				{
					return cursor.getString(column);
				}
			} 
			finally 
			{
				cursor.close();
			}
		}
		return null;
	}
}
