package com.evsanor.pressreader.android.core.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Xml;

import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.util.FileUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * What the reader knows of a downloaded issue: its pages, sections and articles, what is drawn on
 * each page, the words of each page with their places (for search highlights) and the page
 * pictures. It is read from the files the library downloaded for the issue:
 *
 * - the smart layout archive (issue.getSmartLayoutFile()), a zip holding "layout.xml" and the
 *   media files it names:
 *   <pre>
 *   &lt;issue language="en"&gt;
 *     &lt;page number="1" label="A1" title="Front page" section="News" ratio="1.4"&gt;
 *       &lt;article id="a1" key="a1-1" title=".." subtitle=".." author=".." listenable="true"&gt;
 *         &lt;box left="0.05" top="0.1" right="0.95" bottom="0.5"/&gt;
 *         &lt;p&gt;A paragraph.&lt;/p&gt;
 *         &lt;picture id="a1.jpg" width="400" height="300" caption=".." credit=".."/&gt;
 *       &lt;/article&gt;
 *       &lt;link type="Url|Phone|Email|Page" value=".." left top right bottom/&gt;
 *       &lt;pagelink page="3" left top right bottom/&gt;
 *       &lt;articlelink article="a5" left top right bottom/&gt;
 *       &lt;media type="video|youtube|imageGallery|webView" url=".." resources="p1.jpg,p2.jpg" left top right bottom/&gt;
 *     &lt;/page&gt;
 *   &lt;/issue&gt;
 *   </pre>
 *   Places are fractions (0..1) of the page's width and height; ratio is its height over width.
 *   Pages in a row with the same section make one section; a page without one is a section of
 *   its own. Pages the issue has beyond the layout's are plain numbered pages.
 * - the word index archive (issue.getWordIndexFile()), a zip with "&lt;page&gt;.txt" per page, one
 *   word a line: "word left top right bottom". UnpackIndexTask unpacks it to
 *   temp/index_word_highlight/&lt;issue id&gt;, where it is read first.
 * - the page pictures: "&lt;page&gt;.jpg" or ".png" in the zoom archive (issue.getZoomFile()), else
 *   in the thumbnails archive (issue.getThumbnailsFile()), else the first page file for page 1.
 */
public class IssueIndex {
    public static final String LAYOUT_ENTRY = "layout.xml";

    public final LibraryIssue issue;
    public String language;
    private final List<PageInfo> pages = new ArrayList<PageInfo>();
    private final List<PageInfo.Section> sections = new ArrayList<PageInfo.Section>();
    /**
     * Keeps articles in the order their first part appears, which search() and textArticles rely
     * on for page order.
     */
    private final Map<String, List<Article>> articles = new LinkedHashMap<String, List<Article>>();
    /** The articles that have text to read, one part each, in page order. */
    public final List<Article> textArticles = new ArrayList<Article>();
    /**
     * Page number to words, filled by getWords under this object's lock; empty lists are kept too.
     */
    private final Map<Integer, List<Word>> words = new HashMap<Integer, List<Word>>();

    /** A word on a page and its place, as fractions (0..1) of the page. */
    public static final class Word {
        public final String text;
        public final RectF bounds;

        public Word(String text, RectF bounds) {
            this.text = text;
            this.bounds = bounds;
        }
    }

    public IssueIndex(LibraryIssue issue) {
        this.issue = issue;
    }

