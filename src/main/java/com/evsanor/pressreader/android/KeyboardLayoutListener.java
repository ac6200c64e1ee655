/*
 * Watches the reading screen's layouts to notice the soft keyboard while the article view is
 * visible, by comparing the window's visible frame with the root view's height.
 */
package com.evsanor.pressreader.android;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final NewspaperView activity;
    /**
     * The hidden height last acted on, so each change is handled once; it starts at 0 and is
     * updated only while the article view is visible.
     */
    int lastKeyboardHeight = 0;

    KeyboardLayoutListener(NewspaperView newspaperView) {
        this.activity = newspaperView;
    }

    @Override
    public final void onGlobalLayout() {
        Rect rect = new Rect();
        View decorView = this.activity.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(rect);
        int height = decorView.getRootView().getHeight();
        // The height hidden below the visible frame. For example, a 1920 px root with a 1100 px
        // visible frame gives 820, which is above 640, so the keyboard counts as open.
        int keyboardHeight = height - (rect.bottom - rect.top);
        if (keyboardHeight != this.lastKeyboardHeight && this.activity.articleView.getVisibility() == View.VISIBLE) {
            // More than a third of the screen hidden means the soft keyboard is open
            if (keyboardHeight > height / 3) {
                this.activity.articleView.getArticleController().executeScript("jwindow.getResults('updateActiveControl', TextViewAPI.getActiveElemetPosition())");
            } else {
                // Once the keyboard is gone, the article view is put back below the action bar's
                // default height.
                this.activity.articleView.setTop(this.activity.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material));
            }
            this.lastKeyboardHeight = keyboardHeight;
        }
    }
}
