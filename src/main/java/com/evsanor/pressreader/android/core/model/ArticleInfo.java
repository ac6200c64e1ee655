package com.evsanor.pressreader.android.core.model;

import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;

import java.util.Date;

/**
 * Where an article comes from and how it reads: its issue and that issue's publication name and
 * date, its language and writing direction.
 */
public class ArticleInfo {
    public LibraryIssue issue;
    public String sourceName;
    public Date date;
    public String language;
    /**
     * Taken from the issue when the layout is read, as are the other fields.
     */
    public boolean rtl;
}
