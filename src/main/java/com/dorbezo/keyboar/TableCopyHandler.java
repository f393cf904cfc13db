/*
 * Recognises tab-separated, HTML and Markdown tables in copied text, parses them into currentTable
 * as rows of cell strings, and renders that grid with box-drawing characters onto the clipboard.
 * processTable must run before copyCurrentSelection, selectColumn or selectRow, since all three
 * read currentTable and each processTable call clears it first. handleTableCopy chains detection,
 * parsing and the boxed copy. The column and row selectors copy plain slices of the same parsed
 * grid.
 */
package com.dorbezo.keyboar;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableCopyHandler {
    private Context context;
    private ClipboardManager clipboardManager;
    /**
     * One list per row; rows may have different cell counts, and no parser adds a row with zero
     * cells.
     */
    private ArrayList<ArrayList<String>> currentTable;

    public TableCopyHandler(Context context) {
        this.context = context;
        this.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        this.currentTable = new ArrayList<>();
    }

    /**
     * Returns true when any of three marker sets appears, e.g. "a\tb\nc\td" passes the
     * tab-and-newline test. The HTML test here needs a closing tag, while processTable picks HTML
     * on the opening tag alone.
     */
    public boolean detectTable(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }

        // تحقق من وجود علامات الجدول
        boolean hasTableMarkers = 
            (text.contains("\t") && text.contains("\n")) || // Word table
            (text.toLowerCase().contains("<table") && text.toLowerCase().contains("</table>")) || // HTML table
            (text.contains("|") && text.contains("\n") && text.contains("---")); // Markdown table

        return hasTableMarkers;
    }

    public void handleTableCopy(String text) {
        if (detectTable(text)) {
            processTable(text);
            copyCurrentSelection();
        }
    }

    /**
     * The format is chosen in a fixed order: HTML, then Markdown, then tab-separated as the
     * fallback, so text holding pipes with "---" as well as tabs is read as Markdown.
     */
    public void processTable(String text) {
        currentTable.clear();
        
        // معالجة جداول HTML
        if (text.toLowerCase().contains("<table")) {
            processHtmlTable(text);
        }
        // معالجة جداول Markdown
        else if (text.contains("|") && text.contains("---")) {
            processMarkdownTable(text);
        }
        // معالجة جداول Word
        else {
            processWordTable(text);
        }
    }

    private void processWordTable(String text) {
        String[] rows = text.split("\n");
        for (String row : rows) {
            // A line of only tabs splits to no cells and is skipped; an empty interior line still
            // yields one empty cell, and trimming drops a trailing carriage return.
            String[] cells = row.split("\t");
            ArrayList<String> cellList = new ArrayList<>();
            for (String cell : cells) {
                cellList.add(cell.trim());
            }
            if (!cellList.isEmpty()) {
                currentTable.add(cellList);
            }
        }
    }

    private void processHtmlTable(String text) {
        // Non-greedy groups with DOTALL keep each match inside one row or cell even across line
        // breaks; tags match in any case; nested tables are not separated.
        Pattern tablePattern = Pattern.compile("<tr[^>]*>(.*?)</tr>",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Pattern cellPattern = Pattern.compile("<t[dh][^>]*>(.*?)</t[dh]>",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        
        Matcher tableMatcher = tablePattern.matcher(text);
        while (tableMatcher.find()) {
            String row = tableMatcher.group(1);
            ArrayList<String> cellList = new ArrayList<>();
            
            Matcher cellMatcher = cellPattern.matcher(row);
            while (cellMatcher.find()) {
                // Inner tags are stripped after the cell is cut out, e.g. "<td><b>A</b></td>"
                // gives "A".
                String cellText = cellMatcher.group(1).replaceAll("<[^>]+>", "").trim();
                cellList.add(cellText);
            }
            
            if (!cellList.isEmpty()) {
                currentTable.add(cellList);
            }
        }
    }

    private void processMarkdownTable(String text) {
        String[] lines = text.split("\n");
        for (String line : lines) {
            // The "---" check drops the separator row under the header, along with any other line
            // containing three dashes.
            if (line.trim().startsWith("|") && !line.contains("---")) {
                String[] cells = line.split("\\|", -1);
                ArrayList<String> cellList = new ArrayList<>();
                // Skip first and last empty cells from split (the limit -1 keeps the last one)
                for (int i = 1; i < cells.length - 1; i++) {
                    // "| a | b |" splits to ["", " a ", " b ", ""], so i runs from 1 to 2 and the
                    // row becomes ["a", "b"]; a line without a closing pipe loses its last cell.
                    cellList.add(cells[i].trim());
                }
                if (!cellList.isEmpty()) {
                    currentTable.add(cellList);
                }
            }
        }
    }

    public String copyCurrentSelection() {
        if (currentTable.isEmpty()) {
            return null;
        }

        StringBuilder tableText = new StringBuilder();
        // Every row is rendered with this many columns, shorter rows getting empty cells, so the
        // grid stays rectangular.
        int[] columnWidths = calculateColumnWidths();

        if (columnWidths.length == 0) {
            return null;
        }

        // Add top border
        addTableBorder(tableText, columnWidths, '┌', '┐', '┬');

        // Add content rows
        for (int i = 0; i < currentTable.size(); i++) {
            ArrayList<String> row = currentTable.get(i);
            tableText.append('│');

            for (int j = 0; j < columnWidths.length; j++) {
                String cell = j < row.size() ? row.get(j) : "";
                // Each cell takes width+2 characters between bars, matching the width+2 dashes per
                // column in addTableBorder; e.g. widths {3,1} give "┌─────┬───┐" and row
                // ["abc","d"] gives "│ abc │ d │".
                tableText.append(' ')
                    .append(padRight(cell, columnWidths[j]))
                    .append(" │");
            }
            tableText.append('\n');

            // Add middle border if not last row
            if (i < currentTable.size() - 1) {
                addTableBorder(tableText, columnWidths, '├', '┤', '┼');
            }
        }

        // Add bottom border
        addTableBorder(tableText, columnWidths, '└', '┘', '┴');

        // Copy to clipboard
        String content = tableText.toString();
        ClipData clip = ClipData.newPlainText("table", content);
        // The boxed text replaces the clipboard and is also returned; handleTableCopy discards the
        // return value.
        clipboardManager.setPrimaryClip(clip);

        return content;
    }

    private int[] calculateColumnWidths() {
        if (currentTable.isEmpty()) {
            return new int[0];
        }

        int maxColumns = 0;
        for (ArrayList<String> row : currentTable) {
            maxColumns = Math.max(maxColumns, row.size());
        }

        // Widths are counted in Java chars, and the array length is the widest row's cell count,
        // not the first row's.
        int[] widths = new int[maxColumns];
        for (ArrayList<String> row : currentTable) {
            for (int i = 0; i < row.size(); i++) {
                String cell = row.get(i);
                if (cell != null) {
                    widths[i] = Math.max(widths[i], cell.length());
                }
            }
        }

        return widths;
    }

    private void addTableBorder(StringBuilder sb, int[] widths, char start, char end, char mid) {
        sb.append(start);
        for (int i = 0; i < widths.length; i++) {
            // The two extra dashes cover the space on each side of the cell text.
            sb.append(repeat('─', widths[i] + 2));
            sb.append(i < widths.length - 1 ? mid : end);
        }
        sb.append('\n');
    }

    private String padRight(String s, int width) {
        // "%-0s" has no valid width, so an all-empty column needs no padding
        if (width <= 0) {
            return s;
        }
        // Left-justifies in a field of width chars, e.g. ("ab", 4) gives "ab  "; width is the
        // column maximum, so no cell is longer.
        return String.format("%-" + width + "s", s);
    }

    private String repeat(char c, int count) {
        // A new char array is zero-filled, so replacing '\0' yields count copies of c.
        return new String(new char[count]).replace('\0', c);
    }

    public void selectColumn(int columnIndex) {
        // The bound uses the first row's cell count, so a column present only in longer later rows
        // cannot be selected; rows too short for the index are skipped.
        if (currentTable.isEmpty() || columnIndex < 0 || 
            columnIndex >= currentTable.get(0).size()) {
            return;
        }

        StringBuilder columnText = new StringBuilder();
        for (ArrayList<String> row : currentTable) {
            if (columnIndex < row.size()) {
                // Each cell ends with a newline, including the last one.
                columnText.append(row.get(columnIndex)).append("\n");
            }
        }

        ClipData clip = ClipData.newPlainText("column", columnText.toString());
        clipboardManager.setPrimaryClip(clip);
    }

    public void selectRow(int rowIndex) {
        if (currentTable.isEmpty() || rowIndex < 0 || rowIndex >= currentTable.size()) {
            return;
        }

        ArrayList<String> row = currentTable.get(rowIndex);
        StringBuilder rowText = new StringBuilder();
        for (String cell : row) {
            // Cells are joined with tabs, and the row ends with a trailing tab.
            rowText.append(cell).append("\t");
        }

        ClipData clip = ClipData.newPlainText("row", rowText.toString());
        clipboardManager.setPrimaryClip(clip);
    }
}
