package com.evsanor.pressreader.android.core.model;

/**
 * A picture of an article with its caption and credit. The picture file is named by id in the
 * issue's layout archive; its size is in pixels.
 */
public class ArticlePart {
    public String id;
    public Image image;
    public TextItem caption;
    public TextItem credit;

    /**
     * From the layout's width and height attributes; 0 when missing or not a number.
     */
    public static class Image {
        public int width;
        public int height;
    }
}
