package com.valranex.preference;

import java.util.Arrays;
import java.util.List;

/**
 * Sorts the stored setting keys into the two settings screens: the display keys belong to
 * preference_display.xml, every other key to the unit screen.
 */
public class PreferenceKeys {
    private static final List<String> DISPLAY_KEYS = Arrays.asList(
            "key_settings_display_view_type",
            "settings_display_show_box_art",
            "list_settings_layout_screen_ratio_key",
            "list_settings_layout_direction_key",
            "list_video_filter_mode_key",
            "list_layout_system_bar_key",
            "list_layout_toolbar_key");

    /**
     * True for the keys the display reset clears; the unit reset clears all the others.
     */
    public static boolean isDisplayKey(String key) {
        return DISPLAY_KEYS.contains(key);
    }
}
