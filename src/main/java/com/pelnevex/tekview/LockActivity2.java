package com.pelnevex.tekview;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Asks a new 4-digit password twice, on LockActivity's screen, and returns it as extra
 * "LOCK_PASSWD". A second entry that differs starts over; back returns no data.
 */
public class LockActivity2 extends LockActivity {
	private TextView tvMsg;
	// The first entry, null while it is being asked.
	private String firstPasswd = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tvMsg = (TextView) findViewById(R.id.tvMsg);
		tvMsg.setText(R.string.passwd_enter);
	}

	@Override
	protected void checkPassword() {
		String pw = etPW.getText().toString();

		if (firstPasswd == null) {
			firstPasswd = pw;
			tvMsg.setText(R.string.passwd_re_enter);
			resetPasswd();
		} else if (pw.equals(firstPasswd)) {
			Intent intent = new Intent();
			intent.putExtra("LOCK_PASSWD", pw);
			setResult(RESULT_OK, intent);
			
			hanlder.post(new Runnable() {
				@Override
				public void run() {
					finish();
				}});
		} else {
			Toast toast = Toast.makeText(LockActivity2.this, R.string.passwd_no_match, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, -100);
			toast.show();
			
			firstPasswd = null;
			tvMsg.setText(R.string.passwd_enter);
			resetPasswd();
		}
	}
}
