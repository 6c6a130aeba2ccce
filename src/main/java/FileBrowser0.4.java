import com.jcraft.jsch.Session;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

class FileBrowser0 {

//---------------------------------------------------------------------------------------

    static int windowCount = 0;                         // number of active FileBrowser windows
    static Toolkit toolkit = Toolkit.getDefaultToolkit();    // for keyboard shortcuts
    static Charset fileCharset = Charset.availableCharsets().get("UTF-8");   // for file encoding/decoding
    static TreeMap<String, Session> sessions = new TreeMap<>();

//---------------------------------------------------------------------------------------

    // find-replace window
    static class FindReplace extends JFrame {
        static final long serialVersionUID = 42L;
        FindReplace(EditWindow ew) {
            this.setTitle("Find - Replace");         // title window
            this.addWindowListener(new WindowAdapter() {   // close, not quit upon [x]
                public void windowClosing(WindowEvent e) {
                    if (--windowCount == 0) {            // reduce number of windows
                        //                               // no open windows
                        for(Map.Entry<String, Session> pair : sessions.entrySet())
                            pair.getValue().disconnect();
                        writeOptions();                  // and save current options
                    }
                    dispose();                           // close it
                }
            });
            ++windowCount;                               // increase number of windows

            // place to the right of the editing window
            textArea = ew.textArea;
            Rectangle r = ew.getBounds();                 // bound info for file window
            this.setLocation(r.x+r.width, r.y);

            this.setTitle("Find - Replace");        // title window

            JPanel argsPanel = new JPanel();         // buttons, text areas

        // button for finding

            JPanel btns1 = new JPanel(new GridLayout(2, 1));   // two rows, one column
            btns1.add(new JButton("Find:") {
                static final long serialVersionUID = 42L;
                {addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        status.setText("");
                        String text = textArea.getText();
                        String find = findField.getText();
                        int end = textArea.getSelectionEnd();
                        int location = text.indexOf(find, end);
                        if (location < 0) {
                            status.setText("not found");
                            textArea.select(0, 0);
                        }
                        else {
                            textArea.select(location, location + find.length());
                            ew.toFront();
                        }
                    }
                });}
            });
        // button for replacing

            btns1.add(new JButton("Replace:") {
                static final long serialVersionUID = 42L;
                {addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        status.setText("");
                        String replace = replaceField.getText();
                        textArea.replaceSelection(replace);
                        int end = textArea.getSelectionEnd();
                        textArea.select(end - replace.length(), end);
                    }
                });}
            });
        // now in 2-cell  layout but centered
            argsPanel.add(btns1);
        // find field
            JScrollPane findScrollPane = new JScrollPane(findField);
            argsPanel.add(findScrollPane);

            argsPanel.add(new JLabel("      "));
        // button for combined operations

            JPanel btns2 = new JPanel(new GridLayout(2, 1));   // two rows, one column
            argsPanel.add(btns2);

            btns2.add(new JButton("Replace/Find:") {
                static final long serialVersionUID = 42L;
                {addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        status.setText("");
                        String replace = replaceField.getText();
                        textArea.replaceSelection(replace);
                        int end = textArea.getSelectionEnd();
                        textArea.select(end - replace.length(), end); // replacestart, end
                        String text = textArea.getText();
                        String find = findField.getText();
                        int location = text.indexOf(find, end);
                        if (location < 0) {
                            status.setText("not found");
                            textArea.select(0, 0);
                        }
                        else {
                            textArea.select(location, location + find.length());
                            ew.toFront();
                        }
                    }
                });}
            });

            btns2.add(new JButton("Find Lines") {
                static final long serialVersionUID = 42L;
                {addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) { // select by line number
                        status.setText("");
                        try {
                            String lineSelection = replaceField.getText();
                            int comma = lineSelection.indexOf(',');
                            if (comma < 0) comma = lineSelection.length();
                            int startLine = Integer.parseUnsignedInt(lineSelection.substring(0, comma));
                            int endLine = startLine;
                            if (comma != lineSelection.length())
                                endLine = Integer.parseUnsignedInt(
                                        lineSelection.substring(comma+1));
                            int start = textArea.getLineStartOffset(startLine - 1);
                            int end = textArea.getLineEndOffset(endLine - 1);
                            textArea.select(start, end);

                        } catch (NumberFormatException | BadLocationException ex) {
                                status.setText("Bad line designation");
                        }
                        ew.toFront();
                    }
                });}
            });
            argsPanel.add(btns2);

        // replace field

            JScrollPane replaceScrollPane = new JScrollPane(replaceField);
            argsPanel.add(replaceScrollPane);

            this.getContentPane().add(argsPanel, BorderLayout.CENTER);
            this.getContentPane().add(status, BorderLayout.SOUTH);
        }

        JLabel status = new JLabel("Status area");
        JTextArea findField = new UndoableTextArea(4, 15);
        JTextArea replaceField = new UndoableTextArea(4, 15);

        JTextArea textArea;
    }

