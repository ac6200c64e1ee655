/*
 * Decides which tips show over the newspaper page and where they go. prepare runs first. It fills
 * hiddenTips, where a key that is present means the tip is shown, and it picks the page's largest
 * article rectangle as highlightRect on the newspaper screen. setupView reads both, makes each tip
 * visible or gone, and places the highlight tip inside the area between the action bar and the
 * page slider. canShow keeps tips away while an article is open. When the tips close, the focus
 * goes back to the slider or the pages.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.utils.SetUtils;
import com.evsanor.pressreader.android.newspaperview.ArticleBlock;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.pageslider.PageSliderView;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;

import java.util.ArrayList;
import java.util.List;

class NewspaperTips extends ToolTipController {
    /**
     * The newspaper screen whose page, slider and highlightRect the tips read and set; the
     * Activity passed to super may be a different object.
     */
    final NewspaperView activity;

    NewspaperTips(NewspaperView newspaperView, Activity activity, View anchorView) {
        super(activity, anchorView);
        this.activity = newspaperView;
    }

    @Override
    protected final void prepare() {
        // The set is rebuilt on every run, so a tip dropped for an earlier page can come back.
        this.hiddenTips.clear();
        // Cleared so that a rectangle from an earlier page is never reused as the target.
        this.activity.highlightRect = null;
        PressReaderApp.App.getConfig();
        // Both tips start as shown; the checks below take out the ones that do not apply.
        SetUtils.addAll(this.hiddenTips, new String[]{"newspaper_view_switch_smartflow_invisibility", "newspaper_view_highlight_invisibility"});
        // The smartflow switch tip is kept only when isSmartFlowAvailable() returns true, the same
        // flag that turns on the slider's view-mode change.
        if (!this.activity.isSmartFlowAvailable()) {
            this.hiddenTips.remove("newspaper_view_switch_smartflow_invisibility");
        }
        if (this.hiddenTips.contains("newspaper_view_highlight_invisibility") && this.activity.issue.index != null && this.activity.issue.index.hasArticles()) {
            this.activity.currentRenderView().invalidate();
            // The largest article rectangle becomes the highlight tip's target
            for (ArticleBlock articleBlock : this.activity.currentRenderView().getDisplayBox().getBlocks()) {
                if (articleBlock != null) {
                    for (RectF rectF : articleBlock.rects) {
                        // Areas are compared, and a tie keeps the earlier rectangle. For example,
                        // a 100x50 rect (5000) is replaced by an 80x80 one (6400).
                        if (this.activity.highlightRect == null || this.activity.highlightRect.width() * this.activity.highlightRect.height() < rectF.width() * rectF.height()) {
                            this.activity.highlightRect = rectF;
                        }
                    }
                }
            }
        }
        // The highlight tip is dropped when no rectangle was found, even though the page had
        // articles, or when the issue or its index is missing or has no articles.
        if (this.activity.highlightRect == null || this.activity.issue == null || this.activity.issue.index == null || !this.activity.issue.index.hasArticles()) {
            this.hiddenTips.remove("newspaper_view_highlight_invisibility");
        }
    }

    @Override
    protected final void setupView(View view) {
        View windowView = this.activity.findViewById(R.id.newspaperview_window);
        ToolTipView switchTipView = (ToolTipView) view.findViewById(R.id.tipsSwitch);
        ToolTipView highlightTipView = (ToolTipView) view.findViewById(R.id.tipsHighlight);
        switchTipView.getTextView().setText(R.string.tips_newspaperview_switch);
        // The highlight text can run to two lines, so its width is capped at 300dp.
        highlightTipView.getTextView().setMaxWidth(DisplayUtils.dpToPx(300));
        highlightTipView.getTextView().setText(this.activity.getString(R.string.tips_newspaperview_highlight) + "\n" + this.activity.getString(R.string.tips_newspaperview_long_tap));
        switchTipView.setVisibility(this.hiddenTips.contains("newspaper_view_switch_smartflow_invisibility") ? View.VISIBLE : View.GONE);
        highlightTipView.setVisibility(this.hiddenTips.contains("newspaper_view_highlight_invisibility") ? View.VISIBLE : View.GONE);
        // The top sits 5dp above the bottom of the action bar. For a 112px bar at density 2, top =
        // 112 - 10 = 102.
        int top = (int) (this.activity.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) - 5.0f * DisplayUtils.density);
        Rect rect = new Rect(0, top, windowView.getWidth(), windowView.getHeight());
        // The bottom is raised by the slider's bottom margin plus 44dp. For a 1800px window, a
        // margin of 0 and density 2, bottom = 1800 - 88 = 1712.
        rect.bottom = (int) (rect.bottom - (((FrameLayout.LayoutParams) this.activity.pageSlider.getLayoutParams()).bottomMargin + 44.0f * DisplayUtils.density));
        if (NewspaperView.isImmersiveEnabled()) {
            // In immersive mode the bottom goes up another 25dp, so at density 2, 1712 becomes
            // 1662.
            rect.bottom = (int) (rect.bottom - 25.0f * DisplayUtils.density);
        }
        // Areas the highlight tip must not cover
        List<Rect> occupiedAreas = new ArrayList<>();
        switchTipView.setArrowVisibility(true, false, false, true);
        // A 120dp square at the bottom-left of the area is kept free. At density 2 this runs from
        // (0, 1472) to (240, 1712).
        occupiedAreas.add(new Rect(0, (int) (rect.bottom - DisplayUtils.density * 120.0f), (int) (DisplayUtils.density * 120.0f), rect.bottom));
        if (this.activity.highlightRect != null) {
            // Every ArrayPosition is allowed, so the tip can sit on any side of the target that
            // fits inside the area and misses the occupied squares.
            highlightTipView.show(occupiedAreas, new Rect((int) this.activity.highlightRect.left, (int) this.activity.highlightRect.top, (int) this.activity.highlightRect.right, (int) this.activity.highlightRect.bottom), rect, ToolTipView.ArrayPosition.values());
        }
    }

    @Override
    public final boolean canShow() {
        // No tips while an article is open or the tips are already up; otherwise the base
        // controller decides.
        return !this.activity.isArticleShown() && !isShowing() ? super.canShow() : false;
    }

    /** The user closed the tips: the page slider, when open, or the pages take the focus. */
    @Override
    protected void onDismiss() {
        onFocusTarget(this.activity.pageSlider != null && this.activity.pageSlider.isOpen());
    }

    /** Gives the focus back after the tips: to the page slider, or to the pages. */
    public void onFocusTarget(final boolean slider) {
        PageSliderView pageSlider = this.activity.pageSlider;
        BaseRenderView renderView = this.activity.renderView;
        if (slider) {
            // slider is true only when the slider is open; with false, the slider is not touched,
            // so it may be null.
            pageSlider.requestFocus();
        } else {
            renderView.requestFocus();
        }
    }
}
