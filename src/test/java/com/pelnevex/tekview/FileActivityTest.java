/*
 * Robolectric tests that drive the file browser through its list rows, menu, long-press dialogs
 * and key events. Each test then checks the results on disk, in settings, in toasts, in sent
 * intents and in the reader. Every test writes its files under a books folder in external storage.
 * start() launches the reader with a main intent, builds the browser the reader starts, and clicks
 * through Internal storage into books. The static helpers find rows by their shown name and press
 * items, menu entries and dialog buttons; click, longPress, answer, enter and find idle the main
 * looper so that posted work settles before the next assertion.
 */
package com.pelnevex.tekview;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The file browser as the reader starts it (launcher start without a last file, or File open),
 * on a folder made for each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileActivityTest {
	/**
	 * The reader that start() or a test builds; a picked file's result is delivered to it and its
	 * text is then checked.
	 */
	private TekViewActivity reader;
	/**
	 * The intent of the latest browser. Tests reuse it to build a fresh browser on the same
	 * request and to hand the browser's result back to the reader.
	 */
	private Intent started;
	/**
	 * The folder each test writes into, under external storage.
	 */
	private File books;
	/**
	 * Default preferences that tests preset and read back, such as FONT_SIZE and FILE_SORT.
	 */
	private SharedPreferences settings;

	@Before
	public void setUp() {
		books = new File(Environment.getExternalStorageDirectory(), "books");
		books.mkdirs();
		// The values written next are committed synchronously, so the first activity built already
		// sees them.
		settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// no probe of this machine's mounts for an SD card notice
		settings.edit().putInt("ANDROID_VERSION", Build.VERSION.SDK_INT).putBoolean("SDCARD_WARNNING", true).commit();
		// Runs in setUp, so it happens before each test builds any activity.
		TekViewActivityTest.bindService();
	}

	static void idle() {
		// Runs the main-looper tasks due within the next 100 ms of shadow time, so posted work and
		// short delays finish without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	File write(String name, String text) throws Exception {
		return write(name, text, "UTF-8");
	}

	File write(String name, String text, String charset) throws Exception {
		File file = new File(books, name);
		// Creates missing subfolders, so names such as sub/one.txt or dest/c.txt work.
		file.getParentFile().mkdirs();
		// The text is encoded in the given charset, such as UTF-16LE or x-Johab, so the browser
		// sees raw bytes in that encoding; a byte-order mark is present only if the text starts
		// with U+FEFF.
		Files.write(file.toPath(), text.getBytes(charset));
		return file;
	}

	FileActivity browser(Intent intent) {
		// Recorded before the build, so a later result can be matched to this intent.
		started = intent;
		// setup() takes the activity through create, start and resume, so its list is ready to
		// read.
		FileActivity fa = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
		idle();
		return fa;
	}

	/** Launcher start without a last file, then Internal storage and books. */
	FileActivity start() {
		reader = Robolectric.buildActivity(TekViewActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		FileActivity fa = browser(shadowOf(reader).getNextStartedActivity());
		// A launch with no last file passes an empty filename. File open, by contrast, passes the
		// open file's path, as the marking test checks.
		assertEquals("", started.getStringExtra("filename"));
		click(fa, fa.getString(R.string.internal_sdcard));
		click(fa, "books");
		return fa;
	}

	static ListView list(FileActivity fa) {
		return (ListView) fa.findViewById(R.id.lvFile);
	}

	static String names(FileActivity fa) {
		return nameList(fa).toString();
	}

	static ArrayList<String> nameList(FileActivity fa) {
		ArrayList<String> names = new ArrayList<String>();
		// Reads the adapter instead of the child views, so rows scrolled off screen are included
		// too.
		for (int i = 0; i < list(fa).getAdapter().getCount(); i++) {
			FileInfo info = (FileInfo) list(fa).getAdapter().getItem(i);
			// An item whose getFilename is null is listed by its file's name.
			names.add(info.getFilename() != null ? info.getFilename() : info.getFile().getName());
		}
		return names;
	}

	static int pos(FileActivity fa, String name) {
		int p = nameList(fa).indexOf(name);
		// The failure message holds the whole list, which shows at once how the order or the
		// filter differed.
		assertTrue(name + " in " + names(fa), p >= 0);
		return p;
	}

	static View row(FileActivity fa, String name) {
		int p = pos(fa, name);
		// A ListView only has child views for visible positions, so the row is scrolled into view
		// first.
		list(fa).setSelection(p);
		idle();
		// The child index is relative to the first visible row: position 25 with row 20 first
		// visible is child 5.
		return list(fa).getChildAt(p - list(fa).getFirstVisiblePosition());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void click(FileActivity fa, String name) {
		int p = pos(fa, name);
		// The item click listener gets the row index as both position and id, with no view.
		list(fa).performItemClick(null, p, p);
		idle();
	}

	static void check(FileActivity fa, String... names) {
		for (String name : names) {
			// Toggles the box, so calling this again on a checked row unchecks it.
			row(fa, name).findViewById(R.id.cbChk).performClick();
		}
	}

	static void longPress(FileActivity fa, String name, int item) {
		int p = pos(fa, name);
		// Calls the long-click listener directly and requires it to consume the event. The item
		// index then picks from the dialog it showed. In these tests a file's items are 0 preview,
		// 1 rename, 2 split, 3 send, 4 delete and 5 Johab conversion; a folder's are 0 rename and
		// 1 delete.
		assertTrue(list(fa).getOnItemLongClickListener().onItemLongClick(list(fa), null, p, p));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	static Menu menu(FileActivity fa, int item) {
		// The options menu is only built once its button is pressed.
		fa.findViewById(R.id.ibMenu).performClick();
		Menu menu = shadowOf(fa).getOptionsMenu();
		if (item >= 0) {
			// Item ids are Menu.FIRST plus the index: 0 move, 1 delete, 2 paste, 4 new folder, 5
			// sort, 6 search and 7 send in these tests. A negative index only opens the menu.
			menu.performIdentifierAction(Menu.FIRST + item, 0);
			idle();
		}
		return menu;
	}

	/** Presses a button of the latest alert dialog and returns its message. */
	static String answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the click, while the dialog still holds it.
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		idle();
		return message;
	}

	/** Types a name into the rename or new-folder dialog: the toast, and "|closed" when it closed. */
	static String enter(String name) {
		// The rename dialog is told apart from the new-folder dialog by whether it has the rename
		// field.
		boolean rename = ShadowDialog.getLatestDialog().findViewById(R.id.etRename) != null;
		return enter(rename ? R.id.etRename : R.id.etFolder, rename ? R.id.btRename : R.id.btCreate, name);
	}

	static String enter(int edit, int button, String name) {
		// Cleared first, so an older toast cannot pass for this entry's result; with no toast the
		// result starts empty.
		ShadowToast.reset();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(edit)).setText(name);
		dialog.findViewById(button).performClick();
		idle();
		// For example, a refused name gives only its toast, a new folder gives "|closed", and a
		// rename gives its completion toast followed by "|closed".
		return (ShadowToast.getLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast())
				+ (dialog.isShowing() ? "" : "|closed");
	}

	static void find(FileSearchActivity search, String word) throws Exception {
		((EditText) search.findViewById(R.id.etSearch)).setText(word);
		search.findViewById(R.id.btSearch).performClick();
		// Polls up to 100 rounds of a 20 ms real sleep plus a looper idle, so work off the main
		// thread can finish. The first round never looks at the dialog; later rounds continue only
		// while the latest dialog still shows.
		for (int i = 0; i < 100 && (i == 0 || ShadowDialog.getLatestDialog().isShowing()); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	static String read(File file, String charset) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), charset);
	}

	@Test
	public void rootsFoldersAndFilesAreListedAndAPickedFileOpensInTheReader() throws Exception {
		// Only .txt files, in any letter case, are counted and listed. sub shows (2) for one.txt
		// and two.TXT, skip.doc is left out, and books lists only sub and a.txt.
		write("sub/one.txt", "1");
		write("sub/two.TXT", "2");
		write("sub/skip.doc", "3");
		File a = write("a.txt", "picked text");
		FileActivity fa = start();
		assertEquals(books.getAbsolutePath(), ((TextView) fa.findViewById(R.id.tvPath)).getText().toString());
		assertEquals("[.., sub, a.txt]", names(fa));
		assertEquals("/sub(2)", text(row(fa, "sub"), R.id.filename) + text(row(fa, "sub"), R.id.filesize));
		// "picked text" is 11 bytes in UTF-8.
		assertEquals("11 B", text(row(fa, "a.txt"), R.id.filesize));
		assertEquals(Utils.getFileDate(a.lastModified()), text(row(fa, "a.txt"), R.id.filedate));

		// "/" and its ".." lead back to the storage roots
		fa = browser(started);
		// A fresh browser built from the same launch intent starts at the storage roots, which
		// begin with Internal storage and end with /.
		String roots = names(fa);
		assertTrue(roots, roots.startsWith("[" + fa.getString(R.string.internal_sdcard) + ", ") && roots.endsWith(", /]"));
		click(fa, "/");
		click(fa, "..");
		assertEquals(roots, names(fa));

		fa = start();
		// Picking a file finishes the browser; its result is passed to the reader by
		// receiveResult, after which the reader shows the file's text.
		click(fa, "a.txt");
		assertTrue(fa.isFinishing());
		shadowOf(reader).receiveResult(started, shadowOf(fa).getResultCode(), shadowOf(fa).getResultIntent());
		TekViewActivityTest.waitText(reader);
		assertEquals("picked text", ((MyTextView) reader.findViewById(R.id.tv)).getLayout().getText().toString());
	}

	@Test
	public void theOpenFileIsMarkedAndEachFolderKeepsItsPosition() throws Exception {
		// Thirty files plus sub make the list long enough that f20.txt has to be scrolled to.
		for (int i = 0; i < 30; i++) {
			write("f" + i + ".txt", "text " + i, "UTF-8");
		}
		write("sub/x.txt", "x");
		// Rewrites f20.txt with 300 lines, which is the file the reader opens.
		File open = write("f20.txt", TekViewActivityTest.lines(300));
		reader = TekViewActivityTest.open(open).get();
		TekViewActivityTest.tap(reader, 0.9f);
		shadowOf(reader).clickMenuItem(Constrants.MENU_FILE_OPEN);
		FileActivity fa = browser(shadowOf(reader).getNextStartedActivity());
		// File open passes the open file's path, and the browser opens at its folder with that row
		// first visible.
		assertEquals(open.getAbsolutePath(), started.getStringExtra("filename"));
		ListView lv = list(fa);
		assertEquals(pos(fa, "f20.txt"), lv.getFirstVisiblePosition());
		TextView marked = (TextView) row(fa, "f20.txt").findViewById(R.id.filename);
		// The open file's name has the marking colour and an underline; its neighbour f21.txt has
		// neither.
		assertEquals(0xFFFFDE05, marked.getCurrentTextColor());
		assertTrue(marked.getPaint().isUnderlineText());
		TextView other = (TextView) row(fa, "f21.txt").findViewById(R.id.filename);
		assertFalse(other.getCurrentTextColor() == 0xFFFFDE05 || other.getPaint().isUnderlineText());

		// The first visible position is kept per folder: 10 before entering sub, and 10 again
		// after coming back through "..".
		lv.setSelection(10);
		idle();
		click(fa, "sub");
		assertEquals("[.., x.txt]", names(fa));
		click(fa, "..");
		assertEquals(10, lv.getFirstVisiblePosition());
	}

	@Test
	public void filterSelectAllAndVolumeKeys() throws Exception {
		write("apple.txt", "a");
		write("banana.txt", "b");
		write("\uD55C\uAE00.txt", "k");
		new File(books, "apricots").mkdir();
		FileActivity fa = start();
		EditText filter = (EditText) fa.findViewById(R.id.etFileFilter);
		// The filter "ap" keeps apricots and apple.txt, folder first, and drops the ".." row while
		// it is set.
		filter.setText("ap");
		idle();
		assertEquals("[apricots, apple.txt]", names(fa));
		// "ㅎㄱ" matches 한글.txt, whose two syllables begin with those consonants.
		filter.setText("\u314E\u3131");
		idle();
		assertEquals("[\uD55C\uAE00.txt]", names(fa));
		filter.setText("");
		idle();
		// Clearing the filter restores ".." and lists folders before files.
		assertEquals("[.., apricots, apple.txt, banana.txt, \uD55C\uAE00.txt]", names(fa));

		CheckBox all = (CheckBox) fa.findViewById(R.id.cbChkAll);
		all.performClick();
		idle();
		// files only: the folder stays unchecked
		assertFalse(((FileInfo) list(fa).getAdapter().getItem(1)).isChecked());
		// Select-all checks files: banana.txt's box is checked, while item 1, apricots, is not.
		assertTrue(((CheckBox) row(fa, "banana.txt").findViewById(R.id.cbChk)).isChecked());
		// Unchecking a single file also clears the select-all box.
		check(fa, "banana.txt");
		assertFalse(all.isChecked());

		// Volume up stores FONT_SIZE 19 and redraws the rows at that text size; the following
		// volume down stores 18.
		fa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		idle();
		assertEquals(19, settings.getInt("FONT_SIZE", 0));
		assertEquals(19f, ((TextView) row(fa, "apple.txt").findViewById(R.id.filename)).getTextSize(), 0.01f);
		fa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(18, settings.getInt("FONT_SIZE", 0));
	}

	@Test
	public void checkedFilesAreMovedAndPastedIntoAnotherFolder() throws Exception {
		// dest already holds a c.txt, so c.txt is the name clash in the move below.
		write("a.txt", "a");
		write("b.txt", "b");
		write("c.txt", "c");
		write("dest/c.txt", "kept");
		FileActivity fa = start();
		// With nothing checked, move only shows a toast.
		menu(fa, 0);
		assertEquals(fa.getString(R.string.move_check_message), ShadowToast.getTextOfLatestToast());
		check(fa, "a.txt", "b.txt", "c.txt");
		menu(fa, 0);
		click(fa, "dest");
		Menu menu = menu(fa, -1);
		// Once a move has started, move (Menu.FIRST) is hidden and paste (Menu.FIRST + 2) is
		// shown.
		assertFalse(menu.findItem(Menu.FIRST).isVisible());
		assertTrue(menu.findItem(Menu.FIRST + 2).isVisible());
		menu(fa, 2);
		// After paste, dest lists a.txt and b.txt next to its own c.txt, and books no longer has
		// a.txt or b.txt.
		assertEquals("[.., a.txt, b.txt, c.txt]", names(fa));
		assertEquals("b", read(new File(books, "dest/b.txt"), "UTF-8"));
		assertFalse(new File(books, "a.txt").exists() || new File(books, "b.txt").exists());
		// a name the folder already holds: neither file is lost
		assertEquals(fa.getString(R.string.file_equals_name), ShadowToast.getTextOfLatestToast());
		assertEquals("kept", read(new File(books, "dest/c.txt"), "UTF-8"));
		assertEquals("c", read(new File(books, "c.txt"), "UTF-8"));
	}

	@Test
	public void checkedFilesAreSentAndDeleted() throws Exception {
		File a = write("a.txt", "a");
		File b = write("b.txt", "b");
		write("c.txt", "c");
		// The reader's cache file for a.txt is named from its canonical path; deleting a.txt must
		// remove it as well.
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), Utils.getCacheName(a.getCanonicalPath()));
		Files.write(cache.toPath(), new byte[] { 'a' });
		FileActivity fa = start();
		// With nothing checked, send (7) and delete (1) only show their toasts.
		menu(fa, 7);
		assertEquals(fa.getString(R.string.send_check_message), ShadowToast.getTextOfLatestToast());
		menu(fa, 1);
		assertEquals(fa.getString(R.string.delete_check_message), ShadowToast.getTextOfLatestToast());

		check(fa, "a.txt", "b.txt");
		menu(fa, 7);
		Intent send = shadowOf(fa).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// One ACTION_SEND_MULTIPLE intent carries file URIs of the checked files, in list order.
		assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		menu(fa, 1);
		// Delete asks once, naming the count of checked files, which is 2 here.
		assertEquals(fa.getString(R.string.file_delete_message_check, 2), answer(BUTTON_POSITIVE));
		assertEquals("[.., c.txt]", names(fa));
		assertFalse(a.exists() || b.exists() || cache.exists());
	}

	@Test
	public void newFolderRefusesEmptyInvalidAndExistingNames() throws Exception {
		new File(books, "old").mkdir();
		FileActivity fa = start();
		menu(fa, 4);
		// A single space counts as no name, and "a/b" holds a separator and is refused as invalid.
		assertEquals(fa.getString(R.string.folder_input_name), enter(" "));
		assertEquals(fa.getString(R.string.folder_rename_invalid), enter("a/b"));
		assertEquals(fa.getString(R.string.folder_equals_name), enter("old"));
		// Only the accepted name closes the dialog; each refusal keeps it open and shows a toast.
		assertEquals("|closed", enter("new"));
		assertTrue(new File(books, "new").isDirectory());
		assertEquals("[.., new, old]", names(fa));
	}

	@Test
	public void sortOrdersAreChosenAndKept() throws Exception {
		// Sizes and dates differ so each order can be told apart: a.txt has 3 bytes and is newest,
		// b9.txt has 5 bytes, b10.txt has 1 byte and is oldest.
		write("a.txt", "aaa").setLastModified(3000000000000L);
		write("b9.txt", "bbbbb").setLastModified(2000000000000L);
		write("b10.txt", "b").setLastModified(1000000000000L);
		new File(books, "sub").mkdir();
		// The orders by index are: name ascending with numbers compared as numbers (b9 before
		// b10), name descending, size ascending, size descending, date oldest first, date newest
		// first; sub stays first in each.
		String[] orders = { "a.txt, b9.txt, b10.txt", "b10.txt, b9.txt, a.txt", "b10.txt, a.txt, b9.txt",
				"b9.txt, a.txt, b10.txt", "b10.txt, b9.txt, a.txt", "a.txt, b9.txt, b10.txt" };
		FileActivity fa = start();
		assertEquals("[.., sub, " + orders[0] + "]", names(fa));
		for (int which = 1; which < 6; which++) {
			menu(fa, 5);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
			idle();
			assertEquals(which, settings.getInt("FILE_SORT", -1));
			assertEquals("[.., sub, " + orders[which] + "]", names(fa));
		}
		// The last choice, stored as FILE_SORT, is used by a newly started browser.
		assertEquals("[.., sub, " + orders[5] + "]", names(start()));
	}

	@Test
	public void folderIsRenamedAndDeleted() throws Exception {
		write("old/x.txt", "x");
		new File(books, "other").mkdir();
		FileActivity fa = start();
		longPress(fa, "old", 0);
		// The rename field starts with the folder's name.
		assertEquals("old", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etRename)).getText().toString());
		assertEquals(fa.getString(R.string.folder_input_name), enter(""));
		// "a:b" is refused as invalid as well.
		assertEquals(fa.getString(R.string.folder_rename_invalid), enter("a:b"));
		assertEquals(fa.getString(R.string.folder_equals_name), enter("other"));
		assertEquals(fa.getString(R.string.folder_rename_complete) + "|closed", enter("new"));
		assertEquals("x", read(new File(books, "new/x.txt"), "UTF-8"));
		// The rename broadcasts DATA_REFRESH, the first broadcast in this test, with the new
		// folder's canonical path in rFilenm2.
		Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Constrants.DATA_REFRESH, refresh.getAction());
		assertEquals(new File(books, "new").getCanonicalPath(), refresh.getStringExtra("rFilenm2"));
		assertEquals("[.., new, other]", names(fa));

		longPress(fa, "new", 1);
		assertEquals(fa.getString(R.string.folder_delete_message, "new"), answer(BUTTON_POSITIVE));
		assertFalse(new File(books, "new").exists());
		assertEquals("[.., other]", names(fa));
	}

	@Test
	public void fileIsRenamedSentAndDeletedFromItsMenu() throws Exception {
		write("a.txt", "a");
		write("b.txt", "b");
		write("c.txt", "c");
		FileActivity fa = start();
		longPress(fa, "a.txt", 1);
		// The rename field shows the name without ".txt", and the extension is kept: entering "d"
		// gives d.txt, and "b" clashes with b.txt.
		assertEquals("a", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etRename)).getText().toString());
		assertEquals(fa.getString(R.string.file_input_name), enter(""));
		assertEquals(fa.getString(R.string.file_rename_invalid), enter("x?y"));
		assertEquals(fa.getString(R.string.file_equals_name), enter("b"));
		assertEquals(fa.getString(R.string.file_rename_complete) + "|closed", enter("d"));
		assertEquals("a", read(new File(books, "d.txt"), "UTF-8"));
		assertEquals("[.., b.txt, c.txt, d.txt]", names(fa));

		// Send from the row menu uses ACTION_SEND with the single file's URI.
		longPress(fa, "d.txt", 3);
		Intent send = shadowOf(fa).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(books, "d.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// with files checked, delete takes those instead of the pressed one
		check(fa, "b.txt", "c.txt");
		longPress(fa, "d.txt", 4);
		assertEquals(fa.getString(R.string.file_delete_message_check, 2), answer(BUTTON_POSITIVE));
		assertEquals("[.., d.txt]", names(fa));
		// With nothing checked, delete takes the pressed file itself, which leaves books empty.
		longPress(fa, "d.txt", 4);
		assertEquals(fa.getString(R.string.file_delete_message, "d.txt"), answer(BUTTON_POSITIVE));
		assertEquals(0, books.list().length);
	}

	@Test
	public void fileIsSplitInTwoOrThreeAtSentenceEnds() throws Exception {
		// UTF-16LE with CRLF line ends, as Windows writes "Unicode" text
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			sb.append("\uBB38\uC7A5 ").append(i).append(".\r\n");
		}
		String text = sb.toString();
		// Parts are read back as UTF-16, which takes the byte order from a leading mark and
		// assumes big-endian without one.
		write("u.txt", "\uFEFF" + text, "UTF-16LE");
		FileActivity fa = start();
		for (int parts = 2; parts <= 3; parts++) {
			longPress(fa, "u.txt", 2);
			// Positive splits into two parts, neutral into three. Both runs name their parts
			// u#1.txt onward, so the three-way run writes over u#1 and u#2.
			assertEquals(fa.getString(R.string.split_file_message, "u.txt"),
					answer(parts == 2 ? BUTTON_POSITIVE : BUTTON_NEUTRAL));
			StringBuilder joined = new StringBuilder();
			for (int i = 1; i <= parts; i++) {
				String part = read(new File(books, "u#" + i + ".txt"), "UTF-16");
				// The text is 230 characters (10 lines of 7 plus 20 of 8), so each of two parts
				// must exceed 100 and each of three must exceed 61, and each must end with "." and
				// CRLF.
				assertTrue(part, part.length() > text.length() / parts - 15 && part.endsWith(".\r\n"));
				joined.append(part);
			}
			// Joined in order, the parts give back the text without its mark, so no line is lost
			// or repeated.
			assertEquals(text, joined.toString());
		}
		assertEquals("[.., u.txt, u#1.txt, u#2.txt, u#3.txt]", names(fa));
	}

	@Test
	public void johabFileIsConvertedToMs949() throws Exception {
		// Written in Johab; item 5 writes an MS949 copy as old_1.txt and keeps old.txt.
		write("old.txt", "\uD55C\uAE00 \uD14D\uC2A4\uD2B8 ok", "x-Johab");
		FileActivity fa = start();
		longPress(fa, "old.txt", 5);
		answer(BUTTON_POSITIVE);
		assertEquals(fa.getString(R.string.johab_convert_success), ShadowToast.getTextOfLatestToast());
		assertEquals("\uD55C\uAE00 \uD14D\uC2A4\uD2B8 ok", read(new File(books, "old_1.txt"), "MS949"));
		assertEquals("[.., old.txt, old_1.txt]", names(fa));
	}

	@Test
	public void previewShowsTheTextByTheSettingsRules() throws Exception {
		write("p.txt", "First\nline\n\n\n\n  next");
		FileActivity fa = start();
		// Preview is item 0 of a file's menu. The expected text shows the rules applied: a single
		// line end joins "First" and "line", the run of line ends shrinks to one blank line, and
		// leading spaces are dropped.
		longPress(fa, "p.txt", 0);
		Intent intent = shadowOf(fa).getNextStartedActivity();
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
		assertEquals("p.txt", ((TextView) preview.findViewById(R.id.tvFilePreview)).getText().toString());
		assertEquals("Firstline\n\nnext", ((MyTextView) preview.findViewById(R.id.tvPreview)).getLayout().getText().toString());
	}

	@Test
	public void searchFindsFilesUnderTheFolderAndThePickOpensInTheReader() throws Exception {
		// story out.txt lies outside books and must not be found, and other.txt does not match.
		write("deep/x/Story One.txt", "the first story");
		write("deep/story two.txt", "two");
		write("deep/other.txt", "o");
		Files.write(new File(Environment.getExternalStorageDirectory(), "story out.txt").toPath(), new byte[] { 'o' });
		FileActivity fa = start();
		menu(fa, 6);
		Intent intent = shadowOf(fa).getNextStartedActivity();
		FileSearchActivity search = Robolectric.buildActivity(FileSearchActivity.class, intent).setup().get();
		assertEquals(books.getCanonicalPath(), ((TextView) search.findViewById(R.id.tvPath)).getText().toString());
		ListView lv = (ListView) search.findViewById(R.id.lvFile);
		// An empty search only shows a toast and opens no dialog.
		search.findViewById(R.id.btSearch).performClick();
		assertEquals(search.getString(R.string.file_input_name), ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());
		find(search, "zzz");
		assertEquals(search.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
		// Matching ignores case and goes into subfolders: "STORY" finds Story One.txt in deep/x
		// and story two.txt in deep.
		find(search, "STORY");
		assertEquals(2, lv.getAdapter().getCount());
		// The result order is not fixed, so the position of Story One.txt is looked up.
		int p = ((File) lv.getAdapter().getItem(0)).getName().equals("Story One.txt") ? 0 : 1;
		assertEquals("story two.txt", ((File) lv.getAdapter().getItem(1 - p)).getName());
		lv.performItemClick(null, p, p);
		// The pick travels back in two hops: the search result goes to the browser, which
		// finishes, and then the browser result goes to the reader.
		shadowOf(fa).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		assertTrue(fa.isFinishing());
		shadowOf(reader).receiveResult(started, shadowOf(fa).getResultCode(), shadowOf(fa).getResultIntent());
		TekViewActivityTest.waitText(reader);
		assertEquals("the first story", ((MyTextView) reader.findViewById(R.id.tv)).getLayout().getText().toString());
	}
}
