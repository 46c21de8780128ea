/*
 * Drives the live wallpaper and the home-screen widget under Robolectric. A face picked on the
 * wallpaper's settings screen is stored as an index in PrefsStore, shown again as the preview when
 * that screen reopens, and loaded by the wallpaper engine once its surface size and visibility are
 * set. A second pick made while the engine is running must reach that engine. The widget test
 * creates two widget instances and checks that a tap on each one starts MainMenuActivity.
 */
package com.torneto.scaryfaceswap;

import static com.torneto.scaryfaceswap.TestSupport.app;
import static com.torneto.scaryfaceswap.TestSupport.idle;
import static com.torneto.scaryfaceswap.TestSupport.resourceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.service.wallpaper.WallpaperService;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torneto.scaryfaceswap.activities.AddElementActivity;
import com.torneto.scaryfaceswap.activities.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;

/** The live wallpaper with its settings screen, and the widget. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/** Picks face index + 1 on the wallpaper's settings screen, started as the picker starts it. */
	private static AddElementActivity chooseWallpaperFace(int index) {
		// setup() takes the activity through create, start and resume, so its gallery of face
		// views exists before a child is clicked.
		AddElementActivity settings = Robolectric.buildActivity(AddElementActivity.class).setup().get();
		((ViewGroup) settings.findViewById(R.id.gallery_element_to_add)).getChildAt(index).performClick();
		// The select button stores the choice and finishes the activity, which the caller checks
		// through isFinishing.
		settings.findViewById(R.id.button_select).performClick();
		return settings;
	}

	/** The face that the engine has loaded to draw. */
	private static String loadedFace(WallpaperService.Engine engine) throws Exception {
		// The engine's picture is read from its private field named bitmap by reflection;
		// getDeclaredField searches only the engine's own class, not its superclasses.
		Field bitmap = engine.getClass().getDeclaredField("bitmap");
		bitmap.setAccessible(true);
		// Robolectric's shadow bitmap describes the resource it was decoded from, such as
		// drawable/face5, and the assertions match on that text.
		return shadowOf((Bitmap) bitmap.get(engine)).getDescription();
	}

	@Test
	public void liveWallpaper() throws Exception {
		AddElementActivity settings = chooseWallpaperFace(4);
		assertTrue(settings.isFinishing());
		assertEquals(4, PrefsStore.getWallpaperIndex(app()));
		// A fresh instance has only the stored index to go on, so its preview showing photoIds[4]
		// proves the choice was kept.
		AddElementActivity reopened = Robolectric.buildActivity(AddElementActivity.class).setup().get();
		assertEquals(PhotoResources.photoIds[4], resourceOf(((ImageView) reopened.findViewById(R.id.iv_preview)).getDrawable()));

		WallpaperService service = Robolectric.setupService(ImagesWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		// The engine gets its 320x470 size from the surface change, and the visibility change that
		// follows is what makes it load a face.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 470);
		engine.onVisibilityChanged(true);
		assertTrue(loadedFace(engine).contains("drawable/face5"));

		// No call is made on the engine after this pick, so the running engine has to pick up the
		// new choice by itself.
		chooseWallpaperFace(7);
		assertTrue("a new choice redraws", loadedFace(engine).contains("drawable/face8"));
	}

	@Test
	public void widgetOpensTheMainMenu() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		// Two widget instances are created from the provider's layout, each with its own id and
		// its own inflated views.
		int[] ids = widgets.createWidgets(ImagesWidgetProvider.class, R.layout.images_appwidget, 2);
		for (int id : ids) {
			widgets.getViewFor(id).findViewById(R.id.iv_widget).performClick();
			idle(0);
			// getNextStartedActivity removes the intent it returns, so each loop pass checks only
			// the start caused by its own click.
			assertEquals(MainMenuActivity.class.getName(),
					shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
