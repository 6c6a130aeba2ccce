import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.WatchKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

class FileBrowser0 {

    static boolean windows = File.pathSeparatorChar == ';';

    TreePath rootTreePath = new TreePath(root);

    /*
     * This DataFlavor is used to transfer a list of MyPath objects
     */
    static DataFlavor remotePathArrayFlavor = new DataFlavor(ArrayList.class, "remotePathListFlavor");

    class Browser extends JFrame {
	JComboBox<MyPath> selectionBox = new MyComboBox(root);
	JTextField editor;
	JTree tree;
	HashMap<WatchKey,TreePath> treeKeys;
	WatchKey tableKey;
	MyPath tablePath;
	JTable table;
	ArrayList<TableData> tableData;
	MyTreeModel myTreeModel;
	MyTableModel myTableModel;
	ArrayList<String> tableColumnNames;
	boolean showDotFiles;
	boolean listFiles;
	JTextField currentDirectory;
	ArrayList<MyPath> history;
	int historyIndex;

	class MyTreeCellRenderer extends JLabel implements TreeCellRenderer {
	    static final long serialVersionUID = 42L;

	    MyTreeCellRenderer() {
		super();
		setOpaque(true);
	    }

	    public Component getTreeCellRendererComponent(
	       JTree tree,
	       Object value,
	       boolean isSelected,
	       boolean expanded,
	       boolean leaf,
	       int row,
	       boolean hasFocus) {

	        if (tree == null) return this;

		MyPath path = (MyPath) value;

		String name = path.toString();
		setText(name);
		Color fg = tree.getForeground();
		Color bg = tree.getBackground();

		JTree.DropLocation dropLocation = tree.getDropLocation();
		if (dropLocation != null
			&& dropLocation.getPath() != null
			&& (MyPath) dropLocation.getPath().getLastPathComponent() == path) {
		    fg = Color.blue;
		    bg = Color.pink;
		    isSelected = true;
		} else if (isSelected) {
		    fg = table.getSelectionForeground();
		    bg = table.getSelectionBackground();
		}

		setForeground(fg);
		setBackground(bg);

		return this;
	    }
	}

	class MyTreeTransferHandler extends TransferHandler {
	    static final long serialVersionUID = 42L;

	    public boolean canImport(TransferHandler.TransferSupport info) {
		if (!info.isDrop()) {
		    return false;
		}
		info.setShowDropLocation(true);

		if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
		    return true;
		} else if (info.isDataFlavorSupported(remotePathArrayFlavor)) {
		    return true;
		} else {
		    return false;
		}
	    }

	    public boolean importData(TransferHandler.TransferSupport info) {
		if (!canImport(info)) {
		    return false;
		}
		Transferable transferable = info.getTransferable();
		JTree.DropLocation dl = (JTree.DropLocation) info.getDropLocation();
		TreePath treePath = dl.getPath();
		MyPath targetPath = (MyPath) treePath.getLastPathComponent();

                ArrayList<MyPath> sourceFiles = new ArrayList<MyPath>();

		try {
		    if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			List files = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
			for (Object file : files) {
			    String s = toUri(((File) file).toString()).toString();
			    // encoded backslashes become slashes on Windows
			    if (windows) { 
				s = s.replaceAll("%5C","/"); 
			    }
			    sourceFiles.add(new LocalPath(toUri(s)));
			}
		    } else if (info.isDataFlavorSupported(remotePathArrayFlavor)) {
			try {
			    List files = (List) transferable.getTransferData(remotePathArrayFlavor);
			    for (Object file : files) {
                                RemotePath remotePath = (RemotePath) file;
				sourceFiles.add(remotePath);
			    }
			} catch (Exception e) { 
			    System.err.println(e);
			    e.printStackTrace();
			    return false;
			}
                    } else {
			System.err.println("Failed to import");
			return false;
		    }

		    if (info.getDropAction() == TransferHandler.COPY) { 
			for (MyPath path : sourceFiles) {
			    copyTree(path,targetPath.resolve(path.toString()),1,null);
			}
			return true;
		    }
		    else if (info.getDropAction() == TransferHandler.MOVE) { 
			for (MyPath path : sourceFiles) {
			    moveTree(path,targetPath.resolve(path.toString()));
			}
			return true;
		    }

		    return false;

		} catch (UnsupportedFlavorException e) {
		    System.err.println("Exception: UnsupportedFlavorException");
		} catch (IOException e) {
		    System.err.println("Exception: IOException");
		    e.printStackTrace();
		} catch (ClassCastException e) {
		    System.err.println("Exception: ClassCastException");
		    e.printStackTrace();
		}
		return false;
	    }