//---------------------------------------------------------------------------------------

    // JTextArea with Undo/Redo
    static class UndoableTextArea extends JTextArea {
        static final long serialVersionUID = 42L;

        UndoableTextArea() {
            UndoManager undoManager = new UndoManager();
            undoManager.setLimit(-1);

            Document doc = getDocument();
            doc.addUndoableEditListener(new UndoableEditListener() {
                public void undoableEditHappened(UndoableEditEvent e) {
                    undoManager.addEdit(e.getEdit());
                }
            });

            InputMap im = getInputMap(WHEN_FOCUSED);
            ActionMap am = getActionMap();
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, // undo
                    toolkit.getMenuShortcutKeyMask()), "Undo");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, // redo
                    toolkit.getMenuShortcutKeyMask()), "Redo");
            am.put("Undo", new AbstractAction() {
                static final long serialVersionUID = 42L;

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (undoManager.canUndo()) {
                            undoManager.undo();
                        }
                    } catch(CannotUndoException exp) {
                        exp.printStackTrace();
                    }
                }
            });
            am.put("Redo", new AbstractAction() {
                static final long serialVersionUID = 42L;

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (undoManager.canRedo()) {
                            undoManager.redo();
                        }
                    } catch(CannotUndoException exp) {
                        exp.printStackTrace();
                    }
                }
            });
        }

        UndoableTextArea(Document doc) {
            super(doc);
            UndoManager undoManager = new UndoManager();
            undoManager.setLimit(-1);

            Document document = getDocument();
            document.addUndoableEditListener(new UndoableEditListener() {
                public void undoableEditHappened(UndoableEditEvent e) {
                    undoManager.addEdit(e.getEdit());
                }
            });

            InputMap im = getInputMap(WHEN_FOCUSED);
            ActionMap am = getActionMap();
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, // undo
                    toolkit.getMenuShortcutKeyMask()), "Undo");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, // redo
                    toolkit.getMenuShortcutKeyMask()), "Redo");
            am.put("Undo", new AbstractAction() {
                static final long serialVersionUID = 42L;

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (undoManager.canUndo()) {
                            undoManager.undo();
                        }
                    } catch(CannotUndoException exp) {
                        exp.printStackTrace();
                    }
                }
            });
            am.put("Redo", new AbstractAction() {
                static final long serialVersionUID = 42L;

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (undoManager.canRedo()) {
                            undoManager.redo();
                        }
                    } catch(CannotUndoException exp) {
                        exp.printStackTrace();
                    }
                }
            });
        }

        UndoableTextArea(Document doc, String text, int rows, int columns) {
            super(doc, text, rows, columns);
            UndoManager undoManager = new UndoManager();
            undoManager.setLimit(-1);

            Document document = getDocument();
            document.addUndoableEditListener(new UndoableEditListener() {
                public void undoableEditHappened(UndoableEditEvent e) {
                    undoManager.addEdit(e.getEdit());
                }
            });

            InputMap im = getInputMap(WHEN_FOCUSED);
            ActionMap am = getActionMap();
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, // undo
                    toolkit.getMenuShortcutKeyMask()), "Undo");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, // redo
                    toolkit.getMenuShortcutKeyMask()), "Redo");
            am.put("Undo", new AbstractAction() {
                static final long serialVersionUID = 42L;

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (undoManager.canUndo()) {
                            undoManager.undo();
                        }
                    } catch(CannotUndoException exp) {
                        exp.printStackTrace();
                    }
                }
            });
            am.put("Redo", new AbstractAction() {
                static final long serialVersionUID = 42L;

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (undoManager.canRedo()) {
                            undoManager.redo();
                        }
                    } catch(CannotUndoException exp) {
                        exp.printStackTrace();
                    }
                }
            });
        }

        UndoableTextArea(int rows, int columns) {
            super(rows, columns);
            UndoManager undoManager = new UndoManager();
            undoManager.setLimit(-1);

            Document doc = getDocument();
            doc.addUndoableEditListener(new UndoableEditListener() {
                public void undoableEditHappened(UndoableEditEvent e) {
                    undoManager.addEdit(e.getEdit());
                }
            });

            InputMap im = getInputMap(WHEN_FOCUSED);
            ActionMap am = getActionMap();
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, // undo
                    toolkit.getMenuShortcutKeyMask()), "Undo");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, // redo
                    toolkit.getMenuShortcutKeyMask()), "Redo");
            am.put("Undo", new AbstractAction() {
                static final long serialVersionUID = 42L;

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (undoManager.canUndo()) {
                            undoManager.undo();
                        }
                    } catch(CannotUndoException exp) {
                        exp.printStackTrace();
                    }
                }
            });
            am.put("Redo", new AbstractAction() {
                static final long serialVersionUID = 42L;

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (undoManager.canRedo()) {
                            undoManager.redo();
                        }
                    } catch(CannotUndoException exp) {
                        exp.printStackTrace();
                    }
                }
            });
        }

        UndoableTextArea(String text) {
            super(text);
            UndoManager undoManager = new UndoManager();
            undoManager.setLimit(-1);

            Document doc = getDocument();
            doc.addUndoableEditListener(new UndoableEditListener() {
                public void undoableEditHappened(UndoableEditEvent e) {
                    undoManager.addEdit(e.getEdit());
                }
            });

            InputMap im = getInputMap(WHEN_FOCUSED);
            ActionMap am = getActionMap();
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, // undo
                    toolkit.getMenuShortcutKeyMask()), "Undo");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, // redo
                    toolkit.getMenuShortcutKeyMask()), "Redo");
            am.put("Undo", new AbstractAction() {
                static final long serialVersionUID = 42L;

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (undoManager.canUndo()) {
                            undoManager.undo();
                        }
                    } catch(CannotUndoException exp) {
                        exp.printStackTrace();
                    }
                }
            });
            am.put("Redo", new AbstractAction() {
                static final long serialVersionUID = 42L;

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (undoManager.canRedo()) {
                            undoManager.redo();
                        }
                    } catch(CannotUndoException exp) {
                        exp.printStackTrace();
                    }
                }
            });
        }

        UndoableTextArea(String text, int rows, int columns) {
            super(text, rows, columns);
            UndoManager undoManager = new UndoManager();
            undoManager.setLimit(-1);

            Document doc = getDocument();
            doc.addUndoableEditListener(new UndoableEditListener() {
                public void undoableEditHappened(UndoableEditEvent e) {
                    undoManager.addEdit(e.getEdit());
                }
            });

            InputMap im = getInputMap(WHEN_FOCUSED);
            ActionMap am = getActionMap();
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, // undo
                    toolkit.getMenuShortcutKeyMask()), "Undo");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, // redo
                    toolkit.getMenuShortcutKeyMask()), "Redo");
            am.put("Undo", new AbstractAction() {
                static final long serialVersionUID = 42L;

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (undoManager.canUndo()) {
                            undoManager.undo();
                        }
                    } catch(CannotUndoException exp) {
                        exp.printStackTrace();
                    }
                }
            });
            am.put("Redo", new AbstractAction() {
                static final long serialVersionUID = 42L;

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (undoManager.canRedo()) {
                            undoManager.redo();
                        }
                    } catch(CannotUndoException exp) {
                        exp.printStackTrace();
                    }
                }
            });
        }
    }

