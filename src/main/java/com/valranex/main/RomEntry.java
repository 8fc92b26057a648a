/*
 * Holds one list entry: a display title, a file path, an optional subtitle and an image path that
 * adapters read and assign directly, while sorting uses the title passed through
 * Utility.removeExtension.
 */
package com.valranex.main;

import com.valranex.utility.Utility;

public class RomEntry {
    public String boxArtUrl; // File path of the box art
    private String title;
    private String path;
    private String subtitle;

    public String getName(){ return title; }
    public void setName(String name){ title = name; }

    public String getSortKey() { return Utility.removeExtension(title); }

    public void setPath(String path){ this.path = path; }
    public String getPath(){ return path; }

    public void setSubtitle(String subtitle){ this.subtitle = subtitle; }
    public String getSubtitle(){ return subtitle; }
}
