package com.evsanor.pressreader.android.core.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.view.LogoLoaderLayout;
import com.evsanor.pressreader.android.view.OrderImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The covers of the issues the screens show, made once and kept while they are used. A cover is
 * plain: the publication's colour with its title and the issue date on it, in the proportions of
 * the issue's first page. It also runs image tasks (ImageTask) that fetch pictures into files,
 * one at a time per key.
 */
public class DrawableCache {
    /** Something a view paints from the cache. */
    public interface Paintable {
        void paint(Canvas canvas, Rect bounds, Paint paint);
    }

    /** How a cover is fitted into the space it is drawn in. */
    public enum ScaleMode {
        /** As made, at the top left. */
        None,
        /** Scaled to the space, keeping its proportions. */
        Fit
    }

    /** Cover widths, in pixels: a cover is made at the smallest that is not narrower than asked. */
    public static final class Sizes {
        /**
         * Ascending; fromPixels takes the first at least as wide, so 250 gives 300, and anything
         * over 1200 gives 1200.
         */
        private static final int[] WIDTHS = {100, 150, 200, 300, 400, 600, 800, 1200};

        private Sizes() {
        }

        /** The cover width to make for a space this many pixels wide. */
        public static int fromPixels(int pixels) {
            for (int width : WIDTHS) {
                if (width >= pixels) {
                    return width;
                }
            }
            return WIDTHS[WIDTHS.length - 1];
        }

        /** The standard width a thumbnail of this many pixels is asked for at. */
        public static int normalize(int pixels) {
            // Same result as fromPixels, so both give one width for the same pixels.
            return fromPixels(pixels);
        }
    }

    /** The cover of one issue, as an item view draws it. */
    public static class IssueItemState implements Paintable {
        public final CatalogIssue issue;
        public final Date date;
        /** The width to make the cover at, in pixels. */
        public int width;
        public ScaleMode scaleMode = ScaleMode.Fit;
        /** Whether the cover may be cut to fill the space rather than leave a margin. */
        public boolean allowCrop = true;
        /** The cover once made. */
        public Bitmap bitmap;

        public IssueItemState(CatalogIssue issue, Date date) {
            this.issue = issue;
            this.date = date;
        }

        String key() {
            // Service id, cid, date in ms (0 without one) and width; the same issue at two widths
            // makes two covers. Scale mode and crop only change drawing, so they are not in the
            // key.
            return issue.getServiceId() + "/" + issue.cid + "/" + (date != null ? date.getTime() : 0) + "/" + width;
        }

        @Override
        public void paint(Canvas canvas, Rect bounds, Paint paint) {
            if (bitmap == null) {
                return;
            }
            if (scaleMode == ScaleMode.None) {
                canvas.drawBitmap(bitmap, bounds.left, bounds.top, paint);
                return;
            }
            // Fit takes the largest scale that keeps the whole cover inside. With crop it is
            // raised to fill the width, and only the top of the cover that fits is drawn: a 300 x
            // 400 cover in a 300 x 300 space gets scale 1 and shows its top 300 rows.
            float scale = Math.min(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
            if (allowCrop) {
                scale = Math.max(scale, bounds.width() / (float) bitmap.getWidth());
            }
            int width = Math.round(bitmap.getWidth() * scale);
            int height = Math.min(bounds.height(), Math.round(bitmap.getHeight() * scale));
            Rect source = new Rect(0, 0, bitmap.getWidth(), Math.round(height / scale));
            // Centred across and set on the bottom edge, so a cover shorter than the space leaves
            // room above it.
            Rect target = new Rect(bounds.left + (bounds.width() - width) / 2, bounds.bottom - height,
                    bounds.left + (bounds.width() + width) / 2, bounds.bottom);
            canvas.drawBitmap(bitmap, source, target, paint);
        }
    }

    /**
     * A job that gets a picture into a file under the app's image folder and shows it; it runs
     * in the background (load()), and its helpers fetch and decode.
     */
    public abstract static class ImageTask implements Runnable {
        /** What the task fetches; one task per key runs at a time. */
        public final String key;

        protected ImageTask(String key) {
            this.key = key;
        }

        /** Whether the fetched file may stay for next time. */
        protected boolean isCacheable() {
            return false;
        }

        /** The file name in folder, made if missing, under the app's image folder. */
        protected File getFile(String folder, String name) {
            File dir = new File(new File(PressReaderApp.App.getCacheDir(), "images"), folder);
            dir.mkdirs();
            return new File(dir, name);
        }

        /** A file name for the picture at url: its last path part, safe for a file system. */
        protected String getFileName(String url) {
            String name = url == null ? "" : url.replaceAll("[?#].*$", "");
            name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            // A url ending in '/' leaves an empty name and uses the url's hash code instead; null
            // gives "0".
            return name.isEmpty() ? String.valueOf(url == null ? 0 : url.hashCode()) : name;
        }

