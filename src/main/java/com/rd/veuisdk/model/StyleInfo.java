/*
 * Plain mutable holder filled field by field; SortModel's parse sets pid, caption and url but not
 * mlocalpath or isdownloaded.
 */
package com.rd.veuisdk.model;

/**
 * A downloadable style resource of a category: name and file to download.
 */
public class StyleInfo {
    public int pid;
    public String caption;
    public String url;
    /**
     * Where the downloaded file is; set once isdownloaded.
     */
    public String mlocalpath;
    public boolean isdownloaded;
}
