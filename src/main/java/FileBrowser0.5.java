import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

class FileBrowser0 {
 
    static TreeMap<String, ArrayList<String>> options = new TreeMap<>();

    static String rootName = "/File%20System%20Root(s)";
    static LocalPath root = new LocalPath(toUri("file://" + rootName));

	MyPath selectedPath;

	static class MyComboBox extends JComboBox<MyPath> {
        static final long serialVersionUID = 42L;
        MyPath selectedPath = root;

        class MyComboBoxModel extends DefaultComboBoxModel<MyPath> {
            static final long serialVersionUID = 42L;
            ArrayList<MyPath> comboBoxArray = new ArrayList<>();

            public MyComboBoxModel(MyPath path) {
                comboBoxArray.add(path);
            }

            @Override
            public void addElement(MyPath element) {
                insertElementAt(element, comboBoxArray.size());
            }

            @Override
            public MyPath getElementAt(int index) {
                return comboBoxArray.get(index);
            }

            @Override
            public int getIndexOf(Object anObject) {
                return comboBoxArray.indexOf(anObject);
            }

            @Override
            public Object getSelectedItem() {
                return selectedPath;
            }

            @Override
            public int getSize() {
                return comboBoxArray.size();
            }

            @Override
            public void insertElementAt(MyPath element, int index) {
                comboBoxArray.add(index, element);
                fireIntervalAdded(this, index, index);
            }

            @Override
            public void removeAllElements() {
                if (comboBoxArray.size() > 0) {
                    int firstIndex = 0;
                    int lastIndex = comboBoxArray.size() - 1;
                    comboBoxArray.clear();
                    fireIntervalRemoved(this, firstIndex, lastIndex);
                }
            }

            @Override
            public void removeElement(Object anObject) {
                int index = comboBoxArray.indexOf(anObject);
                if (index != -1) {
                    removeElementAt(index);
                    fireIntervalRemoved(this, index, index);
                }
            }

            @Override
            public void removeElementAt(int index) {
                comboBoxArray.remove(index);
                fireIntervalRemoved(this, index, index);
            }

            @Override
            public void setSelectedItem(Object anObject) {
                if((selectedPath != null && !selectedPath.equals(anObject)) || selectedPath == null && anObject != null){
                    selectedPath = (MyPath)anObject;
                    fireContentsChanged(this, -1, -1);
                }
            }
        }

        MyComboBoxModel myComboBoxModel = new MyComboBoxModel(selectedPath);

        class MyComboBoxEditor implements ComboBoxEditor {
            static final long serialVersionUID = 42L;

            JTextField editor;
            
