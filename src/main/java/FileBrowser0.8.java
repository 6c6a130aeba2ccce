import com.jcraft.jsch.Session;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/* 
 * This is a standalone file browser.  It aims to combine many of the
 * features of a (file) tree with a file manager table.
 */

class FileBrowser0 {

   static int windowCount = 0;

   static TreeMap<String,ArrayList<String> > options = new TreeMap<>();

   static LocalPath root = new LocalPath(toUri("file://" + rootName));

   static class TableData{
      MyPath path;
      long size;
      long mtime;
      TableData(MyPath path){
         this.path = path;
         if( path.isLink() ){ size = -1L; }
         else{ size = path.size(); }
         mtime = path.getMTime();
      }

      @Override
      public String toString(){
         return path.fullName();
      }
   }

   static PathComparator pathComparator;


   static TreeMap<String,Session> sessions = new TreeMap<>();


   /*
    * Browser is the main window: a directory tree beside a file table.
    */

   MyPath selectedPath;

   TreePath rootTreePath = new TreePath(root);

   class Browser extends JFrame {

      // These are components of the overall GUI
      JComboBox<MyPath> selectionBox = new MyComboBox(root);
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
      ArrayList<TableData> tableData; // Rows shown in the table
      MyTreeModel myTreeModel;
      MyTableModel myTableModel;

      ArrayList<String> tableColumnNames;

      boolean showDotFiles;  // Do we show dot files in the file browser
      boolean listFiles;     // List view: tree pane collapsed

      JTextField currentDirectory;

      ArrayList<MyPath> history;
      int historyIndex;
   
      void initBrowser(){
         super.setLayout(new BorderLayout());
         super.setTitle("Files");

         this.addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosing(WindowEvent e) {
               // Last window closing: cancel watchers, disconnect sessions, save options
               if( -- windowCount == 0 ){
                  Iterator it = treeKeys.entrySet().iterator();
                  while(it.hasNext()){
                     Map.Entry<WatchKey, TreePath> pair 
                            = (Map.Entry<WatchKey, TreePath>) it.next();
                     pair.getKey().cancel();
                  }
                  if(tableKey != null){
                     tableKey.cancel();
                     tableKey = null;
                     tablePath = null;
                  }
            
                  it = sessions.entrySet().iterator();
                  while(it.hasNext()){
                     Map.Entry<String, Session> pair 
                            = (Map.Entry<String,Session>) it.next();
                     pair.getValue().disconnect();
                  }
                  writeOptions();
               }
               dispose();
            }
         });

         windowCount++;

         try{ 
            treeWatcher = FileSystems.getDefault().newWatchService(); 
            tableWatcher = FileSystems.getDefault().newWatchService();
         }catch(IOException e){
            e.printStackTrace();
         }


         setLayout(new BorderLayout());

         JMenuBar menuBar = new JMenuBar();
         menuBar.setLayout(new GridLayout(0,1));
         JMenu menu1 = new JMenu();
         JMenuBar menuBar1 = new JMenuBar();
         menuBar1.add(menu1);
         menuBar.add(menuBar1);

