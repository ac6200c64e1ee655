package com.evsanor.pressreader.android.core.model;

import android.graphics.RectF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One article as it stands on one page. An article that runs on over several pages has a part on
 * each, all with the same id; getParts(true) gives them all. Each part has its own key, the one
 * the issue's article grid uses.
 */
public class Article {
    public String id;
    public String key;
    public PageInfo page;
    public TextItem title;
    public TextItem subtitle;
    public TextItem author;
    public ArticleInfo info;
    /** Whether the article can be read aloud. */
    public boolean listenable;
    /** Where the article is on its page, as fractions (0..1) of the page. */
    public final List<RectF> boxes = new ArrayList<RectF>();
    public final List<String> paragraphs = new ArrayList<String>();
    public final List<ArticlePart> pictures = new ArrayList<ArticlePart>();

    public int commentsCount;
    public int likes;
    public int dislikes;
    /** The user's bookmark of the article, or null. */
    public String bookmarkId;
    /** The part is in the issue's article grid; groupInGrid marks every part of such an article. */
    public boolean inGrid;
    public boolean groupInGrid;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /** The id the listening screen knows the article by: its id in the issue. */
    public String getIssueArticleId() {
        // Returns id, so every part of an article gives the same value.
        return id;
    }

    /** The parts of this article on every page, in page order; this part itself is left out unless asked for. */
    public List<Article> getParts(boolean includeThis) {
        List<Article> parts = new ArrayList<Article>();
        // With no page or index, the article stands alone: the list is just this part, or empty.
        if (page != null && page.index != null) {
            // In the order the index gathered the parts, which is the layout's order.
            for (Article part : page.index.getArticles(id)) {
                if (includeThis || part != this) {
                    parts.add(part);
                }
            }
        } else if (includeThis) {
            parts.add(this);
        }
        return parts;
    }

    /** The article's pictures. */
    public List<ArticlePart> getParts() {
        // Unlike getParts(boolean), this gives the pictures, not the parts on other pages.
        return pictures;
    }

    /** The body text, paragraph by paragraph. */
    public List<String> getParagraphs() throws IOException {
        // Already in memory; nothing here throws IOException.
        return paragraphs;
    }

    /** The title, or an empty string. */
    public String getTitle() {
        return title != null && title.text != null ? title.text : "";
    }

    /** Whether the title or a paragraph holds the text, in any case. */
    public boolean contains(String text) {
        // Both sides lowercased in the default locale; a null text throws NullPointerException.
        String lower = text.toLowerCase();
        if (getTitle().toLowerCase().contains(lower)) {
            return true;
        }
        for (String paragraph : paragraphs) {
            if (paragraph.toLowerCase().contains(lower)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