	    public int getSourceActions(JComponent c) {
		return MOVE | COPY;
	    }

	    public Transferable createTransferable(JComponent c) {
		MyPath myPath = (MyPath) tree.getLastSelectedPathComponent();
		final DataFlavor myFileFlavor = myPath.getFlavor();

		return new Transferable() {
		    public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { myFileFlavor, DataFlavor.stringFlavor };
		    }
		    public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.equals(myFileFlavor) || flavor.equals(DataFlavor.stringFlavor);
		    }
		    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (flavor.equals(myFileFlavor)) {
			    if (flavor.equals(DataFlavor.javaFileListFlavor)) {
				ArrayList<File> files = new ArrayList<File>();
				files.add(((LocalPath)myPath).getPath().toFile());
				return files;
			    } else if (flavor.equals(remotePathArrayFlavor)) {
				ArrayList<RemotePath> files = new ArrayList<RemotePath>();
				files.add((RemotePath)myPath);
				return files;
			    }
			}
			if (flavor.equals(DataFlavor.stringFlavor)) {
			    int row = table.getSelectedRows()[0];
			    return myPath.toString();
			}
			return null;
		    }
		};
	    }

	    public void exportDone(JComponent c, Transferable t, int action) {}
	}

        Browser() {
	    selectionBox.addActionListener (new ActionListener () {
		public void actionPerformed(ActionEvent e) {
		}
	    });
	    editor = (JTextField)selectionBox.getEditor().getEditorComponent();
	    selectionBox.setPreferredSize(new Dimension(200, 15));
            treeKeys = new HashMap<WatchKey,TreePath>();
            tableKey = null;
            tablePath = null;
            tableData = new ArrayList<TableData>();
            myTreeModel = new MyTreeModel();
            myTableModel = new MyTableModel();
	    tableColumnNames = new ArrayList<String>();
	    tableColumnNames.add("Name"); 
	    tableColumnNames.add("Size"); 
	    tableColumnNames.add("Date Modified"); 
            showDotFiles = false;
            listFiles = true;
            currentDirectory = new JTextField();
            history = new ArrayList<MyPath>();
            historyIndex = -1;
            initBrowser();
            tree.setSelectionPath(rootTreePath);
        }

        Browser(MyPath path) { 
	    selectionBox.addActionListener (new ActionListener () {
		public void actionPerformed(ActionEvent e) {
		}
	    });
	    editor = (JTextField)selectionBox.getEditor().getEditorComponent();
	    selectionBox.setPreferredSize(new Dimension(200, 15));
            treeKeys = new HashMap<WatchKey,TreePath>();
            tableKey = null;
            tablePath = null;
            tableData = new ArrayList<TableData>();
            myTreeModel = new MyTreeModel();
            myTableModel = new MyTableModel();
	    tableColumnNames = new ArrayList<String>();
	    tableColumnNames.add("Name"); 
	    tableColumnNames.add("Size"); 
	    tableColumnNames.add("Date Modified"); 
            showDotFiles = false;
            listFiles = true;
            currentDirectory = new JTextField();
            history = new ArrayList<MyPath>();
            historyIndex = -1;
            initBrowser();
            selectFromPath(path, true);
        }
    }

}
