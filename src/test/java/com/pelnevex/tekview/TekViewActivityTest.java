/*
 * Tests of the reader activity, plus static helpers that the window-mode tests also call.
 * writeFile puts encoded text in the app's files directory. open binds the service, builds the
 * activity on a VIEW or launcher intent and waits through waitText until text is laid out and
 * drawn. tap dispatches a down and up pair at a fraction of the scroll view's height. The tests
 * check the text rules and the cache, decoding, paging by taps and volume keys, the saved position
 * and history, the launcher's flow and the history cap. Each activity build is preceded by
 * bindService.
 */
package com.pelnevex.tekview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Native graphics mode, so the bitmaps the draw helpers render into are really drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TekViewActivityTest {
	/**
	 * Encodes the text in the given charset and overwrites any file of that name; an unknown
	 * charset makes getBytes throw.
	 */
	static File writeFile(String name, String text, String charset) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes(charset));
		out.close();
		return file;
	}

	static String lines(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append("Line ").append(i).append(".\n\n");
		}
		return sb.toString();
	}

	/**
	 * Robolectric binds a service with no binder unless told which: the reader's notification
	 * service gets its own, as on a device.
	 */
	static TekViewService bindService() {
		// The created service's own binder is registered for its component, so an activity's
		// bindService receives it.
		TekViewService service = Robolectric.setupService(TekViewService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), TekViewService.class), service.onBind(null));
		return service;
	}

	static ActivityController<TekViewActivity> open(Intent intent) throws Exception {
		bindService();
		// setClass replaces any component, so both intents reach the reader.
		intent.setClass(RuntimeEnvironment.getApplication(), TekViewActivity.class);
		ActivityController<TekViewActivity> controller = Robolectric.buildActivity(TekViewActivity.class, intent).setup();
		waitText(controller.get());
		return controller;
	}

	static ActivityController<TekViewActivity> open(File file) throws Exception {
		return open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
	}

	static void waitText(TekViewActivity activity) throws Exception {
		MyTextView tv = (MyTextView) activity.findViewById(R.id.tv);
		// Runs at least 5 rounds even when text is already there, then continues until both text
		// and layout exist, at most 200 rounds of 20 ms (about 4 seconds).
		for (int i = 0; i < 200 && (i < 5 || tv.length() == 0 || tv.getLayout() == null); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		draw(activity);
	}

	/**
	 * Draws the screen once, as a device does after each layout (Robolectric draws nothing itself).
	 */
	static void draw(android.app.Activity activity) {
		android.view.View decor = activity.getWindow().getDecorView();
		decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888)));
		// Advancing the clock 500 ms runs work posted with a delay inside that span, not only work
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static SharedPreferences preferences() {
		// A named file, separate from the default preferences that the settings screen writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("TekViewActivity", Context.MODE_PRIVATE);
	}

	static void tap(TekViewActivity activity, float fractionY) {
		// x is 100 px from the scroll view's left edge, so only the vertical fraction selects the
		// tap zone.
		tapAt(activity, 100, fractionY);
	}

	static void tapAt(TekViewActivity activity, float x, float fractionY) {
		MyScrollView sv = (MyScrollView) activity.findViewById(R.id.sv);
		int[] at = new int[2];
		sv.getLocationInWindow(at);
		// Window y is the view's top plus the fraction of its height; for example, 0.9 of a 600 px
		// view at top 50 gives 590.
		float y = at[1] + sv.getHeight() * fractionY;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, y, 0));
		// Lets the reader's tap handling and any delayed scroll finish before the caller reads
		// scrollY.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void viewIntentShowsTheFileByTheTextRulesAndCachesIt() throws Exception {
		// Four newlines after "line" test the blank-line rule; the "first" and "line" break tests
		// the join.
		File file = writeFile("rules.txt", "\uD55C\uAE00 first\nline\n\n\n\nnext", "UTF-8");
		TekViewActivity activity = open(file).get();
		MyTextView tv = (MyTextView) activity.findViewById(R.id.tv);
		// LN_REMOVE joins the broken line, LN_EDIT 3 keeps one blank line
		assertEquals("\uD55C\uAE00 firstline\n\nnext", tv.getLayout().getText().toString());
		assertEquals("rules.txt", ((TextView) activity.findViewById(R.id.tvFile)).getText().toString());
		// The rules used for the file are stored per canonical path.
		TextProcess tp = TextProcessDBAdapter.open(activity).getTextProcess(file.getCanonicalPath());
		assertTrue(tp.isLn_remove());
		File cache = new File(activity.getCacheDir(), Utils.getCacheName(file.getCanonicalPath()));
		// Waits up to 100 rounds of 20 ms for the cache, which is expected to carry the source
		// file's modification time.
		for (int i = 0; i < 100 && cache.lastModified() != file.lastModified(); i++) {
			Thread.sleep(20);
		}
		assertEquals(file.lastModified(), cache.lastModified());
	}

	@Test
	public void cacheIsReadWhileItsTimeMatches() throws Exception {
		File file = writeFile("cached.txt", "from the file", "UTF-8");
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(),
				Utils.getCacheName(file.getCanonicalPath()));
		FileOutputStream out = new FileOutputStream(cache);
		out.write("from the cache".getBytes("UTF-8"));
		out.close();
		// With equal times, the reader is expected to take the cached text instead of the file.
		cache.setLastModified(file.lastModified());
		assertEquals("from the cache", ((MyTextView) open(file).get().findViewById(R.id.tv)).getLayout().getText().toString());

		// One minute older than the file, the cache no longer matches and the file is read again.
		cache.setLastModified(file.lastModified() - 60000);
		assertEquals("from the file", ((MyTextView) open(file).get().findViewById(R.id.tv)).getLayout().getText().toString());
	}

	@Test
	public void ms949AndByteOrderMarkFilesAreDecoded() throws Exception {
		// The bytes are MS949, not UTF-8, so this checks that the reader picks the right decoding.
		File file = writeFile("korean.txt", "\uAC00\uB098\uB2E4 \uD14D\uC2A4\uD2B8", "MS949");
		assertEquals("\uAC00\uB098\uB2E4 \uD14D\uC2A4\uD2B8",
				((MyTextView) open(file).get().findViewById(R.id.tv)).getLayout().getText().toString());
		// the mark is no part of the text, and REMOVE_INDENT takes the indent after it
		file = writeFile("bom.txt", "\uFEFF  first", "UTF-8");
		assertEquals("first", ((MyTextView) open(file).get().findViewById(R.id.tv)).getLayout().getText().toString());
	}

	@Test
	public void tapsAndVolumeKeysTurnPagesAndThePositionIsKept() throws Exception {
		File file = writeFile("pages.txt", lines(300), "UTF-8");
		ActivityController<TekViewActivity> controller = open(file);
		TekViewActivity activity = controller.get();
		MyScrollView sv = (MyScrollView) activity.findViewById(R.id.sv);
		MyTextView tv = (MyTextView) activity.findViewById(R.id.tv);
		// One page is the padded viewport height rounded down to whole lines; for example, 600 px
		// with 28 px lines gives 21 lines, or 588 px.
		int page = ((sv.getHeight() - sv.getPaddingTop() - sv.getPaddingBottom()) / tv.getLineHeight()) * tv.getLineHeight();
		assertTrue(page > 0);
		assertEquals(0, sv.getScrollY());

		// Lower part forward, upper part back, centre nothing; each step is one page.
		tap(activity, 0.9f);
		assertEquals(page, sv.getScrollY());
		tap(activity, 0.9f);
		assertEquals(2 * page, sv.getScrollY());
		tap(activity, 0.1f);
		assertEquals(page, sv.getScrollY());
		tap(activity, 0.5f);
		assertEquals(page, sv.getScrollY());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(2 * page, sv.getScrollY());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(page, sv.getScrollY());
		// Lets the delayed save of the position run before the preferences are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		MyLayout ly = tv.getLayout();
		// The saved offset is the character offset of the line at the top of the page.
		int offset = ly.getLineStart(ly.getLineForVertical(page));
		assertTrue(offset > 0);
		assertEquals(offset, preferences().getInt("OFFSET", -1));
		// The entry is a comma-separated offset, a positive time and a percentage strictly between
		// 0 and 100.
		String[] history = preferences().getString("FILE_LIST_" + file.getCanonicalPath(), "").split(",");
		assertEquals(offset, Integer.parseInt(history[0]));
		assertTrue(Long.parseLong(history[1]) > 0);
		float percent = Float.parseFloat(history[2]);
		assertTrue(percent > 0 && percent < 100);
		// Destroying the activity ends this instance while the preferences stay, so the next
		// launcher start has a last file.
		controller.pause().stop().destroy();

		// the launcher asks by the open type, then reopens the last file at its place
		bindService();
		TekViewActivity again = Robolectric.buildActivity(TekViewActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
		waitText(again);
		assertEquals(page, ((MyScrollView) again.findViewById(R.id.sv)).getScrollY());
	}

	@Test
	public void launcherWithoutALastFileOpensTheFileBrowser() throws Exception {
		bindService();
		TekViewActivity activity = Robolectric.buildActivity(TekViewActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		// With no last file, the launcher opens the file browser with an empty filename extra.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("", started.getStringExtra("filename"));

		File file = writeFile("picked.txt", "picked", "UTF-8");
		// Delivers the picked path as the browser's result, which makes the reader open it.
		shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK,
				new Intent().putExtra("filename", file.getAbsolutePath()));
		waitText(activity);
		assertEquals("picked", ((MyTextView) activity.findViewById(R.id.tv)).getLayout().getText().toString());
	}

	@Test
	public void historyKeepsAtMostMaxOpenFiles() throws Exception {
		SharedPreferences.Editor edit = preferences().edit();
		for (int i = 0; i < Constrants.MAX_OPEN_FILES; i++) {
			// Fills the history to its cap; /old/0 gets the smallest time, 1000.
			edit.putString("FILE_LIST_/old/" + i + ".txt", "5," + (1000 + i) + ",1.0");
		}
		edit.commit();
		File file = writeFile("new.txt", lines(300), "UTF-8");
		TekViewActivity activity = open(file).get();
		// One page turn records the new file, which pushes out the entry with the oldest time,
		// while /old/1 stays.
		tap(activity, 0.9f);
		assertFalse(preferences().contains("FILE_LIST_/old/0.txt"));
		assertTrue(preferences().contains("FILE_LIST_/old/1.txt"));
		assertTrue(preferences().contains("FILE_LIST_" + file.getCanonicalPath()));
	}
}
