package com.evsanor.pressreader.android.core.analytics.report.reading;

/**
 * Where a reading report comes from: the screen the reading was done on. Its name goes with the
 * report to the server.
 */
public final class ReportSource {
    /**
     * One shared instance, so newspaper() always returns the same object and sources can be
     * compared with ==.
     */
    private static final ReportSource NEWSPAPER = new ReportSource("newspaper");

    final String name;

    private ReportSource(String name) {
        this.name = name;
    }

    /** The page view of an issue (NewspaperView). */
    public static ReportSource newspaper() {
        return NEWSPAPER;
    }

    @Override
    public String toString() {
        return name;
    }
}
