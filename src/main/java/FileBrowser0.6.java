import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class FileBrowser0
{
	static boolean windows=File.pathSeparatorChar=='\\';
	static Charset charSet=StandardCharsets.UTF_8;
	static Path optionPath=fileSystem.getPath(home,".filebrowserrc");
	static TreeMap<String,ArrayList<String>> options=new TreeMap<String,ArrayList<String>>();
	
	static LocalPath root=new LocalPath(toUri("file://"+rootName));

	TreePath rootTreePath=new TreePath(root);
		
	static class TableData
	{
		MyPath path;
		long size,mtime;
		TableData(MyPath f)
		{
			path=f;
			if (f.isLink())
				size=-1;
			else
				size=f.size();

			mtime=f.getMTime();
		}
		public String toString()
		{
			return path.fullName();
		}

	}

	static DataFlavor remotePathArrayFlavor=new DataFlavor(ArrayList.class,"remotePathListFlavor");

	public static void diff(MyPath p1,MyPath p2)
	{
		List<String> l1=p1.readAllLines();
		List<String> l2=p2.readAllLines();
		int m=l1.size();
		int n=l2.size();
		StringBuilder sb=new StringBuilder();
		int[][] opt=new int[m+1][n+1];
		for (int i=m-1; i>=0; --i)
			for (int j=n-1; j>=0; --j)
				if (l1.get(i).equals(l2.get(j)))
					opt[i][j]=opt[i+1][j+1]+1;
				else
					opt[i][j]=Math.max(opt[i+1][j],opt[i][j+1]);

		int i=0,j=0;
		while (i<m && j<n) {
			if (opt[i][j]>opt[i][j+1] && opt[i][j]>opt[i+1][j]) { //no change
				++i;
				++j;
			}
			else {
				int ii,jj;
				for (ii=i; ii<m && opt[ii][j]==opt[ii+1][j]; ++ii);
				for (jj=j; jj<n && opt[ii][jj]==opt[ii][jj+1]; ++jj);
				char command= (ii<=i) ? 'a' : (jj<=j) ? 'd' : 'c';
				String left= (i+1>=ii) ? ""+ii : (i+1)+","+ii;
				String right= (j+1>=jj) ? ""+jj : (j+1)+","+jj;
				sb.append(left+command+right+'\n');
				while (i<ii)
					sb.append("< "+l1.get(i++)+'\n');
				if (command=='c')
					sb.append("---\n");

				while (j<jj)
					sb.append("> "+l2.get(j++)+'\n');
			}
		}
		if (i<m || j<n) {
			char command= (m<=i) ? 'a' : (n<=j) ? 'd' : 'c';
			String left= (i+1>=m) ? ""+m : (i+1)+","+m;
			String right= (j+1>=n) ? ""+n : (j+1)+","+n;
			sb.append(left+command+right+'\n');
			while (i<m)
				sb.append("< "+l1.get(i++)+'\n');
			if (command=='c')
				sb.append("---\n");

			while (j<n)
				sb.append("> "+l2.get(j++)+'\n');
		}
		EditWindow editWindow=new EditWindow(p1.fullName()+" <> "+p2.fullName(),sb.toString());
		editWindow.pack();
		editWindow.setVisible(true);
	}

	//read options file

	static boolean windowsXPDSTHack;
	static PathComparator pathComparator;

	static void readOptions()
	{
		options.clear();
		try {
			List<String> lines=Files.readAllLines(optionPath,charSet);
			String type="Heading";
			ArrayList<String> optionList=new ArrayList<String>();
			for (String line : lines) {
				if (line.length()>0 && line.charAt(0)=='[') {
					if (optionList.size()!=0)
						options.put(type,optionList);

					type=line.substring(1,line.length()-1);
					optionList=new ArrayList<String>();
				}
				else if (line.length()!=0 && optionList.indexOf(line)==-1)
					optionList.add(line);
			}
			if (optionList.size()!=0)
				options.put(type,optionList);
		} catch (IOException e) {
			System.err.println("Error reading options file");
			System.err.println(e);
		}
		if (options.get("Selections")==null)
			options.put("Selections",new ArrayList<String>());

		ArrayList<String> optionList=options.get("Settings");
		if (optionList!=null)
			for (String option : optionList) {
				int i=option.indexOf(':');
				if (i>0 && i+1<option.length()) {
					String optionName=option.substring(0,i);
					String optionValue=option.substring(i+1).trim();

					switch (optionName) {
						case "WindowsXPDSTHack":
							if (optionValue.equalsIgnoreCase("Yes"))
								windowsXPDSTHack=true;
							break;
					}
				}
			}
	}

	static void writeOptions()
	{
		ArrayList<String> lines=new ArrayList<String>();
		for (Map.Entry<String,ArrayList<String>> pair : options.entrySet()) {
			ArrayList<String> values=pair.getValue();
			if (values.size()!=0) {
				String key=pair.getKey();
				lines.add('['+key+']');
				for (String value : values)
					lines.add(value);

				lines.add("");
			}
		}
		try {
			Files.write(optionPath,lines,charSet);
		} catch (IOException e) {
			System.err.println("Error writing options file");
			System.err.println(e);
		}
	}

	static final char lo=' ';
	static final char hi='~';

	// shifts each printable ASCII character by a seed- and position-dependent amount
	static String encrypt(String seed,String data)
	{
		char[] chars=data.toCharArray();
		for (int i=0; i<chars.length; ++i) {
			char c=chars[i];
			if (c>=lo && c<=hi) {
				int subst=23*i+7+seed.charAt(i%seed.length())+
								 2*seed.charAt(seed.length()-1-i%seed.length());
				int code=(chars[i]-lo+subst)%(hi-lo+1)+lo;
				if (code<lo)
					code+=(hi-lo+1);

				chars[i]=(char) code;
			}
		}
		return new String(chars);
	}

	static String decrypt(String seed,String data)
	{
		char[] chars=data.toCharArray();
		for (int i=0; i<chars.length; ++i) {
			char c=chars[i];
			if (c>=lo && c<=hi) {
				int subst=23*i+7+seed.charAt(i%seed.length())+
								 2*seed.charAt(seed.length()-1-i%seed.length());
				int code=(chars[i]-lo-subst)%(hi-lo+1)+lo;
				if (code<lo)
					code+=(hi-lo+1);

				chars[i]=(char) code;
			}
		}
		return new String(chars);
	}

	MyPath endEditing(MyComboBox comboBox)
	{
		MyPath path;
		MyComboBox.MyComboBoxEditor comboBoxEditor=comboBox.myComboBoxEditor;
		JTextField editor=comboBoxEditor.editor;
		try {
			path=stringToMyPath(editor.getText());
			do {
				if (path.exists() && path.isDirectory())
					return path;

				path=path.getParent();
			} while (path!=null);

			path=root;
		} catch (NullPointerException ex) {
			System.err.println("caught null pointer");
			path=root;
		}
		return path;
	}

	class Browser extends JFrame
	{
		static final long serialVersionUID=42L;
		
		JComboBox<MyPath> selectionBox=new MyComboBox(root);
		JTextField editor;

		JSplitPane splitPane;
		int splitLocation;

		JTree tree;

		WatchService treeWatcher;
		HashMap<WatchKey,TreePath> treeKeys;

		WatchService tableWatcher;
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
		
		void selectFromPath(MyPath path,boolean mark)
		{
			if (path==null)
				return;

			if (mark)
				pushDirectoryInHistory(path);

			MyPath file=null;
			MyPath p;

			ArrayDeque<MyPath> pathStack=new ArrayDeque<MyPath>();

			for (p=path; !p.exists() && p!=root; p=p.getParent());
			if (p.exists() && !p.isDirectory()) {
				file=p;
				p=p.getParent();
			}
		
			while (p!=root && p!=null) {
				pathStack.push(p);
				p=p.getParent();
			}

			TreePath treePath=rootTreePath;
			while (!pathStack.isEmpty()) {
				MyPath node=(MyPath) treePath.getLastPathComponent();
				p=pathStack.pop();

				if (node.treeChildren==null)
					node.treeChildren=new ArrayList<>();

				// binary search for the child; insert it where it belongs if absent
				int lo=0,hi=node.treeChildren.size(),i=1;
				while (lo<hi) {
					int mid=(lo+hi)>>>1;
					i=pathComparator.compare(node.treeChildren.get(mid),p);
					if (i==0)
					{lo=mid; break;}
					else if (i>0)
						hi=mid;
					else
						lo=mid+1;
				}
				if (i!=0) {
					node.treeChildren.add(lo,p);
					myTreeModel.reload(treePath);
				}

				treePath=treePath.pathByAddingChild(node.treeChildren.get(lo));
			}
			tree.setSelectionPath(treePath);

			if (file!=null)
				for (int ii=0; ii<tableData.size(); ++ii)
					if (tableData.get(ii).path.toString().equals(file.toString())) {
						table.setRowSelectionInterval(ii,ii);
						table.scrollRectToVisible(table.getCellRect(ii,0,true));
						break;
					}
		}

		void regenerateTable()
		{
			if (tablePath==null)
				tableData=new ArrayList<TableData>(getRootPaths(true));
			else
				tableData=new ArrayList<TableData>(tablePath.getChildren(showDotFiles));
			
			myTableModel.fireTableChanged(new TableModelEvent(myTableModel));
		}

		void pushDirectoryInHistory(MyPath path)
		{
			++historyIndex;
			while (history.size()>historyIndex)
				history.remove(history.size()-1);

			history.add(path);
		}

		class MyTableModel extends AbstractTableModel
		{
			static final long serialVersionUID=42L;

			public int getColumnCount()
			{
				return tableColumnNames.size();
			}

			public int getRowCount()
			{
				return tableData.size();
			}

			public String getColumnName(int col)
			{
				return tableColumnNames.get(col);
			}

			public Object getValueAt(int row,int col)
			{
				TableData data=tableData.get(row);
				switch (col) {
					case 0:
						return data.path.toString();
					case 1:
						return data.size;
					case 2:
						Calendar c=Calendar.getInstance();
						c.setTime(new Date(data.mtime));
						Date date=new Date(data.mtime);
						return date.toString();
					default:
						throw new Error("Bad table column");
				}
			}

			public Class<?> getColumnClass(int c)
			{
				return String.class;
			}

 			public boolean isCellEditable(int row,int col)
	 		{
	 			return col==0 && !tableData.get(row).path.isDirectory();
	 		}

	 		public void setValueAt(Object value,int row,int col)
	 		{
	 			if (row>=tableData.size())
	 				return;

	 			String current=tableData.get(row).path.toString();
	 			if (!value.equals(current)) {
	 				tableData.get(row).path.renameFile((String) value);
	 				fireTableCellUpdated(row,col);
	 				SwingUtilities.invokeLater(new Runnable() {
	 					public void run() {
	 						regenerateTable();
	 					}
					});
				}
	 		}
		}

		class MyTableCellRenderer extends DefaultTableCellRenderer
		{
			static final long serialVersionUID=42L;

			public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int v)
			{
				if (table==null)
					return this;
				
				int column=table.convertColumnIndexToModel(v);

				Color fg,bg;
				fg=table.getForeground();
				bg=table.getBackground();

				setToolTipText(null);
				
				JTable.DropLocation dropLocation=table.getDropLocation();
				if (dropLocation!=null  && !dropLocation.isInsertRow() && !dropLocation.isInsertColumn()
						 && dropLocation.getColumn()==column && dropLocation.getRow()==row) {
					fg=Color.blue;bg=Color.pink;
				}
				else if (isSelected) {
					fg=table.getSelectionForeground();
					bg=table.getSelectionBackground();
				}
				else {
					fg=table.getForeground();
					if (column==0 && tableData.get(row).path.isDirectory())
						bg=Color.lightGray;
					else if (tableData.get(row).path.isLink())
						bg=new Color(0xffffc0);
					else
						bg=table.getBackground();
				}
				
				setForeground(fg);
				setBackground(bg);
				setFont(table.getFont());
				setBorder(new EmptyBorder(1,1,1,1));

				if (column==0) { //name
					setValue(value);
					setHorizontalAlignment(LEFT);
					setToolTipText(value.toString());
				}
				else if (column==1) { //size
					if (value==null) {
						System.err.println("null at column 1 getTableCellRendererComponent");
						return this;
					}
					String s;
					if (tableData.get(row).path.isLink()) {
						byte[] bytes=tableData.get(row).path.readLink();
						if (bytes==null)
							s="?????";
						else
							s=bytesToString(bytes);

						setHorizontalAlignment(LEFT);
					}
					else {
						s=addCommas(value.toString());
						setHorizontalAlignment(RIGHT);
					}
					setValue(s);
				}
				else if (column==2) {
					setValue(value);
					setHorizontalAlignment(LEFT);
				}
				return this;
			}
		}

		class MyTableTransferHandler extends TransferHandler
		{
			static final long serialVersionUID=42L;

			public boolean canImport(TransferSupport info)
			{
				if (!info.isDrop())
					return false;
				
				info.setShowDropLocation(true);
				
				if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
					return true;
				if (info.isDataFlavorSupported(remotePathArrayFlavor))
					return true;

				return false;
			}

			public boolean importData(TransferSupport info)
			{
				if (!canImport(info))
					return false;

				Transferable transferable=info.getTransferable();

				MyPath targetPath;
				JTable.DropLocation dl=(JTable.DropLocation) info.getDropLocation();
				int i=dl.getRow();
				if (i==-1)
					targetPath=(MyPath) tree.getLastSelectedPathComponent();
				else
					targetPath=tableData.get(i).path;

				if (!targetPath.isDirectory())
					targetPath=targetPath.getParent();

				ArrayList<MyPath> filePaths=new ArrayList<MyPath>();
				
				try {
					if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						List<?> files=(List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
						for (Object file : files) {
							String s=toUri(((File) file).toString()).toString();
							if (windows)
								s=s.replaceAll("%5C","/");
							
							filePaths.add(new LocalPath(toUri(s)));
						}
					}
					else if (info.isDataFlavorSupported(remotePathArrayFlavor)) {
						try {
							List<?> files=(List<?>) transferable.getTransferData(remotePathArrayFlavor);
							for (Object file : files) {
								RemotePath remotePath=(RemotePath) file;
								filePaths.add(remotePath);
							}
						} catch (Exception e) {
							System.err.println(e);
							e.printStackTrace();
							return false;
						}
					}
					else {
						System.err.println("Failed to import");
						return false;
					}
					
					if (info.getDropAction()==TransferHandler.COPY) {
						for (MyPath path : filePaths)
							copyTree(path,targetPath.resolve(path.toString()),1,null);

						return true;
					}
					else if (info.getDropAction()==TransferHandler.MOVE) {
						for (MyPath path : filePaths)
							moveTree(path,targetPath.resolve(path.toString()));

						return true;
					}
				} catch (UnsupportedFlavorException e) {
					System.err.println("Exception: UnsupportedFlavorException");
				} catch (java.io.IOException e) {
					System.err.println("Exception: IOException");
					e.printStackTrace();
				} catch (ClassCastException e) {
					System.err.println("Exception: ClassCastException");
					e.printStackTrace();
				} catch (Throwable t) {
					System.err.println("Exception: Throwable");
					t.printStackTrace();
				}

				return false;
			}

			public int getSourceActions(JComponent c)
			{
				return COPY_OR_MOVE;
			}

			public Transferable createTransferable(JComponent c)
			{
				int[] rows=table.getSelectedRows();
				DataFlavor myFileFlavor=tableData.get(rows[0]).path.getFlavor();
				
				return new Transferable()
				{
					public DataFlavor[] getTransferDataFlavors()
					{
						return new DataFlavor[] {myFileFlavor,DataFlavor.stringFlavor};
					}

					public boolean isDataFlavorSupported(DataFlavor flavor)
					{
						return flavor.equals(myFileFlavor) || flavor.equals(DataFlavor.stringFlavor);
					}

					public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
					{
						if (flavor.equals(myFileFlavor)) {
							if (flavor.equals(DataFlavor.javaFileListFlavor)) {
								ArrayList<File> files=new ArrayList<File>();
								for (int i : rows) {
									LocalPath localPath=(LocalPath) tableData.get(i).path;
									files.add(localPath.getPath().toFile());
								}
								return files;
							}
							else if (flavor.equals(remotePathArrayFlavor)) {
								ArrayList<RemotePath> files=new ArrayList<RemotePath>();
								for (int i : rows)
									files.add((RemotePath) tableData.get(i).path);

								return files;
							}
						}
						if (flavor.equals(DataFlavor.stringFlavor)) {
							int i=table.getSelectedRows()[0];
							return tableData.get(i).path.toString();
						}
						return null;
					}
				};
			}

			public void exportDone(JComponent c,Transferable t,int i)
			{}
		}

		class MyTreeModel implements TreeModel
		{
			static final long serialVersionUID=42L;
		    EventListenerList listenerList=new EventListenerList();
		    TreeModelEvent treeModelEvent=null;

			public void addTreeModelListener(TreeModelListener l)
			{
		        listenerList.add(TreeModelListener.class,l);
		    }
			
			public void removeTreeModelListener(TreeModelListener l)
			{
		        listenerList.remove(TreeModelListener.class,l);
		    }

			public void reload(TreePath treePath)
			{
        		Object[ ] listeners=listenerList.getListenerList();
        		for (int i=listeners.length-2; i>=0; i-=2)
            		if (listeners[i]==TreeModelListener.class) {
    			        treeModelEvent=new TreeModelEvent(this,treePath);
            			((TreeModelListener) listeners[i+1]).treeStructureChanged(treeModelEvent);
        			}
			}

			public int getIndexOfChild(Object parent,Object child)
			{
				return ((MyPath) parent).getIndex((MyPath) child);
			}

			public int getChildCount(Object parent)
			{
				return ((MyPath) parent).getChildCount();
			}

			public MyPath getChild(Object parent,int index)
			{
				return ((MyPath) parent).getChildAt(index);
			}

			public MyPath getRoot()
			{
				return root;
			}

			public boolean isLeaf(Object node)
			{
				return node!=root && !((MyPath) node).isDirectory();
			}

			public void valueForPathChanged(TreePath treePath,Object newValue)
			{				
				MyPath path=((MyPath) treePath.getLastPathComponent());
				path.renameFile((String) newValue);
			}
		}
	}

}
