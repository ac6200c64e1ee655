/*
 * Plays a video from a path in a platform VideoView inside an inflated layout with a control
 * panel, seek bar, play button, floating play button and full-screen toggle. playVideo starts
 * playback and, once the player is prepared, wires up every control. Taps toggle the control panel
 * with a 3-second auto-hide, a once-per-second runnable keeps the progress text and seek bar in
 * step with playback, and the full-screen button animates this view's FrameLayout margins and size
 * between saved bounds and the screen size. The fullscreen and expanded flags together decide
 * isFullscreen, and release stops playback and removes both pending runnables.
 */
package com.evsanor.pressreader.android.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;

@SuppressLint("ViewConstructor")
public class VideoView extends BaseVideoView {
    ImageView playButton;
    private TextView progressText;
    ImageView fullScreenButton;
    LinearLayout controlPanel;
    android.widget.VideoView videoView;
    SeekBar progressSeekBar;
    ImageView floatPlayButton;
    /**
     * Margins and size from before the last expand, which the collapse animates back to; it is
     * created on the first expand and overwritten on each later one.
     */
    FrameLayout.LayoutParams savedLayoutParams;
    /** The running expand or collapse, or the last one. */
    ValueAnimator resizeAnimator;

    /**
     * Inflates video_view into this view and looks up its children, so each of these ids must
     * exist in that layout.
     */
    public VideoView(Context context, boolean fullscreen) {
        super(context);
        this.fullscreen = fullscreen;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_view, this);
        videoView = (android.widget.VideoView) findViewById(R.id.video_view);
        controlPanel = (LinearLayout) findViewById(R.id.control_panel);
        progressText = (TextView) findViewById(R.id.progress_text);
        progressSeekBar = (SeekBar) findViewById(R.id.progress_seekbar);
        playButton = (ImageView) findViewById(R.id.play);
        fullScreenButton = (ImageView) findViewById(R.id.full_screen);
        floatPlayButton = (ImageView) findViewById(R.id.float_play);

    }

    @Override
    public void playVideo(final String videoPath) {
        videoView.setVideoPath(videoPath);
        videoView.requestFocus();
        videoView.start();

        // Playing state: the floating play button is hidden and the panel's button shows pause.
        floatPlayButton.setVisibility(View.GONE);

        playButton.setImageResource(android.R.drawable.ic_media_pause);
        // The controls are wired only once the media is prepared, because the seek bar's maximum
        // needs the duration.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer player) {
                setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // A down event toggles the panel: showing it schedules the auto-hide, and
                        // hiding it by hand cancels the pending hide so it cannot fire later.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (controlPanel.getVisibility() == View.GONE) {
                                controlPanel.setVisibility(View.VISIBLE);
                                controlPanel.postDelayed(hideControlsTask, 3000);
                            } else {
                                controlPanel.setVisibility(View.GONE);
                                controlPanel.removeCallbacks(hideControlsTask);
                            }
                        }
                        // Returns expanded, so this view consumes the touch only while it is
                        // enlarged; otherwise the event is left unconsumed here.
                        return expanded;
                    }
                });

                // The seek bar's units are milliseconds, matching getCurrentPosition and seekTo.
                progressSeekBar.setMax(player.getDuration());
                // Starts the progress loop, which then reposts itself every second.
                progressSeekBar.postDelayed(progressUpdater, 1000);
                playButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Toggles on the player's actual state rather than a stored flag, so the
                        // icon follows what the player is doing.
                        if (player.isPlaying()) {
                            playButton.setImageResource(android.R.drawable.ic_media_play);
                            videoView.pause();
                            floatPlayButton.setVisibility(View.VISIBLE);

                        } else {
                            playButton.setImageResource(android.R.drawable.ic_media_pause);
                            videoView.start();
                            floatPlayButton.setVisibility(View.GONE);
                        }
                    }
                });

                floatPlayButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playButton.setImageResource(android.R.drawable.ic_media_pause);
                        videoView.start();
                        floatPlayButton.setVisibility(View.GONE);
                    }
                });

                fullScreenButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same params object is mutated on every animation frame and
                        // re-applied, so it must be the FrameLayout params this view already has.
                        // A running expand or collapse is ended first, so its last frame is in place.
                        if (resizeAnimator != null && resizeAnimator.isRunning()) {
                            resizeAnimator.end();
                        }
                        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
                        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                        resizeAnimator = animator;
                        animator.setDuration(350);
                        animator.setInterpolator(new AccelerateInterpolator());
                        animator.setRepeatCount(0);

                        // The full screen size in pixels is the expand target and the collapse
                        // starting point.
                        final Point point = DisplayUtils.getScreenSize(getContext());
                        if (!expanded) {
                            // Remember the current bounds so they can be restored on collapse
                            if (savedLayoutParams == null) {
                                // Created once, on the first expand; later expands refresh its
                                // fields below.
                                savedLayoutParams = new FrameLayout.LayoutParams(
                                        layoutParams.width, layoutParams.height);
                            }
                            savedLayoutParams.leftMargin = layoutParams.leftMargin;
                            savedLayoutParams.topMargin = layoutParams.topMargin;
                            savedLayoutParams.width = layoutParams.width;
                            savedLayoutParams.height = layoutParams.height;
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float value = (Float) animation.getAnimatedValue();
                                    // At animated value v, the margins shrink from the saved
                                    // values to 0 and the size grows toward the screen. For
                                    // example, a saved left margin of 100 and width of 400 on a
                                    // 1080-wide screen gives, at v=0.5, a left margin of 50 and a
                                    // width of 400+340=740.
                                    layoutParams.leftMargin = savedLayoutParams.leftMargin
                                            - (int) (value * savedLayoutParams.leftMargin);
                                    layoutParams.topMargin = savedLayoutParams.topMargin
                                            - (int) (value * savedLayoutParams.topMargin);
                                    layoutParams.width = savedLayoutParams.width
                                            + (int) (value * (point.x - savedLayoutParams.width));
                                    layoutParams.height = savedLayoutParams.height
                                            + (int) (value * (point.y - savedLayoutParams.height));
                                    // Re-applying the mutated params requests a new layout on
                                    // every frame.
                                    setLayoutParams(layoutParams);
                                }
                            });
                            fullScreenButton.setImageResource(R.drawable.am_fullscreen_collapse);
                            animator.start();
                        } else {
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float value = (Float) animation.getAnimatedValue();
                                    // Reverse of the expand: the margins grow from 0 to the saved
                                    // values and the size shrinks from the screen size. At v=1 the
                                    // width is point.x-(point.x-saved), which puts the saved
                                    // bounds back exactly.
                                    layoutParams.leftMargin = (int) (value * savedLayoutParams.leftMargin);
                                    layoutParams.topMargin = (int) (value * savedLayoutParams.topMargin);
                                    layoutParams.width = point.x
                                            - (int) (value * (point.x - savedLayoutParams.width));
                                    layoutParams.height = point.y
                                            - (int) (value * (point.y - savedLayoutParams.height));
                                    setLayoutParams(layoutParams);
                                }
                            });

                            fullScreenButton.setImageResource(R.drawable.am_fullscreen);
                            animator.start();
                        }

                        // The flag flips when the animation starts, not when it ends; a second tap
                        // during the 350 ms run ends that run first, then starts the opposite one.
                        expanded = !expanded;
                    }
                });

                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Seeks to the thumb position, then restarts the progress loop and, if the
                        // panel is shown, its auto-hide, both of which stopped when the drag
                        // began.
                        videoView.seekTo(seekBar.getProgress());
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                        if (controlPanel.getVisibility() == View.VISIBLE) {
                            controlPanel.postDelayed(hideControlsTask, 3000);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Stopping both runnables keeps the updater from moving the thumb during a
                        // drag and keeps the panel from hiding under the finger.
                        progressSeekBar.removeCallbacks(progressUpdater);
                        controlPanel.removeCallbacks(hideControlsTask);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags update the text, and it shows the player's current
                        // position rather than the thumb value.
                        if (fromUser) {
                            progressText.setText(String.format("%s",
                                    formatTime(videoView.getCurrentPosition())));
                        }
                    }
                });
            }
        });

        // A fullscreen view hides the toggle, counts as expanded, and sizes itself to the whole
        // screen at the top-left corner. This runs at once, before the player is prepared.
        if (fullscreen) {
            fullScreenButton.setVisibility(View.GONE);
            expanded = true;
            Point metrics = DisplayUtils.getScreenSize(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(metrics.x, metrics.y);
            params.leftMargin = 0;
            params.topMargin = 0;
            setLayoutParams(params);
        }
    }

    @Override
    public boolean isFullscreen() {
        return fullscreen || expanded;
    }

    /**
     * Updates the text and thumb, then reposts itself every second; it stops only when release or
     * a starting seek drag removes it.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            progressText
                    .setText(String.format("%s", formatTime(videoView.getCurrentPosition())));
            progressSeekBar.setProgress(videoView.getCurrentPosition());
            progressSeekBar.postDelayed(progressUpdater, 1000);
        }
    };

    Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            controlPanel.setVisibility(View.GONE);
        }
    };

    @Override
    public void release(ViewGroup superview) {
        // Removing both callbacks stops the runnables from touching the views after playback has
        // been stopped.
        videoView.stopPlayback();
        progressSeekBar.removeCallbacks(progressUpdater);
        controlPanel.removeCallbacks(hideControlsTask);
    }

    /**
     * Formats milliseconds as minutes:seconds with two-digit seconds, and minutes are not folded
     * into hours: 3725000 gives 62:05.
     */
    public static String formatTime(int timeMs) {
        int minutes = timeMs / 60000;
        int seconds = timeMs / 1000 % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Does nothing for this player, so the given bounds are ignored.
     */
    @Override
    public void applyBounds(RectF videoBounds) {
    }
}
