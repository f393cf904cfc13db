/*
 * Each test calls a public method the way other code would, then reads the result through the
 * application's real ClipboardManager or the method's return value. clip() reads the text of the
 * first item of the current clip, so it expects a clip to exist. GRID is the single expected
 * rendering for all three input formats of the same table.
 */
package com.dorbezo.keyboar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;

import com.nordelix.swipetoreply.DimensionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** TableCopyHandler, DimensionUtils.getDP and ClipboardAdapter's search, as other code calls them. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard =
            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

    private String clip() {
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Each column is as wide as its widest cell, padded by one space on each side: "a"/"ccc" give
     * width 3 and 5 dashes, "bb" gives width 2 and 4 dashes. The short second row's missing cell
     * is filled with blanks.
     */
    private static final String GRID = "┌─────┬────┐\n"
            + "│ a   │ bb │\n"
            + "├─────┼────┤\n"
            + "│ ccc │    │\n"
            + "└─────┴────┘\n";

    @Test
    public void tablesFromWordHtmlAndMarkdownBecomeOneGridOnTheClipboard() {
        TableCopyHandler handler = new TableCopyHandler(context);
        // The same two-row table as tab-separated text, as HTML with a header cell, bold text and
        // a newline between rows, and as Markdown with a separator row. Each must produce GRID, so
        // neither the tags nor the separator row become cells.
        String[] tables = {
                "a\tbb\nccc",
                "<table><tr><th>a</th><td><b>bb</b></td></tr>\n<tr><td>ccc</td></tr></table>",
                "| a | bb |\n|---|---|\n| ccc |\n"};
        for (String table : tables) {
            handler.handleTableCopy(table);
            assertEquals(table, GRID, clip());
        }
    }

    @Test
    public void rowAndColumnOfTheTableAreCopied() {
        TableCopyHandler handler = new TableCopyHandler(context);
        // Rows and columns are numbered from 0: row 1 copies each of its cells followed by a tab,
        // and column 1 copies each row's second cell followed by a newline.
        handler.processTable("a\tbb\nccc\tdd");
        handler.selectRow(1);
        assertEquals("ccc\tdd\t", clip());
        handler.selectColumn(1);
        assertEquals("bb\ndd\n", clip());
    }

    @Test
    public void textWithoutTableIsNotCopied() {
        TableCopyHandler handler = new TableCopyHandler(context);
        // A single line holding a pipe is not taken for a table: the clipboard stays empty, and
        // with nothing processed copyCurrentSelection returns null.
        assertFalse(handler.detectTable("one line | no table"));
        handler.handleTableCopy("one line | no table");
        assertNull(clipboard.getPrimaryClip());
        assertNull(handler.copyCurrentSelection());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void getDPRoundsUpToWholePixels() {
        assertEquals(0, DimensionUtils.getDP(0, context));
        assertEquals(1, DimensionUtils.getDP(0.1f, context));
        assertEquals(21, DimensionUtils.getDP(10.25f, context));
    }

    @Test
    public void clipboardSearchShowsMatchesUntilDisabled() {
        ClipboardAdapter adapter = new ClipboardAdapter(context, null);
        adapter.updateItems(Arrays.asList("Hello World", "bye", "say hello"));
        // The search ignores case and keeps list order: "HELLO" matches "Hello World" and "say
        // hello", so "say hello" is item 1. Turning search off brings back all three items.
        adapter.enableSearch("HELLO");
        assertEquals(2, adapter.getCount());
        assertEquals("say hello", adapter.getItem(1));
        adapter.disableSearch();
        assertEquals(3, adapter.getCount());
    }
}
