package com.evsanor.pressreader.android.core.analytics.report.reading;

import android.graphics.RectF;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.XmlEscaper;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The reading map of one look at an issue: which parts of which pages were on screen, and for how
 * long. The reader starts a report each time what is shown changes, adds the render view's data
 * to it and sends it, with the time it was read, when the next one starts or the screen closes.
 * It goes to the server of the current service as the XML call "send-reading-map":
 * &lt;issue-id&gt;, &lt;source&gt;, &lt;reading-time&gt; (ms) and &lt;pages&gt; with one
 * &lt;page&gt; (&lt;number&gt;, &lt;left&gt;, &lt;top&gt;, &lt;right&gt;, &lt;bottom&gt;) for each
 * page seen.
 */
public class ReadingMapReport {
    static final String TAG = "send-reading-map";

    private final String issueId;
    /** The part of each page seen, by page number, as fractions (0..1) of its width and height. */
    private final Map<Integer, RectF> pages = new TreeMap<>();

    public ReadingMapReport(String issueId) {
        this.issueId = issueId;
    }

    /**
     * Adds what the render view shows: the visible part of each page on screen, by page number,
     * as fractions (0..1) of the page's width and height. A page added again keeps the area
     * covering both parts.
     */
    public void addReadingMapData(Map<Integer, RectF> visibleAreas) {
        if (visibleAreas == null) {
            return;
        }
        for (Map.Entry<Integer, RectF> entry : visibleAreas.entrySet()) {
            RectF area = entry.getValue();
            if (entry.getKey() == null || area == null || area.isEmpty()) {
                continue;
            }
            // A new rectangle clamped to 0..1, so the caller's map is never stored or changed by
            // the union below. For example, (-0.2, 0.1, 1.3, 0.6) becomes (0, 0.1, 1, 0.6).
            RectF seen = new RectF(Math.max(0f, area.left), Math.max(0f, area.top),
                    Math.min(1f, area.right), Math.min(1f, area.bottom));
            // An area lying wholly off the page ends up empty after clamping and is dropped.
            if (seen.isEmpty()) {
                continue;
            }
            RectF known = pages.get(entry.getKey());
            if (known == null) {
                pages.put(entry.getKey(), seen);
            } else {
                // The union is the smallest rectangle covering both parts, so the space between
                // them counts as seen: (0, 0, 1, 0.3) and (0, 0.7, 1, 1) give (0, 0, 1, 1).
                known.union(seen);
            }
        }
    }

    /**
     * Sends the report in the background, with the time it was read. A report with no page seen
     * or no time, or with no service registered, is not sent; one that fails is logged and
     * dropped.
     */
    public void send(ReportSource source, long readingTimeMs) {
        if (pages.isEmpty() || readingTimeMs <= 0) {
            return;
        }
        // The service is the one current when sending, not when the report started.
        final Service service = ServiceRegistry.getCurrent();
        if (service == null) {
            Logger.instance.log(TAG, "No service: report of " + issueId + " dropped");
            return;
        }
        // Built here on the calling thread, so data added after send() does not change what the
        // background task sends.
        final String body = toXml(source, readingTimeMs);
        PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("ReadingMapReport send") {
            @Override
            public void run() {
                HttpRequestHelper request = new HttpRequestHelper(TAG);
                request.body = body;
                try {
                    request.execute(service);
                } catch (IOException | RuntimeException e) {
                    Logger.instance.log(TAG, "Report of " + issueId + " not sent", e);
                }
            }
        });
    }

    private String toXml(ReportSource source, long readingTimeMs) {
        StringBuilder sb = new StringBuilder();
        sb.append("<issue-id>").append(XmlEscaper.escape(issueId)).append("</issue-id>");
        // source must not be null, since its name is read here.
        sb.append("<source>").append(XmlEscaper.escape(source.name)).append("</source>");
        sb.append("<reading-time>").append(readingTimeMs).append("</reading-time>");
        sb.append("<pages>");
        // pages is a TreeMap, so the pages are listed by ascending page number.
        for (Map.Entry<Integer, RectF> entry : pages.entrySet()) {
            RectF area = entry.getValue();
            sb.append("<page><number>").append(entry.getKey()).append("</number>")
                    .append("<left>").append(fraction(area.left)).append("</left>")
                    .append("<top>").append(fraction(area.top)).append("</top>")
                    .append("<right>").append(fraction(area.right)).append("</right>")
                    .append("<bottom>").append(fraction(area.bottom)).append("</bottom></page>");
        }
        return sb.append("</pages>").toString();
    }

    private static String fraction(float value) {
        // Locale.US keeps the decimal point a dot on every device: 0.25 gives "0.2500", where a
        // French locale would give "0,2500".
        return String.format(Locale.US, "%.4f", value);
    }
}
