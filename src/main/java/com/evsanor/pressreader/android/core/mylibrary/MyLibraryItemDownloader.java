/*
 * Downloads one library issue and reports its progress. activate fetches an activation response
 * over HTTP, stores issue fields on the item and fills one URL list per kind of content. update
 * then creates a DownloadTask for each part that is still missing: the first page, smart layout,
 * word index, thumbnails, and either zoom images or a PDF. It hands each task to the shared Tasks
 * queue. Each part is tracked by a bit in the item's status mask, an AtomicReference slot holding
 * its task, and volatile byte counters that getProgress turns into a percentage.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.Tasks.NamedTask;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.document.IssueDocument;
import com.evsanor.pressreader.android.core.model.PageInfo;
import com.evsanor.pressreader.android.core.document.expunge.ExpungesParser;
import com.evsanor.pressreader.android.core.document.files.DocumentFiles;
import com.evsanor.pressreader.android.core.ads.AdSettings;
import com.evsanor.pressreader.android.core.downloading.AdDownloader;
import com.evsanor.pressreader.android.core.downloading.DownloadTask;
import com.evsanor.pressreader.android.core.graphics.DrawableCache;
import com.evsanor.pressreader.android.core.mylibrary.store.MyLibraryStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ep.odyssey.PdfDocument;
import ep.odyssey.ReadingTracker;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Holds the download state for one LibraryIssue. Completion listeners run on download threads, so
 * they extract the file, set the part's status bit and clear its slot on success; on failure they
 * put the same task back on the queue.
 */
public final class MyLibraryItemDownloader {

	/**
	 * These lists are filled by the parser listeners that activate registers. activate parses only
	 * while downloadUrls is empty, so a non-empty downloadUrls is what marks the issue as already
	 * activated. The lists are never cleared in this class.
	 */
	final List<String> smartLayoutUrls = new ArrayList<String>();
	final List<String> thumbnailUrls = new ArrayList<String>();
	final List<String> zoomUrls = new ArrayList<String>();
	final List<String> downloadUrls = new ArrayList<String>();	
	final List<String> wordIndexUrls = new ArrayList<String>();
	
	/**
	 * A non-null slot means a task of that kind exists, either queued or retrying. update claims a
	 * slot with compareAndSet(null, task), so repeated update calls never create a second task for
	 * the same part. On success the listener sets the slot back to null. On failure it leaves the
	 * task in place so it can be queued again.
	 */
	public final AtomicReference<DownloadTask> firstPageTask = new AtomicReference<DownloadTask>();
	public final AtomicReference<DownloadTask> smartLayoutTask = new AtomicReference<DownloadTask>();
	public final AtomicReference<DownloadTask> thumbnailTask = new AtomicReference<DownloadTask>();
	public final AtomicReference<DownloadTask> zoomTask = new AtomicReference<DownloadTask>();	
	public final AtomicReference<DownloadTask> downloadTask = new AtomicReference<DownloadTask>();	
	public final AtomicReference<DownloadTask> wordIndexTask = new AtomicReference<DownloadTask>();
 
	/**
	 * Nothing in this class ever clears this slot, so rendering of the first PDF page starts at
	 * most once per instance.
	 */
	public final AtomicReference<NamedTask> firstPageRender = new AtomicReference<NamedTask>();

	/**
	 * This queue is shared with the tasks' own retry paths: listeners call enqueue on it, and
	 * removeTask takes tasks off it.
	 */
	final Tasks downloader;
	public LibraryIssue item;

