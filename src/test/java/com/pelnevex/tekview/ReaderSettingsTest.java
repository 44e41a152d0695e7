/*
 * Robolectric tests that open text files in TekViewActivity through TekViewActivityTest helpers,
 * change settings, and check the reader's views, window attributes, scrolling, dialogs, sensor
 * handling and broadcast handling. Settings committed before a file is opened apply from the
 * start. Settings changed while the reader is open go through fromSettings, which acts out a round
 * trip to SettingsActivity. Two stores are involved: the default shared preferences from
 * settings(), and the reader's own store behind TekViewActivityTest.preferences(), which holds
 * state such as OFFSET and SCREEN_BRIGHT.
 */
package com.pelnevex.tekview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The reader honours the settings, applied when it comes back from its Settings menu entry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderSettingsTest {
	/**
	 * Default shared preferences of the Robolectric application, the same store that
	 * SettingsActivityTest reads as prefs.
	 */
	static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Opens Settings from the reader's menu, saves the edits there and comes back.
	 */
	static void fromSettings(TekViewActivity reader, SharedPreferences.Editor edit) throws Exception {
		// Order matters: the menu click records the started intent, the edits are committed only
		// after it, as if made on the Settings screen, and then the result is delivered.
		shadowOf(reader).clickMenuItem(Constrants.MENU_SETTINGS);
		Intent started = shadowOf(reader).getNextStartedActivity();
		// Fails the test if the Settings menu entry starts anything other than SettingsActivity.
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		edit.commit();
		// The result code is RESULT_CANCELED, yet the tests expect the new settings to be applied,
		// so the reader re-reads them on any return.
		shadowOf(reader).receiveResult(started, Activity.RESULT_CANCELED, null);
		// Waits until the text is laid out again under the new settings, before callers inspect
		// the layout.
		TekViewActivityTest.waitText(reader);
	}

	static MyScrollView sv(Activity activity) {
		return (MyScrollView) activity.findViewById(R.id.sv);
	}

	@Test
	public void displaySettingsAreAppliedOnReturn() throws Exception {
		// Three hundred lines give enough text to scroll, so paging and the top-line check have
		// room to act.
		TekViewActivity reader = TekViewActivityTest.open(TekViewActivityTest.writeFile("display.txt",
				TekViewActivityTest.lines(300), "UTF-8")).get();
		MyTextView tv = (MyTextView) reader.findViewById(R.id.tv);
		// Taken before the change, to compare with the height under the new text size and line
		// spacing.
		int lineHeight = tv.getLineHeight();
		TekViewActivityTest.tap(reader, 0.9f);
		// OFFSET is read after the tap and checked at the end against the top line shown under the
		// new layout.
		int offset = TekViewActivityTest.preferences().getInt("OFFSET", 0);

		// SCREEN_BRIGHT lives in the reader's own store, not in the settings. A value of 80 is
		// expected back as a window brightness of 0.8.
		TekViewActivityTest.preferences().edit().putInt("SCREEN_BRIGHT", 80).commit();
		// List and edit preferences are stored as strings and checkboxes as booleans, the same
		// types SettingsActivity saves.
		fromSettings(reader, settings().edit().putString("TEXT_SIZE", "40").putString("TEXT_LINE_SPACE", "4")
				.putString("TITLE_TEXT_SIZE", "30").putString("TIME_FORMAT", "2").putBoolean("TITLE_BAR", false)
				.putBoolean("SHOW_MENU_BUTTON", true).putString("WINDOW_MODE", "1").putBoolean("FULL_SCREEN", true)
				.putBoolean("KEEP_SCREEN", false).putBoolean("BUTTON_LIGHT", true).putString("MARGIN_LEFT", "20")
				.putString("MARGIN_TOP", "10"));

		// Text size 40 together with line spacing 4 must grow the line by more than the spacing
		// alone.
		assertTrue(tv.getLineHeight() > lineHeight + 4);
		// Left margin 20 becomes the text view's left padding, while top margin 10 becomes the
		// scroll view's top padding.
		assertEquals(20, tv.getPaddingLeft());
		assertEquals(10, sv(reader).getPaddingTop());
		// TITLE_BAR false hides the info bar.
		assertEquals(View.GONE, reader.findViewById(R.id.lyInfo).getVisibility());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.ibMenu).getVisibility());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.ibWindowMode).getVisibility());
		TextView tvTime = (TextView) reader.findViewById(R.id.tvTime);
		// TIME_FORMAT "2" is the 24-hour choice, so the clock shows two-digit hours and minutes.
		assertTrue(tvTime.getText().toString().matches("\\d\\d:\\d\\d"));
		// getTextSize returns pixels, so TITLE_TEXT_SIZE 30 is expected back as exactly 30.
		assertEquals(30f, tvTime.getTextSize(), 0.01f);
		WindowManager.LayoutParams lp = reader.getWindow().getAttributes();
		assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// KEEP_SCREEN false clears the keep-screen-on flag.
		assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(0.8f, lp.screenBrightness, 0.001f);
		// BUTTON_LIGHT true is expected to give a button brightness of 0.
		assertEquals(0f, lp.buttonBrightness, 0.001f);
		// the same top line after the new layout
		MyLayout ly = tv.getLayout();
		// getLineForVertical at the scroll position gives the top visible line, and it must be the
		// line holding the stored offset.
		assertEquals(ly.getLineForOffset(offset), ly.getLineForVertical(sv(reader).getScrollY()));
	}

	@Test
	public void textOptionsOfTheOpenFileFollowTheSettings() throws Exception {
		// With the default LN_REMOVE true, the line break is dropped, so the layout holds
		// "abcdef".
		File file = TekViewActivityTest.writeFile("options.txt", "abc\ndef", "UTF-8");
		TekViewActivity reader = TekViewActivityTest.open(file).get();
		MyTextView tv = (MyTextView) reader.findViewById(R.id.tv);
		assertEquals("abcdef", tv.getLayout().getText().toString());

		// Turning LN_REMOVE off brings the line break back. CHAR_WRAP is also switched on.
		fromSettings(reader, settings().edit().putBoolean("LN_REMOVE", false).putBoolean("CHAR_WRAP", true));
		assertEquals("abc\ndef", tv.getLayout().getText().toString());
		// The per-file text options are looked up by the file's canonical path. REMOVE_INDENT was
		// not edited, so it keeps its true default.
		TextProcess tp = TextProcessDBAdapter.open(reader).getTextProcess(file.getCanonicalPath());
		assertFalse(tp.isLn_remove());
		assertTrue(tp.isChar_wrap());
		assertTrue(tp.isRemove_indent());
	}

	@Test
	public void pagingSettings() throws Exception {
		// Committed before the file is opened, so paging mode 2, one kept line and the volume-key
		// options apply from the start.
		settings().edit().putString("PAGING_MODE", "2").putString("PAGING_KEEP_LINE", "1")
				.putString("BUTTON_VOLUMN_UD", "1").putString("BUTTON_VOLUMN_MODE", "1").commit();
		TekViewActivity reader = TekViewActivityTest.open(TekViewActivityTest.writeFile("paging.txt",
				TekViewActivityTest.lines(300), "UTF-8")).get();
		MyTextView tv = (MyTextView) reader.findViewById(R.id.tv);
		MyScrollView sv = sv(reader);
		int line = tv.getLineHeight();
		// Visible height rounded down to whole lines. For example, a height of 1000 with 48-pixel
		// lines gives 20 lines, so page is 960, and one next-page step with one kept line scrolls
		// to 912.
		int page = (sv.getHeight() / line) * line;

		// mode 2: a tap on the right half is the next page, keeping one line
		TekViewActivityTest.tap(reader, 0.9f);
		// In mode 2, the tap used for the other tests does not scroll.
		assertEquals(0, sv.getScrollY());
		TekViewActivityTest.tapAt(reader, sv.getWidth() - 10, 0.5f);
		assertEquals(page - line, sv.getScrollY());
		// A tap near the left edge goes back one page, to the top.
		TekViewActivityTest.tapAt(reader, 10, 0.5f);
		assertEquals(0, sv.getScrollY());

		// volume up is the next line
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Exactly one line height is scrolled.
		assertEquals(line, sv.getScrollY());

		fromSettings(reader, settings().edit().putString("BUTTON_VOLUMN", "0"));
		// With BUTTON_VOLUMN "0", the key is not consumed, and the scroll position must stay where
		// it was.
		assertFalse(reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(line, sv.getScrollY());
	}

	@Test
	public void theNextAndPreviousFileOfTheFolderAreOffered() throws Exception {
		// Both options are on, so taps at either end ask whether to open the neighbouring file.
		settings().edit().putBoolean("NEXT_FILE_OPEN", true).putBoolean("PREV_FILE_OPEN", true).commit();
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book");
		// The folder is created first, so the two books share one directory and are neighbours in
		// it.
		dir.mkdirs();
		File first = TekViewActivityTest.writeFile("book/1.txt", "first", "UTF-8");
		TekViewActivityTest.writeFile("book/2.txt", "second", "UTF-8");
		TekViewActivity reader = TekViewActivityTest.open(first).get();

		// 1.txt has no file before it, so agreeing to the question only brings a toast.
		TekViewActivityTest.tap(reader, 0.1f);
		answer(R.string.prev_file_open_message);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.prev_file_open_first), ShadowToast.getTextOfLatestToast());

		TekViewActivityTest.tap(reader, 0.9f);
		answer(R.string.next_file_open_message);
		// The reader loads 2.txt, and its text and file name are checked once the layout is ready.
		TekViewActivityTest.waitText(reader);
		assertEquals("second", ((MyTextView) reader.findViewById(R.id.tv)).getLayout().getText().toString());
		assertEquals("2.txt", ((TextView) reader.findViewById(R.id.tvFile)).getText().toString());
	}

	/**
	 * Checks that the latest alert asks the expected question, answers yes, and idles the main
	 * looper so the work posted by the answer runs before the caller asserts.
	 */
	private static void answer(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void proximitySensorTurnsThePage() throws Exception {
		// Robolectric has no proximity sensor at first, so opening the file shows the
		// not-supported toast.
		settings().edit().putBoolean("PAGING_PROXIMITY", true).commit();
		TekViewActivity reader = TekViewActivityTest.open(TekViewActivityTest.writeFile("near.txt",
				TekViewActivityTest.lines(300), "UTF-8")).get();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.proximity_sensor_not_supported),
				ShadowToast.getTextOfLatestToast());

		SensorManager sm = (SensorManager) reader.getSystemService(Context.SENSOR_SERVICE);
		// A sensor with range 5 is added. An event value of 0 then reads as an object close by.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensor).setMaximumRange(5);
		shadowOf(sm).addSensor(sensor);
		// Pausing and resuming makes the reader look for sensors again and register for the new
		// one.
		reader.onPause();
		reader.onResume();
		// Only registered listeners receive this event, so the page turns only if the resume
		// registered one.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 0 }).build());
		assertTrue(sv(reader).getScrollY() > 0);
	}

	@Test
	public void passwordLockWhenTheScreenComesOn() throws Exception {
		settings().edit().putBoolean("LOCK_USED", true).putBoolean("LOCK_SCREEN_ON", true).commit();
		File file = TekViewActivityTest.writeFile("locked.txt", "secret", "UTF-8");
		// Opened with LOCK_OK true, and the text is shown at once.
		TekViewActivity reader = TekViewActivityTest.open(new Intent(Intent.ACTION_VIEW,
				android.net.Uri.fromFile(file)).putExtra("LOCK_OK", true)).get();
		assertEquals("secret", ((MyTextView) reader.findViewById(R.id.tv)).getLayout().getText().toString());
		// The screen-on broadcast is handled only after the main looper idles. The reader then
		// starts an activity carrying the ACTION_SCREEN_ON action.
		reader.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		Intent screenOn = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_SCREEN_ON, screenOn.getAction());
		// Cancelling that activity must finish the reader.
		shadowOf(reader).receiveResult(screenOn, Activity.RESULT_CANCELED, null);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void batteryInTheTitleBar() throws Exception {
		TekViewActivity reader = TekViewActivityTest.open(TekViewActivityTest.writeFile("battery.txt", "text", "UTF-8")).get();
		// Level 21 on a scale of 50 is 21 * 100 / 50 = 42, shown as "42%".
		reader.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21)
				.putExtra(BatteryManager.EXTRA_SCALE, 50));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("42%", ((TextView) reader.findViewById(R.id.tvBat)).getText().toString());
	}
}
