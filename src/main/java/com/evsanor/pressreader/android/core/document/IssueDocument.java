package com.evsanor.pressreader.android.core.document;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.core.model.IssueIndex;
import com.evsanor.pressreader.android.core.model.PageInfo;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.util.StringUtils;

import org.xml.sax.Attributes;

import java.util.List;

/**
 * The document of a downloaded issue as the library sees it: its pages and the articles on them,
 * read from the issue's files by IssueIndex, and the page list its activation gives.
 */
public final class IssueDocument {
    private final IssueIndex index;

    private IssueDocument(IssueIndex index) {
        this.index = index;
    }

    /** Reads the issue's pages and articles from its downloaded files. */
    public static IssueDocument load(LibraryIssue issue) {
        IssueDocument document = new IssueDocument(IssueIndex.load(issue));
        // The issue keeps the loaded document until DocumentFiles.clear sets it back to null.
        issue.document = document;
        return document;
    }

    public List<PageInfo> getPages() {
        return index.getPages(false);
    }

    /**
     * Reads the page list of the activation reply, &lt;Pages&gt;&lt;Page Number="1" Label="A1"/&gt;...,
     * into the list returned (as the reply is parsed); at its end the issue gets its page count.
     */
    public static PageInfo.PageList parsePages(final LibraryIssue issue, String ns, Element pages) {
        final PageInfo.PageList list = new PageInfo.PageList();
        // The listeners run while the reply is parsed, so the list returned is empty at first and
        // fills as the Page elements are read.
        pages.getChild(ns, "Page").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                PageInfo page = new PageInfo();
                // The default given is the page's place in the list, so the third Page without a
                // Number gets 3.
                page.pageNumber = StringUtils.parseIntOr(attributes.getValue("Number"), list.pages.size() + 1);
                // With no Label the page number as text is the label, e.g. "3".
                page.pageLabel = attributes.getValue("Label") != null ? attributes.getValue("Label") : String.valueOf(page.pageNumber);
                list.pages.add(page);
            }
        });
        pages.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // A reply with no pages leaves the issue's page count as it was rather than
                // setting it to 0.
                if (!list.pages.isEmpty()) {
                    issue.setPageCount(list.pages.size());
                }
            }
        });
        return list;
    }
}
