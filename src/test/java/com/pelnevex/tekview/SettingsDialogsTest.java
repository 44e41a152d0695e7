/*
 * Robolectric tests that open two settings dialogs by clicking their preferences, drive the
 * widgets with clicks, typed text and synthetic touches, and check what each dialog writes to the
 * default shared preferences. setUp builds a fresh SettingsActivity for every test. open clicks a
 * preference and returns the dialog it shows. touch sends one event at the centre of a list row.
 * The margin assertions expect each picker to start at 0 with a range of 0 to 200, and the order
 * assertions expect fourteen menus.
 */
package com.pelnevex.tekview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.commonsware.cwac.tlv.TouchListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The margin dialog (NumberPicker) and the menu order dialog (TouchListView) of the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
	/**
	 * Fourteen places in ascending order; the reset button is expected to write exactly this
	 * string back.
	 */
	private static final String DEFAULT_ORDER = "0,1,2,3,4,5,6,7,8,9,10,11,12,13";

	private SettingsActivity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// setup() runs the create, start and resume steps, so the preference screen exists before
		// findPreference is called.
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private Dialog open(String key) {
		// The click makes the preference show its dialog; idling the main looper runs the queued
		// work so that getLatestDialog sees the new dialog and not an older one.
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void marginPickersStepTypeAndClampThenSave() {
		Dialog dialog = open("MARGIN");
		View left = dialog.findViewById(R.id.npMarginLeft);
		left.findViewById(R.id.increment).performClick();
		left.findViewById(R.id.increment).performClick();
		left.findViewById(R.id.decrement).performClick();
		// No wrap: "-" at the bottom of the range stays there.
		View right = dialog.findViewById(R.id.npMarginRight);
		right.findViewById(R.id.decrement).performClick();
		// A typed number counts, and "+" steps from it.
		View top = dialog.findViewById(R.id.npMarginTop);
		((EditText) top.findViewById(R.id.timepicker_input)).setText("15");
		// The typed 15 is taken as the value, so this step gives 16.
		top.findViewById(R.id.increment).performClick();
		// A typed number above the range is clamped to it.
		View bottom = dialog.findViewById(R.id.npMarginBottom);
		((EditText) bottom.findViewById(R.id.timepicker_input)).setText("250");
		// OK saves all four pickers as strings; the bottom picker's 250 is stored as the top of
		// the range, 200.
		dialog.findViewById(R.id.btMarginOk).performClick();

		assertEquals("1", prefs.getString("MARGIN_LEFT", null));
		assertEquals("0", prefs.getString("MARGIN_RIGHT", null));
		assertEquals("16", prefs.getString("MARGIN_TOP", null));
		assertEquals("200", prefs.getString("MARGIN_BOTTOM", null));
		// The clamp also rewrites the visible field, not only the saved value.
		assertEquals("200", ((EditText) bottom.findViewById(R.id.timepicker_input)).getText().toString());
	}

	/**
	 * getLeft and getTop are relative to the list, which is the parent of the row, so the event
	 * lands on the row's centre in the list's own coordinates; the event is recycled once it has
	 * been dispatched.
	 */
	private void touch(View view, int action, View row) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, row.getLeft() + row.getWidth() / 2f,
				row.getTop() + row.getHeight() / 2f, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}

	@Test
	public void dragReordersMenusAndResetRestoresTheDefault() {
		Dialog dialog = open("MENU_ORDER");
		TouchListView list = (TouchListView) dialog.findViewById(R.id.tlvMenuOrder);
		View first = list.getChildAt(0);
		View third = list.getChildAt(2);
		// Guards that the rows are really laid out apart, so that a move to the third row is a
		// real drag and not a no-op.
		assertNotEquals(first.getTop(), third.getTop());
		// Down on the first row, a move onto the third and up there drops the first menu at place
		// 2.
		touch(list, MotionEvent.ACTION_DOWN, first);
		touch(list, MotionEvent.ACTION_MOVE, third);
		touch(list, MotionEvent.ACTION_UP, third);
		// The order only reaches the preferences through this button; a drag alone saves nothing.
		dialog.findViewById(R.id.btChange).performClick();
		// The first menu now has place 2 and the next two move up.
		assertEquals("2,0,1,3,4,5,6,7,8,9,10,11,12,13", prefs.getString("MENU_ORDER", null));

		dialog = open("MENU_ORDER");
		// Reset writes the default order itself, without a second confirming button.
		dialog.findViewById(R.id.btReset).performClick();
		assertEquals(DEFAULT_ORDER, prefs.getString("MENU_ORDER", null));
	}
}