            public MyComboBoxEditor() {
                setOpaque(true);
                editor = new JTextField(selectedPath.fullName());
                editor.setFocusTraversalKeysEnabled(false);

                // Add an ActionListener to the editor.
                editor.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            selectedPath = stringToMyPath(editor.getText());
                            while(true){
                                if(selectedPath.exists() && selectedPath.isDirectory())
                                    break;
                                selectedPath = selectedPath.getParent();
                                if(selectedPath == null){
                                    selectedPath = root;
                                    break;
                                }
                            };
                        }
                        catch(NullPointerException npe) {
                            System.err.println("caught null pointer");
                            npe.printStackTrace();
                            selectedPath = root;
                        }
                        String name = selectedPath.fullName();
                        editor.setText(name);
                    }
                });

                // Tab completes the typed path against the child directories of its parent.
                editor.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyTyped(KeyEvent event) {
                        if(event.getKeyChar() != '\t'){
                            return;
                        }
                        String s = editor.getText();
                        if(s.length() == 0){
                            selectedPath = root;
                            editor.setText(selectedPath.fullName());
                            return; 
                        }
                        String candidate = s;
                        MyPath parent;
                        ArrayList<MyPath> childPaths;
                        if(s.charAt(s.length() - 1) == '/'){
                            parent = stringToMyPath(s);
                            if(!parent.exists())
                                return;
                            childPaths = parent.getTreeChildren();
                        } else {
                            parent = stringToMyPath(s).getParent();
                            if(!parent.exists())
                                return;
                            childPaths = parent.getTreeChildren();
                        }
                        Iterator<MyPath> iterator = childPaths.iterator();
                        while(iterator.hasNext()){
                            MyPath directoryPath = iterator.next();
                            String child = directoryPath.fullName();
                            if(child.length() < s.length()){
                                continue;
                            }
                            if(s.equals(child.substring(0, s.length()))){
                                candidate = child + '/';
                                break;
                            }
                        }
                        int parentLength = parent.fullName().length();
                        while(iterator.hasNext()){
                            MyPath directoryPath = iterator.next();
                            String child = directoryPath.fullName() + '/';
                            if(child.length() < s.length()){
                                continue;
                            }
                            int min = Math.min(child.length(), candidate.length());
                            for(int i = parentLength; i < min ; ++i){
                                if(child.charAt(i) == candidate.charAt(i)){
                                    continue;
                                }
                                if(i < s.length())
                                    break;
                                candidate = candidate.substring(0, i);
                                break;
                            }
                        }
                        editor.setText(candidate);
                        selectedPath = stringToMyPath(candidate);
                        event.consume();
                    }
                });
            }

            @Override
            public void addActionListener(ActionListener l) {
                listenerList.add(ActionListener.class, l);
            }

            @Override
            public Component getEditorComponent() {
                return editor;
            }
            
            @Override
            public Object getItem() {
                return selectedPath;
            }

            @Override
            public void removeActionListener(ActionListener l) {
                listenerList.remove(ActionListener.class, l);
            }

            @Override
            public void selectAll() {}

            @Override
            public void setItem(Object newValue) {
                MyPath path = selectedPath = (MyPath)newValue;
                if (newValue != null) {
                    // Sets the text of the list item to display.
                    editor.setText(path.fullName());
                    selectedPath = path;
                }
            }
        }

        MyComboBoxEditor myComboBoxEditor = new MyComboBoxEditor();

        class MyComboBoxRenderer extends JLabel implements ListCellRenderer<MyPath> {
            static final long serialVersionUID = 42L;

            public MyComboBoxRenderer() {
                setOpaque(true);
            }

            /*
             * Returns the label, set up to display the full name
             * of the given path.
             */
            @Override
            public Component getListCellRendererComponent(
                    JList<? extends MyPath> list,
                    MyPath path,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus) {
                if(isSelected) {
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                    if(index >= 0) {
                        list.setToolTipText(path.fullName());
                    }
                }
                else {
                    setBackground(list.getBackground());
                    setForeground(list.getForeground());
                }

                // Set the text and return the label.
                if(index < 0) {
                    // If it is the editor combo box, then display the full name.
                    setText(path.fullName());
                }
                else {
                    // If it is in the drop-down list, then display the full name.
                    setText(path.fullName());
                }

                return this;
            }
        }

        MyComboBoxRenderer myComboBoxRenderer = new MyComboBoxRenderer();

        MyComboBox(MyPath path) {
            setMaximumRowCount(10);
            selectedPath = path;
            setModel(myComboBoxModel);
            setEditor(myComboBoxEditor);
            setRenderer(myComboBoxRenderer);
            setEditable(true);
           
            addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {}

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

                    JTextField textEditor = myComboBoxEditor.editor;
                    String text = textEditor.getText();

                    if(textEditor.getText().length() != 0 && (selectedPath != root || !text.equals(rootName))){
                        try {
                            selectedPath = stringToMyPath(text);
                            while(true){
                                if(selectedPath.exists() && selectedPath.isDirectory())
                                    break;
                                
                                selectedPath = selectedPath.getParent();
                                if(selectedPath == null || selectedPath == root){
                                    selectedPath = root;
                                    textEditor.setText(rootName);
                                    break;
                                }
                            };
                        }
                        catch(NullPointerException npe) {
                            System.err.println("caught null pointer");
                            selectedPath = root;
                        }

                        textEditor.setText(selectedPath.fullName());

                        myComboBoxModel.removeAllElements();
                        if(selectedPath != null) {
                            if(selectedPath == root){
                                TreeSet<TableData> fileRoots = getRootPaths(true);
                                ArrayList<MyPath> roots = new ArrayList<MyPath>();
                                for (TableData p : fileRoots)
                                    roots.add(p.path);
                                selectedPath.treeChildren = roots;
                                for(MyPath child: roots) {
                                    myComboBoxModel.addElement(child);
                                }

                            } else
                                for(MyPath child: selectedPath.getTreeChildren()) {
                                    myComboBoxModel.addElement(child);
                                }
                        }
                    }
                    else {
                        textEditor.setText(rootName);

                        myComboBoxModel.removeAllElements();
                        TreeSet<TableData> fileRoots = getRootPaths(true);
                        ArrayList<MyPath> roots = new ArrayList<MyPath>();
                        for (TableData p : fileRoots)
                            roots.add(p.path);
                        selectedPath.treeChildren = roots;
                        for(MyPath child: roots) {
                            myComboBoxModel.addElement(child);
                        }

                        for(String entry : options.get("Selections"))
                            addItem(stringToMyPath(entry));
                    }
                }
            });
        }
    }

    static class TableData {
        MyPath path;
        long size;
        long mtime;

        TableData(MyPath path) {
            this.path = path;
            if(path.isLink())
                size = -1;
            else
                size = path.size();
            mtime = path.getMTime();
        }

        @Override
        public String toString() {
            return path.fullName();
        }
    }

    static class TableDataComparator implements Comparator<TableData> {

        @Override
        public int compare(TableData d1, TableData d2) {
            if (d1.path.isDirectory()) {
                if (d2.path.isDirectory()) {
                    String s1 = flatten(d1.path.uri.getRawPath());
                    String s2 = flatten(d2.path.uri.getRawPath());
                    int c = s1.compareToIgnoreCase(s2);
                    if (c != 0)
                        return c;
                    return s1.compareTo(s2);
                } else
                    return -1;
            } else {
                if (d2.path.isDirectory()) {
                    return 1;
                } else {
                    String s1 = flatten(d1.path.uri.getRawPath());
                    String s2 = flatten(d2.path.uri.getRawPath());
                    int c = s1.compareToIgnoreCase(s2);
                    if (c != 0)
                        return c;
                    return s1.compareTo(s2);
                }
            }
        }
    }

    static class DataNameComparator implements Comparator<TableData> {

        @Override
        public int compare(TableData d1, TableData d2) {
            String s1 = flatten(d1.path.toString());
            String s2 = flatten(d2.path.toString());
            int c = s1.compareToIgnoreCase(s2);
            if (c != 0)
                return c;
            return s1.compareTo(s2);
        }
    }

    static class PathComparator implements Comparator<MyPath> {

        @Override
        public int compare(MyPath p1, MyPath p2) {
 
            boolean isDirectory1 = p1.isDirectory();
            boolean isDirectory2 = p2.isDirectory();
            
            if(isDirectory1 && !isDirectory2)
                return -1;
        
            if(!isDirectory1 && isDirectory2)
                return 1;

            String s1 = p1.uri.getRawAuthority();
            if (s1 == null) {
                s1 = "";
            } else {
                s1 += '/';
            }
            s1 = flatten(s1 + p1.uri.getRawPath()); 
            String s2 = p2.uri.getRawAuthority();
            if (s2 == null) {
                s2 = "";
            } else {
                s2 += '/';
            }
            s2 = flatten(s2 + p2.uri.getRawPath()); 
            int c = s1.compareToIgnoreCase(s2);
            if (c != 0)
                return c;
            return s1.compareTo(s2);
        }
    }

    static class MyTextTransferHandler extends TransferHandler {
        static final long serialVersionUID = 42L;
      
        public boolean canImport(TransferHandler.TransferSupport info) {
            try {
                if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    List<?> files = (List<?>)info.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    if(files.size() != 1){
                        return false;
                    }
                    return true;
                }
            }
            catch (UnsupportedFlavorException e) {
                System.err.println("UnsupportedFlavorException");
                return false;
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            if (info.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                return true;
            }
            return false;
        }
      
        public boolean importData(TransferHandler.TransferSupport info) {
          if (!canImport(info))
            return false;

          JTextField tf = (JTextField) info.getComponent();

          try {
            if (info.isDrop()) { //For drag and drop
                if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    List<?> files = (List<?>)info.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);           
                    if(files.size() != 1){
                        return false;
                    }
                    String data = files.get(0).toString();
                    tf.setText(data);
                }
                else {
                    if (!info.isDataFlavorSupported(DataFlavor.stringFlavor)) //Since we are dropping need to catch others types
                        return false;
                    String data = (String)info.getTransferable().getTransferData(DataFlavor.stringFlavor);
                    if (info.isDrop())
                        tf.setText(data);
                    else
                        tf.replaceSelection(data);
                }
            }
            else {
                if (!info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    if(info.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        String data = (String)info.getTransferable().getTransferData(DataFlavor.stringFlavor);
                        tf.replaceSelection(data);
                    }
                }
                else {
                    List<?> files = (List<?>)info.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);           
                    if(files.size() != 1){
                        return false;
                    }
                    String data = files.get(0).toString();
                    tf.setText(data);
                }
            }
          }
          catch (UnsupportedFlavorException e) {
            System.err.println("UnsupportedFlavorException");
            return false;
          }
          catch (IOException e) {
            e.printStackTrace();
            return false;
          }
          SwingUtilities.invokeLater (new Runnable() {
            @Override
            public void run() {
              tf.grabFocus();
            }
          });

          return true;
        }
      
        public int getSourceActions(JComponent c) {
          return TransferHandler.COPY_OR_MOVE;
        }
      
        protected Transferable createTransferable(JComponent c) {
          JTextField source = (JTextField) c;

          int start = source.getSelectionStart();
          int end = source.getSelectionEnd();
          if (start == end)
            return null;
          
          String data = source.getSelectedText();
          return new StringSelection(data);
        }
      
        public void exportDone(JComponent c, Transferable t, int action) {
          if (action != TransferHandler.MOVE)
            return;
          ((JTextComponent) c).replaceSelection("");
        }
    }

    public static class MyUserInfo implements UserInfo, UIKeyboardInteractive{
        String passwd;
        JTextField passwordField = new JPasswordField(20);
        GridBagConstraints gbc;
        private Container panel;
        public MyUserInfo() {
            passwordField.addHierarchyListener(new HierarchyListener() {  
                @Override
                public void hierarchyChanged(HierarchyEvent e) {  
                    final Component c = e.getComponent();  
                    if(c.isShowing() && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {  
                        Window toplevel = SwingUtilities.getWindowAncestor(c);  
                        toplevel.addWindowFocusListener(new WindowAdapter() {  
                            @Override
                            public void windowGainedFocus(WindowEvent e) {  
                                c.requestFocus();  
                            }  
                        });  
                    }  
                }  
            }); 

            gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0);

        }
        @Override
        public String getPassword() {
            return passwd;
        }
        @Override
        public boolean promptYesNo(String str) {
            Object[] options = { "yes", "no" };
            int foo = JOptionPane.showOptionDialog(
                    null,
                    str,
                    "Warning",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null, options, options[0]);
            return foo == 0;
        }

        @Override
        public String getPassphrase(){
            return null;}
        @Override
        public boolean promptPassphrase(String message){
            return true;}
        @Override
        public boolean promptPassword(String message){
            Object[] ob = {passwordField};
            int result = JOptionPane.showConfirmDialog(null, ob, message,
                    JOptionPane.OK_CANCEL_OPTION);
            if(result == JOptionPane.OK_OPTION){
                passwd = passwordField.getText();
                return true;
            }
            else{
                return false;
            }
        }
        @Override
        public void showMessage(String message){
            JOptionPane.showMessageDialog(null, message);
        }
        @Override
        public String[] promptKeyboardInteractive(String destination,
                String name,
                String instruction,
                String[] prompt,
                boolean[] echo){
            panel = new JPanel();
            panel.setLayout(new GridBagLayout());

            gbc.weightx = 1.0;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.gridx = 0;
            panel.add(new JLabel(instruction), gbc);
            gbc.gridy++;

            gbc.gridwidth = GridBagConstraints.RELATIVE;

            JTextField[] texts=new JTextField[prompt.length];
            for(int i = 0; i < prompt.length; i++){
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridx = 0;
                gbc.weightx = 1;
                panel.add(new JLabel(prompt[i]), gbc);

                gbc.gridx = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.weighty = 1;
                if(echo[i]){
                    texts[i] = new JTextField(20);
                } else {
                    texts[i] = new JPasswordField(20);
                }
                panel.add(texts[i], gbc);
                gbc.gridy++;
            }
            texts[0].addHierarchyListener(new HierarchyListener() {  
                @Override
                public void hierarchyChanged(HierarchyEvent e) {  
                    final Component c = e.getComponent();  
                    if(c.isShowing() && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {  
                        Window toplevel = SwingUtilities.getWindowAncestor(c);  
                        toplevel.addWindowFocusListener(new WindowAdapter() {  
                            @Override
                            public void windowGainedFocus(WindowEvent e) {  
                                c.requestFocus();  
                            }  
                        });  
                    }  
                }  
            });  

            int result =
                JOptionPane.showConfirmDialog(null, panel,
                        destination+": "+name,
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
            if(result == JOptionPane.OK_OPTION){
                String[] response=new String[prompt.length];
                for(int i = 0; i < prompt.length; i++){
                    response[i] = texts[i].getText();
                }
                passwd = response[0];
                return response;
            } else{
                return null;  // cancel
            }
        }
    }
}