    /**
     * Reads the issue's layout. A layout that can't be read leaves the issue's page count of
     * plain pages.
     */
    public static IssueIndex load(LibraryIssue issue) {
        IssueIndex index = new IssueIndex(issue);
        File layout = issue.getSmartLayoutFile();
        // A missing or empty file is not parsed. A zip or XML error is logged and keeps the pages
        // read before it, but then textArticles stays empty, since parse ends before filling it.
        if (layout != null && layout.exists() && layout.length() > 0) {
            ZipFile zip = null;
            try {
                zip = new ZipFile(layout);
                ZipEntry entry = zip.getEntry(LAYOUT_ENTRY);
                if (entry != null) {
                    index.parse(zip.getInputStream(entry));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(zip);
            }
        }
        // Pages beyond the layout's are numbered on from it: a layout of 3 pages in an issue of 5
        // adds pages 4 and 5, labelled "4" and "5", each a section of its own.
        for (int number = index.pages.size() + 1; number <= issue.getPageCount(); number++) {
            PageInfo page = new PageInfo();
            page.pageNumber = number;
            page.pageLabel = String.valueOf(number);
            index.addPage(page, null);
        }
        // an issue that knows no page count yet (no activation, or a folder issue) takes the layout's
        if (issue.getPageCount() < index.pages.size()) {
            issue.setPageCount(index.pages.size());
        }
        return index;
    }

    private void parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            PageInfo page = null;
            String section = null;
            Article article = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Checked before the START_TAG filter, so boxes, paragraphs and pictures after the
                // article's end tag are not added to it.
                if (event == XmlPullParser.END_TAG && "article".equals(parser.getName())) {
                    article = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("issue".equals(tag)) {
                    language = parser.getAttributeValue(null, "language");
                } else if ("page".equals(tag)) {
                    page = new PageInfo();
                    // Numbers follow document order; the page's "number" attribute is not read.
                    page.pageNumber = pages.size() + 1;
                    page.pageLabel = attribute(parser, "label", String.valueOf(page.pageNumber));
                    page.title = parser.getAttributeValue(null, "title");
                    page.aspectRatio = number(parser, "ratio");
                    section = parser.getAttributeValue(null, "section");
                    addPage(page, section);
                } else if (page == null) {
                    continue;
                } else if ("article".equals(tag)) {
                    article = readArticle(parser, page);
                } else if ("box".equals(tag) && article != null) {
                    article.boxes.add(bounds(parser, new RectF()));
                } else if ("p".equals(tag) && article != null) {
                    // nextText moves the parser to the end tag of p, so the loop's next() carries
                    // on after it. Only an empty paragraph is dropped; the rest are trimmed after
                    // the check.
                    String text = parser.nextText();
                    if (!TextUtils.isEmpty(text)) {
                        article.paragraphs.add(text.trim());
                    }
                } else if ("picture".equals(tag) && article != null) {
                    ArticlePart picture = new ArticlePart();
                    picture.id = parser.getAttributeValue(null, "id");
                    picture.image = new ArticlePart.Image();
                    picture.image.width = (int) number(parser, "width");
                    picture.image.height = (int) number(parser, "height");
                    picture.caption = text(parser, "caption");
                    picture.credit = text(parser, "credit");
                    article.pictures.add(picture);
                } else if ("link".equals(tag)) {
                    Link link = new Link();
                    link.type = parser.getAttributeValue(null, "type");
                    link.value = parser.getAttributeValue(null, "value");
                    bounds(parser, link.bounds);
                    page.objects.add(link);
                } else if ("pagelink".equals(tag)) {
                    PageLink link = new PageLink();
                    link.pageNumber = (int) number(parser, "page");
                    bounds(parser, link.bounds);
                    page.objects.add(link);
                } else if ("articlelink".equals(tag)) {
                    ArticleLink link = new ArticleLink();
                    link.articleId = parser.getAttributeValue(null, "article");
                    link.index = this;
                    bounds(parser, link.bounds);
                    page.objects.add(link);
                } else if ("media".equals(tag)) {
                    page.objects.add(readMedia(parser, page));
                }
            }
        } finally {
            in.close();
        }
        // One part per article, the first with text: an article whose text starts on its second
        // page is listed by that part.
        for (List<Article> parts : articles.values()) {
            for (Article part : parts) {
                if (!part.paragraphs.isEmpty()) {
                    textArticles.add(part);
                    break;
                }
            }
        }
    }

    private Article readArticle(XmlPullParser parser, PageInfo page) {
        Article article = new Article();
        article.id = parser.getAttributeValue(null, "id");
        // key defaults to "<id>-<page number>", so article a1 on page 3 gets "a1-3".
        article.key = attribute(parser, "key", article.id + "-" + page.pageNumber);
        article.title = text(parser, "title");
        article.subtitle = text(parser, "subtitle");
        article.author = text(parser, "author");
        // Listenable unless the attribute is exactly "false"; a missing one counts as true.
        article.listenable = !"false".equals(parser.getAttributeValue(null, "listenable"));
        article.page = page;
        article.info = new ArticleInfo();
        article.info.issue = issue;
        article.info.sourceName = issue.getTitle();
        article.info.date = issue.getDate();
        article.info.language = language;
        article.info.rtl = issue.isRightToLeft();
        page.articles.add(article);
        // Parts with the same id gather in layout order; articles with no id share the null group.
        List<Article> parts = articles.get(article.id);
        if (parts == null) {
            parts = new ArrayList<Article>();
            articles.put(article.id, parts);
        }
        parts.add(article);
        return article;
    }

    private MediaResource readMedia(XmlPullParser parser, PageInfo page) {
        MediaResource.Type type;
        try {
            // valueOf is case-sensitive; a missing or unknown type throws and becomes webView.
            type = MediaResource.Type.valueOf(parser.getAttributeValue(null, "type"));
        } catch (RuntimeException e) {
            type = MediaResource.Type.webView;
        }
        // Only video and youtube get a VideoResource.
        MediaResource media = type == MediaResource.Type.video || type == MediaResource.Type.youtube
                ? new VideoResource(type) : new MediaResource(type);
        media.url = parser.getAttributeValue(null, "url");
        media.pageNumber = page.pageNumber;
        media.index = this;
        String resources = parser.getAttributeValue(null, "resources");
        if (!TextUtils.isEmpty(resources)) {
            // Names are trimmed and blanks skipped: " a.jpg, ,b.jpg" gives a.jpg and b.jpg.
            for (String name : resources.split(",")) {
                if (name.trim().length() > 0) {
                    media.resources.add(name.trim());
                }
            }
        }
        bounds(parser, media.bounds);
        return media;
    }

    private void addPage(PageInfo page, String section) {
        page.index = this;
        pages.add(page);
        PageInfo.Section last = sections.isEmpty() ? null : sections.get(sections.size() - 1);
        // Only a run of pages with the same named section joins; a page without a section always
        // starts a new one, titled by the page title, else its label.
        if (last != null && section != null && section.equals(last.title)) {
            last.lastPage = page;
        } else {
            PageInfo.Section next = new PageInfo.Section();
            next.title = section != null ? section : page.title != null ? page.title : page.pageLabel;
            next.firstPage = page;
            next.lastPage = page;
            sections.add(next);
        }
    }

    private static String attribute(XmlPullParser parser, String name, String fallback) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : fallback;
    }

    private static TextItem text(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? new TextItem(value) : null;
    }

    private static float number(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        try {
            // A missing or malformed number reads as 0.
            return value != null ? Float.parseFloat(value) : 0f;
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    private static RectF bounds(XmlPullParser parser, RectF bounds) {
        bounds.set(number(parser, "left"), number(parser, "top"), number(parser, "right"), number(parser, "bottom"));
        return bounds;
    }

    /** All pages, or only the pages that have articles. */
    public List<PageInfo> getPages(boolean withArticlesOnly) {
        if (!withArticlesOnly) {
            // The live list, not a copy.
            return pages;
        }
        List<PageInfo> result = new ArrayList<PageInfo>();
        for (PageInfo page : pages) {
            if (!page.articles.isEmpty()) {
                result.add(page);
            }
        }
        return result;
    }

    public int getPageCount() {
        return pages.size();
    }

    /** The page by its number (1-based), or null. */
    public PageInfo getPage(int pageNumber) {
        return pageNumber >= 1 && pageNumber <= pages.size() ? pages.get(pageNumber - 1) : null;
    }

    public List<PageInfo.Section> getSections() {
        return sections;
    }

    /** The first part of the article with this id, or null. */
    public Article getArticle(String id) {
        List<Article> parts = id != null ? articles.get(id) : null;
        return parts != null && !parts.isEmpty() ? parts.get(0) : null;
    }

    /** Every part of the article with this id, in page order. */
    public List<Article> getArticles(String id) {
        List<Article> parts = id != null ? articles.get(id) : null;
        return parts != null ? parts : Collections.<Article>emptyList();
    }

    /** Every part of every article, in page order. */
    public List<Article> getAllArticles() {
        List<Article> all = new ArrayList<Article>();
        for (PageInfo page : pages) {
            all.addAll(page.articles);
        }
        return all;
    }

    public boolean hasArticles() {
        return !articles.isEmpty();
    }

    public boolean hasText() {
        return !textArticles.isEmpty();
    }

    /** The articles whose title or text holds the words, one part each, in page order. */
    public List<Article> search(String text) {
        List<Article> found = new ArrayList<Article>();
        // Null, empty or blank text finds nothing.
        if (TextUtils.isEmpty(text) || text.trim().length() == 0) {
            return found;
        }
        for (List<Article> parts : articles.values()) {
            for (Article part : parts) {
                // One hit per article: its first matching part.
                if (part.contains(text.trim())) {
                    found.add(part);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Reads the words of the given pages, or of all pages when none is given, so that their
     * highlights draw at once. True when any of them has words.
     */
    public boolean prepareDocument(int[] pageNumbers) {
        boolean found = false;
        if (pageNumbers == null || pageNumbers.length == 0) {
            for (PageInfo page : pages) {
                // |= so every page is read, even after a hit.
                found |= !getWords(page.pageNumber).isEmpty();
            }
        } else {
            for (int number : pageNumbers) {
                found |= !getWords(number).isEmpty();
            }
        }
        return found;
    }

    /** The folder the word index is unpacked to. */
    public static File getWordIndexDirectory(LibraryIssue issue) {
        return new File(StorageUtils.getPath("temp/index_word_highlight"), issue.getIssueId());
    }

    /** The words of a page and their places; none when the issue has no word index. */
    public synchronized List<Word> getWords(int pageNumber) {
        // synchronized, so two threads asking for one page read it once.
        List<Word> list = words.get(pageNumber);
        if (list != null) {
            return list;
        }
        list = new ArrayList<Word>();
        String name = pageNumber + ".txt";
        InputStream in = null;
        ZipFile zip = null;
        try {
            File unpacked = new File(getWordIndexDirectory(issue), name);
            File archive = issue.getWordIndexFile();
            // The unpacked file wins over the archive; with neither, the page gets an empty list.
            if (unpacked.exists()) {
                in = new FileInputStream(unpacked);
            } else if (archive != null && archive.exists() && archive.length() > 0) {
                zip = new ZipFile(archive);
                ZipEntry entry = zip.getEntry(name);
                in = entry != null ? zip.getInputStream(entry) : null;
            }
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String[] fields = line.trim().split("\\s+");
                    // Only lines of exactly five fields count, such as "Hello 0.1 0.2 0.3 0.25"; a
                    // word with a space in it can't be listed.
                    if (fields.length == 5) {
                        try {
                            list.add(new Word(fields[0], new RectF(Float.parseFloat(fields[1]), Float.parseFloat(fields[2]),
                                    Float.parseFloat(fields[3]), Float.parseFloat(fields[4]))));
                        } catch (NumberFormatException e) {
                            // a line that is not a word is skipped
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(in);
            closeQuietly(zip);
        }
        // Kept even when empty or after an I/O error, so the page is not read again.
        words.put(pageNumber, list);
        return list;
    }

    /** The places of the words of a page that begin with the text, in any case. */
    public List<RectF> findWords(int pageNumber, String text) {
        List<RectF> found = new ArrayList<RectF>();
        if (TextUtils.isEmpty(text)) {
            return found;
        }
        // A prefix match in any case: "news" finds "Newspaper".
        String lower = text.toLowerCase(Locale.getDefault());
        for (Word word : getWords(pageNumber)) {
            if (word.text.toLowerCase(Locale.getDefault()).startsWith(lower)) {
                found.add(word.bounds);
            }
        }
        return found;
    }

    /**
     * The picture of a page, scaled down by a power of two to at most the given width; null when
     * the issue holds none.
     */
    public Bitmap loadPageBitmap(int pageNumber, int maxWidth) {
        // Zoom archive first, then thumbnails, then, for page 1 only, the first page file.
        Bitmap bitmap = loadFromArchive(issue.getZoomFile(), pageNumber, maxWidth);
        if (bitmap == null) {
            bitmap = loadFromArchive(issue.getThumbnailsFile(), pageNumber, maxWidth);
        }
        if (bitmap == null && pageNumber == 1) {
            File first = issue.getFirstPageFile();
            if (first != null && first.exists()) {
                bitmap = decode(first.getAbsolutePath(), maxWidth);
            }
        }
        return bitmap;
    }

    private static Bitmap decode(String path, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size; the second decodes with the sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options.outWidth, maxWidth);
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(int width, int maxWidth) {
        int sample = 1;
        // Doubles while half the width still reaches maxWidth: width 2000 and maxWidth 600 give 2
        // (1000 px), since 500 < 600. The result is at least maxWidth wide when the source is;
        // maxWidth 0 or less gives 1.
        while (maxWidth > 0 && width / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        return sample;
    }

    /** The picture of a page in a zip of page pictures ("&lt;page&gt;.jpg", ".png" or ".webp"). */
    public static Bitmap loadFromArchive(File archive, int pageNumber, int maxWidth) {
        if (archive == null || !archive.exists() || archive.length() == 0) {
            return null;
        }
        ZipFile zip = null;
        try {
            zip = new ZipFile(archive);
            return loadFromArchive(zip, pageNumber, maxWidth);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(zip);
        }
    }

    public static Bitmap loadFromArchive(ZipFile zip, int pageNumber, int maxWidth) throws IOException {
        ZipEntry entry = findPageEntry(zip, pageNumber);
        if (entry == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The entry is opened twice, since the bounds pass uses up the stream.
        InputStream in = zip.getInputStream(entry);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options.outWidth, maxWidth);
        in = zip.getInputStream(entry);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static ZipEntry findPageEntry(ZipFile zip, int pageNumber) {
        // Matched on the name after the last '/', in any case, so "pages/3.JPG" counts; the first
        // matching entry in the zip wins, whatever its extension.
        String[] names = {pageNumber + ".jpg", pageNumber + ".png", pageNumber + ".webp"};
        for (java.util.Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
            for (String wanted : names) {
                if (wanted.equalsIgnoreCase(name)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * A media file of the layout archive, unpacked to temp/media/&lt;issue id&gt; (once); null when
     * the archive has no such file.
     */
    public synchronized File extractResource(String name) {
        // A file already unpacked is returned as it is, without a look at the archive.
        File target = new File(StorageUtils.getPath("temp/media/" + issue.getIssueId()), name);
        if (target.exists()) {
            return target;
        }
        ZipFile zip = null;
        try {
            zip = new ZipFile(issue.getSmartLayoutFile());
            ZipEntry entry = zip.getEntry(name);
            if (entry == null) {
                return null;
            }
            target.getParentFile().mkdirs();
            FileUtils.copyStreamToFile(zip.getInputStream(entry), target.getAbsolutePath());
            // Null when the copy left no file.
            return target.exists() ? target : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(zip);
        }
    }

    private static void closeQuietly(ZipFile zip) {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
