/*
 * Drives the menu, level select and game screens through real clicks and back presses, seeding
 * saved progress in shared preferences before each launch. The helpers tell which screen is up by
 * looking at the game layout's first child, and trap System.exit with a security manager so exit
 * paths can be checked. Progress lives both in the preference string and in the static
 * FullscreenActivity.levelmax, which persists between tests, so tests that depend on it set it
 * themselves.
 */
package com.game.zoomin;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.security.Permission;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Launch, Start, Select level, Back and Exit, each through the menu's own buttons. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * Label on locked level buttons, and the toast text when one is clicked.
	 */
	private static final String LOCKED = "---LOCKED---";

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("FullscreenActivity",
				Activity.MODE_PRIVATE);
	}

	/** Saves the given progress, launches the app and waits for the menu. */
	static FullscreenActivity menu(String saved) throws InterruptedException {
		// commit writes synchronously, so the value is in place before the activity reads it at
		// launch.
		prefs().edit().putString("firstimage", saved).commit();
		return Launch.menu(Robolectric.buildActivity(FullscreenActivity.class).setup().get());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The play view in the game layout, or null when the game layout is not shown. */
	static play shown(Activity a) {
		LinearLayout l = (LinearLayout) a.findViewById(R.id.linie);
		// Returns null both when the layout is absent and when it is empty; the first child is
		// cast to play, so any other view there would throw.
		return l == null || l.getChildCount() == 0 ? null : (play) l.getChildAt(0);
	}

	/** Runs r and returns the status it passed to System.exit, or -1 when it did not exit. */
	private static int exitStatus(Runnable r) {
		// Starts at -1 so a run without exit can be told apart from exit status 0.
		final int[] status = { -1 };
		// The manager allows every permission, including its own removal in the finally block, and
		// turns System.exit into a SecurityException after recording the status, so the JVM keeps
		// running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException("exit " + s);
			}
		});
		try {
			r.run();
		} catch (RuntimeException e) {
			// Only the exception from the trapped exit is swallowed; other failures in r still
			// propagate because no status was recorded.
			if (status[0] < 0)
				throw e;
		} finally {
			// Removing the manager here keeps later tests from having their exits blocked.
			System.setSecurityManager(null);
		}
		return status[0];
	}

	@Test
	public void launchShowsLoadingTextThenMenuWithSavedProgress() throws Exception {
		prefs().edit().putString("firstimage", "2").commit();
		FullscreenActivity a = Robolectric.buildActivity(FullscreenActivity.class).create().get();
		Set<String> texts = new HashSet<>();
		// Sampling randtext many times collects the possible loading texts, so the shown one can
		// be checked without knowing which was picked.
		for (int i = 0; i < 1000; i++)
			texts.add(a.randtext());
		assertTrue(texts.contains(text(a, R.id.starttext)));
		Launch.menu(a);
		assertEquals("Start", text(a, R.id.startbut));
		// The saved string "2" becomes levelmax 2 once the menu has loaded.
		assertEquals(2, FullscreenActivity.levelmax);
	}

	@Test
	public void startPlaysLevelOne() throws Exception {
		FullscreenActivity a = menu("5");
		a.findViewById(R.id.startbut).performClick();
		assertSame(FullscreenActivity.game, shown(a));
		assertEquals(428, FullscreenActivity.game.nxpos);
		assertEquals(1071, FullscreenActivity.game.nypos);
	}

	@Test
	public void selectLevelLocksLevelsAboveProgress() throws Exception {
		FullscreenActivity a = menu("3");
		a.findViewById(R.id.slvlbut).performClick();
		int[] saves = { R.id.save0, R.id.save1, R.id.save2, R.id.save3, R.id.save4, R.id.save5,
				R.id.save6, R.id.save7, R.id.save8, R.id.save9 };
		for (int i = 0; i < saves.length; i++)
			assertEquals("save" + i, i > 3, LOCKED.equals(text(a, saves[i])));
		// A locked level only toasts: no game view appears and the level buttons stay.
		a.findViewById(R.id.save4).performClick();
		assertEquals(LOCKED, ShadowToast.getTextOfLatestToast());
		assertNull(shown(a));
		assertNotNull(a.findViewById(R.id.save0));
		a.findViewById(R.id.save3).performClick();
		assertSame(FullscreenActivity.game, shown(a));
		assertEquals(915, FullscreenActivity.game.nxpos);
	}

	@Test
	public void backFromGameRebuildsPlaySoStartWorksAgain() throws Exception {
		FullscreenActivity a = menu("0");
		a.findViewById(R.id.startbut).performClick();
		// Each back press must drop the game view and the next Start must show a new play
		// instance; repeating catches state that survives a round.
		for (int round = 0; round < 8; round++) {
			play before = shown(a);
			a.onBackPressed();
			assertNull(shown(a));
			a.findViewById(R.id.startbut).performClick();
			assertSame(FullscreenActivity.game, shown(a));
			assertNotSame(before, shown(a));
		}
	}

	@Test
	public void backFromLevelSelectShowsMenu() throws Exception {
		FullscreenActivity a = menu("0");
		a.findViewById(R.id.slvlbut).performClick();
		a.onBackPressed();
		assertEquals("Exit", text(a, R.id.exitbut));
	}

	@Test
	public void backOnMenuSavesProgressAndExits() throws Exception {
		final FullscreenActivity a = menu("0");
		// Raised after launch, so the saved "4" shows the static field is written out on exit.
		FullscreenActivity.levelmax = 4;
		assertEquals(0, exitStatus(a::onBackPressed));
		assertEquals("4", prefs().getString("firstimage", null));
	}

	@Test
	public void backWhileLoadingExitsAndKeepsSavedProgress() throws Exception {
		prefs().edit().putString("firstimage", "6").commit();
		// levelmax 0 is set before launch while the preference holds 6; the check after exiting
		// shows the stored value is not overwritten while loading.
		FullscreenActivity.levelmax = 0;
		FullscreenActivity a = Robolectric.buildActivity(FullscreenActivity.class).create().get();
		assertEquals(0, exitStatus(a::onBackPressed));
		assertEquals("6", prefs().getString("firstimage", null));
		// Waits for the menu so the loader thread finishes within this test.
		Launch.menu(a);
	}

	@Test
	public void exitButtonEndsProcess() throws Exception {
		FullscreenActivity a = menu("0");
		assertEquals(0, exitStatus(a.findViewById(R.id.exitbut)::performClick));
	}
}
