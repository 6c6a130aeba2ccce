/*
 * Test helpers that send every GUI step through edt, which blocks the test thread until the event
 * dispatch thread has run the step and then hands back its result or its exception. waitFor and
 * frame build on edt to poll until a window shows up. click injects mouse events, and button
 * searches a window's component tree. setUpOptions must run before a test touches the program's
 * options.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

// Drives the program's Swing windows from the tests, on the event dispatch thread.
class Gui {
    static void setUpOptions(Path dir) {
        // Points the program's options file into the given directory and loads it, so each test
        // starts from options in its own directory.
        FileBrowser0.optionPath = dir.resolve(".filebrowserrc");
        FileBrowser0.readOptions();
    }

    static <T> T edt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The task runs on the dispatch thread, where the caller could not catch its exception, so
        // the result and any failure are carried out in AtomicReferences.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        // Rethrowing here makes a test fail at the step that broke.
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    static void edt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Each round evaluates the condition on the dispatch thread and sleeps 50 ms; after 15000
        // ms (15 s) it fails with an AssertionError.
        while (!edt(condition)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    // The program's buttons listen for mouse clicks, not actions.
    static void click(Component c, int button, int x, int y, int count) throws Exception {
        edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                0, x, y, count, false, button)));
    }

    static void click(Component c) throws Exception {
        // A single left click at (1, 1), which lands inside any component at least 2 by 2 pixels.
        click(c, MouseEvent.BUTTON1, 1, 1, 1);
    }

    static AbstractButton button(Container in, String textOrTip) {
        // Depth-first search that returns the first button, in component order, whose text or
        // tooltip equals the argument, or null if none does.
        for (Component c : in.getComponents()) {
            if (c instanceof AbstractButton && (textOrTip.equals(((AbstractButton) c).getText())
                    || textOrTip.equals(((JComponent) c).getToolTipText())))
                return (AbstractButton) c;
            if (c instanceof Container) {
                AbstractButton b = button((Container) c, textOrTip);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    static <T extends Frame> T frame(Class<T> type, String title) throws Exception {
        // Waits until a match exists, then looks it up again and returns it.
        waitFor(() -> find(type, title) != null);
        return find(type, title);
    }

    private static <T extends Frame> T find(Class<T> type, String title) {
        // Only displayable frames count, so frames that closeAll disposed after earlier tests are
        // skipped; a null title matches any title.
        for (Frame f : Frame.getFrames())
            if (type.isInstance(f) && f.isDisplayable() && (title == null || title.equals(f.getTitle())))
                return type.cast(f);
        return null;
    }

    static void closeAll() throws Exception {
        edt(() -> {
            for (Frame f : Frame.getFrames())
                f.dispose();
        });
    }

    static Path write(Path p, String s) throws Exception {
        // The parents are created first, so a nested path such as data/a.txt is written in one
        // call; p is returned.
        Files.createDirectories(p.getParent());
        return Files.writeString(p, s);
    }
}
