package com.pelnevex.tekview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number in a range with a + button above and a - button below its input box. The buttons step
 * by one, wrapping around at the ends only when wrap is on; a typed number is clamped to the range
 * when a button is pressed or the value is read.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {
	private Button btIncrement, btDecrement;
	private EditText etInput;

	private int mStart = 0;
	private int mEnd = 0;
	private int mCurrent = 0;
	private boolean mWrap = true;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		
		btIncrement = (Button) findViewById(R.id.increment);
		btDecrement = (Button) findViewById(R.id.decrement);
		etInput = (EditText) findViewById(R.id.timepicker_input);
		
		btIncrement.setOnClickListener(this);
		btDecrement.setOnClickListener(this);
		updateView();
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		setCurrent(mCurrent);
	}

	public void setWrapArround(boolean wrap) {
		mWrap = wrap;
	}

	public void setCurrent(int current) {
		mCurrent = Math.max(mStart, Math.min(mEnd, current));
		updateView();
	}

	public int getCurrent() {
		validateInput();
		return mCurrent;
	}

	@Override
	public void onClick(View v) {
		validateInput();
		int current = mCurrent + (v == btIncrement ? 1 : -1);
		if (current > mEnd) {
			current = mWrap ? mStart : mEnd;
		} else if (current < mStart) {
			current = mWrap ? mEnd : mStart;
		}
		setCurrent(current);
	}

	/**
	 * Takes the typed number, clamped to the range; text that is no number keeps the value.
	 */
	private void validateInput() {
		String text = etInput.getText().toString().trim();
		try {
			setCurrent(Integer.parseInt(text));
		} catch (NumberFormatException e) {
			updateView();
		}
	}

	private void updateView() {
		etInput.setText(String.valueOf(mCurrent));
		etInput.setSelection(etInput.length());
	}
}
