package com.evsanor.pressreader.android.core.mylibrary;

import android.content.Intent;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.ads.AdSettings;
import com.evsanor.pressreader.android.core.document.IssueDocument;
import com.evsanor.pressreader.android.core.downloading.DownloadScheduler;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.IssueIndex;
import com.evsanor.pressreader.android.core.model.PageInfo;
import com.evsanor.pressreader.android.core.mylibrary.store.MyLibraryStore;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.core.util.StringUtils;

import org.xml.sax.Attributes;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import rx.Observable;

/**
 * One issue of the library: what the server said about it (publication, date, order, access),
 * where its files are, and how far its download got. The download steps are bits of status,
 * set by MyLibraryItemDownloader: 4 first page, 8 smart layout, 0x10 thumbnails, 0x20 zoom
 * pages, 0x40 page list, 0x80 PDF, 0x200 word index, 0x400 search index. The issue is kept by
 * MyLibraryStore; its files are in a folder of the storage in use (getDirectory).
 */
public class LibraryIssue {

    /** Told, on a download thread, when the issue's download state changes. */
    public interface DownloadListener {
        /**
         * reason is REASON_STATUS or REASON_PROGRESS.
         */
        void onStateChanged(int reason);
    }

    /** The reasons given to the DownloadListener. */
    public static final int REASON_STATUS = 1;
    public static final int REASON_PROGRESS = 2;

    /** Sharing and copying limits the server sets per issue (restrictions bits). */
    static final int BLOCK_SHARING = 1;
    /**
     * BLOCK_SHARING alone blocks every channel up to OneNote. Each channel's Blocked method tests
     * it together with the channel's own bit.
     */
    static final int BLOCK_FACEBOOK = 2;
    static final int BLOCK_TWITTER = 4;
    static final int BLOCK_EMAIL = 8;
    static final int BLOCK_INSTAPAPER = 0x10;
    static final int BLOCK_EVERNOTE = 0x20;
    static final int BLOCK_ONENOTE = 0x40;
    static final int BLOCK_COMMENTING = 0x80;
    static final int BLOCK_COPYING = 0x100;

    /** The folder of the storage that holds the issues' folders. */
    static final String ISSUES_FOLDER = "issues";

    // Identity, kept by MyLibraryStore

    long id;
    long serviceId;
    String serviceName;
    String cid;
    Date date;
    String title;
    int version;
    String orderId;
    long mid;
    /** When the issue was added to the library (the order date). */
    Date orderDate;
    Date lastOpened;
    /** The issue's folder, relative to the storage; null until it gets one. */
    String localPath;

    // What the server says about the issue

    /** Not opened since it came into the library. */
    public boolean isNew = true;
    public boolean isPaid;
    boolean sample;
    boolean previewOnly;
    boolean audio;
    int restrictions;
    int backgroundColor;
    /** Known from the account but not downloaded to this device: a purchase advice. */
    boolean remote;
    /** Downloaded without a notification: a preview of the first page only. */
    boolean silent;
    /** The user removed it. */
    public boolean deleted;
    /** Kept by the clean-up of back issues, however old. */
    boolean locked;

    // Download state

    public final transient AtomicInteger status = new AtomicInteger();
    /** 0 to 100. */
    public final transient AtomicInteger downloadProgress = new AtomicInteger();
    /** The same counter as downloadProgress, under the name the order screen reads. */
    public final transient AtomicInteger progress = downloadProgress;
    /** Only the first page is wanted now; the other steps wait. */
    public boolean firstPageOnly;
    /**
     * On until the server's smart-layout flag says otherwise. It decides which text steps
     * requiredStatus asks for.
     */
    public boolean smartLayoutEnabled = true;
    boolean downloadRequested;
    boolean paused;
    int errors;
    /** The item changed since the server last heard of it. */
    boolean modified;

    // Reading state

    int currentPage = 1;
    /**
     * 0 until setPageCount gives the activation's count.
     */
    int pageCount;

    // Activation (MyLibraryItemDownloader.activate)

    public List<String> activationUrls = new ArrayList<String>();
    public String certificate;
    public String issue;
    public Integer encryptionType;
    public Date expirationDate;
    public int layoutVersion;
    public String expungeVersion;
    public boolean rightToLeft;
    /** The password of the issue's PDF, when it has one. */
    public String password;

