/*
 * Shows up and down vote buttons and a bar split by vote counts. A click highlights the tapped
 * button at once and pulses it. If voteStats is set, the click sends 1 or -1 through
 * LocalResourceChecker.vote on a background task, using the cid, service and date given earlier by
 * setCid and setDate. The returned my-vote, up and down values go to updateVotes and are copied
 * into voteStats. updateVotes sets the button alphas from the user's vote, hides the bar when
 * there are no votes, and otherwise splits it by weight.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.votes.ArticleVotes;

import java.util.Date;

public class ArticleVoteControl extends LinearLayout {
    
    private TextView upCountText;
    private TextView downCountText;
    private ImageView upBar;
    private ImageView downBar;
    private ViewGroup barLayout;
    private ViewGroup barTextLayout;
    private ImageView upButton;
    private ImageView downButton;
    
    /**
     * At most one vote request matters. A new click cancels a running one, and the cancelled
     * task's result is dropped in onPostExecute.
     */
    private AsyncTask<Integer, Void, Integer[]> voteTask;
    
    public ArticleVoteControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context)
                .inflate(R.layout.vote_control, this);

        barTextLayout = (ViewGroup) findViewById(R.id.vote_bar_text_layout);
        barLayout = (ViewGroup) findViewById(R.id.vote_bar);
        
        upButton = (ImageView) findViewById(R.id.vote_up);
        upButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Highlights the choice before the server answers. updateVotes later resets the
                // alphas from the returned vote.
                upButton.setAlpha(255);
                downButton.setAlpha(64);
                
                // Grows the button to 130% around its centre for 250 ms. It is not kept after the
                // animation, so the button returns to its size.
                ScaleAnimation scale = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scale.setDuration(250);
                v.startAnimation(scale);
                
                if (voteStats != null) {
                    if (voteTask != null && voteTask.getStatus() == AsyncTask.Status.RUNNING) {
                        voteTask.cancel(true);
                    }
                    
                    voteTask = new AsyncTask<Integer, Void, Integer[]>() {

                        protected Integer[] doInBackground(Integer... params) {
                            // params[0] is the vote value passed to executeOnExecutor: 1 here, -1
                            // for the down button.
                            return LocalResourceChecker.vote(cid, service, date, voteStats.articleId, params[0]);
                        }

                        protected void onPostExecute(Integer[] result) {
                            // result holds the user's vote, the up count and the down count in
                            // that order. A null result leaves the optimistic alphas as they are.
                            if (!isCancelled() && result != null) {
                                updateVotes(voteStats, result[0], result[1], result[2]);
                                voteStats.myVote = result[0];
                                voteStats.upVotes = result[1];
                                voteStats.downVotes = result[2];
                            }
                        }
                    };
                    voteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
                    
                }
            }
        });
        
        downButton = (ImageView) findViewById(R.id.vote_down);
        downButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                upButton.setAlpha(64);
                downButton.setAlpha(255);

                ScaleAnimation scale = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scale.setDuration(250);
                v.startAnimation(scale);
                
                if (voteStats != null) {
                    if (voteTask != null && voteTask.getStatus() == AsyncTask.Status.RUNNING) {
                        voteTask.cancel(true);
                    }
                    
                    voteTask = new AsyncTask<Integer, Void, Integer[]>() {

                        protected Integer[] doInBackground(Integer... params) {
                            return LocalResourceChecker.vote(cid, service, date, voteStats.articleId, params[0]);
                        }

                        protected void onPostExecute(Integer[] result) {
                            if (!isCancelled() && result != null) {
                                updateVotes(voteStats, result[0], result[1], result[2]);
                                voteStats.myVote = result[0];
                                voteStats.upVotes = result[1];
                                voteStats.downVotes = result[2];
                            }
                        }
                    };
                    // Same flow as the up button, with -1.
                    voteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, -1);
                }
            }
        });

        // The bar stays hidden until updateVotes reports at least one vote. barLayout and
        // barTextLayout are looked up above, before this call needs them.
        setBarVisibility(INVISIBLE);

        upCountText = (TextView) findViewById(R.id.vote_bar_up_text);
        downCountText = (TextView) findViewById(R.id.vote_bar_down_text);
        upBar = (ImageView) findViewById(R.id.vote_bar_up);
        downBar = (ImageView) findViewById(R.id.vote_bar_down);

    }
    
    private void setBarVisibility(int visibility) {
        barLayout.setVisibility(visibility);
        barTextLayout.setVisibility(visibility);
    }
    
    /**
     * Null until updateVotes is called. Clicks before then only change the buttons' look.
     */
    public ArticleVotes voteStats;
    
    /**
     * Read by the background vote call, so they must be set before a click.
     */
    String cid;
    Service service;
    Date date;

    public void setCid(String cid, Service service) {
        this.cid = cid;
        this.service = service;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * A myVote of 1 or -1 highlights that button; any other value dims both.
     */
    public final void updateVotes(ArticleVotes stats, int myVote, int up, int down) {
        
        voteStats = stats;
        
        upButton.setAlpha(myVote == 1 ? 255 : 64);
        downButton.setAlpha(myVote == -1 ? 255 : 64);

        // With no votes the bar is made INVISIBLE, keeping its space, and the method returns
        // before the count texts are updated.
        if (up == 0 && down == 0) {
            setBarVisibility(INVISIBLE);
            return;
        } else {
            setBarVisibility(VISIBLE);
        }

        // The bars share the bar's width by weight, so it holds before the bar has been laid out.
        // For example, width 300 with 2 up and 1 down gives 200 px up and 100 px down.
        if (up != 0) {
            upBar.setVisibility(VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) upBar.getLayoutParams();
            params.weight = up;
            upBar.setLayoutParams(params);
        } else {
            upBar.setVisibility(GONE);
        }

        if (down != 0) {
            downBar.setVisibility(VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) downBar.getLayoutParams();
            params.weight = down;
            downBar.setLayoutParams(params);
        } else {
            downBar.setVisibility(GONE);
        }
        
        // Counts are written as plain decimal text.
        upCountText.setText(String.format("%s", up));
        downCountText.setText(String.format("%s", down));
        
    }
}
