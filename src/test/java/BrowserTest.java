/*
 * Drives a FileBrowser0.Browser over a temporary directory that holds a sub-directory with a
 * child, a 1234-byte file, a relative symbolic link to that file and a dot file. It checks the
 * table listing, history navigation, the Directory box with its saved selections, and the options
 * file. setUp builds the tree and the browser before each test, and tearDown closes the windows
 * after it. names and cell read the table only through Gui.edt. optionsFileRoundTrip changes the
 * static FileBrowser0.options and windowsXPDSTHack, so it puts the flag back to false at the end.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JLabel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Browsing, the Directory box and its saved selections, the options file.
class BrowserTest {
    /**
     * A fresh directory for each test, also passed to Gui.setUpOptions.
     */
    @TempDir Path dir;
    FileBrowser0.Browser browser;

    @BeforeEach
    void setUp() throws Exception {
        // Comes before the files and the Browser are made, so the Browser constructor runs with
        // options already set up for this directory.
        Gui.setUpOptions(dir);
        Files.createDirectories(dir.resolve("b_dir/inner"));
        // 1234 bytes, so the size column is expected to render with a grouping separator as
        // "1,234".
        Gui.write(dir.resolve("a.txt"), "x".repeat(1234));
        // The target is relative, and the expected text of column 1 in this link's row is that
        // target, "a.txt".
        Files.createSymbolicLink(dir.resolve("l"), Path.of("a.txt"));
        Gui.write(dir.resolve(".hidden"), "");
        // Browser is an inner class, so it needs an enclosing FileBrowser0 instance, and it takes
        // the directory as a MyPath.
        browser = Gui.edt(() -> new FileBrowser0().new Browser(FileBrowser0.stringToMyPath(dir.toString())));
    }

    @AfterEach
    void tearDown() throws Exception {
        Gui.closeAll();
    }

    /**
     * Returns the path text of each tableData entry in table order, which is the order the
     * assertions compare.
     */
    List<String> names() throws Exception {
        return Gui.edt(() -> {
            List<String> names = new ArrayList<>();
            for (FileBrowser0.TableData d : browser.tableData)
                names.add(d.path.toString());
            return names;
        });
    }

    /**
     * Prepares the renderer for one cell and reads its JLabel text, so the test sees the formatted
     * text shown on screen and not the raw model value.
     */
    String cell(int row, int column) throws Exception {
        return Gui.edt(() -> ((JLabel) browser.table.prepareRenderer(
                browser.table.getCellRenderer(row, column), row, column)).getText());
    }

    @Test
    void browseTableHistoryAndDotFiles() throws Exception {
        // Directories come before files, and .hidden is left out while dot files are hidden.
        assertEquals(List.of("b_dir", "a.txt", "l"), names());
        assertEquals("1,234", cell(1, 1));
        assertEquals("a.txt", cell(2, 1));

        // double-click the directory row enters it
        int y = Gui.edt(() -> browser.table.getCellRect(0, 0, true).y + 2);
        // Clicks 5 pixels in and 2 pixels below the top of row 0 with a click count of 2, a
        // double-click on b_dir; the tree selection is expected to follow.
        Gui.click(browser.table, MouseEvent.BUTTON1, 5, y, 2);
        assertEquals(List.of("inner"), names());
        assertEquals(FileBrowser0.stringToMyPath(dir.resolve("b_dir").toString()),
                Gui.edt(() -> browser.tree.getLastSelectedPathComponent()));

        // Last goes back to dir, Next goes forward to b_dir again, and Parent from b_dir returns
        // to dir.
        Gui.click(Gui.button(browser.getJMenuBar(), "Goto last directory"));
        assertEquals(List.of("b_dir", "a.txt", "l"), names());
        Gui.click(Gui.button(browser.getJMenuBar(), "Goto next directory"));
        assertEquals(List.of("inner"), names());
        Gui.click(Gui.button(browser.getJMenuBar(), "Goto parent directory"));
        assertEquals(List.of("b_dir", "a.txt", "l"), names());

        // After the click the button reads "Hide dot files", and .hidden sorts before a.txt
        // because '.' precedes 'a'.
        Gui.click(Gui.button(browser.getJMenuBar(), "Show dot files"));
        assertEquals(List.of("b_dir", ".hidden", "a.txt", "l"), names());
        assertNotNull(Gui.button(browser.getJMenuBar(), "Hide dot files"));
    }

    @Test
    void directoryBoxGoCompletionAndSelections() throws Exception {
        // Go selects the nearest existing directory
        Gui.edt(() -> browser.editor.setText(dir.resolve("b_dir/missing/deeper").toString()));
        // The typed path has two missing trailing parts, and b_dir is the deepest part that
        // exists.
        Gui.click(Gui.button(browser.getJMenuBar(), "Go"));
        FileBrowser0.MyPath bDir = FileBrowser0.stringToMyPath(dir.resolve("b_dir").toString());
        assertEquals(bDir, Gui.edt(() -> browser.tree.getLastSelectedPathComponent()));
        assertEquals(List.of("inner"), names());
        // a typed name with characters outside ASCII is found as it is
        Gui.write(dir.resolve("ünï€/x.txt"), "");
        Gui.edt(() -> browser.editor.setText(dir.resolve("ünï€").toString()));
        Gui.click(Gui.button(browser.getJMenuBar(), "Go"));
        assertEquals(List.of("x.txt"), names());

        // Enter only corrects the typed text; a Go after it shows the directory Go found
        Gui.edt(() -> browser.editor.setText(dir.resolve("b_dir/inner/zzz").toString()));
        // postActionEvent fires the field's action listeners as Enter would; the text is expected
        // to shrink to the existing b_dir/inner.
        Gui.edt(() -> browser.editor.postActionEvent());
        assertEquals(dir.resolve("b_dir/inner").toString(), Gui.edt(() -> browser.editor.getText()));
        Gui.edt(() -> browser.editor.setText(bDir.fullName()));
        Gui.click(Gui.button(browser.getJMenuBar(), "Go"));
        assertEquals(List.of("inner"), names());

        // Tab completes a directory name
        Gui.edt(() -> browser.editor.setText(dir.resolve("b_d").toString()));
        // A KEY_TYPED event carries VK_UNDEFINED and the character '\t'; it is handed straight to
        // each key listener, so it never passes through focus handling, which would otherwise take
        // the Tab.
        KeyEvent tab = new KeyEvent(browser.editor, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                KeyEvent.VK_UNDEFINED, '\t');
        Gui.edt(() -> {
            for (KeyListener l : browser.editor.getKeyListeners())
                l.keyTyped(tab);
        });
        // b_d matches only b_dir, which is completed with a trailing '/'.
        assertEquals(dir.resolve("b_dir") + "/", Gui.edt(() -> browser.editor.getText()));

        // Add keeps the selection, the drop-down lists sub-directories, and at the root the selections
        Gui.edt(() -> browser.selectionBox.setSelectedItem(bDir));
        Gui.click(Gui.button(browser.getJMenuBar(), "Add"));
        // Add is expected to store the selection's fullName under the Selections key of the static
        // options.
        assertTrue(FileBrowser0.options.get("Selections").contains(bDir.fullName()));
        Gui.edt(() -> browser.editor.setText(bDir.fullName()));
        // With b_dir in the field, opening the drop-down lists its sub-directory inner first.
        Gui.edt(() -> browser.selectionBox.firePopupMenuWillBecomeVisible());
        assertEquals("inner", Gui.edt(() -> browser.selectionBox.getItemAt(0).toString()));
        Gui.edt(() -> browser.editor.setText(""));
        // With an empty field the list ends with the saved selections, so bDir is the last item.
        Gui.edt(() -> browser.selectionBox.firePopupMenuWillBecomeVisible());
        assertEquals(bDir, Gui.edt(() -> browser.selectionBox.getItemAt(browser.selectionBox.getItemCount() - 1)));

        // Delete removes it again
        Gui.edt(() -> browser.selectionBox.setSelectedItem(bDir));
        Gui.click(Gui.button(browser.getJMenuBar(), "Delete"));
        assertFalse(FileBrowser0.options.get("Selections").contains(bDir.fullName()));
    }

    @Test
    void optionsFileRoundTrip() throws Exception {
        // Calls add on options.get("Selections") directly, so that list must already exist after
        // setUp.
        FileBrowser0.options.get("Selections").add("/some/where");
        FileBrowser0.options.put("Settings", new ArrayList<>(List.of("WindowsXPDSTHack: Yes")));
        // The expected file has each section as its bracketed name, then its entries, then a blank
        // line, with Selections before Settings.
        FileBrowser0.writeOptions();
        assertEquals(List.of("[Selections]", "/some/where", "", "[Settings]", "WindowsXPDSTHack: Yes", ""),
                Files.readAllLines(FileBrowser0.optionPath));

        // Clearing both the map and the flag first shows that readOptions restores both from the
        // file.
        FileBrowser0.options.clear();
        FileBrowser0.windowsXPDSTHack = false;
        FileBrowser0.readOptions();
        assertEquals(List.of("/some/where"), FileBrowser0.options.get("Selections"));
        assertTrue(FileBrowser0.windowsXPDSTHack);
        // The flag is static and shared with other tests, so it is reset.
        FileBrowser0.windowsXPDSTHack = false;
    }
}
