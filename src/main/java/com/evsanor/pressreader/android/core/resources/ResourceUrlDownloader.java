/*
 * Brings resource bundles listed in ResourceUrl.resources up to date, either downloading them over
 * HTTP or copying them from the app's bundled assets, then unzipping each into its destination and
 * reporting progress through an RxJava Observable on the io scheduler. download keeps one
 * Observable per mode (important bundles only, or all) in static fields, so callers get the same
 * object until a run clears it; each subscription runs the work again under the lock on
 * ResourceUrl.resources. Each run skips bundles that are not required or already current, tries a
 * bundle's URLs in order until one succeeds, and stores the new version in shared preferences. The
 * constructor resets the last-check time when the stored app version differs from the running one.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.cleanup.TempCleaner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public final class ResourceUrlDownloader {
	/**
	 * One instance is created per run and emitted again and again. Its fields first count bundles
	 * (total is the map size, done goes up per bundle visited, skipped ones included), and once a
	 * connection opens they switch to bytes of that response.
	 */
	public static final class Progress {
		public long bytesTotal;
		public long bytesDone;
	}

	/**
	 * Passed to LocalResourceChecker.useNetwork when a run starts; the cached Observable reads it
	 * from the instance that created it, not from later callers.
	 */
	public boolean localResource;
	private volatile boolean running = false;
	private static final String PREFS_NAME = "resource_url_downloader_settings";
	private static final String KEY_REQUEST_TIME = "LAST_TIME_CHECKED";
	private static final String KEY_REQUEST_TIME_VERSION = "LAST_TIME_CHECKED_VERSION";
	/**
	 * Null when no Observable is cached for that mode; volatile so a clear made on the io thread
	 * is seen by the next download call.
	 */
	static volatile Observable<Progress> importantDownload, fullDownload;

	public ResourceUrlDownloader() {
		String appVersion = PressReaderApp.App.config.appVersion;
		SharedPreferences prefs = PressReaderApp.App.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		// The empty default means a first launch also resets; because the version is then stored,
		// the reset happens once per new app version.
		if (!prefs.getString(KEY_REQUEST_TIME_VERSION, "").equals(appVersion)) {
			saveLastCheckTime(0);
			prefs.edit().putString(KEY_REQUEST_TIME_VERSION, appVersion).apply();
		}
	}

	/**
	 * Brings the bundles up to date in the background, the important ones first; started when a
	 * registered service is found online (ServiceCatalogs).
	 */
	public static void start() {
		ResourceUrlDownloader downloader = new ResourceUrlDownloader();
		// concatWith subscribes to the full run only after the important run completes, so an
		// error in the first stage skips the second and is only logged.
		downloader.download(true).concatWith(downloader.download(false)).subscribe(new Subscriber<Progress>() {
			@Override
			public void onNext(Progress progress) {
			}

			@Override
			public void onError(Throwable e) {
				Log.w("ResourceUrlDownloader", "resources not updated: " + e);
			}

			@Override
			public void onCompleted() {
			}
		});
	}

	public static void saveLastCheckTime(long time) {
		PressReaderApp.App
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putLong(KEY_REQUEST_TIME, time).apply();
	}

	/**
	 * Checks presence only, not versions; with an empty map, or with no matching required bundle,
	 * it returns true.
	 */
	public static boolean isUpToDate(boolean onlyImportant) {
		for (ResourceUrl resourceUrl : ResourceUrl.resources.values()) {
			if (resourceUrl.isRequired()
					&& (resourceUrl.important || !onlyImportant)
					&& !resourceUrl.isDownloaded()) {
				return false;
			}
		}
		return true;
	}

	public final Observable<Progress> download(final boolean onlyImportant) {
		Log.d("ResourceUrlDownloader", "START download onlyImportant=" + onlyImportant + ", mLocalResource=" + localResource);
		// A cached Observable is reused; a new one is built only after clearDownload has nulled
		// the field.
		Observable<Progress> downloadOperation = onlyImportant ? importantDownload : fullDownload;
		if (downloadOperation == null) {
			downloadOperation = Observable.create(new Observable.OnSubscribe<Progress>() {
				@Override
				public void call(Subscriber<? super Progress> subscriber) {
					Log.d("ResourceUrlDownloader", Thread.currentThread().getName() + " CALL onlyImportant=" + onlyImportant + ", mLocalResource=" + localResource);
					// Serializes runs of both modes, so an important and a full run never unpack
					// at the same time.
					synchronized (ResourceUrl.resources) {
						// Important resources are already in place: nothing to download
						if (onlyImportant && isUpToDate(onlyImportant)) {
							subscriber.onCompleted();
							Log.d("ResourceUrlDownloader", Thread.currentThread().getName() + " ONCOMPLETED !needDownload onlyImportant=" + onlyImportant + ", mLocalResource=" + localResource);
							return;
						}

						try {
							boolean useNetwork = false;
							try {
								// If the check throws, useNetwork stays false and bundles are
								// taken from assets.
								useNetwork = LocalResourceChecker.useNetwork(localResource);
							} catch (Throwable t) {
								t.printStackTrace();
							}

							TempCleaner.clean();
							SharedPreferences prefs = PressReaderApp.App.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

							Progress progress = new Progress();
							progress.bytesTotal = ResourceUrl.resources.size();
							Iterator<ResourceUrl> it = ResourceUrl.resources.values().iterator();
							while (it.hasNext()) {
								final ResourceUrl resourceUrl = it.next();
								progress.bytesDone++;
								if ((onlyImportant && !resourceUrl.important) || !resourceUrl.isRequired())
									continue;
								// True only when the local version compares lower than the online
								// one, for example local older than online.
								boolean versionChanged = ResourceUrl.compareVersions(resourceUrl.version, resourceUrl.onlineVersion) < 0;
								Log.d("ResourceUrlDownloader", Thread.currentThread().getName() + " RESOURCE onlyImportant=" + onlyImportant + ", mLocalResource=" + localResource + " " + resourceUrl.name
										+ ": versionChanged=" + versionChanged
										+ ", resourceUrl.version=" + resourceUrl.version
										+ ", resourceUrl.onlineVersion=" + resourceUrl.onlineVersion
										+ ", resourceUrl.isDownloaded()=" + resourceUrl.isDownloaded()
								);
								if (!versionChanged && resourceUrl.isDownloaded())
									continue;

								// Empty URLs are skipped, and the first URL that succeeds ends the
								// loop through the break below.
								for (String resourceUrlString : resourceUrl.urls) {
									if (TextUtils.isEmpty(resourceUrlString))
										continue;
									int responseCode = 0;
									HttpURLConnection connection = null;
									InputStream stream = null;
									if (useNetwork) {
										URL url = new URL(resourceUrlString);
										connection = (HttpURLConnection) url.openConnection();
										responseCode = connection.getResponseCode();
										// getContentLength can be -1 when the server sends no
										// length, so the total may not be meaningful.
										progress.bytesTotal = connection.getContentLength();
										progress.bytesDone = 0;
									} else {
										try {
											// Only the last path segment is used, so a URL ending
											// in dialogs.zip opens the asset
											// resources/dialogs.zip.
											File fileName = new File(new URL(resourceUrlString).getFile());
											stream = PressReaderApp.App.getAssets().open("resources/" + fileName.getName());
										} catch (Throwable t) {
											// No bundled asset for this URL: the next URL is tried
										}
									}
									subscriber.onNext(progress);
									// In network mode the stream stays null, so only a 200 code
									// goes on; in asset mode the code stays 0, so only an opened
									// stream goes on.
									if (responseCode != HttpURLConnection.HTTP_OK && stream == null) {
										if (connection != null)
											connection.disconnect();
										continue;
									}

									File tempFile = File.createTempFile(resourceUrl.name, "zip", StorageUtils.getDirectory("temp"));
									try {
										if (connection != null) {
											BufferedOutputStream out = new BufferedOutputStream(
													new FileOutputStream(tempFile), 20 * 1024);
											try {
												byte data[] = new byte[2048];
												InputStream in = connection.getInputStream();
												int count = 0;
												// Copies in 2 KB chunks through a 20 KB buffer and
												// emits progress after each chunk.
												while ((count = in.read(data)) >= 0) {
													out.write(data, 0, count);
													progress.bytesDone += count;
													subscriber.onNext(progress);
												}
											} finally {
												FileUtils.closeQuietly(out);
												connection.disconnect();
											}
										} else {
											FileUtils.copyStreamToFile(stream, tempFile.getAbsolutePath());
										}
										FileUtils.unzipFile(tempFile, resourceUrl.getDestination());
									} catch (final IOException ex) {
										// When the network download fails and free space is below
										// the content length, a localized no-space message is sent
										// instead of the raw exception; either way the run ends
										// without onCompleted.
										long freeSpace = StorageUtils.getFreeSpace(StorageUtils.getStorageRoot(true));
										if (connection != null && freeSpace < connection.getContentLength()) {
											IOException exMemory = new IOException(PressReaderApp.App.getString(R.string.dlg_no_space_on_device));
											subscriber.onError(exMemory);
											return;
										}
										subscriber.onError(ex);
										return;
									} finally {
										FileUtils.closeQuietly(stream);
										// The temp zip is deleted whether unpacking succeeded or
										// failed.
										tempFile.delete();
									}

									// Only these two bundles notify listeners, and they do it on
									// the main thread; init runs before the handler is used.
									if (resourceUrl.name.equals("online-view-files") || resourceUrl.name.equals("dialogs")) {
										MainThreadHandler.init();
										MainThreadHandler.handler.post(new Runnable() {
											@Override
											public void run() {
												resourceUrl.notifyUpdated();
											}
										});
									}
									resourceUrl.version = resourceUrl.onlineVersion;
									// Saved under the bundle name as its key, so the next run
									// compares against this version.
									prefs.edit().putString(resourceUrl.name, resourceUrl.version).apply();
									break;
								}
							}
							// Written only when the whole loop ends without an exception.
							saveLastCheckTime(System.currentTimeMillis());
						} catch (Exception e) {
							subscriber.onError(e);
							return;
						} finally {
							// Runs on success and on error, so the next download call builds a
							// fresh Observable.
							clearDownload(onlyImportant);
						}
						subscriber.onCompleted();
						Log.d("ResourceUrlDownloader", Thread.currentThread().getName() + " ONCOMPLETED onCompleted onlyImportant=" + onlyImportant + ", mLocalResource=" + localResource);
					}
				}
			}).subscribeOn(Schedulers.io());
			if (onlyImportant) {
				importantDownload = downloadOperation;
			} else {
				fullDownload = downloadOperation;
			}
		}
		Log.d("ResourceUrlDownloader", "END onlyImportant=" + onlyImportant + ", mLocalResource=" + localResource);
		return onlyImportant ? importantDownload : fullDownload;
	}

	private static void clearDownload(boolean important) {
		if (important) {
			importantDownload = null;
		} else {
			fullDownload = null;
		}
	}
}
