/*
 * Small working replacement for the SeekBarPreference library (com.pavelsikun.seekbarpreference):
 * an android.preference.Preference that stores an int from 0 to 100, set with a SeekBar shown under
 * the title and summary. android:defaultValue is the initial value; a(int) sets and stores it.
 */
package com.pavelsikun.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    /**
     * The range is fixed at 0 to 100 in this stub. The library takes its minimum and maximum from
     * XML attributes, and those attributes are ignored here.
     */
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 100;

    private int value;

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the value (kept within 0..100), stores it and shows it. */
    public void a(int newValue) {
        value = Math.max(MIN_VALUE, Math.min(MAX_VALUE, newValue));
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, MIN_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            value = getPersistedInt(value);
        } else {
            a((Integer) defaultValue);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        // Only a SeekBar is added under the title and summary. The library's view also shows the
        // current value as text.
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setId(android.R.id.progress);
        seekBar.setMax(MAX_VALUE);
        layout.addView(seekBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(android.R.id.progress);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(value);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser || progress == value) {
            return;
        }
        if (callChangeListener(progress)) {
            value = progress;
            persistInt(value);
        } else {
            seekBar.setProgress(value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
