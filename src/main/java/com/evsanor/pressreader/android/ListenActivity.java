/*
 * Text-to-speech playback with a layout built in code: a title line plus previous, play/pause and
 * next buttons. Two asynchronous starts meet here: the issue index loads on the computation
 * scheduler, and the engine calls onInit. Whichever finishes last starts speaking if playing is
 * on, because speak() needs both ready and articles. The playing flag, first taken from the
 * "auto_play" extra, decides whether the end of an utterance moves on to the next article.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.IssueIndex;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;

import java.util.List;
import java.util.Locale;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Reads an issue's articles aloud with the device's text-to-speech, one after the other, from
 * the article asked for ("issue_article_id") or the first on a page ("issue_page"). Back returns
 * result 3 with the "article_id" of the article being read, which the reader then shows.
 */
public class ListenActivity extends BaseActivity implements TextToSpeech.OnInitListener {
    public static final int RESULT_ARTICLE = 3;

    private TextToSpeech speech;
    private List<Article> articles;
    /**
     * Index into articles. move() keeps it within range, so it never goes negative.
     */
    private int position;
    private boolean playing;
    /**
     * True once onInit has reported SUCCESS; speak() does nothing before that.
     */
    private boolean ready;
    private TextView articleTitle;
    private Button playButton;
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        // auto_play only sets the wish to play; nothing is spoken until both the engine and the
        // index are ready.
        playing = intent.getBooleanExtra("auto_play", false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = DisplayUtils.dpToPx(16);
        layout.setPadding(padding, padding, padding, padding);
        articleTitle = new TextView(this);
        articleTitle.setTextSize(20);
        articleTitle.setGravity(Gravity.CENTER);
        layout.addView(articleTitle);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.addView(button("\u23EE", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move(-1);
            }
        }));
        // Its label comes from updateViews(), so it starts empty. Turning play off stops the
        // current utterance, and turning it on restarts the current article from its title.
        playButton = button("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playing = !playing;
                if (playing) {
                    speak();
                } else if (speech != null) {
                    speech.stop();
                }
                updateViews();
            }
        });
        buttons.addView(playButton);
        buttons.addView(button("\u23ED", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move(1);
            }
        }));
        layout.addView(buttons);
        setContentView(layout);
        updateViews();

        // Created before the issue is looked up, so when no issue is found the activity finishes
        // and onDestroy still shuts the engine down.
        speech = new TextToSpeech(this, this);
        final LibraryIssue issue = findIssue(intent);
        if (issue == null) {
            finish();
            return;
        }
        final String articleId = intent.getStringExtra("issue_article_id");
        final int page = intent.getIntExtra("issue_page", 0);
        // A failed index load finishes the activity. On success the start position is chosen, and
        // speaking begins here only if onInit has already reported ready.
        subscriptions.add(issue.loadIndexAsync()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<IssueIndex>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        finish();
                    }

                    @Override
                    public void onNext(IssueIndex index) {
                        articles = index.textArticles;
                        position = startPosition(articleId, page);
                        updateViews();
                        if (ready && playing) {
                            speak();
                        }
                    }
                }));
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /** The issue of the extras' publication and date, or the library's current issue. */
    private static LibraryIssue findIssue(Intent intent) {
        // The lookup key is the cid extra followed directly by the issue_date extra. When the
        // library returns null, its currentIssue is used, and if that is also null onCreate
        // finishes.
        LibraryIssue issue = PressReaderApp.App.getMyLibrary().getIssue(
                intent.getStringExtra("cid") + intent.getStringExtra("issue_date"));
        return issue != null ? issue : PressReaderApp.App.getMyLibrary().currentIssue;
    }

    /** The article asked for, else the first article on or after the page asked for, else the first. */
    private int startPosition(String articleId, int page) {
        // When an article id is given it is the only test, and page is ignored. With no id, a page
        // of 0 or less selects index 0. For example, page 5 with articles on pages 3, 6 and 6
        // returns 1; articles with no page are skipped.
        for (int i = 0; i < articles.size(); i++) {
            Article article = articles.get(i);
            if ((articleId != null && articleId.equals(article.getIssueArticleId()))
                    || (articleId == null && page > 0 && article.page != null && article.page.pageNumber >= page)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS leaves ready false, so the buttons still change the title
        // but nothing is spoken.
        ready = status == TextToSpeech.SUCCESS;
        if (!ready) {
            return;
        }
        speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // onDone is called off the main thread, so the move is posted to the UI thread.
                // playing is checked there, so a pause made in the meantime stops the advance.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playing) {
                            move(1);
                        }
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
            }
        });
        if (playing) {
            speak();
        }
    }

    private Article current() {
        // Null while the index is still loading, when articles is empty, or when position is past
        // the end.
        return articles != null && position < articles.size() ? articles.get(position) : null;
    }

    /** Reads the current article: its title, then its paragraphs. */
    private void speak() {
        Article article = current();
        if (!ready || article == null) {
            return;
        }
        // The voice follows the article's language code when it has one; otherwise the engine
        // keeps the language set last.
        if (article.info != null && article.info.language != null) {
            speech.setLanguage(new Locale(article.info.language));
        }
        // The title ends with a period and a newline so it is spoken as its own sentence before
        // the paragraphs.
        StringBuilder text = new StringBuilder(article.getTitle()).append(".\n");
        for (String paragraph : article.paragraphs) {
            text.append(paragraph).append('\n');
        }
        Bundle params = new Bundle();
        // at the rate the reading settings keep
        speech.setSpeechRate(PressReaderApp.App.getUserSettings().getTtsPlaybackRate());
        // QUEUE_FLUSH drops anything still queued, so moving to another article cuts off the one
        // being read. The article id becomes the utterance id that onDone receives.
        speech.speak(text, TextToSpeech.QUEUE_FLUSH, params, article.getId());
    }

    /** Goes to the next (1) or previous (-1) article; reading goes on if it was on. */
    private void move(int step) {
        if (articles == null) {
            return;
        }
        int next = position + step;
        // Stepping past either end stops playback and leaves position unchanged. For example, the
        // end of the last article's utterance sets playing to false and repeats nothing.
        if (next < 0 || next >= articles.size()) {
            playing = false;
            updateViews();
            return;
        }
        position = next;
        updateViews();
        // When paused, stop() silences anything still being spoken from an earlier utterance.
        if (playing) {
            speak();
        } else if (speech != null) {
            speech.stop();
        }
    }

    private void updateViews() {
        Article article = current();
        articleTitle.setText(article != null ? article.getTitle() : "");
        playButton.setText(playing ? "\u23F8" : "\u25B6");
    }

    @Override
    public void onBackPressed() {
        Article article = current();
        if (article != null) {
            // Sent only when an article is current; otherwise the activity finishes with the
            // default RESULT_CANCELED.
            setResult(RESULT_ARTICLE, new Intent().putExtra("article_id", article.getId()));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // clear() unsubscribes the index load so its callbacks do not run after destroy;
        // shutdown() then releases the engine.
        subscriptions.clear();
        if (speech != null) {
            speech.shutdown();
        }
        super.onDestroy();
    }
}
