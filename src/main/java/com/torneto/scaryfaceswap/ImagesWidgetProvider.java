/*
 * Sets up every placed home-screen widget so that tapping its image view opens MainMenuActivity.
 */
package com.torneto.scaryfaceswap;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.torneto.scaryfaceswap.activities.MainMenuActivity;

public class ImagesWidgetProvider extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) 
	{
		// Builds one RemoteViews per widget id, and an empty id array updates nothing. Every
		// widget gets an equal pending intent, since the same intent and request code 0 are reused
		// each time.
		for (int i = 0; i < appWidgetIds.length; ++i)
		{
			int appWidgetId = appWidgetIds[i];
			Intent intentStart = new Intent(context, MainMenuActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(
	            	context, 0,
	            	intentStart, 0);
	
		  RemoteViews views = new RemoteViews(context.getPackageName(),
		      R.layout.images_appwidget);
		  views.setOnClickPendingIntent(R.id.iv_widget, 
				  						 pendingIntent);
		  appWidgetManager.updateAppWidget(appWidgetId,
		      views);
		}
	}
}
