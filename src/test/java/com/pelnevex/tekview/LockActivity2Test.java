/*
 * Drives the lock-password flow end to end: the real settings screen is started, a click on its
 * LOCK_USED check box must start LockActivity2 for a result, and that activity is built from the
 * captured intent. Each test types into the password field, lets the main looper run, and hands
 * the lock's result back to the settings screen with receiveResult. This checks both sides of the
 * exchange: what the lock returns and what the settings screen then keeps in the default shared
 * preferences.
 */
package com.pelnevex.tekview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Turning LOCK_USED on in the settings asks a new password through LockActivity2.
 */
@RunWith(RobolectricTestRunner.class)
public class LockActivity2Test {
	/**
	 * These fields are set again by turnLockOn before every test, so each test starts with the box
	 * just clicked and a freshly created lock activity.
	 */
	private SettingsActivity settingsActivity;
	private CheckBoxPreference lockUsed;
	private Intent lockIntent;
	private LockActivity2 lock;

	/**
	 * The click must start exactly LockActivity2 with request code 6, and the captured intent is
	 * kept because receiveResult later matches the result to that same intent.
	 */
	@Before
	public void turnLockOn() {
		settingsActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		lockUsed = (CheckBoxPreference) settingsActivity.findPreference("LOCK_USED");
		// The click toggles the box before any result arrives, so it already reads as checked;
		// backLeavesTheLockOff relies on this.
		lockUsed.performClick(settingsActivity.getPreferenceScreen());
		ShadowActivity.IntentForResult started = shadowOf(settingsActivity).getNextStartedActivityForResult();
		assertEquals(6, started.requestCode);
		lockIntent = started.intent;
		assertEquals(LockActivity2.class.getName(), lockIntent.getComponent().getClassName());
		// Built from the captured intent, so whatever extras the settings screen put there reach
		// the lock.
		lock = Robolectric.buildActivity(LockActivity2.class, lockIntent).setup().get();
	}

	private void type(String passwd) {
		((EditText) lock.findViewById(R.id.etPW)).setText(passwd);
		// Runs every main-looper task due within the next 500 ms; the tests read the lock's state
		// only after that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void sameTwiceStoresTheHashedPassword() {
		// The first entry only moves the prompt from passwd_enter to passwd_re_enter and does not
		// finish the activity. The equal second entry finishes with RESULT_OK and the plain text
		// under LOCK_PASSWD.
		TextView tvMsg = (TextView) lock.findViewById(R.id.tvMsg);
		assertEquals(lock.getString(R.string.passwd_enter), tvMsg.getText().toString());
		type("1234");
		assertEquals(lock.getString(R.string.passwd_re_enter), tvMsg.getText().toString());
		assertFalse(lock.isFinishing());
		type("1234");
		assertTrue(lock.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		assertEquals("1234", shadowOf(lock).getResultIntent().getStringExtra("LOCK_PASSWD"));

		// Only after this result reaches the settings screen is the password stored, and it is
		// stored as the MD5 hash of 1234, not as 1234.
		shadowOf(settingsActivity).receiveResult(lockIntent, Activity.RESULT_OK, shadowOf(lock).getResultIntent());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settingsActivity);
		assertEquals(Utils.getMD5Hash("1234"), prefs.getString("LOCK_PASSWD", null));
		assertTrue(lockUsed.isChecked());
		assertTrue(settingsActivity.findPreference("CHANGE_PASSWD").isEnabled());
	}

	@Test
	public void secondEntryThatDiffersStartsOver() {
		// 5678 after 1234 gives a passwd_no_match toast and no result. The prompt returns to
		// passwd_enter and the field is emptied, so the next entry counts as a first one again.
		type("1234");
		type("5678");
		assertEquals(lock.getString(R.string.passwd_no_match), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());
		assertNull(shadowOf(lock).getResultIntent());
		assertEquals(lock.getString(R.string.passwd_enter),
				((TextView) lock.findViewById(R.id.tvMsg)).getText().toString());
		assertEquals("", ((EditText) lock.findViewById(R.id.etPW)).getText().toString());
	}

	@Test
	public void backLeavesTheLockOff() {
		// A back press finishes with no result intent. Handing its result code back with null data
		// makes the settings screen uncheck the box and store LOCK_USED as false.
		assertTrue(lockUsed.isChecked());
		lock.onBackPressed();
		assertTrue(lock.isFinishing());
		assertNull(shadowOf(lock).getResultIntent());
		shadowOf(settingsActivity).receiveResult(lockIntent, shadowOf(lock).getResultCode(), null);
		assertFalse(lockUsed.isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settingsActivity).getBoolean("LOCK_USED", true));
	}

	@Test
	public void changePasswordAndTurningTheLockOff() {
		// Answers the first request directly with LOCK_PASSWD 1234, so the lock is on with a
		// stored hash without driving the lock activity.
		shadowOf(settingsActivity).receiveResult(lockIntent, Activity.RESULT_OK, new Intent().putExtra("LOCK_PASSWD", "1234"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settingsActivity);
		settingsActivity.findPreference("CHANGE_PASSWD").performClick(settingsActivity.getPreferenceScreen());
		ShadowActivity.IntentForResult started = shadowOf(settingsActivity).getNextStartedActivityForResult();
		// CHANGE_PASSWD uses the same request code 6 as turning the lock on.
		assertEquals(6, started.requestCode);
		// Back from the change keeps the old password and the lock.
		shadowOf(settingsActivity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(lockUsed.isChecked());
		assertEquals(Utils.getMD5Hash("1234"), prefs.getString("LOCK_PASSWD", null));

		// A second click on the checked box turns the lock off at once, with no activity started.
		// LOCK_USED becomes false, the LOCK_PASSWD key is removed, and CHANGE_PASSWD and
		// LOCK_SCREEN_ON are disabled.
		lockUsed.performClick(settingsActivity.getPreferenceScreen());
		assertFalse(prefs.getBoolean("LOCK_USED", true));
		assertFalse(prefs.contains("LOCK_PASSWD"));
		assertFalse(settingsActivity.findPreference("CHANGE_PASSWD").isEnabled());
		assertFalse(settingsActivity.findPreference("LOCK_SCREEN_ON").isEnabled());
	}
}