//---------------------------------------------------------------------------------------

    static class EditWindow extends JFrame {              // editing window is an actual frame
        static final long serialVersionUID = 42L;

        ArrayList<JFrame> dependents = new ArrayList<>(); // find-replace windows opened from here
        JTextArea textArea;

        EditWindow(String title, String contents) {
            super(title);                                 // to place in taskbar/menu
            this.addWindowListener(
                    new WindowAdapter() {                 // to close, not quit, upon [x]
                        public void windowClosing(WindowEvent e) {
                            if (--windowCount == 0) {     // reduce number of windows
                                //                        // no open windows
                                for(Map.Entry<String, Session> pair : sessions.entrySet())
                                    pair.getValue().disconnect();
                                writeOptions();           // and save current options
                            }
                            dispose();
                        }
                    }
            );
            ++windowCount;                                // increase number of windows
            //------------------------------
            textArea = new UndoableTextArea(contents);      // contains entire file
            textArea.setLineWrap(true);                   // wrap lines
            textArea.setWrapStyleWord(true);              // without cutting words
            //------------------------------
            textArea.addMouseListener(new MouseAdapter() { // find-replace window on right click
                public void mouseClicked(MouseEvent e) {
                    if (e.getButton() == e.BUTTON3) {     // check right button
                        FindReplace findReplace = new FindReplace(EditWindow.this);
                        dependents.add(findReplace);      // may want to close later
                        findReplace.pack();               // width, height of fields
                        findReplace.setVisible(true);
                    }
                }
            });
            //------------------------------
            JScrollPane areaScrollPane = new JScrollPane(textArea);
            //------------------------------
            setPreferredSize(new Dimension(600,300));     // preliminary (pack() afterwards)
            this.getContentPane().add(areaScrollPane);    // contains textarea
            //------------------------------
        }   //end constructor for editor window

        String wrapLines(String text, int maxLineLength, String prefix) {

            int maxLength = maxLineLength;
            int shortLength = maxLineLength - prefix.length();

            StringBuilder newText = new StringBuilder();
            // eliminate trailing newlines and spaces
            int textLength = text.length();
            while(textLength > 0 &&
                    (text.charAt(textLength - 1) == '\n' ||
                            text.charAt(textLength - 1) == ' ')) --textLength;
            // cute way to guarantee text ends in newline
            text = text.substring(0, textLength) + '\n'; // but no trailing whitespace
            for (int start = 0; start < textLength; ) {
                int end = text.indexOf('\n', start) + 1;
                if (end == -1) end = textLength;      // use whole last word
                int lineLength = end - start - 1;

                if (lineLength <= maxLength) {          // end lne
                    newText.append(text.substring(start, end));
                    maxLength = maxLineLength;
                }
                else {
                    end = text.lastIndexOf(' ', start + maxLength);
                    if (end <= start)end = start + maxLength; // word too long
                    newText.append(text.substring(start, end));
                    newText.append('\n');
                    newText.append(prefix);
                    maxLength = shortLength;
                }
                start = end;
            }
            return newText.toString();
        }

        void print(String title) {
            MessageFormat footer = new MessageFormat("Page - {0}");
            try {
                JTextArea ta = new JTextArea(          // printable textarea
                        wrapLines(textArea.getText(), 80,
                                ">>>>") + "\n ");
                ta.print(new MessageFormat(title),
                        footer);
            } catch(PrinterException e) {
                System.err.println(e);
            }
        }
    } //end class EditWindow

