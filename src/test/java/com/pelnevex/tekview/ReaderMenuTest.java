/*
 * Runs the reader's options menu the way a user would: a menu item is clicked, then the dialog,
 * activity or speech engine it brings up is worked. Checks cover both what the screen shows and
 * what is written to the two preference stores. The helpers wrap the repeated steps, such as
 * opening a reader on a new file, clicking a menu item and taking the latest dialog, clicking a
 * view and idling, and confirming the latest alert. The scroll position is compared as a text
 * offset, and most steps idle the main looper before anything is checked.
 */
package com.pelnevex.tekview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

/**
 * The 14 entries of the reader's menu, each run from the menu as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderMenuTest {
	/**
	 * Writes the text as a UTF-8 file of that name and returns the reader opened on it.
	 */
	private static TekViewActivity reader(String name, String text) throws Exception {
		return TekViewActivityTest.open(TekViewActivityTest.writeFile(name, text, "UTF-8")).get();
	}

	/**
	 * Idles after the click so a dialog posted by the handler exists before getLatestDialog is
	 * read; an entry that shows no dialog returns whatever dialog came last.
	 */
	private static Dialog menu(TekViewActivity reader, int id) {
		shadowOf(reader).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses the positive button of the newest AlertDialog, the confirming step of deletes and
	 * finishing.
	 */
	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Resolves a string resource for comparison with the latest toast's text.
	 */
	private static String toast(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static int scrollY(TekViewActivity reader) {
		return reader.findViewById(R.id.sv).getScrollY();
	}

	/**
	 * Turns the scroll position into the first character of the line at the top. For example, a
	 * scrollY inside the eleventh line gives that line's start offset, so positions compare as
	 * text offsets whatever the pixel sizes.
	 */
	private static int topOffset(TekViewActivity reader) {
		MyLayout ly = ((MyTextView) reader.findViewById(R.id.tv)).getLayout();
		return ly.getLineStart(ly.getLineForVertical(scrollY(reader)));
	}

	/**
	 * The entries that the menu key shows on the screen, in their order; the panel is closed again.
	 */
	private static String menuShown(TekViewActivity reader) {
		// Lets pending work from opening or from an earlier result settle before the key is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View decor = reader.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup panel = null;
		// Keeps the first child of the last window other than the decor; with the panel open, this
		// is the container of its items.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(reader.getWindowManager())).getViews()) {
			panel = window == decor ? panel : (ViewGroup) ((ViewGroup) window).getChildAt(0);
		}
		assertNotNull("no menu shown", panel);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < panel.getChildCount(); i++) {
			TextView item = (TextView) panel.getChildAt(i);
			// Index 1 of the compound drawables is the top one, so each item must show an icon
			// above its label. Labels are joined with a comma after each, for example Go to,Open
			// file,Read aloud,...
			assertNotNull(item.getCompoundDrawables()[1]);
			shown.append(item.getText()).append(',');
		}
		reader.closeOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shown.toString();
	}

	@Test
	public void menuOrderAndLongPresses() throws Exception {
		// MENU_ORDER lists entry indexes in display order: swapping 0 and 1 puts Go to first, and
		// swapping 12 and 13 only changes the tail. Indexes 6 and 13 here make a long press on the
		// text open the find dialog and a long press of the menu key open the help dialog.
		ReaderSettingsTest.settings().edit().putString("MENU_ORDER", "1,0,2,3,4,5,6,7,8,9,10,11,13,12")
				.putString("TOUCH_LONGCLICK", "6").putString("MENU_LONGCLICK", "13").commit();
		TekViewActivity reader = reader("order.txt", "text");
		assertTrue(menuShown(reader).startsWith("Go to,Open file,Read aloud,"));

		// a new order from Settings shows at once
		shadowOf(reader).clickMenuItem(Constrants.MENU_SETTINGS);
		Intent settings = shadowOf(reader).getNextStartedActivity();
		ReaderSettingsTest.settings().edit().putString("MENU_ORDER", "2,1,0,3,4,5,6,7,8,9,10,11,12,13").commit();
		// A result coming back from settings makes the reader read MENU_ORDER again, so the new
		// order shows without reopening.
		shadowOf(reader).receiveResult(settings, Activity.RESULT_OK, null);
		assertTrue(menuShown(reader).startsWith("Read aloud,Go to,Open file,"));

		reader.findViewById(R.id.tv).performLongClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.etFind));
		KeyEvent menuKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		assertTrue(reader.dispatchKeyEvent(menuKey));
		// A repeat of the down event flagged FLAG_LONG_PRESS makes the menu key count as long
		// pressed; the reader must consume both events.
		assertTrue(reader.dispatchKeyEvent(KeyEvent.changeFlags(KeyEvent.changeTimeRepeat(menuKey,
				SystemClock.uptimeMillis(), 1), KeyEvent.FLAG_LONG_PRESS)));
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvHelp));
	}

	@Test
	public void fileOpenPageMoveAndRotation() throws Exception {
		TekViewActivity reader = reader("move.txt", TekViewActivityTest.lines(300));
		shadowOf(reader).clickMenuItem(Constrants.MENU_FILE_OPEN);
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(FileActivity.class.getName(), started.getComponent().getClassName());
		// The file list receives the open file's path under the extra filename.
		assertTrue(started.getStringExtra("filename").endsWith("move.txt"));

		int length = ((MyTextView) reader.findViewById(R.id.tv)).length();
		Dialog move = menu(reader, Constrants.MENU_PAGE_MOVE);
		click(move, R.id.btRight10);
		// Positions are compared as percentages within 1, using integer arithmetic. For example,
		// top offset 1234 of length 12000 gives 123400 / 12000 = 10.
		assertEquals(10, topOffset(reader) * 100 / length, 1);
		EditText etMove = (EditText) move.findViewById(R.id.etMove);
		// A value above 100 is cleared from the field, while 50 stays and is applied when the
		// dialog closes.
		etMove.setText("150");
		assertEquals("", etMove.getText().toString());
		etMove.setText("50");
		click(move, R.id.btMoveClose);
		assertEquals(50, topOffset(reader) * 100 / length, 1);
		move = menu(reader, Constrants.MENU_PAGE_MOVE);
		click(move, R.id.btRight1);
		// btMoveInit undoes the 1% step taken since the dialog opened, returning to 50.
		click(move, R.id.btMoveInit);
		assertEquals(50, topOffset(reader) * 100 / length, 1);

		menu(reader, Constrants.MENU_ROTATION);
		// Item 2 of the rotation list requests landscape and is stored as 2 under OREIANTATION.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
		assertEquals(2, TekViewActivityTest.preferences().getInt("OREIANTATION", 0));
	}

	@Test
	public void readingAloudTurnsPagesAndStops() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		TekViewActivity reader = reader("read.txt", TekViewActivityTest.lines(300));
		shadowOf(reader).clickMenuItem(Constrants.MENU_READING);
		TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The first engine fails to init and shows reading_not_init; the next menu press creates a
		// new engine instead of reusing the failed one.
		shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
		assertEquals(toast(R.string.reading_not_init), ShadowToast.getTextOfLatestToast());
		// the next press tries the engine again
		shadowOf(reader).clickMenuItem(Constrants.MENU_READING);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotSame(failed, tts);
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Line 0.", shadowOf(tts).getLastSpokenText());
		// A press while speaking stops the engine, and nothing more is queued after idling.
		shadowOf(reader).clickMenuItem(Constrants.MENU_READING);
		assertTrue(shadowOf(tts).isStopped());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(tts).getSpokenTextList().size());

		// read on to the end, a paragraph at a time, turning the pages
		shadowOf(reader).clickMenuItem(Constrants.MENU_READING);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(301, shadowOf(tts).getSpokenTextList().size());
		assertEquals("Line 299.", shadowOf(tts).getLastSpokenText());
		assertTrue(scrollY(reader) > 0);
	}

	@Test
	public void autoScrollAsksRunsAndStopsOnATap() throws Exception {
		TekViewActivity reader = reader("scroll.txt", TekViewActivityTest.lines(300));
		Dialog scroll = menu(reader, Constrants.MENU_SCROLL);
		((SeekBar) scroll.findViewById(R.id.sbSpeed)).setProgress(98);
		// Progress 98 shows 2 on the label and is stored below as SCROLL_SPEED 99, one more than
		// the bar's progress.
		assertEquals("2", ((TextView) scroll.findViewById(R.id.tvSpeedSec)).getText().toString());
		((CheckBox) scroll.findViewById(R.id.chAsk)).setChecked(true);
		click(scroll, R.id.btScroll);
		assertEquals(99, ReaderSettingsTest.settings().getInt("SCROLL_SPEED", 0));
		// With chAsk checked, SCROLL_NO_ASK is saved as true.
		assertTrue(ReaderSettingsTest.settings().getBoolean("SCROLL_NO_ASK", false));
		// Nothing moves at once; only after 4.1 s of looper time has the view scrolled.
		assertEquals(0, scrollY(reader));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
		int scrolled = scrollY(reader);
		assertTrue(scrolled > 0);

		// A tap in the middle stops scrolling with label_scroll_stop, and a further 4.1 s leaves
		// the position unchanged.
		TekViewActivityTest.tap(reader, 0.5f);
		assertEquals(toast(R.string.label_scroll_stop), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
		assertEquals(scrolled, scrollY(reader));
	}

	@Test
	public void bookmarksAddEditFilterJumpAndDelete() throws Exception {
		File other = TekViewActivityTest.writeFile("other.txt", TekViewActivityTest.lines(300), "UTF-8");
		TekViewActivity reader = TekViewActivityTest.open(other).get();
		// The mark on other.txt is placed after a tap, so the later jump must restore that exact
		// offset.
		TekViewActivityTest.tap(reader, 0.9f);
		int otherOffset = topOffset(reader);
		Dialog bookmark = menu(reader, Constrants.MENU_BOOKMARK);
		click(bookmark, R.id.btBookmarkAdd);
		click(ShadowDialog.getLatestDialog(), R.id.btBookmark);

		String paragraph = "A first paragraph longer than a title may be, cut at fifty characters";
		File file = TekViewActivityTest.writeFile("marks.txt", paragraph + "\n" + TekViewActivityTest.lines(300), "UTF-8");
		reader.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		TekViewActivityTest.waitText(reader);
		bookmark = menu(reader, Constrants.MENU_BOOKMARK);
		click(bookmark, R.id.btBookmarkAdd);
		Dialog add = ShadowDialog.getLatestDialog();
		EditText etBookmark = (EditText) add.findViewById(R.id.etBookmark);
		// The suggested title is the first 50 characters of the paragraph at the top.
		assertEquals(paragraph.substring(0, 50), etBookmark.getText().toString());
		etBookmark.setText(" ");
		click(add, R.id.btBookmark);
		// A title of only a space is refused with bookmark_no_title.
		assertEquals(toast(R.string.bookmark_no_title), ShadowToast.getTextOfLatestToast());
		etBookmark.setText("Start");
		click(add, R.id.btBookmark);
		assertEquals(toast(R.string.bookmark_added), ShadowToast.getTextOfLatestToast());

		click(bookmark, R.id.btBookmarkAdd);
		// Adding again at the same place reports bookmark_exist_message, and btBookmarkEdit
		// renames the existing mark to Beginning instead of adding a second one.
		assertEquals(toast(R.string.bookmark_exist_message), ShadowToast.getTextOfLatestToast());
		add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.etBookmark)).setText("Beginning");
		click(add, R.id.btBookmarkEdit);
		ExpandableListView lvBookmark = (ExpandableListView) bookmark.findViewById(R.id.lvBookmark);
		assertEquals("Beginning", ((BookmarkExpandableAdapter) lvBookmark.getExpandableListAdapter()).getChild(0, 0).getTitle());

		((RadioButton) bookmark.findViewById(R.id.rdBookmarkAll)).setChecked(true);
		// rdBookmarkAll shows one group per file, here marks.txt and other.txt; the filter oth
		// leaves only other.txt's group.
		assertEquals(2, lvBookmark.getExpandableListAdapter().getGroupCount());
		((EditText) bookmark.findViewById(R.id.etBookmarkFilter)).setText("oth");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lvBookmark.getExpandableListAdapter().getGroupCount());
		// Flat position 1 is the row after the group header; clicking it opens other.txt at the
		// saved offset.
		lvBookmark.performItemClick(null, 1, 0);
		TekViewActivityTest.waitText(reader);
		assertEquals("other.txt", ((TextView) reader.findViewById(R.id.tvFile)).getText().toString());
		assertEquals(otherOffset, topOffset(reader));

		bookmark = menu(reader, Constrants.MENU_BOOKMARK);
		lvBookmark = (ExpandableListView) bookmark.findViewById(R.id.lvBookmark);
		// Item 0 of the long-press choices, once confirmed, removes the one mark shown. Only the
		// mark on marks.txt remains in the table.
		lvBookmark.getOnItemLongClickListener().onItemLongClick(lvBookmark, null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		yes();
		assertEquals(0, lvBookmark.getExpandableListAdapter().getGroupCount());
		assertEquals(1, BookmarkDBAdapter.open(reader).getBookmarkCount());
		((RadioButton) bookmark.findViewById(R.id.rdBookmarkAll)).setChecked(true);
		lvBookmark.getOnItemLongClickListener().onItemLongClick(lvBookmark, null, 1, 0);
		// With every file listed, item 2 confirmed leaves the table empty.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		yes();
		assertEquals(0, BookmarkDBAdapter.open(reader).getBookmarkCount());
	}

	@Test
	public void findMarksTheMatchAndWraps() throws Exception {
		// Opaque green is set as SEL_COLOR before opening, so the highlight can be recognised by
		// pixel.
		TekViewActivityTest.preferences().edit().putInt("SEL_COLOR", 0xFF00FF00).commit();
		TekViewActivity reader = reader("find.txt", TekViewActivityTest.lines(300));
		MyTextView tv = (MyTextView) reader.findViewById(R.id.tv);
		Dialog find = menu(reader, Constrants.MENU_FIND);
		((EditText) find.findViewById(R.id.etFind)).setText("line 250.");
		click(find, R.id.btFindNext);
		int match = tv.getLayout().getText().toString().indexOf("Line 250.");
		assertEquals(match, topOffset(reader));
		MyLayout ly = tv.getLayout();
		int top = ly.getLineTop(ly.getLineForOffset(match));
		// Draws only to two pixels below the match line's top and reads the pixel just inside the
		// left padding at that top, where the highlight lies.
		Bitmap bitmap = Bitmap.createBitmap(tv.getWidth(), top + 2, Bitmap.Config.ARGB_8888);
		tv.draw(new Canvas(bitmap));
		assertEquals(0xFF00FF00, bitmap.getPixel(tv.getPaddingLeft() + 1, top));

		click(find, R.id.btFindNext);
		// With wrap off, searching on past the only match gives label_find_not_found.
		assertEquals(toast(R.string.label_find_not_found), ShadowToast.getTextOfLatestToast());
		((CheckBox) find.findViewById(R.id.cbWrapFind)).setChecked(true);
		((EditText) find.findViewById(R.id.etFind)).setText("line 2");
		click(find, R.id.btFindPrev);
		assertEquals(tv.getLayout().getText().toString().indexOf("Line 249."), topOffset(reader));
		click(find, R.id.btFindInit);
		assertEquals(tv.getLayout().getText().toString().indexOf("Line 2."), topOffset(reader));
		((EditText) find.findViewById(R.id.etFind)).setText("Line 299.");
		click(find, R.id.btFindNext);
		click(find, R.id.btFindNext);
		assertEquals(toast(R.string.label_find_wrap), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void colorsAreStoredWhereThemesReadThem() throws Exception {
		TekViewActivity reader = reader("color.txt", "text");
		Dialog color = menu(reader, Constrants.MENU_COLOR);
		// the background colour from the picker: black end of the strip, then the center
		click(color, R.id.btBackColor);
		View picker = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// Touch positions are given in dp and scaled by density, so they hit the same spots on any
		// screen.
		float dp = reader.getResources().getDisplayMetrics().density;
		touch(picker, picker.getWidth(), 230 * dp);
		touch(picker, 110 * dp, 110 * dp);
		((CheckBox) color.findViewById(R.id.cbTextShadow)).setChecked(true);
		((RadioButton) color.findViewById(R.id.rdLineTypeDash)).setChecked(true);
		// A file named bg.png that holds the text png is enough for the pick. Afterwards the
		// stored path lies under BACKGROUND_DIR and exists.
		File image = TekViewActivityTest.writeFile("bg.png", "png", "UTF-8");
		click(color, R.id.btSelectImage);
		Intent pick = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The chooser's result is fed back with the file's URI as its data.
		shadowOf(reader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		click(color, R.id.btColor);

		// The colour and image path go to the reader's preferences, while shadow and line type go
		// to the settings store.
		assertEquals(0xFF000000, TekViewActivityTest.preferences().getInt("TEXT_BGCOLOR", 0));
		assertTrue(ReaderSettingsTest.settings().getBoolean("TEXT_SHADOW", false));
		assertEquals(Constrants.LINE_TYPE_DASH, ReaderSettingsTest.settings().getInt("LINE_TYPE", 0));
		String bgImage = TekViewActivityTest.preferences().getString("BGIMAGE_PATH", null);
		assertTrue(bgImage.startsWith(Constrants.BACKGROUND_DIR));
		assertTrue(new File(bgImage).exists());
	}

	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void themeIsWrittenBackAndApplied() throws Exception {
		TekViewActivity reader = reader("theme.txt", "text");
		shadowOf(reader).clickMenuItem(Constrants.MENU_THEME);
		Intent started = shadowOf(reader).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<ThemeActivity> controller = Robolectric.buildActivity(ThemeActivity.class, started).setup();
		ThemeActivity themes = controller.get();
		GridView gvTheme = (GridView) themes.findViewById(R.id.gvTheme);
		// the current settings as a theme, then again with other settings, which is deleted
		ReaderSettingsTest.settings().edit().putString("TEXT_SIZE", "33").putBoolean("TITLE_BAR", false)
				.putString("MARGIN_LEFT", "5").putInt("LINE_TYPE", Constrants.LINE_TYPE_LINE).commit();
		// a background file that is no image
		TekViewActivityTest.preferences().edit().putInt("TEXT_BGCOLOR", 0xFF445566)
				.putString("BGIMAGE_PATH", TekViewActivityTest.writeFile("bg.jpg", "jpg", "UTF-8").getPath()).commit();
		themes.findViewById(R.id.btAdd).performClick();
		ReaderSettingsTest.settings().edit().putString("TEXT_SIZE", "40").putBoolean("TITLE_BAR", true)
				.putString("MARGIN_LEFT", "0").commit();
		TekViewActivityTest.preferences().edit().putInt("TEXT_BGCOLOR", 0xFF000000).commit();
		themes.findViewById(R.id.btAdd).performClick();
		assertEquals(2, gvTheme.getCount());
		// the first one's ruled lines lie one line height apart below the top padding
		for (int i = 0; i < 100 && (i == 0 || gvTheme.getChildAt(0).findViewById(R.id.pb).getVisibility() == View.VISIBLE); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ThemeTextView tv = (ThemeTextView) gvTheme.getChildAt(0).findViewById(R.id.tv);
		Bitmap bitmap = Bitmap.createBitmap(tv.getWidth(), tv.getHeight(), Bitmap.Config.ARGB_8888);
		tv.draw(new Canvas(bitmap));
		for (int line = 1; line <= 3; line++) {
			assertTrue("line " + line, bitmap.getPixel(tv.getWidth() - 4, tv.getPaddingTop() + line * tv.getLineHeight()) != 0);
		}
		// Item 0 of the long-press choices on the second theme removes it.
		gvTheme.getOnItemLongClickListener().onItemLongClick(gvTheme, null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, gvTheme.getCount());

		// Picking the first theme finishes with a result, and passing it to the reader restores
		// it. TEXT_SIZE becomes 33 and the background 0xFF445566, TITLE_BAR false hides lyInfo,
		// and MARGIN_LEFT 5 gives a left padding of 5.
		gvTheme.performItemClick(null, 0, 0);
		assertTrue(themes.isFinishing());
		shadowOf(reader).receiveResult(started, shadowOf(themes).getResultCode(), shadowOf(themes).getResultIntent());
		assertEquals("33", ReaderSettingsTest.settings().getString("TEXT_SIZE", null));
		assertEquals(0xFF445566, TekViewActivityTest.preferences().getInt("TEXT_BGCOLOR", 0));
		assertEquals(View.GONE, reader.findViewById(R.id.lyInfo).getVisibility());
		assertEquals(5, reader.findViewById(R.id.tv).getPaddingLeft());
		controller.destroy();
	}

	@Test
	public void brightness() throws Exception {
		TekViewActivity reader = reader("bright.txt", "text");
		Dialog bright = menu(reader, Constrants.MENU_BRIGHT);
		// btBright3 sets the window brightness to 0.5 at once, and btBright stores it as 50.
		click(bright, R.id.btBright3);
		assertEquals(0.5f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		click(bright, R.id.btBright);
		assertEquals(50, TekViewActivityTest.preferences().getInt("SCREEN_BRIGHT", 0));

		bright = menu(reader, Constrants.MENU_BRIGHT);
		((CheckBox) bright.findViewById(R.id.cbSystemBrightness)).setChecked(true);
		// With cbSystemBrightness checked, the window brightness returns to -1, which means no
		// override of the system value.
		click(bright, R.id.btBright);
		assertEquals(-1f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void historyOpensChecksAndDeletes() throws Exception {
		TekViewActivity reader = reader("old.txt", TekViewActivityTest.lines(300));
		TekViewActivityTest.tap(reader, 0.9f);
		int oldOffset = topOffset(reader);
		File newFile = TekViewActivityTest.writeFile("new.txt", "new", "UTF-8");
		// Opening new.txt after old.txt leaves two history entries, the newest first.
		reader.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(newFile)));
		TekViewActivityTest.waitText(reader);

		Dialog history = menu(reader, Constrants.MENU_HISTORY);
		ListView lvHistory = (ListView) history.findViewById(R.id.lvHistory);
		assertEquals(2, lvHistory.getCount());
		assertEquals("new.txt", ((HistoryInfo) lvHistory.getItemAtPosition(0)).getFile().getName());
		assertEquals(View.GONE, history.findViewById(R.id.lyDel).getVisibility());
		// Check all shows the lyDel bar, and a second click hides it again.
		click(history, R.id.cbChkAll);
		assertEquals(View.VISIBLE, history.findViewById(R.id.lyDel).getVisibility());
		click(history, R.id.cbChkAll);
		((HistoryInfo) lvHistory.getItemAtPosition(0)).setChecked(true);
		// The flag was set directly rather than through a click, so checkedChange is called to
		// update the delete bar.
		reader.checkedChange();
		click(history, R.id.btDel);
		// Confirming the delete removes new.txt from the list and its FILE_LIST_ key from the
		// preferences.
		yes();
		assertEquals(1, lvHistory.getCount());
		assertFalse(TekViewActivityTest.preferences().contains("FILE_LIST_" + newFile.getCanonicalPath()));

		// The remaining entry reopens old.txt at the offset where it was left.
		lvHistory.performItemClick(null, 0, 0);
		TekViewActivityTest.waitText(reader);
		assertEquals("old.txt", ((TextView) reader.findViewById(R.id.tvFile)).getText().toString());
		assertEquals(oldOffset, topOffset(reader));
	}

	@Test
	public void finishAsksFirstAndAutoExit() throws Exception {
		TekViewActivity reader = reader("exit.txt", "text");
		shadowOf(reader).clickMenuItem(Constrants.MENU_FINISH);
		// MENU_FINISH first asks with tekview_finish_message and finishes only after yes.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(toast(R.string.tekview_finish_message), shadowOf(ask).getMessage().toString());
		assertFalse(reader.isFinishing());
		yes();
		assertTrue(reader.isFinishing());

		// AUTO_EXIT 10 makes the reader finish after ten minutes of looper time: it is still open
		// at 9 minutes and finishing at 10.
		ReaderSettingsTest.settings().edit().putString("AUTO_EXIT", "10").commit();
		TekViewActivity timed = reader("timed.txt", "text");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
		assertFalse(timed.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(timed.isFinishing());
	}
}