         // last dir history buttons
         menuBar1.add(new JButton(" "){
            static final long serialVersionUID = 42L;

            @Override
            protected void paintComponent(Graphics g) {
               super.paintComponent(g);
               int w = getWidth();
               int h = getHeight();
               g.fillPolygon(
                  new int[] {w/2 + h/4, w/2 - h/4, w/2 + h/4},
                  new int[] {0, h/2, h},
                  3);
            }

            { 
               addMouseListener(new MouseAdapter() {
                  @Override
                  public void mouseClicked(MouseEvent e) {
                     if(historyIndex < 0){ return; }
                     --historyIndex;

                     if(historyIndex < 0){
                        tree.setSelectionPath(rootTreePath);                        
                     }else{
                        MyPath path = history.get(historyIndex);
                        currentDirectory.setText(path.fullName());
                        selectionBox.setSelectedItem(path);
                        selectFromPath(path,false);
                     }
                  }
               });
               setToolTipText("Goto last directory");
            }
         });
         menuBar1.add(new JButton(" "){
            static final long serialVersionUID = 42L;

            @Override
            protected void paintComponent(Graphics g) {
               super.paintComponent(g);
               int w = getWidth();
               int h = getHeight();
               g.fillPolygon(new int[] {w/2 - h/2, w/2, w/2+h/2},
                             new int[] {h/2 + h/4, h/2 - h/4, h/2 + h/4},
                             3);
            }
            { 
               addMouseListener(new MouseAdapter() {
                  @Override
                  public void mouseClicked(MouseEvent e) {
                     TreePath treePathChild = tree.getSelectionPath();
                     TreePath treePathParent = treePathChild == null ? null : treePathChild.getParentPath();
                     if( treePathChild != null && 
                          treePathParent != null ){
                        tree.setSelectionPath(treePathParent);
                     }
                  }
               });
               setToolTipText("Goto parent directory");
            }
         });
         menuBar1.add(new JButton(" "){
            static final long serialVersionUID = 42L;

            @Override
            protected void paintComponent(Graphics g) {
               super.paintComponent(g);
               int w = getWidth();
               int h = getHeight();
               g.fillPolygon(new int[] {w/2 - h/4, w/2 + h/4, w/2 - h/4},
                             new int[] {0, h/2, h},
                             3);
            }
            { 
               addMouseListener(new MouseAdapter() {
                  @Override
                  public void mouseClicked(MouseEvent e) {
                     if(history.size() > historyIndex + 1){
                        ++historyIndex;
                        MyPath path = history.get(historyIndex);
                        currentDirectory.setText(path.fullName());
                        selectionBox.setSelectedItem(path);
                        selectFromPath(path,false);
                     }
                  }
               });
               setToolTipText("Goto next directory");
            }
         });

         menuBar1.add(new JButton("Show dot files"){
            static final long serialVersionUID = 42L;

            { addMouseListener(new MouseAdapter(){
                 @Override
                 public void mouseClicked(MouseEvent e) {
                    showDotFiles = ! showDotFiles;
                    if(showDotFiles){ setText("Hide dot files"); 
                    }else           { setText("Show dot files"); }
                    tree.getSelectionPath();
                    regenerateTable();
                 }
            });   }
         });
         menuBar1.add(new JButton("Tree View"){
            static final long serialVersionUID = 42L;

            { addMouseListener(new MouseAdapter(){
               @Override
               public void mouseClicked(MouseEvent e) {
                  listFiles = ! listFiles;
                  if(listFiles){ 
                     setText("Tree View"); 
                     splitLocation = splitPane.getDividerLocation();
                     splitPane.setDividerLocation(0);
                  }else{ 
                     setText("List View");
                     splitPane.setDividerLocation(splitLocation);
                  }
               }
            });   }
         });
         menuBar1.add(new JButton("Clone"){
            static final long serialVersionUID = 42L;

            { addMouseListener(new MouseAdapter(){
                 @Override
                 public void mouseClicked(MouseEvent e) {
                    makeBrowser((MyPath)tree.getLastSelectedPathComponent());
                 }
            });   }
         });

         JMenu menu2 = new JMenu();
         JMenuBar menuBar2 = new JMenuBar();
         menuBar2.add(menu2);
         menuBar.add(menuBar2);

         menuBar2.add(new JLabel("Directory: "));
         currentDirectory.setTransferHandler(new MyTextTransferHandler());
          menuBar2.add(selectionBox);
         menuBar2.add(new JButton("Go"){
            static final long serialVersionUID = 42L;

            { addMouseListener(new MouseAdapter(){
                 @Override
                 public void mouseClicked(MouseEvent e) {
                    try{
                       selectedPath = stringToMyPath(editor.getText());
                       System.out.println(selectedPath);
                       while(true){
                          if( selectedPath.exists() &&
                              selectedPath.isDirectory() ){ break; }
                          if( selectedPath == root ){ break; }
                          selectedPath = selectedPath.getParent();
                          if(selectedPath == null){
                             selectedPath = root;
                             break;
                          }
                       }
                    }catch(NullPointerException ex){ 
                       System.err.println("caught null pointer");
                       selectedPath = root;
                    }
                    editor.setText(selectedPath.fullName());
                    selectionBox.setSelectedItem(selectedPath);
                    System.out.println(((MyPath)(selectionBox.getSelectedItem())).fullName());
                    selectFromPath(((MyPath)(selectionBox.getSelectedItem())),true);
                 }
            });   }
         });
         menuBar2.add(new JButton("Add"){
            static final long serialVersionUID = 42L;

            { addMouseListener(new MouseAdapter(){
                 @Override
                 public void mouseClicked(MouseEvent e) {
                    MyPath newItem = ((MyPath)(selectionBox.getSelectedItem()));
                    for(int i=0;
                          i < selectionBox.getItemCount();
                          i++){
                       MyPath item = selectionBox.getItemAt(i);
                       if(item.equals(newItem)){ return; }   // Item is in selection box
                    }
                    selectionBox.addItem(newItem);
                    ArrayList<String> selections = options.get("Selections");
                    selections.add(newItem.fullName());
                 }
            });   }
         });
         menuBar2.add(new JButton("Delete"){
            static final long serialVersionUID = 42L;

            { addMouseListener(new MouseAdapter(){
              @Override
              public void mouseClicked(MouseEvent e) {
                 MyPath newItem = ((MyPath)(selectionBox.getSelectedItem()));
                 for(int i=0; i < selectionBox.getItemCount(); i++){
                    MyPath item = selectionBox.getItemAt(i);
                    if(item.equals(newItem)){
                       selectionBox.removeItemAt(i);
                       selectionBox.setSelectedItem(newItem);
                       ArrayList<String> selections = options.get("Selections");
                       selections.remove(item.fullName());
                       break;
                    }
                 }
              }
            });   }
         });
         setJMenuBar(menuBar);