//---------------------------------------------------------------------------------------

    static String readPath(MyPath path) { // read path into String
        long length;
        if ((length = path.size()) > 1000000)
            return "" ;
        byte[] buffer = new byte[(int)length];
        path.readFile(buffer);
        String s = new String(buffer, fileCharset);
        return s;
    }

    static void writePath(MyPath path, String s) {
        byte[] buffer = s.getBytes(fileCharset);
        path.writeFile(buffer);
    }

    void makeFileEditWindow(MyPath path) {
        String contents = readPath(path);                 // from file
        //------------------------------
        EditWindow editWindow =                           // editing window for file
                new EditWindow(path.fullName(), contents);
        JTextArea textArea = editWindow.textArea;

        //-----------------------------

        JPanel inner = new JPanel (new BorderLayout());         // buttons and status

        JPanel btns =                                     // 3-button layout
                new JPanel(new GridLayout(1, 3));         // just one row
        JLabel status = new JLabel("(status line)");

        //--------------------------
        btns.add(new JButton("Read File") {
            static final long serialVersionUID = 42L;

            {
                addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        String s = readPath(path);
                        if (s != null) {
                            textArea.setText(s);
                            textArea.setCaretPosition(0);
                            textArea.grabFocus();
                        }
                    }
                });
            }
        });
        //--------------------------
        btns.add(new JButton("Write File") {
            static final long serialVersionUID = 42L;

            {
                addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        writePath(path, textArea.getText());
                        textArea.grabFocus();
                    }
                });
            }
        });
        //--------------------------
        btns.add(new JButton("Print") {
            static final long serialVersionUID = 42L;

            {
                addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        editWindow.print(path.fullName());
                    }
                });
            }
        });
        //------------------------------
        textArea.addCaretListener(new CaretListener() {   // to deliver lineNumber about caret
            public void caretUpdate(CaretEvent e) {

                try {
                    int firstLine = textArea.getLineOfOffset(textArea.getSelectionStart());
                    int lastLine = textArea.getLineOfOffset(textArea.getSelectionEnd());
                    if (firstLine++ == lastLine++) // add one for each line number for client
                        status.setText("line:  " + firstLine);
                    else
                        status.setText("lines: " + firstLine + "-" + lastLine);
                } catch (BadLocationException ex) {
                    ex.printStackTrace();
                }
            }
        });
        //--------------------------
        inner.add(btns, BorderLayout.NORTH);
        inner.add(status, BorderLayout.SOUTH);
        editWindow.getContentPane().add(inner, BorderLayout.SOUTH);
        //--------------------------

        editWindow.setLocationByPlatform(true);
        editWindow.pack();
        editWindow.setVisible(true);

    }   // end makeFileEditWindow method
}
