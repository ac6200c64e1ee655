package com.evsanor.pressreader.android.core.util;

import android.net.Uri;

import com.evsanor.pressreader.android.core.model.IssueIndex;

import java.io.File;

/**
 * Serves an issue's article pictures to the article text view: the picture named by the "id" of
 * a request to getBaseUrl() ("/localeImages?id=&lt;picture&gt;&amp;scale=400"), unpacked from the
 * issue's layout archive.
 */
public final class IssueImageServer extends ImageHttpServer {
    private final IssueIndex index;

    public IssueImageServer(IssueIndex index) {
        this.index = index;
    }

    @Override
    public File resolveFile(String relativePath) {
        // Other parameters such as scale are ignored. A request without an id returns null, and so
        // does an id the index cannot extract.
        String id = Uri.parse(relativePath).getQueryParameter("id");
        return id == null ? null : index.extractResource(id);
    }
}
