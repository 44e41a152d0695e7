/*
 * Fills the reading-history list rows. Each row shows a file's name, folder, how long ago it was
 * read and how far, plus a checkbox. Text sizes follow the stored FONT_SIZE preference or
 * setFontSize(). Files no longer on disk are greyed and struck through. Checkbox clicks update the
 * matching HistoryInfo and notify the owning TekViewActivity.
 */
package com.pelnevex.tekview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends BaseAdapter implements View.OnClickListener , Constrants{
	private LayoutInflater mInflater;
	private int resourceId;
	private List<HistoryInfo> list;
	
	private Context context;
	
	private int font_size = DEF_FONT_SIZE;
	/**
	 * Paint flags of the first filename view seen, kept so the strike-through is added to or
	 * removed from a clean base each time.
	 */
	private int initPaintFlags = 0;
	
	public HistoryAdapter(Context ctx, int rid, List<HistoryInfo> list){
		// Sets the dialog theme on the context passed in, before it is used to get the inflater.
		ctx.setTheme(R.style.Theme_Dialog);
		
		this.context = ctx;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		resourceId = rid;
		this.list = list;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		font_size = settings.getInt("FONT_SIZE", font_size);
	}
	
	public void setFontSize(int fontSize){
		this.font_size = fontSize;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public HistoryInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		CheckBox cbChk = null;
		
		// The click listener is attached only when a view is inflated, since recycled views keep
		// theirs. The position tag is refreshed on every call.
		if (convertView == null) {
			view = mInflater.inflate(resourceId, parent, false);
			
			cbChk = (CheckBox) view.findViewById(R.id.cbChk);
			cbChk.setOnClickListener(this);
		} else {
			view = convertView;
			
			cbChk = (CheckBox) view.findViewById(R.id.cbChk);
		}

		TextView filename = (TextView) view.findViewById(R.id.filename);
		TextView filepath = (TextView) view.findViewById(R.id.filepath);
		TextView readTime = (TextView) view.findViewById(R.id.readTime);
		TextView readPercent = (TextView) view.findViewById(R.id.readPercent);

		filename.setTextSize(TypedValue.COMPLEX_UNIT_SP,font_size);
		
		// Secondary texts are 4 sp smaller than the filename, for example 14 sp when font_size is
		// 18.
		filepath.setTextSize(TypedValue.COMPLEX_UNIT_SP,font_size-4);
		readTime.setTextSize(TypedValue.COMPLEX_UNIT_SP,font_size-4);
		readPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP,font_size-4);

		if (this.initPaintFlags == 0) this.initPaintFlags = filename.getPaintFlags();

		HistoryInfo cur = list.get(position);
		File file = cur.getFile();
		long tim = cur.getReadTime();

		filename.setText(file.getName());
		filepath.setText(file.getParent());
		
		if(file.exists()){
			filename.setPaintFlags(initPaintFlags);
			filename.setTextColor(Color.WHITE);
			filepath.setTextColor(Color.WHITE);
		}else{
			filename.setPaintFlags(initPaintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
			filename.setTextColor(Color.GRAY);
			filepath.setTextColor(Color.GRAY);
		}
		
		// A read time of 0 leaves both texts blank. Otherwise the percent shows one decimal, so
		// 12.34 becomes "12.3%".
		if (tim == 0) {
			readTime.setText(null);
			readPercent.setText(null);
		} else {
			readTime.setText(getReadTime(tim));
			readPercent.setText(String.format(Locale.KOREA,"%.1f%%",cur.getReadPercent()));
		}

		cbChk.setTag(position);
		cbChk.setChecked(cur.isChecked());

		return view;
	}


	@Override
	public void onClick(View v) {
		CheckBox chk = (CheckBox) v;
		// The tag holds the row position set in getView, which maps the box back to its
		// HistoryInfo.
		int position = (Integer)chk.getTag();
		
		HistoryInfo cur = getItem(position);
		cur.setChecked(chk.isChecked());
		
		((TekViewActivity)context).checkedChange();
	}
	
	/**
	 * Changes only the backing list and does not notify, so the list view updates on the next
	 * notifyDataSetChanged.
	 */
	public void remove(int position){
		list.remove(position);
	}
	
	/**
	 * Turns a read timestamp in milliseconds into an elapsed-time string using whole-unit integer
	 * division. A value of -1 gives null. Anything under a minute shows as 1 minute. For example,
	 * 7200 s gives 2 hours, 3599 s gives 59 minutes and 172799 s gives 1 day.
	 */
	private String getReadTime(long tim) {
		if (tim == -1)
			return null;

		tim = (System.currentTimeMillis() - tim) / 1000;

		String str;

		if (tim < 60) {
			str = context.getString(R.string.history_min_ago,1);
		} else if (tim < 3600) {
			tim /= 60;
			if (tim == 1) {
				str = context.getString(R.string.history_min_ago,tim);
			} else {
				str = context.getString(R.string.history_mins_ago,tim);
			}
		} else {// min - hour
			if (tim < 86400) {
				tim /= 3600;
				if (tim == 1) {
					str = context.getString(R.string.history_hour_ago,tim);
				} else {
					str = context.getString(R.string.history_hours_ago,tim);
				}
			} else {// hour - day
				tim /= 86400;
				if (tim == 1) {
					str = context.getString(R.string.history_day_ago,tim);
				} else {
					str = context.getString(R.string.history_days_ago,tim);
				}
			}
		}

		return str;
	}

}
