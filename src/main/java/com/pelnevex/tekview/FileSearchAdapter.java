/*
 * Backs the search result list with File objects, appended one by one by FileSearchHandler and
 * cleared at each new search. add and clear notify the list right away. Each row shows the file
 * name, its parent directory and its size formatted by Utils.getFileSize, with sizes taken from
 * setFontSize.
 */
package com.pelnevex.tekview;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSearchAdapter extends BaseAdapter implements Constrants {
	private LayoutInflater inflater;
	/**
	 * A synchronized list, so individual add, clear and get calls are atomic.
	 */
	private List<File> fileList = Collections.synchronizedList(new ArrayList<File>());
	private int font_size = DEF_FONT_SIZE;
	
	public FileSearchAdapter(Context context) {
		// The context must be an Activity, otherwise the cast throws ClassCastException.
		this.inflater = ((Activity)context).getLayoutInflater();
	}
	
	public void setFontSize(int font_size) {
		this.font_size = font_size;
	}
	
	@Override
	public int getCount() {
		return fileList.size();
	}
	
	@Override
	public File getItem(int position) {
		return fileList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void add(File fname) {
		fileList.add(fname);
		notifyDataSetChanged();
	}
	
	public void clear() {
		fileList.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null) {
			// A recycled row view is reused; only a missing one is inflated.
			view = inflater.inflate(R.layout.file_item3, parent, false);
		}
		
		final TextView filename = (TextView)view.findViewById(R.id.filename);
		final TextView filesize = (TextView)view.findViewById(R.id.filesize);
		final TextView filepath = (TextView)view.findViewById(R.id.filepath);
		
		// 글꼴 크기
		filename.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
		// Secondary lines are 4sp smaller than the name; with font_size 18 they are 14sp.
		filesize.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size - 4);
		filepath.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size - 4);
		
		// 파일 정보
		final File file = getItem(position);
		filename.setText(file.getName());
		filepath.setText(file.getParent());
		// The length is read from the filesystem at draw time, in bytes.
		filesize.setText(Utils.getFileSize(file.length()));
		
		return view;
	}
}
