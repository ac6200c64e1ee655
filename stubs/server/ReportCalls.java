/*
 * The stub server's reading report call (XML), as core.analytics.report.reading.ReadingMapReport
 * sends it: send-reading-map, one look at an issue (the parts of pages seen and for how long).
 * The reports are kept per account and issue; the reply tells the issue's reading time so far.
 */
package server;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.Accounts.Account;
import server.StubServer.CallException;
import server.StubServer.Reply;
import server.StubServer.Request;

final class ReportCalls {

    /** One page seen: its number and the part seen, as fractions (0..1) of its size. */
    static final class PageArea {
        final int number;
        final double left;
        final double top;
        final double right;
        final double bottom;

        PageArea(int number, double left, double top, double right, double bottom) {
            this.number = number;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /** One report as received. */
    static final class ReadingReport {
        final String source;
        final long readingTime;
        final List<PageArea> pages;

        ReadingReport(String source, long readingTime, List<PageArea> pages) {
            this.source = source;
            this.readingTime = readingTime;
            this.pages = pages;
        }
    }

    /** The reports received, by activation number and issue id. */
    private final Map<String, List<ReadingReport>> reports = new HashMap<>();

    private ReportCalls() {
    }

    static void install(final StubServer server) {
        final ReportCalls calls = new ReportCalls();

        // Keeps the report for the account and issue; replies with the issue's total reading time.
        server.handle("send-reading-map", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = AccountCalls.authorized(server.accounts, request);
                String issueId = AccountCalls.required(request, "issue-id");
                String source = AccountCalls.required(request, "source");
                long readingTime = number(request, "reading-time");
                if (readingTime < 0) {
                    throw new CallException(400, "Negative reading-time.");
                }
                List<PageArea> pages = pages(request.element("pages"));
                long total = calls.add(account.activationNumber + "/" + issueId,
                        new ReadingReport(source, readingTime, pages));
                return Reply.xml()
                        .add("issue-id", issueId)
                        .add("reading-time", Long.toString(total));
            }
        });
    }

    /** Keeps the report; returns the reading time of all the reports kept under the key. */
    private synchronized long add(String key, ReadingReport report) {
        List<ReadingReport> list = reports.get(key);
        if (list == null) {
            list = new ArrayList<>();
            reports.put(key, list);
        }
        list.add(report);
        long total = 0;
        for (ReadingReport r : list) {
            total += r.readingTime;
        }
        return total;
    }

    private static List<PageArea> pages(Element pagesElement) throws CallException {
        List<PageArea> pages = new ArrayList<>();
        if (pagesElement == null) {
            throw new CallException(400, "Missing pages.");
        }
        for (Node n = pagesElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"page".equals(((Element) n).getTagName())) {
                continue;
            }
            Element page = (Element) n;
            int number = (int) bounded(page, "number", 1, Integer.MAX_VALUE);
            double left = bounded(page, "left", 0, 1);
            double top = bounded(page, "top", 0, 1);
            double right = bounded(page, "right", 0, 1);
            double bottom = bounded(page, "bottom", 0, 1);
            if (left > right || top > bottom) {
                throw new CallException(400, "Page " + number + ": empty area.");
            }
            pages.add(new PageArea(number, left, top, right, bottom));
        }
        return pages;
    }

    /** The number in the page's child element, which must lie within min..max. */
    private static double bounded(Element page, String name, double min, double max) throws CallException {
        for (Node n = page.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                try {
                    double value = Double.parseDouble(n.getTextContent().trim());
                    if (value >= min && value <= max) {
                        return value;
                    }
                } catch (NumberFormatException e) {
                    // reported below
                }
                throw new CallException(400, "Bad page " + name + ": " + n.getTextContent());
            }
        }
        throw new CallException(400, "Missing page " + name + ".");
    }

    private static long number(Request request, String name) throws CallException {
        String text = AccountCalls.required(request, name);
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new CallException(400, "Bad " + name + ": " + text);
        }
    }
}