    public transient AdSettings adSettings;
    /**
     * Set and read from more than one thread, so callers copy it to a local before calling it.
     * startDownload and stopDownload take a set listener to mean the service is at work on the
     * issue.
     */
    public transient volatile DownloadListener downloadListener;
    /** The pages and articles, once loaded (loadIndexAsync). */
    public transient volatile IssueIndex index;
    /** The document of the smart layout, once loaded (IssueDocument.load). */
    public transient volatile IssueDocument document;

    public LibraryIssue() {
    }

    // Identity

    public long getId() {
        return id;
    }

    public Long getLocalId() {
        return id;
    }

    /** The publication's cid and the issue date, as "abcd20150314". */
    public String getIssueId() {
        // With no date the id is the cid alone, and a null cid reads as "null".
        return cid + formatDate("yyyyMMdd");
    }

    /** The key the ad downloader files the issue's ads under. */
    public String getKey() {
        return getIssueId();
    }

    /** The issue date in the server's form, yyyyMMdd. */
    public String getIssueDate() {
        return formatDate("yyyyMMdd");
    }

    public Date getDate() {
        return date;
    }

    public long getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getCid() {
        return cid;
    }

    public int getVersion() {
        return version;
    }

    public long getMid() {
        return mid;
    }

    public String getTitle() {
        return title;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String formatDate(String format) {
        // Locale.US keeps the digits the same whatever the user's language, so ids and folder
        // names never change with it. With no date the result is an empty string.
        return date != null ? new SimpleDateFormat(format, Locale.US).format(date) : "";
    }

    /** The issue date in the user's language, such as "14 March 2015" for "dd MMMM yyyy". */
    public String getFormattedDate(String format) {
        return date != null ? new SimpleDateFormat(format, Locale.getDefault()).format(date) : "";
    }

    /** The date an issue id ends with ("abcd20150314" gives 14 March 2015); null if it has none. */
    public static Date parseDate(String issueId) {
        // An id shorter than eight characters can't hold a date.
        if (issueId == null || issueId.length() < 8) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(issueId.substring(issueId.length() - 8));
        } catch (ParseException e) {
            return null;
        }
    }

    // Download state

    public int getStatus() {
        return status.get();
    }

    /** The status bits an issue needs to be read offline. */
    int requiredStatus() {
        // First page (4) and thumbnails (0x10) are always needed, plus the PDF (0x80) in PDF mode
        // or else the zoom pages (0x20). For example, outside PDF mode with a smart layout:
        // 4|0x10|0x20|8|0x200 = 0x23C. The page list (0x40) and search index (0x400) are never
        // required.
        int required = 4 | 0x10 | (PressReaderApp.isPdfMode() ? 0x80 : 0x20);
        if (smartLayoutEnabled) {
            required |= 8 | 0x200;
        }
        return required;
    }

    public boolean isDownloaded() {
        int required = requiredStatus();
        // A remote issue is never downloaded, whatever its bits. Bits beyond the required ones
        // don't matter.
        return !remote && (status.get() & required) == required;
    }

    /** The download has ended: every file is there. */
    public boolean isComplete() {
        return isDownloaded();
    }

    /** The item has changes (read, opened, downloaded) the server has not been told of. */
    public boolean isModified() {
        return modified;
    }

    /** Marked for download and not finished, nor paused. */
    public boolean isDownloading() {
        return isDownloading(false);
    }

