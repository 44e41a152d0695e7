/*
 * A manual runner, not an assertion test: it starts the reader as the launcher would, or with a
 * VIEW intent when a file path is given, and prints what the user would see. It binds the
 * notification service first, then polls the main looper for up to about 5 seconds while the text
 * view stays empty. If the text is still empty and the reader has started another activity, that
 * activity is built and shown instead. Otherwise the title fields and the lines visible in the
 * scroll view are printed. In either case a PNG of the shown screen is saved.
 */
package com.pelnevex.tekview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as the launcher or, with -Dtekview.file=/path/book.txt, as a
 * VIEW intent on that file would; prints the title bar and the first page and saves
 * target/tekview.png. Run: mvn -B test -Dtest=StartTekView -Dtekview.file=/path/book.txt
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartTekView {
	@Test
	public void start() throws Exception {
		String path = System.getProperty("tekview.file");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// An empty property counts as no file, so the launcher intent is kept.
		if (path != null && path.length() > 0) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
		}
		// An explicit component, so either intent reaches TekViewActivity.
		intent.setClassName("com.pelnevex.tekview", TekViewActivity.class.getName());
		// Must run before the activity is built, so that the activity's service binding gets a
		// real binder.
		TekViewActivityTest.bindService();
		TekViewActivity activity = Robolectric.buildActivity(TekViewActivity.class, intent).setup().get();
		Activity shown = activity;
		MyTextView tv = (MyTextView) activity.findViewById(R.id.tv);
		// Up to 100 rounds of 50 ms; the loop stops as soon as text appears, and does not run at
		// all when no path was given.
		for (int i = 0; i < 100 && tv.length() == 0 && path != null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Drawing first runs layout and any work the first draw queues, before the text and the
		// next activity are read.
		draw(activity);
		Intent next = shadowOf(activity).getNextStartedActivity();
		// No text plus a started activity means the reader handed off (for example to a file
		// chooser); that activity is built from the intent's class name and becomes the one saved
		// to the PNG.
		if (tv.length() == 0 && next != null) {
			System.out.println("started " + next.getComponent().getClassName());
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		} else {
			System.out.println("title: " + text(activity, R.id.tvFile) + " | " + text(activity, R.id.tvInfo)
					+ " | " + text(activity, R.id.tvTime) + " | " + text(activity, R.id.tvBat));
			MyLayout ly = tv.getLayout();
			View sv = activity.findViewById(R.id.sv);
			int top = sv.getScrollY();
			// Prints from the line at the scroll top while the next line's top still fits in the
			// padded viewport; for example, with top 0, height 640 and padding 20 + 20, line k is
			// printed while getLineTop(k + 1) <= 600.
			for (int line = ly.getLineForVertical(top); line < ly.getLineCount()
					&& ly.getLineTop(line + 1) <= top + sv.getHeight() - sv.getPaddingTop() - sv.getPaddingBottom(); line++) {
				// Layout lines keep their trailing newline, which is removed so each line prints
				// once.
				System.out.println(ly.getText().subSequence(ly.getLineStart(line), ly.getLineEnd(line)).toString().replace("\n", ""));
			}
		}
		// The path is relative to the working directory, under target.
		FileOutputStream out = new FileOutputStream(new File("target", "tekview.png"));
		draw(shown).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/tekview.png");
	}

	/**
	 * Draws the screen as a device would after each layout; Robolectric draws nothing itself.
	 */
	private static Bitmap draw(Activity activity) {
		// Idling before drawing runs pending layout; idling after it runs work that the draw
		// itself queued.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		// The decor must already be laid out, because createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idle();
		return bitmap;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
