/*
 * Drives MainMenuActivity end to end: the first-start info dialog, the strip of recent images read
 * from the LastImageHelper database, a promo button, and each way into PhotoEditorActivity. Those
 * ways are a gallery pick behind a storage-permission prompt, a camera capture, and a tap on a
 * recent image. Every route ends in openedEditorPath, which takes the next started intent, checks
 * that it targets the editor and returns its IMG_PATH extra. setUp writes a 640x480 JPEG to the
 * cache dir, which is then used as the picked, captured or recent photo. GalleryProvider answers
 * content: Uris with one row whose data column the test sets or clears.
 */
package com.torneto.scaryfaceswap;

import static com.torneto.scaryfaceswap.TestSupport.app;
import static com.torneto.scaryfaceswap.TestSupport.idle;
import static com.torneto.scaryfaceswap.TestSupport.install;
import static com.torneto.scaryfaceswap.TestSupport.resourceOf;
import static com.torneto.scaryfaceswap.TestSupport.writeJpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torneto.scaryfaceswap.activities.MainMenuActivity;
import com.torneto.scaryfaceswap.activities.PhotoEditorActivity;
import com.torneto.scaryfaceswap.db.LastImageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** The main menu, the gallery, the camera and the recent images. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * The storage permission that is granted, or reported back in permission results, to the menu.
	 */
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private File photo;

	@Before
	public void setUp() throws Exception {
		TestSupport.hostAsOnADevice();
		// The photo is rewritten for each test, so no test depends on another's files.
		photo = writeJpeg(new File(app().getCacheDir(), "photo.jpg"), 640, 480);
	}

	private static MainMenuActivity start() {
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// Callers inspect the dialog and the recent-images strip as soon as this returns, so the
		// start is followed by idle first.
		idle(0);
		return activity;
	}

	private static long addRecent(String thumbnail, String file) {
		// Writes the row straight into last_images with the thumbnail, file and date columns the
		// menu reads. The returned id is what insert gives, which is -1 if the insert fails.
		SQLiteDatabase db = new LastImageHelper(app()).getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("paththb", thumbnail);
		row.put("pathfile", file);
		row.put("date", System.currentTimeMillis());
		long id = db.insert("last_images", null, row);
		db.close();
		return id;
	}

	/** The editor that the activity opened: its IMG_PATH. */
	private static String openedEditorPath(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so successive calls see successive
		// starts.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoEditorActivity.class.getName(), started.getComponent().getClassName());
		return started.getStringExtra("IMG_PATH");
	}

	@Test
	public void openTheApp() throws Exception {
		install("com.torneto.lizardinphone", false); // the first app of the rotation
		// The thumbnail exists, so the recent row is kept and shown as one child of the strip.
		File thumbnail = writeJpeg(new File(app().getFilesDir(), "thb.jpg"), 80, 60);
		addRecent(thumbnail.getPath(), photo.getPath());

		MainMenuActivity menu = start();

		// On this first start the info dialog is already showing, with the info message.
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals(app().getString(R.string.info_msg), shadowOf(info).getMessage().toString());
		assertEquals(1, ((LinearLayout) menu.findViewById(R.id.gallery_last_images)).getChildCount());
		ImageView promo = menu.findViewById(R.id.other_games_1);
		assertEquals(View.VISIBLE, promo.getVisibility());
		// the installed lizard app is skipped: the butterfly, next in the rotation, takes its place
		assertEquals(app().getResources().getIdentifier("apps_12", "drawable", app().getPackageName()),
				resourceOf(promo.getDrawable()));
		// Tapping the promo opens the store page of the package it shows.
		promo.performClick();
		assertTrue(shadowOf(menu).getNextStartedActivity().getDataString().endsWith("details?id=com.torneto.butterflyinphone"));

		// reset clears the dialog recorded by the first start, so a null latest dialog below means
		// the second start showed none.
		ShadowDialog.reset();
		menu = start();
		assertNull("the info dialog shows on the first start only", ShadowDialog.getLatestDialog());
		// The info button brings the same message back on demand.
		menu.findViewById(R.id.button_info).performClick();
		assertEquals(app().getString(R.string.info_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pickAPhotoFromTheGallery() throws Exception {
		// Stale editor state is stored first, so the assertions after the pick prove that the pick
		// resets it.
		SharedPreferences prefs = app().getSharedPreferences("PHOTOS", 0);
		prefs.edit().putInt("ELEMENTS_COUNT", 3).putBoolean("BITMAP_SETUP", false).putInt("BITMAP_ROTATION", 90)
				.putInt("BITMAP_W", 5).commit();
		MainMenuActivity menu = start();
		ShadowActivity shadow = shadowOf(menu);

		menu.findViewById(R.id.button_gallery).performClick();
		// The gallery button asks for storage permission first instead of opening the gallery.
		assertEquals(1002, shadow.getLastRequestedPermission().requestCode);
		// A denial brings up a dialog with the permission title and a Cancel button.
		menu.onRequestPermissionsResult(1002, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.permission_title), shadowOf(denied).getTitle().toString());
		assertEquals("Cancel", denied.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Again"
		// The permission is granted before the result is delivered, and the result carries the
		// code of the request that Again made.
		shadowOf(app()).grantPermissions(STORAGE);
		menu.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, STORAGE,
				new int[]{PackageManager.PERMISSION_GRANTED});
		// Once permission is granted, the gallery is opened with ACTION_PICK on the external
		// images Uri.
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		// A file: Uri gives its path directly to the editor.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(photo.getPath(), openedEditorPath(menu));
		// The pick resets the editor state: element count 0, setup flag true, rotation 0 and width
		// 0.
		assertEquals(0, prefs.getInt("ELEMENTS_COUNT", -1));
		assertTrue(prefs.getBoolean("BITMAP_SETUP", false));
		assertEquals(0, prefs.getInt("BITMAP_ROTATION", -1));
		assertEquals(0, prefs.getInt("BITMAP_W", -1));

		// a gallery app's content: Uri, resolved through the MediaStore data column
		Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
		// The field is static and read at query time, so it can be changed between picks without
		// reaching the provider instance.
		GalleryProvider.path = photo.getPath();
		// For a content: Uri, the path comes from the provider's data column.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/7")));
		assertEquals(photo.getPath(), openedEditorPath(menu));

		// a picture with no file of its own, such as one kept in the cloud: the editor gets a copy
		GalleryProvider.path = null;
		Uri cloud = Uri.parse("content://gallery/images/8");
		// registerInputStream gives the resolver bytes for this Uri; with the data column null,
		// those bytes are all the activity has to read.
		shadowOf(app().getContentResolver()).registerInputStream(cloud, new FileInputStream(photo));
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(cloud));
		File copy = new File(openedEditorPath(menu));
		assertEquals(app().getFilesDir(), copy.getParentFile());
		// The copy is placed in the app's files dir and matches the original byte for byte.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void takeAPhotoWithTheCamera() throws Exception {
		// Storage is granted up front, so the camera button goes straight to its camera check.
		shadowOf(app()).grantPermissions(STORAGE);
		MainMenuActivity menu = start();
		ShadowActivity shadow = shadowOf(menu);

		menu.findViewById(R.id.button_camera).performClick();
		// No app resolves ACTION_IMAGE_CAPTURE yet, so the menu shows the no-camera toast and
		// starts nothing.
		assertEquals(app().getString(R.string.error_no_camera), ShadowToast.getTextOfLatestToast());
		assertNull(shadow.getNextStartedActivity());

		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// Registering a resolver for the capture intent lets the second click reach the camera.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		menu.findViewById(R.id.button_camera).performClick();
		Intent capture = shadow.getNextStartedActivityForResult().intent;
		// The output is a content: Uri under the app's own file provider authority, not a file:
		// Uri.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		assertEquals("com.torneto.scaryfaceswap.fileprovider", output.getAuthority());

		// the camera app writes its JPEG where the Uri points: a new file in Pictures
		File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				output.getLastPathSegment());
		// The file does not exist until the camera writes it, so the menu has only reserved its
		// name.
		assertFalse(shot.exists());
		writeJpeg(shot, 320, 240);
		// The result carries no data intent, so the menu must open the file that its own output
		// Uri named.
		shadow.receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(shot.getPath(), openedEditorPath(menu));
	}

	@Test
	public void reopenARecentImage() throws Exception {
		shadowOf(app()).grantPermissions(STORAGE);
		// This row's photo exists but its thumbnail file does not.
		addRecent(new File(app().getFilesDir(), "lost-thumbnail.jpg").getPath(), photo.getPath());
		// Neither file of this row exists.
		long goneId = addRecent("/nowhere/thb.jpg", "/nowhere/photo.jpg");

		MainMenuActivity menu = start();

		LinearLayout strip = menu.findViewById(R.id.gallery_last_images);
		// Only one child appears, because the row with both files gone is dropped.
		assertEquals(1, strip.getChildCount());
		SQLiteDatabase db = new LastImageHelper(app()).getReadableDatabase();
		Cursor rows = db.rawQuery("SELECT _id, paththb FROM last_images", null);
		assertEquals("the row whose image is gone is deleted", 1, rows.getCount());
		rows.moveToFirst();
		assertNotEquals(goneId, rows.getLong(0));
		// The stored thumbnail path now names an existing file, so the missing thumbnail was
		// rebuilt and recorded.
		assertTrue("the lost thumbnail is rebuilt", new File(rows.getString(1)).exists());
		rows.close();
		db.close();

		// A tap on the strip's entry opens the editor on the row's photo path.
		strip.getChildAt(0).performClick();
		assertEquals(photo.getPath(), openedEditorPath(menu));
	}

	/** A gallery app's provider: one image, with its MediaStore data column, which may be null. */
	public static class GalleryProvider extends ContentProvider {
		/**
		 * Static, because Robolectric creates the provider instance and the test sets the value
		 * without a handle on it.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and Uri are ignored: every query returns one row holding only
			// the DATA column, which is null when path is null.
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[]{path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The test only queries this provider, so the write methods change nothing and report
			// null or 0 rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
