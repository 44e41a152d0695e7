/*
 * Exercises TekViewActivity together with the parts around it: its notification and broadcasts,
 * the hand-off to WindowModeService and back, renames done in FileActivity, the launcher's
 * open-type dialog, and opening a shared file through LockActivity. Files are written and opened
 * through TekViewActivityTest's helpers, and settings are written through
 * ReaderSettingsTest.settings(). Checks cover what the screen shows and what lands in preferences,
 * in the bookmark database and in started intents. Many steps idle the main looper first, since
 * the checks hold only after queued work has run.
 */
package com.pelnevex.tekview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Locale;

/**
 * The reader with the rest of the app: notification, window mode, renames and moves, its starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderAppTest {
	/**
	 * Inflates the RemoteViews of the notification posted under NOTIFICATION_ID into a throwaway
	 * frame, so its views can be read like ordinary ones. It fetches the notification anew on each
	 * call, so a second call shows the state after an update.
	 */
	private static View notificationView(TekViewActivity reader) {
		NotificationManager nm = (NotificationManager) reader.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(Constrants.NOTIFICATION_ID);
		return notification.contentView.apply(reader, new FrameLayout(reader));
	}

	@Test
	public void notificationShowsTheFileReadsAndExits() throws Exception {
		// Registers the default locale as available in the shadow engine before the reader creates
		// one.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		TekViewActivity reader = TekViewActivityTest.open(TekViewActivityTest.writeFile("noti.txt",
				TekViewActivityTest.lines(10), "UTF-8")).get();
		View noti = notificationView(reader);
		assertEquals("noti.txt", ((TextView) noti.findViewById(R.id.tvNoti)).getText().toString());
		assertEquals(View.VISIBLE, noti.findViewById(R.id.btReadPlay).getVisibility());

		// the read button's broadcast starts reading, and the button shows stop
		reader.sendBroadcast(new Intent(Constrants.DATA_REFRESH).putExtra("CALL_READING", true));
		shadowOf(Looper.getMainLooper()).idle();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Line 0.", shadowOf(tts).getSpokenTextList().get(0));
		ImageButton btReadPlay = (ImageButton) notificationView(reader).findViewById(R.id.btReadPlay);
		// While reading, the notification is rebuilt with ic_media_stop on the read button.
		assertEquals(R.drawable.ic_media_stop, shadowOf(btReadPlay.getDrawable()).getCreatedFromResId());

		// CALL_NOTI leaves the reader running, while CALL_EXIT finishes it and leaves no
		// notification behind.
		reader.onNewIntent(new Intent(Constrants.CALL_NOTI));
		assertFalse(reader.isFinishing());
		reader.onNewIntent(new Intent(Constrants.CALL_EXIT));
		assertTrue(reader.isFinishing());
		NotificationManager nm = (NotificationManager) reader.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void windowModeShowsThePositionAndComesBack() throws Exception {
		ReaderSettingsTest.settings().edit().putString("WINDOW_MODE", "1").commit();
		File file = TekViewActivityTest.writeFile("window.txt", TekViewActivityTest.lines(300), "UTF-8");
		TekViewActivity reader = TekViewActivityTest.open(file).get();
		// Taps low on the screen before the stored OFFSET is read; the window service must receive
		// that offset unchanged.
		TekViewActivityTest.tap(reader, 0.9f);
		String text = ((MyTextView) reader.findViewById(R.id.tv)).getLayout().getText().toString();
		int offset = TekViewActivityTest.preferences().getInt("OFFSET", 0);

		reader.findViewById(R.id.ibWindowMode).performClick();
		assertTrue(reader.isFinishing());
		// The reader also starts TekViewService, so services of that class are skipped until the
		// next one is the window service.
		Intent start = shadowOf(reader).getNextStartedService();
		while (start.getComponent().getClassName().equals(TekViewService.class.getName())) {
			start = shadowOf(reader).getNextStartedService();
		}
		assertEquals(WindowModeService.class.getName(), start.getComponent().getClassName());
		assertEquals(file.getAbsolutePath(), start.getStringExtra("FILENAME"));
		assertEquals(offset, start.getIntExtra("OFFSET", -1));
		// The cache named by Utils.getCacheName for the canonical path carries the same
		// modification time as the text file.
		File cache = new File(reader.getCacheDir(), Utils.getCacheName(file.getCanonicalPath()));
		assertEquals(file.lastModified(), cache.lastModified());

		// startCommand(0, 1) passes flags 0 and start id 1.
		WindowModeService window = Robolectric.buildService(WindowModeService.class, start).create().startCommand(0, 1).get();
		MyTextView windowText = null;
		android.view.WindowManagerImpl wm = (android.view.WindowManagerImpl) window.getSystemService(Context.WINDOW_SERVICE);
		// The service adds its views through the window manager, and the view holding R.id.tv is
		// the text to compare.
		for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
			if (view.findViewById(R.id.tv) != null) {
				windowText = (MyTextView) view.findViewById(R.id.tv);
			}
		}
		// Waits up to 100 rounds of 20 ms for text to appear; sleeping gives other threads time,
		// and idle runs what they posted to the main looper.
		for (int i = 0; i < 100 && windowText.length() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, windowText.getLayout().getText().toString());

		((View) windowText.getParent().getParent().getParent()).findViewById(R.id.ibExit).performClick();
		// Exit from the window starts the reader again with WINDOW_MODE true, and that intent is
		// used to build the new reader.
		Intent back = shadowOf(window).getNextStartedActivity();
		assertTrue(back.getBooleanExtra("WINDOW_MODE", false));
		TekViewActivityTest.bindService();
		TekViewActivity again = Robolectric.buildActivity(TekViewActivity.class, back).setup().get();
		TekViewActivityTest.waitText(again);
		MyLayout ly = ((MyTextView) again.findViewById(R.id.tv)).getLayout();
		// The new reader opens scrolled so that the line at the top holds the handed-over offset.
		assertEquals(ly.getLineForOffset(offset), ly.getLineForVertical(again.findViewById(R.id.sv).getScrollY()));
	}

	@Test
	public void renamesAndMovesCarryBookmarksHistoryAndTheOpenFile() throws Exception {
		// Both the file and its folder lie under external storage, so the folder itself can be
		// renamed from the file list later.
		File books = new File(Environment.getExternalStorageDirectory(), "books");
		books.mkdirs();
		File file = new File(books, "a.txt");
		java.nio.file.Files.write(file.toPath(), TekViewActivityTest.lines(300).getBytes("UTF-8"));
		TekViewActivity reader = TekViewActivityTest.open(file).get();
		TekViewActivityTest.tap(reader, 0.9f);
		// The mark is keyed by canonical path, the same key the counts below use.
		BookmarkDBAdapter.open(reader).addBookmark(file.getCanonicalPath(), "mark", 10, 100);
		// bookshelf starts with the letters books, and the last assertion checks that renaming
		// books leaves this mark's path untouched.
		File shelf = new File(Environment.getExternalStorageDirectory(), "bookshelf/c.txt");
		BookmarkDBAdapter.open(reader).addBookmark(shelf.getCanonicalPath(), "sibling", 0, 10);

		shadowOf(reader).clickMenuItem(Constrants.MENU_FILE_OPEN);
		// The file list is built from the intent the menu started, so it opens on the reader's own
		// file.
		FileActivity fa = Robolectric.buildActivity(FileActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
		FileActivityTest.idle();
		FileActivityTest.longPress(fa, "a.txt", 1);
		FileActivityTest.enter(R.id.etRename, R.id.btRename, "b");
		shadowOf(Looper.getMainLooper()).idle();
		File renamed = new File(books, "b.txt");
		// After the rename, the title, FILENAME and the FILE_LIST_ history key all follow the new
		// name, the old key is gone, and the mark count moves to the new path.
		assertEquals("b.txt", ((TextView) reader.findViewById(R.id.tvFile)).getText().toString());
		assertEquals(renamed.getAbsolutePath(), TekViewActivityTest.preferences().getString("FILENAME", ""));
		assertTrue(TekViewActivityTest.preferences().contains("FILE_LIST_" + renamed.getCanonicalPath()));
		assertFalse(TekViewActivityTest.preferences().contains("FILE_LIST_" + file.getCanonicalPath()));
		assertEquals(1, BookmarkDBAdapter.open(reader).getBookmarkCount(renamed.getCanonicalPath()));

		// the folder renamed: the open file and its marks move with it
		FileActivityTest.click(fa, "..");
		FileActivityTest.longPress(fa, "books", 0);
		FileActivityTest.enter(R.id.etRename, R.id.btRename, "novels");
		shadowOf(Looper.getMainLooper()).idle();
		File moved = new File(new File(Environment.getExternalStorageDirectory(), "novels"), "b.txt");
		assertEquals(moved.getAbsolutePath(), TekViewActivityTest.preferences().getString("FILENAME", ""));
		assertTrue(TekViewActivityTest.preferences().contains("FILE_LIST_" + moved.getCanonicalPath()));
		assertEquals(1, BookmarkDBAdapter.open(reader).getBookmarkCount(moved.getCanonicalPath()));
		// a folder whose name begins with the renamed one keeps its marks
		assertEquals(1, BookmarkDBAdapter.open(reader).getBookmarkCount(shelf.getCanonicalPath()));
	}

	@Test
	public void launcherAsksTheOpenType() throws Exception {
		// Opening last.txt first gives the launcher a last file to come back to.
		File file = TekViewActivityTest.writeFile("last.txt", "last", "UTF-8");
		TekViewActivityTest.open(file).get();
		TekViewActivityTest.bindService();
		// An ACTION_MAIN start shows the open-type dialog. Choosing rdOpenOther with cbOpenNoAsk
		// starts FileActivity and saves OPEN_OTHER as OPEN_TYPE.
		TekViewActivity reader = Robolectric.buildActivity(TekViewActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowDialog ask = shadowOf(ShadowDialog.getLatestDialog());
		((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rdOpenOther)).setChecked(true);
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cbOpenNoAsk)).setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
		assertNotNull(ask);
		assertEquals(FileActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Constrants.OPEN_OTHER, ReaderSettingsTest.settings().getString("OPEN_TYPE", ""));

		// no question now; back to the last file
		ReaderSettingsTest.settings().edit().putString("OPEN_TYPE", Constrants.OPEN_LAST).commit();
		// With OPEN_TYPE set to OPEN_LAST, the reader asks nothing and shows last.txt's text.
		TekViewActivity again = Robolectric.buildActivity(TekViewActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		TekViewActivityTest.waitText(again);
		assertEquals("last", ((MyTextView) again.findViewById(R.id.tv)).getLayout().getText().toString());
	}

	@Test
	public void fileFromAnotherAppOpensThroughTheLock() throws Exception {
		// The lock is turned on with the MD5 hash of 1234, the same form the settings screen
		// stores in LockActivity2Test.
		ReaderSettingsTest.settings().edit().putBoolean("LOCK_USED", true)
				.putString("LOCK_PASSWD", Utils.getMD5Hash("1234")).commit();
		File file = TekViewActivityTest.writeFile("shared.txt", "shared text", "UTF-8");
		TekViewActivityTest.bindService();
		// The reader is only created, not set up; creation alone already starts the lock activity.
		TekViewActivity locked = Robolectric.buildActivity(TekViewActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).create().get();
		LockActivity lock = Robolectric.buildActivity(LockActivity.class, shadowOf(locked).getNextStartedActivity()).setup().get();
		((EditText) lock.findViewById(R.id.etPW)).setText("1234");
		// Setting the text 1234 is enough to unlock, with no button pressed. The intent started
		// carries LOCK_OK true, and a reader built from it shows the shared text.
		Intent unlocked = shadowOf(lock).getNextStartedActivity();
		assertTrue(unlocked.getBooleanExtra("LOCK_OK", false));
		TekViewActivity reader = Robolectric.buildActivity(TekViewActivity.class, unlocked).setup().get();
		TekViewActivityTest.waitText(reader);
		assertEquals("shared text", ((MyTextView) reader.findViewById(R.id.tv)).getLayout().getText().toString());
	}
}
