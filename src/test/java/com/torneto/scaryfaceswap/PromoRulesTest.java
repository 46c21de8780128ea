/*
 * Checks the promo buttons on MainMenuActivity and the PackageChecker that opens promoted apps.
 * codeOn reads the app a button shows from its drawable's entry name, apps_<code>. timePasses ages
 * the rotation time stored in shared preferences, so a pause and resume see time pass without
 * waiting. Installed packages are set up through TestSupport.install, using the main or backup
 * package names from PromoRotation.
 */
package com.torneto.scaryfaceswap;

import static com.torneto.scaryfaceswap.TestSupport.app;
import static com.torneto.scaryfaceswap.TestSupport.install;
import static com.torneto.scaryfaceswap.TestSupport.resourceOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.torneto.scaryfaceswap.activities.MainMenuActivity;
import com.torneto.scaryfaceswap.promo.PackageChecker;
import com.torneto.scaryfaceswap.promo.PromoRotation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules of the promo buttons: rotation, skipping installed apps, and opening an app. */
@RunWith(RobolectricTestRunner.class)
public class PromoRulesTest {

	/**
	 * The five promo buttons, in the order the rotation fills them.
	 */
	private static final int[] BUTTONS = {R.id.other_games_1, R.id.other_games_2, R.id.other_games_3,
			R.id.other_games_4, R.id.other_games_5};

	@Before
	public void setUp() throws Exception {
		TestSupport.hostAsOnADevice();
	}

	/** The app code on a button, or -1 for a hidden one. */
	private static int codeOn(Activity activity, int button) {
		ImageView view = activity.findViewById(button);
		// A hidden button shows no app, so it is reported as -1.
		if (view.getVisibility() != View.VISIBLE) {
			return -1;
		}
		String name = app().getResources().getResourceEntryName(resourceOf(view.getDrawable()));
		// The code is the number after the prefix: apps_12 gives 12.
		return Integer.parseInt(name.substring("apps_".length()));
	}

	/** Moves the stored rotation time back, as if that much time had passed. */
	private static void timePasses(long millis) {
		SharedPreferences prefs = app().getSharedPreferences("addghosttophoto.shared.name", 0);
		String key = "addghosttophoto.othergamesrotationtime";
		// Subtracts from the stored time, or from 0 when none is stored, so the next resume sees
		// that much more time gone by.
		prefs.edit().putLong(key, prefs.getLong(key, 0) - millis).commit();
	}

	@Test
	public void rotatesOnlyAfterTwoMinutesAndRestartsPastTheEnd() {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		assertEquals(11, codeOn(menu.get(), BUTTONS[0]));
		// 100 seconds is under two minutes, so the resume keeps code 11 on the first button.
		timePasses(100_000);
		menu.pause().resume();
		assertEquals(11, codeOn(menu.get(), BUTTONS[0]));

		// each rotation moves on by one less than the button count: entries 4, 8, then 12 is past the end
		int[] firstCodes = {4, 15, 11};
		for (int code : firstCodes) {
			// 121 seconds passes the two-minute mark, so every resume in this loop rotates once;
			// the final 11 shows that the rotation starts over from the beginning.
			timePasses(121_000);
			menu.pause().resume();
			assertEquals(code, codeOn(menu.get(), BUTTONS[0]));
		}
	}

	@Test
	public void installedAppsTakeNoButton() {
		// These eight codes, plus the two backup packages below, leave code 3 as the only app
		// still free to show.
		for (int code : new int[]{11, 12, 6, 4, 1, 10, 15, 22}) {
			install(PromoRotation.getPackageForCode(code), false);
		}
		// an app whose backup package is installed counts as installed too
		install(PromoRotation.getBackupPackageForCode(0), false);
		install(PromoRotation.getBackupPackageForCode(18), false);

		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// With a single app left, only the first button shows it and the other four are hidden.
		assertEquals(3, codeOn(menu, BUTTONS[0]));
		for (int i = 1; i < BUTTONS.length; i++) {
			assertEquals(-1, codeOn(menu, BUTTONS[i]));
		}
	}

	@Test
	public void antsShowsInItsTurnWithEarthwormInstalled() {
		install(PromoRotation.getPackageForCode(13), true);
		// The stored rotation index is set to 8, so this start begins at that entry of the
		// rotation.
		app().getSharedPreferences("addghosttophoto.shared.name", 0).edit()
				.putInt("addghosttophoto.othergamesrotationindex", 8).commit();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// Ants lands on the second button, and with no market handler the tap opens its https
		// store page.
		assertEquals(3, codeOn(menu, BUTTONS[1]));
		menu.findViewById(BUTTONS[1]).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.torneto.antsonscreen",
				shadowOf(menu).getNextStartedActivity().getDataString());
	}

	@Test
	public void openAppStartsTheInstalledOneOrItsStorePage() {
		// A plain Activity is used, so PackageChecker is tested apart from any app screen.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageChecker checker = PackageChecker.getInstance(activity);

		// Neither package is installed and nothing handles market: links, so openApp falls back to
		// the https store page.
		checker.openApp(activity, "com.example.first", "com.example.backup");
		assertEquals("https://play.google.com/store/apps/details?id=com.example.first",
				shadowOf(activity).getNextStartedActivity().getDataString());

		ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(store);
		// Registering an activity that views market: Uris makes openApp prefer the market: link.
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(store, market);
		checker.openApp(activity, "com.example.first", "com.example.backup");
		assertEquals("market://details?id=com.example.first", shadowOf(activity).getNextStartedActivity().getDataString());

		// Once only the backup package is installed, openApp launches the backup.
		install("com.example.backup", true);
		checker.openApp(activity, "com.example.first", "com.example.backup");
		assertEquals("com.example.backup", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		// With both packages installed, the first one is launched.
		install("com.example.first", true);
		checker.openApp(activity, "com.example.first", "com.example.backup");
		assertEquals("com.example.first", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

		// rateApp builds its market: link from the package given as its third argument.
		checker.rateApp(activity, "com.example.first", app().getPackageName());
		assertEquals("market://details?id=" + app().getPackageName(),
				shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