        /**
         * Fetches url into file and decodes it; null when it can't be had. The file is deleted
         * after decoding unless the task is cacheable. The decoding options may be null.
         */
        protected Bitmap download(BitmapFactory.Options options, File file, String url) {
            if (url == null) {
                return null;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
                // Decoded after the connection is closed; a file that is not an image gives null
                // without going through the catch.
                return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } catch (Exception e) {
                // On failure the file is deleted even for a cacheable task, so a partial file is
                // never reused.
                file.delete();
                return null;
            } finally {
                // Runs after decoding, so a file that may not stay only lives while it is decoded.
                if (!isCacheable()) {
                    file.delete();
                }
            }
        }
    }

    private static final int[] COLORS = {
            Color.rgb(0x1e, 0x5f, 0xb4), Color.rgb(0xb7, 0x1c, 0x1c), Color.rgb(0x2e, 0x7d, 0x32),
            Color.rgb(0x6a, 0x1b, 0x9a), Color.rgb(0xe6, 0x5c, 0x00), Color.rgb(0x00, 0x69, 0x7c),
            Color.rgb(0x45, 0x5a, 0x64), Color.rgb(0x8d, 0x4e, 0x1b)};

    /**
     * Bounded by bytes, not entries: 8 MiB of pixels holds about 17 covers of 300 x 400 at 4 bytes
     * a pixel (480,000 bytes each).
     */
    private final LruCache<String, Bitmap> covers = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Keys of tasks queued or running; its lock also guards making the executor.
     */
    private final Set<String> running = new HashSet<>();
    private ExecutorService executor;

    /** Gives the state its cover, made now if it isn't in the cache; the view draws it. */
    public void drawItem(View view, IssueItemState state) {
        state.bitmap = cover(state);
    }

    /** Shows the cover of the issue in the order screen's image and hides the progress. */
    public void load(final OrderImageView view, final IssueItemState state, final LogoLoaderLayout progress) {
        state.bitmap = cover(state);
        view.setImageDrawable(new BitmapDrawable(view.getResources(), state.bitmap));
        progress.setLogoProgressVisibility(View.GONE);
        progress.setLogoVisibility(View.GONE);
    }

    /** Runs the task in the background, unless one with the same key runs. */
    public void load(final ImageTask task) {
        synchronized (running) {
            // A key already in the set drops the task; it is not queued behind the other.
            if (!running.add(task.key)) {
                return;
            }
            if (executor == null) {
                // Two threads, made on first use; release() shuts them down, and a later load
                // makes new ones.
                executor = Executors.newFixedThreadPool(2);
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The key is freed even when the task throws, so the same key can run again.
                    task.run();
                } finally {
                    synchronized (running) {
                        running.remove(task.key);
                    }
                }
            }
        });
    }

    private Bitmap cover(IssueItemState state) {
        String key = state.key();
        Bitmap bitmap = covers.get(key);
        if (bitmap == null) {
            bitmap = makeCover(state);
            covers.put(key, bitmap);
        }
        return bitmap;
    }

    /** A plain cover: the publication's colour, its title, and the issue date at the bottom. */
    private static Bitmap makeCover(IssueItemState state) {
        CatalogIssue issue = state.issue;
        // At least 60 px wide. Height follows the first page: width 100 for a 1000 x 1400 page
        // gives 140; without page sizes 4:3, so 133.
        int width = Math.max(state.width, 60);
        int height = issue.width > 0 && issue.height > 0 ? width * issue.height / issue.width : width * 4 / 3;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        String cid = issue.cid != null ? issue.cid : String.valueOf(issue.title);
        // The colour comes from the cid's hash, with the sign bit cleared so the index is never
        // negative; an issue keeps one colour at every width and date.
        canvas.drawColor(COLORS[(cid.hashCode() & 0x7fffffff) % COLORS.length]);

        TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        // Text sizes and margin scale with width: on a 100-px cover the title is 12.5 px, the date
        // 9.1 px and the margin 8 px.
        text.setTextSize(width / 8f);
        text.setFakeBoldText(true);
        int margin = width / 12;
        StaticLayout title = new StaticLayout(issue.title != null ? issue.title : "", text, width - 2 * margin,
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        canvas.save();
        canvas.translate(margin, margin);
        title.draw(canvas);
        canvas.restore();

        if (state.date != null) {
            text.setFakeBoldText(false);
            text.setTextSize(width / 11f);
            String date = new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(state.date);
            float dateWidth = text.measureText(date);
            // Centred, with the baseline one margin above the bottom edge.
            canvas.drawText(date, (width - dateWidth) / 2, height - margin, text);
        }
        return bitmap;
    }

    /** Forgets the covers made so far. */
    public void clear() {
        covers.evictAll();
    }

    /** Forgets the covers and stops running image tasks; the cache is not used again. */
    public void release() {
        clear();
        synchronized (running) {
            if (executor != null) {
                // shutdownNow interrupts running tasks; their finally blocks then remove keys from
                // the cleared set, which changes nothing.
                executor.shutdownNow();
                executor = null;
            }
            running.clear();
        }
    }
}
