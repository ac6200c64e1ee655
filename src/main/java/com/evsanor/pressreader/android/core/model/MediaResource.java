package com.evsanor.pressreader.android.core.model;

import android.graphics.RectF;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A media object placed on a page: a video (a file or web address), a YouTube video (its id or
 * address), a gallery of pictures, or a web page. Only videos are shown over the page (see
 * VideoResource); a gallery and a web page open their own screens.
 */
public class MediaResource {
    public enum Type {
        video, youtube, imageGallery, webView
    }

    protected Type type;
    protected String url;
    protected int pageNumber;
    /** The issue whose layout archive holds the files named by resources and by a local url. */
    public IssueIndex index;
    /** The gallery's pictures, by their names in the issue's layout archive. */
    public final List<String> resources = new ArrayList<String>();
    /** Where the object is on its page, as fractions (0..1) of the page. */
    public final RectF bounds = new RectF();
    /** Where the object is on screen, in the page container's pixels; set by the page view. */
    public final RectF viewBounds = new RectF();

    public MediaResource(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * The web address, or the YouTube id. A video file named in the issue's layout archive is
     * unpacked first, and its path is given.
     */
    public String getUrl() {
        // A url with a colon (a scheme) or a leading slash is already an address or a path, and a
        // YouTube url is an id, so none of them is looked up in the archive.
        if (url == null || type == Type.youtube || url.contains(":") || url.startsWith("/") || index == null) {
            return url;
        }
        File file = index.extractResource(url);
        // When the file can't be unpacked, the name is given as it is.
        return file != null ? file.getAbsolutePath() : url;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /** The gallery's pictures unpacked from the issue's layout archive, as file paths. */
    public ArrayList<String> getResourceIds() {
        ArrayList<String> paths = new ArrayList<String>();
        for (String name : resources) {
            // Without an index nothing can be unpacked. A picture that can't be unpacked is left
            // out, so the list may be shorter than resources.
            File file = index != null ? index.extractResource(name) : null;
            if (file != null) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    /** Lays out again what is shown over the page, after the page moved; nothing by default. */
    public void relayout() {
    }

    /** Takes what is shown over the page away; nothing by default. */
    public void hide(ViewGroup container) {
    }

    /** Closes what is shown over the page; false when nothing was shown. */
    public boolean close(ViewGroup container) {
        return false;
    }
}