    /** Marked for download and not finished; with includePaused a paused download counts too. */
    public boolean isDownloading(boolean includePaused) {
        // A remote or finished issue is never downloading, even when marked.
        return downloadRequested && !remote && !isDownloaded() && (includePaused || !paused);
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isRemote() {
        return remote;
    }

    public boolean isSample() {
        return sample;
    }

    public boolean isPaid() {
        return isPaid;
    }

    public boolean isFree() {
        return !isPaid;
    }

    public boolean isPreviewOnly() {
        return previewOnly;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        // Saved and announced only on a real change.
        if (this.locked != locked) {
            this.locked = locked;
            MyLibraryStore.save(this);
            MyLibrary2.notifyItemsChanged();
        }
    }

    public boolean isExpired() {
        // No expiration date means the issue never expires. It is compared with the device clock.
        return expirationDate != null && expirationDate.before(new Date());
    }

    /** The issue's folder holds files. */
    public boolean hasFiles() {
        // list() gives null for a missing folder or a read error, which counts as no files.
        String[] names = getDirectory(true).list();
        return names != null && names.length > 0;
    }

    /** The storage that holds the issue's folder can be reached. */
    public boolean isAvailable() {
        return getDirectory(true).isDirectory();
    }

    /** On this device, fully downloaded, with its files in place. */
    public boolean isAvailableLocally() {
        return isDownloaded() && isAvailable();
    }

    /** Not (being) downloaded here, and ordered: it can be downloaded. */
    public boolean isDownloadable() {
        // An activation url is needed, as it is what the issue is downloaded from.
        return !isDownloaded() && !isDownloading(true) && !activationUrls.isEmpty();
    }

    /** The copy can't be read nor downloaded: it was never activated, or removed. */
    public boolean isInvalid() {
        // A downloaded copy stays valid without activation urls. deleted makes the issue invalid
        // in any case.
        return deleted || (activationUrls.isEmpty() && !isDownloaded());
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    public boolean hasAudio() {
        return audio;
    }

    public boolean hasPdf() {
        // Goes by the file on the storage, not by the 0x80 status bit.
        return getPdfFile().exists();
    }

    /** The issue comes without its text (no smart layout), so only its pages can be shown. */
    public boolean isTextDisabled() {
        return !smartLayoutEnabled;
    }

    public boolean hasTextContent() {
        // Text needs both the smart layout allowed and its step (8) done.
        return smartLayoutEnabled && (status.get() & 8) != 0;
    }

    public boolean isCopyProtected() {
        return (restrictions & BLOCK_COPYING) != 0;
    }

    public boolean isSharingBlocked() {
        return (restrictions & BLOCK_SHARING) != 0;
    }

    public boolean isFacebookBlocked() {
        return (restrictions & (BLOCK_SHARING | BLOCK_FACEBOOK)) != 0;
    }

    public boolean isTwitterBlocked() {
        return (restrictions & (BLOCK_SHARING | BLOCK_TWITTER)) != 0;
    }

    public boolean isEmailBlocked() {
        return (restrictions & (BLOCK_SHARING | BLOCK_EMAIL)) != 0;
    }

    public boolean isInstapaperBlocked() {
        return (restrictions & (BLOCK_SHARING | BLOCK_INSTAPAPER)) != 0;
    }

    public boolean isEvernoteBlocked() {
        return (restrictions & (BLOCK_SHARING | BLOCK_EVERNOTE)) != 0;
    }

    public boolean isOneNoteBlocked() {
        return (restrictions & (BLOCK_SHARING | BLOCK_ONENOTE)) != 0;
    }

    public boolean isCommentingBlocked() {
        return (restrictions & BLOCK_COMMENTING) != 0;
    }

    // Reading

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int page) {
        // Saved only when the page changes, and marked modified so the next sync reports it.
        if (page != currentPage) {
            currentPage = page;
            modified = true;
            MyLibraryStore.save(this);
        }
    }

    public int getPageCount() {
        return pageCount;
    }

    /** The number of pages, as the activation's page list gives it. */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /** The index has no page list of its own yet: the reader fetches it in the background. */
    public boolean needsBackgroundSync() {
        // A finished issue never needs the sync, even without 0x40, which requiredStatus doesn't
        // ask for.
        return (status.get() & 0x40) == 0 && !isDownloaded();
    }

    /** Opened now: no longer new, and the server hears of it with the next sync. */
    public void markOpened() {
        isNew = false;
        updateLastOpened();
        MyLibraryStore.save(this);
        MyLibrary2.notifyItemsChanged();
    }

    public void updateLastOpened() {
        lastOpened = new Date();
        modified = true;
        MyLibraryStore.save(this);
    }

    /** Makes this the library's current issue, the one the reader opens without extras. */
    public void prepare() {
        // Set even when the issue is not new. Only a change of isNew is saved.
        PressReaderApp.App.getMyLibrary().currentIssue = this;
        if (isNew) {
            isNew = false;
            MyLibraryStore.save(this);
        }
    }

    /**
     * Opens the issue in the reader. An issue not downloaded yet is downloaded meanwhile: the
     * reader shows what has arrived.
     */
    public void open() {
        // The reader starts without extras, so the current issue has to be set before the intent
        // goes out.
        prepare();
        markOpened();
        // An issue already downloading is not asked for again. A paused one doesn't count as
        // downloading, so it is started again.
        if (!isDownloaded() && !isDownloading()) {
            download(false);
        }
        Intent intent = PressReaderApp.App.getIntents().createReaderIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PressReaderApp.App.startActivity(intent);
    }

    /** Loads the pages and articles into index, on the thread that subscribes. */
    public Observable<IssueIndex> loadIndexAsync() {
        return Observable.fromCallable(new Callable<IssueIndex>() {
            @Override
            public IssueIndex call() throws Exception {
                // The field is read once into a local, as resetState may clear it meanwhile.
                // Nothing runs until something subscribes.
                IssueIndex loaded = index;
                if (loaded == null) {
                    loaded = IssueIndex.load(LibraryIssue.this);
                    index = loaded;
                }
                return loaded;
            }
        });
    }

    /**
     * Asks the server for the comment and vote counts of the articles on these pages and puts
     * them on the articles of the index.
     */
    public void updateCommentCounts(List<Integer> pageNumbers) {
        // Read once, as resetState may clear the index meanwhile.
        IssueIndex current = index;
        Service service = ServiceRegistry.get(serviceId);
        // Without an index, a known service or page numbers, nothing is asked.
        if (current == null || service == null || pageNumbers == null) {
            return;
        }
        final Map<String, Article> articles = new HashMap<String, Article>();
        StringBuilder body = new StringBuilder("<issue>").append(getIssueId()).append("</issue><articles>");
        for (Integer number : pageNumbers) {
            // Null numbers and pages the index doesn't have are skipped.
            PageInfo page = number != null ? current.getPage(number) : null;
            if (page == null || page.articles == null) {
                continue;
            }
            for (Article article : page.articles) {
                // The map lets each article of the reply find its Article object by id.
                articles.put(article.getId(), article);
                body.append("<id>").append(article.getId()).append("</id>");
            }
        }
        // No request is made when no page had articles.
        if (articles.isEmpty()) {
            return;
        }
        HttpRequestHelper request = new HttpRequestHelper("get-article-counts");
        request.body = body.append("</articles>").toString();
        request.rootElement.getChild("article").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Ids not asked about are ignored. A missing or bad count keeps the old value.
                Article article = articles.get(attributes.getValue("id"));
                if (article != null) {
                    article.commentsCount = StringUtils.parseIntOr(attributes.getValue("comments"), article.commentsCount);
                    article.likes = StringUtils.parseIntOr(attributes.getValue("likes"), article.likes);
                    article.dislikes = StringUtils.parseIntOr(attributes.getValue("dislikes"), article.dislikes);
                }
            }
        });
        try {
            // A failed request is logged, not thrown. Counts applied while the reply was being
            // parsed stay.
            request.execute(service);
        } catch (Exception e) {
            Logger.instance.log("LibraryIssue", "No comment counts for " + getIssueId(), e);
        }
    }

    // Downloading

    /** Wants the whole issue downloaded, from where it stopped. */
    public void markForDownload() {
        downloadRequested = true;
        paused = false;
        firstPageOnly = false;
        if (localPath == null) {
            // The folder is fixed once: by id when the store gave one, else by issue id, as in
            // issues/42 or issues/abcd20150314.
            localPath = ISSUES_FOLDER + "/" + (id > 0 ? String.valueOf(id) : getIssueId());
        }
        getDirectory(true).mkdirs();
        modified = true;
        MyLibraryStore.save(this);
        MyLibrary2.notifyContentChanged();
    }

    /**
     * Brings the issue to this device and downloads it. With force the download service is asked
     * for it at once, else it comes in its turn.
     */
    public void download(boolean force) {
        // Clearing these turns a purchase advice or a first-page preview into a full download.
        remote = false;
        silent = false;
        markForDownload();
        if (force) {
            DownloadScheduler.request(this);
        } else {
            DownloadScheduler.start();
        }
    }

    /**
     * The download service's pass over the library: an issue marked for download is handed to the
     * service, unless it is already at work on it and checkAll is false.
     */
    public void startDownload(boolean checkAll) {
        // An issue that wants only the first page goes on even without downloadRequested.
        if (remote || deleted || paused || (!downloadRequested && !firstPageOnly)) {
            return;
        }
        // A set listener means the service already has the issue. checkAll asks for it again
        // anyway.
        if (checkAll || downloadListener == null) {
            DownloadScheduler.request(this);
        }
    }

    /** Stops the issue's download for now (no network or storage); it goes on when they are back. */
    public void stopDownload() {
        if (downloadListener != null) {
            DownloadScheduler.stop(this);
        }
    }

    /** Clears the download steps, to download the issue again from the start. */
    public void resetState() {
        // Only the steps and the loaded data are cleared. Progress, errors and the request stay;
        // resetDownload clears those too.
        status.set(0);
        index = null;
        document = null;
        MyLibraryStore.save(this);
    }

    public void resetProgress() {
        downloadProgress.set(0);
    }

    public void resetErrors() {
        errors = 0;
    }

    /**
     * The issue's files are gone: the download state is cleared and the issue waits until the
     * user downloads it again (MyLibraryBase.showMissingFilesDialog).
     */
    public void resetDownload() {
        resetState();
        resetProgress();
        resetErrors();
        downloadRequested = false;
        downloadListener = null;
        MyLibraryStore.save(this);
        MyLibrary2.notifyItemsChanged();
    }

    /**
     * Called by the downloader when a step ends. The item is saved and its listeners and the
     * library's views are told.
     */
    public void notifyStatusChanged() {
        modified = true;
        MyLibraryStore.save(this);
        DownloadListener listener = downloadListener;
        if (listener != null) {
            listener.onStateChanged(REASON_STATUS);
        }
        MyLibrary2.notifyItemsChanged();
    }

    /** The download's progress, 0 to 100; with notify the listener hears of it. */
    public void setProgress(int progress, boolean notify) {
        // The value is stored either way. The listener hears only of a change, unless notify is
        // true.
        if (downloadProgress.getAndSet(progress) != progress || notify) {
            DownloadListener listener = downloadListener;
            if (listener != null) {
                listener.onStateChanged(REASON_PROGRESS);
            }
        }
    }

    /** The first page came in for an issue that wanted only that one. */
    public void onFirstPageDownloaded() {
        MyLibrary2.notifyItemsChanged();
    }

    /**
     * Unpacks a downloaded archive into a folder of the issue named after it ("zoom.zip" into
     * "zoom"); the archive stays, as the reader reads it. False when it is not a whole archive.
     */
    public boolean extract(File zip) {
        // A missing or empty file fails before anything is deleted.
        if (!zip.exists() || zip.length() == 0) {
            return false;
        }
        String name = zip.getName();
        // "zoom.zip" goes into "zoom". A name without .zip gets ".files" added, so the folder
        // never takes the archive's own name.
        File target = new File(zip.getParentFile(), name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name + ".files");
        try {
            // Removed first, so no files of an earlier unpacking remain.
            FileUtils.deleteRecursively(target);
            target.mkdirs();
            // Opening the archive checks that it is whole. A broken one throws here and leaves an
            // empty folder.
            new ZipFile(zip).close();
            FileUtils.unzipFile(zip, target);
            return true;
        } catch (IOException e) {
            Logger.instance.log("LibraryIssue", "Unable to extract " + zip, e);
            return false;
        } catch (RuntimeException e) {
            Logger.instance.log("LibraryIssue", "Unable to extract " + zip, e);
            return false;
        }
    }

    /** Removes the issue from the library and its files from the storage. */
    public void delete() {
        // Set before stopDownload, so a download pass in between skips the issue.
        deleted = true;
        downloadRequested = false;
        stopDownload();
        FileUtils.deleteRecursively(getDirectory(true));
        PressReaderApp.App.getMyLibrary().remove(this);
    }

    // Files

    /** The folder of the issue in the storage in use (with current false, as first recorded). */
    public File getDirectory(boolean current) {
        return getLocalFile(current);
    }

    /** The issue's folder relative to the storage, or null before it was marked for download. */
    public String getLocalPath() {
        return localPath;
    }

    public File getLocalFile(boolean current) {
        // Before localPath is set, the folder is taken by issue id. markForDownload names it by id
        // when there is one.
        String path = localPath != null ? localPath : ISSUES_FOLDER + "/" + getIssueId();
        return current ? StorageUtils.getPath(path) : new File(StorageUtils.getStorage(false), path);
    }

    /** A file of the issue's folder (which is not made here: a missing folder shows lost files). */
    File getFile(String name) {
        return new File(getDirectory(true), name);
    }

    /** The cover: the first page as a small image. */
    public File getFirstPageFile() {
        return getFile("cover.jpg");
    }

    public File getSmartLayoutFile() {
        return getFile("layout.zip");
    }

    public File getWordIndexFile() {
        return getFile("index.zip");
    }

    public File getThumbnailsFile() {
        return getFile("thumbnails.zip");
    }

    public File getThumbnailsArchive() {
        return getThumbnailsFile();
    }

    public File getIndexArchive() {
        return getWordIndexFile();
    }

    public File getZoomFile() {
        return getFile("zoom.zip");
    }

    public File getPdfFile() {
        return getFile("issue.pdf");
    }

    /** A folder for files made from the issue's own (such as rendered pages); it is made. */
    public File getCacheDir(String name) {
        // Under cache/ in the issue's folder, so delete removes it with the rest.
        File dir = new File(getDirectory(true), "cache/" + name);
        dir.mkdirs();
        return dir;
    }

    public File getPortraitAdFile() {
        return getFile("ad_portrait.jpg");
    }

    public File getLandscapeAdFile() {
        return getFile("ad_landscape.jpg");
    }

    public File getBannerAdFile() {
        return getFile("ad_banner.jpg");
    }

    public File getTabletPortraitAdFile() {
        return getFile("ad_tablet_portrait.jpg");
    }

    public File getTabletLandscapeAdFile() {
        return getFile("ad_tablet_landscape.jpg");
    }

    public File getBackgroundAdFile() {
        return getFile("ad_background.jpg");
    }

    // The server's library list (MyLibrary2.refresh)

    /**
     * Fills an issue from an &lt;issue&gt; element of the get-library reply as it is parsed:
     * &lt;cid/&gt;&lt;date&gt;yyyy-MM-dd&lt;/date&gt;&lt;title/&gt;&lt;version/&gt;&lt;order-id/&gt;
     * &lt;paid/&gt;&lt;sample/&gt;&lt;preview-only/&gt;&lt;audio/&gt;&lt;restrictions/&gt;
     * &lt;background-color/&gt;&lt;smart-layout/&gt;&lt;remote/&gt;&lt;activation-url/&gt;...; flags are
     * 0 or 1.
     */
    static void parse(Element element, final Parsed target) {
        element.getChild("cid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                target.issue.cid = body;
            }
        });
        element.getChild("date").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                try {
                    // A bad date is logged and leaves the date unset. The issue id then has no
                    // date at its end.
                    target.issue.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(body);
                } catch (ParseException e) {
                    Logger.instance.log("LibraryIssue", "Bad issue date " + body, e);
                }
            }
        });
        element.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                target.issue.title = body;
            }
        });
        element.getChild("version").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // A missing or bad number gives 0.
                target.issue.version = StringUtils.parseIntOr(body, 0);
            }
        });
        element.getChild("order-id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                target.issue.orderId = body;
            }
        });
        element.getChild("paid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Only "1" is true; any other text, "true" included, is false.
                target.issue.isPaid = "1".equals(body);
            }
        });
        element.getChild("sample").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                target.issue.sample = "1".equals(body);
            }
        });
        element.getChild("preview-only").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                target.issue.previewOnly = "1".equals(body);
            }
        });
        element.getChild("audio").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                target.issue.audio = "1".equals(body);
            }
        });
        element.getChild("restrictions").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // A bad value gives 0, which blocks nothing.
                target.issue.restrictions = StringUtils.parseIntOr(body, 0);
            }
        });
        element.getChild("background-color").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                target.issue.backgroundColor = StringUtils.parseIntOr(body, 0);
            }
        });
        element.getChild("smart-layout").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // smartLayoutEnabled starts true, so an absent element leaves it on, while any
                // text other than "1" turns it off.
                target.issue.smartLayoutEnabled = "1".equals(body);
            }
        });
        element.getChild("remote").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                target.issue.remote = "1".equals(body);
            }
        });
        element.getChild("activation-url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Empty urls are skipped. Each element adds one, in order.
                if (!TextUtils.isEmpty(body)) {
                    target.issue.activationUrls.add(body);
                }
            }
        });
    }

    /** The issue being parsed from the get-library reply. */
    static final class Parsed {
        /**
         * The listeners write to whatever issue this holds when each child ends, so it can be set
         * to a new issue for each &lt;issue&gt;.
         */
        LibraryIssue issue;
    }

    /**
     * Takes what the server now says about this issue from a newer copy of it; the download and
     * reading state stay.
     */
    void update(LibraryIssue from) {
        // cid, date, id and the local path are not taken, as they identify this copy.
        title = from.title;
        version = from.version;
        orderId = from.orderId;
        isPaid = from.isPaid;
        sample = from.sample;
        previewOnly = from.previewOnly;
        audio = from.audio;
        restrictions = from.restrictions;
        backgroundColor = from.backgroundColor;
        smartLayoutEnabled = from.smartLayoutEnabled;
        // remote only goes from true to false. An issue once brought to the device never becomes a
        // mere advice again.
        if (!from.remote) {
            remote = false;
        }
        // An empty list keeps the known urls. A non-empty one replaces them and is then the same
        // list object as from's.
        if (!from.activationUrls.isEmpty()) {
            activationUrls = from.activationUrls;
        }
    }

    @Override
    public String toString() {
        return getIssueId() + " " + title;
    }
}
