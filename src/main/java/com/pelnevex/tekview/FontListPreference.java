/*
 * A list preference whose selection dialog draws each entry in the typeface it stands for.
 * setEntryValues builds a Typeface array index-aligned with the values, and FontAdapter pairs each
 * entry label with the typeface at the same position. Both setEntries and setEntryValues must have
 * run, with equal lengths, before the dialog opens, since the row count comes from the entries and
 * the typeface lookup from the values.
 */
package com.pelnevex.tekview;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class FontListPreference extends ListPreference implements Constrants {
	private CharSequence[] mEntries;
	private Typeface[] mTypefaces;
	
	public FontListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FontListPreference(Context context) {
		this(context, null);
	}
	
	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		mEntries = entries;
	}
	
	@Override
	public void setEntryValues(CharSequence[] entryValues) {
		super.setEntryValues(entryValues);
		
		// Rebuilt on every call, one slot per value in the same order.
		mTypefaces = new Typeface[entryValues.length];
		
		// 미리보기에 사용할 글꼴을 설정한다.
		for(int i = 0; i < entryValues.length; i++) {
			final String font_face = entryValues[i].toString();
			Typeface typeface;
			
			if(font_face.equals("")) {
				typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
			} else if(font_face.equals("/monospace.ttf")) {
				typeface = Typeface.MONOSPACE;
			} else if(font_face.equals("/sans-serif.ttf")) {
				typeface = Typeface.SANS_SERIF;
			} else if(font_face.equals("/serif.ttf")) {
				typeface = Typeface.SERIF;
			} else {
				try {
					typeface = Typeface.createFromFile(font_face);
				} catch (Exception e) {
					typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
				}
			}
			
			mTypefaces[i] = typeface;
		}
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// BaseAdapter를 상속받은 글꼴 목록 표시용 어댑터를 설정한다.
		builder.setAdapter(new FontAdapter(getContext()), null);
		super.onPrepareDialogBuilder(builder);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}
	
	class FontAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public FontAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// The count comes from the entry labels, so mTypefaces must be at least as long.
			return mEntries.length;
		}
		
		@Override
		public CharSequence getItem(int position) {
			return mEntries[position];
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view == null) {
				// Uses the platform single-choice row so the dialog keeps its radio-button look.
				view = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
			}
			
			final CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
			text.setText(getItem(position));
			text.setTypeface(mTypefaces[position]);
			// A fixed 18dip, independent of the reader's font size setting.
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			
			return view;
		}
	}
}
