/*
 * Wraps a WebView showing a local popups page in a translucent full-screen dialog and drives it
 * through the page's TextViewAPI script object. Each show* method waits behind a progress dialog,
 * retrying every 250 ms, until pageLoaded is set. Only updateOnlineState sets pageLoaded, and it
 * first runs when the page sends its ready command. The method then shows the dialog with the
 * WebView invisible and queues a script call. The page replies through JsBridge, exposed as
 * jwindow: modalSet reveals the WebView, modalReset dismisses, and other commands reach the
 * TextViewListener or start activities. Every script goes through runJavaScript, which posts to
 * the main thread and does nothing once the activity is finishing.
 */
package com.evsanor.pressreader.android.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceCatalogs;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.account.AccountState;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.sharing.ShareAuthDialog;
import com.evsanor.pressreader.android.core.sharing.ShareCallbacks;
import com.evsanor.pressreader.android.core.sharing.ShareLauncher;
import com.evsanor.pressreader.android.core.sharing.model.ShareType;
import com.evsanor.pressreader.android.core.util.ArticleShareHelper;
import com.evsanor.pressreader.android.core.util.LocalHttpServer;
import com.evsanor.pressreader.android.core.util.StringUtils;
import com.evsanor.pressreader.android.search.SearchLayout;
import com.evsanor.pressreader.android.search.model.SearchQuery;
import com.evsanor.pressreader.android.social.SocialAuthManager;
import com.evsanor.pressreader.android.social.SocialAuthProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TextViewDialog extends Dialog implements ServiceCatalogs.ServiceChangeListener
{	
	/**
	 * Bridge commands deliver these callbacks on the main thread, while onDismissRequested fires
	 * from dismiss on whatever thread calls it. It fires at most once per showing, because show
	 * clears the dismissed flag.
	 */
	public interface TextViewListener {
		public void onTextViewRequested();
		public void onListenRequested();
		public void onCopyRequested();
		public void onDismissRequested();
		public void onSearchResult(SearchQuery result);
		public void onCommentCountChanged(String articleId, int count);
		public void onOpinionAdded(String webName);
		public void onUserProfileRequested(SearchQuery result);
		public void onBookmarkAdded(String guid);
	}

	/**
	 * Flags telling the page which actions to enable; sendActionsConfig runs toString's output as
	 * a script.
	 */
	public static final class ActionsConfig {
		public boolean voteDisabled = true;
		public boolean printing = true;
		public boolean copying = true;
		public boolean listening = true;
		public boolean generalSharing = true;
		public boolean pageViewing = true;
		public boolean textViewing = true;
		public boolean facebookSharing = true;
		public boolean twitterSharing = true;
		public boolean emailSharing = true;
		public boolean instapaperSharing = true; 
		public boolean evernoteSharing = true;  
		public boolean onenoteSharing = true;  
		public boolean commenting = true;
		public boolean bookmarksEnabled = true;

		@Override
		public final String toString() {
			// Booleans format as true/false literals, so the result is directly runnable script.
			// The argument order must match the placeholders: bookmarksEnabled fills
			// Bookmarks.enable first, and onenoteSharing, which follows commenting, comes last.
			return String.format(
					"TextViewAPI.ActionsConfig( "
					+ "{config:{ ui:{ Bookmarks:{ enable:%s}}}, restrictions:{ vote_disabled:%s }, "
					+ "actionsSupported:{ printing:%s, copying:%s, listening:%s, generalSharing:%s, pageViewing:%s, textViewing:%s, facebookSharing:%s, twitterSharing:%s, emailSharing:%s, instapaperSharing:%s, evernoteSharing:%s, commenting:%s, onenoteSharing:%s }})",
					bookmarksEnabled, voteDisabled, printing, copying, listening, generalSharing, pageViewing, textViewing, 
					facebookSharing, twitterSharing, emailSharing, instapaperSharing, evernoteSharing, commenting, onenoteSharing);
		}
	}
	
	/**
	 * Service whose URL and tickets the page uses; onServicesChanged may replace it or set it to
	 * null.
	 */
	public Service service;
	public final ActionsConfig actionsConfig;
	public TextViewListener listener;
	public SearchLayout searchLayout;
	
	private final WebView webView;
	/**
	 * Set by dismiss and cleared by show. It stops pending 250 ms retry runnables and limits
	 * HideAllDialogs and onDismissRequested to one call per showing.
	 */
	private boolean dismissed;
	/**
	 * True until the first show, and never set back. The full-check, comment and context-menu
	 * paths auto-show only while it is true, whereas search and opinion show whenever the dialog
	 * is hidden.
	 */
	private boolean showOnReady = true;
	/**
	 * Written on the task-queue thread in updateOnlineState and read by the main-thread retry
	 * loops, hence volatile.
	 */
	private volatile boolean pageLoaded;
	private final LibraryIssue issue;
	private final FileChooserClient chromeClient;
	/**
	 * Query built by showAdvSearch and filled in place when the page returns startSearch results.
	 */
	private SearchQuery lastSearch;
	private final Activity activity;
	/**
	 * Set when the page asks for external authentication, so onActivityResult can forward results
	 * to it.
	 */
	private SocialAuthManager externalAuthHandler;
	/**
	 * At most one at a time; shown while waiting for the page and cleared by modalSet or dismiss.
	 */
	private ProgressDialog progressDialog;
	
	@SuppressLint("AddJavascriptInterface")
	public TextViewDialog(final Activity activity, LibraryIssue issue, Service service) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		
		this.issue = issue;
		this.service = service;
		this.activity = activity;
		
		// Sharing, commenting and voting need a signed-in account and a set, unlimited service in
		// an unlimited catalog. For example, a signed-out user gets every sharing and commenting
		// flag false and voting disabled, whatever the issue allows.
		final boolean publicService = PressReaderApp.App.account().signedIn && service != null && !service.isLimited() && !PressReaderApp.App.getServiceCatalogs().isLimited(); 
		
		ActionsConfig config = new ActionsConfig();
		
		config.printing = false;
		config.pageViewing = false;
		config.textViewing = false;
		AccountState accountState = PressReaderApp.App.account();
		// Voting also stays disabled for a missing or free issue or an account without full
		// access, even when the service is public.
		config.voteDisabled = !publicService || issue == null || issue.isFree() || !accountState.hasFullAccess();
		// Copying and listening depend only on the issue, not on sign-in; with a null issue both
		// are off.
		config.copying = issue != null && !issue.isCopyProtected();
		config.listening = issue != null && issue.hasAudio();
		config.generalSharing = publicService && issue != null && !issue.isSharingBlocked() && !accountState.isRestricted();
		config.facebookSharing = publicService && issue != null && !issue.isFacebookBlocked();
		config.twitterSharing = publicService && issue != null && !issue.isTwitterBlocked();
		config.emailSharing = publicService && issue != null && !issue.isEmailBlocked();
		config.instapaperSharing = publicService && issue != null && !issue.isInstapaperBlocked();
		config.evernoteSharing = publicService && issue != null && !issue.isEvernoteBlocked();
		config.onenoteSharing = publicService && issue != null && !issue.isOneNoteBlocked();
		config.commenting = publicService && issue != null && !issue.isCommentingBlocked() && PressReaderApp.App.account().canComment();
		
		// These later assignments are the values the page receives: printing and text viewing off,
		// page viewing on.
		config.printing = false;
		config.pageViewing = true;
		config.textViewing = false;
		// Bookmarks follow general sharing, so anything that blocks general sharing also hides
		// bookmarks.
		config.bookmarksEnabled = config.generalSharing && accountState.isBookmarksAllowed();
		
		actionsConfig = config;
		
		webView = new WebView(activity);
		
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));    
		setContentView(webView);
		
		// The value has a zero alpha byte, so the WebView background is fully transparent and the
		// translucent theme shows through.
		webView.setBackgroundColor(0xFFFFFF);
		
		WebSettings wset = webView.getSettings();
		wset.setJavaScriptEnabled(true);
		wset.setDomStorageEnabled(true);
		// The page is a local file whose script has the bridge: it reaches no other file, and the
		// service only as any other origin (the service answers its calls with CORS headers).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			wset.setAllowFileAccessFromFileURLs(false);
			wset.setAllowUniversalAccessFromFileURLs(false);
		}
		
		// Page script reaches JsBridge as the global jwindow; the startSearch-style commands also
		// call back into jwindow.getResults, and release removes it.
		webView.addJavascriptInterface(new JsBridge(), "jwindow");

		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				boolean result = true;
				
				if (url.startsWith("mailto:")) {
					Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
					
					TextViewDialog.this.activity.startActivity(intent);
				}
				else if (url.startsWith("http") && activity != null) {
					new AlertDialog.Builder(activity)
					.setTitle(R.string.app_name)
					.setMessage(activity.getString(R.string.navigate_external_link, url).replace("Gazette", activity.getString(R.string.app_name)))
					.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							try {
								Intent viewIntent = new Intent(Intent.ACTION_VIEW);
								viewIntent.setData(Uri.parse(url));
								activity.startActivity(viewIntent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).show();
				}
				else result = super.shouldOverrideUrlLoading(view, url);
				
				return result;
			}
		});
		
		// Kept in a field so onActivityResult can forward results to it.
		chromeClient = new FileChooserClient(this.activity);
		webView.setWebChromeClient(chromeClient);

		
		File baseDir = ResourceUrl.instance.getBaseDir();    	
		File popups = new File(baseDir, "popups.html");
		String path = popups.getAbsolutePath();
		String fullUrl = "file://" + (path.startsWith("/") ? "" : "/") + path + (path.endsWith("popups.html") ? "?systemName=Android" : "");
					
		webView.loadUrl(fullUrl);
		
		// release must be called to remove this listener again.
		PressReaderApp.App.getServiceCatalogs().addListener(this);
	}
	
	/**
	 * Stops service callbacks and removes the bridge where the API exists (Honeycomb and later).
	 * It then blanks the page and dismisses, which on the first dismiss after show also queues
	 * HideAllDialogs and notifies the listener.
	 */
	public final void release() {
		PressReaderApp.App.getServiceCatalogs().removeListener(this);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webView.removeJavascriptInterface("jwindow");
		
		webView.loadUrl("about:blank");
		dismiss();
	}
	
	/**
	 * While the page is not loaded, shows the progress dialog (only once) and retries every 250 ms
	 * until pageLoaded or dismiss. Once loaded, it shows the dialog and queues the full-check
	 * script.
	 */
	public final void showFullCheckDialog() {
		if (!pageLoaded) {
			showProgressDialog();
			MainThreadHandler.init();
			MainThreadHandler.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!dismissed)
						showFullCheckDialog();
				}
			},  250);
		}
		else {
			if (showOnReady && !isShowing() && !activity.isFinishing()) {
				show();
				
				// Stays invisible until the page sends modalSet, which reveals it 250 ms later.
				webView.setVisibility(View.INVISIBLE);
			}
			updateOnlineState(false);
			// Queued 500 ms later, after the non-forced online-state request.
			runJavaScriptLater(String.format("TextViewAPI.FullCheckHotZoneDialog()"));
		}
	}
	
	public final void showCommentInput(final Article article) {
		if (!pageLoaded) {
			showProgressDialog();
			MainThreadHandler.init();
			MainThreadHandler.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!dismissed)
						showCommentInput(article);
				}
			},  250);
		}
		else {
			if (showOnReady && !isShowing() && !activity.isFinishing()) {
				show();
				
				webView.setVisibility(View.INVISIBLE);
			}
			updateOnlineState(false);
			// The article is serialised with a null share type as the script argument.
			runJavaScriptLater(String.format("TextViewAPI.ShowCommentInput(%s)", ArticleShareHelper.toJson(article, null)));
		}
	}
	
	/**
	 * x and y arrive in physical pixels and are divided by the display density for the page; for
	 * example, x=300 at density 2.0 becomes 150. A null article sends the literal null.
	 */
	public final void showContextMenu(final Article article, final int x, final int y, final String type, final int positionsCount) {
		
		if (!pageLoaded) {
			showProgressDialog();
			MainThreadHandler.init();
			MainThreadHandler.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!dismissed)
						showContextMenu(article, x, y, type, positionsCount);
				}
			},  250);
		}
		else {
			if (showOnReady && !isShowing() && !activity.isFinishing()) {
				show();
				this.webView.setVisibility(View.INVISIBLE);		
			}
			updateOnlineState(false);
			// Unlike the other show paths, the menu script runs right away instead of 500 ms
			// later.
			runJavaScript(String.format("TextViewAPI.ShowContextMenu(%s ,{ x:%s, y:%s }, %s)", 
					(article != null ? ArticleShareHelper.toJson(article, type) : "null"), (int)(x * 1.0F / DisplayUtils.density), (int)(y * 1.0F / DisplayUtils.density ), positionsCount));
			
			// Enables (1) or disables (0) the listen item for this article; skipped when the
			// article is null.
			if (article != null)
				runJavaScript(String.format("TextViewAPI.enableContextMenuItem('listen', %s)", article.listenable ? 1 : 0  ));
		}
	}
	
	public final void showAdvSearch(final String query) {
		if (!pageLoaded) {
			showProgressDialog();
			MainThreadHandler.init();
			MainThreadHandler.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!dismissed)
						showAdvSearch(query);
				}
			},  250);
		}
		else {
			// Ignores showOnReady, so it reopens the dialog on every call while the dialog is
			// hidden.
			if (!isShowing() && !activity.isFinishing()) {
				show();
				
				webView.setVisibility(View.INVISIBLE);
			}
			updateOnlineState(false);
			// Stored so getResults can parse the page's startSearch results into it; its toString
			// is the script argument.
			lastSearch = new SearchQuery(query);			
			runJavaScriptLater(String.format("TextViewAPI.ShowAdvSearchDialog(%s)", lastSearch.toString()));
		}
	}
	
	public final void showAddOpinion() {
		if (!pageLoaded) {
			showProgressDialog();
			MainThreadHandler.init();
			MainThreadHandler.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!dismissed)
						showAddOpinion();
				}
			},  250);
		}
		else {
			if (!isShowing() && !activity.isFinishing()) {
				show();
				
				webView.setVisibility(View.INVISIBLE);
			}
			updateOnlineState(false);
			runJavaScriptLater("TextViewAPI.addOpinion()");
		}
	}
	
	@Override
	public void show() {
		super.show();
		showOnReady = false;
		dismissed = false;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if (!dismissed) {
			dismissed = true;
			runJavaScript("TextViewAPI.HideAllDialogs()");
			if(listener != null)
				listener.onDismissRequested();
		}
	}
	
	/**
	 * Methods are called on the WebView's JavaScript bridge thread; most UI work and listener
	 * callbacks are posted from there to the main thread.
	 */
	private final class JsBridge
	{
		@JavascriptInterface
		public final void call(final String request) {
			Logger.instance.log(TextViewDialog.class.getSimpleName(), "requestFromHtmlView " + request);

			if (request.startsWith("http://") || request.startsWith("https://")) {
				MainThreadHandler.init();
				MainThreadHandler.handler.post(new Runnable() {
					@Override
					public void run() {
						ShareAuthDialog dlg = new ShareAuthDialog(TextViewDialog.this.getContext(),request, new ShareCallbacks.Listener() {
							
							@Override
							public void onAuthorized() {
								runJavaScript("TextViewAPI.processExternalAuth()");
							}
							
							@Override
							public void onError() {
								runJavaScript("TextViewAPI.processExternalAuth()");
							}
							
							@Override
							public void onCancelled() {
								runJavaScript("TextViewAPI.processExternalAuth()");
							}
						});
						
						dlg.content = dlg.new Content();					
						dlg.show();		
					}
				});
				return;
			}

			final Hashtable<String, String> params = LocalHttpServer.parseQueryParams(request);
			// Removing cmd leaves params holding only the command's arguments.
			String cmd = params.remove("cmd");
			
			// The page is ready to display: drop the progress dialog, show the dialog if hidden,
			// and make the WebView visible 250 ms later.
			if (cmd.equalsIgnoreCase("modalSet")) {
				MainThreadHandler.init();
				MainThreadHandler.handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null && !activity.isFinishing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						
						if (!isShowing() && !activity.isFinishing())
							show();
						
						if (webView.getVisibility() != View.VISIBLE) {
							
							MainThreadHandler.init();
	    					MainThreadHandler.handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									webView.setVisibility(View.VISIBLE);
								}
							}, 250);
						}
					}
				});
			}
			else if (cmd.equalsIgnoreCase("modalReset")) {
				if (!activity.isFinishing()) {
					MainThreadHandler.init();
					MainThreadHandler.handler.post(new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					});
				}
			} else if (cmd.equalsIgnoreCase("init")) {
				StringBuilder sb = new StringBuilder();
				String applyCss = PressReaderApp.App.getString(R.string.smart_flow_custom_css);
				sb.append(String.format(
						"{systemName:'%s', deviceModel:'%s', deviceType:'%s', deviceName:'%s', osVer:'%s', manufacturer:'%s', debug:'%s', applycss:'%s', uiLanguage:'%s' }",
						"Android", Build.MODEL, (DisplayUtils.screenSize > 3) ? "Tablet" : "Phone", Build.DISPLAY, Build.VERSION.RELEASE, Build.MANUFACTURER, 0, applyCss, Language.toUiLanguage(Locale.getDefault().getLanguage())));
				
				runJavaScript(String.format("TextViewAPI.Init(%s)",sb.toString()));
				
				runJavaScript(String.format("TextViewAPI.SetUrlsProvider({serviceUrl:'%s'})", ResourceUrl.serviceUrls.getServiceUrl(service)));
				
				// IsDeviceAccount is 0 only for a set, non-public service; a null service counts
				// as 1.
				String isDeviceAccount = (service != null && !service.isPublic()) ? "0" : "1";
				// SFisDisabled is 0 only when the subscription is restricted and the issue is set,
				// unpaid and not preview-only; in every other case it is 1.
				boolean isPressReaderAllowed = PressReaderApp.App.getSubscriptionStatus().isRestricted() && issue != null && !issue.isPaid() && !issue.isPreviewOnly();
				runJavaScript(String.format(
						"TextViewAPI.Parameters({ IsDeviceAccount:%s, noEventStream:%s, SFisDisabled:%s, enableOpinions:%s, allowDeviceAccountSharing: %s})",
						isDeviceAccount, "1", isPressReaderAllowed ? "0" : "1", PressReaderApp.App.account().opinionsEnabled ? "1" : "0",
								(service != null && PressReaderApp.App.getSubscriptionStatus().isLinked(service.serviceId)) ? "1" : "0"
						));
				
				runJavaScript("TextViewAPI.contextMenuOverride('share')");
				
				for (SocialAuthProvider next : PressReaderApp.App.getSocialAuthManager().getProviders())
				{
					runJavaScript(String.format("TextViewAPI.registerExternalAuthentication('%s')", next.getId()));
				}
			} else if (cmd.equalsIgnoreCase("ready")) {
				// On ready, issue and action flags are sent only when an issue exists. The
				// online-state update that follows sets pageLoaded, which lets the waiting show*
				// retries proceed.
				if (issue != null)
					sendActionsConfig(actionsConfig);
				
				updateOnlineState(false);			
			} else if (cmd.equalsIgnoreCase("updateOnlineState")) {
				// Forced refresh: force is passed through to the ticket and preload lookups.
				updateOnlineState(true);
			}
			else if (cmd.equalsIgnoreCase("copy")) {
				if(listener != null) {
					MainThreadHandler.init();
					MainThreadHandler.handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onCopyRequested();
						}
					});
				}
			} 
			else if (cmd.equalsIgnoreCase("share") || cmd.startsWith("share.")) {
				
				// A cmd such as share.<type> yields a parsed ShareType, while plain share passes
				// null. The article is looked up only when artid is non-blank and the issue has an
				// index, and page must parse as an integer.
				ShareType type = cmd.startsWith("share.") ? ShareType.tryParse(cmd.replace("share.", "")) : null;
				String artId = params.get("artid");				
				Article article = !StringUtils.isBlank(artId) && issue != null && issue.index != null ? issue.index.getArticle(artId) : null;
				ShareLauncher.launch(activity, service, type, article, params.get("issueid"), Integer.valueOf(params.get("page")).intValue());
			} else if (cmd.equalsIgnoreCase("listen")) {
				if(listener != null) {
					MainThreadHandler.init();
					MainThreadHandler.handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onListenRequested();
						}
					});
				}
			} 
			else if (cmd.equalsIgnoreCase("print")) {
				// printing is not handled
			} else if (cmd.equalsIgnoreCase("textview")) {
				if(listener != null) {
					MainThreadHandler.init();
					MainThreadHandler.handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onTextViewRequested();
						}
					});
				}
			} else if (cmd.equalsIgnoreCase("pageview")) {
				// If issueid names a different issue, the reader opens when that issue is in the
				// library; otherwise the issue screen opens with the date as yyyy-MM-dd. A
				// matching or empty issueid, or neither id present, falls through to
				// onTextViewRequested.
				if (params.containsKey("artid") || params.containsKey("issueid")) {
					String artid = params.get("artid");					
					String id = params.get("issueid");
					String page = params.get("page");
						
					if(!TextUtils.isEmpty(id)) {
						if (issue == null || !issue.getIssueId().equals(id)) {
							LibraryIssue libraryIssue = PressReaderApp.App.getMyLibrary().getIssue(id);
							if(libraryIssue != null) {
								
								Intent intent = PressReaderApp.App.getIntents().createReaderIntent();
								intent.putExtra("issue_id", libraryIssue.getIssueId());
								intent.putExtra("article_id", artid);
								intent.putExtra("page_number", page);
								
								activity.startActivity(intent);
	
								return;
							}
							
							// Requires an id of at least four characters, whose prefix selects the
							// issue screen.
							final String cid = id.substring(0, 4);
							Intent newOrderIntent = PressReaderApp.App.getIntents().getIssueIntent(cid);
							Date date = LibraryIssue.parseDate(id);
							if (date != null)
							{
								String paperDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
								newOrderIntent.putExtra("new_order_date", paperDate);
							}
							
							activity.startActivity(newOrderIntent);
							return;
						}
					}
				}
				if(listener != null) {
					MainThreadHandler.init();
					MainThreadHandler.handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onTextViewRequested();
						}
					});
				}
			} else if (cmd.equalsIgnoreCase("showCatalog")) {
				MainThreadHandler.init();
				MainThreadHandler.handler.post(new Runnable() {
					
					@Override
					public void run() {
						Intent catalogIntent = PressReaderApp.App.getIntents().getPublicationsIntent();
						activity.startActivity(catalogIntent);
					}
				});
			} else if (cmd.equalsIgnoreCase("startSearch")) {
				// Asks the page for the data waiting under tokens and routes it back through
				// jwindow.getResults; a missing tokens value is sent as the string null.
				runJavaScript("jwindow.getResults('startSearch', TextViewAPI.getWaitingData("+ jsString(params.get("tokens")) +"))");
			} else if (cmd.equalsIgnoreCase("bookmarked")) {
				if(params.containsKey("artid") && listener != null) {
					MainThreadHandler.init();

					MainThreadHandler.handler.post(new Runnable() {
						@Override
						public void run() {
							// bookmarkId is passed only when action is added; any other action
							// passes null.
							listener.onBookmarkAdded("added".equals(params.get("action")) ? params.get("bookmarkId") : null);
						}
					});
				}
			} else if (cmd.equals("signIn")) {
				// Request code 2008 is what onActivityResult checks before telling the page that
				// sign-in was cancelled.
				activity.startActivityForResult(PressReaderApp.App.getIntents().createSignInIntent(false, null), 2008);
			} else if (cmd.equals("showUserProfileView")) {
				runJavaScript("jwindow.getResults('showUserProfileView', TextViewAPI.getWaitingData("+ jsString(params.get("tokens")) +"))");
			} else if (cmd.equals("hotzonestatuschanged")) {
				// The hotzone reloads only when the page's status number differs from the local
				// status ordinal.
				if (PressReaderApp.App.getHotzone().status.ordinal() != Integer.valueOf(params.get("status")).intValue())
					PressReaderApp.App.getHotzone().reload();
			} else if (cmd.equals("articleCommentsCountUpdate")) {
				if(listener != null) {
					MainThreadHandler.init();
					MainThreadHandler.handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onCommentCountChanged(params.get("artid"), Integer.valueOf(params.get("count")).intValue());
						}
					});
				}
			} else if (cmd.equals("opinionAdded")) {
				if(listener != null) {
					MainThreadHandler.init();
					MainThreadHandler.handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onOpinionAdded(params.get("webName"));
						}
					});
				}
			} else if (cmd.equals("showOpinionView")) {
				runJavaScript("jwindow.getResults('showOpinionView', TextViewAPI.getWaitingData("+ jsString(params.get("tokens")) +"))");
			} else if (cmd.equals("externalAuthentication")) {
				// The manager is kept for onActivityResult. The provider's answer returns to the
				// page as processExternalAuth, with no argument on failure.
				String provider = params.get("provider");
				externalAuthHandler = PressReaderApp.App.getSocialAuthManager();
				SocialAuthProvider p = externalAuthHandler.getProvider(provider);
				
				p.share(activity, service, new SocialAuthProvider.AuthCallback() {
					
					@Override
					public void onSuccess(String response) {
						runJavaScript("TextViewAPI.processExternalAuth("+jsString(response)+")");
					}
					
					@Override
					public void onFailure() {
						runJavaScript("TextViewAPI.processExternalAuth()");
					}
				});
			}
		}
		
		/**
		 * Turns any value into a quoted, escaped JavaScript string literal; for example, a"b
		 * becomes "a\"b", and null becomes "null".
		 */
		private String jsString(String value) {
			return JSONObject.quote(String.valueOf(value));
		}
		
		@JavascriptInterface
		public final void share(String type, String data) {
			try {
				ShareType shareType = ShareType.tryParse(type);
				ShareLauncher.launch(activity, service, shareType, data);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		@JavascriptInterface
		public final void getResults(final String action, final String data) {
			if (listener != null) {
				MainThreadHandler.init();
				MainThreadHandler.handler.post(new Runnable() {
					@Override
					public void run() {
						if ("startSearch".equals(action))
						{
							try {
								// Parses into the query stored by showAdvSearch; after a parse
								// error the query is still reported as it stands.
								lastSearch.parse(new JSONObject(data));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							listener.onSearchResult(lastSearch);
							if (searchLayout != null)
								searchLayout.setQuery(lastSearch.getText(), false);
						}
						else if ("showUserProfileView".equals(action))
						{
							try {
								SearchQuery query = new SearchQuery();
								query.parse(new JSONObject(data));
								listener.onUserProfileRequested(query);
							} catch (JSONException e) {
								e.printStackTrace();
							}	
						}
						else if ("showOpinionView".equals(action))
						{
							try {
								JSONObject json = new JSONObject(data);
								// The opinion field goes out through the same callback as the
								// opinionAdded command.
								listener.onOpinionAdded(json.getString("opinion"));
							} catch (JSONException e) {
								e.printStackTrace();
							}	
						}
					}
				});
			}
		}
	}
	
	/**
	 * Lets the owner resend actionsConfig after changing its public flags.
	 */
	public final void applyActionsConfig()
	{
		sendActionsConfig(actionsConfig);
	}
	
	private void sendActionsConfig(ActionsConfig actionsConfig)
	{
		if (issue != null)
		{
			try {
				JSONObject issueJson = new JSONObject();
				issueJson.putOpt("id", issue.getIssueId());
				issueJson.putOpt("mid", issue.getMid());
				issueJson.putOpt("isRadioAvailable", issue.hasAudio() ? 1 :0);
				if (issue.index != null)
				{
					issueJson.putOpt("language", issue.index.language);
					issueJson.putOpt("smartVersion", issue.layoutVersion);
				}
				issueJson.putOpt("title", issue.getTitle());
				
				runJavaScript(String.format("TextViewAPI.InitIssue(%s)", issueJson.toString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			runJavaScript(actionsConfig.toString());
		}
		else
			runJavaScript("TextViewAPI.ActionsConfig({})");
	}
	
	/**
	 * Returns early if a progress dialog is already up. Cancelling it dismisses this dialog too,
	 * which stops the pending retries.
	 */
	private void showProgressDialog() {
		if (progressDialog != null)
			return;
		
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(PressReaderApp.App.getResources().getString(R.string.dlg_processing));
		progressDialog.show();
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dismiss();
			}
		});
	}
	
	/**
	 * When online and signed in, fetches the ticket and preload on the task queue and sends online
	 * with them, or offline when the ticket is empty or fetching throws. Otherwise it sends
	 * offline at once. Either way pageLoaded becomes true, unless the activity is finishing when
	 * the task runs.
	 */
	private void updateOnlineState(final boolean force) {
		if (NetworkMonitor.isOnline() && PressReaderApp.App.account().signedIn) {
			
			PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("SmartPopupWindow updateNetworkState") {
				
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						try {
							String ticket = LocalResourceChecker.getTicket(force, service);
							JsonElement preload = LocalResourceChecker.getPreload(force, service);
							if (!TextUtils.isEmpty(ticket)) {
								final JSONObject obj = new JSONObject();
								try {
									obj.putOpt("state", "online");
									obj.putOpt("ticket", ticket);
									if(preload != null)
										obj.putOpt("preload", preload);
									runJavaScript(String.format("TextViewAPI.SetOnlineState(%s)", obj.toString()));
								} catch (JSONException e) {
									e.printStackTrace();
								} 
							} 
							else
								runJavaScript("TextViewAPI.SetOnlineState({ state:'offline'})");
						}
						catch (Throwable t) {
							runJavaScript("TextViewAPI.SetOnlineState({ state:'offline'})");
							// Rethrown after reporting offline; the finally block still marks the
							// page loaded.
							throw new RuntimeException(t);
						}
						finally {
							pageLoaded = true;
						}
					}
				}
			});
		}
		else {
			runJavaScript("TextViewAPI.SetOnlineState({state:'offline'})");
			pageLoaded = true;
		}
		
	}
	
	/**
	 * The finishing check happens now, and again 500 ms later inside runJavaScript.
	 */
	public final void runJavaScriptLater(final String script) {
		if (!activity.isFinishing()) {
			MainThreadHandler.init();
			MainThreadHandler.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					runJavaScript(script);
				}
			}, 500);
		}
	}

	/**
	 * Posts to the main thread because the WebView must be used there, while callers include the
	 * bridge and task-queue threads. Before KitKat the script is loaded as a javascript: URL; from
	 * KitKat on, evaluateJavascript runs it with no result callback.
	 */
	final void runJavaScript(final String script) {
		if (!activity.isFinishing()) {
			Logger.instance.log(TextViewDialog.class.getSimpleName(), "runJavaScript:" + script);
			MainThreadHandler.init();
			MainThreadHandler.handler.post(new Runnable() {			
				@Override
				public void run() {					
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						webView.loadUrl(String.format("javascript:%s;", script));
					} else {
						webView.evaluateJavascript(script, null);
					}
				}
			});		
		}
	}

	@Override
	public final void onServicesChanged() {
		List<Service> services = ServiceRegistry.getServices();
		if (!services.contains(service))
			service = null;
		
		Service oldService = service;
		
		try {
			List<Service> online = PressReaderApp.App.getServiceCatalogs().getServices(false, false);
			
			if (online.contains(service)) return;
			
			Service defaultService = ServiceRegistry.getDefaultService();
			if (defaultService != null)
				service = defaultService;
			else { 
				services = new ArrayList<>(ServiceRegistry.getServices());
				if (services.size() == 1)
					service = services.get(0);
				else if (online.size() > 0)
					service = online.get(0);
			}
		}
		finally {
			if (oldService != service && service != null)
				updateOnlineState(false);
		}
	}
	
	/**
	 * The owner must forward its activity results here; they go to the external auth manager (once
	 * one exists) and the chrome client. A cancelled sign-in (request 2008) tells the page
	 * authCancelled.
	 */
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (externalAuthHandler != null)
			externalAuthHandler.onActivityResult(requestCode, resultCode, data);
		
		if (chromeClient != null)
			chromeClient.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 2008 && resultCode == Activity.RESULT_CANCELED)
			runJavaScript("TextViewAPI.authCancelled()");
	}
}
