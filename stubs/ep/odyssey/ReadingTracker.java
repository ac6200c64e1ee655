/*
 * Stand-in for the reading session of the ep.odyssey PDF SDK (a vendor renderer that can't be
 * had): it holds the open document while pages are read, and lets it go when reading ends.
 */
package ep.odyssey;

public class ReadingTracker {
    public PdfDocument document;

    /** Ends the session: the document is dropped. */
    public void release() {
        document = null;
    }

    /** The same as release(), under the name the first-page renderer uses. */
    public void close() {
        release();
    }
}
