/*
 * Lets the user type a keyword and walks the directory tree under a starting folder on a
 * background thread, listing .txt files whose names contain the keyword. Tapping a result returns
 * its absolute and canonical paths to the caller and closes the screen. The worker thread never
 * touches views; it posts FILE_SEARCH_* messages to FileSearchHandler, which updates the adapter
 * and progress dialog on the UI thread. Shared state between the two threads is isCancelSearch,
 * keyword, dir and show_hidden_file, all set on the UI thread before the thread starts. Volume
 * keys change the row font size, which is pushed to the adapter and saved under "FONT_SIZE".
 */
package com.pelnevex.tekview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class FileSearchActivity extends Activity implements Constrants {
	private EditText etSearch;
	private ListView lvFile;
	private ImageButton btSearch;
	private TextView tvPath;
	private FileSearchAdapter adapter;
	private ProgressDialog pdProg;
	/**
	 * Reset to false at each search start and set by the dialog's Cancel button; the walker checks
	 * it on entering each directory and before each entry, so the walk unwinds and still sends
	 * FILE_SEARCH_END.
	 */
	private boolean isCancelSearch = false;
	/**
	 * Root of the walk, set once in onCreate and non-null after it.
	 */
	private File dir = null;
	private SharedPreferences settings;
	private int font_size = DEF_FONT_SIZE;
	private boolean show_hidden_file = false;
	/**
	 * Holds the lowercased keyword during a search; the walker lowercases each name the same way,
	 * so matching ignores case.
	 */
	private String keyword = "";
	/**
	 * Created during field initialisation, so the Handler binds to the looper of the thread
	 * constructing the activity, which is the main thread.
	 */
	private FileSearchHandler fileSearchHandler = new FileSearchHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Must run before setContentView, or the title feature can no longer be changed.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.file_search);
	    
	    settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Brightness comes from the "TekViewActivity" private preferences file, while the other
        // options come from the default preferences.
        SharedPreferences pref_act = getSharedPreferences("TekViewActivity", MODE_PRIVATE);
        int screenBright = pref_act.getInt("SCREEN_BRIGHT", DEFAULT_SCREEN_BRIGHT);
        boolean use_system_brightness = settings.getBoolean("USE_SYSTEM_BRIGHTNESS", false);
        boolean file_open_dark = settings.getBoolean("FILE_OPEN_DARK", false);
        
        // The dark background is used only when the option is on and the stored brightness is 1 or
        // less.
        if(file_open_dark && screenBright <= 1) {
        	try {
        		getWindow().getDecorView().setBackgroundResource(android.R.drawable.screen_background_dark);
        	} catch (Throwable ignored) {}
        }
        
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        
        // Apply screen brightness.
        if(!use_system_brightness) {
            // Stored brightness is a percentage, for example 50 gives 0.5; 0 gives 0.0, which is
            // raised to 0.01.
            float bright = (float)screenBright / 100f;
            if(bright < 0.01f) bright = 0.01f;
            
            params.screenBrightness = bright;
        }
        
        getWindow().setAttributes(params);
        
	    // Full screen.
	    if(settings.getBoolean("FULL_SCREEN", false))
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    // Keep screen.
	    if(settings.getBoolean("KEEP_SCREEN", true))
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    // Read once here, so a change made elsewhere only takes effect when this screen is opened
	    // again.
	    show_hidden_file = settings.getBoolean("SHOW_HIDDEN_FILE", show_hidden_file);
	    
	    font_size = settings.getInt("FONT_SIZE", font_size);
	    adapter = new FileSearchAdapter(this);
	    adapter.setFontSize(font_size);
	    
	    final Intent intent = getIntent();
	    
	    if(intent != null) {
	    	// If getCanonicalFile fails, dir keeps the path as passed; with no extra the walk
	    	// starts at the filesystem root.
	    	dir = (File) intent.getSerializableExtra("dir");
	    }
	    
	    if(dir == null) {
	    	dir = new File("/");
	    } else {
	    	try {
				dir = dir.getCanonicalFile();
			} catch (IOException ignored) {}
	    }
	    
		Button btClose = (Button)findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		
	    tvPath = (TextView) findViewById(R.id.tvPath);
	    etSearch = (EditText) findViewById(R.id.etSearch);
	    lvFile = (ListView) findViewById(R.id.lvFile);
	    btSearch = (ImageButton) findViewById(R.id.btSearch);
	    
	    etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchFiles();
					handled = true;
				}
				
				return handled;
			}
		});
	    
	    btSearch.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				searchFiles();
			}
		});
	    
	    tvPath.setText(dir.getAbsolutePath());

	    lvFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Position indexes the adapter's list, which only FileSearchHandler fills.
				final File file = adapter.getItem(position);
				final String filenm = file.getAbsolutePath();
				final String filenm2 = Utils.getCanonicalPath(file);
				
				final Intent intent = new Intent();
		    	intent.putExtra("filename", filenm);
		    	intent.putExtra("filename2", filenm2);
		    	
		    	// The caller receives both "filename" (absolute path) and "filename2" (from
		    	// Utils.getCanonicalPath).
		    	setResult(RESULT_OK, intent);
		    	finish();
			}
		});
		
	    lvFile.setAdapter(adapter);
	    
	    // The Cancel button only sets isCancelSearch, which the worker polls. The dialog is
	    // dismissed only by FILE_SEARCH_END, once the walk has returned.
	    pdProg = new ProgressDialog(this);
	    pdProg.setIcon(android.R.drawable.ic_dialog_info);
	    pdProg.setTitle(R.string.menu_file_search);
	    pdProg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    pdProg.setIndeterminate(true);
	    // Touching outside the dialog does not close it while the walk is running.
	    pdProg.setCanceledOnTouchOutside(false);
	    pdProg.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    	@Override public void onClick(DialogInterface dialog, int which) {
	    		isCancelSearch = true;
	    	}
	    });
	}
	
	/**
	 * An empty keyword shows a toast and starts nothing. Otherwise the walk runs on a new thread
	 * and reports through the handler: FILE_SEARCH_START, FILE_SEARCH_DIR for the current directory,
	 * FILE_SEARCH_FIND for a match, FILE_SEARCH_END.
	 */
	private void searchFiles() {
		keyword = etSearch.getText().toString();
		
		if(keyword.isEmpty()) {
			Toast toast = Toast.makeText(this, R.string.file_input_name, Toast.LENGTH_SHORT);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
		} else {
			// The same Locale.KOREA is used when lowercasing file names in the walker, so both
			// sides fold case alike.
			keyword = keyword.toLowerCase(Locale.KOREA);
			
			final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			// Cleared before the thread starts so a Cancel from an earlier search does not stop
			// this one.
			isCancelSearch = false;
			
			new Thread() {
				@Override public void run() {
					// FILE_SEARCH_START must be sent first: it clears the list and shows the dialog
					// before any match (FILE_SEARCH_FIND) arrives. The handler delivers messages in
					// the order they were sent.
					fileSearchHandler.sendEmptyMessage(FILE_SEARCH_START);
					searchFiles(dir);
					// After the walk the dialog shows the root path again, then FILE_SEARCH_END
					// closes it.
					fileSearchHandler.sendMessage(fileSearchHandler.obtainMessage(FILE_SEARCH_DIR, dir.getAbsolutePath()));
					fileSearchHandler.sendEmptyMessage(FILE_SEARCH_END);
				}
			}.start();
		}
	}
	
	/**
	 * Depth-first recursion: for each kept entry a file is matched by name and a directory is
	 * reported and descended into. Example: walking /a that contains /a/b sends DIR "/a/b", walks
	 * /a/b, then sends DIR "/a" again so the dialog shows where the walk resumed.
	 */
	private void searchFiles(final File dir) {
		if(isCancelSearch) return;
		
		// Keeps directories and files ending in .txt in any case; names starting with a dot are
		// dropped unless show_hidden_file is set. listFiles returns null for an unreadable
		// directory, and the loop is then skipped.
		final File[] files = dir.listFiles(new FileFilter() {
			@Override public boolean accept(File file) {
				boolean accepted = false;
				final String filename = file.getName();
				
				// 숨김 파일은 설정에 따라 거른다.
				if(show_hidden_file || !filename.startsWith(".")) {
					// 파일이면 텍스트 파일만 검색
					if(file.isFile()) {
						if(filename.toLowerCase(Locale.KOREA).endsWith(".txt")) {
							accepted = true;
						}
					} else {
						// 디렉토리
						accepted = true;
					}
				}
				
				return accepted;
			}
		});
		
		if(files != null) {
			for(File f : files) {
				if(isCancelSearch) break;
				// Entries that resolve elsewhere are not followed or matched, so a link back up
				// the tree cannot make the recursion loop.
				if(isSymbolic(f)) continue;
				
				if(f.isFile()) {
					// 파일을 검색하는 과정에서 파일의 이름이 검색어와 일치하면 UI 스레드에 전달한다.
					if(f.getName().toLowerCase(Locale.KOREA).contains(keyword)) {
						// The File itself travels as msg.obj and is added to the adapter by the
						// handler.
						fileSearchHandler.sendMessage(fileSearchHandler.obtainMessage(FILE_SEARCH_FIND, f));
					}
				} else if(f.isDirectory()) {
					// 디렉토리를 진입할 경우 진입 디렉토리를 UI 스레드에 전달한다.
					fileSearchHandler.sendMessage(fileSearchHandler.obtainMessage(FILE_SEARCH_DIR, f.getAbsolutePath()));
					
					searchFiles(f);
					
					// 디렉토리를 빠져나올 경우 현재 디렉토리를 UI 스레드에 전달한다.
					fileSearchHandler.sendMessage(fileSearchHandler.obtainMessage(FILE_SEARCH_DIR, dir.getAbsolutePath()));
				}
			}
		}
	}
	
	/**
	 * Reports a link when an entry's absolute path differs from its canonical path; because
	 * onCreate canonicalizes the start directory, children of a plain directory compare equal. An
	 * IOException leaves the result false.
	 */
	private boolean isSymbolic(File file) {
		boolean result = false;
		
		try {
			if(!file.getAbsolutePath().equals(file.getCanonicalPath())) {
				result = true;
			}
		} catch (IOException ignored) {}
		
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are always consumed here so they change the text size instead of reaching
		// default key handling.
		boolean isProcessed = true;
		
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// 글자 크기 변경
			font_size++;
			
			// At the limit the size is clamped and nothing is redrawn or saved; for example at
			// MAX_FONT_SIZE another press yields MAX_FONT_SIZE + 1, which is reset.
			if(font_size > MAX_FONT_SIZE) {
				font_size = MAX_FONT_SIZE;
			} else {
				if(adapter != null) {
					adapter.setFontSize(font_size);
					adapter.notifyDataSetChanged();
				}
				
				// 글자 크기 설정값 저장
				settings.edit().putInt("FONT_SIZE", font_size).commit();
			}
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// 글자 크기 변경
			font_size--;
			
			if(font_size < MIN_FONT_SIZE) {
				font_size = MIN_FONT_SIZE;
			} else {
				if(adapter != null) {
					adapter.setFontSize(font_size);
					adapter.notifyDataSetChanged();
				}
				
				// 글자 크기 설정값 저장
				settings.edit().putInt("FONT_SIZE", font_size).commit();
			}
		} else {
			// 볼륨 조절 키 이외는 처리하지 않음.
			isProcessed = super.onKeyDown(keyCode, event);
		}
		
		return isProcessed;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 볼륨 조절 키 이외는 처리하지 않음.
		return (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? true : super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// Finishes without calling setResult, so the caller gets RESULT_CANCELED and no filename
		// extras.
		finish();
	}
	
	/**
	 * Static with a weak reference so messages queued by a still-running walk do not keep a closed
	 * activity alive.
	 */
	static class FileSearchHandler extends Handler {
		private WeakReference<FileSearchActivity> mActivity;
		
		private FileSearchHandler(FileSearchActivity activity) {
			mActivity = new WeakReference<FileSearchActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final FileSearchActivity activity = mActivity.get();
			// A search still walking after the activity closed has no screen left to report to.
			if(activity == null || activity.isFinishing()) return;
			
			switch(msg.what) {
			case FILE_SEARCH_START:
				// 검색 시작
				activity.adapter.clear();
				// The dialog's message view exists only after show(), so it is looked up
				// afterwards; middle ellipsizing keeps both ends of a long path visible on one
				// line.
				activity.pdProg.show();
				
				final TextView tv = (TextView)activity.pdProg.findViewById(android.R.id.message);
				if(tv != null) {
					tv.setSingleLine(true);
					tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				}
				break;
			case FILE_SEARCH_DIR:
				// 진입 디렉토리
				activity.pdProg.setMessage((String)msg.obj);
				break;
			case FILE_SEARCH_END:
				// 검색 종료, 검색된 파일이 없으면 토스트 메시지
				activity.pdProg.dismiss();
				
				// Checked only after dismissing, so the "not found" toast appears once per
				// finished or cancelled search with no matches.
				if(activity.adapter.getCount() == 0) {
					final Toast toast = Toast.makeText(activity, R.string.file_not_found, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case FILE_SEARCH_FIND:
				// 검색된 파일을 리스트에 추가
				activity.adapter.add((File) msg.obj);
				break;
			}
		}
	}
}
