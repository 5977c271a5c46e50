/*
 * Plays levels by sending built multi-pointer MotionEvents to the play view and reading its
 * fields: xstand and ystand for the window centre, nxpos and nypos for the level target, and ausx
 * and ausy, which clamp a centre coordinate to the current zoom. Each test reaches the game
 * through the menu helpers, pans with drag, zooms with pinch and draws frames into a bitmap to
 * compare colours with the constants. Level progress is read from the static
 * FullscreenActivity.levelmax.
 */
package com.game.zoomin;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Panning, zooming and passing levels, with real touch events on the play view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
	private static final int TASK2 = 0xFF1565C0, FIN1 = 0xFFFFFFFF, TASK1 = 0xFF2E7D32;

	/** Opens the menu with the given saved progress and starts the game from it. */
	private static play game(String saved, int button, int level) throws InterruptedException {
		FullscreenActivity a = MenuTest.menu(saved);
		a.findViewById(button).performClick();
		if (level >= 0)
			a.findViewById(level).performClick();
		return MenuTest.shown(a);
	}

	/** Dispatches one event with a pointer at each x, y pair. */
	private static void touch(play g, int action, float... xy) {
		// Pointers get ids 0 to n-1 in argument order; an odd trailing value is ignored.
		int n = xy.length / 2;
		PointerProperties[] props = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down and event time are the same instant; the rest sets no meta or button state,
		// precision 1, device 0, no edge flags, source 0 and flags 0.
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void drag(play g, float dx, float dy) {
		touch(g, MotionEvent.ACTION_DOWN, 150, 200);
		// One intermediate move at half the offset comes before the release at the full offset.
		touch(g, MotionEvent.ACTION_MOVE, 150 + dx / 2, 200 + dy / 2);
		touch(g, MotionEvent.ACTION_UP, 150 + dx, 200 + dy);
	}

	/** Two fingers: the first stays, the second moves out until the span is f times larger. */
	private static void pinch(play g, float f) {
		// Pointer index 1 shifted into the action's index bits marks the second finger for
		// POINTER_DOWN and POINTER_UP.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(g, MotionEvent.ACTION_DOWN, 10, 10);
		touch(g, MotionEvent.ACTION_POINTER_DOWN | second, 10, 10, 210, 10);
		// The span first grows from 200 to 260, and the final move at 10 + 260f makes it f times
		// 260; for f = 4 the second finger ends at x 1050, a span of 1040.
		touch(g, MotionEvent.ACTION_MOVE, 10, 10, 270, 10);
		touch(g, MotionEvent.ACTION_MOVE, 10, 10, 10 + 260 * f, 10);
		touch(g, MotionEvent.ACTION_POINTER_UP | second, 10, 10, 10 + 260 * f, 10);
		touch(g, MotionEvent.ACTION_UP, 10, 10);
	}

	/** Draws a frame and returns the colour of a point away from the crosshair. */
	private static int frame(play g) {
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		g.draw(new Canvas(b));
		// The 100 by 100 canvas holds only the view's top-left corner, so the sample comes from
		// that region.
		return b.getPixel(50, 50);
	}

	/** Zooms in by 4, pans the centre onto the level's target, then zooms past 353. */
	private static void zoomIntoTarget(play g) {
		pinch(g, 4);
		// A screen drag of d moves the centre by d divided by the zoom, in the opposite direction:
		// at zoom 2 a 100 by 60 drag moves 540, 960 to 490, 930, so at zoom 4 dragging by (xstand
		// - nxpos) * 4 puts xstand on nxpos.
		drag(g, (g.xstand - g.nxpos) * 4, (g.ystand - g.nypos) * 4);
		// Two more pinches of 10 each multiply the zoom far beyond the first factor.
		pinch(g, 10);
		pinch(g, 10);
	}

	@Test
	public void dragPinchAndDoubleTap() throws Exception {
		play g = game("0", R.id.startbut, -1);
		drag(g, 100, 100);
		// At zoom 1 the clamp holds the centre at 540, 960, so the drag has no effect.
		assertEquals(540, g.xstand);
		assertEquals(960, g.ystand);
		pinch(g, 2);
		// At zoom 2 the visible width is 540, so the lowest allowed x centre is half of that, 270.
		assertEquals(270, g.ausx(0));
		drag(g, 100, 60);
		assertEquals(490, g.xstand);
		assertEquals(930, g.ystand);
		touch(g, MotionEvent.ACTION_DOWN, 150, 200);
		touch(g, MotionEvent.ACTION_UP, 150, 200);
		touch(g, MotionEvent.ACTION_DOWN, 150, 200);
		touch(g, MotionEvent.ACTION_UP, 150, 200);
		// The double tap resets the zoom over time, so this polls up to about 3 seconds until the
		// clamp is back to its zoom 1 value.
		for (int i = 0; i < 300 && g.ausx(0) != 540; i++)
			Thread.sleep(10);
		assertEquals(540, g.ausx(0));
		assertEquals(540, g.xstand);
		assertEquals(960, g.ystand);
	}

	@Test
	public void zoomingIntoTargetPassesToNextLevel() throws Exception {
		play g = game("0", R.id.startbut, -1);
		zoomIntoTarget(g);
		frame(g);
		assertEquals(1, FullscreenActivity.levelmax);
		// The target moves to the next level's position and the view is back at zoom 1, as ausx(0)
		// returning 540 shows.
		assertEquals(604, g.nxpos);
		assertEquals(1824, g.nypos);
		assertEquals(540, g.ausx(0));
		assertEquals(TASK2, frame(g));
	}

	@Test
	public void replayingALevelKeepsHigherProgress() throws Exception {
		play g = game("5", R.id.slvlbut, R.id.save0);
		zoomIntoTarget(g);
		frame(g);
		assertEquals(604, g.nxpos);
		// Replaying level one still moves the target to level two's position but leaves the higher
		// progress at 5.
		assertEquals(5, FullscreenActivity.levelmax);
	}

	@Test
	public void passingLevelTenShowsFinalPicture() throws Exception {
		play g = game("9", R.id.slvlbut, R.id.save9);
		// Slot save9 starts the tenth level, whose target differs from level one's.
		assertEquals(758, g.nxpos);
		zoomIntoTarget(g);
		frame(g);
		// Passing it raises progress to 10 and the frame centre then shows the FIN1 colour.
		assertEquals(10, FullscreenActivity.levelmax);
		assertEquals(FIN1, frame(g));
	}

	@Test
	public void clampKeepsWindowInsidePicture() throws Exception {
		play g = game("0", R.id.startbut, -1);
		assertEquals(540, g.ausx(-50));
		assertEquals(540, g.ausx(2000));
		assertEquals(960, g.ausy(0));
		assertEquals(960, g.ausy(5000));
		pinch(g, 2);
		// At zoom 2, x is limited to 270 to 810 and y to 480 to 1440, a quarter to three quarters
		// of 1080 and 1920; values inside, like 600 and 1000, pass unchanged.
		assertEquals(270, g.ausx(0));
		assertEquals(810, g.ausx(1080));
		assertEquals(600, g.ausx(600));
		assertEquals(480, g.ausy(0));
		assertEquals(1440, g.ausy(1920));
		assertEquals(1000, g.ausy(1000));
	}

	@Test
	public void loadsSlotsWrapAndClear() throws Exception {
		play.loads l = game("0", R.id.startbut, -1).load;
		// Slots 10 and 11 are told apart by their top-left pixel; after clear, l(3) must build a
		// new bitmap on request.
		assertEquals(FIN1, l.l(10).getPixel(0, 0));
		assertEquals(TASK1, l.l(11).getPixel(0, 0));
		Bitmap before = l.l(3);
		l.clear();
		Bitmap after = l.l(3);
		assertNotNull(after);
		assertNotSame(before, after);
	}

	@Test
	public void preloadFillsTheSlotItMarksLoaded() throws Exception {
		FullscreenActivity a = MenuTest.menu("0");
		// Forty fresh play views each get 100 ms before slot 2 must hold a bitmap; repeating
		// catches a slot marked loaded before its bitmap is set.
		for (int round = 0; round < 40; round++) {
			play p = new play(a, 1080, 1920);
			Thread.sleep(100);
			assertNotNull("round " + round, p.load.l(2));
		}
	}
}
