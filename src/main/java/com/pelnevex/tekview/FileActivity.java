/*
 * Lets the user browse storage for .txt files and pick one, returning its absolute and canonical
 * paths as the activity result, and also manages files: rename, delete, split, send,
 * Johab-to-MS949 conversion, move/paste, new folder, sort and search. The field dir holds the
 * current directory, null meaning the list of storage roots. Every action that changes the listing
 * ends by posting createFileList, which refills the shared fileList in place and installs a new
 * FileAdapter on it. Scroll positions are kept per directory in posi and restored through
 * filePosition. Renames and moves broadcast a DATA_REFRESH intent carrying the old and new paths.
 */
package com.pelnevex.tekview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevex.tekview.charset.Johab;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The unqualified constants used below, such as DEF_FONT_SIZE, GRAY_COLOR, MIN_FONT_SIZE,
 * MAX_FONT_SIZE and REQUEST_FILE_SEARCH, come from Constrants.
 */
public class FileActivity extends Activity implements Constrants {
	private EditText etFolder;
	private Dialog folderDialog;
	private InputMethodManager imm;
	private TextView tvPath;
	private ProgressBar pbFile;
	private ListView lvFile;
	private EditText etFileFilter;
	private CheckBox cbChkAll;
	/**
	 * Each FileAdapter is built on this one instance, so createFileList clears and refills it in
	 * place rather than replacing it; check marks on its FileInfo entries drive move, send and
	 * delete.
	 */
	private List<FileInfo> fileList = Collections.synchronizedList(new ArrayList<FileInfo>());
	private FileAdapter fileAdapter;
	/**
	 * The file the activity was opened with; it is handed to every FileAdapter and is the row
	 * selected when the first listing is shown.
	 */
	private File thisFile;
	/**
	 * A null value makes createFileList list the storage roots instead of a directory; new names
	 * for rename, paste and new-folder are resolved against this directory.
	 */
	private File dir = null;
	/**
	 * First visible row to restore after the next createFileList(null); it is clamped there to the
	 * last row when the listing got shorter.
	 */
	private int filePosition = 0;
	private SharedPreferences settings;
	/**
	 * Held for the whole of createFileList, so two rebuilds never interleave their clear-and-fill
	 * of fileList.
	 */
	private Object lock = new Object();
	/**
	 * True only on API levels 11 to 13; dialogs then get a fixed width of 480 instead of filling
	 * the parent.
	 */
	private boolean isHoneycomb = false;
	/**
	 * Created with the activity on the UI thread, so everything posted to it, including every
	 * createFileList call, runs on the main thread.
	 */
	private Handler handler = new Handler();
	private EditText etRename;
	private Dialog renameDialog;
	/**
	 * Files gathered by the Move menu item and moved into whichever directory is current when
	 * Paste is chosen; while it is non-empty the options menu offers only Paste and Cancel.
	 */
	private List<File> moveList = Collections.synchronizedList(new ArrayList<File>());
	private String filename;
	/**
	 * Maps a directory's absolute path to the first visible row when the user left it, so going
	 * back into that directory reopens at the same scroll.
	 */
	private Map<String, Integer> posi = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * These four items are assigned in onCreateOptionsMenu and shown or hidden in
	 * onPrepareOptionsMenu according to moveList.
	 */
	private MenuItem menuFileMove;
	private MenuItem menuFileDelete;
	private MenuItem menuFilePaste;
	private MenuItem menuFileCancel;
	
	/**
	 * Index 0 to 5 choosing a comparator in createFileList and marking the checked choice in the
	 * sort dialog; stored as FILE_SORT.
	 */
	private int file_sort = 0;
	private boolean show_hidden_file = false;
	/**
	 * Changed by the volume keys, kept between MIN_FONT_SIZE and MAX_FONT_SIZE, and stored as
	 * FONT_SIZE.
	 */
	private int font_size = DEF_FONT_SIZE;
	private boolean checkbox_right = false;
	private boolean show_menu_button = false;
	private Button ibMenu;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView below.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		isHoneycomb = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB_MR2;
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Read before setContentView because it picks which of the two layouts is inflated.
		checkbox_right = settings.getBoolean("CHECKBOX_RIGHT", checkbox_right);
		show_menu_button = settings.getBoolean("SHOW_MENU_BUTTON", show_menu_button);
		
		if(checkbox_right) {
			setContentView(R.layout.file_right);
		} else {
			setContentView(R.layout.file);
		}
		
		// Brightness is read from the viewer's own "TekViewActivity" preferences, while the other
		// options come from the default shared preferences.
		SharedPreferences pref = getSharedPreferences("TekViewActivity", MODE_PRIVATE);
		int screen_bright = pref.getInt("SCREEN_BRIGHT", DEFAULT_SCREEN_BRIGHT);
		boolean screen_bright_system = settings.getBoolean("USE_SYSTEM_BRIGHTNESS", false);

		boolean file_open_dark = settings.getBoolean("FILE_OPEN_DARK", false);
		
		// The dark window background is used only when FILE_OPEN_DARK is on and the stored
		// brightness is 1 or less; a failure to set it is ignored.
		if(file_open_dark && screen_bright <= 1) {
			try {
				getWindow().getDecorView().setBackgroundResource(android.R.drawable.screen_background_dark);
			} catch (Throwable t) { }
		}

		LayoutParams attrs = getWindow().getAttributes();  
		attrs.width = LayoutParams.FILL_PARENT;
		attrs.height = LayoutParams.FILL_PARENT;
		
		if (!screen_bright_system) {
			// The stored percentage becomes the window brightness fraction, e.g. 50 gives 0.5; 0
			// would give 0.0 and is raised to 0.01.
			float bright = (float) screen_bright / 100f;
			if (bright < 0.01f) bright = 0.01f;
			attrs.screenBrightness = bright; 
		}

		getWindow().setAttributes(attrs);

