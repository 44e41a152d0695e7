/*
 * Shows a short preview of the text file whose path comes in the "FILE" extra. It applies the same
 * settings the reader uses: brightness, full screen, keep-screen-on, title bar background, font,
 * size, line spacing, margins, shadow and wrap mode. It reads the start of the file in a guessed
 * charset and passes it through processText before putting it in the MyTextView. processText holds
 * all the text rewriting; onCreate only gathers its flags from preferences.
 */
package com.pelnevex.tekview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class PreviewActivity extends Activity implements Constrants {
	private TextView tvFilePreview;
	private MyTextView tvPreview;
	private ScrollView svPreview;
	private LinearLayout lyInfo;
	
	private int defaultTextSize;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// タイトルバー非表示
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.preview);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Brightness is read from the "TekViewActivity" preferences file as a percentage; the
		// other options come from the default preferences.
		SharedPreferences preferences = getSharedPreferences("TekViewActivity", Context.MODE_PRIVATE);
		
		int screenBright = preferences.getInt("SCREEN_BRIGHT",DEFAULT_SCREEN_BRIGHT);
		boolean use_system_brightness = settings.getBoolean("USE_SYSTEM_BRIGHTNESS", false);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;

		if (!use_system_brightness){
			// A stored 40 becomes 0.4, and a stored 0 is raised to 0.01 so the window brightness
			// is never 0.
			float bright = screenBright / 100f;
			
			if (bright < 0.01f)
				bright = 0.01f;
			
				params.screenBrightness = bright;
		}

		getWindow().setAttributes(params);
		
		boolean full_screen = settings.getBoolean("FULL_SCREEN", false);
		boolean keep_screen = settings.getBoolean("KEEP_SCREEN", true);
		
		if(full_screen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if(keep_screen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// DEFAULT_TEXT_SIZE in dip converted to pixels; it is the fallback when TEXT_SIZE is
		// missing or not a number.
		defaultTextSize = (int)TypedValue.applyDimension(
		    	TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TEXT_SIZE, getResources().getDisplayMetrics());

		String title_bar_bg = settings.getString("TITLE_BAR_BG", "0");

		// btCloseのリスナ
		Button btClose = (Button) findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				finish();
			}
		});

		lyInfo = (LinearLayout)findViewById(R.id.lyInfo);
		// Values "0", "1" and "2" pick a drawable; any other value keeps the background from the
		// layout.
		if (title_bar_bg.equals("0")) {
			lyInfo.setBackgroundResource(R.drawable.title_bar_gray);
		} else if (title_bar_bg.equals("1")) {
			lyInfo.setBackgroundResource(R.drawable.title_bar_blue);
		} else if (title_bar_bg.equals("2")) {
			lyInfo.setBackgroundResource(R.drawable.title_bar_black);
		}

		tvFilePreview = (TextView) findViewById(R.id.tvFilePreview);
		tvPreview = (MyTextView) findViewById(R.id.tvPreview);
		svPreview = (ScrollView) findViewById(R.id.svPreview);
		
		Intent intent = getIntent();
		// The intent must carry "FILE", since File cannot be built from a null path.
		File file = new File(intent.getStringExtra("FILE"));

		boolean char_wrap = settings.getBoolean("CHAR_WRAP", false);
		boolean speed_up = settings.getBoolean("SPEED_UP", true);
		boolean remove_indent = settings.getBoolean("REMOVE_INDENT", true);
		boolean ln_add = settings.getBoolean("LN_ADD",false);
		boolean ln_remove = settings.getBoolean("LN_REMOVE",true);
		boolean ln_space = settings.getBoolean("LN_SPACE",false);
		int ln_edit = Integer.parseInt(settings.getString("LN_EDIT", "3"));

		String font_face = settings.getString("FONT_FACE", "");
		int lineSpace = Utils.parseInt(settings.getString("TEXT_LINE_SPACE","0"));
		int textSize;
		try {
			textSize = Integer.parseInt(settings.getString("TEXT_SIZE", String.valueOf(defaultTextSize)));	
		} catch(NumberFormatException e) {
			textSize = defaultTextSize;
		}
		
    	Typeface typeface;
		// The names "/monospace.ttf", "/sans-serif.ttf" and "/serif.ttf" map to built-in
		// typefaces. Any other path is loaded from disk, and any failure falls back to the
		// default.
		if (font_face.equals("")) {
			typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
		} else if (font_face.equals("/monospace.ttf")) {
			typeface = Typeface.MONOSPACE;
		} else if (font_face.equals("/sans-serif.ttf")) {
			typeface = Typeface.SANS_SERIF;
		} else if (font_face.equals("/serif.ttf")) {
			typeface = Typeface.SERIF;
		} else {
			try {
				typeface = Typeface.createFromFile(font_face);
			} catch (Exception e) {
				typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
			}
		}
    	
		int textShadowColor = settings.getInt("TEXT_SHADOW_COLOR", DEFAULT_TEXT_SHADOW_COLOR);
		boolean text_shadow = settings.getBoolean("TEXT_SHADOW", false);
		int marginLeft = Utils.parseInt(settings.getString("MARGIN_LEFT","0"));
		int marginTop = Utils.parseInt(settings.getString("MARGIN_TOP","0"));;
		int marginRight = Utils.parseInt(settings.getString("MARGIN_RIGHT","0"));
		int marginBottom = Utils.parseInt(settings.getString("MARGIN_BOTTOM","0"));
		
		tvPreview.setCharWrap( char_wrap );
		tvPreview.setSpeedUp( speed_up );
		// Left and right margins pad the text view, while top and bottom margins pad the scroll
		// view around it.
		tvPreview.setPadding(marginLeft, 0, marginRight, 0);
		svPreview.setPadding(0, marginTop, 0, marginBottom);

		tvPreview.setTypeface(typeface);
		// Applied in pixels, matching the pixel value computed for defaultTextSize.
		tvPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tvPreview.setLineSpacing(lineSpace);
		
		if (text_shadow) {
			tvPreview.setShadowLayer(2, 1, 1, textShadowColor);
		}

		tvFilePreview.setText(file.getName());
		tvFilePreview.setTypeface(typeface);
		
		StringBuilder text  =  new  StringBuilder();
		BufferedReader br = null;
		String line;
		int lineCnt=0;
		
	    try {
	    	Charset charset = CharsetToolkit.guessEncoding(file); 

	    	br =  new  BufferedReader(new InputStreamReader(new FileInputStream(file), charset), 1024*1);
	    	
	    	// readLine strips line terminators and "\n" is added back, so CRLF text arrives in
	    	// processText with plain "\n".
	    	while ((line = br.readLine()) != null) {
	    		text.append(line).append("\n");
	    		lineCnt += 1;
	    		
	    		// Reading stops after 50 lines or once the buffer holds 1500 characters, whichever
	    		// comes first.
	    		if(lineCnt >= 50 || text.length() >= 1500){
	    			break;
	    		}
			}
	    }
	    catch  (Exception e) {
	    	// On a read error the lines already read are still shown.
	    	e.printStackTrace();
	    }
	    finally {
	    	if(br != null)try{br.close();}catch(Exception e){}
	    }
	    
		// With nothing read, the preview keeps whatever text the layout gave it.
		if (text.length()==0) return;
		
		tvPreview.setText(processText(text.toString(), remove_indent, ln_edit, ln_remove, ln_space, ln_add));
	}

	/**
	 * The text rules of the settings, also used by the reader on a whole file.
	 */
	static String processText(String txt, boolean remove_indent, int ln_edit, boolean ln_remove, boolean ln_space, boolean ln_add) {
		// Tabs become spaces, and the replace that follows is a single pass, so four spaces become
		// two rather than one.
		txt = txt.replace("\t", " ");
		txt = txt.replace("  ", " ");

		if(remove_indent)
			txt = txt.replaceAll("\n[ ]+", "\n");
	
		// ln_edit 1 drops blank lines; 2 turns each "\n\n" into "\n", so three newlines become
		// two; 3 cuts runs of three or more down to one blank line; other values leave newlines
		// alone.
		if(ln_edit == 1)			txt = txt.replaceAll("\n{2,}","\n");
		else if(ln_edit == 2)	txt = txt.replaceAll("\n{2}","\n");
		else if(ln_edit == 3)	txt = txt.replaceAll("\n{3,}","\n\n");

		// A newline between two characters from the class (space, %, comma, word characters,
		// U+3000 and up) is removed, or replaced by a space when ln_space is set. Matches do not
		// overlap, so "a\nb\nc" becomes "ab\nc".
		if(ln_remove){
			if(ln_space) //空白を挟んでつなぐ
				txt = txt.replaceAll("([ %,\\w\u3000-\uffff])\n([ %,\\w\u3000-\uffff])", "$1 $2");
			else
				txt = txt.replaceAll("([ %,\\w\u3000-\uffff])\n([ %,\\w\u3000-\uffff])", "$1$2");

			// Also joins a line ending in "…" and a line beginning with . , ? ! or …, with no
			// space added.
			txt = txt.replace("…\n", "…");
			txt = txt.replaceAll("\n([\\.,\\?!…])","$1");
		} else {
			if(ln_space) {
				txt = txt.replaceAll("([ %,\\w\u3000-\uffff])\n([ %,\\w\u3000-\uffff])", "$1 $2");

				txt = txt.replace("…\n", "…");
				txt = txt.replaceAll("\n([\\.,\\?!…])","$1");
			}
		}

		//識点
		txt = txt.replaceAll("([.,!?])([\\w\ua000-\uffff])", "$1 $2");
		// Separates two adjacent quote characters with a space.
		txt = txt.replaceAll("([\"'])([\'\"])","$1 $2");

		if(ln_add)
			txt = txt.replaceAll("([ -@[Z-`][{-~]]\n)","$1\n");

		txt = txt.trim();

		return txt;
	}
}
