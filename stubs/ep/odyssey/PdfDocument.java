/*
 * Stand-in for the PDF renderer of the ep.odyssey SDK (a vendor renderer that can't be had). It
 * opens the issue's PDF file and reads what a plain reading of the file gives: the number of
 * pages and each page's size (its /MediaBox, in points). It draws no content: a page is rendered
 * as a plain sheet in the given background colour, framed, with its number in the middle. The
 * licence strings are handed on by the app and not checked here.
 */
package ep.odyssey;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfDocument {
    /** US Letter, the size of a page whose /MediaBox can't be read. */
    private static final float[] DEFAULT_SIZE = {612f, 792f};
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    private final List<float[]> pageSizes = new ArrayList<float[]>();

    public PdfDocument(LibraryIssue issue, String licenseKey, String licenseOwner, String password) {
        File file = issue.getPdfFile();
        if (file != null && file.exists()) {
            try {
                read(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each "/Type /Page" object is a page, in file order. Its size is the first /MediaBox inside
     * the object; a page without one takes the document's (the /Pages node's) or Letter size.
     */
    private void read(File file) throws IOException {
        String text = readLatin1(file);
        float[] inherited = null;
        Matcher pages = Pattern.compile("/Type\\s*/Pages(?![a-zA-Z])").matcher(text);
        if (pages.find()) {
            inherited = mediaBox(objectAround(text, pages.start()));
        }
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            float[] size = mediaBox(objectAround(text, page.start()));
            pageSizes.add(size != null ? size : inherited != null ? inherited : DEFAULT_SIZE);
        }
    }

    /** The text of the "obj ... endobj" that holds the given offset. */
    private static String objectAround(String text, int offset) {
        int start = text.lastIndexOf(" obj", offset);
        int end = text.indexOf("endobj", offset);
        return text.substring(start < 0 ? 0 : start, end < 0 ? text.length() : end);
    }

    private static float[] mediaBox(String object) {
        Matcher box = MEDIA_BOX.matcher(object);
        if (!box.find()) {
            return null;
        }
        float width = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
        float height = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
        return width > 0 && height > 0 ? new float[] {width, height} : null;
    }

    private static String readLatin1(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return new String(data, 0, read, "ISO-8859-1");
        } finally {
            in.close();
        }
    }

    public int getPageCount() {
        return pageSizes.size();
    }

    /** The width of a page (1-based), in points; 0 for a page the document does not have. */
    public float getPageWidth(int pageNumber) {
        return pageNumber >= 1 && pageNumber <= pageSizes.size() ? pageSizes.get(pageNumber - 1)[0] : 0f;
    }

    public float getPageHeight(int pageNumber) {
        return pageNumber >= 1 && pageNumber <= pageSizes.size() ? pageSizes.get(pageNumber - 1)[1] : 0f;
    }

    /**
     * Renders a page (1-based) at the given scale into the bitmap's top left corner: the sheet in
     * the background colour, a thin frame and the page number. False for a page the document
     * does not have.
     */
    public boolean renderPageToBitmapWithBackground(Bitmap bitmap, int pageNumber, float scaleX, float scaleY, int backgroundColor) {
        if (bitmap == null || pageNumber < 1 || pageNumber > pageSizes.size()) {
            return false;
        }
        float width = getPageWidth(pageNumber) * scaleX;
        float height = getPageHeight(pageNumber) * scaleY;
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, width - 1, height - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(12f, width / 8f));
        canvas.drawText(String.valueOf(pageNumber), width / 2f, height / 2f, paint);
        return true;
    }
}
