package com.torneto.scaryfaceswap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

/** What the tests share: real input files, and the host's part (frames, time, other apps). */
public final class TestSupport {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Writes a JPEG of one colour, as a camera or a gallery leaves it. */
	public static File writeJpeg(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/**
	 * The host as a device has it: a missing or broken image decodes to null, Pictures lies in the
	 * external storage, and AsyncTasks run on the calling thread, their results arriving with the
	 * next idle(). FileProvider keeps the folders it has seen in a static map, which Robolectric does
	 * not reset, while each test has folders of its own: the map is emptied.
	 */
	public static void hostAsOnADevice() throws ReflectiveOperationException {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Path storage = new File(app().getCacheDir().getParentFile(), "sdcard").toPath();
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/** Lets the main looper run what falls due within that time: posted work, animations. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Draws the view once, as the next frame would: Robolectric lays views out but draws none. */
	public static void draw(View view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The resource a drawable was made from. */
	public static int resourceOf(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** Another app on the device; with withLauncher its launcher activity too. */
	public static void install(String packageName, boolean withLauncher) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.installPackage(info);
		if (withLauncher) {
			ComponentName main = new ComponentName(packageName, packageName + ".Main");
			IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
			filter.addCategory("android.intent.category.LAUNCHER");
			pm.addActivityIfNotPresent(main);
			pm.addIntentFilterForActivity(main, filter);
		}
	}

	/**
	 * A touch event at points of the view, delivered through its window as a device delivers it,
	 * so whatever lies on top there takes it; xy holds x and y of each finger, whose ids are their
	 * indices. For ACTION_POINTER_DOWN and _UP the last finger is the one that lands or lifts.
	 */
	public static void touch(View view, int action, float... xy) {
		int[] origin = new int[2];
		view.getLocationInWindow(origin);
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = origin[0] + xy[2 * i];
			coords[i].y = origin[1] + xy[2 * i + 1];
		}
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
		view.getRootView().dispatchTouchEvent(event);
		event.recycle();
	}

	/** A short tap at the middle of the view. */
	public static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		idle(100);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** A one-finger drag from (x, y) by (dx, dy). */
	public static void drag(View view, float x, float y, float dx, float dy) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
	}
}
