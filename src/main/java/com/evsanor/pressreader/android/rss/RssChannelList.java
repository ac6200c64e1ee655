/*
 * Reads a locally stored feed file with Android's SAX element listeners and builds a list of
 * channels, each holding its articles, plus a list of categories gathered from the articles'
 * category tags. RssParser does all the work in its constructor. bindHandlers creates a fresh
 * result and wires listeners onto a root element, and the file is parsed as a "channels" document,
 * or parsed again as an "rss" document after a SAX error. The listeners share holders for the
 * current channel, the current article and the next channel index, so each item's child text lands
 * on the article opened by the latest item tag.
 */
package com.evsanor.pressreader.android.rss;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.Html;
import android.util.Xml;

import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class RssChannelList {
	/**
	 * A named group of articles; index is its position among the channels kept in the result.
	 */
	public static class Channel {
		protected String title;
		protected boolean featured;
		protected ArrayList<Article> articles = new ArrayList<>();
		protected int index;

		public final String getTitle() {
			return title;
		}

		public final void setFeatured(boolean featured) {
			this.featured = featured;
		}

		public final int getIndex() {
			return index;
		}

		public final void setIndex(int index) {
			this.index = index;
		}

		public final ArrayList<Article> getArticles() {
			return articles;
		}
	}

	public static class TitledItem {
		protected String title;

		public final String getTitle() {
			return title;
		}
	} 

	/**
	 * Each field is filled by the listener for the matching item child tag, so a tag missing from
	 * an item leaves its field null.
	 */
	public final static class Article extends TitledItem {
		String country;
		public String pubDate;
		public String author;
		public String thumbnailUrl;
		public String storyContent;
		public String link;
		/**
		 * Stays null until the item's first category tag, then keeps every category text in
		 * document order, duplicates included.
		 */
		ArrayList<String> categories;
		String storyImageUrl;

		public final String getBody() {
			// Falls back to the story content when the description is blank, and to no text when
			// the item has neither; storyContent was already passed through fromHtml when parsed,
			// so this strips markup a second time.
			return StringUtils.isBlank(description) ? (storyContent != null ? Html.fromHtml(storyContent).toString() : "") : description;
		}

		/**
		 * Holds text already passed through fromHtml during parsing, so tags and entities are
		 * gone.
		 */
		String description;
	}

	/**
	 * One instance per distinct category text, reusing Channel's title and article list.
	 */
	public static final class Category extends Channel {}

	public final static class TextItem extends TitledItem {
		public TextItem(String title) {
			this.title = title;
		}
	}

	/**
	 * Filled from the parser's map after parsing, so its order follows HashMap iteration, not the
	 * document.
	 */
	ArrayList<Category> categories;
	public ArrayList<Channel> channels;

	public RssChannelList() {
		channels = new ArrayList<>();
	}
	
	public static final class RssParser {
		/**
		 * Replaced on every bindHandlers call, so after the fallback parse only the second
		 * attempt's result remains.
		 */
		public RssChannelList feed;
		/**
		 * Keyed by the exact category text; reset together with feed in bindHandlers.
		 */
		HashMap<String, Category> categoriesByName;
		/**
		 * Cleared when the file cannot be opened or read, or when the fallback parse also fails; a
		 * SAX error followed by a good fallback parse leaves it true.
		 */
		public boolean success;

		/**
		 * Parses synchronously: the file "rss.xml" is read from the directory returned by
		 * StorageUtils.getStorage(true).
		 */
		public RssParser() {
			RootElement root = new RootElement("channels");
			bindHandlers(root);

			success = true;

			FileInputStream in = null;
			File f = new File(StorageUtils.getStorage(true), "rss.xml");
			try {
				in = new FileInputStream(f);
				Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (SAXException e1) {	
				// Not a "channels" document: parse again with an "rss" root
				try {
					// Rebinding resets feed and categoriesByName, discarding anything the failed
					// first attempt collected.
					root = new RootElement("rss");
					bindHandlers(root);
					try {
						// The first stream is closed before the file is opened again, so the
						// second parse starts from the beginning.
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					in = new FileInputStream(f);
					Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
				} catch (Exception e) {
					success = false;
					e1.printStackTrace();
				}
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			} finally {
				// Runs on success and failure alike; bindHandlers ran before the try block, so
				// categoriesByName and feed are set by then.
				feed.categories = new ArrayList<>(categoriesByName.values());
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		private void bindHandlers(RootElement root) {
			// Listeners fire only for "channel" directly under the root and "item" directly under
			// a channel, for example rss/channel/item.
			Element channel = root.getChild("channel");
			
			// The holders are mutable cells captured by the anonymous listeners, letting them
			// share the current channel and article.
			final Holder<Channel> channelHolder = new Holder<>();
			final Holder<Article> articleHolder = new Holder<>();
			final Holder<Integer> indexHolder = new Holder<>();
			
			feed = new RssChannelList();
			categoriesByName = new HashMap<>();
			indexHolder.value = 0;

			channel.setStartElementListener(new StartElementListener() {
				public final void start(Attributes attributes) {
					channelHolder.value = new Channel();
					channelHolder.value.setFeatured(StringUtils.parseBool(attributes.getValue("featured")));
					// The index is taken when a channel starts but the counter advances only when
					// a channel is kept, so kept channels are numbered without gaps. Example:
					// channels A with 2 items, B with none and C with 1 give A index 0; B also
					// gets 1 but is dropped, and C gets 1.
					channelHolder.value.setIndex(indexHolder.value);
				}
			});

			channel.getChild("title").setEndTextElementListener(new EndTextElementListener() {
				public final void end(String body) {
					channelHolder.value.title = body;
				}
			});

			Element item = channel.getChild("item");
			
			item.setStartElementListener(new StartElementListener() {
				public final void start(Attributes attributes) {
					articleHolder.value = new Article();
				}
			});

			item.getChild("title").setEndTextElementListener(new EndTextElementListener() {
				public final void end(String body) {
					// fromHtml turns markup and entities in the title into plain text.
					articleHolder.value.title = Html.fromHtml(body).toString();
				}
			});

			Element element = item.getChild("creator");

			element.setEndTextElementListener(new EndTextElementListener() {
				public final void end(String body) {
					articleHolder.value.author = body;
				}
			});

			element = item.getChild("category");

			element.setEndTextElementListener(new EndTextElementListener() {
				public final void end(String body) {
					if (articleHolder.value.categories == null) {
						articleHolder.value.categories = new ArrayList<>();
					}

					articleHolder.value.categories.add(body);

					// The first time a category text appears, a Category is created holding this
					// article; later occurrences append, so an article tagged twice with the same
					// text is listed twice.
					Category category = categoriesByName.get(body);

					if (category != null) {
						category.getArticles().add(articleHolder.value);
					} else {
						category = new Category();
						category.title = body;
						category.articles.add(articleHolder.value);
						categoriesByName.put(body, category);
					}
				}
			});

			item.getChild("country").setEndTextElementListener(new EndTextElementListener() {
				public final void end(String body) {
					articleHolder.value.country = body;
				}
			});

			item.getChild("pubDate").setEndTextElementListener(new EndTextElementListener() {
				public final void end(String body) {
					articleHolder.value.pubDate = body;
				}
			});

			item.getChild("thumbnailUrl").setEndTextElementListener(new EndTextElementListener() {
				public final void end(String body) {
					articleHolder.value.thumbnailUrl = body;
				}
			});

			// Element names match exactly, so only the spelling "storyimageUrl" fills
			// storyImageUrl.
			item.getChild("storyimageUrl").setEndTextElementListener(new EndTextElementListener() {
				public final void end(String body) {
					articleHolder.value.storyImageUrl = body;
				}
			});

			item.getChild("description").setEndTextElementListener(new EndTextElementListener() {
				public final void end(String body) {
					articleHolder.value.description = Html.fromHtml(body).toString();
				}
			});

			item.getChild("story_content").setEndTextElementListener(new EndTextElementListener() {
				public final void end(String body) {
					// Content is stripped of markup here, before getBody falls back to it.
					articleHolder.value.storyContent = Html.fromHtml(body).toString();
				}
			});

			item.getChild("link").setEndTextElementListener(new EndTextElementListener() {
				public final void end(String body) {
					articleHolder.value.link = body;
				}
			});

			item.setEndElementListener(new EndElementListener() {
				public final void end() {
					// Articles are appended when their item closes, keeping document order within
					// the channel.
					channelHolder.value.articles.add(articleHolder.value);
				}
			});
			
			// Only channels that have articles are kept and numbered
			channel.setEndElementListener(new EndElementListener() {
				public final void end() {
					if (channelHolder.value.getArticles().size() != 0) {
						feed.channels.add(channelHolder.value);
						indexHolder.value++;
					}
				}
			});
		}
	}
}
