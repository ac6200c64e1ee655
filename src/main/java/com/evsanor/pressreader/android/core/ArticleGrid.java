package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The article grid of an issue: the featured articles, in rows of cells. A cell names its main
 * article and the articles placed left, right and below it, by their keys.
 *
 * It is the "grid.txt" of the issue's smart layout archive, one row a line, cells separated by
 * ";", each cell "main,left,right,bottom" (an empty key for none).
 */
public final class ArticleGrid {
    public static final String GRID_ENTRY = "grid.txt";

    private final List<List<Cell>> rows = new ArrayList<List<Cell>>();

    public static final class Cell {
        public Object mainId;
        public Object leftId;
        public Object rightId;
        public Object bottomId;
    }

    /**
     * The grid of the issue of that publication and date in the library; null when the library
     * does not hold the issue or its layout has no grid.
     */
    public static ArticleGrid load(String cid, Date date, Service service) {
        LibraryIssue issue = PressReaderApp.App.getMyLibrary().findIssue(cid, date);
        File layout = issue != null ? issue.getSmartLayoutFile() : null;
        // A missing or empty file returns null before ZipFile is opened, since ZipFile cannot open
        // an empty file.
        if (layout == null || !layout.exists() || layout.length() == 0) {
            return null;
        }
        ZipFile zip = null;
        try {
            zip = new ZipFile(layout);
            ZipEntry entry = zip.getEntry(GRID_ENTRY);
            if (entry == null) {
                return null;
            }
            ArticleGrid grid = new ArticleGrid();
            // The grid text is read as UTF-8. Closing the zip below also closes this stream.
            BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Blank lines are skipped, so row numbers count only lines with cells.
                if (line.trim().length() > 0) {
                    grid.rows.add(parseRow(line));
                }
            }
            // A grid with no rows is still returned, not null.
            return grid;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    private static List<Cell> parseRow(String line) {
        List<Cell> row = new ArrayList<Cell>();
        // split drops trailing empty parts, so "a;b;" gives two cells.
        for (String text : line.split(";")) {
            // A limit of -1 keeps empty parts: "12,,13," gives main 12, left none, right 13,
            // bottom none.
            String[] ids = text.split(",", -1);
            Cell cell = new Cell();
            cell.mainId = key(ids, 0);
            cell.leftId = key(ids, 1);
            cell.rightId = key(ids, 2);
            cell.bottomId = key(ids, 3);
            row.add(cell);
        }
        return row;
    }

    private static String key(String[] ids, int position) {
        // Keys are trimmed. A blank or absent position is null.
        return position < ids.length && ids[position].trim().length() > 0 ? ids[position].trim() : null;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The cells in a row; 0 for a row the grid does not have. */
    public int getColumnCount(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row).size() : 0;
    }

    /** The cell at a row and column, or null where the grid has none. */
    public Cell get(int row, int column) {
        // getColumnCount is 0 for an unknown row, so a bad row or column gives null.
        return column >= 0 && column < getColumnCount(row) ? rows.get(row).get(column) : null;
    }
}