	public MyLibraryItemDownloader(LibraryIssue item, Tasks downloader) {
		this.item = item;
		this.downloader = downloader;
	}

	
	/**
	 * Can be called repeatedly. A part is started only when its status bit is clear and its slot
	 * is empty, so a later call only fills in parts that are still missing. The first page is
	 * fetched regardless of pause state; every other part waits until the item is neither paused
	 * nor in first-page-only mode.
	 */
	public final void update() {

		// activate is synchronized and may do network I/O, so update blocks on it. Its result is
		// ignored here; if the URL lists are still empty, the enqueueX methods below fall back to
		// enqueueAllTasks.
		activate();//first make sure that we have the download urls
		
		if ((item.getStatus() & 4) == 0 && firstPageTask.get() == null) {
			// Without any cloud URLs for the item's service, no first-page task is created, and
			// the next update call tries again.
			final List<String> cloudUrls = LocalResourceChecker.getCloudUrls(ServiceRegistry.get(item.getServiceName()));
			if (cloudUrls != null && cloudUrls.size() != 0) {
				// The width is taken from the library widget's dimension resource, converted
				// through DrawableCache.Sizes, so the first page is fetched at the size the widget
				// shows.
				final int thumbnailWidth = DrawableCache.Sizes.fromPixels(PressReaderApp.App.getResources().getDimensionPixelSize(
						R.dimen.widget_mylibrary_width));

				final List<String> pageUrls = new ArrayList<String>(cloudUrls);
				// The same query string is appended to every cloud base URL. The task then has one
				// alternative address per cloud host, all asking for page 1 of this cid, date and
				// version at that width.
				String query = String.format(Locale.US, "?cid=%s&page=1&date=%s&v=%d&width=%d", item.getCid(),
						item.getIssueDate(), item.getVersion(), thumbnailWidth);
				// The expunge version is sent only when it is set and not "0".
				if (!TextUtils.isEmpty(item.expungeVersion) && !"0".equals(item.expungeVersion)) {
					query += "&ver=" + item.expungeVersion;
				}
				for (int i = 0; i < pageUrls.size(); i++) {
					pageUrls.set(i, pageUrls.get(i) + query);
				}

				final DownloadTask task = new DownloadTask(10, pageUrls, item
						.getFirstPageFile()).setCompletionListener(
							new DownloadTask.CompletionListener() {
								@Override
								public void onComplete(boolean success) {
									// Ads are fetched before status bit 4 is set. Any exception
									// from the ad download is only printed, so an ad failure never
									// stops the first page from being marked as done.
									if (success) {
										if (item.adSettings != null) {
											try {
												AdDownloader.getInstance().downloadAds(item);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

										item.status.set(item.getStatus() | 4);
										// firstPageOnly is cleared after onFirstPageDownloaded
										// runs. Once it is false, the next update call goes on to
										// the remaining parts.
										if (item.firstPageOnly) {
											item.onFirstPageDownloaded();
											item.firstPageOnly = false;
										}
										item.notifyStatusChanged();
										item.setProgress(getProgress(), true);
										firstPageTask.set(null);
									} else {
										// A failed first-page download queues the same task object
										// again unless it was cancelled. This class sets no limit
										// on the number of retries.
										final DownloadTask task = firstPageTask.get();
										if(task != null && !task.cancelled.get()){
											downloader.enqueue(task);
										}
									}
								}
							});
				if (firstPageTask.compareAndSet(null, task)) {
					downloader.enqueue(task);
				}
			}
		}

		// Everything below depends on the item being unpaused and not restricted to its first
		// page.
		if (!item.isPaused() && !item.firstPageOnly) {
			
			// Smart layout is tracked by bit 8 and is only downloaded when the item has
			// smartLayoutEnabled.
			if((item.getStatus() & 8) == 0 && item.smartLayoutEnabled){
				if (smartLayoutUrls.size() > 0) {
					if (smartLayoutTask.get() == null) {
						final File file = item.getSmartLayoutFile();
						final DownloadTask task = new DownloadTask(10, smartLayoutUrls, file)
								.setProgressListener(new DownloadTask.ProgressListener() {									
									@Override
									public void onProgress(long downloaded, long total) {
										// The counters are written on the download thread and read
										// by getProgress on whatever thread calls it. They are
										// volatile for that reason.
										smartLayoutDownloaded = downloaded;
										smartLayoutTotal = total;
										item.setProgress(getProgress(), false);
									}
								}).setCompletionListener(new DownloadTask.CompletionListener() {									
									@Override
									public void onComplete(boolean result) {
										if(result){
											// Search indexing is started only after extraction
											// succeeds, because IssueDocument.load reads the
											// extracted layout. The return skips the retry code
											// below.
											if(item.extract(file)){
												item.status.set(item.getStatus() | 8);												
												item.notifyStatusChanged();
												item.setProgress(getProgress(), true);
												smartLayoutTask.set(null);
												
												//immediate run search indexing
												final NamedTask searchRunnable = new NamedTask("MylibraryItemDownloader searchRunnable") {										
													@Override
													public void run() {
														final IssueDocument document = IssueDocument.load(item);
														try {
															// Holds ids already covered. For each new article,
															// the ids of all its parts are recorded, so a later
															// part of the same story on another page is not
															// indexed again. For example, if article A on page 1
															// has parts A and B, then B on page 3 is skipped.
															final List<Object> indexedIds = new ArrayList<Object>();
															for (PageInfo page : document.getPages()) {
																if (page != null && page.articles != null && !page.articles.isEmpty()) {
																	for (Article article : page.articles) {
																		if (article != null && !indexedIds.contains(article.getId())) {
																			for (Article related : article.getParts(true)) {
																				if (!indexedIds.contains(related.getId())) {
																					indexedIds.add(related.getId());
																				}
																			}
																			PressReaderApp.App.getSearchIndex().addArticle(article);
																		}
																	}
																}
															}
															// Bit 0x400 is set only after every article has been
															// added. An exception during indexing leaves it
															// clear.
															item.status.set(item.getStatus() | 0x400);
															item.notifyStatusChanged();
															item.setProgress(getProgress(), true);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												};
												PressReaderApp.App.getTaskQueue().execute(searchRunnable);
												return;
											}
											// If extraction fails, the broken archive is deleted
											// and its byte count reset. Control then falls through
											// to queue the same task again.
											file.delete();
											smartLayoutDownloaded = 0;
										}
										final DownloadTask task = smartLayoutTask.get();
										if(task != null && !task.cancelled.get()){
											downloader.enqueue(task);
										}	
									}
								});
						// The inner size check repeats the outer one, so here the task is always
						// queued directly.
						if (smartLayoutTask.compareAndSet(null, task)) {
							if (smartLayoutUrls.size() > 0) {
								downloader.enqueue(task);
							} else {
								enqueueSmartLayout();
							}
						}
					}
				} else {					
					// With no smart layout URLs, a zip holding a single empty "LOG" entry is
					// written, if no file exists yet. Bit 8 is then marked done, so the issue does
					// not wait for a layout it cannot fetch, and getProgress sees a real file
					// length.
					File file = item.getSmartLayoutFile();
					if(!file.exists()){
						try {
							final OutputStream out = new FileOutputStream(file);
							final ZipOutputStream zout = new ZipOutputStream(out);
							zout.putNextEntry(new ZipEntry("LOG"));
							zout.closeEntry();
							zout.flush();
			    			zout.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					item.status.set(item.getStatus() | 8);			
					item.notifyStatusChanged();
				}
			}else{
				// Runs when bit 8 is already set or smart layout is disabled. It marks indexing
				// (0x400) as done, and it does so on every update call that reaches this point.
				item.status.set(item.getStatus() | 0x400);
				item.notifyStatusChanged();	
				item.setProgress(getProgress(), true);			
			}

			// The word index (bit 0x200) is also fetched only when smart layout is enabled.
			if ((item.getStatus() & 0x200) == 0 && item.smartLayoutEnabled) {
				
				if (wordIndexUrls.size() > 0) {
					if (wordIndexTask.get() == null) {
						final File file = item.getWordIndexFile();
						final DownloadTask task = new DownloadTask(5, wordIndexUrls, file)
								.setProgressListener(new DownloadTask.ProgressListener() {
									@Override
									public void onProgress(long downloaded, long total) {
										wordIndexDownloaded = downloaded;
										wordIndexTotal = total;
										item.setProgress(getProgress(), false);

									}
								}).setCompletionListener(new DownloadTask.CompletionListener() {									
									@Override
									public void onComplete(boolean result) {
										if(result){
											wordIndexTask.get();
											if (item.extract(file)) {
												item.status.set(item.getStatus() | 0x200);
												item.notifyStatusChanged();
												wordIndexTask.set(null);
												return;
											}
											// Extraction failed: the downloaded file is probably broken,
											// so delete it and download it again
											file.delete();
											wordIndexDownloaded = 0;
											// Unlike the other parts, the word index pushes a
											// final progress update after it resets its counter.
											item.setProgress(getProgress(), true);
										}	

										final DownloadTask task = wordIndexTask.get();
										if(task != null && !task.cancelled.get()){
											downloader.enqueue(task);
										}
									}
								});
						if (wordIndexTask.compareAndSet(null, task)) {
							if (wordIndexUrls.size() > 0) {
								downloader.enqueue(task);
							} else {
								enqueueWordIndex();
							}
						}
					}
				} else {
					// With no word index URLs, the part is marked done without downloading
					// anything.
					item.status.set(item.getStatus() | 0x200);
					item.notifyStatusChanged();	
				}
			}

			
			// Thumbnails (bit 0x10) are fetched whether or not smart layout is enabled.
			if ((item.getStatus() & 0x10) == 0 && thumbnailTask.get() == null) {
				final File file = item.getThumbnailsFile();
				final DownloadTask task = new DownloadTask(5, thumbnailUrls, file)
						.setProgressListener(new DownloadTask.ProgressListener() {
							@Override
							public void onProgress(long downloaded, long total) {
								thumbnailDownloaded = downloaded;
								thumbnailTotal = total;
								item.setProgress(getProgress(), false);
							}
						}).setCompletionListener(new DownloadTask.CompletionListener() {									
							@Override
							public void onComplete(boolean result) {
								if(result){
									if (item.extract(file)) {
										item.status.set(item.getStatus() | 0x10);
										item.notifyStatusChanged();
										item.setProgress(getProgress(), true);
										thumbnailTask.set(null);
										return;
									}
									// Extraction failed: the downloaded file is probably broken,
									// so delete it and download it again
									file.delete();
									thumbnailDownloaded = 0;
								}
								
								final DownloadTask task = thumbnailTask.get();
								// A failed thumbnail download is re-queued while the task stays in
								// its slot, unless it was cancelled.
								if(task != null && !task.cancelled.get()){
									downloader.enqueue(task);
								}								
							}
						});
				// If the thumbnail list is still empty, the task stays in its slot while
				// enqueueThumbnails starts a new activation. The task is queued once URLs arrive.
				if (thumbnailTask.compareAndSet(null, task)) {
					if (thumbnailUrls.size() > 0) {
						downloader.enqueue(task);
					} else {
						enqueueThumbnails();
					}
				}
			}

			// In PDF mode the PDF file (bit 0x80) is downloaded instead of the zoom archive (bit
			// 0x20). Only one of the two is ever started, and getProgress weighs whichever is
			// active.
			if(PressReaderApp.isPdfMode()){
				if ((item.getStatus() & 0x80) == 0 && downloadTask.get() == null) {
					final File file = item.getPdfFile();
					final DownloadTask task = new DownloadTask(5, downloadUrls, file)
							.setProgressListener(new DownloadTask.ProgressListener() {									
								@Override
								public void onProgress(long downloaded, long total) {
									downloadDownloaded = downloaded;
									downloadTotal = total;
									item.setProgress(getProgress(), false);
								}
							}).setCompletionListener(new DownloadTask.CompletionListener() {									
								@Override
								public void onComplete(boolean result) {
									if(result){
										// The PDF is used as it is, with no extraction, so a
										// successful download alone sets the bit and starts
										// pre-rendering page 1.
										item.status.set(item.getStatus() | 0x80);
										item.notifyStatusChanged();
										item.setProgress(getProgress(), true);
										downloadTask.set(null);
										
										//pre-render the first pdf page
										generateFirstPage();										
										return;
									}						 							
									
									final DownloadTask task = downloadTask.get();
									if(task != null && !task.cancelled.get()){
										downloader.enqueue(task);
									}
								}
							});
					if (downloadTask.compareAndSet(null, task)) {
						if (downloadUrls.size() > 0) {
							downloader.enqueue(task);
						} else {
							enqueueDownloads();
						}
					}
				}
			}else{
				// The zoom archive is handled like the thumbnails: it is extracted on success, and
				// a failed extraction deletes the file and retries.
				if ((item.getStatus() & 0x20) == 0 && zoomTask.get() == null) {
					final File file = item.getZoomFile();
					final DownloadTask task = new DownloadTask(1, zoomUrls, file)
							.setProgressListener(new DownloadTask.ProgressListener() {									
								@Override
								public void onProgress(long downloaded, long total) {
									zoomDownloaded = downloaded;
									zoomTotal = total;
									item.setProgress(getProgress(), false);
								}
							}).setCompletionListener(new DownloadTask.CompletionListener() {									
								@Override
								public void onComplete(boolean result) {
									if(result){
										if (item.extract(file)) {
											item.status.set(item.getStatus() | 0x20);
											item.notifyStatusChanged();
											zoomTask.set(null);
											return;
										}
										// Extraction failed: the downloaded file is probably broken,
										// so delete it and download it again
										file.delete();
										zoomDownloaded = 0;
									}
									
									final DownloadTask task = zoomTask.get();
									if(task != null && !task.cancelled.get()){
										downloader.enqueue(task);
									}
								}
							});
					if (zoomTask.compareAndSet(null, task)) {
						if (zoomUrls.size() > 0) {
							downloader.enqueue(task);
						} else {
							enqueueZoom();
						}
					}
				}

				
			}
		}
	}
	
	/**
	 * Only takes the task off the shared queue. The matching slot is left as it is, so update will
	 * not create a replacement while the slot still holds this task.
	 */
	public final void removeTask(DownloadTask task) {
		if(task != null){
			downloader.remove(task);	
		}
	}
		
	/**
	 * Used when a slot already holds a task whose URL list was empty. If activation has since
	 * filled the list, the list is set on the existing task and the task is queued. Otherwise a
	 * new activation round is started.
	 */
	final void enqueueSmartLayout() {				
		final DownloadTask task = smartLayoutTask.get();
		if (task != null) {
			if (smartLayoutUrls.size() > 0) {
				downloader.enqueue(task.setUrls(smartLayoutUrls));
			} else {				
				enqueueAllTasks();
			}
		}
	}
	
	final void enqueueThumbnails() {		
		final DownloadTask task = thumbnailTask.get();		
		if (task != null) {
			if (thumbnailUrls.size() > 0) {
				downloader.enqueue(task.setUrls(thumbnailUrls));
			} else {				
				enqueueAllTasks();
			}
		}
	}

	final void enqueueZoom() {				
		final DownloadTask task = zoomTask.get();
		if (task != null) {
			if (zoomUrls.size() > 0) {
				downloader.enqueue(task.setUrls(zoomUrls));
			} else {				
				enqueueAllTasks();
			}	
		}
	}	
	
	final void enqueueWordIndex() {				
		final DownloadTask task = wordIndexTask.get();
		if (task != null) {
			if (wordIndexUrls.size() > 0) {
				downloader.enqueue(task.setUrls(wordIndexUrls));
			} else {				
				enqueueAllTasks();
			}	
		}
	}	
	
	final void enqueueDownloads() {				
		final DownloadTask task = downloadTask.get();		
		if (task != null) {
			if (downloadUrls.size() > 0) {
				downloader.enqueue(task.setUrls(downloadUrls));
			} else {				
				enqueueAllTasks();
			}			
		}
	}	

	/**
	 * activate runs on the io scheduler and its result is delivered on the computation scheduler.
	 * Only a true result re-feeds the tasks. Each enqueueX call does nothing for an empty slot, so
	 * only parts that are still waiting get queued.
	 */
	private void enqueueAllTasks()
	{
		//Re-run the activation in the background, then enqueue all tasks again
		Observable.create(new Observable.OnSubscribe() {					

			@Override
			public void call(final Object t) {
				final Subscriber subscriber = (Subscriber)t;
				// activate's boolean result is boxed and sent through onNext; the subscriber below
				// casts it back to Boolean.
				subscriber.onNext(activate());
				subscriber.onCompleted();					
			}
		})
		.subscribeOn(Schedulers.io())
		.observeOn(Schedulers.computation())
		.subscribe(new Action1<Object>() {
			@Override
			public void call(final Object t) {
				final Boolean resultSucess = (Boolean)t;
				if(resultSucess){
					enqueueSmartLayout();
					enqueueWordIndex();
					enqueueThumbnails();
					enqueueDownloads();
					enqueueZoom();
				}
			}
		});
	}
	
	/**
	 * Byte counts reported by each task's progress listener. They are reset to zero when an
	 * extraction fails, and getProgress reads them from other threads.
	 */
	volatile long zoomTotal, thumbnailTotal, downloadTotal, wordIndexTotal, smartLayoutTotal;
	volatile long zoomDownloaded, thumbnailDownloaded, downloadDownloaded, wordIndexDownloaded, smartLayoutDownloaded;

	/**
	 * Synchronized, so update and the background re-activation never parse into the shared URL
	 * lists at the same time. Offline, or when there are no activation URLs or the issue is
	 * already activated, it returns whether download URLs are known. After a parse it returns
	 * false if the fetch or parse threw, and true otherwise.
	 */
	final synchronized boolean activate() {
		if (NetworkMonitor.isOnline()) {
			if (!item.activationUrls.isEmpty() && downloadUrls.isEmpty()) {
				// One activation URL is picked at random on each call, so a later retry may use a
				// different one.
				final String url = item.activationUrls.get(new Random().nextInt(item.activationUrls.size()));
				// Builds an android.sax element tree. Each listener fires when its element's text
				// ends during the single parse below.
				RootElement root = new RootElement("http://tempuri.org/", "ActivationResponse");
				root.getChild("http://tempuri.org/", "Certificate").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						item.certificate = body;
					}
				});
				root.getChild("http://tempuri.org/", "Issue").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						item.issue = body;
					}
				});
				root.getChild("http://tempuri.org/", "EncryptionType").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						item.encryptionType = Integer.valueOf(body);
					}
				});
				root.getChild("http://tempuri.org/", "ExpirationDate").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						try {
							// A bad date is only printed, and expirationDate keeps its earlier
							// value.
							item.expirationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(body);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				});
				root.getChild("http://tempuri.org/", "LayoutVersion").setEndTextElementListener(new EndTextElementListener() {
					private final boolean checkChanged = false;
					@Override
					public void end(String body) {
						final int oldVersion = item.layoutVersion;
						item.layoutVersion = Integer.parseInt(body);
						if (checkChanged && oldVersion != item.layoutVersion) {
							// layout has changed: reset the "smart layout" and "word index" steps
							item.status.set(item.getStatus() 
									& ~8 
									& ~1 
									& ~0x200 
								);
							
							// Remove files from smart layout and word index  
							final File smartlayoutZipFile = item.getSmartLayoutFile();
							if (smartlayoutZipFile.exists()) {
								smartlayoutZipFile.delete();
							}
							final File wordindexZipFile = item.getWordIndexFile();
							if(wordindexZipFile.exists()){
								wordindexZipFile.delete();
							}
			
							PressReaderApp.App.getSearchIndex().removeIssue(item);
						}
					}
				});
				// The expunge value is collected in a holder and stored only after the parse.
				// ExpungeID always overwrites it. ExpungeVersion fills it only while it is empty.
				// If ID comes first, the version is ignored; if the version comes first, the ID
				// replaces it. Either way, ExpungeID wins.
				final Holder<String> holder = new Holder<String>();
				root.getChild("http://tempuri.org/", "ExpungeVersion").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						if (TextUtils.isEmpty(holder.value)) {
							holder.value = body;
						}
					}
				});
				root.getChild("http://tempuri.org/", "ExpungeID").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						holder.value = body;
					}
				});
				root.getChild("http://tempuri.org/", "DocumentInfo").getChild("http://tempuri.org/", "IsRightToLeft").setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						// Only the exact text "true" turns on right-to-left.
						item.rightToLeft = "true".equals(body);
					}
				});
				root.getChild("http://tempuri.org/", "DownloadUrls").getChild("http://tempuri.org/", "Url").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						// URLs are appended in document order. The lists are not cleared first, so
						// they rely on activate parsing only while downloadUrls is empty.
						downloadUrls.add(body);
					}
				});
				root.getChild("http://tempuri.org/", "WordIndexUrls").getChild("http://tempuri.org/", "Url").setEndTextElementListener(new EndTextElementListener() {	
					@Override
					public void end(String body) {
						wordIndexUrls.add(body);
					}
				});
				root.getChild("http://tempuri.org/", "SmartLayoutUrls").getChild("http://tempuri.org/", "Url").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						smartLayoutUrls.add(body);
					}
				});
				root.getChild("http://tempuri.org/", "ThumbnailUrlsByWidth").getChild("http://tempuri.org/", "Url").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						thumbnailUrls.add(body);
					}
				});
				root.getChild("http://tempuri.org/", "ZoomUrls").getChild("http://tempuri.org/", "Url").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						zoomUrls.add(body);
					}
				});

				// Page info is collected only while bit 0x40 is clear, so a repeat activation does
				// not rebuild the page list.
				PageInfo.PageList pagesinfo = null;
				if ((item.getStatus() & 0x40) == 0) {
					pagesinfo = IssueDocument.parsePages(item, "http://tempuri.org/", root.getChild("http://tempuri.org/", "DocumentInfo").getChild("http://tempuri.org/", "Pages"));
				}
				DocumentFiles.clear(item);
				// The parser instance is not kept. Only what its constructor attaches to the
				// element tree takes part in the parse.
				new ExpungesParser(item, "http://tempuri.org/", root.getChild("http://tempuri.org/", "DocumentInfo").getChild("http://tempuri.org/", "Expunges"));
				AdSettings.parse(item, "http://tempuri.org/", root.getChild("http://tempuri.org/", "Ads"));
				try {
					// AssertionError is an Error, not an Exception, so it needs its own catch.
					// Both cases report failure without saving the item.
					HttpRequestHelper.parse(url, root.getContentHandler());
				} 
				catch(AssertionError e) {
					e.printStackTrace();
					return false;
				}
				catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				// Stays null if the response had neither expunge element.
				item.expungeVersion = holder.value;

				// Bit 0x40 is set only when at least one page was parsed. An empty page list
				// leaves the bit clear, so pages are parsed again next time.
				if (pagesinfo != null) {
					final int length = pagesinfo.pages != null ? pagesinfo.pages.size() : 0;
					if (length > 0) {
						item.status.set(item.getStatus() | 0x40);
						item.notifyStatusChanged();
					}
				}

				// The item is saved only after a parse that did not throw, so certificate, URLs
				// and expunge version are saved together.
				MyLibraryStore.save(item);
			} else {
				return !downloadUrls.isEmpty();
			}
		} else {
			return !downloadUrls.isEmpty();
		}
		return true;
	}

	/**
	 * Has two modes. While any unfinished part has no known byte total, it uses fixed weights.
	 * Otherwise it uses real byte counts. The result is always between 0 and 100.
	 */
	final int getProgress() {

		long downloaded = 0; long total = 0;

		if (((item.getStatus() & 8) == 0 && smartLayoutTotal == 0)
				|| ((item.getStatus() & 0x200) == 0 && wordIndexTotal == 0)
				|| ((item.getStatus() & 0x10) == 0 && thumbnailTotal == 0) 
				|| (!PressReaderApp.isPdfMode() ? ( (item.getStatus() & 0x20) == 0 && zoomTotal == 0)
						: ((item.getStatus() & 0x80) == 0 && downloadTotal == 0))) {

			// The weights are 1 for smart layout, 3 for word index, 36 for thumbnails and 60 for
			// zoom or PDF, which sum to the total of 100. Each ratio is long division, so it is 0
			// or 1. For example, with smart layout, word index and thumbnails done and zoom not
			// started, the result is 1+3+36+0 = 40.
			downloaded += (item.getStatus() & 8) != 0 ? 1 : smartLayoutTotal != 0 ? smartLayoutDownloaded / smartLayoutTotal
					: 0;
			downloaded += (item.getStatus() & 0x200) != 0 ? 3 : wordIndexTotal != 0 ? wordIndexDownloaded / wordIndexTotal
					: 0;
			downloaded += (item.getStatus() & 0x10) != 0 ? 36 : (thumbnailTotal != 0 ? thumbnailDownloaded
					/ thumbnailTotal : 0) * 36;
			
			if (!PressReaderApp.isPdfMode()) {
				downloaded += (item.getStatus() & 0x20) != 0 ? 60 : (zoomTotal != 0 ? zoomDownloaded / zoomTotal : 0) * 60;
				total = 100;
			} else {
				downloaded += (item.getStatus() & 0x80) == 0 ? 60 * (downloadTotal != 0 ? downloadDownloaded
						/ downloadTotal : 0) : 60;
				total = 100;
			}
		} else {

			// A part that is already done counts its file size on disk on both sides of the ratio.
			// An unfinished part counts its live downloaded and total bytes.
			downloaded += (item.getStatus() & 8) != 0 ? item.getSmartLayoutFile().length()
					: smartLayoutDownloaded;
			downloaded += (item.getStatus() & 0x200) != 0 ? item.getWordIndexFile().length()
					: wordIndexDownloaded;
			downloaded += (item.getStatus() & 0x10) != 0 ? item.getThumbnailsFile().length()
					: thumbnailDownloaded;

			
			total += (item.getStatus() & 8) != 0 ? item.getSmartLayoutFile().length()
					: smartLayoutTotal;
			total += (item.getStatus() & 0x200) != 0 ? item.getWordIndexFile().length()
					: wordIndexTotal;
			total += (item.getStatus() & 0x10) != 0 ? item.getThumbnailsFile().length()
					: thumbnailTotal;
			
			if (!PressReaderApp.isPdfMode()) {
				downloaded += (item.getStatus() & 0x20) != 0 ? item.getZoomFile().length() : zoomDownloaded;
				total += (item.getStatus() & 0x20) != 0 ? item.getZoomFile().length() : zoomTotal;
			}else{
				downloaded += (item.getStatus() & 0x80) != 0 ? item.getPdfFile().length() : downloadDownloaded;
				total += (item.getStatus() & 0x80) != 0 ? item.getPdfFile().length() : downloadTotal;
			}
		}

		// downloaded is capped at total, and a zero total gives 0. For example, 500 of 2000 bytes
		// gives 100*500/2000 = 25.
		return (int) (total == 0 ? 0 : 100 * (downloaded > total ? total : downloaded) / total);
	}
	
	/**
	 * Renders page 1 of the downloaded PDF into PNG files under the item's pdfcache directory. It
	 * renders once at screen width and, on larger screens, once more at a zoom factor.
	 */
	private void generateFirstPage() {
	    if (firstPageRender.get() != null) {
	        return;//already started
	    }

	    final NamedTask firstPageRunnable = new NamedTask("Generate first page"){            
            @Override
            public void run() {   
                // The tracker owns the PdfDocument and is closed in the finally block, even when
                // the method returns early.
                final ReadingTracker rt = new ReadingTracker();
                rt.document = new PdfDocument(item, PressReaderApp.App.pdfLicense.getKey(), PressReaderApp.App.pdfLicense.owner , item.password);                                
                
                try {
                    final DisplayMetrics displayMetrics = new DisplayMetrics();
                    final WindowManager wm = (WindowManager) PressReaderApp.App.getSystemService(Context.WINDOW_SERVICE);
                    final Display display = wm.getDefaultDisplay();
                    display.getMetrics(displayMetrics);
                    
                    // An empty document, or a first page with no width or height, ends the task
                    // without rendering anything.
                    if (rt.document.getPageCount() <= 0) {
                        return;
                    }
                    final int pageNumber = 1;
                    
                    final int pageActualWidth = (int) rt.document.getPageWidth(pageNumber);
                    final int pageActualHeight = (int) rt.document.getPageHeight(pageNumber);
                    
                    if (pageActualWidth <= 0 || pageActualHeight <= 0) {
                        return;
                    }

                    // first generate with width = screen width
                    final int navBarOffs = DisplayUtils.getNavigationBarHeight();
                    // Uses the shorter screen side, counting the navigation bar in the height. For
                    // a 1080x1794 display with a 126-pixel bar, this is min(1920, 1080) = 1080.
                    final int pageTargetWidth = Math.min(navBarOffs + displayMetrics.heightPixels, displayMetrics.widthPixels);
                    
                    if (pageActualWidth <= 0) {
                        return;
                    }
                    // For example, a 612-point-wide page on that screen gets scale 1080/612 ≈
                    // 1.765, and the file is named "page-176".
                    final float scale = (float) pageTargetWidth / pageActualWidth;
                    // cached pages are keyed by the scale in percent
                    File outFile = new File(item.getCacheDir("/pdfcache/" + pageNumber), String.format(Locale.US,"page-%.0f", 100f * scale));
                    // An existing non-empty file is reused, so repeated calls do not render again.
                    if (!outFile.exists() || outFile.length() <= 0) {
                        final int renderWidth = (int) (rt.document.getPageWidth(pageNumber) * scale);
                        final float pageHeight = rt.document.getPageHeight(pageNumber);
                        try {
                            final Bitmap output = Bitmap.createBitmap(renderWidth, (int) (pageHeight * scale), Bitmap.Config.ARGB_8888);
                            final Canvas canvas = new Canvas(output);
                            canvas.drawColor(0xFFFFFFFF);
                            // A positive item background color gets full alpha added. Zero or
                            // negative values fall back to opaque white.
                            final int bkgColor = (item.getBackgroundColor() > 0) ? (0xFF000000 + item.getBackgroundColor()) : 0xFFFFFFFF;
                            final boolean success = rt.document.renderPageToBitmapWithBackground(output, pageNumber, scale, scale, bkgColor);
                            if (success) {
                                try {                                    
                                    outFile.getParentFile().mkdirs();                                            
                                    final FileOutputStream out = new FileOutputStream(outFile);
                                    output.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.close();
                                    output.recycle();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    
                    // now generate the bitmap for larger zooms if there is space for that
                    if (DisplayUtils.screenSize >= 3) {
                        // The zoom factor depends on the user's per-cid fit-width setting.
                        final float factor;
                        if(PressReaderApp.App.getUserSettings().isFitWidth(item.getCid())){
                            // In fit-width mode the factor is the longer screen side divided by
                            // the page width.
                            factor = 1f * Math.max(displayMetrics.heightPixels + navBarOffs, displayMetrics.widthPixels) / pageActualWidth;
                        }else{
                            // Outside full-screen mode, the toolbar, sections slider, status bar,
                            // navigation bar and 4 extra pixels are subtracted from the usable
                            // height. In full-screen mode, only pre-KitKat devices subtract the
                            // bars.
                            int footer = 0;
                            if (!PressReaderApp.App.getUserSettings().isFullScreen()) {
                                int toolbarHeight = PressReaderApp.App.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
                                final int footerHeight = PressReaderApp.App.getResources().getDimensionPixelSize(R.dimen.slider_sections_height);
                                footer = navBarOffs + 4 + toolbarHeight + footerHeight + DisplayUtils.getStatusBarHeight();
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                footer = navBarOffs + DisplayUtils.getStatusBarHeight();
                            }
                            
                            // factor2 fits the page height into the short side minus the footer.
                            // factor3 fits two pages side by side across the long side. The
                            // smaller one is used. With a short side of 1080, footer 0, page
                            // height 792 and width 612: factor2 ≈ 1.364, factor3 = 1920/1224 ≈
                            // 1.569, so "page-136" is rendered.
                            float factor2 = 1f * (Math.min(navBarOffs + displayMetrics.heightPixels, displayMetrics.widthPixels) - footer) / pageActualHeight;
                            float factor3 = 1f * Math.max(navBarOffs + displayMetrics.heightPixels, displayMetrics.widthPixels) / (2 * pageActualWidth);                    
                            factor = Math.min(factor2, factor3);
                        }
                        
                        // The file is named with the same percent rule as the first render. If
                        // both factors round to the same percent, this file already exists and is
                        // skipped.
                        File outFile2 = new File(item.getCacheDir("/pdfcache/" + pageNumber), String.format(Locale.US,"page-%.0f", 100f * factor));
                        if (!outFile2.exists() || outFile2.length() <= 0) {
                            final int renderWidth = (int) (rt.document.getPageWidth(pageNumber) * factor);
                            final float pageHeight = rt.document.getPageHeight(pageNumber);
                            try {
                                final Bitmap output = Bitmap.createBitmap(renderWidth, (int) (pageHeight * factor), Bitmap.Config.ARGB_8888);
                                final Canvas canvas = new Canvas(output);
                                canvas.drawColor(0xFFFFFFFF);
                                final int bkgColor = (item.getBackgroundColor() > 0) ? (0xFF000000 + item.getBackgroundColor()) : 0xFFFFFFFF;
                                final boolean success = rt.document.renderPageToBitmapWithBackground(output, pageNumber, factor, factor, bkgColor);
                                
                                if (success) {
                                    try {                                    
                                        outFile2.getParentFile().mkdirs();                                            
                                        final FileOutputStream out = new FileOutputStream(outFile2);
                                        output.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.close();
                                        output.recycle();                                            
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }    
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    rt.close();
                }                      
            }
        };

	    // compareAndSet ensures only one caller ever submits the render task.
	    if (firstPageRender.compareAndSet(null, firstPageRunnable)) {
	        PressReaderApp.App.getTaskQueue().execute(firstPageRunnable);
	    }
	}		

}
