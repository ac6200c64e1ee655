/*
 * Runs on the reading screen once its issue has loaded, and does nothing if the activity is
 * finishing. It picks the start page from the intent extras and sets up the pages. It starts
 * document preparation, plus a background sync when the issue needs one, on the io scheduler, and
 * queues index unpacking. It then wires the page slider to the issue and schedules bar hiding and
 * the delayed prompt. The Rx work goes into the activity's subscriptions. The NewspaperView fields
 * it writes, such as currentPage, searchAvailable and delayedRunnable, are shared with that
 * activity.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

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

final class IssueLoadedAction implements Action1 {
    final NewspaperView activity;

    IssueLoadedAction(NewspaperView newspaperView) {
        this.activity = newspaperView;
    }

    @Override
    public final void call(Object obj) {
        if (!this.activity.isFinishing()) {
            this.activity.progressBar.setVisibility(View.GONE);
            Bundle extras = this.activity.getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("page_number")) {
                    // A page_number that does not parse as an int is ignored, and currentPage
                    // keeps its earlier value.
                    try {
                        this.activity.currentPage = Integer.parseInt(extras.getString("page_number"));
                    } catch (Exception e) {
                    }
                }
                // Checked after page_number, so an article_id that resolves wins. For example,
                // page_number "5" with an article on page 7 leaves currentPage at 7.
                if (extras.containsKey("article_id")) {
                    Article article = this.activity.issue.index.getArticle(extras.getString("article_id"));
                    if (article != null) {
                        this.activity.currentPage = article.page.pageNumber;
                    }
                }
            }
            this.activity.setupPages();
            if (this.activity.issue.index.hasArticles()) {
                // Preparation runs on the io scheduler, and DocumentPreparedSubscriber takes its
                // result on the main thread. Adding it to subscriptions ties its unsubscription to
                // the activity's composite.
                this.activity.subscriptions.add(Observable.create(new PrepareDocumentOnSubscribe(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DocumentPreparedSubscriber(this)));
                if (this.activity.issue.needsBackgroundSync()) {
                    // The sync's results are not observed; it is subscribed with no callbacks.
                    this.activity.subscriptions.add(Observable.create(new BackgroundSyncOnSubscribe(this)).subscribeOn(Schedulers.io()).subscribe());
                }
                this.activity.markGridArticles();
                this.activity.supportInvalidateOptionsMenu();
            } else {
                // With no articles, search stays available only when the config enables index
                // search. The menu is invalidated in both branches so it reflects the new state.
                if (!PressReaderApp.App.getConfig().isIndexSearchEnabled()) {
                    this.activity.searchAvailable = false;
                }
                this.activity.supportInvalidateOptionsMenu();
            }
            if (PressReaderApp.App.getConfig().isIndexSearchEnabled()) {
                LibraryIssue libraryIssue = this.activity.issue;
                File indexArchive = libraryIssue.getIndexArchive();
                // Unpacking is queued only for an index archive that exists and is not empty; a
                // zero-length file is skipped.
                if (indexArchive.exists() && indexArchive.length() > 0L) {
                    PressReaderApp.App.getTaskQueue().execute(new UnpackIndexTask(libraryIssue, "MyLibraryItem unpackIndexFiles"));
                }
            }
            if (this.activity.pageSlider != null) {
                PageSliderView pageSlider = this.activity.pageSlider;
                LibraryIssue issue = this.activity.issue;
                ReadingTracker readingTracker = this.activity.readingTracker;
                pageSlider.document = issue.index;
                pageSlider.readingTracker = readingTracker;
                if (issue.getThumbnailsArchive().exists()) {
                    try {
                        // A thumbnails archive that cannot be opened is only logged, and
                        // pagesArchive keeps its previous value.
                        pageSlider.pagesArchive = new ZipFile(issue.getThumbnailsArchive());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                pageSlider.resetPages();
                PressReaderApp.App.getTaskQueue().execute(new PageSliderView.BuildPagesTask(pageSlider, "PageSliderView buildPages"));
                this.activity.pageSlider.listener = new PageSliderCallbacks(this);
                this.activity.pageSlider.setChangeViewModeOn(this.activity.isSmartFlowAvailable());
                // A startArticleId that names no article in the index is ignored. This step runs
                // only when the page slider exists.
                if (!TextUtils.isEmpty(this.activity.startArticleId)) {
                    Article pendingArticle = this.activity.issue.index.getArticle(this.activity.startArticleId);
                    if (pendingArticle != null) {
                        this.activity.showTextView(pendingArticle);
                    }
                }
            }
            if (!this.activity.isFinishing()) {
                // Bar hiding is posted now and again at 4000 ms. Any earlier delayed prompt is
                // removed before a new DelayedPromptRunnable is stored and posted at 2000 ms, so
                // at most one prompt from this activity is pending.
                MainThreadHandler.handler.postDelayed(this.activity.hideBarsRunnable, 0L);
                MainThreadHandler.init();
                MainThreadHandler.handler.removeCallbacks(this.activity.delayedRunnable);
                MainThreadHandler.init();
                MainThreadHandler.handler.postDelayed(this.activity.delayedRunnable = new DelayedPromptRunnable(this), 2000L);
                MainThreadHandler.handler.postDelayed(this.activity.hideBarsRunnable, 4000L);
            }
        }
    }
}
