/*
 * Shows saved display themes in a grid and returns the tapped one to the calling activity as the
 * ThemeInfo extra with RESULT_OK. onCreate applies the brightness, full-screen and keep-screen-on
 * settings to this window, loads themes through ThemeDBAdapter and wires the grid and buttons. Add
 * snapshots the current preferences into a new theme, and a long press offers deleting one theme
 * or all. ThemeAdapter draws each theme as a styled preview, decoding background images on
 * BgImageThread and caching them by theme id in bgArray. onDestroy closes the database and
 * recycles the cached bitmaps.
 */
package com.pelnevex.tekview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class ThemeActivity extends Activity implements Constrants {
	private GridView gvTheme;
	/**
	 * Holds the current rows from ThemeDBAdapter and is replaced or cleared after each add or
	 * delete; ThemeAdapter reads it for count and items, so notifyDataSetChanged must follow every
	 * change.
	 */
	private List<ThemeInfo> themes;
	private ThemeDBAdapter themeDBAdapter;
	private ThemeAdapter themeAdapter;
	/**
	 * Caches decoded backgrounds by theme id, read and written only on the UI thread; entries are
	 * dropped on delete and their bitmaps recycled in onDestroy.
	 */
	private SparseArray<BitmapDrawable> bgArray = new SparseArray<BitmapDrawable>();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before content is added, otherwise Android throws, so it
		// comes ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme);

		// Two stores are read: the activity-named preferences hold brightness and colours, and the
		// default preferences hold the user settings.
		final SharedPreferences preferences = getSharedPreferences("TekViewActivity", Context.MODE_PRIVATE);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		int screenBright = preferences.getInt("SCREEN_BRIGHT", DEFAULT_SCREEN_BRIGHT);
		boolean use_system_brightness = settings.getBoolean("USE_SYSTEM_BRIGHTNESS", false);
		boolean file_open_dark = settings.getBoolean("FILE_OPEN_DARK", false);

		// The dark window background is used only when dark file opening is on and brightness is 1
		// percent or lower; any failure setting it is ignored.
		if (file_open_dark && screenBright <= 1) {
			try {
				getWindow().getDecorView().setBackgroundResource(android.R.drawable.screen_background_dark);
			} catch (Throwable e) {
			}
		}

		WindowManager.LayoutParams params = getWindow().getAttributes();

		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;

		if (!use_system_brightness) {
			// SCREEN_BRIGHT is a percentage mapped to the window's 0 to 1 brightness with a floor
			// of 0.01: 50 gives 0.5, and 0 gives 0.01. When system brightness is chosen, the field
			// is left untouched.
			float bright = (float) screenBright / 100;

			if (bright < 0.01f) bright = 0.01f;

			params.screenBrightness = bright;
		}

		getWindow().setAttributes(params);

		boolean full_screen = settings.getBoolean("FULL_SCREEN", false);
		boolean keep_screen = settings.getBoolean("KEEP_SCREEN", true);

		if (full_screen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (keep_screen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		themeDBAdapter = ThemeDBAdapter.open(this);
		themes = themeDBAdapter.fetchThemes();
		themeAdapter = new ThemeAdapter();

		gvTheme = (GridView) findViewById(R.id.gvTheme);
		gvTheme.setAdapter(themeAdapter);
		gvTheme.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Hands the tapped theme back in the result Intent under the key ThemeInfo and
				// closes the grid.
				ThemeInfo info = themeAdapter.getItem(position);

				Intent intent = new Intent();
				intent.putExtra("ThemeInfo", info);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		gvTheme.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				ThemeInfo themeInfo = themeAdapter.getItem(position);
				// The id is captured as final so the menu callbacks act on the theme that was
				// long-pressed.
				final int _id = themeInfo.get_id();

				AlertDialog.Builder themeMenu = new AlertDialog.Builder(ThemeActivity.this);
				themeMenu.setItems(getResources().getStringArray(R.array.theme_menu),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Menu index 0 deletes this theme, refetches the list and drops
								// its cached drawable; index 1 asks for confirmation before
								// deleting all. The order must match the theme_menu string array.
								switch (which) {
									case 0:
										themeDBAdapter.deleteTheme(_id);
										themes = themeDBAdapter.fetchThemes();
										bgArray.remove(_id);
										themeAdapter.notifyDataSetChanged();
										break;
									case 1:
										AlertDialog.Builder deleteAllTheme = new AlertDialog.Builder(ThemeActivity.this);
										deleteAllTheme.setIcon(android.R.drawable.ic_dialog_alert);
										deleteAllTheme.setTitle(R.string.theme_delete_title);
										deleteAllTheme.setMessage(R.string.theme_delete_all_message);
										deleteAllTheme.setPositiveButton(R.string.button_yes,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int whichButton) {
														themeDBAdapter.deleteAllThemes();
														// Since every row is gone, the list is emptied in
														// place instead of refetched, and the drawable cache
														// is emptied the same way.
														themes.clear();
														bgArray.clear();
														themeAdapter.notifyDataSetChanged();
													}
												});
										// A null listener only dismisses the dialog.
										deleteAllTheme.setNegativeButton(R.string.button_no, null);
										deleteAllTheme.show();
										break;
								}
							}
						});

				AlertDialog menuDialog = themeMenu.create();
				menuDialog.setCanceledOnTouchOutside(true);
				menuDialog.show();

				// Returning true consumes the long press, so onItemClick does not also fire and
				// finish the activity.
				return true;
			}
		});

		Button btClose = (Button) findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btAdd = (Button) findViewById(R.id.btAdd);
		btAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The default text size converts DEFAULT_TEXT_SIZE from sp to pixels using the
				// display's scaled density and truncates; for example, 10 sp at scaledDensity 2.0
				// gives 20. A stored TEXT_SIZE string overrides it, and text that will not parse
				// falls back to the default.
				int defaultTextSize = (int) TypedValue.
						applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE,
								getResources().getDisplayMetrics());
				int textSize;

				try {
					textSize = Integer.parseInt(settings.
							getString("TEXT_SIZE", String.valueOf(defaultTextSize)));
				} catch (NumberFormatException e) {
					textSize = defaultTextSize;
				}

				int lineSpace;

				try {
					// TEXT_LINE_SPACE is also stored as text; an empty or non-numeric value
					// becomes 0.
					lineSpace = Integer.parseInt(settings.
							getString("TEXT_LINE_SPACE", "0"));
				} catch (NumberFormatException e) {
					lineSpace = 0;
				}

				int textColor = preferences.getInt("TEXT_COLOR", DEFAULT_TEXT_COLOR);
				int textBgColor = preferences.getInt("TEXT_BGCOLOR", DEFAULT_TEXT_BGCOLOR);
				// This may be null when no background image was chosen, and getView then paints
				// the background colour.
				String bg_image = preferences.getString("BGIMAGE_PATH", null);
				int screenBright = preferences.
						getInt("SCREEN_BRIGHT", DEFAULT_SCREEN_BRIGHT);

				String font_face = settings.getString("FONT_FACE", "");
				String font_scan = settings.getString("FONT_SCAN", "");
				boolean full_screen = settings.getBoolean("FULL_SCREEN", false);
				boolean title_bar = settings.getBoolean("TITLE_BAR", true);
				int line_color = settings.getInt("LINE_COLOR", DEFAULT_LINE_COLOR);
				int line_type = settings.getInt("LINE_TYPE", LINE_TYPE_NO);
				int margin_left = Utils.parseInt(settings.getString("MARGIN_LEFT", "0"));
				int margin_right = Utils.parseInt(settings.getString("MARGIN_RIGHT", "0"));
				int margin_top = Utils.parseInt(settings.getString("MARGIN_TOP", "0"));
				int margin_bottom = Utils.parseInt(settings.getString("MARGIN_BOTTOM", "0"));
				boolean text_shadow = settings.getBoolean("TEXT_SHADOW", false);
				int textShadowColor = settings.getInt("TEXT_SHADOW_COLOR", DEFAULT_TEXT_SHADOW_COLOR);
				String title_bar_bg = settings.getString("TITLE_BAR_BG", DEFAULT_TITLE_BAR_BG);
				int titleColor = preferences.getInt("TITLE_COLOR", DEFAULT_TITLE_COLOR);
				int defaultTitleTextSize = (int) TypedValue.
						applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TITLE_TEXT_SIZE,
								getResources().getDisplayMetrics());
				int titleTextSize = Utils.parseInt(settings.
						getString("TITLE_TEXT_SIZE", String.valueOf(defaultTitleTextSize)));

				// Id 0 is passed for a theme not yet stored, and the margins go in the order left,
				// right, top, bottom. The booleans are stored as the strings true or false, which
				// getView reads back with Boolean.parseBoolean.
				ThemeInfo themeInfo = new ThemeInfo(0, textSize, lineSpace,
						textColor, textBgColor, bg_image, screenBright, font_face,
						font_scan, Boolean.toString(title_bar),
						Boolean.toString(full_screen), line_color, line_type,
						margin_left, margin_right, margin_top, margin_bottom,
						Boolean.toString(text_shadow), textShadowColor, title_bar_bg,
						titleColor, titleTextSize);

				if (themeDBAdapter.addTheme(themeInfo) > 0) {
					themes = themeDBAdapter.fetchThemes();
					themeAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (themeDBAdapter != null)
			themeDBAdapter.close();

		// Each cached drawable is detached from its view with setCallback(null) before its bitmap
		// is recycled; only drawables still in bgArray are covered.
		for (int i = 0; i < bgArray.size(); i++) {
			BitmapDrawable bgDrawable = bgArray.valueAt(i);
			bgDrawable.setCallback(null);

			// An image that could not be decoded leaves the drawable without a bitmap.
			if (bgDrawable.getBitmap() != null && !bgDrawable.getBitmap().isRecycled())
				bgDrawable.getBitmap().recycle();
		}

		// This only asks for a collection after the recycling; the runtime may ignore it.
		System.gc();
		super.onDestroy();
	}

	/**
	 * Decodes one theme's background file on a worker thread and passes the drawable to the UI
	 * thread, which caches it under the theme id and shows it if the row still belongs to that
	 * theme.
	 */
	@SuppressWarnings("deprecation")
	class BgImageThread extends Thread {
		private final String bg_image;
		private final int _id;
		private final TextView tv;
		private final ProgressBar pb;

		BgImageThread(String bg_image, int _id, TextView tv, ProgressBar pb) {
			this.bg_image = bg_image;
			this._id = _id;
			this.tv = tv;
			this.pb = pb;
		}

		@Override
		public void run() {
			// The path constructor decodes the file here, on the worker thread; if decoding fails,
			// the drawable has no bitmap, which onDestroy checks for.
			final BitmapDrawable bgDrawable = new BitmapDrawable(bg_image);

			bgDrawable.setDither(true);
			// FILL stretches the image over the whole preview instead of tiling or centring it.
			bgDrawable.setGravity(Gravity.FILL);

			// The cache is used on the UI thread only, and a row reused for another theme in the
			// meantime keeps that theme's background.
			tv.post(new Runnable() {
				@Override
				public void run() {
					bgArray.put(_id, bgDrawable);
					// The tag is a boxed Integer set in getView, so equals compares ids by value.
					// If a row moves from theme 3 to theme 7 before decoding finishes, the tag is
					// 7, so theme 3's drawable is only cached and the row's spinner is left as
					// getView set it.
					if (Integer.valueOf(_id).equals(tv.getTag())) {
						tv.setBackgroundDrawable(bgDrawable);
						pb.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	class ThemeAdapter extends BaseAdapter {
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a given convertView is reused, so the properties below are set
			// again for the current theme.
			View v = convertView;
			ThemeTextView tv;

			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.theme_item, parent, false);
				tv = (ThemeTextView) v.findViewById(R.id.tv);
			} else {
				tv = (ThemeTextView) v.findViewById(R.id.tv);
			}

			ProgressBar pb = (ProgressBar) v.findViewById(R.id.pb);
			// The spinner is hidden first because a recycled row may still show it from an earlier
			// theme; it is shown again only when a decode starts.
			pb.setVisibility(View.GONE);

			ThemeInfo info = themes.get(position);

			int _id = info.get_id();
			// The tag records which theme this row now shows, and BgImageThread checks it before
			// applying a late image.
			tv.setTag(_id);
			String bg_image = info.getBg_image();
			String font_face = info.getFont_face();
			String font_scan = info.getFont_scan();
			boolean text_shadow = Boolean.parseBoolean(info.getText_shadow());
			int shadow_color = info.getShadow_color();

			// Full screen and title bar print as O for on and X for off; margins print in left,
			// top, right, bottom order.
			String text = getString(R.string.theme_info,
					Boolean.parseBoolean(info.getFull_screen()) ? "O" : "X",
					Boolean.parseBoolean(info.getTitle_bar()) ? "O" : "X",
					info.getBright(),
					info.getText_size(),
					info.getLine_height(),
					info.getMargin_left() + ", " + info.getMargin_top() + ", "
							+ info.getMargin_right() + ", " + info.getMargin_bottom());

			tv.setLineColor(info.getLine_color());
			tv.setLineType(info.getLine_type());
			tv.setText(text);
			tv.setTextColor(info.getText_color());

			// A zero radius removes the shadow, which a recycled row may still carry.
			if (text_shadow)
				tv.setShadowLayer(2.0f, 1.0f, 1.0f, shadow_color);
			else
				tv.setShadowLayer(0.0f, 0.0f, 0.0f, shadow_color);

			// A null or empty path, or a file that no longer exists, falls back to the plain
			// background colour. A cached drawable is reused without decoding again.
			if (bg_image != null && !bg_image.equals("")) {
				File bgFile = new File(bg_image);

				if (!bgFile.exists()) {
					tv.setBackgroundColor(info.getBg_color());
				} else {
					BitmapDrawable bgDrawable = bgArray.get(_id);
					if (bgDrawable == null) {
						// Decode the background image off the UI thread
						pb.setVisibility(View.VISIBLE);
						new BgImageThread(bg_image, _id, tv, pb).start();
					} else {
						tv.setBackgroundDrawable(bgDrawable);
					}
				}
			} else {
				tv.setBackgroundColor(info.getBg_color());
			}

			if (!font_face.equals("")) {
				Typeface typeface;

				// font_face takes priority over font_scan. These three names map to built-in
				// typefaces; any other value is treated as a font file path, and a failed load
				// falls back to the default normal typeface.
				if (font_face.equals("/monospace.ttf"))
					typeface = Typeface.MONOSPACE;
				else if (font_face.equals("/sans-serif.ttf"))
					typeface = Typeface.SANS_SERIF;
				else if (font_face.equals("/serif.ttf"))
					typeface = Typeface.SERIF;
				else {
					try {
						typeface = Typeface.createFromFile(font_face);
					} catch (Exception e) {
						typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
					}
				}

				tv.setTypeface(typeface);
			} else if (!font_scan.equals("")) {
				// font_scan holds "<package name>\t<asset path>"
				String[] fontInfo = font_scan.split("\t");
				String pkgName = fontInfo[0];
				String fontPath = fontInfo[1];
				Typeface typeface;

				try {
					// The font is read from the assets of the installed package named in
					// font_scan, so if that package is missing the call fails and the default
					// typeface is used.
					typeface = Typeface.createFromAsset(
							getPackageManager().
									getResourcesForApplication(pkgName).
									getAssets(),
							fontPath);
				} catch (Exception e) {
					typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
				}

				tv.setTypeface(typeface);
			}

			return v;
		}

		@Override
		public final int getCount() {
			return themes.size();
		}

		@Override
		public final ThemeInfo getItem(int position) {
			return themes.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// The row position serves as the id, so ids do not stay tied to a theme across
			// reloads.
			return position;
		}
	}
}
