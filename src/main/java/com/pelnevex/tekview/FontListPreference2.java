/*
 * Lets the user pick a display font from TrueType files stored in other installed apps' assets,
 * with the built-in default always offered first. The list comes from a font database shared by
 * all instances. A scan button inside the picker walks every installed package on a background
 * thread and refills that database. A weakly-referenced handler carries progress back to the scan
 * dialog. When the scan dialog closes, the list is reloaded from the database. The chosen value is
 * stored as the package name and asset path joined by a tab, or an empty string for the default.
 */
package com.pelnevex.tekview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevex.tekview.ttf.TTFNameParser;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class FontListPreference2 extends ListPreference implements Constrants {
	/**
	 * True only on API levels HONEYCOMB through HONEYCOMB_MR2; the scan dialog then gets a fixed
	 * width instead of MATCH_PARENT.
	 */
	private boolean isHoneycomb = false;
	private List<Font> fontList;
	private PackageManager pm;
	/**
	 * Written by the scan dialog's dismiss and cancel listeners on the UI thread and read by the
	 * scanner thread; the scanner checks it before each package and each file.
	 */
	private boolean isCancelScan = false;
	private TTFNameParser parser;
	private FontAdapter fontAdapter;
	/**
	 * Static, so every instance shares one database connection; close() nulls it and setFontList()
	 * reopens it on demand.
	 */
	private static FontDBAdapter fontDBAdapter = null;

	/**
	 * Index into fontList, where 0 is the default font. It is kept across dialog openings and is
	 * changed only by a matching stored value or a click.
	 */
	private int mClickedDialogEntryIndex = 0;
	
	public FontListPreference2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Any failure here is shown as a centered long toast with the stack trace instead of being
		// thrown from the constructor.
		try {
			pm = context.getPackageManager();
			isHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2;

			fontDBAdapter = FontDBAdapter.open(context);

			// Windows language IDs of the TTF name table: Korean or English (US)
			if ("ko".equalsIgnoreCase(context.getResources().getConfiguration().locale.getLanguage())) {
				parser = new TTFNameParser(1042);
			} else {
				parser = new TTFNameParser(1033);
			}
		} catch (Throwable e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println(e.toString());
			e.printStackTrace(pw);
			Toast t = Toast.makeText(context, sw.toString(), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	}

	public FontListPreference2(Context context) {
		this(context, null);
	}

	public void close() {
		try {
			if (fontDBAdapter != null) {
				fontDBAdapter.close();
				fontDBAdapter = null;
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Rebuilds fontList from the database and puts the default entry at index 0, so the list is
	 * never empty after this call. The entry arrays are set empty because the dialog uses
	 * FontAdapter, not ListPreference's own arrays.
	 */
	private void setFontList() {
		if (fontDBAdapter == null) {
			fontDBAdapter = FontDBAdapter.open(getContext());
		}

		fontList = fontDBAdapter.fetchFonts();
		
		// The title count is taken before the default entry is added, so it counts scanned fonts
		// only; with 1234 fonts the %,d format gives "(1,234)".
		if (getDialog()!=null){
			String title =  String.format(Locale.KOREA, "%s(%,d)", getContext().getString(R.string.font_scan_title), fontList.size());
			
			getDialog().setTitle(title);
		}

		Font defFont = new Font();
		defFont.setFontName(getContext().getString(R.string.font_face_default));
		fontList.add(0, defFont);
		
		setEntries(new CharSequence[0]);
		setEntryValues(new CharSequence[0]);
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
	}

	@Override
	public void setEntryValues(CharSequence[] entryValues) {
		super.setEntryValues(entryValues);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		setFontList();
		
		// fontList already holds the default entry here, so subtracting 1 gives the same
		// scanned-font count as in setFontList().
		String title =  String.format(Locale.KOREA, "%s(%,d)", getContext().getString(R.string.font_scan_title), fontList.size()-1);
		builder.setTitle(title);
		
		fontAdapter = new FontAdapter(getContext());
		builder.setAdapter(fontAdapter, null);
		
		// Finds the stored value by rebuilding each font's "package TAB path" key. If nothing
		// matches, the previous index is kept.
		if (getValue()!=null && ! getValue().equals("")){
			for (int i=0;i < fontList.size(); i++){
				Font font = fontList.get(i);
				if (getValue().equals(font.getPkgName() + "\t" + font.getFontPath())){
					mClickedDialogEntryIndex = i;
					break;
				}
			}
		}

		builder.setSingleChoiceItems(fontAdapter, mClickedDialogEntryIndex,
				new DialogInterface.OnClickListener() {

					// Reporting a positive click records a positive result, so dismissing the
					// dialog calls onDialogClosed(true) and stores the tapped font.
					public void onClick(DialogInterface dialog, int which) {
						mClickedDialogEntryIndex = which;
						FontListPreference2.this.onClick(dialog,
								DialogInterface.BUTTON_POSITIVE);
						
						dialog.dismiss();
					}
				});

		// 글꼴 검색을 제외하고 버튼은 생성하지 않음..ㅠㅠ
		builder.setPositiveButton(R.string.font_scan_button, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// A default font has no app name, so it is stored as an empty string. Any other font is
		// stored as package and asset path joined by a tab.
		if (positiveResult && mClickedDialogEntryIndex >= 0
				&& fontList.size() != 0) {
			Font font = fontList.get(mClickedDialogEntryIndex);
			String value = font.getAppName() == null ? ""
					: font.getPkgName() + "\t" + font.getFontPath();

			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// Replacing the button's own click listener keeps the font list dialog open when the scan
		// button is pressed. A listener passed to the builder would dismiss it.
		Button pButton = ((AlertDialog) getDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE);
		
		pButton.setOnClickListener(new MyScanClickListener());
	}

	@Override
	public CharSequence getEntry() {
		String entry;

		// Stays null until the dialog has loaded fontList at least once.
		if (fontList == null) {
			entry = null;
		} else {
			Font font = fontList.get(mClickedDialogEntryIndex);
			entry = font.getAppName() == null ? font.getFontName() : font
					.getFontName() + " [" + font.getAppName() + "]";
		}

		return entry;
	}

	/**
	 * Shows each font's name in its own typeface, followed by the owning app's name in brackets.
	 * For example, a font named Nanum from an app labelled Reader shows as "Nanum [Reader]".
	 */
	class FontAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public FontAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return fontList.size();
		}

		public CharSequence getItem(int position) {
			Font font = fontList.get(position);		
			return font.getAppName() == null?font.getFontName():
				font.getFontName()+" ["+font.getAppName()+"]";
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(android.R.layout.select_dialog_singlechoice,parent,false);
			}
			
			Typeface tf;
			Font font = fontList.get(position);
			// The default entry has no app name. Other fonts are loaded from the owning package's
			// assets. If that package or asset cannot be read, the system default is used.
			if (font.getAppName()==null){
				tf = Typeface.defaultFromStyle(Typeface.NORMAL);
			}else {
				try {
					AssetManager am = pm.getResourcesForApplication(font.getPkgName()).getAssets();
					tf = Typeface.createFromAsset(am, font.getFontPath());
				} catch (Exception e) {
					tf = Typeface.defaultFromStyle(Typeface.NORMAL);
				}
			}
			
			CheckedTextView tv = (CheckedTextView)convertView.findViewById(android.R.id.text1);
			tv.setText(getItem(position));
			tv.setTypeface(tf);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			
			return convertView;
		}
	}
	
	/**
	 * Static, and holds the listener weakly, so queued messages do not keep the listener alive. It
	 * is created with the listener, on the thread that builds it, and the scanner's messages are
	 * handled on that thread.
	 */
	static class FontScanHandler extends Handler {
		private WeakReference<MyScanClickListener> mListener;
		/**
		 * Format string for the running count, filled with the Integer sent in
		 * FONT_SCAN_FINDCOUNT.
		 */
		private String mMessage;
		
		private FontScanHandler(MyScanClickListener listener, String message) {
			mListener = new WeakReference<MyScanClickListener>(listener);
			mMessage = message;
		}
		
		public void handleMessage(Message msg) {
			MyScanClickListener listener = mListener.get();
			
			switch (msg.what) {
			case FONT_SCAN_PKGNAME:
				listener.tvScanPackage.setText(msg.obj.toString());
				break;
			case FONT_SCAN_FINDCOUNT:
				listener.tvScanCount.setText(String.format(mMessage, msg.obj));
				break;
			// Dismissing runs the scan dialog's dismiss listener, which reloads the list.
			case FONT_SCAN_FINISH:
				listener.fontScanDialog.dismiss();
				break;
			}
		}
	};
	/**
	 * Opens a progress dialog and starts fontScanner once the dialog is showing. Either closing
	 * path, dismiss or cancel, stops the scan and refreshes the picker from the database.
	 */
	class MyScanClickListener implements android.view.View.OnClickListener {
		private int fontCount = 0;
		private TextView tvScanPackage;
		private TextView tvScanCount;
		private Dialog fontScanDialog;
		/**
		 * Built when the listener is created in showDialog(), so messages are handled on the UI
		 * thread and may touch the dialog's views.
		 */
		private FontScanHandler handler = new FontScanHandler(this, getContext().getString(R.string.font_scan_find));

		@Override
		public void onClick(View v) {
			fontCount = 0;
			fontScanDialog = new Dialog(FontListPreference2.this.getContext());
			fontScanDialog.setTitle(R.string.font_scan_button);
			fontScanDialog.setContentView(R.layout.font_scan);
			
			WindowManager.LayoutParams lp = fontScanDialog.getWindow().getAttributes();
			if (isHoneycomb){
				lp.width = 480;
			}else{
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			}
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			fontScanDialog.getWindow().setAttributes(lp);

			tvScanPackage = (TextView) fontScanDialog.findViewById(R.id.tvScanPackage);
			tvScanCount = (TextView) fontScanDialog.findViewById(R.id.tvScanCount);
			Button btScanCancel = (Button) fontScanDialog.findViewById(R.id.btScanCancel);
			btScanCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fontScanDialog.dismiss();
				}
			});
			
			fontScanDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					tvScanCount.setText(getContext().getString(R.string.font_scan_find, fontCount));
					new Thread(fontScanner).start();// font 검색
				}
			});
			
			fontScanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Setting the flag makes the scanner leave its loops at the next check.
					// Whatever was saved so far remains in the database.
					isCancelScan = true;
					setFontList();
					
					if (fontAdapter!=null)fontAdapter.notifyDataSetChanged();
				}
			});
			
			fontScanDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isCancelScan = true;
					setFontList();
					
					if (fontAdapter!=null)fontAdapter.notifyDataSetChanged();
				}
			});
			
			fontScanDialog.show();
		}
		
		private Runnable fontScanner = new Runnable(){
			@Override
			public void run() {
				// Each installed package is searched for files ending in .ttf under assets/fonts.
				PackageManager pm = getContext().getPackageManager();
				if (pm == null) return;
				List<PackageInfo> packageInfoList = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
				
				if (packageInfoList.size() == 0) return;
				isCancelScan = false;
		
				// The database is emptied before scanning. A cancelled scan therefore leaves only
				// the fonts found up to that point.
				fontDBAdapter.deleteAllFonts();
				
				for (PackageInfo packageInfo:packageInfoList){
					if (isCancelScan) break;
					try {
						String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
						
						// 화면 보여준다..
						handler.sendMessage(handler.obtainMessage(FONT_SCAN_PKGNAME, appName));// update dialog(scan package)
						
						String pkgName = packageInfo.packageName;
						AssetManager am = pm.getResourcesForApplication(pkgName).getAssets();
						String[] files = am.list("fonts");
						for (String filenm : files) {// font find
							if (isCancelScan) break;
							// Case-insensitive and needs at least one character before the
							// extension, so "Nanum.TTF" matches but ".ttf" and "a.otf" do not.
							if (filenm.matches("(?i).+\\.ttf") == false) continue;// ttf 아니면 skip..
							InputStream is = null;
							try {
								String fontPath = "fonts/" + filenm;
								is = pm.getResourcesForApplication(pkgName).getAssets().open(fontPath);
								String fontName = parser.getFontName(is);

								// Files whose name the parser cannot read are skipped. The finally
								// block still closes the stream.
								if (fontName == null) continue;

								fontDBAdapter.addFont(appName, pkgName, fontPath, fontName);

								fontCount++;// 한개 추가...
								handler.sendMessage(handler.obtainMessage(FONT_SCAN_FINDCOUNT, fontCount));// update dialog(scan fontcount)
							} catch (Exception e) {
								continue;
							} finally {
								if (is != null)
									try {
										is.close();
									} catch (Exception e) {
										// ignore
									}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				handler.sendEmptyMessage(FONT_SCAN_FINISH);
			}
		};
		
	}
}
