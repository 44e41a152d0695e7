/*
 * Robolectric tests for SettingsActivity, started the way the reader starts it. start builds a
 * fresh activity, and helpers click preferences, fill edit-text dialogs and pick list items,
 * idling the main looper after each step so dialogs and posted work settle. Assertions read back
 * the default shared preferences, the summaries, and the views of custom dialogs. The font tests
 * build small font files with font(), either in a folder or inside a zip that Robolectric serves
 * as an installed package's resources. Other tests cover defaults, text sizes, the cache, backup,
 * reset and restore, the scroll dialog and the open-type dialog.
 */
package com.pelnevex.tekview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, opened as the reader opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Replaced on every start(), so a later start reads the saved state into a new screen.
	 */
	private SettingsActivity activity;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private void start() {
		// setup drives the activity through its creation and resume before the test touches its
		// preferences.
		activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the latest dialog shown so far. For checkbox preferences, no new dialog opens, so
	 * callers ignore the returned value there.
	 */
	private Dialog click(String key) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private String summary(String key) {
		CharSequence summary = activity.findPreference(key).getSummary();
		// A preference with no summary yields null rather than throwing.
		return summary == null ? null : summary.toString();
	}

	/**
	 * Types into the EditTextPreference's own field and presses OK. Whether the value is stored is
	 * left to the preference's checks, which the tests then read back.
	 */
	private void edit(String key, String text) {
		AlertDialog dialog = (AlertDialog) click(key);
		((EditTextPreference) activity.findPreference(key)).getEditText().setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void pick(String key, int item) {
		AlertDialog dialog = (AlertDialog) click(key);
		// The item index counts from 0 in the dialog's list. For example, index 2 of AUTO_EXIT
		// stores "20".
		shadowOf(dialog.getListView()).performItemClick(item);
		idle();
	}

	/** A font file whose name table holds one English full name. */
	private static byte [] font(String name) throws IOException {
		// DataOutputStream writes big-endian, and the name is encoded as UTF-16BE. The length
		// fields below are computed from s.length, so any name fits. For "Beta Sans", 9 characters
		// give 18 bytes, so the length written after it is 36 and the string length written later
		// is 18.
		byte [] s = name.getBytes("UTF-16BE");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x00010000);
		out.writeShort(1);
		out.write(new byte[6]);
		out.writeBytes("name");
		out.writeInt(0);
		out.writeInt(28);
		out.writeInt(18 + s.length);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(18);
		out.writeShort(3);
		out.writeShort(1);
		out.writeShort(0x0409);
		out.writeShort(4);
		out.writeShort(s.length);
		out.writeShort(0);
		out.write(s);
		return bytes.toByteArray();
	}

	private static void write(File file, byte [] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	@Test
	public void opensWithTheReadersDefaultsAndSavesChoicesWithSummaries() {
		start();
		StringBuilder sb = new StringBuilder();
		// A TreeMap sorts the keys, so the expected string has a fixed order. Strings are quoted
		// to tell list and edit values apart from booleans.
		for (Map.Entry<String, ?> e : new TreeMap<String, Object>(prefs.getAll()).entrySet()) {
			Object v = e.getValue();
			sb.append(e.getKey()).append('=').append(v instanceof String ? "'" + v + "'" : v).append(' ');
		}
		// Only keys with a stored default appear here. TEXT_SIZE, for one, is absent, which the
		// next test relies on.
		assertEquals("ALERT_EXIT=true AUTO_EXIT='0' AUTO_READ=false BACK_LONGCLICK='0' BUTTON_LIGHT=false "
				+ "BUTTON_VOLUMN='1' BUTTON_VOLUMN_MODE='0' BUTTON_VOLUMN_UD='0' CHAR_WRAP=false CHECKBOX_RIGHT=false "
				+ "FILE_OPEN_DARK=false FIX_BOTTOM_PAGE=true FIX_LAST_PAGE=true FONT_DIR='/system/fonts' FONT_FACE='' "
				+ "FONT_SCAN='' FULL_SCREEN=false KEEP_SCREEN=true LN_ADD=false LN_EDIT='3' LN_REMOVE=true LN_SPACE=false "
				+ "LOCK_SCREEN_ON=false LOCK_USED=false MENU_LONGCLICK='0' NEXT_FILE_OPEN=false PAGING_KEEP_LINE='0' "
				+ "PAGING_MODE='1' PAGING_PROXIMITY=false PREV_FILE_OPEN=false REMOVE_INDENT=true SCREEN_PAGING=true "
				+ "SCREEN_SCROLL=false SCROLLBAR_FADING=false SHOW_FILE_TIME=true SHOW_HIDDEN_FILE=false "
				+ "SHOW_MENU_BUTTON=false SHOW_NOTI=true SHOW_NOTI_READ_BUTTON=true SOUND_EFFECT=false SPEED_UP=true "
				+ "TEXT_LINE_SPACE='0' TIME_FORMAT='1' TITLE_BAR=true TITLE_BAR_BG='0' TOUCH_LONGCLICK='0' "
				+ "UNDERLINE_OPEN_FILE=true WINDOW_MODE='0' ", sb.toString());
		assertEquals("Keep at most one", summary("LN_EDIT"));
		assertEquals("12-hour (1:05 PM)", summary("TIME_FORMAT"));
		assertEquals("Left 0, top 0, right 0, bottom 0", summary("MARGIN"));
		assertEquals("Pages turn silently", summary("SOUND_EFFECT"));
		assertEquals("Off", summary("AUTO_EXIT"));

		// Index 2 of the auto-exit list stores "20", and the summary follows at once.
		pick("AUTO_EXIT", 2);
		assertEquals("20", prefs.getString("AUTO_EXIT", null));
		assertEquals("Closes after 20 minutes", summary("AUTO_EXIT"));
		pick("TIME_FORMAT", 2);
		assertEquals("2", prefs.getString("TIME_FORMAT", null));
		assertEquals("24-hour (13:05)", summary("TIME_FORMAT"));
		// Checkbox preferences toggle on click and store the new value at once.
		click("SOUND_EFFECT");
		assertTrue(prefs.getBoolean("SOUND_EFFECT", false));
		assertEquals("A click sounds when a page turns", summary("SOUND_EFFECT"));
		click("KEEP_SCREEN");
		assertFalse(prefs.getBoolean("KEEP_SCREEN", true));
		assertEquals(context.getString(R.string.keep_screen_summary_off), summary("KEEP_SCREEN"));
		click("FIX_BOTTOM_PAGE");
		assertFalse(prefs.getBoolean("FIX_BOTTOM_PAGE", true));
		// Turning FIX_BOTTOM_PAGE off disables FIX_LAST_PAGE.
		assertFalse(activity.findPreference("FIX_LAST_PAGE").isEnabled());

		// The screen's own close button finishes it.
		activity.findViewById(R.id.btClose).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void textSizesRefuseEmptyAndSmallAndTakeTheFirstValue() {
		start();
		// Neither the empty value nor "9" is stored, so TEXT_SIZE stays unset.
		edit("TEXT_SIZE", "");
		edit("TEXT_SIZE", "9");
		assertNull(prefs.getString("TEXT_SIZE", null));
		// The first value stored: nothing was there to compare it with.
		edit("TEXT_SIZE", "20");
		assertEquals("20", prefs.getString("TEXT_SIZE", null));
		assertEquals("20", summary("TEXT_SIZE"));
		// The title size has its own rule and accepts 12.
		edit("TITLE_TEXT_SIZE", "12");
		assertEquals("12", prefs.getString("TITLE_TEXT_SIZE", null));
		assertEquals("12", summary("TITLE_TEXT_SIZE"));
		edit("TEXT_LINE_SPACE", "");
		// A negative line spacing is accepted and shown as typed.
		edit("TEXT_LINE_SPACE", "-3");
		assertEquals("-3", prefs.getString("TEXT_LINE_SPACE", null));
		assertEquals("-3", summary("TEXT_LINE_SPACE"));
	}

	@Test
	public void fontFolderListsItsFontsByTheirNames() throws IOException {
		File dir = new File(context.getFilesDir(), "fonts");
		// A folder whose name ends in .ttf, an upper-case .OTF file, a two-byte .ttf and a .txt
		// holding font data test which entries the list takes.
		new File(dir, "sub.ttf").mkdirs();
		write(new File(dir, "b.ttf"), font("Beta Sans"));
		write(new File(dir, "a.OTF"), font("Alpha Serif"));
		write(new File(dir, "broken.ttf"), new byte[] {1, 2});
		write(new File(dir, "notes.txt"), font("Notes"));
		start();
		// An empty folder falls back to /system/fonts.
		edit("FONT_DIR", "");
		assertEquals("/system/fonts", prefs.getString("FONT_DIR", null));
		edit("FONT_DIR", dir.getPath());
		assertEquals(dir.getPath(), prefs.getString("FONT_DIR", null));
		assertEquals(dir.getPath(), summary("FONT_DIR"));

		AlertDialog dialog = (AlertDialog) click("FONT_FACE");
		ListView list = dialog.getListView();
		// Default plus three fonts: the folder and the .txt file are left out, and the upper-case
		// extension is accepted.
		assertEquals(4, list.getCount());
		assertEquals("Default", list.getAdapter().getItem(0));
		assertEquals("Alpha Serif", list.getAdapter().getItem(1));
		assertEquals("Beta Sans", list.getAdapter().getItem(2));
		// A file without a name table goes by its file name.
		assertEquals("broken", list.getAdapter().getItem(3));
		shadowOf(list).performItemClick(2);
		idle();
		// The stored value is the file path, while the summary shows the font name.
		assertEquals(new File(dir, "b.ttf").getPath(), prefs.getString("FONT_FACE", null));
		assertEquals("Beta Sans", summary("FONT_FACE"));
		start();
		// A new screen reads the name again from the stored path.
		assertEquals("Beta Sans", summary("FONT_FACE"));
	}

	/**
	 * Presses the font list's scan button, then polls the scan dialog: up to 250 rounds of a 20 ms
	 * sleep and a looper idle, about five seconds. The test fails if the dialog is still showing
	 * after that. The closed dialog is returned so its counters can be read.
	 */
	private Dialog scan(AlertDialog fonts) throws InterruptedException {
		fonts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog scan = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 250 && scan.isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertFalse(scan.isShowing());
		return scan;
	}

	@Test
	public void fontScanFindsTheTtfFilesInInstalledPackagesAssets() throws Exception {
		File apk = new File(context.getFilesDir(), "fonts.apk");
		// Only Nice.ttf is expected to be found. The .otf entry and the one-byte bad.ttf are left
		// out.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/fonts/Nice.ttf"));
		zip.write(font("Nice Gothic"));
		zip.putNextEntry(new ZipEntry("assets/fonts/Other.otf"));
		zip.write(font("Other"));
		zip.putNextEntry(new ZipEntry("assets/fonts/bad.ttf"));
		zip.write(new byte[] {1});
		zip.close();
		AssetManager assets = AssetManager.class.newInstance();
		// addAssetPath is reached through reflection so the zip serves as the asset source of a
		// Resources object.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		Resources own = context.getResources();
		// Registering these resources under the package name lets the package manager hand them
		// out for that package.
		ShadowPackageManager.resources.put("com.example.fonts", new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.fonts";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// The label becomes the app name stored with each font and shown in brackets.
		info.applicationInfo.nonLocalizedLabel = "Font Pack";
		shadowOf(context.getPackageManager()).installPackage(info);

		start();
		assertEquals("Font: Default", summary("FONT_SCAN"));
		AlertDialog fonts = (AlertDialog) click("FONT_SCAN");
		// Before any scan, the list holds only Default.
		assertEquals(1, fonts.getListView().getCount());
		Dialog scan = scan(fonts);
		assertEquals("Fonts found: 1", ((TextView) scan.findViewById(R.id.tvScanCount)).getText().toString());
		assertEquals("Font Pack", ((TextView) scan.findViewById(R.id.tvScanPackage)).getText().toString());
		List<Font> rows = FontDBAdapter.open(context).fetchFonts();
		assertEquals(1, rows.size());
		// The row stores the package, the asset path relative to assets, the font's own name and
		// the app label.
		assertEquals("com.example.fonts fonts/Nice.ttf Nice Gothic Font Pack", rows.get(0).getPkgName() + " "
				+ rows.get(0).getFontPath() + " " + rows.get(0).getFontName() + " " + rows.get(0).getAppName());
		// A second scan counts afresh, as the table is refilled.
		scan = scan(fonts);
		assertEquals("Fonts found: 1", ((TextView) scan.findViewById(R.id.tvScanCount)).getText().toString());

		ListView list = fonts.getListView();
		// Scanned fonts appear as "name [app label]" after Default.
		assertEquals("Nice Gothic [Font Pack]", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(1);
		idle();
		// The stored value is the package and the asset path, separated by a tab.
		assertEquals("com.example.fonts\tfonts/Nice.ttf", prefs.getString("FONT_SCAN", null));
		assertEquals("Font: Nice Gothic [Font Pack]", summary("FONT_SCAN"));
		start();
		assertEquals("Font: Nice Gothic [Font Pack]", summary("FONT_SCAN"));
		// On a new screen, the saved choice is checked again in the list.
		assertEquals(1, ((AlertDialog) click("FONT_SCAN")).getListView().getCheckedItemPosition());

		// The package is gone: the font can't be read, the reader's default stands.
		shadowOf(context.getPackageManager()).deletePackage("com.example.fonts");
		start();
		assertEquals("Font: Default", summary("FONT_SCAN"));
	}

	@Test
	public void scrollDialogShowsTheStepTimeAndSaves() {
		start();
		Dialog dialog = click("SCROLL_SETTING");
		Spinner mode = (Spinner) dialog.findViewById(R.id.spMode);
		EditText speed = (EditText) dialog.findViewById(R.id.etSpeed);
		TextView sec = (TextView) dialog.findViewById(R.id.tvSpeedSec);
		// Defaults: the first mode and speed 50.
		assertEquals(0, mode.getSelectedItemPosition());
		assertEquals("50", speed.getText().toString());
		assertEquals("51", sec.getText().toString());
		mode.setSelection(1);
		idle();
		// The shown time depends on both mode and speed. A spinner change shows up only after the
		// looper idles, while a typed speed updates at once.
		assertEquals("7.65", sec.getText().toString());
		speed.setText("80");
		// The seek bar sits one below the typed speed: 80 gives progress 79.
		assertEquals(79, ((SeekBar) dialog.findViewById(R.id.sbSpeed)).getProgress());
		assertEquals("3.15", sec.getText().toString());
		mode.setSelection(2);
		idle();
		assertEquals("0.105", sec.getText().toString());
		((EditText) dialog.findViewById(R.id.etPixel)).setText("4");
		((CheckBox) dialog.findViewById(R.id.chAsk)).setChecked(true);
		// Saves mode, speed and pixel step as ints, and the checkbox as SCROLL_NO_ASK.
		dialog.findViewById(R.id.btScroll).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("2 80 4 true", prefs.getInt("SCROLL_MODE", -1) + " " + prefs.getInt("SCROLL_SPEED", -1) + " "
				+ prefs.getInt("SCROLL_PIXEL", -1) + " " + prefs.getBoolean("SCROLL_NO_ASK", false));

		start();
		dialog = click("SCROLL_SETTING");
		assertEquals(2, ((Spinner) dialog.findViewById(R.id.spMode)).getSelectedItemPosition());
		assertEquals("0.105", ((TextView) dialog.findViewById(R.id.tvSpeedSec)).getText().toString());
		// On reopening, the saved speed is shown beside the slider as " / 80".
		assertEquals(" / 80", ((TextView) dialog.findViewById(R.id.tvSpeed2)).getText().toString());
		assertTrue(((CheckBox) dialog.findViewById(R.id.chAsk)).isChecked());
	}

	@Test
	public void clearCacheEmptiesTheCacheFolder() throws IOException {
		File cached = new File(context.getCacheDir(), "cached");
		// 3072 bytes are 3072 / 1024 = 3 KB, shown with two decimals.
		write(cached, new byte[3072]);
		start();
		assertEquals("Cached text: 3.00 KB", summary("CLEAR_CACHE"));
		// Clearing happens on the click itself, with no dialog, and the summary is recomputed.
		click("CLEAR_CACHE");
		assertFalse(cached.exists());
		assertEquals("Cached text: 0.00B", summary("CLEAR_CACHE"));
	}

	/**
	 * Opens the preference's dialog and presses OK, then idles so the action and its toast
	 * complete.
	 */
	private void confirm(String key) {
		((AlertDialog) click(key)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void backupResetAndRestore() {
		// The reader keeps its own state in a separate private store named "TekViewActivity", next
		// to the default settings.
		SharedPreferences reader = context.getSharedPreferences("TekViewActivity", Context.MODE_PRIVATE);
		reader.edit().putInt("SCREEN_BRIGHT", 70).putString("FILENAME", "/book.txt").putInt("OFFSET", 9).commit();
		prefs.edit().putString("TEXT_SIZE", "22").commit();
		start();
		assertEquals("Last backup: none", summary("SETTING_BACKUP"));
		// Restore stays disabled until a backup exists.
		assertFalse(activity.findPreference("SETTING_RESTORE").isEnabled());
		confirm("SETTING_BACKUP");
		assertEquals("Settings saved.", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Constrants.BACKUP_DIR, "backup").exists());
		assertTrue(summary("SETTING_BACKUP").matches("Last backup: \\d+ \\d+, \\d{4} \\d+:\\d+:\\d+ [AP]M"));
		assertTrue(activity.findPreference("SETTING_RESTORE").isEnabled());

		// Reset empties the default settings and drops SCREEN_BRIGHT from the reader's store.
		confirm("SETTING_RESET");
		assertEquals("Settings reset.", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getAll().isEmpty());
		// The open file and its place stay.
		assertEquals("/book.txt 9 -1", reader.getString("FILENAME", null) + " " + reader.getInt("OFFSET", -1) + " "
				+ reader.getInt("SCREEN_BRIGHT", -1));

		start();
		confirm("SETTING_RESTORE");
		assertEquals("Settings restored.", ShadowToast.getTextOfLatestToast());
		assertEquals("22", prefs.getString("TEXT_SIZE", null));
		// Restore puts SCREEN_BRIGHT back into the reader's store and not into the settings, so
		// the backup keeps each key with its own store.
		assertEquals(70, reader.getInt("SCREEN_BRIGHT", -1));
		assertFalse(prefs.contains("SCREEN_BRIGHT"));
	}

	@Test
	public void openTypeDialogSavesTheChoice() {
		start();
		// With no stored OPEN_TYPE, the summary reads as opening the last file, and the dialog's
		// matching radio button starts checked.
		assertEquals("Open the last file", summary("OPEN_TYPE"));
		Dialog dialog = click("OPEN_TYPE");
		assertTrue(((RadioButton) dialog.findViewById(R.id.rdOpenLast)).isChecked());
		((RadioButton) dialog.findViewById(R.id.rdOpenOther)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.cbOpenNoAsk)).setChecked(true);
		dialog.findViewById(R.id.btOK).performClick();
		assertFalse(dialog.isShowing());
		// OK stores the chosen radio button as "OPEN_OTHER" and the checkbox as OPEN_NO_ASK, then
		// closes the dialog.
		assertEquals("OPEN_OTHER", prefs.getString("OPEN_TYPE", null));
		assertTrue(prefs.getBoolean("OPEN_NO_ASK", false));
		assertEquals("Open another file", summary("OPEN_TYPE"));

		dialog = click("OPEN_TYPE");
		// Reopening the dialog shows the saved choice and checkbox.
		assertTrue(((RadioButton) dialog.findViewById(R.id.rdOpenOther)).isChecked());
		assertTrue(((CheckBox) dialog.findViewById(R.id.cbOpenNoAsk)).isChecked());
	}
}