         JPanel spanel = new JPanel(new GridLayout(0,5));
         spanel.add(new JButton("Print Selected Path"){
            static final long serialVersionUID = 42L;

            { addMouseListener(new MouseAdapter(){
                 @Override
                 public void mouseClicked(MouseEvent e) {
                    int index[] = table.getSelectedRows();
                    MyPath p;
                    if(index.length == 0){
                       p = (MyPath)tree.getLastSelectedPathComponent();
                       System.out.println(p.fullName());
                    }else{
                       for(int i : index){
                          p = tableData.get(i).path;
                          System.out.println(p.fullName());
                       }
                    }
                 }
            });   }
         });
         spanel.add(new JButton("Print Tree"){
            static final long serialVersionUID = 42L;

            { addMouseListener(new MouseAdapter(){
                 @Override
                 public void mouseClicked(MouseEvent e) {
                    System.out.println("-----------------");
                    printTree("",root);
                    System.out.println("-----------------");
                 }
            });   }

            void printTree(String indent, MyPath node) {
               System.out.println(indent + node);
               if(node.treeChildren != null){
                  for(MyPath child : node.treeChildren){
                     printTree(indent + "  ",child);
                  }
               }
            }
         });
         spanel.add(new JButton("Delete tree"){
            static final long serialVersionUID = 42L;

            { addMouseListener(new MouseAdapter(){
              @Override
              public void mouseClicked(MouseEvent e) {
                 int index[] = table.getSelectedRows();
                 MyPath p;
                 if(index.length == 0){
                    p = (MyPath)tree.getLastSelectedPathComponent();
                    TreePath parentPath = tree.getSelectionPath().getParentPath();
                    tree.setSelectionPath(parentPath);
                    deleteTree(p,null);
                 }else{
                    for(int i : index){
                       p = tableData.get(i).path;
                       deleteTree(p,null);
                    }
                 }
                 regenerateTable();
              }
            });   }
         });
         spanel.add(new JButton("Touch File"){
            static final long serialVersionUID = 42L;

            { addMouseListener(new MouseAdapter(){
                 @Override
                 public void mouseClicked(MouseEvent e) {
                    selectedPath = stringToMyPath(editor.getText());
                    selectedPath.touch();
                    regenerateTable();
                 }			
            });   }
         });
         spanel.add(new JButton("Create Directory"){
            static final long serialVersionUID = 42L;

            { addMouseListener(new MouseAdapter(){
                 @Override
                 public void mouseClicked(MouseEvent e) {
                    selectedPath = stringToMyPath(editor.getText());
                    selectedPath.makeDirectory();
                    regenerateTable();
                 }			
            });   }
         });
         add(spanel,BorderLayout.SOUTH);

         // Making root level directory tree
         TreeSet<TableData> fileRoots = getRootPaths(true);
         ArrayList<MyPath> roots = new ArrayList<>();
         for(TableData data : fileRoots){ roots.add(data.path); }

         root.treeChildren = roots;

         tree = new JTree(myTreeModel);
         tree.setOpaque(true);
         tree.setCellRenderer(new MyTreeCellRenderer());
         tree.setDragEnabled(true);
         tree.setDropMode(DropMode.ON);
         tree.setTransferHandler(new MyTreeTransferHandler(){
            static final long serialVersionUID = 42L;
         });
         tree.setEditable(true);
         tree.getSelectionModel()
             .setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
         tree.setShowsRootHandles(true);
         tree.setRootVisible(true);

