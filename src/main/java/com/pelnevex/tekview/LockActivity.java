/*
 * Shows a 4-character password screen that applies the reader's full-screen, keep-screen-on and
 * brightness settings. When the fourth character is typed, the entry's MD5 hash is compared with
 * the stored one. On a match, a screen-on launch returns RESULT_OK with LOCK_OK, and any other
 * launch forwards its action, data and extras to TekViewActivity with LOCK_OK. A wrong entry shows
 * a toast and clears the field after a delay.
 */
package com.pelnevex.tekview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

public class LockActivity extends Activity implements Constrants{
	protected EditText etPW;
	private CheckBox cbView;
	private SharedPreferences settings;

	/**
	 * Set while text or its masking is changed from code, so the text watcher does not treat those
	 * changes as typed input.
	 */
	private boolean isPreventChange = false;

	protected Handler hanlder = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must be called before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		if (settings.getBoolean("FULL_SCREEN", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (settings.getBoolean("KEEP_SCREEN", true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.lock);
		
		SharedPreferences app_settings = getSharedPreferences("TekViewActivity", MODE_PRIVATE);
		int screenBright = app_settings.getInt("SCREEN_BRIGHT", DEFAULT_SCREEN_BRIGHT);
		boolean use_system_brightness = settings.getBoolean("USE_SYSTEM_BRIGHTNESS", false);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		
		if (use_system_brightness == false){
			// SCREEN_BRIGHT is a percentage. It is divided by 100 and kept at least 0.01, so 50
			// becomes 0.5 and 0 becomes 0.01.
			float fScreenBright = screenBright / 100f;
			if (fScreenBright < 0.01f)
				fScreenBright = 0.01f;
			lp.screenBrightness = fScreenBright;
		}
		
		getWindow().setAttributes(lp);
		
		etPW = (EditText) findViewById(R.id.etPW);
		cbView = (CheckBox) findViewById(R.id.cbView);
		cbView.setChecked(settings.getBoolean("SHOW_PASSWD", false));
		if (!cbView.isChecked()){
			etPW.setTransformationMethod(new MyTransformationMethod());	
		}
		
		cbView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				settings.edit().putBoolean("SHOW_PASSWD", isChecked).commit();
				
				isPreventChange = true;

				if (isChecked){
					etPW.setTransformationMethod(null);
				}else{
					etPW.setTransformationMethod(new MyTransformationMethod());	
				}
				
				isPreventChange = false;
			}});

		etPW.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (isPreventChange) return;
				
				// Checks as soon as the field holds exactly four characters, with no confirm step.
				if (etPW.length()==4){
					checkPassword();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}});
		
		etPW.requestFocus();
	}

	protected void checkPassword() {
		String pw = Utils.getMD5Hash(etPW.getText().toString());

		// When no password has been saved, the hash of "0000" is used. The comparison ignores
		// case, so hex digits in either case match.
		String saved_pw = settings.getString("LOCK_PASSWD", Utils.getMD5Hash("0000"));
		
		if (pw.equalsIgnoreCase(saved_pw)) {
			Intent intent = getIntent();
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())){
				Intent intent2 = new Intent();
				intent2.putExtra("LOCK_OK", true);
				setResult(RESULT_OK,intent2);
			}else{
				Intent intent2 = new Intent(LockActivity.this,TekViewActivity.class);
		        intent2.setAction(intent.getAction());
		        intent2.setData(intent.getData());
		        if (intent.getExtras()!=null)intent2.putExtras(intent.getExtras());
		        intent2.putExtra("LOCK_OK", true);
		        startActivity(intent2);
			}
			
			// finish() is posted so it runs after the result or new activity has been set up.
			hanlder.post(new Runnable() {
				@Override
				public void run() {
					finish();
				}});
		} else {
			Toast toast = Toast.makeText(LockActivity.this, R.string.passwd_no_match, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, -100);
			toast.show();
			
			resetPasswd();
		}
	}
	
	protected void resetPasswd(){
		// Clears the field after 500 ms with the watcher blocked, so the clearing is not taken as
		// new input.
		hanlder.postDelayed(new Runnable(){
			@Override
			public void run() {
				isPreventChange = true;
				etPW.setText(null);
				etPW.requestFocus();
				isPreventChange = false;
			}},500);
	}
}
