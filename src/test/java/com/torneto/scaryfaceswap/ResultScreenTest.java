/*
 * Drives BitmapReadyActivity, the screen that receives a finished picture's path in the IMG_PATH
 * extra: saving, the rate prompt shown once, sharing, starting over and the promo image.
 * ScannerThatFinishes replaces MediaScannerConnection.scanFile through the class's @Config, so a
 * save's scan completes at once and the activity's completion path runs within the test. setUp
 * writes a 640x480 JPEG to the files dir and builds the activity around it before each test.
 */
package com.torneto.scaryfaceswap;

import static com.torneto.scaryfaceswap.TestSupport.app;
import static com.torneto.scaryfaceswap.TestSupport.idle;
import static com.torneto.scaryfaceswap.TestSupport.resourceOf;
import static com.torneto.scaryfaceswap.TestSupport.writeJpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.torneto.scaryfaceswap.activities.BitmapReadyActivity;
import com.torneto.scaryfaceswap.activities.MainMenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** The result screen keeps and shares the finished picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResultScreenTest.ScannerThatFinishes.class)
public class ResultScreenTest {

	private File picture;
	private BitmapReadyActivity screen;

	@Before
	public void setUp() throws Exception {
		TestSupport.hostAsOnADevice();
		// The picture's file name is what the save keeps, so the copy can be found under the same
		// name.
		picture = writeJpeg(new File(app().getFilesDir(), "face_20261217_101010.jpg"), 640, 480);
		Intent intent = new Intent(app(), BitmapReadyActivity.class).putExtra("IMG_PATH", picture.getPath());
		screen = Robolectric.buildActivity(BitmapReadyActivity.class, intent).setup().get();
	}

	@Test
	public void keepAndShareTheResult() throws Exception {
		screen.findViewById(R.id.button_save).performClick();
		idle(0);
		// The save copies the picture byte for byte into Pictures/<app_name>/ under its own name.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				app().getString(R.string.app_name) + "/" + picture.getName());
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(copy.toPath()));
		// After the scan completes, the loading overlay is hidden and the saved message is shown.
		assertEquals(View.GONE, screen.findViewById(R.id.lay_loading_social).getVisibility());
		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.image_saved), shadowOf(saved).getMessage().toString());

		// Confirming the saved dialog is what brings up the rate prompt.
		saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.rate_title), shadowOf(rate).getTitle().toString());
		// Accepting the rate prompt opens the app's store page and sets APP_RATED in the PHOTOS
		// prefs.
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(shadowOf(screen).getNextStartedActivity().getDataString()
				.endsWith("details?id=com.torneto.scaryfaceswap"));
		assertTrue(app().getSharedPreferences("PHOTOS", 0).getBoolean("APP_RATED", false));

		screen.findViewById(R.id.button_save).performClick();
		idle(0);
		saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		// The latest dialog is still the first saved dialog, so confirming after the second save
		// showed no new dialog, neither a rate prompt nor a fresh saved dialog.
		assertSame("the rate prompt shows once", saved, ShadowAlertDialog.getLatestAlertDialog());

		screen.findViewById(R.id.button_share).performClick();
		// Share goes through a chooser wrapping an ACTION_SEND intent, so the user picks the
		// target app.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The picture is shared through the app's file provider as a content: Uri, not as a file
		// path.
		assertEquals("content", stream.getScheme());
		assertEquals("com.torneto.scaryfaceswap.fileprovider", stream.getAuthority());
		// The shared text carries the app's store link.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.torneto.scaryfaceswap"));

		screen.findViewById(R.id.button_start_over).performClick();
		Intent menu = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
		// Start over returns to MainMenuActivity with CLEAR_TOP, so the screens above the menu are
		// cleared rather than a second menu being stacked.
		assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		ImageView promo = screen.findViewById(R.id.other_0);
		assertEquals(View.VISIBLE, promo.getVisibility());
		// The promo slot shows one of the apps_ drawables.
		assertTrue(app().getResources().getResourceEntryName(resourceOf(promo.getDrawable())).startsWith("apps_"));
	}

	/** Android's media scanner, which reports each scanned file as done. */
	@Implements(MediaScannerConnection.class)
	public static class ScannerThatFinishes {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			// Every path is reported as done at once, on the calling thread, with a file: Uri
			// built from that path; the callback is called without a null check.
			for (String path : paths) {
				callback.onScanCompleted(path, Uri.fromFile(new File(path)));
			}
		}
	}
}
