/*
 * Builds the reader's settings screen from a preference XML, keeps preference summaries in step
 * with their stored values, and checks numeric text entries before they are saved. Values live in
 * two stores. The default shared preferences are written by the preference widgets and the custom
 * dialogs; a private "TekViewActivity" store holds brightness, colours, background image,
 * orientation and the last opened file. onCreate reads both stores, applies window brightness and
 * flags, wires the listeners and fills in summaries; afterwards onPreferenceChange rewrites a
 * summary or rejects a change, and onPreferenceClick opens dialogs for scrolling, margins, menu
 * order, open behaviour, and backup, restore or reset. Backup serialises keys from both stores
 * into one map file, and restore splits that map back across the two stores by key name.
 */
package com.pelnevex.tekview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.tlv.TouchListView;
import com.pelnevex.tekview.ttf.TTFFile;
import com.pelnevex.tekview.ttf.TTFNameParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as both the change listener and the click listener for its preferences and dispatches on
 * the preference key in each callback; Constrants supplies shared constants such as the size
 * limits, scroll modes, BACKUP_DIR and REQUEST_LOCK.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, Constrants{
	/**
	 * Default shared preferences: the preference widgets persist here, and the scroll, margin,
	 * menu-order, open-type and lock handlers write here directly.
	 */
	private SharedPreferences settings;
	private EditTextPreference font_dir;
	private FontListPreference font_face;
	private FontListPreference2 font_scan;
	private EditTextPreference title_text_size, text_size, line_space;
	private ListPreference ln_edit;
	private CheckBoxPreference button_light, keep_screen, sound_effect, screen_paging, screen_scroll, title_bar, full_screen, alert_exit, auto_read, paging_proximity, fix_bottom_page;
	private CheckBoxPreference fix_last_page;
	private CheckBoxPreference lock_used, lock_screen_on;
	private ListPreference button_volumn_ud, button_volumn, menu_longclick, back_longclick, touch_longclick, paging_mode, button_volumn_mode, paging_keep_line, window_mode, title_bar_bg, time_format, auto_exit;
	private Preference scroll_setting, menuOrder, margin, clear_cache, setting_backup, setting_restore, setting_reset, open_type, change_passwd;
	private InputMethodManager imm;
	/**
	 * Returns a font's name from a file or a stream, or null; built in onCreate with a value
	 * chosen by the UI language.
	 */
	private TTFNameParser parser;
	/**
	 * Brightness read from the private store. onCreate divides it by 100 for the window, and a
	 * value of 1 or less together with file_open_dark switches this screen and its dialogs to the
	 * dark background.
	 */
	private int screenBright;
	private boolean file_open_dark;
	
	/**
	 * Pads menuOrderArray with MENU_COUNT nulls so the menu-order dialog can later set() any slot
	 * from 0 to MENU_COUNT-1 by index, since List.set on a shorter list throws. Field
	 * initializers, including the list declared at the bottom of the class, run before this body,
	 * so the list already exists here.
	 */
	public SettingsActivity() {
		for (int i = 0; i < MENU_COUNT; i++) {
			menuOrderArray.add(null);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before any content is added, because window features cannot be requested once
		// the content view exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
    	
		// True only on API levels 11 to 13; the scroll dialog uses it to fix its width at 480
		// pixels instead of filling the screen.
		isHoneycomb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2);
    	imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The preference hierarchy comes from R.xml.settings, and the surrounding layout, which
		// holds the close button looked up below, comes from R.layout.settings.
		addPreferencesFromResource(R.xml.settings);
		setContentView(R.layout.settings);
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The private "TekViewActivity" store holds brightness; this screen only reads it here,
		// while backup, restore and reset also write it.
		SharedPreferences pref = getSharedPreferences("TekViewActivity", MODE_PRIVATE);
		screenBright = pref.getInt("SCREEN_BRIGHT", DEFAULT_SCREEN_BRIGHT);
        boolean use_system_brightness = settings.getBoolean("USE_SYSTEM_BRIGHTNESS", false);
        file_open_dark = settings.getBoolean("FILE_OPEN_DARK", false);
        // The dark background is used only when the dark-open option is on and brightness is at 1
        // or less; the scroll, margin and menu-order dialogs repeat the same test. Failures while
        // setting the background are swallowed so the screen still opens.
        if (file_open_dark && screenBright <= 1) {
    		try {
    			getWindow().getDecorView().setBackgroundResource(android.R.drawable.screen_background_dark);
    		}
    		catch (Throwable t) {}
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
    	lp.height = WindowManager.LayoutParams.FILL_PARENT;
    	
        // Unless system brightness is used, the stored value is scaled to the window's 0..1 range
        // and floored at 0.01; e.g. 45 becomes 0.45 and 0 becomes 0.01.
        if (!use_system_brightness) {
    		float bright = (float) screenBright / 100.0f;
    		if (bright < 0.01f) bright = 0.01f;
    		lp.screenBrightness = bright;			// 밝기조절값
        }
        getWindow().setAttributes(lp);

		// Scroll settings are loaded into fields, and the field initializers (mode 0, pixel 1,
		// speed 50, no-ask false) serve as defaults when a key is missing. The scroll dialog reads
		// these fields when it opens and writes them back when its button is pressed.
		scroll_mode = settings.getInt("SCROLL_MODE", scroll_mode);
		scroll_pixel = settings.getInt("SCROLL_PIXEL", scroll_pixel);
		scroll_speed = settings.getInt("SCROLL_SPEED", scroll_speed);
		scroll_no_ask = settings.getBoolean("SCROLL_NO_ASK", scroll_no_ask);
		// Window flags follow the stored options; keep-screen-on defaults to true when its key is
		// missing.
		if (settings.getBoolean("FULL_SCREEN", false)) {
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (settings.getBoolean("KEEP_SCREEN", true)) {
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
        
    	// The parser is constructed with 1042 when the UI language is Korean and with 1033
    	// otherwise, so the names it returns can depend on the UI language.
    	String lang = getResources().getConfiguration().locale.getLanguage();
    	if ("ko".equalsIgnoreCase(lang)) {
    		parser = new TTFNameParser(1042);
    	}
    	else {
    		parser = new TTFNameParser(1033);
    	}
		
        // Insertion order of this LinkedHashMap gives each menu its index: the Nth key added here
        // corresponds to the Nth number in the MENU_ORDER string. Reordering or inserting lines
        // here changes how orders that are already saved are read back.
        menuIcons.put(getString(R.string.menu_file_open), R.drawable.ic_menu_file_open);
        menuIcons.put(getString(R.string.menu_page_move), R.drawable.ic_menu_page_move);
        menuIcons.put(getString(R.string.menu_reading), R.drawable.ic_menu_reading);
        menuIcons.put(getString(R.string.menu_scroll), R.drawable.ic_menu_scroll);
        menuIcons.put(getString(R.string.menu_bookmark), R.drawable.ic_menu_bookmark);
        menuIcons.put(getString(R.string.menu_find), R.drawable.ic_menu_find);
        menuIcons.put(getString(R.string.menu_color), R.drawable.ic_menu_color);
        menuIcons.put(getString(R.string.menu_theme), R.drawable.ic_menu_theme);
        menuIcons.put(getString(R.string.menu_settings), R.drawable.ic_menu_settings);
        menuIcons.put(getString(R.string.menu_rotation), R.drawable.ic_menu_rotation);
        menuIcons.put(getString(R.string.menu_bright), R.drawable.ic_menu_bright);
        menuIcons.put(getString(R.string.menu_history), R.drawable.ic_menu_history);
        menuIcons.put(getString(R.string.menu_help), R.drawable.ic_menu_help);
        menuIcons.put(getString(R.string.menu_finish), R.drawable.ic_menu_finish);
		
		Button btClose = (Button) findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Keys must match those in R.xml.settings, and each cast assumes the widget type declared
		// there; findPreference returns null for a key it does not know.
		font_dir = (EditTextPreference) findPreference("FONT_DIR");
		font_face = (FontListPreference) findPreference("FONT_FACE");
		font_scan = (FontListPreference2) findPreference("FONT_SCAN");
		title_text_size = (EditTextPreference) findPreference("TITLE_TEXT_SIZE");
		text_size = (EditTextPreference) findPreference("TEXT_SIZE");
		line_space = (EditTextPreference) findPreference("TEXT_LINE_SPACE");
		ln_edit = (ListPreference) findPreference("LN_EDIT");
		button_light = (CheckBoxPreference) findPreference("BUTTON_LIGHT");
		keep_screen = (CheckBoxPreference) findPreference("KEEP_SCREEN");
		sound_effect = (CheckBoxPreference) findPreference("SOUND_EFFECT");
		screen_paging = (CheckBoxPreference) findPreference("SCREEN_PAGING");
		screen_scroll = (CheckBoxPreference) findPreference("SCREEN_SCROLL");
		title_bar = (CheckBoxPreference) findPreference("TITLE_BAR");
		full_screen = (CheckBoxPreference) findPreference("FULL_SCREEN");
		alert_exit = (CheckBoxPreference) findPreference("ALERT_EXIT");
		auto_read = (CheckBoxPreference) findPreference("AUTO_READ");
		paging_proximity = (CheckBoxPreference) findPreference("PAGING_PROXIMITY");
		fix_bottom_page = (CheckBoxPreference) findPreference("FIX_BOTTOM_PAGE");
		fix_last_page = (CheckBoxPreference) findPreference("FIX_LAST_PAGE");
		button_volumn_ud = (ListPreference) findPreference("BUTTON_VOLUMN_UD");
		button_volumn = (ListPreference) findPreference("BUTTON_VOLUMN");
		menu_longclick = (ListPreference) findPreference("MENU_LONGCLICK");
		back_longclick = (ListPreference) findPreference("BACK_LONGCLICK");
		touch_longclick = (ListPreference) findPreference("TOUCH_LONGCLICK");
		paging_mode = (ListPreference) findPreference("PAGING_MODE");
		button_volumn_mode = (ListPreference) findPreference("BUTTON_VOLUMN_MODE");
		paging_keep_line = (ListPreference) findPreference("PAGING_KEEP_LINE");
		window_mode = (ListPreference) findPreference("WINDOW_MODE");
		title_bar_bg = (ListPreference) findPreference("TITLE_BAR_BG");
		time_format = (ListPreference) findPreference("TIME_FORMAT");
		auto_exit = (ListPreference) findPreference("AUTO_EXIT");
		scroll_setting = findPreference("SCROLL_SETTING");
		menuOrder = findPreference("MENU_ORDER");
		margin = findPreference("MARGIN");
		clear_cache = findPreference("CLEAR_CACHE");
		setting_backup = findPreference("SETTING_BACKUP");
		setting_restore = findPreference("SETTING_RESTORE");
		setting_reset = findPreference("SETTING_RESET");
		open_type = findPreference("OPEN_TYPE");
		lock_used = (CheckBoxPreference) findPreference("LOCK_USED");
		lock_screen_on = (CheckBoxPreference) findPreference("LOCK_SCREEN_ON");
		change_passwd = findPreference("CHANGE_PASSWD");
		
		// The default is the identity order for the fourteen menus put into menuIcons above.
		menu_order = settings.getString("MENU_ORDER", "0,1,2,3,4,5,6,7,8,9,10,11,12,13");
		
		// font_face gets its entries before its value is set, so that getEntry can map the stored
		// path to a display name.
		setFontList(settings.getString("FONT_DIR", "/system/fonts"));
		String fontFace = settings.getString("FONT_FACE", "");
		font_face.setValue(fontFace);
		String fontScan = settings.getString("FONT_SCAN", "");
		font_scan.setValue(fontScan);

		EditText etDir = font_dir.getEditText();
		etDir.setSingleLine(true);
		try {
			// setPrivateImeOptions is only a hint that some input methods read; any failure is
			// ignored.
			etDir.setPrivateImeOptions("defaultInputmode=english");
		}
		catch (Exception e) {}

		EditText etTitleTextSize = title_text_size.getEditText();
		etTitleTextSize.setSingleLine(true);
		etTitleTextSize.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Rejects an edit whose resulting text would exceed TITLE_TEXT_SIZE_MAX. The filter
		// splices the incoming characters into the current text to get the value it would produce;
		// e.g. current "3" plus a typed "5" gives "35", which is blocked if the maximum is lower.
		// Returning "" drops the edit and returning null keeps it. Text that does not parse, such
		// as an empty field after deletion, passes; the minimum is checked later in
		// onPreferenceChange.
		etTitleTextSize.setFilters(new InputFilter[] {
			new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					StringBuilder sb = new StringBuilder(dest.toString());
					sb.replace(dstart, dend, source.subSequence(start, end).toString());
					try {
						if (Integer.parseInt(sb.toString()) > TITLE_TEXT_SIZE_MAX) {
							return "";
						}
					}
					catch (NumberFormatException e) {}
					return null;
				}
			}
		});
		// Consumes every editor action other than DONE. For DONE it consumes the event only while
		// the field is empty, so the default DONE handling runs only once there is text.
		etTitleTextSize.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_DONE) return true;
				return v.getText().toString().equals("");
			}
		});

		EditText etTextSize = text_size.getEditText();
		etTextSize.setSingleLine(true);
		etTextSize.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Same upper-bound filter as the title size, using TEXT_SIZE_MAX.
		etTextSize.setFilters(new InputFilter[] {
			new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					StringBuilder sb = new StringBuilder(dest.toString());
					sb.replace(dstart, dend, source.subSequence(start, end).toString());
					try {
						if (Integer.parseInt(sb.toString()) > TEXT_SIZE_MAX) {
							return "";
						}
					}
					catch (NumberFormatException e) {}
					return null;
				}
			}
		});
		etTextSize.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_DONE) return true;
				return v.getText().toString().equals("");
			}
		});
		
		EditText etLineSpace = line_space.getEditText();
		etLineSpace.setSingleLine(true);
		// Line spacing accepts a leading minus sign and has no range filter; onPreferenceChange
		// only rejects an empty value.
		etLineSpace.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		etLineSpace.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_DONE) return true;
				return v.getText().toString().equals("");
			}
		});
		
		// All value changes go to onPreferenceChange, which dispatches on the key.
		font_dir.setOnPreferenceChangeListener(this);
		font_face.setOnPreferenceChangeListener(this);
		font_scan.setOnPreferenceChangeListener(this);
		title_text_size.setOnPreferenceChangeListener(this);
		text_size.setOnPreferenceChangeListener(this);
		line_space.setOnPreferenceChangeListener(this);
		ln_edit.setOnPreferenceChangeListener(this);
		button_light.setOnPreferenceChangeListener(this);
		keep_screen.setOnPreferenceChangeListener(this);
		button_volumn_ud.setOnPreferenceChangeListener(this);
		button_volumn.setOnPreferenceChangeListener(this);
		menu_longclick.setOnPreferenceChangeListener(this);
		back_longclick.setOnPreferenceChangeListener(this);
		touch_longclick.setOnPreferenceChangeListener(this);
		paging_mode.setOnPreferenceChangeListener(this);
		button_volumn_mode.setOnPreferenceChangeListener(this);
		paging_keep_line.setOnPreferenceChangeListener(this);
		window_mode.setOnPreferenceChangeListener(this);
		title_bar_bg.setOnPreferenceChangeListener(this);
		time_format.setOnPreferenceChangeListener(this);
		auto_exit.setOnPreferenceChangeListener(this);

		// fix_last_page and lock_screen_on get no listener; their enabled state follows
		// fix_bottom_page and lock_used instead.
		sound_effect.setOnPreferenceChangeListener(this);
		screen_paging.setOnPreferenceChangeListener(this);
		screen_scroll.setOnPreferenceChangeListener(this);
		title_bar.setOnPreferenceChangeListener(this);
		full_screen.setOnPreferenceChangeListener(this);
		alert_exit.setOnPreferenceChangeListener(this);
		auto_read.setOnPreferenceChangeListener(this);
		paging_proximity.setOnPreferenceChangeListener(this);
		fix_bottom_page.setOnPreferenceChangeListener(this);
		lock_used.setOnPreferenceChangeListener(this);

		// These keys run an action or open a dialog in onPreferenceClick rather than holding a
		// value of their own.
		scroll_setting.setOnPreferenceClickListener(this);
		menuOrder.setOnPreferenceClickListener(this);
		margin.setOnPreferenceClickListener(this);
		clear_cache.setOnPreferenceClickListener(this);
		setting_backup.setOnPreferenceClickListener(this);
		setting_restore.setOnPreferenceClickListener(this);
		setting_reset.setOnPreferenceClickListener(this);
		open_type.setOnPreferenceClickListener(this);
		change_passwd.setOnPreferenceClickListener(this);
		
		// Margins are stored as strings; a missing or unparsable value leaves the field at 0.
		try {
			marginLeft = Integer.parseInt(settings.getString("MARGIN_LEFT", "0"));
		}
		catch (Exception e) {}
		try {
			marginRight = Integer.parseInt(settings.getString("MARGIN_RIGHT", "0"));
		}
		catch (Exception e) {}
		try {
			marginTop = Integer.parseInt(settings.getString("MARGIN_TOP", "0"));
		}
		catch (Exception e) {}
		try {
			marginBottom = Integer.parseInt(settings.getString("MARGIN_BOTTOM", "0"));
		}
		catch (Exception e) {}
		
		// Summary setup here mirrors the per-key logic in onPreferenceChange, so a change to a
		// summary format has to be made in both places.
		font_dir.setSummary(font_dir.getText());
		// When the stored font path is not among the listed entries, for example after the font
		// directory changed, the name is read from the file itself.
		if (font_face.getEntry() != null) {
			font_face.setSummary(font_face.getEntry());
		}
		else if (!fontFace.equals("")) {
			font_face.setSummary(getFontName(new File(fontFace)));
		}
		// A font from an installed package is stored as "package<TAB>asset path"; an empty value
		// shows the default font label.
		if (font_scan.getEntry() != null) {
			font_scan.setSummary(getString(R.string.font_scan_summary, font_scan.getEntry()));
		}
		else {
			if (fontScan.equals("")) {
				font_scan.setSummary(getString(R.string.font_scan_summary, getString(R.string.font_face_default)));
			}
			else {
				font_scan.setSummary(getString(R.string.font_scan_summary, getFontName(fontScan)));
			}
		}
		title_text_size.setSummary(title_text_size.getText());
		text_size.setSummary(text_size.getText());
		line_space.setSummary(line_space.getText());
		margin.setSummary(getString(R.string.margin_summary, marginLeft, marginTop, marginRight, marginBottom));
		ln_edit.setSummary(ln_edit.getEntry());
		if (sound_effect.isChecked()) {
			sound_effect.setSummary(R.string.sound_effect_summary_y);
		}
		else {
			sound_effect.setSummary(R.string.sound_effect_summary_n);
		}
		if (button_light.isChecked()) {
			button_light.setSummary(R.string.button_light_summary_hide);
		}
		else {
			button_light.setSummary(R.string.button_light_summary_view);
		}
		if (keep_screen.isChecked()) {
			keep_screen.setSummary(R.string.keep_screen_summary_on);
		}
		else {
			keep_screen.setSummary(R.string.keep_screen_summary_off);
		}
		if (title_bar.isChecked()) {
			title_bar.setSummary(R.string.title_bar_summary_view);
		}
		else {
			title_bar.setSummary(R.string.title_bar_summary_hide);
		}
		if (full_screen.isChecked()) {
			full_screen.setSummary(R.string.full_screen_summary_full);
		}
		else {
			full_screen.setSummary(R.string.full_screen_summary_normal);
		}
		if (alert_exit.isChecked()) {
			alert_exit.setSummary(R.string.alert_exit_summary_y);
		}
		else {
			alert_exit.setSummary(R.string.alert_exit_summary_n);
		}
		if (paging_proximity.isChecked()) {
			paging_proximity.setSummary(R.string.paging_proximity_summary_y);
		}
		else {
			paging_proximity.setSummary(R.string.paging_proximity_summary_n);
		}
		// Fix-last-page can be edited only while fix-bottom-page is checked.
		if (fix_bottom_page.isChecked()) {
			fix_last_page.setEnabled(true);
		}
		else {
			fix_last_page.setEnabled(false);
		}
		button_volumn_ud.setSummary(button_volumn_ud.getEntry());
		button_volumn.setSummary(button_volumn.getEntry());
		menu_longclick.setSummary(menu_longclick.getEntry());
		back_longclick.setSummary(back_longclick.getEntry());
		touch_longclick.setSummary(touch_longclick.getEntry());
		paging_mode.setSummary(paging_mode.getEntry());
		button_volumn_mode.setSummary(button_volumn_mode.getEntry());
		paging_keep_line.setSummary(paging_keep_line.getEntry());
		window_mode.setSummary(window_mode.getEntry());
		title_bar_bg.setSummary(title_bar_bg.getEntry());
		// Time-format entries may contain line breaks, which are turned into spaces so the summary
		// stays on one line.
		time_format.setSummary(time_format.getEntry().toString().replace("\n", " "));
		String openType = settings.getString("OPEN_TYPE", "OPEN_LAST");
		if (openType.equals("OPEN_LAST")) {
			open_type.setSummary(R.string.open_type_last);
		}
		else {
			open_type.setSummary(R.string.open_type_other);
		}
		// Password change and lock-on-screen-on are enabled only while the lock is on.
		if (lock_used.isChecked()) {
			change_passwd.setEnabled(true);
			lock_screen_on.setEnabled(true);
		}
		else {
			change_passwd.setEnabled(false);
			lock_screen_on.setEnabled(false);
		}
		// Value "0" shows the entry as it is; any other value wraps the entry in the
		// auto_exit_summary text.
		if (auto_exit.getValue().equals("0")) {
			auto_exit.setSummary(auto_exit.getEntry());
		}
		else {
			auto_exit.setSummary(getString(R.string.auto_exit_summary, auto_exit.getEntry()));
		}
		// Posting delays the cache scan until after onCreate returns; it still runs on the thread
		// that created mHandler, which is the thread that constructed the activity.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
		        clear_cache.setSummary(getString(R.string.clear_cache_summary, getCacheSize()));
			}
		});
		
		String backupDate;
		// Whether the backup file exists decides if restore is offered and what the backup summary
		// shows.
		File backup = new File(BACKUP_DIR, "backup");
		if (backup.exists()) {
			backupDate = getBackupTime(backup);
			setting_restore.setEnabled(true);
		}
		else {
			backupDate = getString(R.string.setting_backup_no);
			setting_restore.setEnabled(false);
		}
        setting_backup.setSummary(getString(R.string.setting_backup_summary, backupDate));
	}

	/**
	 * Class names accepted while reading a backup: the map class itself plus the string, boxed
	 * number, boolean and set types that shared preferences hold. Any other class name in the
	 * stream makes the resolveClass override in the restore handler throw InvalidClassException.
	 */
	private static boolean isBackupClass(String name) {
		return "java.util.HashMap".equals(name)
				|| "java.util.HashSet".equals(name)
				|| "java.lang.String".equals(name)
				|| "java.lang.Number".equals(name)
				|| "java.lang.Integer".equals(name)
				|| "java.lang.Long".equals(name)
				|| "java.lang.Float".equals(name)
				|| "java.lang.Boolean".equals(name);
	}

	/**
	 * Formats the backup file's modification time with a Korean or a US pattern chosen by UI
	 * language. The time fields are unpadded, so a time of seven seconds past five past three
	 * prints as 3:5:7.
	 */
	private String getBackupTime(File backup) {
		SimpleDateFormat sdf;
		String lang = getResources().getConfiguration().locale.getLanguage();
		if ("ko".equalsIgnoreCase(lang)) {
			sdf = new SimpleDateFormat("yyyy. M. d. a h:m:s", Locale.KOREA);
		}
		else {
			sdf = new SimpleDateFormat("M d, yyyy h:m:s a", Locale.US);
		}
		return sdf.format(new Date(backup.lastModified()));
	}
	
	/**
	 * Sums the sizes of the direct entries of the cache directory without walking into
	 * subdirectories. A total of zero yields the literal "0.00B"; other totals go through
	 * Utils.getFileSize.
	 */
	private String getCacheSize() {
		long len = 0;
		try {
			File files[] = getCacheDir().listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					len += files[i].length();
				}
			}
		}
		catch (NullPointerException e) {}
		return (len == 0) ? "0.00B" : Utils.getFileSize(len);
	}

	/**
	 * Rebuilds font_face's choices from the fonts in path and falls back to /system/fonts when
	 * path yields nothing. Slot 0 is the default entry with value "", so both arrays are one
	 * longer than the font list; e.g. three fonts give four entries.
	 */
	private void setFontList(String path) {
		List<TTFFile> list = getFonts(path);
		if (list.size() == 0) {
			list = getFonts("/system/fonts");
		}
		String entries[] = new String[list.size() + 1];
		String entryValues[] = new String[list.size() + 1];
		entries[0] = getString(R.string.font_face_default);
		entryValues[0] = "";
		int i = 1;
		for (TTFFile ttf : list) {
			entries[i] = ttf.getFontName();
			entryValues[i] = ttf.getPath();
			i++;
		}
		font_face.setEntries(entries);
		font_face.setEntryValues(entryValues);
	}
	
	/**
	 * Uses the name parsed from the file. If parsing throws or returns null, it uses the file name
	 * minus its last four characters instead, e.g. "Nanum.ttf" becomes "Nanum", so that fallback
	 * needs a file name of at least four characters.
	 */
	private String getFontName(File file) {
		String fontName = null;
		try {
			fontName = parser.getFontName(file);
		}
		catch (Exception e) {}
		if (fontName == null) {
			fontName = file.getName();
			fontName = fontName.substring(0, fontName.length() - 4);
		}
		return fontName;
	}
	
	/**
	 * Expects "package<TAB>asset path"; the value must contain a tab, since fontInfo[1] is read
	 * before the try block. Opens the asset inside the other package's resources, reads the font
	 * name and appends the package's label in brackets, giving "Name [Label]". A null name or any
	 * exception inside the try gives the default font label, and the stream is closed in finally.
	 */
	private String getFontName(String fontScan) {
		String[] fontInfo = fontScan.split("\t");
		String pkgName = fontInfo[0];
		String fontPath = fontInfo[1];
		PackageManager pm = getPackageManager();
		InputStream is = null;
		String fontName = null;
		try {
			Resources res = pm.getResourcesForApplication(pkgName);
			AssetManager am = res.getAssets();
			is = am.open(fontPath);
			fontName = parser.getFontName(is);
			if (fontName != null) {
				PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
				String appName = pi.applicationInfo.loadLabel(pm).toString();
				fontName += " [" + appName + "]";
			}
			else {
				fontName = getString(R.string.font_face_default);
			}
		}
		catch (Exception e) {
			fontName = getString(R.string.font_face_default);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception e) {}
			}
		}
		return fontName;
	}
	
	/**
	 * For /system/fonts, three generic families with pseudo paths are added first, then real .ttf
	 * and .otf files (extension matched case-insensitively, directories skipped). Sorting by
	 * lower-cased name happens only when the directory could be listed, and it mixes the generic
	 * entries in with the real ones.
	 */
	private List<TTFFile> getFonts(String path) {
		List<TTFFile> list = new ArrayList<TTFFile>();
		if ("/system/fonts".equals(path)) {
			list.add(new TTFFile("/monospace.ttf", "monospace"));
			list.add(new TTFFile("/sans-serif.ttf", "sans-serif"));
			list.add(new TTFFile("/serif.ttf", "serif"));
		}
		File fontDir = new File(path);
		if (fontDir.exists()) {
			File[] files = fontDir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) continue;
					// Lower-casing with a fixed locale keeps the extension test the same on any
					// device locale.
					String filename = file.getName().toLowerCase(Locale.KOREA);
					if (filename.endsWith(".ttf") || filename.endsWith(".otf")) {							
						list.add(new TTFFile(file.getAbsolutePath(), getFontName(file)));
					}
				}
				Collections.sort(list, fileSort);
			}
		}
		return list;
	}
	
	/**
	 * Orders fonts case-insensitively by display name; each TTFFile in the list needs a non-null
	 * name, since compare calls toLowerCase on it.
	 */
	private Comparator<TTFFile> fileSort = new Comparator<TTFFile>() {
		@Override
		public int compare(TTFFile ttf1, TTFFile ttf2) {
			return ttf1.getFontName().toLowerCase(Locale.KOREA).compareTo(ttf2.getFontName().toLowerCase(Locale.KOREA));
		}
	};

	/**
	 * Returning false rejects the change so the new value is not stored, and returning true lets
	 * the preference persist it. Most branches only refresh a summary; the text-entry branches
	 * check the value first.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key.equals("FONT_DIR")) {
			String fontDir_new = (String) newValue;
			// An empty directory is rejected, and an unchanged directory skips the rescan.
			if (fontDir_new.equals("")) return false;
			String fontDir = font_dir.getText();
			if (!fontDir.equals(fontDir_new)) {
				setFontList(fontDir_new);
				font_dir.setSummary(fontDir_new);
			}
		}
		else if (key.equals("FONT_FACE")) {
			// setValue comes before getEntry so that the summary shows the new choice rather than
			// the entry for the old value.
			font_face.setValue((String) newValue);
			font_face.setSummary(font_face.getEntry());
		}
		else if (key.equals("FONT_SCAN")) {
			font_scan.setValue((String) newValue);
			font_scan.setSummary(getString(R.string.font_scan_summary, font_scan.getEntry()));
		}
		else if (key.equals("TITLE_TEXT_SIZE")) {
			// Only the lower bound and the number format are checked here, because the input
			// filter already blocks values above the maximum while typing; e.g. a value below
			// TITLE_TEXT_SIZE_MIN, or one too long to parse as an int, returns false.
			String titleTextSize_new = (String) newValue;
			if (titleTextSize_new.equals("")) return false;
			try {
				if (Integer.parseInt(titleTextSize_new) < TITLE_TEXT_SIZE_MIN) return false;
			}
			catch (Exception e) {
				return false;
			}
			String titleTextSize = title_text_size.getText();
			if (!titleTextSize_new.equals(titleTextSize)) {
				title_text_size.setSummary(titleTextSize_new);
			}
		}
		else if (key.equals("TEXT_SIZE")) {
			String textSize_new = (String) newValue;
			if (textSize_new.equals("")) return false;
			try {
				if (Integer.parseInt(textSize_new) < TEXT_SIZE_MIN) return false;
			}
			catch (Exception e) {
				return false;
			}
			String textSize = text_size.getText();
			if (!textSize_new.equals(textSize)) {
				text_size.setSummary(textSize_new);
			}
		}
		else if (key.equals("TEXT_LINE_SPACE")) {
			String lineSpace_new = (String) newValue;
			if (lineSpace_new.equals("")) return false;
			// The summary is rewritten only when the text actually changed.
			String lineSpace = line_space.getText();
			if (!lineSpace.equals(lineSpace_new)) {
				line_space.setSummary(lineSpace_new);
			}
		}
		else if (key.equals("LN_EDIT")) {
			ln_edit.setValue((String) newValue);
			ln_edit.setSummary(ln_edit.getEntry());
		}
		else if (key.equals("BUTTON_LIGHT")) {
			if (((Boolean) newValue).booleanValue()) {
				button_light.setSummary(R.string.button_light_summary_hide);
			}
			else {
				button_light.setSummary(R.string.button_light_summary_view);
			}
		}
		else if (key.equals("SOUND_EFFECT")) {
			if (((Boolean) newValue).booleanValue()) {
				sound_effect.setSummary(R.string.sound_effect_summary_y);
			}
			else {
				sound_effect.setSummary(R.string.sound_effect_summary_n);
			}
		}
		else if (key.equals("KEEP_SCREEN")) {
			if (((Boolean) newValue).booleanValue()) {
				keep_screen.setSummary(R.string.keep_screen_summary_on);
			}
			else {
				keep_screen.setSummary(R.string.keep_screen_summary_off);
			}
		}
		else if (key.equals("TITLE_BAR")) {
			if (((Boolean) newValue).booleanValue()) {
				title_bar.setSummary(R.string.title_bar_summary_view);
			}
			else {
				title_bar.setSummary(R.string.title_bar_summary_hide);
			}
		}
		else if (key.equals("FULL_SCREEN")) {
			if (((Boolean) newValue).booleanValue()) {
				full_screen.setSummary(R.string.full_screen_summary_full);
			}
			else {
				full_screen.setSummary(R.string.full_screen_summary_normal);
			}
		}
		else if (key.equals("ALERT_EXIT")) {
			if (((Boolean) newValue).booleanValue()) {
				alert_exit.setSummary(R.string.alert_exit_summary_y);
			}
			else {
				alert_exit.setSummary(R.string.alert_exit_summary_n);
			}
		}
		else if (key.equals("PAGING_PROXIMITY")) {
			if (((Boolean) newValue).booleanValue()) {
				paging_proximity.setSummary(R.string.paging_proximity_summary_y);
			}
			else {
				paging_proximity.setSummary(R.string.paging_proximity_summary_n);
			}
		}
		else if (key.equals("FIX_BOTTOM_PAGE")) {
			// Fix-last-page is enabled only while fix-bottom-page is on.
			if (((Boolean) newValue).booleanValue()) {
				fix_last_page.setEnabled(true);
			}
			else {
				fix_last_page.setEnabled(false);
			}
		}
		else if (key.equals("BUTTON_VOLUMN_UD")) {
			button_volumn_ud.setValue((String) newValue);
			button_volumn_ud.setSummary(button_volumn_ud.getEntry());
		}
		else if (key.equals("BUTTON_VOLUMN")) {
			button_volumn.setValue((String) newValue);
			button_volumn.setSummary(button_volumn.getEntry());
		}
		else if (key.equals("MENU_LONGCLICK")) {
			menu_longclick.setValue((String) newValue);
			menu_longclick.setSummary(menu_longclick.getEntry());
		}
		else if (key.equals("BACK_LONGCLICK")) {
			back_longclick.setValue((String) newValue);
			back_longclick.setSummary(back_longclick.getEntry());
		}
		else if (key.equals("TOUCH_LONGCLICK")) {
			touch_longclick.setValue((String) newValue);
			touch_longclick.setSummary(touch_longclick.getEntry());
		}
		else if (key.equals("PAGING_MODE")) {
			paging_mode.setValue((String) newValue);
			paging_mode.setSummary(paging_mode.getEntry());
		}
		else if (key.equals("BUTTON_VOLUMN_MODE")) {
			button_volumn_mode.setValue((String) newValue);
			button_volumn_mode.setSummary(button_volumn_mode.getEntry());
		}
		else if (key.equals("PAGING_KEEP_LINE")) {
			paging_keep_line.setValue((String) newValue);
			paging_keep_line.setSummary(paging_keep_line.getEntry());
		}
		else if (key.equals("WINDOW_MODE")) {
			window_mode.setValue((String) newValue);
			window_mode.setSummary(window_mode.getEntry());
		}
		else if (key.equals("TITLE_BAR_BG")) {
			title_bar_bg.setValue((String) newValue);
			title_bar_bg.setSummary(title_bar_bg.getEntry());
		}
		else if (key.equals("TIME_FORMAT")) {
			time_format.setValue((String) newValue);
			time_format.setSummary(time_format.getEntry().toString().replace("\n", " "));
		}
		else if (key.equals("AUTO_EXIT")) {
			auto_exit.setValue((String) newValue);
			if (auto_exit.getValue().equals("0")) {
				auto_exit.setSummary(auto_exit.getEntry());
			}
			else {
				auto_exit.setSummary(getString(R.string.auto_exit_summary, auto_exit.getEntry()));
			}
		}
		else if (key.equals("LOCK_USED")) {
			// Turning the lock on starts the password screen. The checkbox is saved as checked
			// right away, and onActivityResult unchecks it again if no password comes back.
			// Turning the lock off disables the dependent options and deletes the stored password
			// hash.
			if (((Boolean) newValue).booleanValue()) {
				Intent intent = new Intent(this, LockActivity2.class);
				startActivityForResult(intent, REQUEST_LOCK);
			}
			else {
				change_passwd.setEnabled(false);
				lock_screen_on.setEnabled(false);
				settings.edit().remove("LOCK_PASSWD").commit();
			}
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		font_scan.close();
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onPreferenceClick(Preference pref) {
		final String key = pref.getKey();
		if ("SCROLL_SETTING".equals(key)) {
			// The dialog and its listeners are built once; later clicks reuse them and only
			// refresh the values set after this block.
			if (scrollDialog == null) {
				scrollDialog = new Dialog(this);
				scrollDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				scrollDialog.setContentView(R.layout.scroll);
				
		        if (file_open_dark && screenBright <= 1) {
		    		try {
		    			scrollDialog.getWindow().getDecorView().setBackgroundResource(android.R.drawable.screen_background_dark);
		    		}
		    		catch (Throwable t) {}
		        }

				spMode = (Spinner) scrollDialog.findViewById(R.id.spMode);
				etPixel = (EditText) scrollDialog.findViewById(R.id.etPixel);
				etPixel.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				sbSpeed = (SeekBar) scrollDialog.findViewById(R.id.sbSpeed);
				etSpeed = (EditText) scrollDialog.findViewById(R.id.etSpeed);
				etSpeed.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				tvSpeed2 = (TextView) scrollDialog.findViewById(R.id.tvSpeed2);
				tvSpeedSec = (TextView) scrollDialog.findViewById(R.id.tvSpeedSec);
				chAsk = (CheckBox) scrollDialog.findViewById(R.id.chAsk);
				final Button btScroll = (Button) scrollDialog.findViewById(R.id.btScroll);
				
				WindowManager.LayoutParams lp = scrollDialog.getWindow().getAttributes();
				lp.width = (isHoneycomb) ? 480 : WindowManager.LayoutParams.FILL_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				scrollDialog.getWindow().setAttributes(lp);
				
				// Puts the cursor after the speed text each time the dialog appears.
				scrollDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						etSpeed.setSelection(etSpeed.getText().length());
					}
				});

				// Accepts only single typed characters, which blocks pasting several at once, and
				// blocks any result outside 1..9; e.g. typing "2" after "1" gives "12" and is
				// dropped. An empty result does not parse and is allowed.
				etPixel.setFilters(new InputFilter[] {
					new InputFilter() {
						@Override
						public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
							if (source.length() > 1) {		// 붙여넣기
								return "";
							}
							StringBuilder sb = new StringBuilder(dest.toString());
							sb.replace(dstart, dend, source.subSequence(start, end).toString());
							try {
								int sroll_pixel = Integer.parseInt(sb.toString());
								if (sroll_pixel < 1 || sroll_pixel > 9) {
									return "";
								}
							}
							catch (NumberFormatException e) {}
							return null;
						}
					}
				});
				// Blocks edits whose resulting number would exceed SCROLL_SPEED_MAX.
				etSpeed.setFilters(new InputFilter[] {
					new InputFilter() {
						@Override
						public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
							StringBuilder sb = new StringBuilder(dest.toString());
							sb.replace(dstart, dend, source.subSequence(start, end).toString());
							try {
								if (Integer.parseInt(sb.toString()) > SCROLL_SPEED_MAX) {
									return "";
								}
							}
							catch (NumberFormatException e) {}
							return null;
						}
					}
				});
				// Keeps the seek bar in step with the typed speed. Empty text gives progress 0,
				// speed N gives progress N-1 (a 0 becomes -1, which the seek bar clamps to 0), and
				// values over the maximum or ones too long to parse pin the bar at 99, its
				// maximum.
				etSpeed.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence source, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence source, int start, int before, int count) {
						String str = source.toString();
						if (str.equals("")) {
							sbSpeed.setProgress(0);
						}
						else {
							try {
								int speed = Integer.parseInt(str);
								if (speed > SCROLL_SPEED_MAX) {
									sbSpeed.setProgress(99);
								}
								else {
									sbSpeed.setProgress(speed - 1);
								}
							}
							catch (NumberFormatException e) {
								sbSpeed.setProgress(99);
							}
						}
						setSpeedSec();
					}

					@Override
					public void afterTextChanged(Editable source) {}
				});
				// DONE saves the settings through the scroll button; other actions are consumed.
				etSpeed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							btScroll.performClick();
							return false;
						}
						return true;
					}
				});
				// Only user drags update the text. setProgress calls from the text watcher arrive
				// with fromUser false, which keeps the two listeners from setting each other off
				// in a loop.
				sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							setSpeed(progress);
							setSpeedSec();
						}
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
				});

				ArrayAdapter<CharSequence> adapter = 
					ArrayAdapter.createFromResource(this, R.array.scroll_mode, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spMode.setAdapter(adapter);
				spMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						setSpeedSec();
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});

				btScroll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The spinner position is stored as the scroll mode, so
						// R.array.scroll_mode must list its items in the order of the
						// SCROLL_MODE_* values that setSpeedSec switches on.
						scroll_mode = spMode.getSelectedItemPosition();
						try {
							// An empty or unparsable pixel field keeps the previous scroll_pixel.
							scroll_pixel = Integer.parseInt(etPixel.getText().toString());
						}
						catch (Exception e) {}
						// Speed comes from the seek bar rather than the text, so the stored speed
						// stays within 1..100.
						scroll_speed = sbSpeed.getProgress() + 1;
						scroll_no_ask = chAsk.isChecked();
						SharedPreferences.Editor edit = settings.edit();
						edit.putInt("SCROLL_MODE", scroll_mode);
						edit.putInt("SCROLL_PIXEL", scroll_pixel);
						edit.putInt("SCROLL_SPEED", scroll_speed);
						edit.putBoolean("SCROLL_NO_ASK", scroll_no_ask);
						edit.commit();
						imm.hideSoftInputFromWindow(etSpeed.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
						scrollDialog.cancel();
					}
				});
			}
			// Refills the dialog from the current fields each time it opens, so closing it without
			// saving discards the edits.
			chAsk.setChecked(scroll_no_ask);
			spMode.setSelection(scroll_mode);
			etPixel.setText(String.valueOf(scroll_pixel));
			// Progress 0..99 maps to speed 1..100, and the secondary progress marks the saved
			// speed while the user drags.
			sbSpeed.setMax(99);
			sbSpeed.setSecondaryProgress(scroll_speed - 1);
			sbSpeed.setProgress(scroll_speed - 1);
			etSpeed.setText(String.valueOf(scroll_speed));
			tvSpeed2.setText(String.format(" / %d", scroll_speed));
			// Same per-mode value as setSpeedSec, computed here from the saved speed instead of
			// the bar.
			switch (scroll_mode) {
			case SCROLL_MODE_PAGE:
				tvSpeedSec.setText(String.format("%d", SCROLL_SPEED_MAX - scroll_speed + 1));
				break;
			case SCROLL_MODE_LINE:
				tvSpeedSec.setText(String.format("%.2f", (float) ((SCROLL_SPEED_MAX - scroll_speed + 1) * 150) / 1000.0f));
				break;
			case SCROLL_MODE_PIXEL:
				tvSpeedSec.setText(String.format("%.3f", (float) ((SCROLL_SPEED_MAX - scroll_speed + 1) * 5) / 1000.0f));
				break;
			}
			scrollDialog.show();
		}
		else if ("CLEAR_CACHE".equals(key)) {
			// Deletes the direct entries of the cache directory from last to first; File.delete
			// removes files, and directories only when they are empty.
			File files[] = getCacheDir().listFiles();
			if (files != null) {
				for (int i = files.length - 1; i >= 0; i--) {
					files[i].delete();
				}
			}
	        // The summary is set to zero without scanning the directory again.
	        clear_cache.setSummary(getString(R.string.clear_cache_summary, "0.00B"));
		}
		else if ("SETTING_BACKUP".equals(key)) {
	        AlertDialog.Builder backupDialog = new AlertDialog.Builder(this);
	        backupDialog.setIcon(android.R.drawable.ic_dialog_alert);
	        backupDialog.setTitle(R.string.setting_backup_title);
	        backupDialog.setMessage(R.string.setting_backup_message);
	        backupDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	            @SuppressWarnings("unchecked")
				public void onClick(DialogInterface dialog, int whichButton) {
	            	ObjectOutputStream oos = null;
	            	try {
	            		// Starts from all default-store values and adds five keys from the private
	            		// store, so one file carries both; restore splits them back out by the
	            		// same key names.
	            		Map settingsMap = settings.getAll();
	            		SharedPreferences pref = getSharedPreferences("TekViewActivity", Activity.MODE_PRIVATE);
	            		Map prefMap = pref.getAll();
	        			// Only keys present in the private store are copied, so a missing key is
	        			// left out rather than stored as null.
	        			if (prefMap.get("SCREEN_BRIGHT") != null) {
	        				settingsMap.put("SCREEN_BRIGHT", prefMap.get("SCREEN_BRIGHT"));
	        			}
	        			if (prefMap.get("TEXT_BGCOLOR") != null) {
	        				settingsMap.put("TEXT_BGCOLOR", prefMap.get("TEXT_BGCOLOR"));
	        			}
	        			if (prefMap.get("TEXT_COLOR") != null) {
	        				settingsMap.put("TEXT_COLOR", prefMap.get("TEXT_COLOR"));
	        			}
	            		if (prefMap.get("BGIMAGE_PATH") != null) {
	            			settingsMap.put("BGIMAGE_PATH", prefMap.get("BGIMAGE_PATH"));
	            		}
	            		if (prefMap.get("OREIANTATION") != null) {
	            			settingsMap.put("OREIANTATION", prefMap.get("OREIANTATION"));
	            		}
	        			
	            		// BACKUP_DIR is created if missing, and each backup overwrites the single
	            		// file "backup".
	            		File backup = new File(BACKUP_DIR, "backup");
			            File backupDir = backup.getParentFile();
			            if (!backupDir.exists()) backupDir.mkdirs();
	            		oos = new ObjectOutputStream(new FileOutputStream(backup));
	            		oos.writeObject(settingsMap);
	            		oos.flush();
	                    // The summary shows the new file's modification time, and restore becomes
	                    // available.
	                    setting_backup.setSummary(getString(R.string.setting_backup_summary, getBackupTime(backup)));
						setting_restore.setEnabled(true);
		            	Toast toast = Toast.makeText(SettingsActivity.this, R.string.setting_backup_complete, Toast.LENGTH_SHORT);
		            	toast.setGravity(Gravity.CENTER, 0, 0);
		            	toast.show();
	            	}
	            	catch (Exception e) {
		            	// Any failure while building or writing the map shows the exception text
		            	// in a long toast.
		            	Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.setting_backup_fail, e.toString()), Toast.LENGTH_LONG);
		            	toast.setGravity(Gravity.CENTER, 0, 0);
		            	toast.show();
	            		e.printStackTrace();
	            	}
	            	finally {
	            		if (oos != null) {
		            		try {
		            			oos.close();
		            		}
		            		catch (Exception e) {}
	            		}
	            	}
	            }
	        });
	        backupDialog.setNegativeButton(R.string.cancel, null);
	        backupDialog.show();
		}
		else if ("SETTING_RESTORE".equals(key)) {
	        AlertDialog.Builder restoreDialog = new AlertDialog.Builder(this);
	        restoreDialog.setIcon(android.R.drawable.ic_dialog_alert);
	        restoreDialog.setTitle(R.string.setting_restore_title);
	        restoreDialog.setMessage(R.string.setting_restore_message);
	        restoreDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	            @SuppressWarnings("unchecked")
				public void onClick(DialogInterface dialog, int whichButton) {
	            	ObjectInputStream ois = null;
	            	try {
	            		Map settingsMap;
		            	File backup = new File(BACKUP_DIR, "backup");
		            	if (backup.exists()) {
		            		try {
		            			// Reads through a resolveClass override, so only classes that
		            			// isBackupClass accepts are loaded while deserialising. A stream
		            			// naming any other class fails with InvalidClassException and ends
		            			// in the failure toast.
		            			ois = new ObjectInputStream(new FileInputStream(backup)) {
		            				@Override
		            				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		            					if (!isBackupClass(desc.getName())) {
		            						throw new InvalidClassException(desc.getName());
		            					}
		            					return super.resolveClass(desc);
		            				}
		            			};
		            			settingsMap = (Map) ois.readObject();
		            		}
		            		catch (Exception e) {
				            	Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.setting_restore_fail, e.toString()), Toast.LENGTH_LONG);
				            	toast.setGravity(Gravity.CENTER, 0, 0);
				            	toast.show();
			            		e.printStackTrace();
		            			return;
		            		}
		            		finally {
		            			if (ois != null) {
				            		try {
				            			ois.close();
				            		}
				            		catch (Exception e) {}
		            			}
		            		}
		            	}
		            	else {
			            	// Without a backup file the restore does nothing and shows no message.
			            	return;
		            	}
		            	
				        try {
		        			SharedPreferences prefs = getSharedPreferences("TekViewActivity", Activity.MODE_PRIVATE);
		        			SharedPreferences.Editor prefsEdit = prefs.edit();
		            		
		        			// DEFAULT_COLOR_USED is dropped from the restored data and written to
		        			// neither store.
		        			if (settingsMap.get("DEFAULT_COLOR_USED") != null) {
		        				settingsMap.remove("DEFAULT_COLOR_USED");
		        			}
		            		// Keys that backup took from the private store are written back there
		            		// and removed from the map, so the loop below does not also copy them
		            		// into the default store. The Integer casts expect those values to
		            		// have been saved as ints; a failing cast is caught by the outer
		            		// catch.
		            		if (settingsMap.get("SCREEN_BRIGHT") != null) {
		            			prefsEdit.putInt("SCREEN_BRIGHT", (Integer)settingsMap.get("SCREEN_BRIGHT"));
		            			settingsMap.remove("SCREEN_BRIGHT");
		            		}
		            		if (settingsMap.get("TEXT_BGCOLOR") != null) {
		            			prefsEdit.putInt("TEXT_BGCOLOR", (Integer)settingsMap.get("TEXT_BGCOLOR"));
		            			settingsMap.remove("TEXT_BGCOLOR");
		            		}
		            		if (settingsMap.get("TEXT_COLOR") != null) {
		            			prefsEdit.putInt("TEXT_COLOR", (Integer)settingsMap.get("TEXT_COLOR"));
		            			settingsMap.remove("TEXT_COLOR");
		            		}
		            		if (settingsMap.get("BGIMAGE_PATH") != null) {
		            			prefsEdit.putString("BGIMAGE_PATH", (String)settingsMap.get("BGIMAGE_PATH"));
		            			settingsMap.remove("BGIMAGE_PATH");
		            		}
		            		if (settingsMap.get("OREIANTATION") != null) {
		            			prefsEdit.putInt("OREIANTATION", (Integer)settingsMap.get("OREIANTATION"));
		            			settingsMap.remove("OREIANTATION");
		            		}
		    	            // The private store is committed before the default store, so if the
		    	            // loop below fails, these values are already restored.
		    	            prefsEdit.commit();
		    	            
		    	            // Each remaining entry is written with the putter for its boxed type.
		    	            // Entries go on top of the current values, so keys absent from the
		    	            // backup keep what they hold now.
		    	            SharedPreferences.Editor editor = settings.edit();
		    	            Iterator iter = settingsMap.entrySet().iterator();
		    	            while (iter.hasNext()) {
		    	            	Map.Entry entry = (Map.Entry)iter.next();
		    	            	String key = (String)entry.getKey();
		    	            	Object value = entry.getValue();
		    	            	if (value != null) {
		    	            		if (value instanceof Integer) {
		    	            			editor.putInt(key, (Integer)value);
		    	            		}
		    	            		else if (value instanceof Long) {
		    	            			editor.putLong(key, (Long)value);
		    	            		}
		    	            		else if (value instanceof Boolean) {
		    	            			editor.putBoolean(key, (Boolean)value);
		    	            		}
		    	            		else if (value instanceof String) {
		    	            			editor.putString(key, (String)value);
		    	            		}
		    	            		else if (value instanceof Float) {
		    	            			editor.putFloat(key, (Float)value);
		    	            		}
		    	            		else {
		    	            			// Other types take the String cast; a value that is not a
		    	            			// String makes the cast throw, and the outer catch reports
		    	            			// it with the failure toast.
		    	            			editor.putString(key, (String)value);
		    	            		}
		    	            	}
		    	            }
		    	            editor.commit();
		    	            
			            	Toast toast = Toast.makeText(SettingsActivity.this, R.string.setting_restore_complete, Toast.LENGTH_SHORT);
			            	toast.setGravity(Gravity.CENTER, 0, 0);
			            	toast.show();
				        }
				        catch (Exception e) {
			            	Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.setting_restore_fail, e.toString()), Toast.LENGTH_LONG);
			            	toast.setGravity(Gravity.CENTER, 0, 0);
			            	toast.show();
				        	e.printStackTrace();
		            		return;
				        }
	            	}
	            	finally {
	            		if (ois != null) {
		            		try {
		            			ois.close();
		            		}
		            		catch (Exception e) {}
	            		}
	            	}
	            }
	        });
	        restoreDialog.setNegativeButton(R.string.cancel, null);
	        restoreDialog.show();
		}
		else if ("SETTING_RESET".equals(key)) {
	        AlertDialog.Builder resetDialog = new AlertDialog.Builder(this);
	        resetDialog.setIcon(android.R.drawable.ic_dialog_alert);
	        resetDialog.setTitle(R.string.setting_reset_title);
	        resetDialog.setMessage(R.string.setting_reset_message);
	        resetDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	try {
	            		// Reset keeps the last opened file names and the offset from the private
	            		// store and sets USE_OK_ to true; every other key in both stores is
	            		// removed.
	            		SharedPreferences pref = getSharedPreferences("TekViewActivity", Activity.MODE_PRIVATE);
	            		String filename = pref.getString("FILENAME", "");
	    				String filename2 = pref.getString("FILENAME2", "");
	    				int offset = pref.getInt("OFFSET", 0);
	            		
	    				SharedPreferences.Editor prefEdit = pref.edit();
	    				// The kept values were read before this point. An editor's clear() is
	    				// applied before its puts when it commits, whatever the call order, which
	    				// is what lets the puts below survive.
	    				prefEdit.clear();
	    				prefEdit.putBoolean("USE_OK_", true);
	    				prefEdit.putString("FILENAME", filename);
	    				prefEdit.putString("FILENAME2", filename2);
	    				prefEdit.putInt("OFFSET", offset);
	    	            prefEdit.commit();
	    	            
	            		SharedPreferences.Editor editor = settings.edit();
	    	            editor.clear();
	    	            editor.commit();
		            	Toast toast = Toast.makeText(SettingsActivity.this, R.string.setting_reset_complete, Toast.LENGTH_SHORT);
		            	toast.setGravity(Gravity.CENTER, 0, 0);
		            	toast.show();
	            	}
	            	catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            }
	        });
	        resetDialog.setNegativeButton(R.string.cancel, null);
	        resetDialog.show();
		}
		else if ("OPEN_TYPE".equals(key)) {
            // The themed builder constructor exists from Honeycomb on; older versions fall back to
            // the default dialog theme.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    			askDialog = new AlertDialog.Builder(this).create();
	        }
	        else {
    			askDialog = new AlertDialog.Builder(this, R.style.ThemeAskDialog).create();
	        }
 			// setContentView comes after show() because an AlertDialog installs its own layout
 			// when it is first shown, which would replace a view set earlier.
 			askDialog.setCanceledOnTouchOutside(true);
 			askDialog.show();

			askDialog.setContentView(R.layout.open_type);
			
			Button btOK = (Button) askDialog.findViewById(R.id.btOK);
			btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RadioGroup rgOpenType = (RadioGroup) askDialog.findViewById(R.id.rgOpenType);
					CheckBox cbOpenNoAsk = (CheckBox) askDialog.findViewById(R.id.cbOpenNoAsk);
					SharedPreferences.Editor edit = settings.edit();
					edit.putBoolean("OPEN_NO_ASK", cbOpenNoAsk.isChecked());
		            // Any selection other than rdOpenLast stores OPEN_OTHER.
		            if (rgOpenType.getCheckedRadioButtonId() == R.id.rdOpenLast) {
		            	edit.putString("OPEN_TYPE", "OPEN_LAST");
		    			open_type.setSummary(R.string.open_type_last);
		            }
		            else {
		            	edit.putString("OPEN_TYPE", "OPEN_OTHER");
		    			open_type.setSummary(R.string.open_type_other);
		            }
					edit.commit();
					askDialog.dismiss();
				}
			});
			
			// The controls are filled after the OK listener is attached, which reads them only
			// when pressed. A new dialog is built on each click, so nothing carries over from an
			// earlier opening.
			boolean openAsk = settings.getBoolean("OPEN_NO_ASK", false);
			String openType = settings.getString("OPEN_TYPE", "OPEN_LAST");
			CheckBox cbOpenNoAsk = (CheckBox) askDialog.findViewById(R.id.cbOpenNoAsk);
			cbOpenNoAsk.setChecked(openAsk);
			if (openType.equals("OPEN_LAST")) {
				RadioButton rdOpenLast = (RadioButton) askDialog.findViewById(R.id.rdOpenLast);
				rdOpenLast.setChecked(true);
			}
			else {
				RadioButton rdOpenOther = (RadioButton) askDialog.findViewById(R.id.rdOpenOther);
				rdOpenOther.setChecked(true);
			}
		}
		else if ("MARGIN".equals(key)) {
			if (marginDialog == null) {
				marginDialog = new Dialog(this);
				marginDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				marginDialog.setContentView(R.layout.margin);
				
		        if (file_open_dark && screenBright <= 1) {
		    		try {
		    			marginDialog.getWindow().getDecorView().setBackgroundResource(android.R.drawable.screen_background_dark);
		    		}
		    		catch (Throwable t) {}
		        }
				
				// Each margin picker is limited to 0..MARGIN_RANGE and does not wrap past either
				// end.
				npMarginLeft = (NumberPicker) marginDialog.findViewById(R.id.npMarginLeft);
				npMarginTop = (NumberPicker) marginDialog.findViewById(R.id.npMarginTop);
				npMarginRight = (NumberPicker) marginDialog.findViewById(R.id.npMarginRight);
				npMarginBottom = (NumberPicker) marginDialog.findViewById(R.id.npMarginBottom);
				
				npMarginLeft.setRange(0, MARGIN_RANGE);
				npMarginTop.setRange(0, MARGIN_RANGE);
				npMarginRight.setRange(0, MARGIN_RANGE);
				npMarginBottom.setRange(0, MARGIN_RANGE);
				
				npMarginLeft.setWrapArround(false);
				npMarginTop.setWrapArround(false);
				npMarginRight.setWrapArround(false);
				npMarginBottom.setWrapArround(false);
				
				Button btMarginOk = (Button) marginDialog.findViewById(R.id.btMarginOk);
				Button btMarginCancel = (Button) marginDialog.findViewById(R.id.btMarginCancel);
				
				btMarginOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Margins are saved as strings, matching how onCreate parses them back.
						marginLeft = npMarginLeft.getCurrent();
						marginTop = npMarginTop.getCurrent();
						marginRight = npMarginRight.getCurrent();
						marginBottom = npMarginBottom.getCurrent();
						SharedPreferences.Editor edit = settings.edit();
						edit.putString("MARGIN_LEFT", String.valueOf(marginLeft));
						edit.putString("MARGIN_TOP", String.valueOf(marginTop));
						edit.putString("MARGIN_RIGHT", String.valueOf(marginRight));
						edit.putString("MARGIN_BOTTOM", String.valueOf(marginBottom));
						edit.commit();
						margin.setSummary(getString(R.string.margin_summary, marginLeft, marginTop, marginRight, marginBottom));
						marginDialog.cancel();
					}
				});
				
				btMarginCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						marginDialog.cancel();
					}
				});
			}
			
			// Pickers start from the last saved margins each time, so cancelling discards any
			// picker changes.
			npMarginLeft.setCurrent(marginLeft);
			npMarginTop.setCurrent(marginTop);
			npMarginRight.setCurrent(marginRight);
			npMarginBottom.setCurrent(marginBottom);

			marginDialog.show();
		}
		else if ("MENU_ORDER".equals(key)) {
			if (menuOrderDialog == null) {
				menuOrderDialog = new Dialog(this);
				menuOrderDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				menuOrderDialog.setContentView(R.layout.menu_order);
				
		        if (file_open_dark && screenBright <= 1) {
		    		try {
		    			menuOrderDialog.getWindow().getDecorView().setBackgroundResource(android.R.drawable.screen_background_dark);
		    		}
		    		catch (Throwable t) {}
		        }
				
				WindowManager.LayoutParams lp = menuOrderDialog.getWindow().getAttributes();
				lp.height = WindowManager.LayoutParams.FILL_PARENT;
				menuOrderDialog.getWindow().setAttributes(lp);

				// The adapter is built on menuOrderArray itself, so drop-driven remove and insert
				// calls reorder that list, and getView reads the same list.
				tlvMenuOrder = (TouchListView) menuOrderDialog.findViewById(R.id.tlvMenuOrder);
				menuOrderAdapter = new MenuOrderAdapter();
				tlvMenuOrder.setDropListener(new TouchListView.DropListener() {
					@Override
					public void drop(int from, int to) {
						String item = menuOrderAdapter.getItem(from);
						menuOrderAdapter.remove(item);
						menuOrderAdapter.insert(item, to);
					}
				});
				
				Button btChange = (Button) menuOrderDialog.findViewById(R.id.btChange);
				Button btReset = (Button) menuOrderDialog.findViewById(R.id.btReset);
				Button btCancel = (Button) menuOrderDialog.findViewById(R.id.btCancel);
				
				btChange.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Writes, for each menu in menuIcons insertion order, its current position
						// in the list, then substring(1) strips the leading comma. E.g. if the
						// first two menus were swapped, the result starts "1,0,2".
						StringBuilder sb = new StringBuilder();
						for (Iterator<String> i = menuIcons.keySet().iterator(); i.hasNext(); ) {
							String key = i.next();
							sb.append(",").append(getMenuOrder(key));
						}
						String menu_order_new = sb.substring(1);
						// The preference is written only when the order actually changed.
						if (!menu_order.equals(menu_order_new)) {
							menu_order = menu_order_new;
							settings.edit().putString("MENU_ORDER", menu_order).commit();
						}
						menuOrderDialog.cancel();
					}
				});
				
				btReset.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!menu_order.equals("0,1,2,3,4,5,6,7,8,9,10,11,12,13")) {
							menu_order = "0,1,2,3,4,5,6,7,8,9,10,11,12,13";
							settings.edit().putString("MENU_ORDER", menu_order).commit();
						}
						menuOrderDialog.cancel();
					}
				});
				
				btCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menuOrderDialog.cancel();
					}
				});
			}
			
			// Rebuilds the list from the saved order: the idx-th number is the slot for the idx-th
			// menu in menuIcons, so "1,0,2,..." puts the first menu in slot 1 and the second in
			// slot 0. The string needs at least as many numbers as menuIcons has keys, each a
			// valid slot and none repeated; otherwise a slot keeps a stale or null entry.
			String[] menus = menu_order.split(",");
			int idx = 0;
			for (Iterator<String> i = menuIcons.keySet().iterator(); i.hasNext(); ) {
				menuOrderArray.set(Utils.parseInt(menus[idx++]), i.next());
			}
			
			// Setting the adapter again redraws the list from the rebuilt array, so a drag made
			// before a cancel does not show up on the next opening.
			tlvMenuOrder.setAdapter(menuOrderAdapter);
			
			menuOrderDialog.show();
		}
		else if ("CHANGE_PASSWD".equals(key)) {
			Intent intent = new Intent(this, LockActivity2.class);
			startActivityForResult(intent, REQUEST_LOCK);
		}
		return false;
	}
	
	/**
	 * Handles the password screen started by LOCK_USED and CHANGE_PASSWD. No result data means no
	 * new password, and if none is stored either, the lock checkbox is turned back off. Otherwise
	 * the returned password is stored as its MD5 hash, and the dependent options are enabled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOCK) {
			if (data == null) {
				if (settings.getString("LOCK_PASSWD", null) == null) {
					lock_used.setChecked(false);
					change_passwd.setEnabled(false);
					lock_screen_on.setEnabled(false);
				}
				return;
			}
			String lock_passwd = data.getStringExtra("LOCK_PASSWD");
			settings.edit().putString("LOCK_PASSWD", Utils.getMD5Hash(lock_passwd)).commit();
			change_passwd.setEnabled(true);
			lock_screen_on.setEnabled(true);
		}
	}
	
	/**
	 * Returns the list position of menuName, or 0 when the name is not found.
	 */
	private int getMenuOrder(String menuName) {
		for (int i = 0; i < menuOrderAdapter.getCount(); i++) {
			if (menuName.equals(menuOrderAdapter.getItem(i))) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Progress 0..99 becomes speed text 1..100, with the cursor moved to the end.
	 */
	private void setSpeed(int progress) {
		etSpeed.setText(String.valueOf(progress + 1));
		etSpeed.setSelection(etSpeed.length());
	}
	
	/**
	 * Shows a value derived from the bar's speed for the selected mode, based on the count
	 * SCROLL_SPEED_MAX - speed + 1. Page mode shows the count itself, line mode the count times
	 * 150 divided by 1000 to two decimals, and pixel mode the count times 5 divided by 1000 to
	 * three decimals; e.g. a count of 10 shows "10", "1.50" or "0.050".
	 */
	private void setSpeedSec() {
		int scroll_speed = sbSpeed.getProgress() + 1;
		switch (spMode.getSelectedItemPosition()) {
		case SCROLL_MODE_PAGE:
			tvSpeedSec.setText(String.format("%d", SCROLL_SPEED_MAX - scroll_speed + 1));
			break;
		case SCROLL_MODE_LINE:
			tvSpeedSec.setText(String.format("%.2f", (float) ((SCROLL_SPEED_MAX - scroll_speed + 1) * 150) / 1000.0f));
			break;
		case SCROLL_MODE_PIXEL:
			tvSpeedSec.setText(String.format("%.3f", (float) ((SCROLL_SPEED_MAX - scroll_speed + 1) * 5) / 1000.0f));
			break;
		}
	}
	
	/**
	 * List adapter for the menu-order dialog; each row shows a menu label and its icon from
	 * menuIcons.
	 */
	class MenuOrderAdapter extends ArrayAdapter<String> {
		private MenuOrderAdapter() {
			super(SettingsActivity.this, R.layout.menu_order_item, menuOrderArray);
		}

		/**
		 * Reuses a recycled row view when one is given. The icon lookup unboxes the map value, so
		 * every list slot must hold a label that is a key in menuIcons.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.menu_order_item, parent, false);
			}
			String menuName = menuOrderArray.get(position);
			Integer menuIcon = menuIcons.get(menuName);
			TextView tvMenu = (TextView) view.findViewById(R.id.tvMenu);
			ImageView ivMenu = (ImageView) view.findViewById(R.id.ivMenu);
			tvMenu.setText(menuName);
			ivMenu.setImageResource(menuIcon);
			return view;
		}
	}

	/**
	 * Comma-separated slot numbers, one per menu in menuIcons insertion order; loaded in onCreate
	 * and rewritten by the menu-order dialog.
	 */
	private String menu_order;
	private int scroll_mode;
	/**
	 * Defaults used when the scroll keys are missing from the default store.
	 */
	private int scroll_pixel = 1;
	private int scroll_speed = 50;
	private boolean scroll_no_ask;

	private AlertDialog askDialog = null;
	private boolean isHoneycomb;
	/**
	 * Both dialogs start as null and are created on first use.
	 */
	private Dialog scrollDialog, menuOrderDialog = null;
	private EditText etPixel, etSpeed;
	private TextView tvSpeed2, tvSpeedSec;
	private SeekBar sbSpeed;
	private Spinner spMode;
	private CheckBox chAsk;
	private MenuOrderAdapter menuOrderAdapter = null;
	private TouchListView tlvMenuOrder;
	/**
	 * Maps each label to its icon; insertion order fixes each menu's index in the MENU_ORDER
	 * string.
	 */
	private Map<String, Integer> menuIcons = Collections.synchronizedMap(new LinkedHashMap<String, Integer>(MENU_COUNT));
	/**
	 * Display order of menu labels for the menu-order dialog; the constructor fills it with nulls
	 * so that slots can be set by index.
	 */
	private List<String> menuOrderArray = Collections.synchronizedList(new ArrayList<String>(MENU_COUNT));
	/**
	 * Created during construction, so tasks posted to it run on the thread that constructed the
	 * activity.
	 */
	private Handler mHandler = new Handler();
	
	private NumberPicker npMarginLeft, npMarginTop, npMarginRight, npMarginBottom;
	private Dialog marginDialog;
	/**
	 * Current margins, kept in step with the MARGIN_* keys and shown in the margin summary in
	 * left, top, right, bottom order.
	 */
	private int marginLeft = 0;
	private int marginRight = 0;
	private int marginTop = 0;
	private int marginBottom = 0;
}
