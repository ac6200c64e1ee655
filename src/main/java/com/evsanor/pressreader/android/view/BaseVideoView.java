package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A video player laid over the page: it plays a video, follows the video's bounds on the page and
 * is released when the page changes or Back closes it.
 */
public abstract class BaseVideoView extends FrameLayout {
    /** Sized to the whole screen from the start. */
    protected boolean fullscreen;
    /** Grown to the whole screen by the user. */
    protected boolean expanded;

    public BaseVideoView(Context context) {
        super(context);
    }

    public abstract void playVideo(String videoPath);

    /**
     * This tells whether the player currently takes the whole screen.
     */
    public abstract boolean isFullscreen();

    /** Stops playback and takes the player's helper views out of the container they were added to. */
    public abstract void release(ViewGroup superview);

    /** Moves the player over the video's rectangle on the page, in the container's pixels. */
    public abstract void applyBounds(RectF videoBounds);
}
