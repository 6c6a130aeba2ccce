/*
 * Exercises FileBrowser0's file operations against a temporary directory. From a Browser it covers
 * touch, create, rename, print and delete. It also covers the static copyTree and moveTree, live
 * updates of the table and tree without any refresh call, the edit window with its find-replace
 * dialog, and the -diff start argument. Each test sets up options for its own directory and closes
 * every window afterwards. The helpers build a Browser on dir, find rows by name in tableData, and
 * dispatch a click straight to a component, so a selection and a button press can happen in one
 * Gui.edt block.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.tree.TreePath;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// File operations, copy and move, live refresh, the edit window, the diff.
class FileOperationsTest {
    @TempDir Path dir;

    @BeforeEach
    void setUp() {
        Gui.setUpOptions(dir);
    }

    @AfterEach
    void tearDown() throws Exception {
        Gui.closeAll();
    }

    static FileBrowser0.MyPath path(Path p) {
        return FileBrowser0.stringToMyPath(p.toString());
    }

    FileBrowser0.Browser browser() throws Exception {
        return Gui.edt(() -> new FileBrowser0().new Browser(path(dir)));
    }

    int row(FileBrowser0.Browser browser, String name) throws Exception {
        return Gui.edt(() -> rowOf(browser, name));
    }

    /**
     * Linear search of tableData by path text; returns -1 when absent.
     */
    static int rowOf(FileBrowser0.Browser browser, String name) {
        for (int i = 0; i < browser.tableData.size(); i++)
            if (browser.tableData.get(i).path.toString().equals(name))
                return i;
        return -1;
    }

    /**
     * dispatchEvent runs the component's listeners right away with one BUTTON1 MOUSE_CLICKED at
     * (1,1), so the click happens inside the caller's block and nothing can rebuild the table in
     * between.
     */
    static void clickNow(java.awt.Component c) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false,
                MouseEvent.BUTTON1));
    }

    @Test
    void touchCreateDeleteRenameAndPrint() throws Exception {
        FileBrowser0.Browser browser = browser();
        Path file = dir.resolve("new.txt");
        Gui.edt(() -> browser.editor.setText(file.toString()));
        // On a missing name Touch File creates an empty file; the second touch, after the time is
        // set far back, moves the time forward.
        Gui.click(Gui.button(browser, "Touch File"));
        assertEquals(0, Files.size(file));
        Files.setLastModifiedTime(file, FileTime.fromMillis(1000000000000L));
        Gui.click(Gui.button(browser, "Touch File"));
        assertTrue(Files.getLastModifiedTime(file).toMillis() > 1000000000000L);

        Gui.edt(() -> browser.editor.setText(dir.resolve("made").toString()));
        Gui.click(Gui.button(browser, "Create Directory"));
        assertTrue(Files.isDirectory(dir.resolve("made")));
        Gui.write(dir.resolve("made/deep/file"), "x");

        int created = row(browser, "new.txt");
        // Editing column 0 of the model renames the file on disk.
        Gui.edt(() -> browser.myTableModel.setValueAt("renamed.txt", created, 0));
        assertTrue(Files.exists(dir.resolve("renamed.txt")));
        assertFalse(Files.exists(file));

        // select and click in one go: the watcher may regenerate the table in between
        Thread.sleep(500);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for an autoflushing buffer so the printed path can be read, and
        // the finally block restores it even if the block throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Gui.edt(() -> {
                browser.regenerateTable();
                int made = rowOf(browser, "made");
                browser.table.setRowSelectionInterval(made, made);
                clickNow(Gui.button(browser, "Print Selected Path"));
            });
        } finally {
            System.setOut(out);
        }
        // One printed line must equal the full name of made.
        assertTrue(printed.toString().lines().anyMatch(path(dir.resolve("made")).fullName()::equals));

        Gui.edt(() -> {
            browser.regenerateTable();
            int made = rowOf(browser, "made");
            int renamed = rowOf(browser, "renamed.txt");
            browser.table.setRowSelectionInterval(made, made);
            browser.table.addRowSelectionInterval(renamed, renamed);
            // Delete tree removes both selected rows, made together with its nested content.
            clickNow(Gui.button(browser, "Delete tree"));
        });
        assertFalse(Files.exists(dir.resolve("made")));
        assertFalse(Files.exists(dir.resolve("renamed.txt")));
    }

    @Test
    void copyTreeFlagsAndMoveTree() throws Exception {
        Path from = Gui.write(dir.resolve("from.txt"), "new");
        Path to = Gui.write(dir.resolve("to.txt"), "old");
        Files.setLastModifiedTime(from, FileTime.fromMillis(1500000000000L));
        // With flag 0 the existing target keeps "old" and the call returns false. With flag 1 it
        // is overwritten with "new" and takes the source's time.
        assertFalse(FileBrowser0.copyTree(path(from), path(to), 0, null));
        assertEquals("old", Files.readString(to));
        assertTrue(FileBrowser0.copyTree(path(from), path(to), 1, null));
        assertEquals("new", Files.readString(to));
        assertEquals(1500000000000L, Files.getLastModifiedTime(to).toMillis());

        Gui.write(dir.resolve("tree/sub/leaf.txt"), "leaf");
        Files.setLastModifiedTime(dir.resolve("tree/sub/leaf.txt"), FileTime.fromMillis(1400000000000L));
        Files.createSymbolicLink(dir.resolve("tree/sub/ln"), Path.of("leaf.txt"));
        // The link target name holds a percent sign, a space and a non-ASCII letter; after the
        // move the target text must read the same.
        Files.createSymbolicLink(dir.resolve("tree/sub/odd"), Gui.write(dir.resolve("tree/sub/50% ü"), "").getFileName());
        Files.createDirectories(dir.resolve("target"));
        // target exists, but target/tree does not; the move carries contents, times and link
        // targets and removes the source.
        assertTrue(FileBrowser0.moveTree(path(dir.resolve("tree")), path(dir.resolve("target/tree"))));
        assertFalse(Files.exists(dir.resolve("tree")));
        assertEquals("leaf", Files.readString(dir.resolve("target/tree/sub/leaf.txt")));
        assertEquals(1400000000000L, Files.getLastModifiedTime(dir.resolve("target/tree/sub/leaf.txt")).toMillis());
        assertEquals(Path.of("leaf.txt"), Files.readSymbolicLink(dir.resolve("target/tree/sub/ln")));
        assertEquals(Path.of("50% ü"), Files.readSymbolicLink(dir.resolve("target/tree/sub/odd")));

        // a directory moved onto itself fails and is not deleted
        assertFalse(FileBrowser0.moveTree(path(dir.resolve("target")), path(dir.resolve("target/target"))));
        assertTrue(Files.exists(dir.resolve("target/tree/sub/leaf.txt")));

        // a move onto an existing target fails and leaves the source in place
        Gui.write(dir.resolve("again.txt"), "again");
        assertFalse(FileBrowser0.moveTree(path(dir.resolve("again.txt")), path(to)));
        assertTrue(Files.exists(dir.resolve("again.txt")));
    }

    @Test
    void liveRefreshOfTableAndTree() throws Exception {
        // gone.txt exists before the Browser is built, so its later deletion is a change inside an
        // already-expanded node.
        Gui.write(dir.resolve("watched/gone.txt"), "");
        FileBrowser0.Browser browser = browser();
        Gui.write(dir.resolve("appeared.txt"), "");
        // The new file must reach the table without any explicit refresh; waitFor polls until it
        // does.
        Gui.waitFor(() -> rowOf(browser, "appeared.txt") >= 0);

        // Builds the tree path of watched under the current selection, the dir node.
        TreePath watched = Gui.edt(() -> browser.tree.getSelectionPath()
                .pathByAddingChild(path(dir.resolve("watched"))));
        Gui.edt(() -> browser.tree.expandPath(watched));
        Files.createDirectories(dir.resolve("watched/child"));
        FileBrowser0.MyPath node = (FileBrowser0.MyPath) watched.getLastPathComponent();
        // treeChildren is filled once the node is expanded and the new directory has been picked
        // up.
        Gui.waitFor(() -> node.treeChildren != null && node.treeChildren.contains(path(dir.resolve("watched/child"))));

        // a file deleted there leaves the expansion and the selection; a new "sp ace" shows once, by its name
        TreePath child = watched.pathByAddingChild(path(dir.resolve("watched/child")));
        Gui.edt(() -> browser.tree.setSelectionPath(child));
        Gui.edt(() -> browser.tree.expandPath(child));
        Files.delete(dir.resolve("watched/gone.txt"));
        Files.createDirectories(dir.resolve("watched/child/sp ace"));
        FileBrowser0.MyPath childNode = (FileBrowser0.MyPath) child.getLastPathComponent();
        Gui.waitFor(() -> childNode.treeChildren != null
                && childNode.treeChildren.contains(path(dir.resolve("watched/child/sp ace"))));
        // Exactly one child, so "sp ace" appears only once despite the space in its name.
        assertEquals(1, Gui.edt(() -> childNode.treeChildren.size()));
        assertEquals(child, Gui.edt(() -> browser.tree.getSelectionPath()));
        assertTrue(Gui.edt(() -> browser.tree.isExpanded(watched)));
    }

    @Test
    void editWindowWithFindReplace() throws Exception {
        Path file = Gui.write(dir.resolve("edit.txt"), "one b\ntwo b\nthree\n");
        FileBrowser0.MyPath p = path(file);
        Gui.edt(() -> new FileBrowser0().makeFileEditWindow(p));
        FileBrowser0.EditWindow ew = Gui.frame(FileBrowser0.EditWindow.class, p.fullName());
        JTextArea text = ew.textArea;
        assertEquals("one b\ntwo b\nthree\n", Gui.edt(() -> text.getText()));

        // Write File saves the area's text to disk, and Read File reloads the file after it was
        // changed outside.
        Gui.edt(() -> text.setText("changed\n"));
        Gui.edt(() -> Gui.button(ew, "Write File").doClick());
        assertEquals("changed\n", Files.readString(file));
        Files.writeString(file, "one b\ntwo b\nthree\n");
        Gui.edt(() -> Gui.button(ew, "Read File").doClick());
        assertEquals("one b\ntwo b\nthree\n", Gui.edt(() -> text.getText()));

        Gui.edt(() -> text.select(0, 8));
        // The status label is the second component of the Print button's grandparent container.
        JLabel status = Gui.edt(() -> (JLabel) ((java.awt.Container) Gui.button(ew, "Print").getParent().getParent())
                .getComponent(1));
        assertEquals("lines: 1-2", Gui.edt(() -> status.getText()));

        // a write that fails says so in the status line
        Files.delete(file);
        Gui.edt(() -> Gui.button(ew, "Write File").doClick());
        assertEquals("write failed", Gui.edt(() -> status.getText()));
        Files.writeString(file, "one b\ntwo b\nthree\n");

        // a file too large to edit opens no edit window, so it can't be written over with nothing
        Path big = Gui.write(dir.resolve("big.txt"), "x".repeat(1000001));
        Gui.edt(() -> new FileBrowser0().makeFileEditWindow(path(big)));
        assertFalse(Gui.edt(() -> java.util.Arrays.stream(java.awt.Frame.getFrames())
                .anyMatch(f -> f.isDisplayable() && f.getTitle().equals(path(big).fullName()))));

        Gui.edt(() -> text.insert("X", 0));
        // Undo and Redo are looked up by name in the text area's ActionMap and called directly.
        Gui.edt(() -> text.getActionMap().get("Undo").actionPerformed(new ActionEvent(text, 0, "Undo")));
        assertEquals("one b\ntwo b\nthree\n", Gui.edt(() -> text.getText()));
        Gui.edt(() -> text.getActionMap().get("Redo").actionPerformed(new ActionEvent(text, 0, "Redo")));
        assertEquals("Xone b\ntwo b\nthree\n", Gui.edt(() -> text.getText()));
        Gui.edt(() -> text.setText("one b\ntwo b\nthree\n"));

        // A right-click on the text opens the Find - Replace window.
        Gui.click(text, MouseEvent.BUTTON3, 5, 5, 1);
        FileBrowser0.FindReplace fr = Gui.frame(FileBrowser0.FindReplace.class, "Find - Replace");
        // With the caret at 0, the first b is at index 4 of "one b".
        Gui.edt(() -> text.select(0, 0));
        Gui.edt(() -> fr.findField.setText("b"));
        Gui.edt(() -> Gui.button(fr, "Find:").doClick());
        assertEquals(4, Gui.edt(() -> text.getSelectionStart()));
        Gui.edt(() -> fr.replaceField.setText("B"));
        // Replaces the found b with B, then finds the next b at 10: "one B\n" is 6 characters and
        // "two " is 4 more.
        Gui.edt(() -> Gui.button(fr, "Replace/Find:").doClick());
        assertEquals("one B\ntwo b\nthree\n", Gui.edt(() -> text.getText()));
        assertEquals(10, Gui.edt(() -> text.getSelectionStart()));
        // No b remains after index 10, so the status reads "not found".
        Gui.edt(() -> Gui.button(fr, "Find:").doClick());
        assertEquals("not found", Gui.edt(() -> fr.status.getText()));

        Gui.edt(() -> fr.replaceField.setText("2,3"));
        Gui.edt(() -> Gui.button(fr, "Find Lines").doClick());
        assertEquals("two b\nthree\n", Gui.edt(() -> text.getSelectedText()));
        Gui.edt(() -> fr.replaceField.setText("x"));
        Gui.edt(() -> Gui.button(fr, "Find Lines").doClick());
        assertEquals("Bad line designation", Gui.edt(() -> fr.status.getText()));
    }

    @Test
    void diffStart() throws Exception {
        Path a = Gui.write(dir.resolve("a"), "a\nb\nc\nd\n");
        Path b = Gui.write(dir.resolve("b"), "a\nB\nc\nd\ne\n");
        // "-diff" followed by two files opens a diff window in place of a browser.
        FileBrowser0.main(new String[] {"-diff", a.toString(), b.toString()});
        FileBrowser0.EditWindow ew = Gui.frame(FileBrowser0.EditWindow.class,
                path(a).fullName() + " <> " + path(b).fullName());
        assertEquals("2c2\n< b\n---\n> B\n4a5\n> e\n", Gui.edt(() -> ew.textArea.getText()));
    }
}
