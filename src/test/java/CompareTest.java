/*
 * Builds left and right trees under a temporary directory with exact contents and modification
 * times, then checks how FileBrowser0.PathCompare sorts each entry into a Direction and what its
 * window does. The helpers file and link create entries with a given time, and path converts to
 * MyPath. compare calls compareDirectories straight into a list and keys each row's Direction by
 * its path relative to its own root. The window tests start FileBrowser0.main with both roots,
 * look up the PathCompare frame, and treat a red Refresh or Synchronize background as a run still
 * in progress.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.JButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Compare and synchronize two directory trees, the diff from the compare window.
class CompareTest {
    @TempDir Path dir;
    Path left, right;
    /**
     * Base time in milliseconds; offsets of 400 ms, 5 s and one hour from it decide the expected
     * directions.
     */
    static final long T = 1600000000000L;

    @BeforeEach
    void setUp() throws Exception {
        Gui.setUpOptions(dir);
        left = Files.createDirectories(dir.resolve("left"));
        right = Files.createDirectories(dir.resolve("right"));
    }

    @AfterEach
    void tearDown() throws Exception {
        Gui.closeAll();
    }

    static Path file(Path p, String content, long mtime) throws Exception {
        Gui.write(p, content);
        // Set after writing, because writing changes the modification time.
        Files.setLastModifiedTime(p, FileTime.fromMillis(mtime));
        return p;
    }

    /**
     * The time is set through BasicFileAttributeView with NOFOLLOW_LINKS, so it lands on the link
     * itself and not on its target, which may not exist; the two null arguments leave the access
     * and creation times unchanged.
     */
    static void link(Path p, String target, long mtime) throws Exception {
        Files.createSymbolicLink(p, Path.of(target));
        Files.getFileAttributeView(p, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                .setTimes(FileTime.fromMillis(mtime), null, null);
    }

    static FileBrowser0.MyPath path(Path p) {
        return FileBrowser0.stringToMyPath(p.toString());
    }

    /**
     * Sets the local hack flag and runs the comparison into a fresh list. Each row is keyed by the
     * suffix of its left path under the left root, or by its right path under the right root when
     * it has no left entry.
     */
    Map<String, FileBrowser0.Direction> compare(FileBrowser0.PathCompare pc, boolean xpDstHack) throws Exception {
        ArrayList<FileBrowser0.CompareTableData> rows = new ArrayList<>();
        pc.localXPDSTHack = xpDstHack;
        pc.compareDirectories(path(left), path(right), rows);
        Map<String, FileBrowser0.Direction> result = new TreeMap<>();
        for (FileBrowser0.CompareTableData row : rows)
            result.put(row.left != null ? FileBrowser0.getSuffix(path(left), row.left.path)
                    : FileBrowser0.getSuffix(path(right), row.right.path), row.direction);
        return result;
    }

    @Test
    void compareDirectoriesDefaultDirections() throws Exception {
        // Entries on one side only are expected to get a create direction toward the other side: a
        // file, a non-empty or empty directory, and a link.
        file(left.resolve("onlyLeft"), "x", T);
        file(left.resolve("onlyLeftDir/inner"), "x", T);
        link(left.resolve("onlyLeftLink"), "onlyLeft", T);
        file(right.resolve("onlyRight"), "x", T);
        Files.createDirectories(right.resolve("onlyRightDir"));
        link(right.resolve("onlyRightLink"), "onlyRight", T);
        // Left is 5 s newer, so the right copy is overwritten as older.
        file(left.resolve("leftNewer"), "x", T + 5000);
        file(right.resolve("leftNewer"), "x", T);
        file(left.resolve("rightNewer"), "x", T);
        file(right.resolve("rightNewer"), "x", T + 5000);
        // Same size and only 400 ms apart; equal is missing from expected, so it must produce no
        // row.
        file(left.resolve("equal"), "x", T);
        file(right.resolve("equal"), "x", T + 400);
        // Same time, different size: expected rightOverwriteNewer.
        file(left.resolve("otherSize"), "x", T);
        file(right.resolve("otherSize"), "xy", T);
        // Exactly one hour apart: a row without the hack, none with it.
        file(left.resolve("hour"), "x", T);
        file(right.resolve("hour"), "x", T + 3600000);
        // A directory on one side facing a file on the other is expected to give one row for the
        // whole directory, not rows for its children.
        file(left.resolve("dirVsFile/inner"), "x", T);
        file(right.resolve("dirVsFile"), "x", T);
        file(left.resolve("fileVsDir"), "x", T);
        file(right.resolve("fileVsDir/inner"), "x", T);
        // Different targets: the newer right link overwrites the left. sameLinks points at the
        // same target and gives no row despite being 5 s apart.
        link(left.resolve("links"), "a", T);
        link(right.resolve("links"), "b", T + 5000);
        link(left.resolve("sameLinks"), "a", T);
        link(right.resolve("sameLinks"), "a", T + 5000);
        // A link facing a regular file of the same name gives its own direction in each order.
        link(left.resolve("linkVsFile"), "a", T);
        file(right.resolve("linkVsFile"), "x", T);
        file(left.resolve("fileVsLink"), "x", T);
        link(right.resolve("fileVsLink"), "a", T);
        // both is a directory on each side, so only its child appears, keyed as both/deeper.
        file(left.resolve("both/deeper"), "x", T);
        Files.createDirectories(right.resolve("both"));
        // Dot files take part in the comparison.
        file(left.resolve(".dot"), "x", T);

        // PathCompare is an inner class built with a title and the two roots; compare then calls
        // compareDirectories on it directly.
        FileBrowser0.PathCompare pc = Gui.edt(() -> new FileBrowser0().new PathCompare("Comparing", path(left), path(right)));
        Map<String, FileBrowser0.Direction> expected = new TreeMap<>(Map.ofEntries(
                Map.entry("onlyLeft", FileBrowser0.Direction.rightCreateFile),
                Map.entry("onlyLeftDir", FileBrowser0.Direction.rightCreateDirectory),
                Map.entry("onlyLeftLink", FileBrowser0.Direction.rightCreateLink),
                Map.entry("onlyRight", FileBrowser0.Direction.leftCreateFile),
                Map.entry("onlyRightDir", FileBrowser0.Direction.leftCreateDirectory),
                Map.entry("onlyRightLink", FileBrowser0.Direction.leftCreateLink),
                Map.entry("leftNewer", FileBrowser0.Direction.rightOverwriteOlder),
                Map.entry("rightNewer", FileBrowser0.Direction.leftOverwriteOlder),
                Map.entry("otherSize", FileBrowser0.Direction.rightOverwriteNewer),
                Map.entry("hour", FileBrowser0.Direction.leftOverwriteOlder),
                Map.entry("dirVsFile", FileBrowser0.Direction.leftDirectoryOverwriteRightFile),
                Map.entry("fileVsDir", FileBrowser0.Direction.rightDirectoryOverwriteLeftFile),
                Map.entry("links", FileBrowser0.Direction.rightLinkOverwriteLeft),
                Map.entry("linkVsFile", FileBrowser0.Direction.rightOverwriteLeftLink),
                Map.entry("fileVsLink", FileBrowser0.Direction.leftOverwriteRightLink),
                Map.entry("both/deeper", FileBrowser0.Direction.rightCreateFile),
                Map.entry(".dot", FileBrowser0.Direction.rightCreateFile)));
        assertEquals(expected, compare(pc, false));

        // With the hack, the one-hour difference counts as equal and only hour drops out.
        expected.remove("hour");
        assertEquals(expected, compare(pc, true));
    }

    FileBrowser0.PathCompare openAndRefresh() throws Exception {
        // main with two directory arguments is expected to open a compare window, which Gui.frame
        // then finds by class.
        FileBrowser0.main(new String[] {left.toString(), right.toString()});
        FileBrowser0.PathCompare pc = Gui.frame(FileBrowser0.PathCompare.class, null);
        refresh(pc);
        return pc;
    }

    static void refresh(FileBrowser0.PathCompare pc) throws Exception {
        Gui.click(pc.refresh); // turns it red until the comparison is done
        // Polls until the Refresh background is no longer red.
        Gui.waitFor(() -> !Color.RED.equals(pc.refresh.getBackground()));
    }

    @Test
    void refreshCheckAllSynchronizeAndRefreshAgain() throws Exception {
        file(left.resolve("onlyLeft"), "left", T);
        Files.createDirectories(right.resolve("onlyRightDir/sub"));
        file(left.resolve("newer"), "new text", T + 5000);
        file(right.resolve("newer"), "old", T);
        link(left.resolve("aLink"), "onlyLeft", T);
        link(left.resolve("changedLink"), "newer", T);
        link(right.resolve("changedLink"), "onlyLeft", T + 5000);
        link(left.resolve("olderLink"), "newer", T + 5000);
        link(right.resolve("olderLink"), "onlyLeft", T);
        FileBrowser0.PathCompare pc = openAndRefresh();
        // Six rows: onlyLeft, onlyRightDir, newer, aLink, changedLink and olderLink. countLabels
        // is indexed by Direction ordinal.
        assertEquals(6, Gui.edt(() -> pc.compareTable.getRowCount()));
        // onlyLeft is the only file to create on the right, and nothing is to be created on the
        // left.
        assertEquals("1", Gui.edt(() -> pc.countLabels[FileBrowser0.Direction.rightCreateFile.ordinal()].getText()));
        assertEquals("0", Gui.edt(() -> pc.countLabels[FileBrowser0.Direction.leftCreateFile.ordinal()].getText()));

        Gui.click(Gui.button(pc, "Check All"));
        assertTrue(Gui.edt(() -> pc.compareData.stream().allMatch(d -> d.check)));
        Gui.click(Gui.button(pc, "Synchronize"));
        // Waits for both signs that the run is over: every check cleared and Synchronize no longer
        // red.
        Gui.waitFor(() -> pc.compareData.stream().noneMatch(d -> d.check)
                && !Color.RED.equals(Gui.button(pc, "Synchronize").getBackground()));
        assertEquals("left", Files.readString(right.resolve("onlyLeft")));
        // The right-only directory is created on the left together with its sub-directory.
        assertTrue(Files.isDirectory(left.resolve("onlyRightDir/sub")));
        assertEquals("new text", Files.readString(right.resolve("newer")));
        assertEquals(Path.of("onlyLeft"), Files.readSymbolicLink(right.resolve("aLink")));
        // The newer side's target wins for each link: changedLink on the left takes the right's
        // target, and olderLink on the right takes the left's.
        assertEquals(Path.of("onlyLeft"), Files.readSymbolicLink(left.resolve("changedLink")));
        assertEquals(Path.of("newer"), Files.readSymbolicLink(right.resolve("olderLink")));

        // A new comparison after synchronizing finds no differences left.
        refresh(pc);
        assertEquals(0, Gui.edt(() -> pc.compareTable.getRowCount()));
    }

    @Test
    void rightClickSynchronizeCopiesOnlyTimes() throws Exception {
        file(left.resolve("t"), "AAA", T + 50000);
        file(right.resolve("t"), "BBB", T);
        FileBrowser0.PathCompare pc = openAndRefresh();
        Gui.click(Gui.button(pc, "Check All"));
        // A right-click (BUTTON3) on Synchronize leaves the content as "BBB" but copies the left
        // file's time to the right file.
        Gui.click(Gui.button(pc, "Synchronize"), MouseEvent.BUTTON3, 1, 1, 1);
        Gui.waitFor(() -> pc.compareData.stream().noneMatch(d -> d.check));
        assertEquals("BBB", Files.readString(right.resolve("t")));
        assertEquals(T + 50000, Files.getLastModifiedTime(right.resolve("t")).toMillis());
    }

    @Test
    void leftClickRefreshAppliesWindowsXPDSTHackRightClickDoesNot() throws Exception {
        file(left.resolve("hour"), "x", T);
        file(right.resolve("hour"), "x", T + 3600000);
        // the [Settings] of the options file, which main reads at the start
        Files.writeString(FileBrowser0.optionPath, "[Settings]\nWindowsXPDSTHack: Yes\n");
        try {
            FileBrowser0.PathCompare pc = openAndRefresh();
            // The left-click Refresh in openAndRefresh applies the hack read from the options, so
            // there is no row; the right-click Refresh then shows the one-hour difference.
            assertEquals(0, Gui.edt(() -> pc.compareTable.getRowCount()));
            Gui.click(pc.refresh, MouseEvent.BUTTON3, 1, 1, 1);
            Gui.waitFor(() -> !Color.RED.equals(pc.refresh.getBackground()));
            assertEquals(1, Gui.edt(() -> pc.compareTable.getRowCount()));
        } finally {
            // The flag is static, so it is reset even if an assertion fails.
            FileBrowser0.windowsXPDSTHack = false;
        }
    }

    @Test
    void arrowClicksAndTargetButtons() throws Exception {
        file(left.resolve("t"), "AAA", T + 50000);
        file(right.resolve("t"), "BBB", T);
        FileBrowser0.PathCompare pc = openAndRefresh();
        // Column 4 holds the direction arrow; the click lands 5 pixels inside that cell.
        Rectangle arrow = Gui.edt(() -> pc.compareTable.getCellRect(0, 4, true));
        Gui.click(pc.compareTable, MouseEvent.BUTTON1, arrow.x + 5, arrow.y + 5, 1);
        // The click flips the default rightOverwriteOlder to the opposite direction and updates
        // the matching count label.
        assertEquals(FileBrowser0.Direction.leftOverwriteNewer, Gui.edt(() -> pc.compareData.get(0).direction));
        assertEquals("1", Gui.edt(() -> pc.countLabels[FileBrowser0.Direction.leftOverwriteNewer.ordinal()].getText()));
        // Target Right, Target Left and Default Target act on the selected rows, so every row is
        // selected first.
        Gui.edt(() -> pc.compareTable.selectAll());
        Gui.click(Gui.button(pc, "Target Right"));
        assertEquals(FileBrowser0.Direction.rightOverwriteOlder, Gui.edt(() -> pc.compareData.get(0).direction));
        Gui.click(Gui.button(pc, "Target Left"));
        assertEquals(FileBrowser0.Direction.leftOverwriteNewer, Gui.edt(() -> pc.compareData.get(0).direction));
        Gui.click(Gui.button(pc, "Default Target"));
        assertEquals(FileBrowser0.Direction.rightOverwriteOlder, Gui.edt(() -> pc.compareData.get(0).direction));

        // right click on the arrow of two files: the diff window
        Gui.click(pc.compareTable, MouseEvent.BUTTON3, arrow.x + 5, arrow.y + 5, 1);
        // The diff window's title is the two full names joined by " <> ".
        FileBrowser0.EditWindow diff = Gui.frame(FileBrowser0.EditWindow.class,
                path(left.resolve("t")).fullName() + " <> " + path(right.resolve("t")).fullName());
        assertEquals("1c1\n< AAA\n---\n> BBB\n", Gui.edt(() -> diff.textArea.getText()));
    }

    /**
     * Finds a row by the name of its left entry, or its right entry when it has no left one;
     * returns -1 when no row matches.
     */
    static int row(FileBrowser0.PathCompare pc, String name) {
        for (int i = 0; i < pc.compareData.size(); i++)
            if ((pc.compareData.get(i).left != null ? pc.compareData.get(i).left : pc.compareData.get(i).right)
                    .path.toString().equals(name))
                return i;
        return -1;
    }

    @Test
    void linkArrowClicksTargetsAndSynchronize() throws Exception {
        link(left.resolve("onlyLeftLink"), "x", T);
        link(right.resolve("onlyRightLink"), "x", T);
        link(left.resolve("links"), "a", T);
        link(right.resolve("links"), "b", T + 5000);
        FileBrowser0.PathCompare pc = openAndRefresh();

        // a click on the arrow of a link on one side only turns it into deleting that link
        for (String name : new String[] {"onlyLeftLink", "onlyRightLink"}) {
            int row = Gui.edt(() -> row(pc, name));
            Rectangle arrow = Gui.edt(() -> pc.compareTable.getCellRect(row, 4, true));
            Gui.click(pc.compareTable, MouseEvent.BUTTON1, arrow.x + 5, arrow.y + 5, 1);
            // Setting column 0 through the model checks the row, so Synchronize acts on it.
            Gui.edt(() -> pc.compareTableModel.setValueAt(true, row, 0));
        }
        assertEquals(FileBrowser0.Direction.leftDeleteLink, Gui.edt(() -> pc.compareData.get(row(pc, "onlyLeftLink")).direction));
        assertEquals(FileBrowser0.Direction.rightDeleteLink, Gui.edt(() -> pc.compareData.get(row(pc, "onlyRightLink")).direction));

        // Target Right and Target Left on links on both sides
        int links = Gui.edt(() -> row(pc, "links"));
        Gui.edt(() -> pc.compareTable.setRowSelectionInterval(links, links));
        Gui.click(Gui.button(pc, "Target Right"));
        assertEquals(FileBrowser0.Direction.leftLinkOverwriteRight, Gui.edt(() -> pc.compareData.get(links).direction));
        Gui.click(Gui.button(pc, "Target Left"));
        assertEquals(FileBrowser0.Direction.rightLinkOverwriteLeft, Gui.edt(() -> pc.compareData.get(links).direction));

        // a Refresh while Synchronize runs says BUSY and keeps the rows
        JButton synchronize = (JButton) Gui.button(pc, "Synchronize");
        // Painting Synchronize red makes a run look active. After Refresh the three rows must
        // remain, and the colour is then copied back from Refresh so the real Synchronize below is
        // not seen as busy.
        Gui.edt(() -> synchronize.setBackground(Color.RED));
        Gui.click(pc.refresh);
        assertEquals(3, Gui.edt(() -> pc.compareData.size()));
        Gui.edt(() -> synchronize.setBackground(pc.refresh.getBackground()));

        Gui.click(synchronize);
        Gui.waitFor(() -> pc.compareData.stream().noneMatch(d -> d.check) && !Color.RED.equals(synchronize.getBackground()));
        // Both checked one-sided links are deleted, and the right links entry still points at b.
        assertFalse(Files.exists(left.resolve("onlyLeftLink"), LinkOption.NOFOLLOW_LINKS));
        assertFalse(Files.exists(right.resolve("onlyRightLink"), LinkOption.NOFOLLOW_LINKS));
        assertEquals(Path.of("b"), Files.readSymbolicLink(right.resolve("links")));
    }
}
