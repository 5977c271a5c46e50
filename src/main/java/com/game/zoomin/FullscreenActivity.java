/*
 * Shows a fullscreen portrait loading screen with a random caption while a worker thread builds
 * the shared play view, then switches to the menu and reads the highest unlocked level from the
 * activity's private preferences. The mode field records the screen on display: 0 loading, 1 menu,
 * 2 game, 3 level selection. onBackPressed uses mode to step back one screen, or to save levelmax
 * and exit. The menu buttons reach clickon and clicklevel, and both start a game through
 * startgame, which attaches the static play view to the game layout.
 */
package com.game.zoomin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FullscreenActivity extends Activity {
	/**
	 * False while a replacement play view is being built after a game is left; startgame waits
	 * until it is true again. It is volatile because the worker thread writes it and the UI thread
	 * reads it.
	 */
	private volatile boolean startagain;
	private boolean astarted;
	private double scale = 1.0;
	/**
	 * Static, so play can be rebuilt on a worker thread and reused for every game started from the
	 * menu.
	 */
	public static play game;
	private int mode;
	private Context cont;
	private TextView stext;
	/**
	 * Number of captions in randtext, so the random index covers cases 0 to 20.
	 */
	private final int TEXT_ANZ = 21;
	/**
	 * Highest level index clicklevel lets the player start. It is read from the "firstimage"
	 * preference as a decimal string, raised by play when a level is passed, and written back on
	 * exit from the loading or menu screen.
	 */
	public static int levelmax;
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, so this precedes
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		astarted = false;
		startagain = true;
		cont = this;

		setContentView(R.layout.loadlayout);
		mode = 0;

		stext = findViewById(R.id.starttext);
		stext.setText(randtext());
		// Decoding the level images takes time, so play is built off the UI thread; Looper.prepare
		// gives that thread a Looper before the view and its gesture detector are created on it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				Display display = getWindowManager().getDefaultDisplay();
				game = new play(cont, display.getWidth(), display.getHeight());
				mode = 1;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread after play exists; the default "0" means only
						// level 0 is unlocked on first launch.
						settings = getPreferences(MODE_PRIVATE);
						editor = settings.edit();
						String save = settings.getString("firstimage", "0");
						levelmax = Integer.parseInt(save);
						setContentView(R.layout.activity_fullscreen);
					}
				});
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		switch (mode) {
		// Modes 0 and 1 end the process, saving progress once it has been read, so this branch
		// never falls into case 3.
		default:
			if (editor != null) {
				editor.putString("firstimage", "" + levelmax);
				editor.commit();
			}
			System.exit(0);
		case 3:
			mode = 1;
			setContentView(R.layout.activity_fullscreen);
			break;
		case 2:
			// Leaving a game drops the cached bitmaps and builds a fresh play view at its starting
			// state; clearing startagain first makes a new startgame wait until that view has been
			// assigned.
			startagain = false;
			game.load.clear();
			new Thread(new Runnable() {

				@Override
				public void run() {
					Looper.prepare();
					game = null;
					Display display = getWindowManager().getDefaultDisplay();
					game = new play(cont, display.getWidth(), display
							.getHeight());
					startagain = true;
				}
			}).start();
			mode = 1;
			setContentView(R.layout.activity_fullscreen);
		}
	}

	public String randtext() {
		// The result is always 0 to TEXT_ANZ-1; for example, a random value of 0.43217 gives 4321,
		// and 4321 % 21 = 16 picks the "loading" caption.
		int r = (int) (Math.random() * 10000) % TEXT_ANZ;
		String s;
		switch (r) {
		case 0:
			s = "1+1 = ???";
			break;
		case 1:
			s = "Thinking...";
			break;
		case 2:
			s = "Please wait\nI'm counting bits.";
			break;
		case 3:
			s = "Creating the circle above\nPlease wait ...";
			break;
		case 4:
			s = "Look -->\nthere is an arrow :D";
			break;
		case 5:
			s = "Thinking about the\nsense of life...";
			break;
		case 6:
			s = "I'm looking at you O.o";
			break;
		case 7:
			s = "Zzzzzzzz\nlet me sleep";
			break;
		case 8:
			s = "Everyone knows\n42";
			break;
		case 9:
			s = "Loading images ...";
			break;
		case 10:
			s = "Waiting for a better time ...";
			break;
		case 11:
			s = "7";
			break;
		case 12:
			s = "Installing this game ;)";
			break;
		case 13:
			s = "WOW such awesome!";
			break;
		case 14:
			s = "It's just a wetter experiment ...";
			break;
		case 15:
			s = "This could take a few hour\njust kitting a few days :D";
			break;
		case 16:
			s = "The animation above me\nmeans that the game\nis loading...";
			break;
		case 17:
			s = "This is a loading text!";
			break;
		case 18:
			s = "What are you waiting for?";
			break;
		case 19:
			s = "Hey look there is an easter egg :P";
			break;
		case 20:
			s = "There are no bugs!\nThere are only unexpected features!";
			break;
		default:
			s = "Thinking...";
			break;
		}
		return s;
	}

	public void clickon(View v) {
		switch (v.getId()) {
		case R.id.startbut:
			startgame(0);
			break;
		case R.id.exitbut:
			System.exit(0);
			break;
		case R.id.slvlbut:
			mode = 3;
			setContentView(R.layout.selectlevel);
			// The cases fall through, so every button from save(levelmax+1) to save9 is labelled
			// locked; with levelmax 2, save3 to save9 change. No case matches for levelmax 9 or
			// more, so no label changes, and save0 is never relabelled.
			switch (levelmax) {
			case 0:
				((Button) findViewById(R.id.save1)).setText("---LOCKED---");
			case 1:
				((Button) findViewById(R.id.save2)).setText("---LOCKED---");
			case 2:
				((Button) findViewById(R.id.save3)).setText("---LOCKED---");
			case 3:
				((Button) findViewById(R.id.save4)).setText("---LOCKED---");
			case 4:
				((Button) findViewById(R.id.save5)).setText("---LOCKED---");
			case 5:
				((Button) findViewById(R.id.save6)).setText("---LOCKED---");
			case 6:
				((Button) findViewById(R.id.save7)).setText("---LOCKED---");
			case 7:
				((Button) findViewById(R.id.save8)).setText("---LOCKED---");
			case 8:
				((Button) findViewById(R.id.save9)).setText("---LOCKED---");
			}
			break;
		}
	}

	/**
	 * Shows the game layout, resets the shared view to level lvl and adds it centred horizontally
	 * in the linie container, then sets mode 2 so back leaves the game.
	 */
	private void startgame(int lvl) {
		setContentView(R.layout.game);
		// Blocks the UI thread until a rebuild started from onBackPressed has set startagain.
		while (!startagain)
			;
		game.startlvl(lvl);
		astarted = true;
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparams.gravity = Gravity.CENTER_HORIZONTAL;
		game.setLayoutParams(lparams);
		LinearLayout layout = findViewById(R.id.linie);
		layout.addView(game);
		mode = 2;
	}

	/**
	 * Each button saveN starts level N only when levelmax is at least N; otherwise it shows a
	 * short locked toast.
	 */
	public void clicklevel(View v) {
		switch (v.getId()) {
		case R.id.save0:
			if (levelmax >= 0)
				startgame(0);
			else
				Toast.makeText(this, "---LOCKED---", Toast.LENGTH_SHORT).show();
			break;
		case R.id.save1:
			if (levelmax >= 1)
				startgame(1);
			else
				Toast.makeText(this, "---LOCKED---", Toast.LENGTH_SHORT).show();
			break;
		case R.id.save2:
			if (levelmax >= 2)
				startgame(2);
			else
				Toast.makeText(this, "---LOCKED---", Toast.LENGTH_SHORT).show();
			break;
		case R.id.save3:
			if (levelmax >= 3)
				startgame(3);
			else
				Toast.makeText(this, "---LOCKED---", Toast.LENGTH_SHORT).show();
			break;
		case R.id.save4:
			if (levelmax >= 4)
				startgame(4);
			else
				Toast.makeText(this, "---LOCKED---", Toast.LENGTH_SHORT).show();
			break;
		case R.id.save5:
			if (levelmax >= 5)
				startgame(5);
			else
				Toast.makeText(this, "---LOCKED---", Toast.LENGTH_SHORT).show();
			break;
		case R.id.save6:
			if (levelmax >= 6)
				startgame(6);
			else
				Toast.makeText(this, "---LOCKED---", Toast.LENGTH_SHORT).show();
			break;
		case R.id.save7:
			if (levelmax >= 7)
				startgame(7);
			else
				Toast.makeText(this, "---LOCKED---", Toast.LENGTH_SHORT).show();
			break;
		case R.id.save8:
			if (levelmax >= 8)
				startgame(8);
			else
				Toast.makeText(this, "---LOCKED---", Toast.LENGTH_SHORT).show();
			break;
		case R.id.save9:
			if (levelmax >= 9)
				startgame(9);
			else
				Toast.makeText(this, "---LOCKED---", Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
