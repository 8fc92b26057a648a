package com.valranex.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import com.jaredrummler.fastscrollrecyclerview.FastScrollRecyclerView;

import java.util.List;

/**
 * The ROM list. It owns the RomListAdapter and lays the entries out as rows or as a grid of cards,
 * as "key_settings_display_view_type" says when the list is set.
 */
public class MainRecyclerView extends FastScrollRecyclerView {
    private RomListAdapter adapter;
    private LinearLayoutManager layoutManager;

    public MainRecyclerView(Context context) {
        super(context);
    }

    public MainRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the given entries with a new adapter and layout manager, so a changed view type takes
     * effect on every call. The context must be the hosting Activity.
     */
    public void setRomList(Context context, List<RomEntry> romList) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getString("key_settings_display_view_type", "simple_list").equals("simple_list")) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            // About 180dp per card, at least two cards in a row.
            int spanCount = Math.max(2, getResources().getConfiguration().screenWidthDp / 180);
            layoutManager = new GridLayoutManager(context, spanCount);
        }
        setLayoutManager(layoutManager);
        adapter = new RomListAdapter(context, romList);
        setAdapter(adapter);
    }

    /**
     * The position of the first visible entry, 0 when nothing is shown.
     */
    public int getScrollPosition() {
        if (layoutManager == null) {
            return 0;
        }
        int position = layoutManager.findFirstVisibleItemPosition();
        return position == NO_POSITION ? 0 : position;
    }

    public void setScrollPosition(int position) {
        if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Reloads the quick-save thumbnail of the entry last touched.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.refreshBoxArt();
        }
    }

    /**
     * Drops the entry from the list and from the ROM table; the file stays.
     */
    public void removeItem(int position) {
        if (adapter != null) {
            adapter.removeItem(position);
        }
    }
}
