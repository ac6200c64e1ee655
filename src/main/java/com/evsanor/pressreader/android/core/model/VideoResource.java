package com.evsanor.pressreader.android.core.model;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.view.BaseVideoView;
import com.evsanor.pressreader.android.view.VideoView;
import com.evsanor.pressreader.android.view.VideoWebView;

/**
 * A video on a page. It plays in a player laid over the page at the video's place: the app's own
 * player for a video file or address, a web player for a YouTube video.
 */
public class VideoResource extends MediaResource {
    private BaseVideoView player;

    public VideoResource(Type type) {
        super(type);
    }

    /** The page the video was started on. */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /** Starts the video over the page; a video that is already shown goes on playing. */
    public void show(Activity activity, ViewGroup container) {
        // One player per video, so a second show never stacks another player over it.
        if (player != null) {
            return;
        }
        if (type == Type.youtube) {
            // The web player takes the bounds itself, so it gets no layout params.
            player = new VideoWebView(activity, container, viewBounds, false);
        } else {
            player = new VideoView(activity, false);
            player.setLayoutParams(layoutParams());
        }
        container.addView(player);
        player.playVideo(getUrl());
    }

    private FrameLayout.LayoutParams layoutParams() {
        // Bounds in the container's pixels, cut to whole pixels. The margins place the player,
        // which holds in a FrameLayout container.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) viewBounds.width(), (int) viewBounds.height());
        params.leftMargin = (int) viewBounds.left;
        params.topMargin = (int) viewBounds.top;
        return params;
    }

    /** Moves the player to where the video now is; a full-screen player stays as it is. */
    @Override
    public void relayout() {
        if (player != null && !player.isFullscreen()) {
            if (type == Type.youtube) {
                player.applyBounds(viewBounds);
            } else {
                player.setLayoutParams(layoutParams());
            }
        }
    }

    @Override
    public void hide(ViewGroup container) {
        if (player != null) {
            // Released before it leaves the container, then forgotten, so a later show makes a new
            // player.
            player.release(container);
            container.removeView(player);
            player = null;
        }
    }

    @Override
    public boolean close(ViewGroup container) {
        // Read before hide clears the player.
        boolean shown = player != null;
        hide(container);
        return shown;
    }
}
