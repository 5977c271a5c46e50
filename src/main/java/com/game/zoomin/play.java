/*
 * Draws one 1080 by 1920 level image scaled to the screen, pans it by dragging and zooms it by
 * pinching, and hides the next level's image inside a small target point. onTouch and
 * ScaleListener write the shared view state (centre xp/yp, committed centre xstand/ystand, factor
 * zf) and request redraws. onDraw clamps the centre, draws the visible window and fades in the
 * next image. Once the zoom passes JUMP_INTO_S with the centre within TOL of the target, onDraw
 * swaps images and raises level and FullscreenActivity.levelmax. A double tap starts an animated
 * zoom back to 1, and the inner loads class caches decoded images and preloads the next one on a
 * thread.
 */
package com.game.zoomin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class play extends View implements View.OnTouchListener {

	private Paint line;

	private Paint rechteckPaint;

	private Paint kreisPaint;

	private Paint spaint;

	/**
	 * Source rectangle inside the level image that onDraw stretches over the screen.
	 */
	private Rect zoom;
	public Rect zoom2;

	/**
	 * Screen size in pixels as passed to the constructor.
	 */
	private int dw;
	private int dh;

	/**
	 * Image-pixel centre of the visible window, clamped by ausx/ausy on each frame.
	 */
	private int xp;
	private int yp;

	/**
	 * Zoom factor, at least 1; the visible window is IMG_W/zf by IMG_H/zf image pixels.
	 */
	private double zf;

	/**
	 * Target point of the current level in image pixels, taken from xfin/yfin.
	 */
	public int nxpos;
	public int nypos;

	/**
	 * Screen pixels per image pixel at zf 1; with dw 720, xver is 720/1080 = 0.667.
	 */
	private double xver;
	private double yver;

	/**
	 * Last touch position, which ScaleListener uses to commit a pan in progress when a pinch
	 * begins.
	 */
	public int xposition;
	public int yposition;

	/**
	 * Set on finger down and cleared by a pinch, so lifting after a pinch does not pan.
	 */
	private boolean touchdown;

	private double xpb;
	private double ypb;

	private int xold;
	private int yold;

	/**
	 * True during a pinch and during the zoom-out animation; onTouch then skips panning and only
	 * tracks the finger.
	 */
	private boolean nomove;

	/**
	 * Committed centre, updated when a drag ends; ACTION_MOVE only previews an offset from it.
	 */
	public int xstand;
	public int ystand;

	private int nx;
	private int ny;

	private int xmulp;
	private int ymulp;

	public ScaleGestureDetector scaleGestureDetector;

	private boolean nextframe;

	public int loadlvl;

	/**
	 * Target coordinates in image pixels, one pair per level index 0 to 9.
	 */
	private int[] xfin;
	private int[] yfin;

	private final int IMG_W = 1080;
	private final int IMG_H = 1920;

	private final int K_LINE_L = 40;
	private final int K_INSIDE = 4;

	/**
	 * Zoom range over which the next image fades from transparent to opaque.
	 */
	private final int TR_START = 10;
	private final int TR_STOP = 45;

	/**
	 * The centre must lie strictly within 3 image pixels of the target on both axes to enter the
	 * next level.
	 */
	private final int TOL = 3;

	private final int JUMP_INTO_S = 353;

	private final int MAX_LEVEL = 10;

	/**
	 * T_MAXTIME is the double-tap window in ms, DOUB_T_P the largest finger travel in pixels that
	 * still counts as a tap, ZOOMOUT_F the number of animation steps, and FRAME_TIME the ms
	 * between steps and timer polls.
	 */
	private final int T_MAXTIME = 500;
	private final int DOUB_T_P = 15;
	private final int ZOOMOUT_F = 80;
	private final int FRAME_TIME = 5;

	private BitmapFactory.Options option;

	/**
	 * doc counts tap events: 1 after the first down, 2 after its lift, 3 after a second lift;
	 * tstart is the time of that first down.
	 */
	private int doc;
	private int tstart;
	private int level;

	protected Bitmap simg;

	private Bitmap fimg;

	public loads load;

	public play(Context context, int width, int height) {
		super(context);

		setOnTouchListener(this);
		scaleGestureDetector = new ScaleGestureDetector(context,
				new ScaleListener());

		rechteckPaint = new Paint();
		rechteckPaint.setColor(Color.argb(255, 255, 190, 0));
		rechteckPaint.setStyle(Paint.Style.FILL);

		line = new Paint();
		line.setColor(Color.argb(255, 0, 0, 0));
		line.setStyle(Paint.Style.FILL);

		kreisPaint = new Paint();
		kreisPaint.setColor(Color.RED);
		kreisPaint.setStyle(Paint.Style.FILL);

		spaint = new Paint();

		xfin = new int[MAX_LEVEL];
		yfin = new int[MAX_LEVEL];

		// lvl1
		xfin[0] = 428;
		yfin[0] = 1071;

		// lvl2
		xfin[1] = 604;
		yfin[1] = 1824;

		// lvl3
		xfin[2] = 883;
		yfin[2] = 1069;

		// lvl4
		xfin[3] = 915;
		yfin[3] = 851;

		// lvl5
		xfin[4] = 20;
		yfin[4] = 20;

		// lvl6
		xfin[5] = 784;
		yfin[5] = 122;

		// lvl7
		xfin[6] = 518;
		yfin[6] = 877;

		// lvl8
		xfin[7] = 765;
		yfin[7] = 1008;

		// lvl9
		xfin[8] = 841;
		yfin[8] = 920;

		// lvl10
		xfin[9] = 758;
		yfin[9] = 1238;

		// inScaled false and inSampleSize 1 decode the drawables at their stored pixel size, which
		// the coordinates in xfin/yfin and the source rectangles rely on.
		option = new BitmapFactory.Options();
		option.inSampleSize = 1;
		option.inScaled = false;
		option.outHeight = IMG_H;
		option.outWidth = IMG_W;

		doc = 0;
		level = 0;

		load = new loads(MAX_LEVEL);

		// fimg is the image shown; simg is the next level's image drawn inside the target.
		fimg = load.l(level);
		simg = load.l(level + 1);

		dw = width;
		dh = height;

		xp = IMG_W / 2;
		yp = IMG_H / 2;

		zf = 1;
		xstand = IMG_W / 2;
		ystand = IMG_H / 2;

		zoom = new Rect();
		nomove = false;

		touchdown = false;

		xver = (double) dw / IMG_W;
		yver = (double) dh / IMG_H;

		nxpos = xfin[level];
		nypos = yfin[level];

	}

	/**
	 * Resets the view to the full image of level lvl; the next image uses (level+1)%11, so level 9
	 * gets id 10, the final image.
	 */
	public void startlvl(int lvl) {
		level = lvl;
		fimg = load.l(level % MAX_LEVEL);
		simg = load.l((level + 1) % 11);

		xp = IMG_W / 2;
		yp = IMG_H / 2;

		zf = 1;
		xstand = IMG_W / 2;
		ystand = IMG_H / 2;

		zoom = new Rect();
		nomove = false;

		touchdown = false;

		xver = (double) dw / IMG_W;
		yver = (double) dh / IMG_H;

		nxpos = xfin[level % MAX_LEVEL];
		nypos = yfin[level % MAX_LEVEL];
		doc = 0;
	}

	/**
	 * Maps ids 0 to 9 to the task images and 10 to fin1; any other id falls back to task1.
	 */
	public Bitmap task(int id) {
		switch (id) {
		case 0:
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.task1, option);
		case 1:
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.task2, option);
		case 2:
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.task3, option);
		case 3:
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.task4, option);
		case 4:
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.task5, option);
		case 5:
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.task6, option);
		case 6:
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.task7, option);
		case 7:
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.task8, option);
		case 8:
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.task9, option);
		case 9:
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.task10, option);
		case 10:
			return BitmapFactory.decodeResource(getResources(), R.drawable.fin1,
					option);
		}
		return BitmapFactory.decodeResource(getResources(), R.drawable.task1,
				option);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Stored before the scale detector runs, because onScale reads these values.
		xposition = (int) event.getX();
		yposition = (int) event.getY();
		scaleGestureDetector.onTouchEvent(event);
		if (!nomove) {
			int action = event.getAction();
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// The first down starts a timer thread that polls every FRAME_TIME ms and resets
				// doc to 0 once T_MAXTIME ms have passed, closing the double-tap window.
				if (doc == 0) {
					doc = 1;
					tstart = (int) System.currentTimeMillis();
					new Thread(new Runnable() {

						@Override
						public void run() {
							while (doc != 0) {
								// Both times are cut to int the same way, so their difference
								// stays right across wraparound for spans this short.
								if (((int) System.currentTimeMillis()) - tstart > T_MAXTIME) {
									doc = 0;
								} else
									try {
										Thread.sleep(FRAME_TIME);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
							}

						}
					}).start();
				}
				xold = x;
				yold = y;
				touchdown = true;
				break;
			case MotionEvent.ACTION_UP:
				// With no tap pending, the lift commits the pan: xold 300, x 200 and zf 2 move
				// xstand by +50 image pixels before clamping.
				if (touchdown) {
					if (doc == 0) {
						xstand += (int) ((xold - x) / zf);
						ystand += (int) ((yold - y) / zf);
						xstand = ausx(xstand);
						ystand = ausy(ystand);
						update(xstand, ystand, zf);
					} else {
						// A lift within DOUB_T_P pixels of its down point counts as a tap; the
						// second such lift brings doc to 3.
						if ((xold - x) > -DOUB_T_P && (xold - x) < DOUB_T_P
								&& (yold - y) > -DOUB_T_P && (yold - y) < DOUB_T_P) {
							doc++;
							if (doc >= 3) {
								// doubletap
								if (((int) System.currentTimeMillis()) - tstart < T_MAXTIME) {
									update(xstand, ystand, zf);
									nomove = true;
									// Animates zf over up to ZOOMOUT_F steps as
									// zoomer*(1-exp(-80/(i*zoomer))). With zoomer 4, step 1 gives
									// about 4, and step 80 gives 4*(1-exp(-0.25)) = 0.885, which
									// is raised to 1 and ends the loop.
									new Thread(new Runnable() {
										double zoomer;
										double reihe;

										@Override
										public void run() {
											zoomer = zf;
											reihe = (zf - 1) / ZOOMOUT_F;
											Log.d("zoomout fakten", "zoomer:"
													+ (float) zoomer + " zf:"
													+ (float) zf);
											for (int i = 1; i <= ZOOMOUT_F; i++) {
												try {
													Thread.sleep(FRAME_TIME);
													zf = zoomer
															- zoomer
															* Math.exp(-ZOOMOUT_F
																	/ (double) i
																	/ zoomer);
													if (zf < 1) {
														zf = 1;
														i = ZOOMOUT_F;
													}
													// Each step reclamps the centre for the new zf and
													// uses postInvalidate, because this runs off the UI
													// thread.
													xp = xstand;
													yp = ystand;
													xstand = ausx(xstand);
													ystand = ausy(ystand);
													postInvalidate();
													Log.d("zoom", "zf:"
															+ (float) zf);
												} catch (InterruptedException e) {
												}
											}
											zf = 1;
											xstand = IMG_W / 2;
											ystand = IMG_H / 2;
											xp = xstand;
											yp = ystand;
											postInvalidate();
											nomove = false;
											Log.i("steperror", "exit");
										}
									}).start();
								} else {
									// A second tap that arrives after the window closes is handled
									// as an ordinary pan.
									doc = 0;
									xstand += (int) ((xold - x) / zf);
									ystand += (int) ((yold - y) / zf);
									xstand = ausx(xstand);
									ystand = ausy(ystand);
									update(xstand, ystand, zf);
								}
							}
						} else {
							doc = 0;
							xstand += (int) ((xold - x) / zf);
							ystand += (int) ((yold - y) / zf);
							xstand = ausx(xstand);
							ystand = ausy(ystand);
							update(xstand, ystand, zf);
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchdown) {
					// Preview only: xstand is left unchanged until the finger lifts.
					update(xstand + (int) ((xold - x) / zf), ystand
							+ (int) ((yold - y) / zf), zf);
				}
				break;
			}
		} else {
			// Keeps the reference point current during a pinch or animation, so the next pan or
			// onScale measures from the latest finger position.
			xold = (int) event.getX();
			yold = (int) event.getY();
		}
		return true;
	}

	public void update(int px, int py, double f) {
		zf = f;
		xp = px;
		yp = py;
		invalidate();
	}

	/**
	 * Clamps a centre so the window half-width IMG_W/(2*zf) stays inside the image; at zf 2 the
	 * half-width is 270, so 1000 becomes 810 and 100 becomes 270, and at zf 1 the result is 540.
	 */
	public int ausx(int xsp) {
		if (xsp + (int) (IMG_W / (zf * 2)) > IMG_W)
			xsp = IMG_W - (int) (IMG_W / (zf * 2));
		if (xsp - (int) (IMG_W / (zf * 2)) < 0)
			xsp = (int) (IMG_W / (zf * 2));
		return xsp;
	}

	/**
	 * Same clamp vertically; at zf 2 the half-height is 480, so y stays between 480 and 1440.
	 */
	public int ausy(int ysp) {
		if (ysp + (int) (IMG_H / (zf * 2)) > IMG_H)
			ysp = IMG_H - (int) (IMG_H / (zf * 2));
		if (ysp - (int) (IMG_H / (zf * 2)) < 0)
			ysp = (int) (IMG_H / (zf * 2));
		return ysp;
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		Log.w("new", "---NewFrame---");
		xp = ausx(xp);
		yp = ausy(yp);
		zoom.left = xp - (int) (IMG_W / (zf * 2));
		zoom.top = yp - (int) (IMG_H / (zf * 2));
		zoom.right = xp + (int) (IMG_W / (zf * 2));
		zoom.bottom = yp + (int) (IMG_H / (zf * 2));
		c.drawBitmap(fimg, zoom, new Rect(1, 1, dw, dh), kreisPaint);
		nx = (int) (nxpos * zf);
		ny = (int) (nypos * zf);
		// Image pixels across the screen, IMG_W/zf, rounded down to an even number; xpb is then
		// screen pixels per image pixel. At zf 353 with dw 1080, 1080/353/2 = 1.53 gives xmulp 2
		// and xpb 540.
		xmulp = 2 * (int) (dw / zf / xver / 2);
		ymulp = 2 * (int) (dh / zf / yver / 2);
		xpb = (double) dw / xmulp;
		ypb = (double) dh / ymulp;
		// Screen position of the target, offset from the screen centre by its image-pixel distance
		// times xpb. The next image fills a 2 by 2 image-pixel box, which at zf 353 is 1080 screen
		// pixels wide.
		int px = (int) ((double) dw / 2 + xpb * (nxpos - xp));
		int py = (int) ((double) dh / 2 + ypb * (nypos - yp));
		int px2 = (int) (px + 2 * xpb);
		int py2 = (int) (py + 2 * ypb);
		if (level < MAX_LEVEL) {
			if (zf > TR_START) {
				if (zf < TR_STOP) {
					// Linear fade: at zf 27.5 the alpha is 256/35*17.5 = 128.
					spaint.setAlpha((int) (256.0 / (TR_STOP - TR_START) * (zf - TR_START)));
				} else {
					spaint.setAlpha(255);
				}
				// Crops the square band of rows 420 to 1500 from the next image into the target
				// box.
				c.drawBitmap(simg, new Rect(0, 420, IMG_W, 1500), new Rect(px,
						py, px2, py2), spaint);
			}
			if (zf > JUMP_INTO_S && xp < nxpos + TOL && xp > nxpos - TOL
					&& yp < nypos + TOL && yp > nypos - TOL) {
				// Raising levelmax here means the unlock is saved when the activity exits from its
				// menu.
				level++;
				FullscreenActivity.levelmax = Math.max(FullscreenActivity.levelmax, level);
				fimg = simg;
				zf = 1;

				// Level 9 loads id 10, the final image; at level 10 the level < MAX_LEVEL test
				// stops any further transition.
				simg = load.l(level + 1);
				xp = IMG_W / 2;
				yp = IMG_H / 2;
				nxpos = xfin[level % MAX_LEVEL];
				nypos = yfin[level % MAX_LEVEL];
				invalidate();
			}
		}
		// Red crosshair at the screen centre with arms from 4 to 40 pixels, marking the point the
		// player must put on the target.
		drawt(c, dw / 2, dh / 2, K_INSIDE, K_LINE_L, kreisPaint.getColor());
	}

	/**
	 * Draws four segments from in to aus pixels away from (x, y), leaving the centre open.
	 */
	public void drawt(Canvas c, int x, int y, int in, int aus, int color) {
		Paint p = new Paint();
		p.setColor(color);
		c.drawLine(x - aus, y, x - in, y, p);
		c.drawLine(x + aus, y, x + in, y, p);
		c.drawLine(x, y - aus, x, y - in, p);
		c.drawLine(x, y + aus, x, y + in, p);
	}

	/**
	 * On the first scale event of a pinch, commits any pan in progress from the last touch point,
	 * then multiplies zf by the gesture factor, with a floor of 1. Setting nomove stops onTouch
	 * from panning until onScaleEnd.
	 */
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			touchdown = false;
			if (!nomove) {
				xstand += (int) ((xold - xposition) / zf);
				ystand += (int) ((yold - yposition) / zf);
				xstand = ausx(xstand);
				ystand = ausy(ystand);
				xp = xstand;
				yp = ystand;
			}
			zf *= detector.getScaleFactor();

			zf = Math.max(1, zf);

			invalidate();
			nomove = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			invalidate();
			nomove = false;
		}
	}

	/**
	 * Bitmap cache with one slot per image id, 11 for MAX_LEVEL 10; l(lvl) frees the slot before
	 * lvl from index 1 up, decodes lvl on the caller's thread if it is missing, and preloads lvl+1
	 * on a new thread.
	 */
	class loads {

		private boolean[] loaded;
		private Bitmap[] bmp;
		private int max;
		private int lvl;

		public loads(int max) {
			// One slot more than the level count, so the final image has slot 10.
			this.max = max + 1;
			bmp = new Bitmap[this.max];
			loaded = new boolean[this.max];
			for (int i = 0; i < max; i++) {
				loaded[i] = false;
			}
		}

		/**
		 * Drops every reference and flag so each image is decoded again on its next use.
		 */
		public void clear() {
			for (int i = 0; i < max; i++) {
				bmp[i] = null;
				loaded[i] = false;
			}
		}

		public Bitmap l(final int lvl) {
			// True only when lvl%max is 2 or more, so slot 0 is never freed here.
			if (((lvl % max) - 1) > 0) {
				bmp[(lvl % max) - 1] = null;
				loaded[(lvl % max) - 1] = false;
			}
			if (!(loaded[lvl % max])) {
				bmp[lvl % max] = task(lvl);
				loaded[lvl % max] = true;
				loadlvl = lvl + 1;
				// Preloads the following id; for lvl 10 the slot wraps to 0 while task(11) returns
				// task1.
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (loaded[(lvl + 1) % max] == false) {
							bmp[(lvl + 1) % max] = task(lvl + 1);
							loaded[(lvl + 1) % max] = true;
						}
					}
				}).start();
				// bmp.length equals max, so this reads the same slot that was just filled.
				return bmp[lvl % bmp.length];
			} else {
				loadlvl = lvl + 1;
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (loaded[(lvl + 1) % max] == false) {
							bmp[(lvl + 1) % max] = task(lvl + 1);
							loaded[(lvl + 1) % max] = true;
						}
					}
				}).start();
				return bmp[lvl % bmp.length];
			}
		}
	}

}
