/*
 * Builds a bare ListView screen and fills it off the UI thread. showSection reads the section from
 * the intent and sets the title. A background task then downloads that section's feed to a file
 * and parses it into one flat list of articles from every channel. Back on the UI thread, an
 * adapter shows each article's title. A new intent runs the same path again, and tapping a row
 * hands the article's link to an ACTION_VIEW intent.
 */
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

import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.dialog.Sections;
import com.evsanor.pressreader.android.rss.RssChannelList;
import com.evsanor.pressreader.android.view.MainActivityContract;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The news feed, a main screen of the side menu (and a start screen the settings offer). It shows
 * one section, named by the extra "section" (a Sections.Section; top news by default): the
 * articles of the section's feed, fetched from the current service (get-feed) into storage as
 * rss.xml, where RssChannelList reads it; nothing when the server can't be reached. A tap opens
 * the article's link.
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
                // The cast holds because the only adapter set is the Article adapter from
                // onPostExecute; an article with a null or empty link does nothing on tap.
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
        // Replacing the stored intent keeps getIntent() in step with the section now shown.
        setIntent(intent);
        showSection(intent);
    }

    @Override
    public void onSameScreen() {
        // Choosing this screen again from the menu while it is in front scrolls back to the first
        // article.
        list.setSelection(0);
    }

    private void showSection(Intent intent) {
        String name = intent.getStringExtra("section");
        // With no extra the screen falls back to top news; a name that is not a Section constant
        // makes valueOf throw IllegalArgumentException.
        section = name != null ? Sections.Section.valueOf(name) : Sections.Section.TopNews;
        // TopNews takes the newsfeed title, Bookmarks the bookmarks title, and every other section
        // the monitors title.
        setTitle(section == Sections.Section.TopNews ? R.string.newsfeed : section == Sections.Section.Bookmarks ? R.string.bookmarks : R.string.monitors);
        new AsyncTask<Void, Void, List<RssChannelList.Article>>() {
            @Override
            protected List<RssChannelList.Article> doInBackground(Void... params) {
                List<RssChannelList.Article> articles = new ArrayList<RssChannelList.Article>();
                File file = new File(StorageUtils.getStorage(true), "rss.xml");
                try {
                    Service service = ServiceRegistry.getCurrent();
                    InputStream in = new URL(ResourceUrl.instance.buildUrl(service, LocalResourceChecker.getOnlineToken(service), "get-feed")
                            + "&section=" + section).openStream();
                    try {
                        FileUtils.copyStreamToFile(in, file.getPath());
                    } finally {
                        FileUtils.closeQuietly(in);
                    }
                } catch (Exception e) {
                    // Any failure (no current service, a network or copy error) deletes the file,
                    // so the parser below finds no old feed and the list comes out empty.
                    FileUtils.deleteFileQuietly(file);
                }
                RssChannelList feed = new RssChannelList.RssParser().feed;
                // A null feed leaves the list empty, and the screen shows no rows.
                if (feed != null) {
                    for (RssChannelList.Channel channel : feed.channels) {
                        articles.addAll(channel.getArticles());
                    }
                }
                return articles;
            }

            @Override
            protected void onPostExecute(List<RssChannelList.Article> articles) {
                // Once the activity is finishing, the result is dropped instead of being set on a
                // list that is going away.
                if (!isFinishing()) {
                    list.setAdapter(new ArrayAdapter<RssChannelList.Article>(Newsfeed.this, android.R.layout.simple_list_item_1, articles) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // The simple_list_item_1 row is a TextView, so the cast holds; its
                            // text is replaced by the article's title.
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
