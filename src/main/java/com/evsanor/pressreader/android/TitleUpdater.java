/*
 * Runnable posted to the UI thread by ArticleWebViewListener. It sets the screen title to the
 * received text and then calls updateList(true) on the activity.
 */
package com.evsanor.pressreader.android;

final class TitleUpdater implements Runnable {
    final ArticleWebViewListener parent;
    final String title;

    TitleUpdater(ArticleWebViewListener articleWebViewListener, String title) {
        this.parent = articleWebViewListener;
        this.title = title;
    }

    @Override
    public final void run() {
        this.parent.activity.setTitle(this.title);
        this.parent.activity.updateList(true);
    }
}