         /* Right click on a remote path opens an ssh window */

         tree.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
               if(e.getButton() == e.BUTTON3){
                  Point p = e.getPoint();
                  TreePath tp = tree.getPathForLocation(p.x,p.y);
                  if ( tp == null ){ return; }
                  MyPath path = (MyPath)tp.getLastPathComponent();
                  if(path instanceof RemotePath){
                     String authority = ((RemotePath)path).uri.getRawAuthority();
                     SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                           SSHWindow ssh = new SSHWindow(authority);
                           ssh.setLocationByPlatform(true);
                           ssh.pack();
                           ssh.setVisible(true);
                        }
                     });
                  }
               }
            }
         });

         tree.addTreeWillExpandListener(new TreeWillExpandListener(){
            public void treeWillExpand(TreeExpansionEvent event) {
              try{
               TreePath treePath = event.getPath();
               MyPath node = (MyPath)treePath.getLastPathComponent();

               if (node.treeChildren == null) {
                  // Get directory contents and add up
                  Iterator i = node.getChildren(showDotFiles).iterator();
                  ArrayList<MyPath> treeChildren = new ArrayList<MyPath>();
                  while(i.hasNext()){
                     TableData datum = (TableData)(i.next());
                     if( datum.path.isDirectory() ){ treeChildren.add(datum.path); }
                     node.treeChildren = treeChildren;
                     myTreeModel.reload(treePath);
                  }
               }

               // Currently only setup watchdogs for local machine.
               if(node instanceof LocalPath){

                  try{
                  if( ! node.equals(root) ){
                     WatchKey key = 
                        ((LocalPath)node).getPath()
                            .register(treeWatcher, 
                               StandardWatchEventKinds.ENTRY_CREATE,
                               StandardWatchEventKinds.ENTRY_DELETE,
                               StandardWatchEventKinds.ENTRY_MODIFY);
                     treeKeys.put(key,treePath);

                  }
                  }catch(IOException err){ err.printStackTrace(); }

               }
              }catch(Throwable error){ error.printStackTrace(); }
            }
            public void treeWillCollapse(TreeExpansionEvent event) {
               MyPath node = (MyPath)event.getPath().getLastPathComponent();
               Enumeration<TreePath> treePath = tree.getExpandedDescendants(event.getPath());
               ArrayList<TreePath> treePaths = new ArrayList<TreePath>();

               // This orders the tree paths such that we can work up 
               // from farthest leaves. 
               if(treePath != null){
                  while(treePath.hasMoreElements() ){
                     treePaths.add(treePath.nextElement());
                  }
               }
               Collections.sort(treePaths, new Comparator<TreePath>(){
                  public int compare(TreePath x, TreePath y){
                     return y.getPathCount() - x.getPathCount();
                  }
               });

               for( TreePath p : treePaths ){
                  if( p.getLastPathComponent() instanceof LocalPath ){
                     WatchKey key = (((LocalPath)p.getLastPathComponent()).key);
                     if(key != null){
                        key.cancel();
                     }
                     treeKeys.remove(((LocalPath)p.getLastPathComponent()).key);
                  }

                  // Sanity check for collapsing what's not meant to be collapsed!
                  if( tree.isExpanded(p) && !p.getLastPathComponent().equals(node) ){
                     tree.collapsePath(p);
                     myTreeModel.reload(p);
                  }
               }

               node.treeChildren = null;
            }
         });

         tree.addTreeSelectionListener(new TreeSelectionListener(){
            public void valueChanged(TreeSelectionEvent e){
               TreePath treePath = tree.getSelectionPath();
               MyPath node = (MyPath)tree.getLastSelectedPathComponent();

               /*
                * Node changed - update watcher
                */

               if( node != null ){

                  MyPath myPath = node;

                  if(rootTreePath.equals(treePath)){
                     if(tableKey != null){
                        tableKey.cancel();
                        tableKey = null;
                        tablePath = null;
                     }
                  
                  }else if( !(myPath).equals(tablePath) ){
                     if(tableKey != null){ tableKey.cancel(); }
                     tableKey = null;
                     tablePath = null;
                     while( ! myPath.exists() ){
                        myPath = myPath.getParent();
                     }
                     if(myPath instanceof LocalPath){
                        try{
                           tableKey = 
                                ((LocalPath)myPath).getPath()
                                    .register(tableWatcher, 
                                       StandardWatchEventKinds.ENTRY_CREATE,
                                       StandardWatchEventKinds.ENTRY_DELETE,
                                       StandardWatchEventKinds.ENTRY_MODIFY);
                           tablePath = myPath;
                        }catch(NoSuchFileException ex){
                           System.err.println("No file here: " + myPath);
                           ex.printStackTrace();
                           tablePath = myPath;
                        }catch(IOException ex){
                           System.err.println("Could not register path: " + myPath);
                           ex.printStackTrace();
                        }
                     }
                     tablePath = myPath;
                  }

                  String s;
                  s = myPath.fullName();
                  currentDirectory.setText(s);
                  selectionBox.setSelectedItem(myPath);
                  regenerateTable();
               }
               tree.scrollPathToVisible(treePath);
            }
         });

         table = new JTable(myTableModel);
         table.setOpaque(true);
         table.setAutoCreateColumnsFromModel(true);
         table.setFillsViewportHeight(true);
         table.setRowSelectionAllowed(true);
         table.setColumnSelectionAllowed(false);
         table.setCellSelectionEnabled(false);
         table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
         table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
         table.setRowSelectionAllowed(true);
         table.setColumnSelectionAllowed(false);
         table.setDragEnabled(true);
         table.setDropMode(DropMode.ON);
         table.setDefaultRenderer(String.class, new MyTableCellRenderer());
         table.setTransferHandler(new MyTableTransferHandler());
         table.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e){
               Point p = e.getPoint();
               int i = table.rowAtPoint(p);

               if(i < 0){ return; }

               if(e.getButton() == MouseEvent.BUTTON1 &&
                  e.getClickCount() == 2){
	          if(tableData.get(i).path.isDirectory()){
                     MyPath myPath = tableData.get(i).path;
                     selectFromPath(myPath,true);
	          }
               }else if(e.getButton() == MouseEvent.BUTTON3){
                  MyPath path = tableData.get(i).path;
                  if( path.isFile() || path.isLink() ){
                     makeFileEditWindow(tableData.get(i).path);
                  }else{ // Neither file nor link: open ssh window if remote

                     if(path instanceof RemotePath){
                        String authority = ((RemotePath)path).uri.getRawAuthority();
                        SwingUtilities.invokeLater(new Runnable() {
                           public void run() {
                              SSHWindow ssh = new SSHWindow(authority);
                              ssh.setLocationByPlatform(true);
                              ssh.pack();
                              ssh.setVisible(true);
                           }
                        });
                     }
                  }
               }
            }
         });

         for(int i=0; i < tableColumnNames.size(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            column.setPreferredWidth(100);
         }

         ((DefaultTableCellRenderer)table.getTableHeader()
          .getDefaultRenderer()).setHorizontalAlignment(JLabel.LEFT);

         /*
          * Watcher threads: one refreshes the file table, the other
          * updates the directory tree. Only local file systems are watched.
          */

         Thread tableDirWatcher = new Thread() {
            { setDaemon(true); }
            public void run() {
               while(true){
                  WatchKey key;
                  try{ key = tableWatcher.take(); }catch(InterruptedException x) {
                     x.printStackTrace();
                     return;
                  }
                  if( tablePath == null || ! key.equals(tableKey) ){
                     System.err.println("WatchKey not recognized: " + key);
                     continue;
                  }
                  for(WatchEvent<?> event: key.pollEvents()){
                     WatchEvent.Kind<?> kind = event.kind();
                     if(kind == StandardWatchEventKinds.OVERFLOW){
                        System.err.println("OVERFLOW");
                        continue;
                     }else if(kind == StandardWatchEventKinds.ENTRY_CREATE){
	                System.out.println("table create:    " + 
                               event.context());
                     }else if(kind == StandardWatchEventKinds.ENTRY_DELETE){
                        System.out.println("table delete:    " + 
                               event.context());
                     }else if(kind == StandardWatchEventKinds.ENTRY_MODIFY){
                        System.out.println("table modify:    " + 
                               event.context());
                     }
                     SwingUtilities.invokeLater(new Runnable(){
                           public void run(){
                              regenerateTable();
                           }
                     });
                  }

                  /*
                   * Reset the key -- this step is critical if you want to
                   * receive further watch events.  If the key is no longer valid,
                   * the directory is inaccessible so cancel the key.
                   */
                  boolean valid = key.reset();
                  if (!valid) { key.cancel(); }
               }
            }
         };
         tableDirWatcher.start();

         Thread treeDirWatcher = new Thread() {
            { setDaemon(true); }
            public void run() {
               while(true){
                  WatchKey key;

                  try{ key = treeWatcher.take(); }catch(InterruptedException x) {
                     System.err.println("InterruptedException in tree watcher");
                     return;
                  }

                  TreePath treePath = treeKeys.get(key);
                  final MyPath treeNode = treePath == null ? null : (MyPath)(treePath.getLastPathComponent());

                  if(treeNode == null){
                     System.err.println("Tree WatchKey not recognized: " + key);
                     continue;
                  }

                  for(WatchEvent<?> event: key.pollEvents()){
                     WatchEvent.Kind<?> kind = event.kind();

                     if(kind == StandardWatchEventKinds.OVERFLOW){
                        System.err.println("OVERFLOW");
                        continue;
                     }
                     final String name = event.context().toString();
                     final MyPath child = treeNode.resolve(name);

                     if(kind == StandardWatchEventKinds.ENTRY_CREATE){

	                System.out.println("create: " + treeNode + "   " + 
                               event.context());

                        SwingUtilities.invokeLater(new Runnable(){
                           public void run(){

                              if( treeNode.getIndex(child) != -1 ){ return; }
                              if( ! child.isDirectory() ){ return; }      // Tree, only directories

                              if(treeNode.treeChildren == null){
                                 treeNode.treeChildren = new ArrayList<MyPath>();
                              }
                              treeNode.treeChildren.add(child);
                              Collections.sort(treeNode.treeChildren,pathComparator);
                              myTreeModel.reload(treePath);
                           }
                        });
                        continue;
                     }else if(kind == StandardWatchEventKinds.ENTRY_DELETE){
                        System.out.println("delete: " + treeNode + "   " + 
                               event.context());

                        SwingUtilities.invokeLater(new Runnable(){
                           public void run(){

                              if(treeNode.treeChildren == null){ return; }
                              treeNode.treeChildren.remove(child);

                              myTreeModel.reload(treePath);
                           }
                        });
                        continue;
                     }else if(kind == StandardWatchEventKinds.ENTRY_MODIFY){
                        System.out.println("modify: " + treeNode + "   " + 
                               event.context());
                        continue;
                     }
                  }

                  /*
                   * Reset the key -- this step is critical if you want to
                   * receive further watch events.  If the key is no longer valid,
                   * the directory is inaccessible so cancel the key.
                   */
                  boolean valid = key.reset();
                  if (!valid) { key.cancel(); }
               }
            }
         };
         treeDirWatcher.start();

         splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, 
            new JScrollPane(tree) { 
               static final long serialVersionUID = 42L; 
               { setPreferredSize(new Dimension(200, 300)); } 
            },
            new JScrollPane(table) { 
               static final long serialVersionUID = 42L; 
               { setPreferredSize(new Dimension(300, 300)); } 
            }
         ){ 
            static final long serialVersionUID = 42L; 
            {
               setOneTouchExpandable(false);
               setResizeWeight(0.4);
               splitLocation = 200; 
               setDividerLocation(0); 
            }
         };
         add(splitPane, BorderLayout.CENTER);
      }
   }

   static void makeBrowser(MyPath path){
      SwingUtilities.invokeLater(new Runnable(){
         public void run(){
            JFrame frame = (new FileBrowser0()).new Browser(path);
            frame.setLocationByPlatform(true);
            frame.pack();
            frame.setVisible(true);
         }
      });
   }

   // Part of path's name after the base's name
   static String getSuffix(MyPath base, MyPath path){
      String b = base.fullName();
      String p = path.fullName();
      if(p.indexOf(b) != 0){
         throw new Error("Not prefix: " + b + "   " + p);
      }
      if(b.charAt(b.length() - 1) == '/'){
         return p.substring(b.length());
      }
      return p.substring(b.length() + 1);
   }

   static MyPath changePrefix(MyPath oldPrefix, MyPath newPrefix, MyPath path){
      oldPrefix.fullName();
      newPrefix.fullName();
      path.fullName();
      String tail = getSuffix(oldPrefix, path);
      return newPrefix.resolve(tail);
   }
}
