/*
 * Robolectric tests that drive PhotoEditorActivity the way a user would, through its buttons,
 * touch events and activity results, and then check the PhotoEditorView's bitmap, elements, panels
 * and stored preferences. setUp writes a 640x480 JPEG into the cache folder. Each test then calls
 * open(), which builds the activity with that path as the IMG_PATH extra. Most tests go on through
 * openInMainMode, which marks the guides as seen and taps the rotate-ready icon to leave setup
 * mode. Faces are added through addFace, which answers the editor's request to AddElementActivity
 * with a result made by hand.
 */
package com.torneto.scaryfaceswap;

import static com.torneto.scaryfaceswap.TestSupport.app;
import static com.torneto.scaryfaceswap.TestSupport.draw;
import static com.torneto.scaryfaceswap.TestSupport.drag;
import static com.torneto.scaryfaceswap.TestSupport.idle;
import static com.torneto.scaryfaceswap.TestSupport.resourceOf;
import static com.torneto.scaryfaceswap.TestSupport.tap;
import static com.torneto.scaryfaceswap.TestSupport.touch;
import static com.torneto.scaryfaceswap.TestSupport.writeJpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torneto.scaryfaceswap.activities.AddElementActivity;
import com.torneto.scaryfaceswap.activities.BitmapReadyActivity;
import com.torneto.scaryfaceswap.activities.PhotoEditorActivity;
import com.torneto.scaryfaceswap.adapter.AppListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The photo editor, started as the main menu starts it. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/**
	 * The test JPEG. Its 640x480 size lets a quarter turn show up as a width of 480.
	 */
	private File photo;
	/**
	 * Kept so that a test can recreate, pause, stop or destroy the same activity it opened.
	 */
	private ActivityController<PhotoEditorActivity> controller;
	/**
	 * Reassigned after each recreate or second open, because the earlier instance is no longer the
	 * one on screen.
	 */
	private PhotoEditorActivity editor;
	private PhotoEditorView view;

	@Before
	public void setUp() throws Exception {
		TestSupport.hostAsOnADevice();
		// The landscape size is what lets the rotation asserts tell a turned photo (width 480)
		// from an unturned one (width 640).
		photo = writeJpeg(new File(app().getCacheDir(), "photo.jpg"), 640, 480);
	}

	/** Marks the guides as seen, so that none covers the editor. */
	private static void guidesSeen() {
		// Marks modes 0 through 7. The guides test skips this call, so mode 0 is still unseen and
		// the setup guide appears.
		for (int mode = 0; mode <= 7; mode++) {
			PrefsStore.setGuidelineShown(app(), mode);
		}
	}

	/**
	 * A null path leaves IMG_PATH out altogether, which is the case
	 * noPathOrAnUnreadableFileClosesTheEditor checks.
	 */
	private void open(String path) {
		Intent intent = new Intent(app(), PhotoEditorActivity.class);
		if (path != null) {
			intent.putExtra("IMG_PATH", path);
		}
		// setup() takes the activity through create, start and resume. A second open in the same
		// test replaces the fields, so later asserts look at the new editor.
		controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
		editor = controller.get();
		view = editor.findViewById(R.id.image_view_editor);
		idle(0);
		draw(view);
	}

	private void click(int id) {
		// performClick calls the listener directly without any touch events. Tests that need the
		// window's touch path, such as the held move buttons, use tap or touch instead.
		editor.findViewById(id).performClick();
		idle(300); // the panels' slides
	}

	/** Opens the editor on the photo and leaves setup mode. */
	private void openInMainMode() {
		guidesSeen();
		open(photo.getPath());
		click(R.id.icon_rotate_ready);
	}

	/** Adds face number index + 1 through the add button and AddElementActivity's result. */
	private PhotoEditorView.Element addFace(int index) {
		click(R.id.button_add);
		// The editor must ask with request code 1 and RUNFROMACTIVITY set. The answer carries
		// RESID, the photo id of the face at that index.
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);
		assertTrue(request.intent.getBooleanExtra("RUNFROMACTIVITY", false));
		Intent chosen = new Intent().putExtra("RESID", PhotoResources.photoIds[index]);
		shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, chosen);
		idle(300);
		// The added face is the selected element, so the selection doubles as the handle to it.
		return view.getSelectedElement();
	}

	private static float[] valuesOf(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values;
	}

	private static float centreX(PhotoEditorView.Element face) {
		// Float division keeps the half pixel when the width is odd.
		return face.getX() + face.getWidth() / 2f;
	}

	@Test
	public void setUpThePhoto() {
		guidesSeen();
		open(photo.getPath());
		assertEquals(640, view.getBitmap().getWidth());
		assertEquals(480, view.getBitmap().getHeight());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.lay_bottom_panel_bitmap_setup).getVisibility());

		click(R.id.icon_rotate_right);
		// A right turn gives a width of 480 and a stored rotation of 90. The left turn that
		// follows brings the width back to 640.
		assertEquals(480, view.getBitmap().getWidth());
		assertEquals(90, view.getBitmapRotation());
		click(R.id.icon_rotate_left);
		assertEquals(640, view.getBitmap().getWidth());
		// turned, then the device turns, then turned back: the stored turn is not made again
		click(R.id.icon_rotate_right);
		controller.recreate();
		editor = controller.get();
		view = editor.findViewById(R.id.image_view_editor);
		draw(view);
		click(R.id.icon_rotate_left);
		draw(view);
		// A width of 640 means the net turn is zero, one right and one left, even though a
		// recreation came in between.
		assertEquals(640, view.getBitmap().getWidth());

		click(R.id.icon_rotate_ready);
		// The default of true makes this fail if the key was never written. Tapping ready must
		// store false.
		assertFalse(app().getSharedPreferences("PHOTOS", 0).getBoolean("BITMAP_SETUP", true));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.lay_bottom_panel_main).getVisibility());
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.lay_bottom_panel_bitmap_setup).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.button_global_done).getVisibility());

		click(R.id.button_back);
		// In main mode, the back button finishes the editor.
		assertTrue(editor.isFinishing());
	}

	@Test
	public void noPathOrAnUnreadableFileClosesTheEditor() throws Exception {
		// Both the missing path and the unreadable file must show this same toast and finish.
		String error = app().getString(R.string.error_no_file_path);
		open(null);
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());

		File broken = new File(app().getCacheDir(), "broken.jpg");
		// Three bytes are no JPEG, so decoding finds no size and the editor treats it like a
		// missing path.
		java.nio.file.Files.write(broken.toPath(), new byte[]{1, 2, 3});
		open(broken.getPath());
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void addAFace() {
		openInMainMode();
		click(R.id.button_add);
		Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
		AddElementActivity picker = Robolectric.buildActivity(AddElementActivity.class, request).setup().get();
		ViewGroup strip = picker.findViewById(R.id.gallery_element_to_add);
		// The picker's strip offers 25 faces.
		assertEquals(25, strip.getChildCount());
		strip.getChildAt(2).performClick();
		// Tapping the third entry previews photoIds[2]. resourceOf maps the preview's drawable
		// back to its id.
		assertEquals(PhotoResources.photoIds[2], resourceOf(((ImageView) picker.findViewById(R.id.iv_preview)).getDrawable()));
		picker.findViewById(R.id.button_select).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

		// The picker's result intent is handed to the editor by hand, in the way a real return
		// would deliver it.
		shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		idle(300);
		PhotoEditorView.Element face = view.getSelectedElement();
		assertEquals(PhotoResources.photoIds[2], face.resourceId);
		assertEquals(1, view.getElementCount());
		// A new face is placed centred horizontally, within 1 px.
		assertEquals(view.getWidth() / 2f, centreX(face), 1);
		ListView list = editor.findViewById(R.id.listView_elements);
		// The list shows the thumbnail, because remapResourceId maps photoIds[i] to
		// thumbnailIds[i].
		assertEquals(PhotoResources.thumbnailIds[2], ((AppListItem) list.getAdapter().getItem(0)).imageRes);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.button_effects).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.button_elements).getVisibility());
	}

	@Test
	public void changeAFacesEffects() {
		openInMainMode();
		PhotoEditorView.Element face = addFace(0);
		// One slider serves every effect. The selected effect icon decides which value it sets.
		SeekBar slider = editor.findViewById(R.id.seekbar_transparency);
		click(R.id.button_effects);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.lay_photo_effects).getVisibility());
		assertTrue(editor.findViewById(R.id.iv_effect_transparent).isSelected());

		click(R.id.iv_effect_hue);
		assertTrue(editor.findViewById(R.id.iv_effect_hue).isSelected());
		assertFalse(editor.findViewById(R.id.iv_effect_transparent).isSelected());
		// Hue runs from -180 to 180 over progress 0..100, so 75 gives -180 + 75 * 3.6 = 90.
		// Transparency stays at 255.
		slider.setProgress(75);
		assertEquals(90, face.getHue());
		assertEquals(255, face.getTransparency());
		assertFalse(Arrays.equals(new ColorMatrix().getArray(), face.colorMatrix.getArray()));

		click(R.id.iv_effect_transparent);
		slider.setProgress(0);
		// Progress 0 gives 25, the bottom of the 25..255 range. Entry 18 of the 4x5 colour matrix
		// is the alpha scale, 25/255 as applyAlpha sets it.
		assertEquals(25, face.getTransparency());
		assertEquals(25 / 255f, face.colorMatrix.getArray()[18], 0.001);

		click(R.id.iv_effect_saturation);
		slider.setProgress(0);
		click(R.id.iv_effect_brightness);
		slider.setProgress(100);
		click(R.id.iv_effect_contrast);
		slider.setProgress(50);
		// Saturation, brightness and contrast map progress p to 2p - 100: 0 gives -100, 100 gives
		// 100 and 50 gives 0. Hue keeps its 90, so each effect only writes its own value.
		assertEquals(-100, face.getSaturation());
		assertEquals(100, face.getBrightness());
		assertEquals(0, face.getContrast());
		assertEquals(90, face.getHue());
	}

	@Test
	public void showingAnEffectLeavesTheFaceAsItIs() {
		openInMainMode();
		PhotoEditorView.Element first = addFace(0);
		// These values are set directly, not through the slider. Switching rows and effects must
		// not write the slider's position back onto the face.
		first.setHue(-62);
		first.setTransparency(100);
		addFace(1);
		click(R.id.button_effects);
		ListView list = editor.findViewById(R.id.listView_elements);
		for (int round = 0; round < 3; round++) {
			// Rows are picked without a view. Three rounds of switching between faces and effects
			// must leave the first face's values untouched.
			list.performItemClick(null, 0, 0);
			click(R.id.iv_effect_hue);
			click(R.id.iv_effect_transparent);
			list.performItemClick(null, 1, 0);
		}
		assertEquals(-62, first.getHue());
		assertEquals(100, first.getTransparency());
	}

	@Test
	public void moveTurnSizeAndMirrorAFace() {
		openInMainMode();
		PhotoEditorView.Element face = addFace(0);
		click(R.id.button_transformation);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.lay_photo_transformation).getVisibility());

		click(R.id.button_mirror_horizontal);
		// Mirroring makes the x scale negative. A second click restores it before the vertical
		// check.
		assertTrue(valuesOf(face.matrix)[Matrix.MSCALE_X] < 0);
		click(R.id.button_mirror_horizontal);
		click(R.id.button_mirror_vertical);
		assertTrue(valuesOf(face.matrix)[Matrix.MSCALE_Y] < 0);
		click(R.id.button_mirror_vertical);

		// through the window, a tap moves one step and keeps the face selected; a held button
		// repeats: one step on the press, then one each 80 ms after 350 ms, until the release
		float x = face.getX();
		View left = editor.findViewById(R.id.button_left);
		tap(left);
		idle(1000);
		// A tap moves one pixel. The long idle shows that a tap starts no repeat.
		assertEquals(x - 1, face.getX(), 0.5);
		assertSame(face, view.getSelectedElement());
		touch(left, MotionEvent.ACTION_DOWN, 5, 5);
		idle(350 + 80);
		touch(left, MotionEvent.ACTION_UP, 5, 5);
		idle(500);
		// Held 430 ms, the button steps on the press, at 350 ms and at 430 ms. Three steps after
		// the earlier one give x - 4.
		assertEquals(x - 4, face.getX(), 0.5);
		// a parent taking the gesture over cancels it, and that ends the repeat as a release does
		touch(left, MotionEvent.ACTION_DOWN, 5, 5);
		touch(left, MotionEvent.ACTION_CANCEL, 5, 5);
		idle(1000);
		// Only the press step happens before the cancel, so the total becomes x - 5.
		assertEquals(x - 5, face.getX(), 0.5);

		float scale = valuesOf(face.matrix)[Matrix.MSCALE_X];
		tap(editor.findViewById(R.id.button_zoomin));
		// Zoom in scales by 1.005 and zoom out by 0.995. These are not exact inverses, so the
		// expected values are multiplied out.
		assertEquals(scale * 1.005f, valuesOf(face.matrix)[Matrix.MSCALE_X], 1e-4);
		tap(editor.findViewById(R.id.button_zoomout));
		assertEquals(scale * 1.005f * 0.995f, valuesOf(face.matrix)[Matrix.MSCALE_X], 1e-4);

		tap(editor.findViewById(R.id.button_rotateright));
		// One tap turns the face by one degree.
		assertEquals(1.0, angleOf(face), 0.01);

		// gestures on the face: a drag moves it, two fingers spreading size it
		float cx = centreX(face), cy = face.getY() + face.getHeight() / 2f;
		drag(view, cx, cy, 30, 20);
		assertEquals(cx + 30, centreX(face), 0.5);
		int width = face.getWidth();
		cx += 30;
		cy += 20;
		touch(view, MotionEvent.ACTION_DOWN, cx - 20, cy);
		touch(view, MotionEvent.ACTION_POINTER_DOWN, cx - 20, cy, cx + 20, cy);
		touch(view, MotionEvent.ACTION_MOVE, cx - 40, cy, cx + 40, cy);
		touch(view, MotionEvent.ACTION_POINTER_UP, cx - 40, cy, cx + 40, cy);
		touch(view, MotionEvent.ACTION_UP, cx - 40, cy);
		// The fingers start 40 px apart and end 80 px apart, a factor of 2, so the width doubles
		// within 2 px.
		assertEquals(2.0 * width, face.getWidth(), 2);

		// two fingers turning a quarter round turn the face with them
		touch(view, MotionEvent.ACTION_DOWN, cx - 20, cy);
		touch(view, MotionEvent.ACTION_POINTER_DOWN, cx - 20, cy, cx + 20, cy);
		touch(view, MotionEvent.ACTION_MOVE, cx, cy - 20, cx, cy + 20);
		touch(view, MotionEvent.ACTION_POINTER_UP, cx, cy - 20, cx, cy + 20);
		touch(view, MotionEvent.ACTION_UP, cx, cy - 20);
		// The fingers turn from a horizontal pair to a vertical pair, which is 90 degrees. Added
		// to the earlier tap's 1 degree, this gives 91.
		assertEquals(91.0, angleOf(face), 0.5);
	}

	private static double angleOf(PhotoEditorView.Element face) {
		float[] v = valuesOf(face.matrix);
		// atan2 of the y skew over the x scale gives the turn whatever the uniform scale.
		return Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
	}

	@Test
	public void thePhotoNeverLeavesAGapAtItsEdges() {
		openInMainMode(); // the 640x480 photo fits the 320-wide view at scale 0.5, centred
		PhotoEditorView.Element face = addFace(0);
		// the face goes out of the way, off the top left corner
		drag(view, centreX(face), face.getY() + 5, -200, -200);
		float x = face.getX(), y = face.getY();

		// a photo that fits the view stays centred: dragging the background moves nothing
		drag(view, 160, 300, 50, 50);
		// The face moves with the photo, so an unchanged face position shows that the photo did
		// not move.
		assertEquals(x, face.getX(), 0.5);
		assertEquals(y, face.getY(), 0.5);

		// zoomed 1.5 times about the centre, the photo is 480x360: 80 px over each side
		float cy = view.getHeight() / 2f;
		// The fingers go from 40 px to 60 px apart, a factor of 1.5. With the fit scale of 0.5
		// this gives 0.75, so the photo becomes 480x360.
		touch(view, MotionEvent.ACTION_DOWN, 140, cy);
		touch(view, MotionEvent.ACTION_POINTER_DOWN, 140, cy, 180, cy);
		touch(view, MotionEvent.ACTION_MOVE, 130, cy, 190, cy);
		touch(view, MotionEvent.ACTION_POINTER_UP, 130, cy, 190, cy);
		touch(view, MotionEvent.ACTION_UP, 130, cy);
		x = face.getX();
		y = face.getY();
		// it pans only until an edge meets the view's edge, and vertically it fits, so stays
		drag(view, 160, cy, 1000, 1000);
		// A right pan stops at +80, when the photo's left edge meets the view's. The 360 px height
		// fits, so y stays put.
		assertEquals(x + 80, face.getX(), 0.5);
		assertEquals(y, face.getY(), 0.5);
		drag(view, 160, cy, -1000, 0);
		assertEquals(x - 80, face.getX(), 0.5);
	}

	@Test
	public void listSelectAndRemoveFaces() {
		openInMainMode();
		PhotoEditorView.Element first = addFace(0);
		addFace(1);
		click(R.id.button_elements);
		ListView list = editor.findViewById(R.id.listView_elements);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		// Row labels are the position plus one, followed by a colon.
		assertEquals("2:", ((TextView) row.findViewById(R.id.listview_text)).getText().toString());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertSame(first, view.getSelectedElement());

		click(R.id.button_remove);
		assertEquals(1, view.getElementCount());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(PhotoResources.thumbnailIds[1], ((AppListItem) list.getAdapter().getItem(0)).imageRes);
		// Removing clears the selection, and the remaining row shows the second face's thumbnail.
		assertNull(view.getSelectedElement());
	}

	@Test
	public void guides() {
		open(photo.getPath());
		View guides = editor.findViewById(R.id.lay_ui_guidelines);
		// guidesSeen was not called, so guide mode 0 is still unseen.
		assertEquals("the setup guide shows on the first start", View.VISIBLE, guides.getVisibility());
		assertTrue(containsText(guides, app().getString(R.string.guide_rotatefirst_title)));

		click(R.id.button_help);
		assertEquals(View.GONE, guides.getVisibility());
		// Closing the guide with help also records it as shown.
		assertTrue(PrefsStore.isGuidelineShown(app(), 0));

		click(R.id.button_help);
		assertEquals(View.VISIBLE, guides.getVisibility());
		assertTrue(containsText(guides, app().getString(R.string.guide_rotate_ready)));
		idle(200);
		// The short idle lets the arrows be placed before their positions are read.
		assertArrowsEndOn(R.id.icon_rotate_left, R.id.icon_rotate_right, R.id.icon_rotate_ready);
	}

	@Test
	public void theTransformationGuideGoesOnToTheMoveButtons() {
		openInMainMode();
		addFace(0);
		click(R.id.button_transformation);
		tap(editor.findViewById(R.id.button_help));
		idle(200);
		ViewGroup guides = editor.findViewById(R.id.lay_ui_guidelines);
		assertEquals(View.VISIBLE, guides.getVisibility());
		assertArrowsEndOn(R.id.button_mirror_horizontal, R.id.button_mirror_vertical, R.id.button_rotateleft,
				R.id.button_rotateright, R.id.button_zoomin, R.id.button_zoomout, R.id.button_left, R.id.button_right,
				R.id.button_up, R.id.button_down);
		// The first page of this guide leaves the seventh arrow hidden. The loop after Next shows
		// that arrows 0..5 make up page one and 6..9 make up page two.
		assertEquals(View.INVISIBLE, guides.getChildAt(6).getVisibility());

		// The guide's last child is its menu, and the menu's last child is the Next button.
		ViewGroup menu = (ViewGroup) guides.getChildAt(guides.getChildCount() - 1);
		tap(menu.getChildAt(menu.getChildCount() - 1)); // Next
		idle(300);
		assertEquals(View.VISIBLE, guides.getVisibility());
		for (int i = 0; i < 10; i++) {
			assertEquals(i < 6 ? View.INVISIBLE : View.VISIBLE, guides.getChildAt(i).getVisibility());
		}
	}

	/** The guide's first arrows each end at the top edge of their targets, on the screen. */
	private void assertArrowsEndOn(int... targets) {
		ViewGroup guides = editor.findViewById(R.id.lay_ui_guidelines);
		for (int i = 0; i < targets.length; i++) {
			View arrow = guides.getChildAt(i);
			// An arrow's bottom, its top plus its height, must equal its target's top on the
			// screen.
			assertEquals(topOnScreen(editor.findViewById(targets[i])), topOnScreen(arrow) + arrow.getHeight());
		}
	}

	private static int topOnScreen(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// getLocationOnScreen fills in x then y, so index 1 is the top.
		return location[1];
	}

	private static boolean containsText(View view, String text) {
		// A depth-first search that needs an exact match of the whole text.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (containsText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void keepTheWorkAcrossPauseAndRecreation() {
		guidesSeen();
		open(photo.getPath());
		click(R.id.icon_rotate_right);
		draw(view);
		click(R.id.icon_rotate_ready);
		PhotoEditorView.Element face = addFace(3);
		drag(view, centreX(face), face.getY() + 5, -40, 25);
		face.setHue(45);
		float[] placed = valuesOf(face.matrix);

		// a turn of the device: the decoded photo and its rotation are handed over
		Bitmap decoded = view.getBitmap();
		controller.recreate();
		editor = controller.get();
		view = editor.findViewById(R.id.image_view_editor);
		// The same Bitmap object is handed over, not decoded again, together with its 90 degree
		// rotation.
		assertSame(decoded, view.getBitmap());
		assertEquals(90, view.getBitmapRotation());
		draw(view);
		assertArrayEquals(placed, valuesOf(view.getSelectedElement().matrix), 0.5f);

		// leaving and coming back: a new editor on the stored state
		controller.pause().stop().destroy();
		// Destroying the editor leaves the rotation in the PHOTOS preferences, where the next open
		// reads it.
		assertEquals(90, app().getSharedPreferences("PHOTOS", 0).getInt("BITMAP_ROTATION", 0));
		open(photo.getPath());
		// The stored rotation is applied to the fresh decode, so the width is 480.
		assertEquals(480, view.getBitmap().getWidth());
		PhotoEditorView.Element restored = view.getSelectedElement();
		assertEquals(PhotoResources.photoIds[3], restored.resourceId);
		assertEquals(45, restored.getHue());
		assertArrayEquals(placed, valuesOf(restored.matrix), 0.5f);
		assertEquals(1, ((ListView) editor.findViewById(R.id.listView_elements)).getAdapter().getCount());
	}

	@Test
	public void finishThePicture() {
		openInMainMode();
		addFace(4);
		Bitmap rendered = view.renderBitmap();
		// Rendering works at the photo's full 640 width, not at the view's size. The shadow's
		// description shows that the face's drawable was drawn.
		assertEquals(640, rendered.getWidth());
		assertTrue(shadowOf(rendered).getDescription().contains("drawable/face5"));

		shadowOf(editor).clearNextStartedActivities();
		click(R.id.button_global_done);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.lay_loading_generating_bitmap).getVisibility());
		// Done first shows the loading panel. The save and the start of BitmapReadyActivity happen
		// once the main looper runs.
		idle(0);
		Intent result = shadowOf(editor).getNextStartedActivity();
		assertEquals(BitmapReadyActivity.class.getName(), result.getComponent().getClassName());
		assertNull("the result screen opens once", shadowOf(editor).getNextStartedActivity());
		File saved = new File(result.getStringExtra("IMG_PATH"));
		assertEquals(app().getFilesDir(), saved.getParentFile());
		// The name is face_ followed by a yyyyMMdd_HHmmss stamp and .jpg, saved in the app's files
		// folder at the photo's full size.
		assertTrue(saved.getName().matches("face_\\d{8}_\\d{6}\\.jpg"));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved.getPath(), bounds);
		assertEquals(640, bounds.outWidth);
		assertEquals(480, bounds.outHeight);
	}
}
