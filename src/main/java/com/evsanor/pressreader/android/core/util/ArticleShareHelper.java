package com.evsanor.pressreader.android.core.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.ArticlePart;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * What leaves the reader about an article: its description for the popups page, its text on the
 * clipboard, and the query that names one of its pictures to the image server.
 */
public final class ArticleShareHelper {

    private ArticleShareHelper() {
    }

    /**
     * The article as the popups page takes it: {id, key, issueId, page, title, commentsCount,
     * bookmarkId[, type]}. type is the kind of item that was tapped, when known.
     */
    public static String toJson(Article article, String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", article.getId());
            // putOpt leaves out a null value, so a missing key, issueId, bookmarkId or type is
            // absent from the JSON rather than null.
            json.putOpt("key", article.getKey());
            if (article.info != null && article.info.issue != null) {
                json.putOpt("issueId", article.info.issue.getIssueId());
            }
            // issueId and page are left out entirely when the article lacks that information.
            if (article.page != null) {
                json.put("page", article.page.pageNumber);
            }
            json.put("title", article.getTitle());
            json.put("commentsCount", article.commentsCount);
            json.putOpt("bookmarkId", article.bookmarkId);
            json.putOpt("type", type);
        } catch (JSONException e) {
            // Rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /** Puts the article's title and text on the clipboard. */
    public static void copy(Article article) {
        StringBuilder text = new StringBuilder(article.getTitle());
        try {
            for (String paragraph : article.getParagraphs()) {
                // A blank line comes between the title and each paragraph. When reading the
                // paragraphs fails, the title and any paragraphs read so far are still copied.
                text.append("\n\n").append(paragraph);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ClipboardManager clipboard = (ClipboardManager) PressReaderApp.App.getSystemService(Context.CLIPBOARD_SERVICE);
        // The title doubles as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(article.getTitle(), text.toString()));
    }

    /** The query that names a picture to the image server: "id=&lt;picture id&gt;". */
    public static String buildImageQuery(ArticlePart part) {
        // Uri.encode escapes characters such as '&', '=' and spaces, so the id reads back whole
        // through getQueryParameter in IssueImageServer.
        return "id=" + Uri.encode(part.id);
    }
}
