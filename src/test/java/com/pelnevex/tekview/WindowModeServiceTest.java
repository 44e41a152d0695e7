package com.pelnevex.tekview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The floating window as the reader starts it: paging, moving, resizing, alpha, files at the ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WindowModeServiceTest {
	private Intent intent;
	private WindowModeService window;
	private View frame;

	/** Opens the file in the reader, presses its window mode button and starts the window it asks for. */
	private void start(File file) throws Exception {
		ReaderSettingsTest.settings().edit().putString("WINDOW_MODE", "1").commit();
		TekViewActivity reader = TekViewActivityTest.open(file).get();
		reader.findViewById(R.id.ibWindowMode).performClick();
		intent = shadowOf(reader).getNextStartedService();
		while (!intent.getComponent().getClassName().equals(WindowModeService.class.getName())) {
			intent = shadowOf(reader).getNextStartedService();
		}
		reopen();
		waitText();
	}

	/** Starts the window again with the reader's intent; its frame is the last view added. */
	private void reopen() {
		window = Robolectric.buildService(WindowModeService.class, intent).create().startCommand(0, 1).get();
		List<View> views = views();
		frame = views.get(views.size() - 1);
	}

	private List<View> views() {
		WindowManager wm = (WindowManager) window.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	/** Waits for the text and draws the window once, as a device does after a layout. */
	private void waitText() throws Exception {
		MyTextView tv = (MyTextView) frame.findViewById(R.id.tv);
		for (int i = 0; i < 100 && (i < 5 || tv.length() == 0); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		frame.draw(new Canvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private String text() {
		return ((MyTextView) frame.findViewById(R.id.tv)).getLayout().getText().toString();
	}

	private int scrollY() {
		return frame.findViewById(R.id.sv).getScrollY();
	}

	/** An event at (x, y) of the view, whose raw place is on the screen as a device gives it. */
	private static void touch(View view, int action, long down, long time, float x, float y) {
		int[] screen = new int[2];
		view.getLocationOnScreen(screen);
		MotionEvent event = MotionEvent.obtain(down, time, action, x + screen[0], y + screen[1], 0);
		event.offsetLocation(-screen[0], -screen[1]);
		view.dispatchTouchEvent(event);
	}

	/** A finger put down at (x, y) of the view, moved by (dx, dy) and lifted. */
	private static void drag(View view, float x, float y, float dx, float dy) {
		long now = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, now, now, x, y);
		touch(view, MotionEvent.ACTION_MOVE, now, now + 100, x + dx, y + dy);
		touch(view, MotionEvent.ACTION_UP, now, now + 150, x + dx, y + dy);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** A tap at a fraction of the window's width and height. */
	private void tap(float fx, float fy) {
		drag(frame, frame.getWidth() * fx, frame.getHeight() * fy, 0, 0);
	}

	@Test
	public void tapsTurnPagesAndTheReaderHistoryFollows() throws Exception {
		File file = TekViewActivityTest.writeFile("pages.txt", TekViewActivityTest.lines(300), "UTF-8");
		start(file);
		String key = "FILE_LIST_" + file.getCanonicalPath();
		String before = TekViewActivityTest.preferences().getString(key, "");
		MyTextView tv = (MyTextView) frame.findViewById(R.id.tv);
		int page = frame.findViewById(R.id.sv).getHeight() / tv.getLineHeight() * tv.getLineHeight();

		// PAGING_MODE 1: the lower part turns forward, the upper part back, the centre nothing
		tap(0.4f, 0.9f);
		tap(0.4f, 0.9f);
		assertEquals(2 * page, scrollY());
		tap(0.4f, 0.1f);
		assertEquals(page, scrollY());
		tap(0.9f, 0.5f);
		assertEquals(page, scrollY());
		MyLayout ly = tv.getLayout();
		SharedPreferences preferences = TekViewActivityTest.preferences();
		assertEquals(ly.getLineStart(ly.getLineForVertical(page)), preferences.getInt("OFFSET", -1));
		// the window rewrites the file's entry; its format string is hidden, so only the change is seen
		assertNotEquals(before, preferences.getString(key, before));

		// PAGING_MODE 2: left back, right forward
		ReaderSettingsTest.settings().edit().putString("PAGING_MODE", "2").commit();
		reopen();
		waitText();
		tap(0.9f, 0.5f);
		assertEquals(page, scrollY());
		tap(0.1f, 0.5f);
		assertEquals(0, scrollY());
	}

	@Test
	public void dragFromTheCentreMovesAndDoubleTapCloses() throws Exception {
		start(TekViewActivityTest.writeFile("move.txt", TekViewActivityTest.lines(300), "UTF-8"));
		int views = views().size();
		float centre = frame.getWidth() / 2f;
		drag(frame, centre, centre, 50, 40);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) frame.getLayoutParams();
		assertEquals(50, params.x);
		assertEquals(40, params.y);
		assertEquals(50, ReaderSettingsTest.settings().getInt("POSITION_X", -1));
		assertEquals(40, ReaderSettingsTest.settings().getInt("POSITION_Y", -1));
		assertEquals(views, views().size());
		assertEquals(0, scrollY());

		tap(0.5f, 0.5f);
		assertFalse(shadowOf(window).isStoppedBySelf());
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			touch(frame, MotionEvent.ACTION_DOWN, now, now, centre, centre);
			touch(frame, MotionEvent.ACTION_UP, now, now + 50, centre, centre);
			now += 100;
		}
		assertTrue(shadowOf(window).isStoppedBySelf());
	}

	@Test
	public void resizeDragSetsAndKeepsTheSize() throws Exception {
		start(TekViewActivityTest.writeFile("size.txt", TekViewActivityTest.lines(300), "UTF-8"));
		View resize = frame.findViewById(R.id.ibRezise);
		int width = frame.getWidth();
		int height = frame.getHeight();
		drag(resize, resize.getWidth() / 2f, resize.getHeight() / 2f, 40, 60);
		assertEquals(width + 40, ReaderSettingsTest.settings().getInt("WIN_WIDTH", -1));
		assertEquals(height + 60, ReaderSettingsTest.settings().getInt("WIN_HEIGHT", -1));
		assertEquals(width + 40, frame.getWidth());
		assertEquals(height + 60, frame.getHeight());

		reopen();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(width + 40, frame.getWidth());
		assertEquals(height + 60, frame.getHeight());
	}

	@Test
	public void longPressOfExitSetsTheBackgroundAlpha() throws Exception {
		start(TekViewActivityTest.writeFile("alpha.txt", TekViewActivityTest.lines(10), "UTF-8"));
		frame.findViewById(R.id.ibExit).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup custom = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
		SeekBar seek = (SeekBar) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
		assertEquals(255, seek.getProgress());
		drag(seek, seek.getWidth() / 2f, seek.getHeight() / 2f, 0, 0);
		assertTrue(seek.getProgress() < 255);
		assertEquals(seek.getProgress(), frame.getBackground().getAlpha());
		assertEquals(seek.getProgress(), ReaderSettingsTest.settings().getInt("BG_ALPHA", -1));
	}

	@Test
	public void endsOfferTheOtherFilesInFileSortOrder() throws Exception {
		ReaderSettingsTest.settings().edit().putBoolean("PREV_FILE_OPEN", true).putBoolean("NEXT_FILE_OPEN", true)
				.putInt("FILE_SORT", 1).commit();
		File a = TekViewActivityTest.writeFile("a.txt", TekViewActivityTest.lines(8).replace("Line", "A"), "UTF-8");
		File b = TekViewActivityTest.writeFile("b.txt", TekViewActivityTest.lines(8).replace("Line", "B"), "UTF-8");
		new File(a.getParentFile(), "sub").mkdir();
		// a file never opened in the reader has no cache, and the window's own text rules are
		// hidden strings: a is opened in the reader first, as a user would have
		String textOfA = ((MyTextView) TekViewActivityTest.open(a).get().findViewById(R.id.tv)).getLayout().getText().toString();
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), Utils.getCacheName(a.getCanonicalPath()));
		for (int i = 0; i < 100 && cache.lastModified() != a.lastModified(); i++) {
			Thread.sleep(20);
		}
		start(b);

		// names descending, the folder not among them: b is the first
		tap(0.4f, 0.1f);
		assertEquals("Open the previous file of this folder?", FileActivityTest.answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals(window.getString(R.string.prev_file_open_first), ShadowToast.getTextOfLatestToast());
		assertEquals(b.getAbsolutePath(), TekViewActivityTest.preferences().getString("FILENAME", ""));

		tap(0.4f, 0.9f);
		tap(0.4f, 0.9f);
		assertEquals("Open the next file of this folder?", FileActivityTest.answer(AlertDialog.BUTTON_POSITIVE));
		waitText();
		assertEquals(textOfA, text());
		assertEquals(a.getAbsolutePath(), TekViewActivityTest.preferences().getString("FILENAME", ""));

		tap(0.4f, 0.9f);
		tap(0.4f, 0.9f);
		FileActivityTest.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(window.getString(R.string.next_file_open_last), ShadowToast.getTextOfLatestToast());
	}
}
