/*
 * Shows a text file in a movable, resizable overlay window drawn over other apps, kept alive as a
 * foreground service. onCreate reads display options from two SharedPreferences stores, builds the
 * view tree, wires the touch, click, scroll and draw listeners, and adds the frame to the
 * WindowManager. onStartCommand takes the file name and offset from the intent and runs loadText
 * on a new thread, which posts the processed text to the views on the main thread. The first draw
 * then sizes a spacer and scrolls to the saved offset. After that, scroll changes update mInfo and
 * TimeoutHandler writes it to preferences after a 100 ms pause.
 */
package com.pelnevex.tekview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Locale;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class WindowModeService extends Service implements Constrants {
	// settings is the default preference store (display options, window size, position and alpha);
	// preferences is the "TekViewActivity" store, which holds text colors, the current file and
	// the per-file reading history.
	private SharedPreferences settings;
	private SharedPreferences preferences;

	// WindowManager
	private WindowManager mWindowManager = null;
	// WindowView
	private FrameLayout mFrame;
	// Drag overlay, added over the frame only while a move or resize drag is in progress and
	// removed on ACTION_UP or ACTION_CANCEL.
	private LinearLayout mResize;

	private MyTextView tv;
	private MyScrollView sv;
	private Button ibResize;
	private Button ibExit;

	// Last event seen by tv's touch listener; the click listener reads its coordinates to pick a
	// page zone, so it depends on the touch listener having run first for the same gesture.
	private MotionEvent mEvent;
	// Spacer whose height setHiddenHeight sets so that the visible text area holds a whole number
	// of lines.
	private LinearLayout hFrame;
	private LinearLayout.LayoutParams hFrameParams;

	// Created with the service on the main thread; the loader thread posts setText through it, and
	// it also times double taps with MESSAGE_TAB.
	private Handler mHandler = new Handler();

	// Character offset of the first visible line; set from the intent, from a reopened file's
	// history, or from scrolling, and used by moveScroll.
	private int offset = 0;
	private String filename;
	// Canonical path of the current file; TimeoutHandler appends it to "FILE_LIST_" to form the
	// history key.
	private String filename2;
	// Full processed text, null until the first load succeeds; the scroll listener records nothing
	// while it is null.
	private String mText = null;

	private int win_width;
	private int win_height;
	private int position_x;
	private int position_y;
	// centerWidth is the half-width in pixels of the central dead band used for move, double tap
	// and paging; minWidth is eight times that and is the smallest allowed window width or height.
	private float centerWidth;
	private float minWidth;
	private int bg_alpha = 255;
	private boolean remove_indent = true;
	private boolean ln_add = false;
	private boolean ln_remove = true;
	private boolean ln_space = false;
	private int ln_edit = 3;
	private boolean char_wrap = false;
	private boolean speed_up = true;

	private TextProcessDBAdapter tpDBAdapter;

	// Set while setHiddenHeight runs; scroll events seen then are not saved as reading position,
	// and onDrawed uses it to decide on moveScroll.
	private boolean isHiddenHeight = false;
	// True from the start of a load or the end of a resize until the first draw has positioned the
	// text; while true, scroll events do not overwrite the saved offset.
	private boolean isFirst = true;
	private boolean fix_last_page = true;
	private boolean fix_bottom_page = true;

	// Selects the tap axis and direction for paging (values 0 to 3, see the tv click listener).
	private int paging_mode = 1;
	// Number of lines kept on screen from the old page when paging; each kept line shortens the
	// step by one lineHeight.
	private int paging_keep_line = 0;
	private boolean prev_file_open = false;
	private boolean next_file_open = false;

	// Guard flags that stop a second prev/next dialog from opening while one is showing; every
	// dialog button and cancel path clears them.
	private boolean isOpenPrev = false;
	private boolean isOpenNext = false;

	private int marginLeft = 0;
	private int marginTop = 0;
	private int marginRight = 0;
	private int marginBottom = 0;

	private boolean screen_scroll = false;
	// Buffer for getLocationOnScreen; baseTop is sv's screen top at the last ACTION_DOWN and
	// converts raw Y into a Y relative to sv.
	private int[] location = new int[2];
	private int baseTop = 0;

	private HistoryInfo mInfo;

	// Debounces history saves: the scroll listener drops any pending SAVE_OFFSET and queues a new
	// one, so a fling writes only once.
	private TimeoutHandler timeoutHandler = new TimeoutHandler(this);

	// Builds the overlay once per service instance, and the order of steps matters: preferences
	// are read first, then the window size is clamped to the screen, then the views are styled and
	// the listeners attached, and only then is mFrame added to the WindowManager and the service
	// made foreground.
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate() {
		super.onCreate();

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		preferences = getSharedPreferences(
				"TekViewActivity", MODE_PRIVATE);

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		// 5 mm converted using the display's x density; at 254 dpi that is 50 px, which makes
		// minWidth 400 px.
		centerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5,
				getResources().getDisplayMetrics());
		minWidth = centerWidth * 8;

		LayoutInflater inflater = LayoutInflater.from(this);

		mFrame = (FrameLayout) inflater.inflate(R.layout.window, null);
		mResize = (LinearLayout) inflater.inflate(R.layout.window_resize, null);
		ibResize = (Button) mFrame.findViewById(R.id.ibRezise);
		ibExit = (Button) mFrame.findViewById(R.id.ibExit);
		hFrame = (LinearLayout) mFrame.findViewById(R.id.hFrame);
		tv = (MyTextView) mFrame.findViewById(R.id.tv);
		sv = (MyScrollView) mFrame.findViewById(R.id.sv);

		// DEFAULT_TEXT_SIZE is in dip and is converted to pixels here, because the size is applied
		// below with COMPLEX_UNIT_PX.
		int defaultTextSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TEXT_SIZE,
				getResources().getDisplayMetrics());

		char_wrap = settings.getBoolean("CHAR_WRAP", char_wrap); // 강제 줄바꿈
		speed_up = settings.getBoolean("SPEED_UP", speed_up); // 속도 향상

		String font_face = settings.getString("FONT_FACE", ""); // 글꼴
		int lineSpace = Utils.parseInt(settings
				.getString("TEXT_LINE_SPACE", "0")); // 줄간격
		int textSize;
		// TEXT_SIZE is stored as a string; a non-numeric value falls back to the dip-based
		// default.
		try {
			textSize = Integer.parseInt(settings.getString("TEXT_SIZE",
					String.valueOf(defaultTextSize))); // 글꼴크기
		} catch (NumberFormatException e) {
			textSize = defaultTextSize;
		}

		// 1. 시스템폰트 - Regular(Default), Sans, Serif
		Typeface typeface;
		// An empty value or one of three fixed names selects a built-in typeface; any other value
		// is treated as a font file path, and a load failure falls back to the default.
		if (font_face.equals("")) {
			typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
		} else if (font_face.equals("/monospace.ttf")) {
			typeface = Typeface.MONOSPACE;
		} else if (font_face.equals("/sans-serif.ttf")) {
			typeface = Typeface.SANS_SERIF;
		} else if (font_face.equals("/serif.ttf")) {
			typeface = Typeface.SERIF;
		} else { // 2. 사용자폰트
			try {
				typeface = Typeface.createFromFile(font_face);
			} catch (Exception e) {
				typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
			}
		}

		int textShadowColor = settings.getInt("TEXT_SHADOW_COLOR", DEFAULT_TEXT_SHADOW_COLOR); // 그림자
		boolean text_shadow = settings.getBoolean("TEXT_SHADOW", false);

		marginLeft = Utils.parseInt(settings.getString("MARGIN_LEFT", "0")); // 좌측
		marginTop = Utils.parseInt(settings.getString("MARGIN_TOP", "0")); // 상단
		marginRight = Utils.parseInt(settings.getString("MARGIN_RIGHT", "0")); // 우측
		marginBottom = Utils.parseInt(settings.getString("MARGIN_BOTTOM", "0")); // 하단

		boolean scrollbar_fading = settings.getBoolean("SCROLLBAR_FADING",
				false); // 스크롤바 자동으로 숨기기
		screen_scroll = settings.getBoolean("SCREEN_SCROLL", screen_scroll); // 화면

		fix_last_page = settings.getBoolean("FIX_LAST_PAGE", true); // 문서 마지막
		fix_bottom_page = settings.getBoolean("FIX_BOTTOM_PAGE", true); // 창 크기
		paging_mode = Utils.parseInt(settings.getString("PAGING_MODE",
				String.valueOf(paging_mode))); // 클릭 방향
		paging_keep_line = Utils.parseInt(settings.getString("PAGING_KEEP_LINE",
				String.valueOf(paging_keep_line))); // 줄수 유지
		prev_file_open = settings.getBoolean("PREV_FILE_OPEN", prev_file_open); // 앞 파일 자동으로 열기
		next_file_open = settings.getBoolean("NEXT_FILE_OPEN", next_file_open); // 뒤 파일 자동으로 열기

		int lineColor = settings.getInt("LINE_COLOR", DEFAULT_LINE_COLOR); // 줄 색상
		int lineType = settings.getInt("LINE_TYPE", LINE_TYPE_NO); // 줄 스타일
		int textColor = preferences.getInt("TEXT_COLOR", DEFAULT_TEXT_COLOR); // 글자색
		int textBgColor = preferences.getInt("TEXT_BGCOLOR", DEFAULT_TEXT_BGCOLOR); // 배경색
		bg_alpha = settings.getInt("BG_ALPHA", bg_alpha); // 배경 투명도
		remove_indent = settings.getBoolean("REMOVE_INDENT", remove_indent); // 들여쓰기
																				// 제거
		ln_add = settings.getBoolean("LN_ADD", ln_add); // 줄바꿈 추가
		ln_remove = settings.getBoolean("LN_REMOVE", ln_remove); // 줄바꿈 제거
		ln_space = settings.getBoolean("LN_SPACE", ln_space); // 줄바꿈 공백
		ln_edit = Integer.parseInt(settings.getString("LN_EDIT",
				String.valueOf(ln_edit))); // 줄바꿈 편집

		// 창 크기
		int defaultWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.5f);
		int defaultHheight = (int) (getResources().getDisplayMetrics().heightPixels * 0.5f);
		win_width = settings.getInt("WIN_WIDTH", defaultWidth);
		win_height = settings.getInt("WIN_HEIGHT", defaultHheight);

		// 창 위치
		position_x = settings.getInt("POSITION_X", 0);
		// Negative saved positions are reset to 0 so the window starts on screen.
		if (position_x < 0)
			position_x = 0;
		position_y = settings.getInt("POSITION_Y", 0);
		if (position_y < 0)
			position_y = 0;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// Width is first cut to fit right of position_x and then raised to minWidth, so minWidth
		// wins; e.g. screen 1080, x 900, saved width 540 gives 180, which is raised to 400 when
		// minWidth is 400. Height follows the same rule.
		if (win_width > screenWidth - position_x)
			win_width = screenWidth - position_x;
		if (win_width < minWidth)
			win_width = (int) minWidth;

		if (win_height > screenHeight - position_y)
			win_height = screenHeight - position_y;
		if (win_height < minWidth)
			win_height = (int) minWidth;

		// 배경색
		mFrame.setBackgroundColor(textBgColor);
		// Alpha goes only to the background drawable, so the text stays fully opaque while the
		// background fades.
		mFrame.getBackground().setAlpha(bg_alpha);

		// 스크롤바
		sv.setVerticalScrollBarEnabled(true);
		sv.setScrollbarFadingEnabled(scrollbar_fading);
		// sv gets screen_scroll here and again after every move drag; it gets true for the length
		// of a move drag.
		sv.setScrollDiabled(screen_scroll);

		// 글꼴
		tv.setTypeface(typeface);
		// 글자크기
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// 줄간격
		tv.setLineSpacing(lineSpace);

		// 글자 그림자
		if (text_shadow) {
			tv.setShadowLayer(2f, 1.0f, 1.0f, textShadowColor);
		}

		// 정확한 페이지
		tv.setFixLastPage(fix_last_page && fix_bottom_page ? true : false);
		tv.setCharWrap(char_wrap); // 강제 줄바꿈
		tv.setSpeedUp(speed_up); // 속도 향상
		tv.setSoundEffectsEnabled(false);

		// 여백
		tv.setPadding(marginLeft, 0, marginRight, 0);
		sv.setPadding(0, marginTop, 0, marginBottom);

		tv.setLineColor(lineColor);
		tv.setLineType(lineType);

		tv.setTextColor(textColor);
		if (text_shadow) {
			tv.setShadowLayer(2f, 1.0f, 1.0f, textShadowColor);
		}

		// Exit commits preferences, reopens TekViewActivity with LOCK_OK and WINDOW_MODE flags,
		// then stops the service; FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
		// Service context.
		ibExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        			preferences.edit().commit();
        		}
				Intent intent = new Intent(WindowModeService.this,
						TekViewActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("LOCK_OK", true);
				intent.putExtra("WINDOW_MODE", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				stopSelf();
			}
		});
		// Long press on exit opens the background alpha slider instead of exiting.
		ibExit.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showSeekDialog();
				return true;
			}
		});

		// On Honeycomb and later, sv's first layout calls setHiddenHeight("FixPage") once and the
		// listener then removes itself, so the spacer is sized when sv first has a real height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top,
						int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					sv.removeOnLayoutChangeListener(this);
					setHiddenHeight("FixPage");
				}
			});
		}

		sv.setOnScrollChangedListener(new OnScrollChangedListener() {
			@Override
			public void onScrollChanged(int x, int y, int oldx, int oldy) {
				// Each condition has a purpose: text must be loaded, history must exist, the first
				// positioning must be finished and the spacer must not be changing; otherwise a
				// layout-driven scroll would overwrite the saved offset.
				if (mText != null) {
					if (mInfo != null) {
						if (!isFirst) {
							if (!isHiddenHeight) {
								MyLayout ly = tv.getLayout();
								if (ly != null) {
									// 기존 메시지 삭제
									timeoutHandler.removeMessages(SAVE_OFFSET);

									// offset is the first character of the line at the top edge,
									// and endOffset is the end of the line at the bottom edge;
									// e.g. endOffset 2500 in a 10000-char text records 25%.
									offset = ly.getLineStart(ly
											.getLineForVertical(y));
									int endOffset = ly.getLineEnd(ly
											.getLineForVertical(y
													+ sv.getHeight()));

									mInfo.setOffset(offset);
									mInfo.setReadTime(System.currentTimeMillis());
									mInfo.setReadPercent(((float) endOffset / mText.length()) * 100);

									// Any pending save was removed above, so only the last scroll
									// in a burst is written, 100 ms after the scrolling stops.
									timeoutHandler.sendEmptyMessageDelayed(
											SAVE_OFFSET, 100);
								}
							}
						}
					}
				}
			}
		});

		// Moves the window when a drag starts in the central square of width and height
		// 2*centerWidth; touches elsewhere fall through to scrolling and to the click listener.
		tv.setOnTouchListener(new View.OnTouchListener() {
			private int initX, initY;
			private int downX, downY;
			private int screenWidth, screenHeight;
			private long eventTimeP;
			private boolean isMove = false;

			@Override
			@TargetApi(Build.VERSION_CODES.GINGERBREAD)
			public boolean onTouch(View v, MotionEvent event) {
				// Saved for every action so the click listener that follows ACTION_UP sees the
				// tap's coordinates.
				mEvent = event;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isMove = false;

					initX = position_x;
					initY = position_y;
					downX = (int) event.getRawX();
					downY = (int) event.getRawY();
					eventTimeP = event.getDownTime();

					sv.getLocationOnScreen(location);
					baseTop = location[1];

					int halfX = win_width / 2;
					int halfY = win_height / 2;

					Log.d("", String.format("",
							event.getX(), event.getRawY(), baseTop));

					// X is view-relative, while Y is raw minus sv's screen top; e.g. a 600x800
					// window with centerWidth 50 accepts x 250..350 and y 350..450.
					if (halfX - centerWidth <= event.getX()
							&& event.getX() <= halfX + centerWidth) {
						if (halfY - centerWidth <= (event.getRawY() - baseTop)
								&& (event.getRawY() - baseTop) <= halfY
										+ centerWidth) {

							// Entering move mode disables scrolling so the drag moves the window
							// instead of the text, and adds mResize at the current bounds as the
							// drag overlay.
							isMove = true;

							sv.setScrollDiabled(true);

							// 화면 사이즈 얻기
							DisplayMetrics dm = getResources()
									.getDisplayMetrics();
							screenWidth = dm.widthPixels;
							screenHeight = dm.heightPixels;

							WindowManager.LayoutParams params = new WindowManager.LayoutParams();
							params.type = WindowManager.LayoutParams.TYPE_PHONE;
							params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
									| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
									| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
							params.format = PixelFormat.TRANSLUCENT;
							params.gravity = Gravity.LEFT | Gravity.TOP;
							params.width = win_width;
							params.height = win_height;
							params.x = position_x;
							params.y = position_y;

							mWindowManager.addView(mResize, params);

							// 더블탭 체크
			    			boolean hadTapMessage = mHandler.hasMessages(MESSAGE_TAB);
			    			if (hadTapMessage) {
			    				mHandler.removeMessages(MESSAGE_TAB);
			    				doDoubleTab();
			    			} else {
			    				mHandler.sendEmptyMessageDelayed(MESSAGE_TAB, DOUBLE_TAP_TIMEOUT);
			    			}

							// Consuming ACTION_DOWN keeps tv from treating the center tap as a
							// click, so center taps never page.
							return true;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Only a drag that entered move mode removes the overlay; this pairs every
					// addView in ACTION_DOWN with one removeView.
					if (isMove) {
						isMove = false;
						mWindowManager.removeView(mResize);
						sv.setScrollDiabled(screen_scroll);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		        			settings.edit().commit();
		        		}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (isMove) {
						// 이벤트 발생 시간 이용 동작 조절
						if (event.getEventTime() - eventTimeP < TOUCH_TOLERANCE_TIME) {
							return true;
						}
						eventTimeP = event.getEventTime();

						// New position is the position at ACTION_DOWN plus the raw finger delta,
						// clamped so the window stays fully on screen; e.g. screen 1080, width 600
						// and a target x of 700 becomes 480.
						int newX = initX
								+ ((int) (event.getRawX() - downX));
						int newY = initY
								+ ((int) (event.getRawY() - downY));

						if (newX < 0) {
							newX = 0;
						} else if (newX > (screenWidth - win_width)) {
							newX = screenWidth - win_width;
						}

						if (newY < 0) {
							newY = 0;
						} else if (newY > (screenHeight - win_height)) {
							newY = screenHeight - win_height;
						}

						// Frame and overlay are moved together only when the position changes by
						// at least a pixel, and each step is saved with apply so the next onCreate
						// restores it.
						if ((Utils.abs(newX - position_x) >= 1)
								|| (Utils.abs(newY - position_y) >= 1)) {
							position_x = newX;
							position_y = newY;

							WindowManager.LayoutParams params = (WindowManager.LayoutParams) mFrame
									.getLayoutParams();
							params.x = position_x;
							params.y = position_y;
							mWindowManager.updateViewLayout(mFrame, params);
							mWindowManager.updateViewLayout(mResize, params);

							SharedPreferences.Editor edit = settings.edit();
							edit.putInt("POSITION_X", position_x);
							edit.putInt("POSITION_Y", position_y);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			        			edit.apply();
			        		} else {
			        			edit.commit();
			        		}
						}
					}
					break;
				}
				// Returning false for other events lets tv and the scroll view keep handling them,
				// so scrolling and clicks still work.
				return false;
			}
		});

		// Picks the page direction from the tap saved in mEvent. Mode 1: above the center band
		// goes back and below it goes forward; mode 0 is the reverse; mode 2 uses left/right of
		// the band (left goes back); mode 3 reverses mode 2. Taps inside the band do nothing.
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int halfX = win_width / 2;
				int halfY = win_height / 2;

				if (paging_mode == 1) {
					if (mEvent.getRawY() - baseTop <= halfY - centerWidth) {
						prevPage();
					} else if (mEvent.getRawY() - baseTop >= halfY
							+ centerWidth) {
						nextPage();
					}
				} else if (paging_mode == 0) {
					if (mEvent.getRawY() - baseTop <= halfY - centerWidth) {
						nextPage();
					} else if (mEvent.getRawY() - baseTop >= halfY
							+ centerWidth) {
						prevPage();
					}
				} else if (paging_mode == 2) {
					if (mEvent.getX() <= halfX - centerWidth) {
						prevPage();
					} else if (mEvent.getX() >= halfX + centerWidth) {
						nextPage();
					}
				} else if (paging_mode == 3) {
					if (mEvent.getX() <= halfX - centerWidth) {
						nextPage();
					} else if (mEvent.getX() >= halfX + centerWidth) {
						prevPage();
					}
				}
			}
		});

		// Resizes from the resize button: ACTION_DOWN shows mResize at the current bounds, moves
		// resize only that overlay, and release applies the final size to mFrame, so the text
		// reflows once instead of on every move.
		ibResize.setOnTouchListener(new View.OnTouchListener() {
			private int initWidth, initHeight;
			private int downX, downY;
			private int screenWidth, screenHeight;
			private long eventTimeP;

			@TargetApi(Build.VERSION_CODES.GINGERBREAD)
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					initWidth = win_width;
					initHeight = win_height;
					downX = (int) event.getRawX();
					downY = (int) event.getRawY();
					eventTimeP = event.getDownTime();

					// 화면 사이즈 얻기
					DisplayMetrics dm = getResources().getDisplayMetrics();
					screenWidth = dm.widthPixels;
					screenHeight = dm.heightPixels;

					WindowManager.LayoutParams params = new WindowManager.LayoutParams();
					params.type = WindowManager.LayoutParams.TYPE_PHONE;
					params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
					params.format = PixelFormat.TRANSLUCENT;
					params.gravity = Gravity.LEFT | Gravity.TOP;
					params.width = win_width;
					params.height = win_height;
					params.x = position_x;
					params.y = position_y;

					mWindowManager.addView(mResize, params);

					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mWindowManager.removeView(mResize);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            			settings.edit().commit();
            		}
					// Setting isFirst makes the next draw call setHiddenHeight("First"), which
					// resizes the spacer and scrolls back to offset after the reflow.
					isFirst = true;
					WindowManager.LayoutParams params2 = (WindowManager.LayoutParams) mFrame
							.getLayoutParams();
					params2.width = win_width;
					params2.height = win_height;
					mWindowManager.updateViewLayout(mFrame, params2);
					break;
				case MotionEvent.ACTION_MOVE:
					// 이벤트 발생 시간 이용 동작 조절
					if (event.getEventTime() - eventTimeP < TOUCH_TOLERANCE_TIME) {
						return true;
					}
					eventTimeP = event.getEventTime();

					int newWidth = initWidth + ((int) (event.getRawX() - downX));
					int newHeight = initHeight
							+ ((int) (event.getRawY() - downY));

					// The size is cut to the screen's right and bottom edges; if either side would
					// drop below minWidth the whole step is ignored and the last valid size is
					// kept.
					if (newWidth > (screenWidth - position_x)) {
						newWidth = screenWidth - position_x;
					}

					if (newHeight > (screenHeight - position_y)) {
						newHeight = screenHeight - position_y;
					}

					if ((newWidth >= minWidth) && (newHeight >= minWidth)) {
						if ((Utils.abs(newWidth - win_width) >= 1)
								|| (Utils.abs(newHeight - win_height) >= 1)) {

							win_width = newWidth;
							win_height = newHeight;

							WindowManager.LayoutParams resizeParams = (WindowManager.LayoutParams) mResize
									.getLayoutParams();
							resizeParams.width = win_width;
							resizeParams.height = win_height;
							mWindowManager.updateViewLayout(mResize, resizeParams);

							SharedPreferences.Editor edit = settings.edit();
							edit.putInt("WIN_WIDTH", win_width);
							edit.putInt("WIN_HEIGHT", win_height);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        	    			edit.apply();
	        	    		} else {
	        	    			edit.commit();
	        	    		}
						}
					}
					break;
				}
				return false;
			}
		});

		// After text is set, the first draw with content sizes the spacer and scrolls to offset
		// through setHiddenHeight("First") and clears isFirst. If a draw finds isHiddenHeight set
		// while isFirst is still true, it scrolls there directly.
		tv.setOnDrawedListener(new OnDrawedListener() {
			@Override
			public void onDrawed(Canvas canvas) {
				if (isHiddenHeight) {
					if (isFirst) {
						isFirst = false;
						moveScroll();
					}
					isHiddenHeight = false;
				}

				if (isFirst && tv.length() > 0) {
					isFirst = false;
					setHiddenHeight("First");
				}
			}
		});

		// TYPE_PHONE floats over other apps; FLAG_NOT_FOCUSABLE leaves key input to the app
		// beneath, and FLAG_NOT_TOUCH_MODAL passes touches outside the window through; LEFT|TOP
		// gravity makes x,y offsets from the screen's top-left.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
		params.format = PixelFormat.TRANSLUCENT;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.width = win_width;
		params.height = win_height;
		params.x = position_x;
		params.y = position_y;

		mWindowManager.addView(mFrame, params);

		// foreground 설정
		Notification noti = new Notification();
		noti.when = 0;
		noti.flags = Notification.FLAG_FOREGROUND_SERVICE;
		noti.contentView = new RemoteViews(getPackageName(),
				R.layout.notification);
		noti.contentIntent = PendingIntent.getActivity(this, 0, new Intent(
				this, TekViewActivity.class), 0);
		startForeground(NOTIFICATION_ID, noti);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	// Closes the adapter that getText opened and removes the overlay frame that onCreate added.
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (tpDBAdapter != null) {
			tpDBAdapter.close();
			tpDBAdapter = null;
		}
		mWindowManager.removeView(mFrame);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Each start replaces the file and offset and resets mInfo with zero time and percent;
	// START_REDELIVER_INTENT makes the system resend this intent if the process is killed, which
	// reopens the same file at the same offset.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		filename = intent.getStringExtra("FILENAME");
		filename2 = intent.getStringExtra("FILENAME2");

		offset = intent.getIntExtra("OFFSET", 0);
		mInfo = new HistoryInfo(offset, 0, 0);

		new Thread(new Runnable() {
			@Override
			public void run() {
				loadText();
			}
		}).start();

		return START_REDELIVER_INTENT;
	}

	// Snaps the scroll to a line boundary and steps back one page of whole lines, minus the kept
	// lines. E.g. lineHeight 40, scrollY 1030 gives 1000; sv 820 with margins 10+10 gives 800;
	// keep 1 gives a target of 240. At the very top with prev_file_open set, it asks to open the
	// previous file instead.
	private void prevPage() {
		int lineHeight = tv.getLineHeight();
		int scrollY = (sv.getScrollY() / lineHeight) * lineHeight;
		int scrollHeight = ((sv.getHeight() - marginTop - marginBottom) / lineHeight) * lineHeight; // 줄
		int prevScrollY = scrollY - scrollHeight + (paging_keep_line * lineHeight);

		if (prev_file_open && scrollY == 0 && filename.length() > 0) {
			openPrevFile();
		} else {
			sv.scrollTo(0, prevScrollY);
		}
	}

	// Same arithmetic as prevPage but forward; when next_file_open is set and sv.isScrollTo
	// reports false for the target, it asks to open the next file instead of scrolling.
	private void nextPage() {
		int lineHeight = tv.getLineHeight();
		int scrollY = (sv.getScrollY() / lineHeight) * lineHeight;
		int scrollHeight = ((sv.getHeight() - marginTop - marginBottom) / lineHeight) * lineHeight; // 줄
		int nextScrollY = scrollY + scrollHeight - (paging_keep_line * lineHeight);

		if (next_file_open && !sv.isScrollTo(0, nextScrollY)
				&& filename.length() > 0) {
			openNextFile();
		} else {
			sv.scrollTo(0, nextScrollY);
		}
	}

	// Only one prompt can be shown at a time; TYPE_SYSTEM_ALERT is set because a service has no
	// activity window to attach a dialog to.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void openPrevFile() {
		if (!isOpenPrev) {
			isOpenPrev = true;

			AlertDialog.Builder prevDialog;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				prevDialog = new AlertDialog.Builder(new ContextThemeWrapper(
						this, R.style.Theme_Dialog));
			} else {
				prevDialog = new AlertDialog.Builder(this);
			}
			prevDialog.setIcon(android.R.drawable.ic_dialog_alert);
			prevDialog.setTitle(R.string.prev_file_open_title);
			prevDialog.setMessage(R.string.prev_file_open_message);
			prevDialog.setPositiveButton(R.string.button_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							isOpenPrev = false;

							File file, prevFile;
							file = new File(filename);

							// 이전 파일 찾기
							File dir = file.getParentFile();
							final boolean show_hidden_file = settings.getBoolean("SHOW_HIDDEN_FILE", false);
							File[] files = dir.listFiles(new FileFilter() {
								@Override
								public boolean accept(File file) {
									if (show_hidden_file || !file.getName().startsWith(".")) {
										if (file.isFile()) {
											if (file.getName().toLowerCase(
													Locale.KOREA).endsWith(".txt")) {
												return true;
											} else {
												return false;
											}
										} else {
											return false;
										}
									} else {
										return false;
									}
								}
							});

							try { // ConcurrentModificationException
								int file_sort = settings.getInt("FILE_SORT", 0);
								if (file_sort == 0) {
									Arrays.sort(files, FileComparator.nameAsc2);
								} else if (file_sort == 1) {
									Arrays.sort(files,
											FileComparator.nameDesc2);
								} else if (file_sort == 2) {
									Arrays.sort(files, FileComparator.sizeAsc2);
								} else if (file_sort == 3) {
									Arrays.sort(files,
											FileComparator.sizeDesc2);
								} else if (file_sort == 4) {
									Arrays.sort(files, FileComparator.dateAsc2);
								} else if (file_sort == 5) {
									Arrays.sort(files,
											FileComparator.dateDesc2);
								}
							} catch (ConcurrentModificationException e) {
							}

							prevFile = null;
							// The previous file is the entry just before the current one; if the
							// current file is first or missing from the list, a toast is shown
							// instead.
							for (int i = 0; i < files.length; i++) {
								if (file.equals(files[i])) {
									if (i - 1 >= 0) {
										prevFile = files[i - 1];
									}
									break;
								}
							}

							if (prevFile == null) {
								Toast toast = Toast.makeText(
										WindowModeService.this,
										R.string.prev_file_open_first,
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							} else {
								filename = prevFile.getAbsolutePath();
								filename2 = Utils.getCanonicalPath(prevFile);

								// History is a comma-separated string of offset, read time and
								// percent, and missing fields read as 0; an entry stored as an int
								// raises ClassCastException and is rewritten as a string.
								String key = "FILE_LIST_" + filename2;
								String history;
								try {
									history = preferences.getString(key,
											DEFAULT_HISTORY);
								} catch (ClassCastException e) {
									int offset = preferences.getInt(key, 0);
									history = String.format(Locale.KOREA,
											"", offset);
									preferences.edit().putString(key, history)
											.commit();
								}
								String[] arr = history.split(",");

								offset = Utils.parseInt(arr[0]);
								long readTime = arr.length > 1 ? Long
										.parseLong(arr[1]) : 0;
								float readPercent = arr.length > 2 ? Float
										.parseFloat(arr[2]) : 0;
								mInfo = new HistoryInfo(offset, readTime,
										readPercent);

								// The new file and offset are saved for the activity, then the
								// text reloads on a new thread; loadText resets isFirst so the
								// view scrolls to the restored offset.
								SharedPreferences.Editor edit = preferences
										.edit();
								edit.putString("FILENAME", filename);
								edit.putString("FILENAME2", filename2);
								edit.putInt("OFFSET", offset);

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		        					edit.apply();
		        				} else {
		        					edit.commit();
		        				}

								new Thread(new Runnable() {
									@Override
									public void run() {
										loadText();
									}
								}).start();
							}
						}
					});
			prevDialog.setNegativeButton(R.string.button_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isOpenPrev = false;
						}
					});
			prevDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					isOpenPrev = false;
				}
			});
			AlertDialog dialog = prevDialog.create();
			dialog.setCanceledOnTouchOutside(true); // 누르면 종료
			dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}
	}

	// Same flow as openPrevFile but moves to the following file in the sorted list and uses the
	// isOpenNext guard.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void openNextFile() {
		if (!isOpenNext) {
			isOpenNext = true;

			AlertDialog.Builder nextDialog;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				nextDialog = new AlertDialog.Builder(new ContextThemeWrapper(
						this, R.style.Theme_Dialog));
			} else {
				nextDialog = new AlertDialog.Builder(this);
			}
			nextDialog.setIcon(android.R.drawable.ic_dialog_alert);
			nextDialog.setTitle(R.string.next_file_open_title);
			nextDialog.setMessage(R.string.next_file_open_message);
			nextDialog.setPositiveButton(R.string.button_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							isOpenNext = false;

							File file, nextFile;
							file = new File(filename);

							// 다음 파일 찾기
							File dir = file.getParentFile();
							final boolean show_hidden_file = settings.getBoolean("SHOW_HIDDEN_FILE", false);
							File[] files = dir.listFiles(new FileFilter() {
								@Override
								public boolean accept(File file) {
									if (show_hidden_file || !file.getName().startsWith(".")) {
										if (file.isFile()) {
											if (file.getName().toLowerCase(
													Locale.KOREA).endsWith(".txt")) {
												return true;
											} else {
												return false;
											}
										} else {
											return false;
										}
									} else {
										return false;
									}
								}
							});

							try { // ConcurrentModificationException
								int file_sort = settings.getInt("FILE_SORT", 0);
								if (file_sort == 0) {
									Arrays.sort(files, FileComparator.nameAsc2);
								} else if (file_sort == 1) {
									Arrays.sort(files,
											FileComparator.nameDesc2);
								} else if (file_sort == 2) {
									Arrays.sort(files, FileComparator.sizeAsc2);
								} else if (file_sort == 3) {
									Arrays.sort(files,
											FileComparator.sizeDesc2);
								} else if (file_sort == 4) {
									Arrays.sort(files, FileComparator.dateAsc2);
								} else if (file_sort == 5) {
									Arrays.sort(files,
											FileComparator.dateDesc2);
								}
							} catch (ConcurrentModificationException e) {
							}

							// The next file is the entry just after the current one; if the
							// current file is last or missing from the list, a toast is shown
							// instead.
							nextFile = null;
							for (int i = 0; i < files.length; i++) {
								if (file.equals(files[i])) {
									if (i + 1 < files.length) {
										nextFile = files[i + 1];
									}
									break;
								}
							}

							if (nextFile == null) {
								Toast toast = Toast.makeText(
										WindowModeService.this,
										R.string.next_file_open_last,
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							} else {
								filename = nextFile.getAbsolutePath();
								filename2 = Utils.getCanonicalPath(nextFile);

								String key = "FILE_LIST_" + filename2;
								String history;
								try {
									history = preferences.getString(key,
											DEFAULT_HISTORY);
								} catch (ClassCastException e) {
									int offset = preferences.getInt(key, 0);
									history = String.format(Locale.KOREA,
											"", offset);
									preferences.edit().putString(key, history)
											.commit();
								}
								String[] arr = history.split(",");

								offset = Utils.parseInt(arr[0]);
								long readTime = arr.length > 1 ? Long
										.parseLong(arr[1]) : 0;
								float readPercent = arr.length > 2 ? Float
										.parseFloat(arr[2]) : 0;
								mInfo = new HistoryInfo(offset, readTime,
										readPercent);

								SharedPreferences.Editor edit = preferences
										.edit();
								edit.putString("FILENAME", filename);
								edit.putString("FILENAME2", filename2);
								edit.putInt("OFFSET", offset);

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		        					edit.apply();
		        				} else {
		        					edit.commit();
		        				}

								new Thread(new Runnable() {
									@Override
									public void run() {
										loadText();
									}
								}).start();
							}
						}
					});
			nextDialog.setNegativeButton(R.string.button_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isOpenNext = false;
						}
					});
			nextDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					isOpenNext = false;
				}
			});

			AlertDialog dialog = nextDialog.create();
			dialog.setCanceledOnTouchOutside(true); // 누르면 종료
			dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}
	}

	// Slider values 0 to 255 map directly to background alpha. Only user drags change it live; the
	// value is saved when the touch stops, and the dialog sits at the top without dimming so the
	// text stays visible.
	private void showSeekDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		SeekBar seekBar = (SeekBar) inflater.inflate(R.layout.bg_alpha, null);
		seekBar.setMax(255);
		seekBar.setProgress(bg_alpha);

		int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.75f);
		LinearLayout.LayoutParams lLparams = new LinearLayout.LayoutParams(
				width, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lLparams.gravity = Gravity.CENTER;
		lLparams.leftMargin = 8;
		lLparams.rightMargin = 8;
		seekBar.setLayoutParams(lLparams);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					bg_alpha = progress;
					mFrame.getBackground().setAlpha(bg_alpha);
					
					// Before Honeycomb, changing the drawable's alpha does not redraw the frame by
					// itself.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // 2.3 이하
						mFrame.invalidate();
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@TargetApi(Build.VERSION_CODES.GINGERBREAD)
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        			settings.edit().putInt("BG_ALPHA", bg_alpha).apply();
        		} else {
        			settings.edit().putInt("BG_ALPHA", bg_alpha).commit();
        		}
			}
		});

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.addView(seekBar);

		builder.setView(linearLayout);
		builder.setTitle(R.string.window_mode_alpha_title);
		builder.setIcon(android.R.drawable.ic_dialog_dialer);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true); // 누르면 종료
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // dim색창없이
		dialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; // top
		dialog.show();
	}

	// Sizes the spacer so that sv's inner height minus the spacer is a whole number of lines. The
	// current spacer height is added back first, so repeated calls give the same result. E.g.
	// 830-10-10+0 = 810, and 810 % 40 leaves a 10 px spacer. A zero line height leaves it at 0.
	// "First" also scrolls to offset.
	private void setHiddenHeight(String action) {
		isHiddenHeight = true;
		int hHeight = 0;

		if (fix_bottom_page) {
			try {
				hHeight = (sv.getHeight() - marginTop - marginBottom + hFrame
						.getHeight()) % tv.getLineHeight();
			} catch (ArithmeticException e) {
			}
		}
		if (hFrameParams == null) {
			hFrameParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, hHeight);
		} else if (hFrameParams.height != hHeight) {
			hFrameParams.height = hHeight;
		}
		hFrame.setLayoutParams(hFrameParams);
		if (action.equals("First")) {
			moveScroll();
		}
		isHiddenHeight = false;
	}

	private void moveScroll() {
		MyLayout ly = tv.getLayout();
		int lineHeight = tv.getLineHeight();
		int currentLine = ly.getLineForOffset(offset);
		int scrollY = currentLine * lineHeight;
		sv.scrollTo(0, scrollY);
	}

	// Runs off the main thread. A load failure leaves mText unchanged and returns; setText is
	// posted through mHandler because views may only be touched on the main thread. Out-of-memory
	// errors during reading or setText show a toast with the file name and size.
	private void loadText() {
		isFirst = true;

		final File file = new File(filename);
		try {
			try {
				Charset charset = CharsetToolkit.guessEncoding(file);
				mText = getText(file, charset);
			} catch (Exception e) {
				Log.e("", "", e);
				return;
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						tv.setText(mText);
					} catch (OutOfMemoryError oome) {
						Log.e("", "", oome);
						System.gc();
						Runtime.getRuntime().gc();
						tv.post(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(
										WindowModeService.this,
										getString(R.string.low_memory_message,
												file.getName() + "("
														+ Utils.getFileSize(file.length())
														+ ")"), Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
					}
				}
			});
		} catch (OutOfMemoryError oome) {
			Log.e("", "", oome);
			System.gc();
			Runtime.getRuntime().gc();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(
							WindowModeService.this,
							getString(R.string.low_memory_message, file
									.getName()
									+ "("
									+ Utils.getFileSize(file.length()) + ")"),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});
		}
	}

	// Per-file processing options come from the database keyed by canonical path; when none exist,
	// the current global options are inserted first. A cached copy is used when its modification
	// time equals the source's; otherwise the file is read and reprocessed, and the result is
	// written to the cache in the background. Returns null when reading fails.
	private String getText(File file, Charset charset) {
		String filename = Utils.getCanonicalPath(file);

		tpDBAdapter = TextProcessDBAdapter.open(this);
		TextProcess textProcess = tpDBAdapter.getTextProcess(filename);
		if (textProcess == null) {
			textProcess = new TextProcess();
			textProcess.setFilename(filename);
			textProcess.setLn_remove(ln_remove);
			textProcess.setLn_space(ln_space);
			textProcess.setRemove_indent(remove_indent);
			textProcess.setChar_wrap(char_wrap);
			textProcess.setLn_edit(ln_edit);
			textProcess.setLn_add(ln_add);
			tpDBAdapter.insertTextProcess(textProcess);
		}

		filename = Utils.getCacheName(filename);

		boolean ln_remove = textProcess.isLn_remove();
		boolean ln_space = textProcess.isLn_space();
		boolean remove_indent = textProcess.isRemove_indent();
		boolean char_wrap = textProcess.isChar_wrap();
		int ln_edit = textProcess.getLn_edit();
		boolean ln_add = textProcess.isLn_add();
		// The file's own char_wrap option overrides the global one set in onCreate.
		tv.setCharWrap(char_wrap);

		File target = new File(getCacheDir(), filename);
		StringBuilder sb = new StringBuilder();
		String txt;

		// 캐시파일이 있다면
		BufferedReader br = null;
		if (target.exists()
				&& target.lastModified() == file.lastModified()) {
			try {
				char[] cbuf = new char[BUFFER_SIZE];
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(target), charset), BUFFER_SIZE);
				int len;
				while ((len = br.read(cbuf)) != -1) {
					sb.append(cbuf, 0, len);
				}
				txt = sb.toString();
			} catch (Exception e) {
				return null;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Exception e) {
					}
				}
			}
		} else { // 보통의 경우...
			// 읽기
			try {
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(file), charset), BUFFER_SIZE);
				while (true) {
					String str = br.readLine();
					if (str == null)
						break;
					// readLine drops each line ending, so every line gets exactly one "\n"
					// whatever the file used.
					sb.append(str + "\n");
				}
			} catch (Exception e) {
				return null;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Exception e) {
					}
				}
			}

			// One non-overlapping pass: four spaces become two and three become two, so runs of
			// spaces are only partly collapsed.
			txt = sb.toString().replace("\t", " ").replace("  ", " ");

			// 들여쓰기 제거
			if (remove_indent) {
				txt = txt.replaceAll("", "\n");
			}

			// 줄바꿈
			if (ln_edit == 1) {
				txt = txt.replaceAll("", "\n");
			} else if (ln_edit == 2) {
				// Each pair of newlines becomes one, e.g. "\n\n\n" becomes "\n\n".
				txt = txt.replaceAll("\n{2}", "\n");
			} else if (ln_edit == 3) {
				txt = txt.replaceAll("", "\n\n");
			}

			// 줄바꿈 제거
			if (ln_remove) {
				if (ln_space) {
					txt = txt.replaceAll("", "$1 $2");
				} else {
					txt = txt.replaceAll("", "$1$2");
				}
				txt = txt.replace("", "").replaceAll("", "$1");
			} else if (ln_space) {
				txt = txt.replaceAll("", "$1 $2")
						.replace("", "").replaceAll("", "$1");
			}

			txt = txt.replaceAll("", "$1 $2").replaceAll("", "$1 $2");

			// 줄바꿈 추가
			if (ln_add) {
				txt = txt.replaceAll("", "$1\n");
			}

			txt = txt.replaceAll("", "").trim();

			// 파일저장
			SaveTempFile stf = new SaveTempFile(file, target, charset, txt);
			stf.start();
		}

		return txt;
	}

	// Double tap in the center square commits preferences and stops the service; onDestroy then
	// removes the window.
	private void doDoubleTab() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			preferences.edit().commit();
		}

		stopSelf();
	}

	// 읽기 기록 저장 핸들러
	static class TimeoutHandler extends Handler {
		private WeakReference<WindowModeService> mService;

		private TimeoutHandler(WindowModeService service) {
			mService = new WeakReference<WindowModeService>(service);
		}

		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
		public void handleMessage(Message msg) {
			// Writes the global OFFSET and the per-file history string from mInfo, keyed by
			// filename2; nothing is saved once the service has been collected.
			WindowModeService service = mService.get();
			if (service != null) {
				switch (msg.what) {
				case SAVE_OFFSET:
					HistoryInfo info = service.mInfo;
					String history = String.format(Locale.KOREA,
							"", info.getOffset(), info.getReadTime(), info.getReadPercent());

					SharedPreferences.Editor edit =  service.preferences.edit();
					edit.putInt("OFFSET", info.getOffset());
					edit.putString("FILE_LIST_" + service.filename2, history);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						edit.apply();
					} else {
						edit.commit();
					}

					break;
				}
			}
		}
	}
}
