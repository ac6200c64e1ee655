package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.mylibrary.UnpackIndexTask;
import com.evsanor.pressreader.android.pageslider.PageSliderView;

import java.io.File;
import java.util.zip.ZipFile;

import ep.odyssey.ReadingTracker;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Runs on the main thread once the issue has loaded and sets up pages, menus, index and slider.
 */
final class IssueLoadedAction implements Action1 {
    final NewspaperView this$0;

    IssueLoadedAction(NewspaperView newspaperView) {
        this.this$0 = newspaperView;
    }

    @Override
    public final void call(Object obj) {
        if (!this.this$0.isFinishing()) {
            this.this$0.progressBar.setVisibility(8);
            Bundle extras = this.this$0.getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("page_number")) {
                    // A page_number that does not parse is ignored and the existing currentPage is
                    // kept.
                    try {
                        this.this$0.currentPage = Integer.parseInt(extras.getString("page_number"));
                    } catch (Exception e) {
                    }
                }
                // article_id is read after page_number, so the article's page wins when both are
                // present.
                if (extras.containsKey("article_id")) {
                    Article article = this.this$0.issue.index.getArticle(extras.getString("article_id"));
                    if (article != null) {
                        this.this$0.currentPage = article.page.pageNumber;
                    }
                }
            }
            this.this$0.setupPages();
            if (this.this$0.issue.index.hasArticles()) {
                // Document preparation runs on io, and its result is handled on the main thread.
                // Both subscriptions live in subscriptions so they can be dropped together.
                this.this$0.subscriptions.add(Observable.create(new PrepareDocumentOnSubscribe(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DocumentPreparedSubscriber(this)));
                if (this.this$0.issue.needsBackgroundSync()) {
                    this.this$0.subscriptions.add(Observable.create(new BackgroundSyncOnSubscribe(this)).subscribeOn(Schedulers.io()).subscribe());
                }
                this.this$0.markGridArticles();
                this.this$0.supportInvalidateOptionsMenu();
            } else {
                if (!PressReaderApp.App.getConfig().isIndexSearchEnabled()) {
                    this.this$0.searchAvailable = false;
                }
                this.this$0.supportInvalidateOptionsMenu();
            }
            if (PressReaderApp.App.getConfig().isIndexSearchEnabled()) {
                LibraryIssue libraryIssue = this.this$0.issue;
                File indexArchive = libraryIssue.getIndexArchive();
                // Skips a missing or zero-length index archive, since there is nothing to unpack.
                if (indexArchive.exists() && indexArchive.length() > 0L) {
                    PressReaderApp.App.getTaskQueue().execute(new UnpackIndexTask(libraryIssue, "MyLibraryItem unpackIndexFiles"));
                }
            }
            if (this.this$0.pageSlider != null) {
                PageSliderView pageSlider = this.this$0.pageSlider;
                LibraryIssue issue = this.this$0.issue;
                ReadingTracker readingTracker = this.this$0.readingTracker;
                pageSlider.document = issue.index;
                pageSlider.readingTracker = readingTracker;
                // If the thumbnails archive cannot be opened, pagesArchive stays unset and the
                // slider still builds its pages.
                if (issue.getThumbnailsArchive().exists()) {
                    try {
                        pageSlider.pagesArchive = new ZipFile(issue.getThumbnailsArchive());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                pageSlider.resetPages();
                PressReaderApp.App.getTaskQueue().execute(new PageSliderView.BuildPagesTask(pageSlider, "PageSliderView buildPages"));
                // The listener is set after buildPages is queued, so onSliderReady sees a slider
                // that already has its document.
                this.this$0.pageSlider.listener = new PageSliderCallbacks(this);
                this.this$0.pageSlider.setChangeViewModeOn(this.this$0.isSmartFlowAvailable());
                if (!TextUtils.isEmpty(this.this$0.startArticleId)) {
                    Article pendingArticle = this.this$0.issue.index.getArticle(this.this$0.startArticleId);
                    if (pendingArticle != null) {
                        this.this$0.showTextView(pendingArticle);
                    }
                }
            }
            // Checked again because the steps above can finish the activity.
            if (!this.this$0.isFinishing()) {
                MainThreadHandler.handler.postDelayed(this.this$0.hideBarsRunnable, 0L);
                MainThreadHandler.init();
                // Removes any pending delayedRunnable before posting the prompt 2 s later.
                // Controls are hidden at once, then again after 4 s.
                MainThreadHandler.handler.removeCallbacks(this.this$0.delayedRunnable);
                MainThreadHandler.init();
                MainThreadHandler.handler.postDelayed(this.this$0.delayedRunnable = new DelayedPromptRunnable(this), 2000L);
                MainThreadHandler.handler.postDelayed(this.this$0.hideBarsRunnable, 4000L);
            }
        }
    }
}
