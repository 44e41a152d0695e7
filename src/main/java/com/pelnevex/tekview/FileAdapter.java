/*
 * Feeds a ListView with one row per FileInfo, styling each row from settings read once in the
 * constructor and from the file that is currently open. getView picks one of four row layouts,
 * fills in the name, size, date and a checkbox, and colors the characters that match the active
 * filter. A checkbox click writes the checked state back into the FileInfo at the row's position
 * and then notifies the hosting FileActivity. The inner filter works from a snapshot of the first
 * list it sees. On publish it swaps both the shown list and the highlight string that getView
 * reads, so both come from the same filtering pass.
 */
package com.pelnevex.tekview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileAdapter extends BaseAdapter implements View.OnClickListener, Filterable, Constrants 
{
    private Context context;
    /**
     * The list currently shown; getCount, getItem and every row position index into it, and
     * publishResults replaces it with each filter result.
     */
    private List<FileInfo> fileList;
    /**
     * Unfiltered snapshot taken from fileList on the first filtering pass; it is null until then,
     * and every later filter reads from it rather than from fileList.
     */
    private List<FileInfo> fileListF;
    private LayoutInflater inflater;
    private FileFilter mFilter;
    private final Object mLock = new Object();

    /**
     * Lowercased filter text, or null when no filter is active; getView uses it to color matched
     * characters.
     */
    private String filterString;
    private SharedPreferences preferences;
    private boolean underline_open_file = true;
    private boolean show_file_time = true;
    /**
     * Name color for the row whose file equals thisFile when the rows are drawn at normal
     * brightness.
     */
    private int this_color = 0xFFFFDE05;
    private int font_size = DEF_FONT_SIZE;
    private boolean file_open_dark = false;
    private boolean checkbox_right = false;
    private File thisFile;
    /**
     * Brightness level read from the activity's own preferences; at 1 or below, with
     * file_open_dark on, rows are drawn in gray.
     */
    private int screenBright;
    private int default_color;

    /**
     * The context must be an Activity because its inflater is taken by cast, and onClick further
     * casts it to FileActivity. Display settings are read here only once, so later changes to them
     * reach only a new adapter, except the font size, which setFontSize replaces.
     */
    public FileAdapter(Context context, List<FileInfo> fileList, File thisFile) 
    {
        this.context = context;
        inflater = ((Activity) context).getLayoutInflater();
        this.fileList = fileList;
        this.thisFile = thisFile;
        this.preferences = context.getSharedPreferences("TekViewActivity", Context.MODE_PRIVATE);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        checkbox_right = settings.getBoolean("CHECKBOX_RIGHT", checkbox_right);
        underline_open_file = settings.getBoolean("UNDERLINE_OPEN_FILE", underline_open_file);
       	show_file_time = settings.getBoolean("SHOW_FILE_TIME", show_file_time);
       	font_size = settings.getInt("FONT_SIZE", font_size);
        screenBright = preferences.getInt("SCREEN_BRIGHT", DEFAULT_SCREEN_BRIGHT);
        file_open_dark = settings.getBoolean("FILE_OPEN_DARK", file_open_dark);
        default_color = context.getResources().getColor(android.R.color.primary_text_dark);
    }

    /**
     * Only stores the size; rows pick it up the next time getView binds them, so the list has to
     * be refreshed before the change shows.
     */
    public void setFontSize(int font_size) 
    {
    	this.font_size = font_size;
    }

    @Override
    public int getCount() 
    {
        return fileList.size();
    }

    @Override
    public FileInfo getItem(int position) 
    {
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) 
    {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
   		CheckBox cbChk;

    	// The layout is chosen only when no view is recycled, so show_file_time and checkbox_right
    	// must stay fixed for the adapter's life. The click listener is also attached once here,
    	// and the row's position travels in the checkbox tag instead.
    	if(convertView == null) {
   			if(show_file_time) {
   				if(checkbox_right)
   	   				convertView = inflater.inflate(R.layout.file_item_right, parent, false);
   				else
   	   				convertView = inflater.inflate(R.layout.file_item, parent, false);
   			}
   			else {
   				if(checkbox_right)
   	   				convertView = inflater.inflate(R.layout.file_item2_right, parent, false);
   				else
   	   				convertView = inflater.inflate(R.layout.file_item2, parent, false);
   			}
    		cbChk = (CheckBox) convertView.findViewById(R.id.cbChk);
    		cbChk.setOnClickListener(this);
    	}
    	else
    		cbChk = (CheckBox) convertView.findViewById(R.id.cbChk);
    	

    	// Guards against positions beyond the current list, which can shrink after a filter is
    	// published; such a view is returned without being rebound.
    	if (position < getCount()) {
            TextView filename = (TextView) convertView.findViewById(R.id.filename);
            TextView filesize = (TextView) convertView.findViewById(R.id.filesize);
            TextView filedate = (TextView) convertView.findViewById(R.id.filedate);
            filename.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
            // Size and date are drawn smaller than the name: with a font size of 18 they come out
            // at 14 and 12 sp. The date view is null-checked because findViewById returns null
            // when the inflated layout has no such id.
            filesize.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size-4);
            if(filedate != null)
            	filedate.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size-6);

            FileInfo info = getItem(position);
            File file = info.getFile();
            String fn = info.getFilename();
            int txtCount = info.getTxtCount();
            
            // In this dark mode the open file gets a dimmer name color and all other text is gray;
            // otherwise only the name color is set, and size and date keep the color the layout
            // gave them.
            if(file_open_dark && screenBright <= 1) {
            	// 밝기설정을 최저로 한 경우
	            if (file.equals(thisFile))
	            	filename.setTextColor(0xFF928845);
	            else
	            	filename.setTextColor(GRAY_COLOR);
	            filesize.setTextColor(GRAY_COLOR);
	            if(filedate != null)
	            	filedate.setTextColor(GRAY_COLOR);
            }
            else {
	            if(thisFile == null)
	            	filename.setTextColor(default_color);
	            else {
	            	if(file.equals(thisFile))
	            		filename.setTextColor(this_color);
	            	else
	            		filename.setTextColor(default_color);
	            }
            }
            // A regular file is underlined when the first comma-separated field of its saved
            // history is above zero. For example, a stored value starting with "350," underlines
            // it, while one starting with "0," does not; directories are not underlined.
            if (underline_open_file) {
            	if (file.isFile()) {
            		String history = preferences.getString("FILE_LIST_" + Utils.getCanonicalPath(file), DEFAULT_HISTORY);
            		int offset = Integer.parseInt(history.split("\\,")[0]);
            		if (offset > 0) {
		            	filename.getPaint().setUnderlineText(true);
            		} else {
		            	filename.getPaint().setUnderlineText(false);
            		}
            	} else {
		            filename.getPaint().setUnderlineText(false);
            	}
            }
            
            // Rebound on every call because recycled rows move between positions; onClick reads
            // this tag back.
            cbChk.setTag(position);
            cbChk.setChecked((info.isChecked()));
            String name;
            // A FileInfo that carries its own display name is shown as that name alone, with no
            // size, date or checkbox.
            if(fn != null) {
            	name = fn;
   		    	filesize.setText(null);
   		    	if(filedate != null)
   		    		filedate.setText(null);
    	        cbChk.setVisibility(View.INVISIBLE);
            }
            else {
            	name = file.getName();
    		    // The parent entry is shown as "/.." with no details or checkbox.
    		    if(name.equals("..")) {
    		    	name = "/" + name;
    		    	filesize.setText(null);
    		    	if(filedate != null)
    		    		filedate.setText(null);
    	            cbChk.setVisibility(View.INVISIBLE);
    	        } else {
	   			    if(filedate != null) {
	   			    	filedate.setText(Utils.getFileDate(file.lastModified()));
	   			    }
	   			    	
    		    	// Directories get a leading slash and, when txtCount is nonzero, a count with
    		    	// grouping separators, such as "(1,234)" for 1234; only regular files show a
    		    	// size and a checkbox.
    		    	if(file.isDirectory()) {
    		    		name = "/" + file.getName();
	    		    	if(txtCount == 0)
	    		    		filesize.setText(null);
	    		    	else
	    		    		filesize.setText(String.format("(%,d)", txtCount));
    	    		    	
    	    			cbChk.setVisibility(View.INVISIBLE);
		            } else {
		            	filesize.setText(Utils.getFileSize(file.length()));
    		    	    cbChk.setVisibility(View.VISIBLE);
    		        }
    		    }
            }
            // Each index returned by Utils.getMatchPos colors one character of the shown name. The
            // name and the filter are both lowercased with the same locale before matching, and
            // the spans are applied to the name in its original case.
            if (filterString == null)
            	filename.setText(name);
            else {
            	String nameL = name.toLowerCase(Locale.KOREA);
            	List<Integer> list = Utils.getMatchPos(filterString, nameL);
		    	if(list.size() != 0) {
		    		SpannableStringBuilder ssb = new SpannableStringBuilder(name);
		    		for(int idx : list) {
		        		//1) ForegroundColorSpan 적용하기
		        		ssb.setSpan(new ForegroundColorSpan(0xFF7CC2E6), idx, idx+1, 0);
		    		}
		    		filename.setText(ssb);
		    	}
		    	else
	            	filename.setText(name);
            }
        }

		return convertView;
	}

    @Override
    public void onClick(View v) 
    {
       	// The tag is the position set in getView and indexes the list currently shown, so the
       	// update reaches the FileInfo bound to this row at the moment of the click.
       	CheckBox chk = (CheckBox) v;
        int position = (Integer) chk.getTag();
    	FileInfo info = getItem(position);
        info.setChecked(chk.isChecked());
        
       	((FileActivity) context).checkedChange();
    }
    
	@Override
	public Filter getFilter() 
	{
		// Created lazily on the first call and reused after that.
		if (mFilter == null) {
			mFilter = new FileFilter();
		}
		return mFilter;
	}
	
	private class FileFilter extends Filter 
	{
		@Override
		protected FilterResults performFiltering(CharSequence filter) 
		{
			FilterResults results = new FilterResults();
			
        	// The first pass copies fileList before any result replaces it. The snapshot therefore
        	// holds the full list, and every later pass starts from it, including an empty filter
        	// that restores everything.
        	if (fileListF == null) {
	            synchronized (mLock) {
		        	fileListF = new ArrayList<FileInfo>(fileList);
		        }
        	}

			// 원본 데이터를 여기서 사용
             if (filter == null || filter.length() == 0) {
	        	// An empty filter shows a new copy of the whole snapshot.
	            synchronized (mLock) {
	            	List<FileInfo> list = new ArrayList<FileInfo>(fileListF);
 		            results.values = list;
		            results.count = list.size();
	            }
             } 
             else {
            	 // Matching uses File.getName, not the display name from FileInfo.
            	 String filterL = filter.toString().toLowerCase(Locale.KOREA);

	            // Matches keep their snapshot order, and the snapshot itself is only read here.
	            final List<FileInfo> values = fileListF;
                final int count = values.size();

                
                final List<FileInfo> newValues = new ArrayList<FileInfo>(count);

                for (int i = 0; i < count; i++) {
                	FileInfo info = values.get(i);
                	File file = info.getFile();
                	String value = file.getName();
                	String valueText = value.toLowerCase(Locale.KOREA);
                	
                	if(Utils.isMatch(filterL, valueText))
               			newValues.add(info);
                }

                results.values = newValues;
                results.count = newValues.size();
            }
             return results;
		}

		// 조건을 만족하는 데이터를 화면에 세팅
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) 
		{
	        // The shown list becomes the filter result, and the lowercased filter that getView
	        // highlights is set with it, on the UI thread. When nothing matches, the view is
	        // invalidated instead of only being notified of a change.
	        fileList = (List<FileInfo>) results.values;
	        // A null or empty constraint clears the highlight, so getView sets plain names again.
	        filterString = (constraint == null || constraint.length() == 0) ? null : constraint.toString().toLowerCase(Locale.KOREA);
	        if (results.count > 0) {
	            notifyDataSetChanged();
	         } 
	         else {
	            notifyDataSetInvalidated();
	         }
		}
	}
}
