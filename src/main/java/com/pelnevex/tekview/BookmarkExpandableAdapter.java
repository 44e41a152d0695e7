/*
 * Shows bookmark groups, one per file, and their bookmarks as an expandable list, and filters the
 * groups by file name. group holds the list currently shown, and groupF is a copy of the starting
 * list taken on the first filter. Each filter run builds a result from groupF; publishResults then
 * swaps group and sets filterString, which getGroupView uses to colour the matched characters of
 * each file name. Group rows show the file name, directory and bookmark count, and the name is
 * struck through when the file no longer exists.
 */
package com.pelnevex.tekview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookmarkExpandableAdapter extends BaseExpandableListAdapter implements Filterable {
    private LayoutInflater mInflater;
    private List<BookmarkGroup> group;
    /**
     * Unfiltered copy, created on the first filter and reused afterwards, so every later filter
     * runs against the list the adapter was built with.
     */
    private List<BookmarkGroup> groupF;
    private BookmarkFilter mFilter;
    /**
     * Guards the creation and copying of groupF during filtering.
     */
    private final Object mLock = new Object();
    /**
     * Lowercase text of the last published filter, or null when no filter is active.
     */
    private String filterString;

    public BookmarkExpandableAdapter(Context context, List<BookmarkGroup> group) {
        // The dialog theme is set on the given context before the inflater is taken from it.
        context.setTheme(R.style.Theme_Dialog);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.group = group;
    }

    public int getGroupCount() {
        // A null list counts as zero groups.
        return group == null ? 0 : group.size();
    }

    public int getChildrenCount(int groupPosition) {
        BookmarkGroup group = getGroup(groupPosition);
        return group == null ? 0 : group.getChildSize();
    }

    public BookmarkGroup getGroup(int groupPosition) {
        return group.get(groupPosition);
    }

    public BookmarkChild getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getChild(childPosition);
    }

    /**
     * Ids are plain positions, and hasStableIds reports false to match.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.bookmark_group, parent, false);
        }

        TextView tvBmFile = (TextView) v.findViewById(R.id.tvBmFile);
        TextView tvBmDir = (TextView) v.findViewById(R.id.tvBmDir);
        TextView tvBmCount = (TextView) v.findViewById(R.id.tvBmCount);
        BookmarkGroup group = getGroup(groupPosition);
        tvBmDir.setText(group.getDir());
        // Grouping separators follow the default locale, so in English 1234 is shown as "(1,234)".
        tvBmCount.setText(String.format("(%,d)", group.getChildSize()));
        File file = new File(group.getPath());
        // The file is checked on every bind, so a deleted file shows as struck through and
        // disabled.
        if (file.exists()) {
            tvBmFile.getPaint().setStrikeThruText(false);
            tvBmFile.setEnabled(true);
        } else {
            tvBmFile.getPaint().setStrikeThruText(true);
            tvBmFile.setEnabled(false);
        }

        String name = file.getName();
        if (filterString == null) {
            tvBmFile.setText(name);
        } else {
            String nameL = name.toLowerCase(Locale.ENGLISH);
            // Positions found in the lowercase name are applied as spans to the name in its
            // original case.
            List<Integer> list = Utils.getMatchPos(filterString, nameL);
            if (list.size() != 0) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(name);
                for (int idx : list) {
                    // highlight matched characters
                    ssb.setSpan(new ForegroundColorSpan(0xFF7CC2E6), idx, idx + 1, 0);
                }
                tvBmFile.setText(ssb);
            } else {
                tvBmFile.setText(name);
            }
        }

        return v;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.bookmark_child, parent, false);
        }

        TextView tvBmTitle = (TextView) v.findViewById(R.id.tvBmTitle);
        TextView tvBmPos = (TextView) v.findViewById(R.id.tvBmPos);
        BookmarkChild child = getChild(groupPosition, childPosition);
        tvBmTitle.setText(child.getTitle());
        tvBmPos.setText(child.getPosition());

        return v;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public boolean hasStableIds() {
        return false;
    }

    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new BookmarkFilter();
        }
        return mFilter;
    }

    private class BookmarkFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence filter) {
            FilterResults results = new FilterResults();

            if (groupF == null) {
                synchronized (mLock) {
                    // The copy is made only once, while groupF is still null.
                    groupF = new ArrayList<BookmarkGroup>(group);
                }
            }

            // An empty filter returns a fresh copy of the whole starting list.
            if (filter == null || filter.length() == 0) {
                // synchronized operation needed
                synchronized (mLock) {
                    List<BookmarkGroup> list = new ArrayList<BookmarkGroup>(groupF);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                String filterL = filter.toString().toLowerCase(Locale.ENGLISH);

                List<BookmarkGroup> values = groupF;
                int count = values.size();
                List<BookmarkGroup> newValues = new ArrayList<BookmarkGroup>(count);

                for (int i = 0; i < count; i++) {
                    BookmarkGroup bm = values.get(i);
                    // Only the file name is tested; the directory is not part of the match.
                    String value = bm.getFile();
                    String valueText = value.toLowerCase(Locale.ENGLISH);
                    // specify the filter rule here
                    if (Utils.isMatch(filterL, valueText)) {
                        newValues.add(bm);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, which also reads filterString in getGroupView. When no group
            // matches, the view is invalidated rather than refreshed.
            group = (List<BookmarkGroup>) results.values;
            // Stored in lowercase to line up with the lowercase name that getGroupView searches.
            filterString = (constraint == null || constraint.length() == 0) ? null : constraint.toString().toLowerCase(Locale.ENGLISH);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }// end of BookmarkFilter class

}
