package com.evsanor.pressreader.android;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.dialog.Sections;
import com.evsanor.pressreader.android.rss.RssChannelList;
import com.evsanor.pressreader.android.view.MainActivityContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The news feed, a main screen of the side menu (and a start screen the settings offer). It shows
 * one section, named by the extra "section" (a Sections.Section; top news by default): the top
 * news are the articles of the feed kept in storage (rss.xml, read by RssChannelList); the other
 * sections list nothing the device holds. A tap opens the article's link.
 */
public class Newsfeed extends BaseDrawerActivity implements MainActivityContract {
    private ListView list;
    private Sections.Section section;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        setContentView(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RssChannelList.Article article = (RssChannelList.Article) parent.getItemAtPosition(position);
                if (!TextUtils.isEmpty(article.link)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(article.link)));
                }
            }
        });
        showSection(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showSection(intent);
    }

    @Override
    public void onSameScreen() {
        list.setSelection(0);
    }

    private void showSection(Intent intent) {
        String name = intent.getStringExtra("section");
        section = name != null ? Sections.Section.valueOf(name) : Sections.Section.TopNews;
        setTitle(section == Sections.Section.TopNews ? R.string.newsfeed : section == Sections.Section.Bookmarks ? R.string.bookmarks : R.string.monitors);
        new AsyncTask<Void, Void, List<RssChannelList.Article>>() {
            @Override
            protected List<RssChannelList.Article> doInBackground(Void... params) {
                List<RssChannelList.Article> articles = new ArrayList<RssChannelList.Article>();
                if (section == Sections.Section.TopNews) {
                    RssChannelList feed = new RssChannelList.RssParser().feed;
                    if (feed != null) {
                        for (RssChannelList.Channel channel : feed.channels) {
                            articles.addAll(channel.getArticles());
                        }
                    }
                }
                return articles;
            }

            @Override
            protected void onPostExecute(List<RssChannelList.Article> articles) {
                if (!isFinishing()) {
                    list.setAdapter(new ArrayAdapter<RssChannelList.Article>(Newsfeed.this, android.R.layout.simple_list_item_1, articles) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            ((TextView) view).setText(getItem(position).getTitle());
                            return view;
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