		if (settings.getBoolean("FULL_SCREEN", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (settings.getBoolean("KEEP_SCREEN", true)) {
			getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		file_sort = settings.getInt("FILE_SORT", file_sort);
		show_hidden_file = settings.getBoolean("SHOW_HIDDEN_FILE", show_hidden_file);
		font_size = settings.getInt("FONT_SIZE", font_size);

		// The "filename" extra names the file currently open; its parent directory becomes the
		// starting dir further down, and the file itself becomes thisFile.
		final Intent intent = getIntent();
		if(intent != null) {
			filename = intent.getStringExtra("filename");
			thisFile = new File(filename);
		} else {
			filename = "";
		}
		
		Button btClose = (Button) findViewById(R.id.btClose);
		btClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tvPath = (TextView) findViewById(R.id.tvPath);
		
		pbFile = (ProgressBar) findViewById(R.id.pbFile);
		
		lvFile = (ListView) findViewById(R.id.lvFile);
		etFileFilter = (EditText) findViewById(R.id.etFileFilter);
		
		if(screen_bright <= 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			etFileFilter.setBackgroundColor(GRAY_COLOR);
		}
		
		// Each keystroke runs the adapter's Filter over the listing; createFileList reapplies the
		// same text after it installs a new adapter, and any exception from filtering is ignored.
		etFileFilter.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { 
				try {
					if(fileAdapter != null){
						fileAdapter.getFilter().filter(s);
					}
				} catch (Exception e) { }
			}
		});
				
		cbChkAll = (CheckBox) findViewById(R.id.cbChkAll);
		// Check-all marks only regular files, so directories, ".." and storage roots never become
		// checked; the model is updated first, then the checkboxes of the row views currently on
		// screen, then checkedChange resyncs this box.
		cbChkAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fileAdapter != null){
					boolean isChecked = cbChkAll.isChecked();
					for (int i = 0; i < fileAdapter.getCount(); i++) {
						FileInfo info = fileAdapter.getItem(i);
						if(info.getFile().isFile()){
							info.setChecked(isChecked);
						}
					}
					for (int i = 0; i < lvFile.getChildCount(); i++) {
						LinearLayout lay = (LinearLayout) lvFile.getChildAt(i);
						CheckBox chk = (CheckBox) lay.findViewById(R.id.cbChk);
						if(chk.getVisibility() == View.VISIBLE){
							chk.setChecked(isChecked);
						}
					}
					checkedChange();
				}
			}
		});
		
		// Only entries whose getFilename() is null and that are not ".." get a menu; for any other
		// row false is returned, so the long press is not consumed.
		lvFile.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView l, View v, final int position, long id) {
				boolean chk = true;
				// Saved so the refresh that follows an action reopens the list at the same scroll.
				filePosition = lvFile.getFirstVisiblePosition();
				FileInfo info = fileAdapter.getItem(position);
				final File file = info.getFile();
				if(info.getFilename() == null && !file.getName().equals("..") ) {
					if(file.isDirectory()) {
						AlertDialog.Builder folderMenu = new AlertDialog.Builder(FileActivity.this);
						folderMenu.setItems(getResources().getStringArray(R.array.folder_menu), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0: /* 폴더명 변경 */
								{
									// A new dialog is built on each use, and etRename and
									// renameDialog are reassigned to it, so the listeners below
									// always act on the current dialog.
									renameDialog = new Dialog(FileActivity.this);
									renameDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
									renameDialog.setContentView(R.layout.file_rename);
									renameDialog.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
									renameDialog.setTitle(R.string.folder_rename_title);
									
									etRename = (EditText) renameDialog.findViewById(R.id.etRename);
									final Button btRename = (Button) renameDialog.findViewById(R.id.btRename);
									Button btRenameCancel = (Button) renameDialog.findViewById(R.id.btRenameCancel);
									
									// Fixed 480 width on Honeycomb, full width elsewhere; the soft
									// keyboard is asked to show with the dialog.
									final LayoutParams attrs = renameDialog.getWindow().getAttributes();
									if(isHoneycomb){
										attrs.width = 480;
									} else {
										attrs.width = LayoutParams.FILL_PARENT;
									}
									attrs.height = LayoutParams.WRAP_CONTENT;
									attrs.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
									renameDialog.getWindow().setAttributes(attrs);
									
									renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
										@Override
										public void onShow(DialogInterface dialog) {
											// Selecting the whole name on show means typing
											// replaces it rather than appending.
											etRename.setSelection(0, etRename.getText().length());
										}
									});
									
									// The keyboard's Done action goes through the rename button,
									// so both paths share the same validation.
									etRename.setOnEditorActionListener(new TextView.OnEditorActionListener() {
										@Override
										public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
											if (actionId == EditorInfo.IME_ACTION_DONE) {
												btRename.performClick();
												return true;
											}
											return false;
										}
									});
									
									btRename.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// A name is rejected when empty after trimming or when
											// it holds any of \ / : * ? < > |; on these errors the
											// dialog stays open for another try.
											final String rname = etRename.getText().toString().trim();
											if(rname.equals("")){
												Toast alert = Toast.makeText(FileActivity.this, R.string.folder_input_name, Toast.LENGTH_SHORT);
												alert.setGravity(Gravity.CENTER, 0, 0);
												alert.show();
											} else if(rname.contains("\\") || rname.contains("/") || rname.contains(":") || rname.contains("*") || rname.contains("?") || rname.contains("<") || rname.contains(">") || rname.contains("|")) {
												Toast alert = Toast.makeText(FileActivity.this, R.string.folder_rename_invalid, Toast.LENGTH_SHORT);
												alert.setGravity(Gravity.CENTER, 0, 0);
												alert.show();
											} else {
												// The new name is resolved in the current dir, the
												// folder's own parent since the folder was listed
												// from it; an existing entry of that name blocks the
												// rename.
												File rFile = new File(dir, rname);
												if(rFile.exists()) {
													Toast alert = Toast.makeText(FileActivity.this, R.string.folder_equals_name, Toast.LENGTH_SHORT);
													alert.setGravity(Gravity.CENTER, 0, 0);
													alert.show();
												} else {
													String oFilenm = file.getAbsolutePath();
													String oFilenm2 = Utils.getCanonicalPath(file);
													if(file.renameTo(rFile)) {
														String rFilenm = rFile.getAbsolutePath();
														String rFilenm2 = Utils.getCanonicalPath(rFile);

														// Both absolute and canonical forms of the old and
														// new paths are sent, with isFile false to mark a
														// folder rename.
														Intent intent = new Intent("com.pelnevex.tekView.DATA_REFRESH");
														intent.putExtra("oFilenm", oFilenm);
														intent.putExtra("oFilenm2", oFilenm2);
														intent.putExtra("rFilenm", rFilenm);
														intent.putExtra("rFilenm2", rFilenm2);
														intent.putExtra("isFile", false);
														sendBroadcast(intent);
														
														Toast alert = Toast.makeText(FileActivity.this, R.string.folder_rename_complete, Toast.LENGTH_SHORT);
														alert.setGravity(Gravity.CENTER, 0, 0);
														alert.show();
														pbFile.setVisibility(View.VISIBLE);
														handler.post(new Runnable() {
															public void run() {
																createFileList(null);
															}
														});
													} else {
														Toast alert = Toast.makeText(FileActivity.this, R.string.folder_rename_fail, Toast.LENGTH_SHORT);
														alert.setGravity(Gravity.CENTER, 0, 0);
														alert.show();
													}
													// After a rename attempt, successful or not, the
													// keyboard is hidden and the dialog closed; only
													// validation errors keep it open.
													imm.hideSoftInputFromWindow(etRename.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
													renameDialog.cancel();
												}
											}
										}
									});
									
									btRenameCancel.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											imm.hideSoftInputFromWindow(etRename.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
											renameDialog.cancel();
										}
									});
									
									etRename.setText(file.getName());
									renameDialog.show();
								}
								break;
								case 1: /* 폴더 삭제 */
								{
									// On confirmation the whole folder tree is removed by
									// deleteFolder and the listing rebuilt, both in one posted
									// task.
									AlertDialog.Builder deleteFolder = new AlertDialog.Builder(FileActivity.this);
									deleteFolder.setIcon(android.R.drawable.ic_dialog_alert);
									deleteFolder.setTitle(R.string.folder_delete_title);
									deleteFolder.setMessage(getString(R.string.folder_delete_message, file.getName()));
									deleteFolder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											pbFile.setVisibility(View.VISIBLE);
											handler.post(new Runnable() {
												public void run() {
													deleteFolder(file);
													createFileList(null);
												}
											});
										}
									});
									deleteFolder.setNegativeButton(R.string.button_no, null);
									deleteFolder.show();
								}
								break;
							}
						}
					});
					AlertDialog menuDialog = folderMenu.create();
					menuDialog.setCanceledOnTouchOutside(true);
					menuDialog.show();
					}
					else {
						// Files get a six-entry menu: preview, rename, split, send, delete and
						// Johab conversion, matched by position in the switch below.
						AlertDialog.Builder fileMenu = new AlertDialog.Builder(FileActivity.this);
						fileMenu.setItems(getResources().getStringArray(R.array.file_menu), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0: /* 미리보기 */
									{
										// The preview screen receives only the absolute path of
										// the long-pressed file.
										Intent intent = new Intent(FileActivity.this, PreviewActivity.class);
										intent.putExtra("FILE", file.getAbsolutePath());
										startActivity(intent);
										overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
									}
									break;
								case 1: /* 파일명 변경 */
								{
									renameDialog = new Dialog(FileActivity.this);
									renameDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
									renameDialog.setContentView(R.layout.file_rename);
									renameDialog.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
									renameDialog.setTitle(R.string.file_rename_title);

									etRename = (EditText) renameDialog.findViewById(R.id.etRename);
									final Button btRename = (Button) renameDialog.findViewById(R.id.btRename);
									Button btRenameCancel = (Button) renameDialog.findViewById(R.id.btRenameCancel);

									final LayoutParams attrs = renameDialog.getWindow().getAttributes();
									if(isHoneycomb){
										attrs.width = 480;
									} else {
										attrs.width = LayoutParams.FILL_PARENT;
									}
									attrs.height = LayoutParams.WRAP_CONTENT;
									attrs.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
									renameDialog.getWindow().setAttributes(attrs);

									renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
										@Override
										public void onShow(DialogInterface dialog) {
											etRename.setSelection(0, etRename.getText().length());
										}
									});

									etRename.setOnEditorActionListener(new TextView.OnEditorActionListener() {
										@Override
										public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
											if (actionId == EditorInfo.IME_ACTION_DONE) {
												btRename.performClick();
												return true;
											}
											return false;
										}
									});

									btRename.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											String rname = etRename.getText().toString().trim();
											if(rname.equals("")){
												Toast alert = Toast.makeText(FileActivity.this, R.string.file_input_name, Toast.LENGTH_SHORT);
												alert.setGravity(Gravity.CENTER, 0, 0);
												alert.show();
											} else if(rname.contains("\\") || rname.contains("/") || rname.contains(":") || rname.contains("*") || rname.contains("?") || rname.contains("<") || rname.contains(">") || rname.contains("|")) {
												Toast alert = Toast.makeText(FileActivity.this, R.string.file_rename_invalid, Toast.LENGTH_SHORT);
												alert.setGravity(Gravity.CENTER, 0, 0);
												alert.show();
											} else {
												// Only the stem is edited and ".txt" is appended,
												// e.g. entering "novel" renames to "novel.txt" in
												// the current dir.
												rname = rname + ".txt";
												File rFile = new File(dir, rname);
												if(rFile.exists()) {
													Toast alert = Toast.makeText(FileActivity.this, R.string.file_equals_name, Toast.LENGTH_SHORT);
													alert.setGravity(Gravity.CENTER, 0, 0);
													alert.show();
												} else {
													String oFilenm = file.getAbsolutePath();
													String oFilenm2 = Utils.getCanonicalPath(file);
													if(file.renameTo(rFile)) {
														String rFilenm = rFile.getAbsolutePath();
														String rFilenm2 = Utils.getCanonicalPath(rFile);
														
														Intent intent = new Intent("com.pelnevex.tekView.DATA_REFRESH");
														intent.putExtra("oFilenm", oFilenm);
														intent.putExtra("oFilenm2", oFilenm2);
														intent.putExtra("rFilenm", rFilenm);
														intent.putExtra("rFilenm2", rFilenm2);
														// isFile true marks this as a file rename for the
														// receivers of DATA_REFRESH.
														intent.putExtra("isFile", true);
														sendBroadcast(intent);

														Toast alert = Toast.makeText(FileActivity.this, R.string.file_rename_complete, Toast.LENGTH_SHORT);
														alert.setGravity(Gravity.CENTER, 0, 0);
														alert.show();
														pbFile.setVisibility(View.VISIBLE);
														handler.post(new Runnable() {
															public void run() {
																createFileList(null);
															}
														});
													} else {
														Toast alert = Toast.makeText(FileActivity.this, R.string.file_rename_fail, Toast.LENGTH_SHORT);
														alert.setGravity(Gravity.CENTER, 0, 0);
														alert.show();
													}
													imm.hideSoftInputFromWindow(etRename.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
													renameDialog.cancel();
												}
											}
										}
									});

									btRenameCancel.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											imm.hideSoftInputFromWindow(etRename.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
											renameDialog.cancel();
										}
									});

									// The listing only holds files ending in ".txt" in any letter
									// case, so dropping the last four characters leaves the stem,
									// e.g. "Book.TXT" is shown as "Book" and saved back as
									// "Book.txt".
									etRename.setText(file.getName().substring(0, file.getName().length() - 4));
									renameDialog.show();
								}
								break;
								case 2: /* 파일 분할 */
								{
									AlertDialog.Builder splitFile = new AlertDialog.Builder(FileActivity.this);
									splitFile.setIcon(android.R.drawable.ic_dialog_alert);
									splitFile.setTitle(R.string.split_file_title);
									splitFile.setMessage(getString(R.string.split_file_message, file.getName()));
									// The positive button splits into two parts and the neutral
									// button into three; both call splitFile on the UI thread.
									splitFile.setPositiveButton(R.string.split_file_two, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											splitFile(file, 2);
										}
									});
									splitFile.setNeutralButton(R.string.split_file_three, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											splitFile(file, 3);
										}
									});
									splitFile.setNegativeButton(R.string.cancel, null);
									splitFile.show();
								}
								break;
								case 3: /* 파일 보내기 */
								{
									try {
										// The single file goes out as an EXTRA_STREAM file Uri; a
										// failure such as no matching app is shown with the
										// exception message.
										Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
										sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										sendIntent.setType("text/plain");
										sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
										sendIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
										startActivity(sendIntent);
										overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
									} catch (Exception e) {
										Toast alert = Toast.makeText(FileActivity.this, getString(R.string.send_file_error, e.getMessage()), Toast.LENGTH_SHORT);
										alert.setGravity(Gravity.CENTER, 0, 0);
										alert.show();
									}
								}
								break;
								case 4: /* 파일 삭제 */
								{
									// When any rows are checked, this action deletes the checked
									// files instead of the long-pressed one; the long-pressed file
									// is deleted only when nothing is checked.
									final List<File> deleteList = new ArrayList<File>();
									for(FileInfo info : fileList) {
										if(info.isChecked()) {
											deleteList.add(info.getFile());
										}
									}
									if(deleteList.size() == 0) {
										AlertDialog.Builder deleteFile = new AlertDialog.Builder(FileActivity.this);
										deleteFile.setIcon(android.R.drawable.ic_dialog_alert);
										deleteFile.setTitle(R.string.file_delete_title);
										deleteFile.setMessage(getString(R.string.file_delete_message, file.getName()));
										deleteFile.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// The cache entry is named from the file's canonical
												// path through Utils.getCacheName, and is removed
												// only if the file itself was deleted.
												String filename = Utils.getCanonicalPath(file);
												filename = Utils.getCacheName(filename);
												if(file.delete()) {
													File cache = new File(getCacheDir(), filename);
													if(cache.exists()){
														cache.delete();
													}
													pbFile.setVisibility(View.VISIBLE);
													// The listing is rebuilt only when the delete
													// succeeded; a failed delete leaves the screen as it
													// was.
													handler.post(new Runnable() {
														public void run() {
															createFileList(null);
														}
													});
												}
											}
										});
										deleteFile.setNegativeButton(R.string.button_no, null);
										deleteFile.show();
									} else {
										AlertDialog.Builder deleteFile = new AlertDialog.Builder(FileActivity.this);
										deleteFile.setIcon(android.R.drawable.ic_dialog_alert);
										deleteFile.setTitle(R.string.file_delete_title);
										deleteFile.setMessage(getString(R.string.file_delete_message_check, deleteList.size()));
										deleteFile.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// A file that fails to delete is skipped without a
												// message, and its cache entry is kept; the listing
												// is rebuilt once after all attempts.
												for(File file : deleteList) {
													String filename = Utils.getCanonicalPath(file);
													filename = Utils.getCacheName(filename);
													if(file.delete()) {
														File cache = new File(getCacheDir(), filename);
														if(cache.exists()){
															cache.delete();
														}
													}
												}
												pbFile.setVisibility(View.VISIBLE);
												handler.post(new Runnable() {
													public void run() {
														createFileList(null);
													}
												});
											}
										});
										deleteFile.setNegativeButton(R.string.button_no, null);
										deleteFile.show();
									}
								}
								break;
								case 5: /* 조합형 파일 변환 */
								{
									AlertDialog.Builder convertFile = new AlertDialog.Builder(FileActivity.this);
									convertFile.setIcon(android.R.drawable.ic_dialog_alert);
									convertFile.setTitle(R.string.johab_convert_title);
									convertFile.setMessage(R.string.johab_convert_message);
									convertFile.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// The cached entry for the source file is dropped
											// before converting, whether or not the conversion
											// then succeeds.
											String filename = Utils.getCanonicalPath(file);
											filename = Utils.getCacheName(filename);
											File cache = new File(getCacheDir(), filename);
											if(cache.exists()){
												cache.delete();
											}
											// convertJohab shows its own success or failure toast;
											// the listing is rebuilt only on success.
											if(convertJohab(file)) {
												pbFile.setVisibility(View.VISIBLE);
												handler.post(new Runnable() {
													public void run() {
														createFileList(null);
													}
												});
											}
										}
									});
									convertFile.setNegativeButton(R.string.button_no, null);
									convertFile.show();
								}
								break;
								}
							}
						});
						AlertDialog menuDialog = fileMenu.create();
						menuDialog.setCanceledOnTouchOutside(true);
						menuDialog.show();
					}
				} else {
					chk = false;
				}
				return chk;
			}
		});


		lvFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView l, View v, int position, long id) {
				FileInfo info = fileAdapter.getItem(position);
				final File file = info.getFile();
				// Going up stores the current scroll under the directory being left, then restores
				// any scroll saved for the parent; at "/" the parent is null, which brings back
				// the storage-root list.
				if(file.getName().equals("..")) {
					posi.put(dir.getAbsolutePath(), lvFile.getFirstVisiblePosition());
					dir = dir.getParentFile();
					if(dir != null) {
						filePosition = posi.containsKey(dir.getAbsolutePath()) ? posi.get(dir.getAbsolutePath()) : 0;
					}
					pbFile.setVisibility(View.VISIBLE);
					handler.post(new Runnable() {
						public void run() {
							createFileList(null);
						}
					});
					// Check marks do not survive a directory change, so the check-all box is
					// cleared as well.
					if(cbChkAll.isChecked()){
						cbChkAll.setChecked(false);
					}
				} else if(file.isDirectory()){
					// dir is null when a storage root is tapped from the root list, so there is no
					// scroll to store then.
					if(dir != null) {
						posi.put(dir.getAbsolutePath(), lvFile.getFirstVisiblePosition());
					}
					dir = file;
					filePosition = posi.containsKey(dir.getAbsolutePath()) ? posi.get(dir.getAbsolutePath()) : 0;
					pbFile.setVisibility(View.VISIBLE);
					handler.post(new Runnable() {
						public void run() {
							createFileList(null);
						}
					});
					if(cbChkAll.isChecked()){
						cbChkAll.setChecked(false);
					}
				} else {
					// Choosing a file returns its absolute path as "filename" and its canonical
					// path as "filename2" with RESULT_OK and closes the screen.
					String filenm = file.getAbsolutePath();
					String filenm2 = Utils.getCanonicalPath(file);
					Intent fileIntent = new Intent();
					fileIntent.putExtra("filename", filenm);
					fileIntent.putExtra("filename2", filenm2);
					setResult(Activity.RESULT_OK, fileIntent);
					finish();
				}
			}
		});
		
		ibMenu = (Button) findViewById(R.id.ibMenu);
		ibMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
		// With the menu button shown, the path text loses its left padding; otherwise it gets 2dp
		// converted to pixels for this display.
		if(show_menu_button) {
			tvPath.setPadding(0, tvPath.getPaddingTop(), tvPath.getPaddingRight(), tvPath.getPaddingBottom());
			ibMenu.setVisibility(View.VISIBLE);
		} else {
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
			tvPath.setPadding(padding, tvPath.getPaddingTop(), tvPath.getPaddingRight(), tvPath.getPaddingBottom());
			ibMenu.setVisibility(View.GONE);
		}
		
		// An empty filename starts at the storage-root list; otherwise the open file's parent is
		// listed and the open file's row is selected.
		if (filename.equals("")) {
			pbFile.setVisibility(View.VISIBLE);
			handler.post(new Runnable() {
				public void run() {
					createFileList(null);
				}
			});
		} else {
			final File file = new File(filename);
			dir = file.getParentFile();
			pbFile.setVisibility(View.VISIBLE);
			handler.post(new Runnable() {
				public void run() {
					createFileList(file);
				}
			});
		}
		
		// Runs after the first listing is posted; the card check itself happens on a background
		// thread.
		sdCardNotice();
	}
	
	/**
	 * On KitKat and later, when an external card path is known, tests once per API level whether
	 * the card is writable by creating and deleting a file named after the current time in
	 * milliseconds, then records the level and a done flag so the test is not repeated, and shows
	 * a notice only when the card was not writable.
	 */
	private void sdCardNotice() {
		final String extSdCard = Utils.getExternalSdCardPath();
		if(extSdCard != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The test runs again when the stored API level differs from the running one or when
			// the done flag was never written.
			if(settings.getInt("ANDROID_VERSION", 1) != Build.VERSION.SDK_INT || !settings.getBoolean("SDCARD_WARNNING", false)) {
				new Thread() {
					@Override
					public void run() {
						boolean writable = false;
						File file = new File(extSdCard, String.valueOf(System.currentTimeMillis()));
						try {
							// createNewFile returning false, as when the name already exists,
							// counts as not writable; an IOException also leaves writable false.
							if(file.createNewFile()) {
								file.delete();
								writable = true;
							} else {
								writable = false;
							}
						} catch (IOException e) { }
						
						// The preferences are written from the background thread whatever the
						// result, so the notice appears at most once per API level.
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("ANDROID_VERSION", Build.VERSION.SDK_INT);
						editor.putBoolean("SDCARD_WARNNING", true);
						editor.commit();
						
						if(!writable) {
							// The dialog is built and shown through handler, on the UI thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(FileActivity.this);
									builder.setTitle(R.string.notice_sdcard_title);
									builder.setMessage(R.string.notice_sdcard_message);
									builder.setPositiveButton(R.string.button_ok, null);
									AlertDialog dialog = builder.create();
									dialog.setCanceledOnTouchOutside(true);
									dialog.show();
								}
							});
						}
					}
				}.start();
			}
		}
	}
	
	/**
	 * Ticks the check-all box only when the adapter's current items hold at least one file and the
	 * number of checked entries equals the number of files, e.g. 3 files with 3 checked ticks it,
	 * while 3 with 2 checked or an empty folder clears it.
	 */
	protected void checkedChange() {
		int chkCnt = 0;
		int fileCnt = 0;
		for(int i = 0; i < fileAdapter.getCount(); i++){
			FileInfo info = fileAdapter.getItem(i);
			if(info.getFile().isFile()){
				fileCnt++;
			}
			if(info.isChecked()){
				chkCnt++;
			}			
		}
		if(fileCnt > 0 && chkCnt == fileCnt) {
			if(!cbChkAll.isChecked()){
				cbChkAll.setChecked(true);
			}
		} else {
			if(cbChkAll.isChecked()){
				cbChkAll.setChecked(false);
			}			
		}
	}

	/**
	 * Cuts the file into cnt parts named stem#1.txt, stem#2.txt and so on in dir, each cut placed
	 * after the first whitespace byte that follows a '.', searching forward from a point evSize
	 * bytes further on. p starts as '.', so whitespace right at that point ends the search at
	 * once. If the search hits end of file, the cut falls at the file length and the following
	 * part comes out empty. The list is rebuilt in all cases.
	 */
	private void splitFile(File file, int cnt) {
		String filename = file.getName();
		// Integer division, e.g. a 1000-byte file split in two gives evSize 500, so the first
		// search starts at byte 500.
		long evSize = file.length() / cnt;
		String name = filename.substring(0, filename.length() - 4);
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			int p = '.';
			long pos = 0;
			long pos1 = 0;
			boolean isUnicode = false;
			byte[] bom = new byte[2];
			
			// Only the UTF-16 byte-order marks FF FE and FE FF mark the file as Unicode; any other
			// first two bytes leave isUnicode false.
			raf.read(bom);
			if((bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) || (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF)) {
				isUnicode = true;
			}
			
			pos += evSize;
			raf.seek(pos);
			int c = 0;
			while ((c = raf.read()) != -1) {
				pos++;
				if (p == '.' && (c == ' ' || c == '\r' || c == '\n' || c == '\t')) {
					// After a '\r' the cut moves one more byte (two in UTF-16) to keep the
					// following '\n' with the earlier part. In UTF-16 LE the zero high byte
					// after the whitespace is skipped too.
					if(c == '\r') {
						if(isUnicode) {
							pos++;
						}
						pos++;
					}
					if(isUnicode) {
						if(bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) { // FF FE (unicode LE)
							pos++;
						}
					}
					break;
				}
				// Zero bytes don't update p, so in UTF-16 the zero byte of a '.' character does
				// not hide it; e.g. LE bytes 2E 00 20 00 still match '.' followed by a space.
				if(c == 0) continue;
				p = c;
			}
			pos1 = 0;
			// The first part starts at offset 0 and so already holds the original BOM; it gets no
			// extra one.
			writFile(raf, new File(dir, name + "#1.txt"), pos1, pos, null);
			pos1 = pos;
			// With two parts the rest of the file goes to part 2 with the BOM prepended and the
			// method returns here; the finally block still refreshes the list.
			if(cnt == 2) {
				writFile(raf, new File(dir, name + "#2.txt"), pos1, -1, isUnicode ? bom : null);

				Toast alert = Toast.makeText(FileActivity.this, R.string.split_file_completed, Toast.LENGTH_SHORT);
				alert.setGravity(Gravity.CENTER, 0, 0);
				alert.show();
				return;
			}
			
			// The second search starts evSize past the first cut, not at two thirds of the file,
			// e.g. 900 bytes in three gives evSize 300, so with a first cut at byte 320 the search
			// resumes at 620.
			pos += evSize;
			raf.seek(pos);
			while ((c = raf.read()) != -1) {
				pos++;
				if (p == '.' && (c == ' ' || c == '\r' || c == '\n' || c == '\t')) {
					if(c == '\r') {
						if(isUnicode) {
							pos++;
						}
						pos++;
					}
					if(isUnicode) {
						if(bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) { // FF FE (unicode LE)
							pos++;
						}
					}
					break;
				}
				if(c == 0) continue;
				p = c;
			}
			// Parts 2 and 3 each get the BOM in front so they can be read as UTF-16 on their own.
			writFile(raf, new File(dir, name + "#2.txt"), pos1, pos, isUnicode ? bom : null);
			pos1 = pos;
			writFile(raf, new File(dir, name + "#3.txt"), pos1, -1, isUnicode ? bom : null);
			
			Toast alert = Toast.makeText(FileActivity.this, R.string.split_file_completed, Toast.LENGTH_SHORT);
			alert.setGravity(Gravity.CENTER, 0, 0);
			alert.show();
		} catch(IOException e) {
			e.printStackTrace();
			Toast alert = Toast.makeText(FileActivity.this, R.string.split_file_failed, Toast.LENGTH_SHORT);
			alert.setGravity(Gravity.CENTER, 0, 0);
			alert.show();
		} finally {
			if(raf != null){
				try{
					raf.close();
				} catch (IOException e1) { }
			}
			pbFile.setVisibility(View.VISIBLE);
			handler.post(new Runnable() {
				public void run() {
					createFileList(null);
				}
			});
		}
	}

	/**
	 * Copies raf from offset pos up to pos1 (exclusive) into rfile, or to end of file when pos1 is
	 * -1, writing bom first when it is given. rfile is created or truncated, so an existing file
	 * of that name is overwritten. I/O errors are reported here as a long toast holding the stack
	 * trace and rethrown, so the split is not reported as completed.
	 */
	private void writFile(RandomAccessFile raf, File rfile, long pos, long pos1, byte[] bom) throws IOException {
		byte buf[] = new byte[4096];
		OutputStream fos = null;
		try {
			// The source pointer is moved to the start offset here, so the pointer left by
			// splitFile's scanning does not matter.
			raf.seek(pos);
			fos = new FileOutputStream(rfile);

			if(bom != null){
				fos.write(bom);
			}
			
			if(pos1 == -1) {
				int c = 0;
				while ((c = raf.read(buf)) != -1) {
					fos.write(buf, 0, c);
				}
				fos.flush();
			} else {
				int c = 0;
				// p tracks the source offset after each read, so the last chunk can be cut at
				// pos1; e.g. from 0 to pos1 5000, the first 4096 bytes are written whole, then p
				// reaches 8192 and 5000 - 4096 = 904 bytes of the second chunk are written.
				long p = raf.getFilePointer();
				while ((c = raf.read(buf)) != -1) {
					p += c;
					if(p > pos1) {
						fos.write(buf, 0, (int)(pos1 - (p - c)));
						break;
					} else {
						fos.write(buf, 0, c);
						// Stops exactly at pos1 when a chunk ends on it, without another read.
						if(p == pos1) {
							break;
						}
					}
				}
				fos.flush();
			}
		} catch (IOException e1) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e1.printStackTrace(pw);
			Toast alert = Toast.makeText(FileActivity.this, sw.toString(), Toast.LENGTH_LONG);
			alert.setGravity(Gravity.TOP, 0, 0);
			alert.show();
			throw e1;
		} finally {
			if(fos != null){
				try{
					fos.close();
				} catch (IOException e1) { }
			}
		}
	}

	/**
	 * Rebuilds fileList under lock: with dir null it holds the internal storage, any external card
	 * and "/"; otherwise it holds the subdirectories and .txt files of dir, sorted by file_sort
	 * with ".." first. Every call comes from a task posted to handler, so it runs on the UI
	 * thread; setting the adapter, the selection and the progress bar is posted again and runs
	 * after this returns. When file is given, its row is selected; otherwise filePosition is
	 * restored and the filter text reapplied.
	 */
	private void createFileList(final File file) {
		synchronized(lock) {
			fileList.clear();
			if (dir == null) {
				fileList.add(new FileInfo(
						getString(R.string.internal_sdcard),
						Environment.getExternalStorageDirectory()));
				final String extSdCard = Utils.getExternalSdCardPath();
				if(extSdCard != null) {
					fileList.add(new FileInfo(getString(R.string.external_sdcard), new File(extSdCard)));
				}
				fileList.add(new FileInfo("/", new File("/")));
				handler.post(new Runnable() {
					@Override
					public void run() {
						tvPath.setText("");
						fileAdapter = new FileAdapter(
								FileActivity.this,
								fileList,
								thisFile);
						lvFile.setAdapter(fileAdapter);
						pbFile.setVisibility(View.INVISIBLE);
					}
				});
			} else {
				lvFile.post(new Runnable() {
					@Override
					public void run() {
						tvPath.setText(dir.getAbsolutePath());
					}
				});
				File[] files = dir.listFiles(new FileFilter() {
					public boolean accept(File f) {
						boolean result = false;
						if(show_hidden_file || !f.getName().startsWith(".")) {
							if(f.isFile()) {
								// Names are lowercased before matching, so "A.TXT" is listed as
								// well as "a.txt"; dot-prefixed names are dropped unless
								// show_hidden_file is set, for folders and files alike.
								if(f.getName().toLowerCase(Locale.KOREA).endsWith(".txt")) {
								result = true;
								}
							} else {
								result = true;
							}
							
						}
						return result;
					}
				});
				// listFiles returns null when dir cannot be listed; that case falls to the else
				// branch, which shows only "..", so the user can still go back up.
				if (files != null) {
					for (File f : files) {
						fileList.add(new FileInfo(f));
					}
					
					// A ConcurrentModificationException during sorting is ignored, leaving the
					// list in listing order; a file_sort outside 0 to 5 also leaves it unsorted.
					try{
						if(file_sort == 0) {
							Collections.sort(fileList, FileComparator.nameAsc);
						} else if(file_sort == 1) {
							Collections.sort(fileList, FileComparator.nameDesc);
						} else if(file_sort == 2) {
							Collections.sort(fileList, FileComparator.sizeAsc);
						} else if(file_sort == 3) {
							Collections.sort(fileList, FileComparator.sizeDesc);
						} else if(file_sort == 4) {
							Collections.sort(fileList, FileComparator.dateAsc);
						} else if(file_sort == 5) {
							Collections.sort(fileList, FileComparator.dateDesc);
						}
					} catch (ConcurrentModificationException e) { }
					
					// Added after sorting so ".." stays the first row whatever the order chosen.
					fileList.add(0, new FileInfo(new File("..")));
					handler.post(new Runnable() {
						@Override
						public void run() {
							fileAdapter = new FileAdapter(
									FileActivity.this,
									fileList,
									thisFile);
							lvFile.setAdapter(fileAdapter);
							if(file != null) {
								int position = -1;
								for(int i = 0; i < fileList.size(); i++) {
									FileInfo info = fileList.get(i);
									File f = info.getFile();
									// Matching is by name alone, so the row chosen is the first
									// entry with the same name as the open file.
									if(f.getName().equals(file.getName())) {
										position = i;
										break;
									}
								}
								if(position != -1) {
									lvFile.setSelection(position);
								}
							} else {
								// e.g. 10 rows and a saved position of 15 select row 9 instead.
								if(filePosition > fileList.size() - 1) {
									filePosition = fileList.size() - 1;
								}
								lvFile.setSelection(filePosition);
								
								// A new adapter shows every entry, so any text still in the filter
								// box is applied again.
								if(etFileFilter.getText().length() > 0){
									fileAdapter.getFilter().filter(etFileFilter.getText());
								}
							}
						}
					});
					if(pbFile.getVisibility() == View.VISIBLE) {
						lvFile.post(new Runnable() {
							@Override
							public void run() {
								pbFile.setVisibility(View.INVISIBLE);
							}
						});
					}
				} else {
					// Only the ".." row is listed here, so there is nothing to sort or select.
					fileList.add(new FileInfo(new File("..")));
					handler.post(new Runnable() {
						@Override
						public void run() {
							fileAdapter = new FileAdapter(
									FileActivity.this,
									fileList,
									thisFile);
							lvFile.setAdapter(fileAdapter);
							pbFile.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Relies on onCreateOptionsMenu having assigned the four item fields. Move and Delete are
		// hidden while moveList holds files, so no new files join a pending move.
		if(moveList.size() == 0) {
			menuFileMove.setVisible(true);
			menuFileDelete.setVisible(true);
			menuFilePaste.setVisible(false);
			menuFileCancel.setVisible(false);
		} else {
			menuFileMove.setVisible(false);
			menuFileDelete.setVisible(false);
			menuFilePaste.setVisible(true);
			menuFileCancel.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item IDs run from Menu.FIRST to Menu.FIRST + 7 and are matched in order by
		// onOptionsItemSelected.
		menuFileMove = menu.add(0, Menu.FIRST, 0, R.string.menu_file_move);
		menuFileDelete = menu.add(0, Menu.FIRST + 1, 0, R.string.menu_file_delete);
		menuFilePaste = menu.add(0, Menu.FIRST + 2, 0, R.string.menu_file_paste);
		menuFileCancel = menu.add(0, Menu.FIRST + 3, 0, R.string.menu_file_cancel);
		menu.add(0, Menu.FIRST + 4, 0, R.string.menu_new_folder);
		menu.add(0, Menu.FIRST + 5, 0, R.string.menu_file_sort);
		menu.add(0, Menu.FIRST + 6, 0, R.string.menu_file_search);
		menu.add(0, Menu.FIRST + 7, 0, R.string.menu_file_send);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			fileMove();
			break;
		case Menu.FIRST + 1:
			fileDelete();
			break;
		case Menu.FIRST + 2:
			filePaste();
			break;
		case Menu.FIRST + 3:
			// Cancel only forgets the pending move; no file is touched.
			moveList.clear();
			break;
		case Menu.FIRST + 4:
			newFolder();
			break;
		case Menu.FIRST + 5:
			fileSort();
			break;
		case Menu.FIRST + 6:
			fileSearch();
			break;
		case Menu.FIRST + 7:
			fileSend();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Picking the choice already active does nothing and leaves the dialog open; a new choice is
	 * stored, the list rebuilt in that order, and the dialog closed.
	 */
	private void fileSort() {
		AlertDialog.Builder fileSort = new AlertDialog.Builder(this);
		fileSort.setSingleChoiceItems(getResources().getStringArray(R.array.file_sort), file_sort, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	if(which != file_sort) {
		    		file_sort = which;
		    		settings.edit().putInt("FILE_SORT", file_sort).commit();
					pbFile.setVisibility(View.VISIBLE);
					handler.post(new Runnable() {
						public void run() {
							createFileList(null);
						}
					});
		    		dialog.dismiss();
		    	}
		    }
		});
		AlertDialog sortDialog = fileSort.create();
		sortDialog.setCanceledOnTouchOutside(true);
		sortDialog.show();
	}

	/**
	 * File is Serializable, so the current dir travels as an extra; REQUEST_FILE_SEARCH is checked in
	 * onActivityResult.
	 */
	private void fileSearch() {
		Intent intent = new Intent(this, FileSearchActivity.class);
		intent.putExtra("dir", dir);
		startActivityForResult(intent, REQUEST_FILE_SEARCH);
	}
	
	/**
	 * Only records the checked entries; nothing moves until Paste is chosen, normally after
	 * browsing to the target directory.
	 */
	private void fileMove() {
		for(FileInfo info : fileList) {
			if(info.isChecked()) {
				moveList.add(info.getFile());
			}
		}
		if(moveList.size() == 0) {
			Toast alert = Toast.makeText(FileActivity.this, R.string.move_check_message, Toast.LENGTH_SHORT);
			alert.setGravity(Gravity.CENTER, 0, 0);
			alert.show();
		}
	}

	/**
	 * Moves each collected file into the current dir. renameTo is tried first; when it fails, for
	 * example across storage volumes, the file is copied through channels and the source deleted
	 * only if the full length was copied, otherwise the partial copy is removed. A file whose name
	 * the current dir already holds stays where it is, and neither file is touched. moveList is
	 * cleared afterwards whatever the outcome.
	 */
	private void filePaste() {
		if(moveList.size() != 0){
			// Remembers the scroll of the target directory so the rebuilt list reopens there.
			filePosition = lvFile.getFirstVisiblePosition();
			pbFile.setVisibility(View.VISIBLE);
			handler.post(new Runnable() {
				public void run() {
					// The whole paste runs in a single task on the UI thread, one file after
					// another.
					for(File file : moveList) {
						File rFile = new File(dir, file.getName());
						if(rFile.exists()) {
							Toast alert = Toast.makeText(FileActivity.this, R.string.file_equals_name, Toast.LENGTH_SHORT);
							alert.setGravity(Gravity.CENTER, 0, 0);
							alert.show();
						} else if(file.renameTo(rFile)) {
							String oFilenm = file.getAbsolutePath();
							String oFilenm2 = Utils.getCanonicalPath(file);
							String rFilenm = rFile.getAbsolutePath();
							String rFilenm2 = Utils.getCanonicalPath(rFile);
							Intent intent = new Intent("com.pelnevex.tekView.DATA_REFRESH");
							intent.putExtra("oFilenm", oFilenm);
							intent.putExtra("oFilenm2", oFilenm2);
							intent.putExtra("rFilenm", rFilenm);
							intent.putExtra("rFilenm2", rFilenm2);
							intent.putExtra("isFile", true);
							sendBroadcast(intent);
						} else {
							FileInputStream fis = null;
							FileOutputStream fos = null;
							try {
								fis = new FileInputStream(file);
								fos = new FileOutputStream(rFile);
								FileChannel fcFile = fis.getChannel();
								FileChannel fcRFile = fos.getChannel();
								// The copy counts as complete only when the transferred byte count
								// equals the source length; the source is deleted then and the
								// move broadcast.
								long size = fcRFile.transferFrom(fcFile, 0, file.length());
								if(size == file.length()) {
									file.delete();
									String oFilenm = file.getAbsolutePath();
									String oFilenm2 = Utils.getCanonicalPath(file);
									String rFilenm = rFile.getAbsolutePath();
									String rFilenm2 = Utils.getCanonicalPath(rFile);
									Intent intent = new Intent("com.pelnevex.tekView.DATA_REFRESH");
									intent.putExtra("oFilenm", oFilenm);
									intent.putExtra("oFilenm2", oFilenm2);
									intent.putExtra("rFilenm", rFilenm);
									intent.putExtra("rFilenm2", rFilenm2);
									intent.putExtra("isFile", true);
									sendBroadcast(intent);
								} else {
									rFile.delete();
								}
							} catch(IOException e) {
								// On an IOException the source stays in place; the destination may
								// still exist with part of the data.
								e.printStackTrace();
							} finally {
								if(fos != null){
									try {
										fos.close();
									} catch (IOException e) { }
								}
								if(fis != null){
									try {
										fis.close();
									} catch (IOException e) { }
								}
							}
						}
					}
					
					// The pending move is cleared whatever the outcome, including files skipped
					// for a name clash or a failed copy.
					moveList.clear();
					createFileList(null);
				}
			});
		}
	}

	/**
	 * Sends every checked file at once as file Uris with ACTION_SEND_MULTIPLE; with none checked
	 * only a notice is shown.
	 */
	private void fileSend() {
		ArrayList<Uri> sendFiles = new ArrayList<Uri>();
		for (FileInfo info : fileList) {
			if (info.isChecked()) {
				sendFiles.add(Uri.fromFile(info.getFile()));
			}
		}
		if (sendFiles.size() == 0) {
			Toast alert = Toast.makeText(FileActivity.this,
					R.string.send_check_message, Toast.LENGTH_SHORT);
			alert.setGravity(Gravity.CENTER, 0, 0);
			alert.show();
		} else {
			try {
				Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendIntent.setType("text/plain");
				sendIntent.putParcelableArrayListExtra(
						Intent.EXTRA_STREAM, sendFiles);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.menu_file_send));
				startActivity(sendIntent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			} catch (Exception e) {
				Toast alert = Toast.makeText(FileActivity.this,
						getString(R.string.send_file_error, e.getMessage()),
						Toast.LENGTH_SHORT);
				alert.setGravity(Gravity.CENTER, 0, 0);
				alert.show();
			}
		}
	}

	/**
	 * Deletes the checked files after one confirmation; each cache entry named from a file's
	 * canonical path is removed only when that file was deleted, and the list is rebuilt once
	 * afterwards.
	 */
	private void fileDelete() {
		final List<File> deleteList = new ArrayList<File>();
		for (FileInfo info : fileList) {
			if (info.isChecked()) {
				deleteList.add(info.getFile());
			}
		}
		if (deleteList.size() == 0) {
			Toast alert = Toast.makeText(FileActivity.this,
					R.string.delete_check_message, Toast.LENGTH_SHORT);
			alert.setGravity(Gravity.CENTER, 0, 0);
			alert.show();
			
		} else {
			AlertDialog.Builder deleteFile = new AlertDialog.Builder(
					FileActivity.this);
			deleteFile.setIcon(android.R.drawable.ic_dialog_alert);
			deleteFile.setTitle(R.string.file_delete_title);
			deleteFile.setMessage(getString(R.string.file_delete_message_check,
					deleteList.size()));
			deleteFile.setPositiveButton(R.string.button_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							filePosition = lvFile
									.getFirstVisiblePosition();
							pbFile.setVisibility(View.VISIBLE);
							handler.post(new Runnable() {
								public void run() {
									for(File file : deleteList) {
										String filename = Utils.getCanonicalPath(file);
										filename = Utils.getCacheName(filename);
										if(file.delete()) {
											File cache = new File(getCacheDir(), filename);
											if(cache.exists()){
												cache.delete();
											}
										}
									}
									createFileList(null);
								}
							});
						}
					});
			deleteFile.setNegativeButton(R.string.button_no, null);
			deleteFile.show();
		}
	}

	/**
	 * Depth-first: every file and subfolder is removed before the folder itself. Failures of
	 * children are ignored, so the result is false when anything inside could not be deleted,
	 * since the folder is then not empty. The one caller shown ignores the result.
	 */
	private boolean deleteFolder(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteFolder(file);
				} else {
					file.delete();
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Uses the same dialog setup and name rules as the rename dialogs, creating the folder with
	 * mkdir in the current dir; the dialog closes after any mkdir attempt but stays open on
	 * validation errors and name clashes.
	 */
	private void newFolder() {
		folderDialog = new Dialog(FileActivity.this);
		folderDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		folderDialog.setContentView(R.layout.new_folder);
		folderDialog.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
		folderDialog.setTitle(R.string.folder_create_title);

		etFolder = (EditText) folderDialog.findViewById(R.id.etFolder);
		final Button btCreate = (Button) folderDialog.findViewById(R.id.btCreate);
		Button btCreateCancel = (Button) folderDialog.findViewById(R.id.btCreateCancel);
		
		final LayoutParams attrs = folderDialog.getWindow().getAttributes();
		if(isHoneycomb){
			attrs.width = 480;
		} else {
			attrs.width = LayoutParams.FILL_PARENT;
		}
		attrs.height = LayoutParams.WRAP_CONTENT;
		attrs.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
		folderDialog.getWindow().setAttributes(attrs);
		
		folderDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
			}
		});
		
		etFolder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					btCreate.performClick();
					return true;
				}
				return false;
			}
		});
		
		btCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String folder = etFolder.getText().toString().trim();
				if(folder.equals("")){
					Toast alert = Toast.makeText(FileActivity.this, R.string.folder_input_name, Toast.LENGTH_SHORT);
					alert.setGravity(Gravity.CENTER, 0, 0);
					alert.show();
				} else if(folder.contains("\\") || folder.contains("/") || folder.contains(":") || folder.contains("*") || folder.contains("?") || folder.contains("<") || folder.contains(">") || folder.contains("|")) {
					Toast alert = Toast.makeText(FileActivity.this, R.string.folder_rename_invalid, Toast.LENGTH_SHORT);
					alert.setGravity(Gravity.CENTER, 0, 0);
					alert.show();
				} else {
					// An existing file or folder with that name blocks creation.
					File rFile = new File(dir, folder);
					if(rFile.exists()) {
						Toast alert = Toast.makeText(FileActivity.this, R.string.folder_equals_name, Toast.LENGTH_SHORT);
						alert.setGravity(Gravity.CENTER, 0, 0);
						alert.show();
					} else {
						if(rFile.mkdir()) {
							pbFile.setVisibility(View.VISIBLE);
							handler.post(new Runnable() {
								public void run() {
									createFileList(null);
								}
							});
						} else {
							Toast alert = Toast.makeText(FileActivity.this, R.string.folder_create_fail, Toast.LENGTH_SHORT);
							alert.setGravity(Gravity.CENTER, 0, 0);
							alert.show();
						}
						folderDialog.cancel();
					}
				}
			}
		});
		
		btCreateCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				folderDialog.cancel();
			}
		});
		
		folderDialog.show();
	}
	
	/**
	 * The volume keys change the list font by one step and store it; returning true consumes the
	 * key, so the media volume does not change. Past a bound the size is only clamped, e.g. at
	 * MAX_FONT_SIZE another press leaves the adapter and preferences untouched.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			font_size += 1;
			if(font_size > MAX_FONT_SIZE){
				font_size = MAX_FONT_SIZE;
			} else {
				if(fileAdapter != null) {
					fileAdapter.setFontSize(font_size);
					fileAdapter.notifyDataSetChanged();
				}
				settings.edit().putInt("FONT_SIZE", font_size).commit();
			}
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			font_size -= 1;
			if(font_size < MIN_FONT_SIZE){
				font_size = MIN_FONT_SIZE;
			} else {
				if(fileAdapter != null) {
					fileAdapter.setFontSize(font_size);
					fileAdapter.notifyDataSetChanged();
				}
				settings.edit().putInt("FONT_SIZE", font_size).commit();
			}
		} else 
		result = super.onKeyDown(keyCode, event);
		return result;
	}
	
	/**
	 * Key-up for the volume keys is consumed too, matching onKeyDown; other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
		} else 
		result = super.onKeyUp(keyCode, event);
		return result;
	}
	
	/**
	 * Finishes without calling setResult, so the caller sees the default cancelled result.
	 */
	@Override
	public void onBackPressed() {
		FileActivity.this.finish();
	}
	
	/**
	 * A non-null result from FileSearchActivity (REQUEST_FILE_SEARCH) is passed on unchanged as this
	 * activity's result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A null intent, as when the search screen is left without choosing, keeps this screen
		// open.
		if(requestCode == REQUEST_FILE_SEARCH && intent != null){
			setResult(Activity.RESULT_OK, intent);
			FileActivity.this.finish();
		}
	}

	/**
	 * Decodes the file through an InputStreamReader using the Johab charset object and re-encodes
	 * the text as MS949 into the file returned by Utils.rename, leaving the source in place. It
	 * returns true only when every character was copied; on any exception a failure toast is shown
	 * and false returned.
	 */
	private boolean convertJohab(File file) {
		boolean result = false;
		File target = Utils.rename(file);
		Writer writer = null;
		Reader reader = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(target), "MS949");
			reader = new InputStreamReader(new FileInputStream(file), new Johab());
			char[] buf = new char[4096];
			int len = 0;
			while((len = reader.read(buf)) != -1) {
				writer.write(buf, 0, len);
			}
			writer.flush();
			// The streams are closed here before the success toast and closed again in finally;
			// the second close runs as well.
			if(writer != null) {
				try {
					writer.close();
				} catch (Exception e) {}
			}
			if(reader != null) {
				try {
					reader.close();
				} catch (Exception e) {}
			}
			result = true;
			Toast alert = Toast.makeText(FileActivity.this,
					R.string.johab_convert_success, Toast.LENGTH_SHORT);
			alert.setGravity(Gravity.CENTER, 0, 0);
			alert.show();
		} catch (Exception e) {
			Toast alert = Toast.makeText(FileActivity.this,
					R.string.johab_convert_fail, Toast.LENGTH_SHORT);
			alert.setGravity(Gravity.CENTER, 0, 0);
			alert.show();
		} finally {
			if(writer != null) {
				try {
					writer.close();
				} catch (Exception e) {}
			}
			if(reader != null) {
				try {
					reader.close();
				} catch (Exception e) {}
			}
		}
		return result;
	}
}
