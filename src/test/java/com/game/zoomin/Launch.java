/*
 * Launches the main activity under Robolectric, prints the loading text seen after create and the
 * menu labels seen once loading ends, then renders the whole window to a PNG. Its static menu
 * helper is reused by the other tests to wait for the menu.
 */
package com.game.zoomin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app on Robolectric: shows the loading text, then the menu, and saves the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/** Idles the main looper until the loader thread has put up the menu. */
	static FullscreenActivity menu(FullscreenActivity a) throws InterruptedException {
		// Polls up to 3000 rounds of 10 ms, about 30 seconds, idling the main looper each time; it
		// returns the activity even if the menu never appears, so callers then fail on a null
		// view.
		for (int i = 0; i < 3000 && a.findViewById(R.id.startbut) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a;
	}

	@Test
	public void run() throws Exception {
		ActivityController<FullscreenActivity> c = Robolectric.buildActivity(FullscreenActivity.class);
		// Only create has run here, so the loading screen is still shown when its text is read.
		FullscreenActivity a = c.create().get();
		System.out.println("Loading: " + ((TextView) a.findViewById(R.id.starttext)).getText());
		menu(c.start().resume().visible().get());
		for (int id : new int[] { R.id.startbut, R.id.slvlbut, R.id.exitbut })
			System.out.println("Button: " + ((TextView) a.findViewById(id)).getText());
		View d = a.getWindow().getDecorView();
		// The decor view has a size only after visible attached the window; the PNG path is
		// relative to the working directory.
		Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
