/*
 * Downloads the advertisement images of a library issue into the issue's own local files, with one
 * blocking download for each ad slot the issue's settings configure. A shared instance keeps a
 * synchronized set of the issue keys now being processed, so a second call for a key already in
 * progress returns false at once instead of fetching the same files again. Each slot's file is
 * written only when it does not exist yet, so repeated runs reuse earlier downloads.
 * DownloadAdsTask wraps the work as a named task that runs the download on the shared instance and
 * then notifies an optional callback.
 */
package com.evsanor.pressreader.android.core.downloading;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.ads.AdSettings;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.core.util.StringUtils;

public final class AdDownloader {
    static AdDownloader instance = new AdDownloader();
    /**
     * Keys of issues whose ads are being fetched right now. The key is added on entry to
     * downloadAds and removed on both of its return paths after the add, so the set only holds
     * keys for runs still in progress.
     */
    public Set<String> activeIds = Collections.synchronizedSet(new HashSet<String>());

    public static AdDownloader getInstance() {
        return instance;
    }

    private AdDownloader() {
    }

    /**
     * Returns false when ads for this key are already being fetched or the issue has no ad
     * settings.
     */
    public final boolean downloadAds(LibraryIssue issue) {
        // Set.add on the synchronized set checks and inserts in one step, so two threads racing on
        // the same key cannot both get past this guard.
        if (!this.activeIds.add(issue.getKey())) {
            return false;
        }

        AdSettings adSettings = issue.adSettings;
        if (adSettings == null) {
            // The key is released before returning, so a later call can try again once the issue
            // has ad settings.
            activeIds.remove(issue.getKey());
            return false;
        }

        if (adSettings.hasPortraitAd()) {
            // The boolean from downloadFile is ignored. A skipped or failed slot does not stop the
            // remaining slots and does not change the result of this method.
            downloadFile(issue.getPortraitAdFile(), adSettings.portraitAdUrl);
        }

        if (adSettings.hasLandscapeAd()) {
            downloadFile(issue.getLandscapeAdFile(), adSettings.landscapeAdUrl);
        }

        // The banner slot is chosen by checking its URL for blankness rather than through a
        // has-helper like the other slots.
        if (!StringUtils.isBlank(adSettings.bannerAdUrl)) {
            downloadFile(issue.getBannerAdFile(), adSettings.bannerAdUrl);
        }

        if (adSettings.hasTabletPortraitAd()) {
            downloadFile(issue.getTabletPortraitAdFile(), adSettings.tabletPortraitAdUrl);
        }

        if (adSettings.hasTabletLandscapeAd()) {
            downloadFile(issue.getTabletLandscapeAdFile(), adSettings.tabletLandscapeAdUrl);
        }

        if (adSettings.hasBackgroundAd()) {
            downloadFile(issue.getBackgroundAdFile(), adSettings.backgroundAdUrl);
        }

        // The key stays in the set for the whole sequential run, so it is only released after
        // every slot has been tried.
        activeIds.remove(issue.getKey());
        System.out.println(":::::::::: advertisement display is downloaded for " + issue.getTitle());

        return true;
    }

    /**
     * An existing file is never overwritten, and the method returns false in that case. After a
     * failed read the partial file is deleted and it returns false.
     */
    private static boolean downloadFile(File file, String urlStr) {
        // A file that already exists counts as a finished download. This is why a failed read must
        // delete its partial file below.
        if (file.exists()) {
            return false;
        }

        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }

        InputStream in = null;
        ReadableByteChannel channel = null;
        FileOutputStream fos = null;
        FileChannel fileChannel = null;

        try {
            in = url.openStream();
            channel = Channels.newChannel(in);
            fos = new FileOutputStream(file);
            fileChannel = fos.getChannel();

            // A 16 KiB buffer is used for the copy. Each pass reads into it, flips it for writing,
            // writes it to the file and clears it for the next read, until the stream reports end
            // of input with -1.
            ByteBuffer buffer = ByteBuffer.allocate(16384);
            while (channel.read(buffer) != -1) {
                buffer.flip();
                fileChannel.write(buffer);
                buffer.clear();
            }
            buffer.flip();
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partial file, so the exists check on the next attempt does not mistake a
            // truncated image for a complete one.
            file.delete();
            return false;
        } finally {
            // All four handles are closed on every path, including the early return from the catch
            // block.
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(channel);
            FileUtils.closeQuietly(fos);
            FileUtils.closeQuietly(fileChannel);
        }

        return true;
    }

    public interface Callback {
        void onComplete();
    }

    /**
     * Named task that downloads one issue's ads. The callback is invoked after downloadAds
     * returns, whether ads were fetched or the call was skipped.
     */
    public static final class DownloadAdsTask extends Tasks.NamedTask {

        final AdDownloader downloader;

        final LibraryIssue issue;

        final AdDownloader.Callback callback;

        public final void run() {
            AdDownloader.getInstance().downloadAds(issue);
            if (callback != null) {
                callback.onComplete();
            }
        }

        public DownloadAdsTask(AdDownloader downloader, String name, LibraryIssue issue, AdDownloader.Callback callback) {
            super(name);
            this.downloader = downloader;
            this.issue = issue;
            this.callback = callback;
        }
    }
}
