package com.evsanor.pressreader.android.core.document.expunge;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.core.document.files.DocumentFiles;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.util.FileUtils;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the expunges of an activation reply: the articles the publisher took out of the issue
 * after it appeared, &lt;Expunges&gt;&lt;Expunge ArticleId="a5"/&gt;...&lt;/Expunges&gt;. At the end of the
 * list their ids are written to the issue's expunge file, one a line, for the reader to leave
 * them out.
 */
public final class ExpungesParser {
    private final List<String> articleIds = new ArrayList<String>();

    public ExpungesParser(final LibraryIssue issue, String ns, Element expunges) {
        expunges.getChild(ns, "Expunge").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                String id = attributes.getValue("ArticleId");
                // Each id is kept once, in the order first seen, even if the reply repeats it.
                if (id != null && !articleIds.contains(id)) {
                    articleIds.add(id);
                }
            }
        });
        expunges.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // With no Expunge elements the file is still written, empty.
                StringBuilder lines = new StringBuilder();
                for (String id : articleIds) {
                    // Every id ends with a newline, so "a5" and "a7" give "a5\na7\n".
                    lines.append(id).append('\n');
                }
                FileUtils.writeStringToFile(lines.toString(), DocumentFiles.getExpungesFile(issue));
            }
        });
    }
}
