import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/* 
 * This is a standalone file browser.  It aims to combine many of the
 * features of a (file) tree with a file manager table.
 */

@SuppressWarnings({"serial", "unused"})
class FileBrowser0 {

    static final long serialVersionUID = 42L;

    static boolean windows;
    static int windowCount;
    static JSch jsch;
    static Charset charSet;
    static FileSystem fileSystem;
    static Toolkit toolkit;
    static Clipboard clipboard;
    static String home;
    static Path optionPath;
    static TreeMap<String, ArrayList<String>> options;

    static final String passwordKey = "Passwords";
    static final String selectionsKey = "Selections";

    static Charset fileCharset;

    static {
        // This block runs before the field initializers further down, because static initializers
        // execute in source order; windows and charSet must be set before root is built through
        // toUri and LocalPath.
        windows = File.pathSeparatorChar == '\\';

        windowCount = 0;

        jsch = new JSch();
        charSet = StandardCharsets.UTF_8;
        fileSystem = FileSystems.getDefault();
        toolkit = Toolkit.getDefaultToolkit();
        clipboard = toolkit.getSystemSelection();
        home = System.getProperty("user.home");

        optionPath = fileSystem.getPath(home, ".filebrowserrc");

        options = new TreeMap<>();

        fileCharset = Charset.availableCharsets().get("UTF-8");

        tableDataComparator = new TableDataComparator();
        dataNameComparator = new DataNameComparator();
        pathComparator = new PathComparator();

        RED = Color.RED;
        MAGENTA = Color.MAGENTA;
        GREEN = new Color(0x00A000);
        BROWN = new Color(0x996633);
        CYAN = Color.CYAN;
        ORANGE = Color.ORANGE;
    }

    // Decodes each %XX escape into the single char with that byte value, so a multi-byte UTF-8
    // sequence comes out as one char per byte; callers use the result as a sort key. Example:
    // "a%2fb" gives "a/b". A '%' needs two hex digits after it or this throws.
    static String flatten(final String uri) {

        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if (c == '%') {
                final char d1 = uri.charAt(i + 1);
                int h = legalHex.indexOf(d1);
                if (h < 0)
                    throw new Error("bad hex digit #1: " + d1);
                // Lower-case a to f sit at indexes 16 to 21 of legalHex; subtracting 6 maps them
                // to 10 to 15.
                if (h >= 16)
                    h -= 6;
                final char d2 = uri.charAt(i + 2);
                int l = legalHex.indexOf(d2);
                if (l < 0)
                    throw new Error("bad hex digit #2: " + d2);
                if (l >= 16)
                    l -= 6;
                c = (char) (16 * h + l);
                i += 2;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // Convert bytes to human-readable octets:
    static String bytesToString(final byte[] bytes) {
        // Chars in the kept set pass through and every other byte becomes %XX in upper-case hex. A
        // negative byte widens to a char above 0xFF, so it always takes the escape branch, and (b
        // >> 4) & 0xf still yields its high nibble: byte 0xC3 becomes "%C3".
        final StringBuilder sb = new StringBuilder();
        for (final byte b : bytes) {
            final char c = (char) b;
            if (c >= '0' && c <= '9')
                sb.append(c);
            else if (c >= 'A' && c <= 'Z')
                sb.append(c);
            else if (c >= 'a' && c <= 'z')
                sb.append(c);
            else
                if ("!$&'()*+,-./:;=@_~".indexOf(c) >= 0)
                sb.append(c);
            else {
                sb.append('%');
                sb.append(hex[(b >> 4) & 0xf]);
                sb.append(hex[b & 0xf]);
            }
        }
        return sb.toString();
    }

    // Convert human-readable octets to bytes:
    static byte[] stringToBytes(final String s) {
        // Each "%XX" is three chars for one byte, hence the length minus two per '%': "a%20b"
        // (five chars, one '%') gives three bytes. Every '%' must be followed by two hex digits. A
        // space or a char outside the printable range is reported but still stored, cut to its low
        // byte.
        int count = 0;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '%')
                count++;
        final byte[] bytes = new byte[s.length() - 2 * count];
        int i = 0, j = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%') {
                bytes[j] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            } else {
                if (c <= ' ' || c > '~') {
                    System.err.println("Bad character in URI: " + c);
                    new Error("Bad character in URI: " + c).printStackTrace();
                }
                bytes[j] = (byte) c;
            }
            i++;
            j++;
        }
        return bytes;
    }

    static final char hex[] = { '0', '1',  '2',  '3',  '4',  '5',  '6',  '7',
                                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    static final String legalHex = "0123456789ABCDEFabcdef";

    // Percent-encode a string into a URI, keeping existing "%XX" escapes (upper-cased):
    static URI toUri(final String s) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // A '%' followed by two hex digits is kept as an escape, so input that is already
            // encoded is not encoded twice; a lone '%' falls through to the last branch and
            // becomes "%25".
            if (c == '%' &&
                i + 2 < s.length() &&
                legalHex.indexOf(s.charAt(i + 1)) >= 0 &&
                legalHex.indexOf(s.charAt(i + 2)) >= 0) {
                sb.append(s.substring(i, i + 3).toUpperCase());
                i += 2;
            } else if (c >= '0' && c <= '9')
                sb.append(c);
            else if (c >= 'A' && c <= 'Z')
                sb.append(c);
            else if (c >= 'a' && c <= 'z')
                sb.append(c);
            else
                if ("!$&'()*+,-./:;=@_~".indexOf(c) >= 0)
                sb.append(c);
            else {
                // The whole code point, both halves of a surrogate pair together, is encoded as
                // UTF-8 octets: a space becomes "%20" and 'é' becomes "%C3%A9". Setting i to end -
                // 1 lets the loop's i++ land just after it.
                final int end = s.offsetByCodePoints(i, 1);
                sb.append(bytesToString(s.substring(i, end).getBytes(charSet)));
                i = end - 1;
            }
        }
        try {
            return new URI(sb.toString());
        } catch (URISyntaxException e) {
            // On a syntax error the root's URI is returned, so a bad string shows the root listing
            // instead of failing.
            e.printStackTrace();
            return root.uri;
        }
    }

    static String rootName = "/File%20System%20Root(s)";
    // root is a synthetic local path that names no real directory. Several places compare with it
    // by identity (p != root), so getParent and the combo box must hand back this very object, not
    // an equal copy.
    static LocalPath root = new LocalPath(toUri("file://" + rootName));
    TreePath rootTreePath = new TreePath(root);

    static ArrayList<RemotePath> remoteRoots = new ArrayList<>();

    // Both maps are keyed by "user@host": one cached session per host and a stack of idle SFTP
    // channels per host.
    static TreeMap<String, Session> sessions = new TreeMap<>();
    static TreeMap<String, Stack<ChannelSftp>> channels = new TreeMap<>();

    static DataFlavor remotePathArrayFlavor =
        new DataFlavor(ArrayList.class, "remotePathListFlavor");

    // Convert Octal INTEGER to SET of X/Y/Z OWNER/GROUP/WORLD maybe by ordinal()
    static PosixFilePermission[] permissions;

    static PosixFilePermission[] stuff;

    // Bit flags for copyTree, combined with '|'.
    static final int replaceFile = 1;
    static final int replaceFileWithDirectory = 2;
    static final int replaceDirectoryWithFile = 4;

    static TableDataComparator tableDataComparator;

    static DataNameComparator dataNameComparator;
    static PathComparator pathComparator;

    // Set from the Settings section by readOptions.
    static boolean windowsXPDSTHack;

    // The printable ASCII range that encrypt and decrypt shift within: 95 chars.
    static final char lo = ' ', hi = '~';

    MyPath selectedPath;

    static final Color RED;
    static final Color MAGENTA;
    static final Color GREEN;
    static final Color BROWN;
    static final Color CYAN;
    static final Color ORANGE;

    // Returns a connected session for "user@host", reusing the cached one while it is still
    // connected. Interning makes equal strings the same object, so this monitor serialises
    // connects for one user@host while different hosts proceed in parallel. getSftpChannel calls
    // this while holding the channels lock, so the locks are always taken channels first, then the
    // interned string.
    static Session getSession(String userHost)
        throws SftpOpenFailedException {
        userHost = userHost.intern();
        synchronized(userHost) {
            try {
                Session session = sessions.get(userHost);
                if (session != null && session.isConnected())
                    return session;
                final int index = userHost.indexOf('@');
                final String user = userHost.substring(0, index);
                final String host = userHost.substring(index + 1);
                // Only port 22 is used.
                final int port = 22;

                session = jsch.getSession(user, host, port);
                // Asks JSch to store host names hashed when it adds known-host entries.
                session.setConfig("HashKnownHosts", "yes");

                // Check to see if password entry already exists in options

                ArrayList<String> passwords = options.get(passwordKey);
                // Entries in the Passwords section have the form "user@host:encoded". The split is
                // at the first colon, so the encoded part may itself contain colons.
                if (passwords != null) {
                    for (String s : passwords) {
                        final int colon = s.indexOf(":");
                        final String u = s.substring(0, colon);
                        if (colon >= 0 && u.equals(userHost)) {
                            s = s.substring(colon + 1);
                            session.setPassword(decrypt(userHost, s));
                            break;
                        }
                    }
                }

                final MyUserInfo myUserInfo = new MyUserInfo();
                session.setUserInfo(myUserInfo);
                // Connect with a 20 second timeout. MyUserInfo supplies the prompts for any
                // password or keyboard-interactive answer the stored password does not cover.
                session.connect(20000);

                // The session is cached only after a successful connect, so a failed attempt
                // starts from scratch the next time.
                sessions.put(userHost, session);

                // Replace any stored entry for this user@host with the newly entered password
                final String password = myUserInfo.getPassword();
                // password is non-null only if the user typed one at a prompt during this connect,
                // so a stored password that worked is not written again.
                if (password != null) {
                    passwords = options.get(passwordKey);
                    if (passwords == null)
                        passwords = new ArrayList<>();
                    for (Iterator<String> it = passwords.iterator(); it.hasNext(); ) {
                        final String s = it.next();
                        final int colon = s.indexOf(":");
                        final String u = s.substring(0, colon);
                        if (colon < 0 || u.equals(userHost)) {
                            it.remove();
                        }
                    }
                    final String newEntry = userHost + ':' + encrypt(userHost, password);
                    if (passwords.indexOf(newEntry) == -1) {
                        passwords.add(newEntry);
                        options.put(passwordKey, passwords);
                    }
                }

                // Each successful connect adds this host's remote root to the root listing, next
                // to the local file-system roots.
                remoteRoots.add(new RemotePath(toUri("//" + user + '@' + host + '/')));

                return session;
            } catch (JSchException e) {
                System.err.println(e);
                System.err.println("Opening Session failed: " + userHost);
                throw new SftpOpenFailedException("Open failed");
            }
        }
    }
    // Hands out an SFTP channel for user@host from a per-host pool. An idle channel is popped if
    // there is one; otherwise a new one is opened on the shared session. The caller owns the
    // channel until it passes it to releaseChannel, normally from a finally block, which pushes it
    // back for reuse.
    static ChannelSftp getSftpChannel(String userHost)
        throws SftpOpenFailedException {
        synchronized (channels) {
            try {
               Stack<ChannelSftp> channelStack = channels.get(userHost);
                 if (channelStack == null) {
                    channelStack = new Stack<ChannelSftp>();
                    channels.put(userHost, channelStack);
                }
                if (channelStack.size() != 0) {
                    return channelStack.pop();
                }

                final Session session = getSession(userHost);
                if (session == null)
                    new Error().printStackTrace();
                final ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
                // 10 second connect timeout. A new channel is not put in the pool here; it enters
                // the stack only when released.
                channel.connect(10000);
                return channel;
            } catch (JSchException e) {
                System.err.println(e);
                System.err.println("Opening Session failed: " + userHost);
                throw new SftpOpenFailedException();
            }
        }
    }
    // Returns a channel to its host's pool. Null is accepted and only logged, because callers
    // release in finally blocks even when getSftpChannel threw. The pool key is rebuilt from the
    // session as user@host, so it finds the stack only when the channel was requested under that
    // same spelling.
    static void releaseChannel(ChannelSftp channel) {
        if (channel == null) {
            System.err.println("releasing null channel");
            new Error("releasing null channel").printStackTrace();
            return;
        }
        String userHost = "none";  // To hush "possibly uninitialized" warning
        synchronized (channels) {
            try {
                final Session session = channel.getSession();
                final String user = session.getUserName();
                final String host = session.getHost();
                userHost = user + '@' + host;
                Stack<ChannelSftp> channelStack = channels.get(userHost);
                channelStack.push(channel);
            } catch (JSchException e) {
                System.err.println(e);
                System.err.println("Returning Channel failed: " + userHost);
                e.printStackTrace();
            }
        }
    }
    static class SftpOpenFailedException extends Exception {
        static final long serialVersionUID = 42L;
        SftpOpenFailedException() { super(); }
        SftpOpenFailedException(String message) { super(message); }
    }

    static MyPath stringToMyPath(String s) {
        if (!s.equals("")) {
            if (s.equals("."))
                s = "";

            else if (!s.equals("/")) {
                // A drive letter is upper-cased, whether it starts the text ("c:") or follows a
                // leading slash ("/c:").
                if (s.indexOf(':') == 1)
                    s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
                if (s.indexOf(':') == 2 && s.charAt(0) == '/')
                    s = "" + s.charAt(0) +
                        Character.toUpperCase(s.charAt(1)) + s.substring(2);

                // Searching from index 2 keeps the leading "//" of a remote path while collapsing
                // every later doubled slash: "//u@h/a//b" becomes "//u@h/a/b".
                int index = 0;
                while ((index = s.indexOf("//", 2)) > 0)
                    s = s.substring(0,index) + s.substring(index + 1);

                // STRIP to REMOVE trailing "/" but leave "//" alone:
                final int length = s.length();
                // Only remote paths are trimmed here, and not a bare "//u@h/" whose only path
                // slash is the last char; "//u@h/dir/" becomes "//u@h/dir". LocalPath strips its
                // own trailing slash.
                if (s.charAt(length - 1) == '/' &&
                    s.substring(0,2).equals("//") &&
                    s.indexOf('/', 2) < length - 1)
                    s = s.substring(0, length - 1);
            }
        }

        if (s.length() == 0)
            return root;

        if (s.length() > 1 && s.substring(0,2).equals("//")) {
            final int at = s.indexOf('@');
            int start = s.indexOf('/', 2);
            if (start < 0)
                start = s.length();
            // Without an '@' before the first path slash, user and host are unknown, and
            // "unknown@unknown" is put in so the URI still has an authority.
            if (at < 0 || at > start)
                return new RemotePath(toUri("//unknown@unknown" + s.substring(2)));
            final String user = s.substring(2, at);
            final String host = s.substring(at + 1, start);
            String fileName = s.substring(start);
            ChannelSftp channel = null;
            // An empty remote path means the login directory. If that cannot be fetched the path
            // stays empty.
            if (fileName.length() == 0) {
                try {
                    channel = getSftpChannel(user + '@' + host);
                    fileName = channel.getHome();
                } catch (SftpOpenFailedException e) {
                    System.err.println("Can't find home: " + user + '@' + host);
                } catch (SftpException e) {
                    System.err.println("Error finding home: " + user + '@' + host);
                } finally {
                    releaseChannel(channel);
                }
            }
            return new RemotePath(toUri("//" + user + '@' + host + fileName));
        }
        if (s.charAt(0) != '/')
            s = '/' + s;
        return new LocalPath(toUri("file://" + s));
    }
    // Lists the local file-system roots followed by the remote roots connected so far. The TreeSet
    // orders them with tableDataComparator, and of entries that compare equal only the first is
    // kept.
    static TreeSet<TableData> getRootPaths(boolean dotFiles) {
        final TreeSet<TableData> list = new TreeSet<>(tableDataComparator);

        Iterable<Path> iter = fileSystem.getRootDirectories();        // nio.file.FileSystem

        for (final Path p : iter) {
            Path pp = p.getFileName();
            if (pp == null)
                pp = p.getRoot();                       // gets the '/'

            final String name = pp.toString();
            if (dotFiles || name.length() == 0 || name.charAt(0) != '.')
                list.add(new TableData(new LocalPath(p.toUri())));
        }
        for (RemotePath path : remoteRoots) {
            list.add(new TableData(path));
        }

        return list;
    }

    // Inserts a comma before each group of three digits counted from the right: "1234567" becomes
    // "1,234,567", while "123" is unchanged.
    static String addCommas(String s) {
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < s.length(); i++) {
            if (i != 0 && ((s.length() - i) % 3) == 0)
                sb.append(',');
            sb.append(s.charAt(i));
        }

        return sb.toString();
    }

    // PosixFilePermission declares OWNER_READ first and OTHERS_EXECUTE last, so ordinal 0 maps to
    // bit 8 (0400) and ordinal 8 to bit 0 (0001). Example: {OWNER_READ, OWNER_WRITE, GROUP_READ,
    // OTHERS_READ} gives 0644.
    static int octalFilePermissions(final Set<PosixFilePermission> perms) {
        int octal = 0;
        for (final PosixFilePermission perm : perms)
            octal |= 1 << (8 - perm.ordinal());
        return octal;
    }

    // Reverse of octalFilePermissions: bit i is looked up in permissions[i], which therefore must
    // hold the permissions from OTHERS_EXECUTE at index 0 up to OWNER_READ at index 8.
    static Set<PosixFilePermission> javaFilePermissions(final int octal) {
        final Set<PosixFilePermission> set = new TreeSet<>();

       for (int i = 0; i < 9; i++)
           if ((octal &(1 << i)) != 0) {
               System.out.println(i + " " + permissions[i]);
               set.add(permissions[i]);
           }

        return set;
    }

    // A null authority means the local user's home. For a remote authority, any failure falls back
    // to root rather than null.
    static MyPath getHomeDirectory(String authority) {
        if (authority == null)
            return new LocalPath(fileSystem.getPath(home).toUri());

        ChannelSftp channel = null;
        try {
            channel = getSftpChannel(authority);
            return new RemotePath(channel.getHomeUri());
        } catch (SftpException | SftpOpenFailedException e) {
            return root;
        } finally {
            releaseChannel(channel);
        }
    }

    // Common interface of local and remote paths. uri is the identity. The tree model reads
    // children from treeChildren, which is null until the directory has been listed and is not
    // serialised.
    abstract static class MyPath
        implements Serializable {
        static final long serialVersionUID = 42L;

        URI uri;

        abstract DataFlavor getFlavor();


        abstract boolean exists();
        abstract boolean isDirectory();

        abstract boolean isFile();
        abstract boolean isLink();


        abstract MyPath getParent();

        protected transient ArrayList<MyPath> treeChildren = null;

        abstract ArrayList<MyPath> getTreeChildren();

        abstract TreeSet<TableData> getChildren(boolean dotFiles);

        /**
         * An unlisted node reports no children rather than triggering a listing; listing happens
         * when the node is expanded.
         */
        int getChildCount() {
            if (treeChildren == null)
                return 0;

            return getTreeChildren().size();
        }
        /**
         * Valid only once treeChildren has been filled.
         */
        MyPath getChildAt(final int childIndex) {
            return treeChildren.get(childIndex);
        }
        int getIndex(MyPath child) {
            if (treeChildren == null)
                return -1;

            for (int i = 0; i < treeChildren.size(); i++)
                if (treeChildren.get(i).equals(child))
                    return i;

            return -1;
        }

        abstract MyPath resolve(String other);
        abstract long size();
        abstract long getMTime();
        abstract boolean setMTime(long mtime);
        abstract boolean makeDirectory();
        abstract boolean renameFile(String newName);
        abstract void readFile(final byte[] bytes);
        abstract boolean writeFile(final byte[] bytes);
        abstract List<String> readAllLines();
        abstract byte[] readLink();
        abstract boolean makeLinkTo(final byte[] target);
        abstract void touch();
        abstract void moveFileFrom(MyPath path);
        abstract void moveFileTo(final LocalPath path);
        abstract void moveFileTo(final RemotePath path);
        abstract boolean copyFileFrom(MyPath path);
        abstract boolean copyFileTo(final LocalPath path);
        abstract boolean copyFileTo(final RemotePath path);
        abstract boolean delete();
        // For printing:
        public abstract String toString();

        public abstract String fullName();

        public abstract boolean equals(Object o);
        public abstract int hashCode();
    }

    // A snapshot of a path's size and time taken when the row is built, so sorting and rendering
    // do not query the file system again. A link gets size -1, and renderers show its target
    // instead of a number.
    static class TableData {
        MyPath path;
        long size;
        long mtime;

        TableData(final MyPath path) {
            this.path = path;
            if (path.isLink())
                size = -1;
            else
                size = path.size();
            mtime = path.getMTime();
        }
        public String toString() {
            return path.fullName();
        }
    }
    // Directories sort before everything else. Within each group, decoded full paths compare
    // case-insensitively, with a case-sensitive tie-break so that "A" and "a" stay distinct
    // entries in a TreeSet.
    static class TableDataComparator implements Comparator<TableData> {
        public int compare(final TableData d1, final TableData d2) {
            if (d1.path.isDirectory()) {
                if (d2.path.isDirectory()) {
                    final String s1 = flatten(d1.path.uri.getRawPath());
                    final String s2 = flatten(d2.path.uri.getRawPath());
                    final int c = s1.compareToIgnoreCase(s2);
                    return c != 0 ? c : s1.compareTo(s2);
                } else
                    return -1;
            } else if (d2.path.isDirectory())
                return 1;
            final String s1 = flatten(d1.path.uri.getRawPath());
            final String s2 = flatten(d2.path.uri.getRawPath());
            final int c = s1.compareToIgnoreCase(s2);
            return c != 0 ? c : s1.compareTo(s2);
        }
    }
    // Compares only the decoded last name segment, so entries from two different directories line
    // up by name; the comparison window pairs its two sides this way.
    static class DataNameComparator implements Comparator<TableData> {
        public int compare(final TableData d1, final TableData d2) {
            final String s1 = flatten(d1.path.toString());
            final String s2 = flatten(d2.path.toString());
            final int c = s1.compareToIgnoreCase(s2);
            return c != 0 ? c : s1.compareTo(s2);
        }
    }

    // A path on the default file system. The constructor rewrites the URI into one canonical form,
    // so that equal files get equal URIs and a usable java.nio Path.
    static class LocalPath extends MyPath {
        static final long serialVersionUID = 42;

        // Local fields
        WatchKey key;
        Path path;

        // Constructor
        LocalPath(URI uri) {
            // normalize removes "." and "name/.." segments before the escapes are rewritten.
            this.uri = uri.normalize();
            String s = this.uri.getRawPath();

            // Fix non ASCII characters
            StringBuilder sb = new StringBuilder();
            // Every escape is decoded to one char and re-encoded only if it falls outside the kept
            // set, so escapes come out in a single form: "%c3" becomes "%C3" and a needless "%41"
            // becomes "A". Bytes are handled one at a time, so a UTF-8 sequence such as "%C3%A9"
            // passes through unchanged. A '%' must be followed by two hex digits or an Error is
            // thrown.
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '%') {
                    char c1 = s.charAt(i + 1);
                    int i1 = legalHex.indexOf(c1);
                    if (i1 < 0) {
                        throw new Error("bad hex digit #1: " + c1);
                    } else if (i1 >= 16) {
                        i1 -= 6;
                    }
                    char c2 = s.charAt(i + 2);
                    int i2 = legalHex.indexOf(c2);
                    if (i2 < 0) {
                        throw new Error("bad hex digit #2: " + c2);
                    } else if (i2 >= 16) {
                        i2 -= 6;
                    }
                    c = (char) (i1 * 16 + i2);
                    i += 2;
                }
                if (c >= '0' && c <= '9') {
                    sb.append(c);
                } else if (c >= 'A' && c <= 'Z') {
                    sb.append(c);
                } else if (c >= 'a' && c <= 'z') {
                    sb.append(c);
                } else if ("!$&'()*+,-./:;=@_~".indexOf(c) >= 0) {
                    sb.append(c);
                } else {
                    sb.append('%');
                    sb.append(hex[(c >> 4) & 15]);
                    sb.append(hex[c & 15]);
                }
            }
            s = sb.toString();

            // Remove trailing slash
            if (s.charAt(s.length() - 1) == '/') {
                s = s.substring(0, s.length() - 1);
            }
            // On Windows a drive root needs its slash back, so "/C:" becomes "/C:/"; elsewhere a
            // path emptied by the strip above is the file-system root "/".
            if (windows) {
                if (s.length() == 3 && s.charAt(0) == '/' && s.charAt(2) == ':') {
                    s = s + '/';
                }
            } else {
                if (s.length() == 0) {
                    s = "/";
                }
            }
            try {
                this.uri = new URI("file://" + s);
                path = Paths.get(this.uri);
            } catch (URISyntaxException | InvalidPathException e) {
                // Rebuild the path one character at a time, escaping characters that are rejected.
                int i;
                // Fallback: rebuild the path one char at a time from the root prefix, which is
                // four chars on Windows ("/C:/") and one elsewhere ("/"). For each char the first
                // spelling that both URI and Paths accept is kept: the char itself, then its %XX
                // escape, then "%25" followed by its two hex digits, which is the literal text of
                // the escape.
                String sout;
                if (windows) {
                    if (s.length() == 3 && s.charAt(0) == '/' && s.charAt(2) == ':') {
                        s = s + '/';
                    }
                    i = 4;
                    sout = s.substring(0, 4);
                } else {
                    if (s.length() == 0) {
                        s = "/";
                    }
                    i = 1;
                    sout = s.substring(0, 1);
                }
                while (i < s.length()) {
                    char c = s.charAt(i);
                    String suffix = "" + c;
                    // An escape is taken as a unit and never tried on its own; its only attempt is
                    // the "%25" spelling below.
                    if (c == '%') {
                        suffix = suffix + s.substring(i + 1, i + 3);
                        i = i + 3;
                    } else {
                        // Test if used alone
                        try {
                            // i is advanced before the attempt so that the continue moves on to
                            // the next char.
                            i++;
                            this.uri = new URI("file://" + sout + suffix);
                            path = Paths.get(this.uri);
                            sout = sout + suffix;
                            continue;
                        } catch (URISyntaxException | InvalidPathException e1) {
                            // Fall through
                        }
                    }
                    c = suffix.charAt(0);
                    if (c != '%') {
                        suffix = "%" + hex[(c >> 4) & 15] + hex[c & 15];
                        // Test length 3
                        try {
                            this.uri = new URI("file://" + sout + suffix);
                            path = Paths.get(this.uri);
                            sout = sout + suffix;
                            continue;
                        } catch (URISyntaxException | InvalidPathException e1) {
                            // Fall through
                        }
                    }
                    suffix = "%25" + suffix.substring(1);
                    // Test length 5
                    try {
                        this.uri = new URI("file://" + sout + suffix);
                        path = Paths.get(this.uri);
                        sout = sout + suffix;
                    } catch (URISyntaxException | InvalidPathException e1) {
                        // No spelling was accepted; the Error carries the prefix accepted so far.
                        // Each successful attempt sets uri and path to the longest accepted
                        // prefix, so once the loop ends both describe the whole string.
                        throw new Error(sout);
                    }
                }
            }
        }

        Path getPath() {
            return path;
        }

        /**
         * Local paths travel as the platform file list, so they can also be dropped into other
         * applications.
         */
        @Override
        DataFlavor getFlavor() {
            return DataFlavor.javaFileListFlavor;
        }

        @Override
        boolean exists() {
            return Files.exists(getPath());
        }

        /**
         * Links are not followed: a link to a directory is neither a directory nor a file here, so
         * copy and delete treat it as a link.
         */
        @Override
        boolean isDirectory() {
            return Files.isDirectory(getPath(), LinkOption.NOFOLLOW_LINKS);
        }

        @Override
        boolean isFile() {
            return Files.isRegularFile(getPath(), LinkOption.NOFOLLOW_LINKS);
        }

        @Override
        boolean isLink() {
            return Files.isSymbolicLink(getPath());
        }

        /**
         * The top of the local tree returns root, never null; callers climbing through parents
         * stop by comparing with root.
         */
        @Override
        LocalPath getParent() {
            Path parent = getPath().getParent();
            if (parent == null) {
                return root;
            }
            return new LocalPath(parent.toUri());
        }

        /**
         * root lists the file-system and remote roots; any other directory is read with java.nio.
         * Dot files are skipped unless asked for. A listing error returns whatever was read before
         * it, possibly nothing.
         */
        @Override
        TreeSet<TableData> getChildren(boolean dotFiles) {
            TreeSet<TableData> list = new TreeSet<TableData>(tableDataComparator);
            if (equals(root)) {
                list = getRootPaths(dotFiles);
            } else {
                DirectoryStream<Path> iter = null;
                try {
                    for (Path p : iter = Files.newDirectoryStream(getPath())) {
                        String name = p.getFileName().toString();
                        if (!dotFiles && name.length() > 0 && name.charAt(0) == '.') {
                            continue;
                        }
                        list.add(new TableData(new LocalPath(p.toUri())));
                    }
                } catch (NoSuchFileException e) {
                    System.err.println("NoSuchFileException caught");
                    e.printStackTrace();
                } catch (IOException e) {
                    System.err.println("IOException caught");
                    e.printStackTrace();
                    System.err.println(list);
                } finally {
                    try {
                        if (iter != null) {
                            iter.close();
                        }
                    } catch (IOException e) {
                        System.err.println("Error closing iter");
                        e.printStackTrace();
                    }
                }
            }
            return list;
        }

        /**
         * Cached subdirectories for the tree. root's list is set from outside and never read from
         * disk. The list is sorted with pathComparator, which the binary search in selectFromPath
         * relies on; links to directories are left out, as isDirectory does not follow them.
         */
        @Override
        ArrayList<MyPath> getTreeChildren() {
            if (equals(root)) {
                return treeChildren;
            }
            // Have already ran this
            if (treeChildren != null) {
                return treeChildren;
            }
            treeChildren = new ArrayList<MyPath>();
            DirectoryStream<Path> iter = null;
            try {
                iter = Files.newDirectoryStream(getPath());
                for (Path p : iter) {
                    LocalPath localPath = new LocalPath(p.toUri());
                    if (localPath.isDirectory()) {
                        treeChildren.add(localPath);
                    }
                }
            } catch (IOException e) {
                System.err.println("Error listing children: " + uri);
                e.printStackTrace();
            } finally {
                try {
                    if (iter != null) {
                        iter.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Collections.sort(treeChildren, pathComparator);
            return treeChildren;
        }

        @Override
        LocalPath resolve(String other) {
            String name = uri.toString();
            /*
             * This may or may not end with a trailing slash. Add one.
             */
            if (name.charAt(name.length() - 1) != '/') {
                name = name + '/';
            }
            try {
                return new LocalPath(new URI(name + other));
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return this;
            }
        }

        /**
         * 0 on error, the same as an empty file.
         */
        @Override
        long size() {
            try {
                return Files.size(getPath());
            } catch (IOException e) {
                System.err.println("size() failed: " + uri);
                return 0;
            }
        }

        /**
         * The time of a link itself, not of its target. 0 on error; Direction.doTime treats 0 as
         * unknown and skips the update.
         */
        @Override
        long getMTime() {
            try {
                FileTime time = (FileTime) Files.getAttribute(getPath(), "lastModifiedTime", LinkOption.NOFOLLOW_LINKS);
                return time.toMillis();
            } catch (IOException e) {
                System.err.println("getMTime() failed: " + uri);
                return 0;
            }
        }

        @Override
        boolean setMTime(long time) {
            try {
                Files.setLastModifiedTime(getPath(), FileTime.fromMillis(time));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        boolean makeDirectory() {
            try {
                Files.createDirectory(getPath());
                return true;
            } catch (IOException e) {
                System.err.println("makeDirectory() failed: " + uri);
                return false;
            }
        }

        /**
         * newName is a plain file name, not URI text, resolved in the same directory. With force
         * false, an existing target makes the move fail.
         */
        @Override
        boolean renameFile(String newName) {
            Path newPath = getPath().resolveSibling(newName);
            boolean force = false;

            try {
                if (force) {
                    Files.move(getPath(), newPath, StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
                } else {
                    Files.move(getPath(), newPath, LinkOption.NOFOLLOW_LINKS);
                }
            } catch (AccessDeniedException e) {
                System.err.println(e);
                System.err.println(e.getReason());
                System.err.println("Failed renaming file: " + fullName());
                return false;
            } catch (IOException e) {
                System.err.println(e);
                System.err.println("Failed renaming file: " + fullName());
                return false;
            }
            return true;
        }

        /**
         * Reads exactly data.length bytes; callers size the buffer from size(). A file shorter
         * than that throws an Error, which the IOException handler here does not catch.
         */
        @Override
        void readFile(byte[] data) {
            InputStream is = null;
            try {
                is = Files.newInputStream(path);
                for (int index = 0; index < data.length;) {
                    int count = is.read(data, index, data.length - index);
                    if (count <= 0) {
                        throw new Error("readFile did not fill buffer");
                    }
                    index = index + count;
                }
            } catch (IOException e) {
                System.err.println("Failed reading file: " + fullName());
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    System.err.println(e);
                    System.err.println("Failed closing file: " + fullName());
                }
            }
        }

        /**
         * Opening with explicit options and without CREATE means the file must already exist; it
         * is truncated and rewritten. A close failure also reports false, since the data may not
         * all have reached the file.
         */
        @Override
        boolean writeFile(byte[] data) {
            OutputStream os = null;
            boolean written = true;
            try {
                os = Files.newOutputStream(path, StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS);
                os.write(data);
            } catch (IOException e) {
                System.err.println(e);
                System.err.println("Failed writing file: " + fullName());
                written = false;
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    System.err.println(e);
                    System.err.println("Failed closing file: " + fullName());
                    written = false;
                }
            }
            return written;
        }

        /**
         * Decodes as UTF-8; a read error or malformed input gives an empty list.
         */
        @Override
        List<String> readAllLines() {
            try {
                return Files.readAllLines(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new ArrayList<String>();
        }

        /**
         * The link target as the UTF-8 bytes of its path string, the form makeLinkTo expects.
         */
        @Override
        byte[] readLink() {
            try {
                return Files.readSymbolicLink(path).toString().getBytes(charSet);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        boolean makeLinkTo(byte[] target) {
            try {
                Path targetPath = Paths.get(new String(target, charSet));
                Files.createSymbolicLink(getPath(), targetPath);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Creates an empty file, or sets an existing one's time to now; trying createFile first
         * makes the existence test and the creation a single step.
         */
        @Override
        void touch() {
            Path path = getPath();
            try {
                Files.createFile(path);
            } catch (FileAlreadyExistsException e) {
                try {
                    Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Double dispatch: calling back on the source with this selects the moveFileTo overload
         * for a local destination.
         */
        @Override
        void moveFileFrom(MyPath file) {
            file.moveFileTo(this);
        }

        @Override
        /*
         * The other file is a LocalPath, so this is a local file and moving it simply
         * requires renaming it.
         */
        void moveFileTo(LocalPath other) {
            boolean force = false;
            try {
                if (force) {
                    Files.move(getPath(), other.getPath(), StandardCopyOption.REPLACE_EXISTING,
                            LinkOption.NOFOLLOW_LINKS);
                } else {
                    Files.move(getPath(), other.getPath(), LinkOption.NOFOLLOW_LINKS);
                }
            } catch (IOException e) {
                System.err.println("Failed moving file: " + fullName());
            }
        }

        @Override
        void moveFileTo(RemotePath other) {
        }

        /**
         * Double dispatch: the source's copyFileTo overload is chosen by this destination's static
         * type, LocalPath.
         */
        @Override
        boolean copyFileFrom(MyPath file) {
            return file.copyFileTo(this);
        }

        /**
         * Links are copied as links, attributes including the time are copied, and an existing
         * target is replaced.
         */
        @Override
        boolean copyFileTo(LocalPath toFile) {
            try {
                Files.copy(getPath(), toFile.getPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
            } catch (IOException e) {
                e.printStackTrace();
                System.err.println("Failed copying file: " + fullName());
                return false;
            }
            return true;
        }

        /**
         * The channel is taken for the destination's host. The remote time is then set to this
         * file's time, so a later comparison sees the two as equal.
         */
        @Override
        boolean copyFileTo(RemotePath toFile) {
            ChannelSftp channel = null;
            try {
                channel = getSftpChannel(toFile.uri.getRawAuthority());
                channel.putUri(uri, toFile.uri, null);
                toFile.setMTime(getMTime());
            } catch (SftpException | SftpOpenFailedException e) {
                e.printStackTrace();
                return false;
            } finally {
                releaseChannel(channel);
            }
            return true;
        }

        @Override
        boolean delete() {
            try {
                Files.delete(getPath());
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * The last segment of the raw, still encoded path; a path ending in '/', such as "/" or
         * "/C:/", is shown in full.
         */
        @Override
        public String toString() {
            String remoteFileName = uri.getRawPath();
            int lastSlash = remoteFileName.lastIndexOf('/');
            if (lastSlash == remoteFileName.length() - 1) {
                return fullName();
            }
            return remoteFileName.substring(lastSlash + 1);
        }

        @Override
        public String fullName() {
            return uri.getRawPath();
        }

        @Override
        public boolean equals(Object other) {
            if (other == null || !(other instanceof LocalPath)) {
                return false;
            }
            return getPath().equals(((LocalPath) other).getPath());
        }

        @Override
        public int hashCode() {
            return getPath().hashCode();
        }
    }

    // Holds the URI; the SftpATTRS are fetched lazily.
    static class RemotePath extends MyPath {
	static final long serialVersionUID = 42l;
	/**
	 * The lstat result, cached on first use. Null means not fetched yet or the file was not found,
	 * so a missing file is looked up again on every query.
	 */
	transient SftpATTRS linkAttributes = null;

	RemotePath(URI uri) {
	    if (uri.getRawAuthority() == null)
		new Error("NULL constructor uri: " + uri).printStackTrace();
	    this.uri = uri;
	}
	RemotePath(URI uri, SftpATTRS linkAttributes) {
	    if (uri.getRawAuthority() == null)
		new Error("NULL constructor uri: " + uri).printStackTrace();
	    this.uri = uri;
	    this.linkAttributes = linkAttributes;
	}
	/**
	 * Any failure, an unreachable host included, reads as "does not exist".
	 */
	SftpATTRS getLinkAttributes() {
	    if (linkAttributes != null) 
		return linkAttributes;
	    ChannelSftp channel = null;
	    try {
		channel = getSftpChannel(uri.getRawAuthority());
		return linkAttributes = channel.lstatUri(uri);
	    } // File not found
	    catch (SftpException | NullPointerException
		   | SftpOpenFailedException e) {
		return null;
	    }
	    finally {
		releaseChannel(channel);
	    }
	}

	/**
	 * Remote paths are dragged as a list of RemotePath objects, which only this program can take.
	 */
	DataFlavor getFlavor() {
	    return remotePathArrayFlavor;
	}
	boolean exists() {
	    // If no file, getLinkAttributes returns null
	    // so this will return false
	    SftpATTRS attrs = getLinkAttributes();
	    return attrs != null;
	}
	boolean isDirectory() {
	    // If no file, getLinkAttributes returns null
	    // so this will return false
	    if (getLinkAttributes() == null)
		return false;
	    return getLinkAttributes().isDir();
	}
	boolean isFile() {
	    if (getLinkAttributes() == null)
		return false;
	    return getLinkAttributes().isReg();
	}
	boolean isLink() {
	    if (getLinkAttributes() == null)
		return false;
	    return getLinkAttributes().isLink();
	}
	/**
	 * The parent of "/" is root, the top of the local tree, since there is no remote node above a
	 * host's root. Example: "//u@h/a/b" gives "//u@h/a", and "//u@h/a" gives "//u@h/".
	 */
	MyPath getParent() {
	    String remoteFileName = uri.getRawPath();
	    String userHost = uri.getRawAuthority();
	    int lastSlash = remoteFileName.lastIndexOf('/');
	    if (lastSlash < 0 || remoteFileName.length() == 1) {
		// No remote parent left, fall back to the local root
		return root;
	    }
	    else if (lastSlash == 0) {
		// Entry directly below the remote root, use "//userHost/"
		return new RemotePath(toUri("//" + userHost + "/"));

	    }
	    else {
		return new RemotePath(toUri("//" + 
					  userHost +
					  remoteFileName.substring(0, lastSlash)));
	    }
	}
	/**
	 * Lists a remote directory. The attributes from the listing are handed to each RemotePath, so
	 * building the rows needs no further lstat calls. When the host cannot be reached, the local
	 * root listing is returned instead.
	 */
	TreeSet<TableData> getChildren(boolean dotFiles) {
	    TreeSet<TableData> list =  new TreeSet<TableData>(tableDataComparator);
	    Vector<ChannelSftp.LsEntryUri> entries = null;
	    ChannelSftp channel = null;
	    String userHost = uri.getRawAuthority();
	    String remoteFileName = uri.getRawPath();
	    
	    try {
		channel = getSftpChannel(userHost);
		entries = channel.lsUri(uri);
	    }
	    catch(SftpException e) {
		System.err.println("Can't get Paths: " + uri.toString());
		e.printStackTrace();
	    }
	    catch (SftpOpenFailedException e) {
		System.err.println("Couldn't open " + userHost + "  " + remoteFileName);
		return root.getChildren(dotFiles);
	    }
	    finally {
		releaseChannel(channel);
	    }
	    if(entries!=null) {
		for(int ii=0; ii<entries.size(); ii++){
		    ChannelSftp.LsEntryUri entry=entries.get(ii);
		    SftpATTRS attrs=entry.getAttrs();
		    // Only the last segment is kept for the dot-file and "."/".." tests; a one-char name
		    // such as "/" is left as it is.
		    String name = entry.getUri().getRawPath();
		    int lastSlash = name.lastIndexOf('/');
		    if (name.length() != 1)
			name = name.substring(lastSlash+1);
		    if (!name.equals(".") && !name.equals("..") &&
			(dotFiles ||
			 !(name.length() > 0 && name.charAt(0) == '.'))) 
			list.add(new TableData(new RemotePath(entry.getUri(), attrs)));
		}    
	    }
	    
	    return list;
	}

	/**
	 * Cached after the first call. The directory test uses the listing's attributes, but the
	 * children are built without them, so sorting with pathComparator may fetch each child's
	 * attributes.
	 */
	ArrayList<MyPath> getTreeChildren() {
	    if (treeChildren != null)
		return treeChildren;
	    treeChildren = new ArrayList<MyPath>();
	    Vector<ChannelSftp.LsEntryUri> entries = null;
	    ChannelSftp channel = null;
	    String userHost = uri.getRawAuthority();
	    String remoteFileName = uri.getRawPath();
	    try {
		channel = getSftpChannel(userHost);
		entries = channel.lsUri(uri);
	    }
	    catch(SftpException e ) {
		System.err.println("SftpException:    " + userHost + "  " + remoteFileName);
		e.printStackTrace();
	    }
	    catch (SftpOpenFailedException e ) {
		System.err.println("getTreeChildren() failed    " + userHost + "  " + remoteFileName);
		e.printStackTrace();
	    }
	    finally {
		releaseChannel(channel);
	    }
	    if (entries != null) {
		for(int ii=0; ii<entries.size(); ii++){
		    ChannelSftp.LsEntryUri entry=entries.get(ii);
		    SftpATTRS attrs=entry.getAttrs();
		    String name = entry.getUri().getRawPath();
		    int lastSlash = name.lastIndexOf('/');
		    if (name.length() != 1)
			name = name.substring(lastSlash+1);
		    if (!name.equals(".") && !name.equals("..") && attrs.isDir())
			treeChildren.add(new RemotePath(entry.getUri()));
		}
	    }
	    Collections.sort(treeChildren, pathComparator);
	    return treeChildren;
	}
	/**
	 * name must already be URI text: "//u@h/a" plus "b%20c" gives "//u@h/a/b%20c". A bad result
	 * returns this path unchanged.
	 */
	RemotePath resolve(String name) {
	    String path = uri.toString();
	    if (path.charAt(path.length()-1) != '/')
		path = path + '/';
	    try {
		return new RemotePath(new URI(path+name));
	    }
	    catch(URISyntaxException e) {
		e.printStackTrace();
		return this;
	    }
	}
	long size() {
	    return getLinkAttributes().getSize();
	}
	/**
	 * MTime is returned as 1000*seconds.
	 */
	long getMTime() {
	    return getLinkAttributes().getMTime() * 1000L;
	}
	/**
	 * Takes milliseconds and sends whole seconds: 1700000000123 becomes 1700000000.
	 */
	boolean setMTime(long time) {
	    ChannelSftp channel = null;
	    String userHost = uri.getRawAuthority();
	    try {
		channel = getSftpChannel(userHost);
		channel.setMtimeUri(uri, (int)(time/1000));
	    } catch(SftpOpenFailedException e) {
		System.err.println(e);
		System.err.println("Opening Session failed: " + userHost);
		e.printStackTrace();
		return false;
	    }
	    catch(Exception e) {
		e.printStackTrace();
		return false;
	    }
	    finally {
		releaseChannel(channel);
	    }
	    return true;
	}
	boolean makeDirectory() {
	    ChannelSftp channel = null;
	    String userHost = uri.getRawAuthority();
	    try {
		channel = getSftpChannel(userHost);
		channel.mkdirUri(uri);
	    }
	    catch(SftpException e) {
		System.err.println("makeDirectory failed: " + uri.toString());
		return false;
	    }
	    catch(SftpOpenFailedException e) {
		e.printStackTrace();
		return false;
	    }
	    finally {
		releaseChannel(channel);
	    }
	    return true;
	}
	/**
	 * Uses the decoded path, not the raw one, since the SFTP rename takes plain names.
	 * "//u@h/d/old" renamed to "new" becomes "/d/new" in the same directory.
	 */
	boolean renameFile(String newName) {
	    String fullName = "//" + uri.getAuthority() + uri.getPath();
	    int firstSlash = fullName.indexOf('/', 2);
	    int lastSlash = fullName.lastIndexOf('/');
	    String targetFullName = (fullName.substring(firstSlash, 
							lastSlash+1) + 
				     newName);
	    ChannelSftp channel = null;
	    try {
		channel = getSftpChannel(uri.getAuthority());
		channel.rename(uri.getPath(), targetFullName);
	    }
	    catch(SftpException e) {
		System.err.println("makeDirectory failed: " + uri.getPath());
		return false;
	    }
	    catch(SftpOpenFailedException e) {
		e.printStackTrace();
		return false;
	    }
	    finally {
		releaseChannel(channel);
	    }
	    return true;
	}
	/**
	 * Same contract as the local version: exactly data.length bytes are read, and an Error is
	 * thrown if the stream ends early, which the catch for Exception lets through.
	 */
	void readFile(byte[] data) {
	    ChannelSftp fromChannel = null;
	    InputStream is = null;
	    try {
		fromChannel = getSftpChannel(uri.getRawAuthority());
		is = fromChannel.getUri(uri, null, 0);
		int index = 0;

		while (index < data.length) {
		    int count = is.read(data, index, data.length-index);
		    if (count <= 0)
			throw new Error("readFile did not fill buffer");
		    index += count;
		}
		
	    }
	    catch(Exception e) {
		System.err.println("Failed reading file: " + fullName());
		e.printStackTrace();
	    }
	    finally {
		try {
		    if (is != null)
			is.close();
		} catch(IOException e) {
		    System.err.println(e);
		    System.err.println("Failed closing file: " + fullName());
		}
		releaseChannel(fromChannel);
	    }
	}
	/**
	 * OVERWRITE replaces any existing file. The cached attributes are dropped afterwards so that
	 * size and time are fetched again.
	 */
	boolean writeFile(byte[] data) {
	    ChannelSftp toChannel = null;
	    OutputStream os = null;
	    boolean written = true;

	    try {
		toChannel = getSftpChannel(uri.getRawAuthority());
		os = toChannel.putUri(uri, null, ChannelSftp.OVERWRITE, 0);
		os.write(data);
	    }
	    catch(Exception e) {
		e.printStackTrace();
		written = false;
	    }
	    finally {
		try {
		    if (os != null)
			os.close();
		} catch(IOException e) {
		    System.err.println(e);
		    System.err.println("Failed closing file: " + fullName());
		    written = false;
		}
		releaseChannel(toChannel);
		linkAttributes = null;
	    }	
	    return written;
	}
	/**
	 * Reads the whole file and splits on CR, LF or CRLF without keeping the terminators:
	 * "a\r\nb\nc" gives ["a", "b", "c"]. A final terminator adds no empty line. Bytes are decoded
	 * with the platform default charset.
	 */
	List<String> readAllLines() {
	    byte[] data = new byte[(int)size()];
	    readFile(data);
	    ArrayList<String> lines = new ArrayList<String>();
	    int index = 0;
	    int i=0;
	    for (i = index; i < data.length; i++)
		if (data[i] == '\r') {
		    lines.add(new String(data, index, i-index));
		    if (i+1 < data.length && data[i+1] == '\n')
			i++;
		    index = i+1;
		} else if (i < data.length && data[i] == '\n') {
		    lines.add(new String(data, index, i-index));
		    index = i+1;
		}
	    // Last line without a line terminator
	    if (index < data.length)
		lines.add(new String(data, index, i-index));
	    return lines;
	}
	byte[] readLink() {
	    ChannelSftp channel = null;
	    String userHost = uri.getRawAuthority();
	    try {
		channel = getSftpChannel(userHost);
		return channel.readlinkUri(uri);
	    }
	    catch(SftpException e) {
		System.err.println("readLink failed: " + uri.toString());
		return null;
	    }
	    catch(SftpOpenFailedException e) {
		e.printStackTrace();
		return null;
	    }
	    finally {
		releaseChannel(channel);
	    }
	}
	boolean makeLinkTo(byte[] path) {
	    ChannelSftp channel = null;
	    String userHost = uri.getRawAuthority();
	    try {
		channel = getSftpChannel(userHost);
		channel.symlinkUri(path, uri);
	    }
	    catch(SftpException e) {
		System.err.println("makeLinkTo failed: " + uri.toString());
		return false;
	    }
	    catch(SftpOpenFailedException e) {
		e.printStackTrace();
		return false;
	    }
	    finally {
		releaseChannel(channel);
	    }
	    return true;
	}
	/**
	 * An existing file gets its time set to now; otherwise an empty file is written.
	 */
	void touch() {
	    if (exists())
		setMTime(System.currentTimeMillis());
	    else writeFile(new byte[0]);
	}

	void moveFileFrom(MyPath file) {
	    file.moveFileTo(this);
	}
	void moveFileTo(LocalPath file) {
	    throw new Error("Not Implemented Yet");
	}
	void moveFileTo(RemotePath file) {
	    throw new Error("Not Implemented Yet");
	}
	/**
	 * Double dispatch: the source's copyFileTo overload for a remote destination does the work.
	 */
	boolean copyFileFrom(MyPath from) {
	    return from.copyFileTo(this);
	}
	/**
	 * Downloads through this path's host channel, then copies the remote time to the local file.
	 */
	boolean copyFileTo(LocalPath toPath) {
	    ChannelSftp channel = null;
	    try {
		channel = getSftpChannel(uri.getRawAuthority());
		channel.getUri(uri, toPath.uri, null);
		toPath.setMTime(getMTime());
	    }
	    catch(SftpException | SftpOpenFailedException e) {
		System.err.println(e.getMessage());
		e.printStackTrace();
		return false;
	    }
	    finally {
		releaseChannel(channel);
	    }
	    return true;
	}

	/**
	 * Streams between two channels, which may both come from the same host's pool; the destination
	 * time is copied once the data is written. Streams are closed before the channels go back to
	 * the pool, so a pooled channel is never handed out with a transfer still open.
	 */
	boolean copyFileTo(RemotePath toPath) {
	    ChannelSftp fromChannel = null;
	    ChannelSftp toChannel = null;
	    InputStream is = null;
	    OutputStream os = null;
	    try {
		fromChannel = getSftpChannel(uri.getRawAuthority());
		toChannel = getSftpChannel(toPath.uri.getRawAuthority());
		is = fromChannel.getUri(uri, null, 0);
		os = toChannel.putUri(toPath.uri, null, ChannelSftp.OVERWRITE, 0);
		byte [] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) > 0) {
		    os.write(buf, 0, len);
		}
		os.flush();
		toPath.setMTime(getMTime());
	    }
	    catch(Exception e) {
		e.printStackTrace();
		return false;
	    }
	    finally {
		try { if (is != null) is.close();} catch(IOException e) {}
		try { if (os != null) os.close();} catch(IOException e) {}
		releaseChannel(toChannel);
		releaseChannel(fromChannel);
	    }
	    return true;
	}
	/**
	 * A directory is removed with rmdir, so it must already be empty; deleteTree empties it first.
	 * Files and links use rm, which removes a link itself rather than its target.
	 */
	boolean delete() {
	    ChannelSftp channel = null;
	    try {
		channel = getSftpChannel(uri.getRawAuthority());
		if (isDirectory()) {
		    channel.rmdirUri(uri);
		    return true;
		}
		else if (isFile() || isLink()) {
		    channel.rmUri(uri);
		    return true;
		}
		else {
		    System.err.println("Unknown file type: " + fullName());
		    return false;
		}
	    }	
	    catch(SftpException e) {
		e.printStackTrace();
		return false;
	    } catch(SftpOpenFailedException e) {
		e.printStackTrace();
		return false;
	    }
	    finally {
		releaseChannel(channel);
	    }
	}
	public String toString() {
	    String remoteFileName = uri.getRawPath();
	    int lastSlash = remoteFileName.lastIndexOf('/');
	    if (remoteFileName.charAt(remoteFileName.length() - 1) == '/')
		return fullName();
	    else
		return remoteFileName.substring(lastSlash + 1); 
	}
	/**
	 * The "//user@host/path" form that stringToMyPath parses back.
	 */
	public String fullName() {
	    return "//" + uri.getRawAuthority() + uri.getRawPath();
	}
	public boolean equals(Object other) {
	    if (other == null || !(other instanceof RemotePath))
		return false;
	    RemotePath p = (RemotePath) other;
	    return uri.equals(p.uri);
	}
	public int hashCode() {
	    return uri.hashCode();
	}

    }
    static final boolean copyResumable(MyPath from, MyPath to, Set<MyPath> sourceFileParts, Set<MyPath> destFileParts, int flags) {
	return false;
    }
    
    /**
     * Copies a file or a directory tree; an existing target is
     * deleted first only if the flags allow it.
     */
    static boolean copyTree(MyPath from, MyPath to, int flags, JLabel feedback) {
	// Flags: a file may replace an existing target only with replaceFile or
	// replaceDirectoryWithFile, and a directory may replace one only with
	// replaceFileWithDirectory. With flags 0 any existing target, even an existing directory,
	// makes the copy fail.
	if (feedback != null)
	    feedback.setText("copying: " + from.fullName() + " -> " + to.fullName());
	if (!from.exists()) {
	    System.err.println("Copying from nonexistant path: " + from.fullName());
	    return false;
	}
	else if (from.isFile()) {
	    if (to.exists()) {
		if ((flags & (replaceFile | replaceDirectoryWithFile)) == 0) {
		    System.err.println("flag1 fail: " + flags + "   to: " + to.uri);
		    return false;
		}
		// The old target, whether a file or a whole tree, is removed before the copy starts.
		deleteTree(to, feedback);
	    }
	    return to.copyFileFrom(from);
	}
	else if (from.isDirectory()) {
	    if (to.exists()) {
		if ((flags & replaceFileWithDirectory) == 0) {
		    System.err.println("flag2 fail: " + flags + "   to: " + to.uri);
		    return false;
		}
		deleteTree(to, feedback);
	    }
	    if (!to.makeDirectory())
		return false;
	    // Dot files are included. The first failing child stops the copy and leaves whatever has
	    // been copied so far.
	    for (TableData child : from.getChildren(true)) {
		try {
                    String name = to.uri.toString();
                    URI toUri = new URI(name + '/');
                    URI suffix = from.uri.relativize(child.path.uri);
                    toUri = toUri.resolve(suffix);
			
		    // No authority means a local file URI. The target type is chosen from the URI, not
		    // from the source, so local and remote trees can be mixed.
		    if (toUri.getRawAuthority() == null) {
			if (!copyTree(child.path, new LocalPath(toUri), flags, feedback))
			    return false;
		    } else if (!copyTree(child.path, new RemotePath(toUri), flags, feedback))
			return false;
		} catch(Throwable e) { 
		    e.printStackTrace();
		    return false;
		}
	    }
	    return true;
	} else if (from.isLink()) {
	    // Reached only by links, since isFile and isDirectory do not follow them; the link is
	    // recreated with its target rather than copied through.
	    return to.makeLinkTo(from.readLink());
	} else {
	    System.err.println("unknown file type: " + from.fullName());
	    return false;
	}
    }
    // Moves as a copy followed by a delete, so it works across hosts. With flags 0 an existing
    // target makes it fail, and the source is deleted only after the whole copy succeeded.
    static boolean moveTree(MyPath from, MyPath to) {
	if (copyTree(from, to, 0, null))
	    return deleteTree(from, null);
	else
	    return false;
    }
    // Depth first: children, dot files included, are deleted before their directory. Links are not
    // followed. Deletion stops at the first failure.
    static boolean deleteTree(MyPath path,  JLabel feedback) {
	if (path.isDirectory()) {
	    for (TableData p : path.getChildren(true))
		if (!deleteTree(p.path, feedback))
		    return false;
	}
	return path.delete();
    }

//---------------------------------------------------------------------------------------

    // find-replace window
    static class FindReplace extends JFrame {
        static final long serialVersionUID = 42L;
        /**
         * status, findField and replaceField are field initializers, which run before this body,
         * so the listeners below can use them.
         */
        FindReplace(EditWindow ew) {
            this.setTitle("Find - Replace");         // title window
            this.addWindowListener(new WindowAdapter() {   // close, not quit upon [x]
                public void windowClosing(WindowEvent e) {
                    // windowCount counts windows of every kind; the last one to close disconnects
                    // every session and saves the options.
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
                    // Searches forward from the end of the current selection, so repeated Find
                    // steps through the matches. There is no wrap-around: after the last match the
                    // selection is cleared and "not found" is shown.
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
                    // Replaces the selection, then selects the inserted text so it stays visible.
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

        /**
         * Text area with unlimited undo and redo on the menu shortcut plus Z and Y. Every
         * constructor repeats the same setup, so a change to the bindings has to be made in all of
         * them.
         */
        UndoableTextArea() {
            UndoManager undoManager = new UndoManager();
            // A negative limit places no bound on the number of stored edits.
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

        /**
         * The text area gets the whole file; a right click opens a find-replace window tied to it.
         */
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
                    if (e.getButton() == MouseEvent.BUTTON3) {     // check right button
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

        /**
         * Wraps each line at the last space within maxLineLength, or hard at maxLineLength when
         * one word is longer. Continuation lines start with prefix and are shortened by its length
         * so they still fit. The space at a break stays at the start of the next piece. Example
         * with 10 and ">>": "aaaa bbbb cccc" becomes "aaaa bbbb" and ">> cccc".
         */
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
                // text always ends in '\n', so indexOf finds one and end is one past it.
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

        /**
         * Prints a wrapped copy at 80 columns with ">>>>" marking continuation lines, so long
         * lines are not cut off on paper; the footer numbers the pages.
         */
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
        // Files over 1,000,000 bytes give null and no window opens; the bound also keeps the int
        // cast exact. Bytes are decoded as UTF-8 and malformed ones become U+FFFD, so writing the
        // text back changes them.
        long length;
        if ((length = path.size()) > 1000000)
            return null ;
        byte[] buffer = new byte[(int)length];
        path.readFile(buffer);
        return new String(buffer, fileCharset);
    }

    // Always writes UTF-8.
    static boolean writePath(MyPath path, String s) {
        byte[] buffer = s.getBytes(fileCharset);
        return path.writeFile(buffer);
    }

    // Opens an editor on path with buttons to reload the file (dropping edits), write it back and
    // print it.
    void makeFileEditWindow(MyPath path) {
        String contents = readPath(path);                 // from file
        if (contents == null)
            return;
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
                        if (!writePath(path, textArea.getText()))
                            status.setText("write failed");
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
                    // The comparison uses the 0-based values before the increments, and the
                    // numbers shown are 1-based.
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

	// Editable path box. The model, the editor and the popup all share the combo box's
	// selectedPath instead of the model keeping a selection of its own.
	static class MyComboBox extends JComboBox<MyPath> {
        static final long serialVersionUID = 42L;
        /**
         * Field initializers run before the constructor body, so the model and editor below are
         * built while this is still root; the path given to the constructor only takes effect
         * afterwards.
         */
        MyPath selectedPath = root;

        /**
         * Keeps its own list and overrides every access method, so DefaultComboBoxModel's internal
         * storage is never used.
         */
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
                // Fires only on a real change; -1, -1 is the index pair Swing uses to say that the
                // selection changed.
                if((selectedPath != null && !selectedPath.equals(anObject)) || selectedPath == null && anObject != null){
                    selectedPath = (MyPath)anObject;
                    fireContentsChanged(this, -1, -1);
                }
            }
        }

        MyComboBoxModel myComboBoxModel = new MyComboBoxModel(selectedPath);

        /**
         * Plain-text editor that turns typed text into a MyPath on Enter and completes directory
         * names on Tab.
         */
        class MyComboBoxEditor implements ComboBoxEditor {
            static final long serialVersionUID = 42L;

            JTextField editor;
            
            public MyComboBoxEditor() {
                // This calls the enclosing combo box's setOpaque, as the editor is not itself a
                // component.
                setOpaque(true);
                editor = new JTextField(selectedPath.fullName());
                // Keeps Tab from moving focus, so the key listener below receives it.
                editor.setFocusTraversalKeysEnabled(false);

                // Add an ActionListener to the editor.
                editor.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            // Enter climbs from the typed path to the nearest existing directory
                            // and shows its full name.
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
                        // The first child whose full name starts with the typed text becomes the
                        // candidate, with '/' added. Later children cut it back to the common
                        // prefix, but never shorter than what was typed. Example: "/ho" with
                        // children "/home" and "/host" gives "/home/" and then "/ho".
                        String candidate = s;
                        MyPath parent;
                        ArrayList<MyPath> childPaths;
                        // Text ending in '/' lists that directory; otherwise the directory holding
                        // the partial last name is listed.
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
                        // This continues the same iterator, so only children after the first match
                        // are compared. A child that differs before the typed length leaves the
                        // candidate alone.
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
                        // Consumed so that the Tab char is not inserted into the field.
                        event.consume();
                    }
                });
            }

            @Override
            public void addActionListener(ActionListener l) {
                // listenerList belongs to the combo box, since this editor has none of its own.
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
                    // Index -1 is the closed box's own display; the tooltip is set only for popup
                    // rows.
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
           
            // The popup list is rebuilt each time it opens: the subdirectories of the typed path
            // or, when the text is empty or names root, the file-system and remote roots followed
            // by the saved selections.
            addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {}

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

                    JTextField textEditor = myComboBoxEditor.editor;
                    String text = textEditor.getText();

                    // selectedPath != root compares identity with the shared root object.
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
                                // This also sets root's tree children, the same list the browser
                                // tree shows.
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

                        // readOptions always creates the Selections list, so this get is never
                        // null once options have been read.
                        for(String entry : options.get(selectionsKey))
                            addItem(stringToMyPath(entry));
                    }
                }
            });
        }
    }

    // Directories sort first, then the decoded "user@host/path" text case-insensitively, with a
    // case-sensitive tie-break. Local paths have no authority and compare by path alone. Tree
    // child lists are kept in this order, and selectFromPath's binary search depends on it.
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

    // For a path text field: accepts a drop or paste of exactly one file, shown as its path, or of
    // plain text.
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

          // The handler must only be installed on a JTextField.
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
          // Focus is requested after the transfer completes, so the field ends up focused.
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
          // With no selection nothing is exported.
          if (start == end)
            return null;
          
          String data = source.getSelectedText();
          return new StringSelection(data);
        }
      
        /**
         * A completed move removes the dragged text, as a cut does.
         */
        public void exportDone(JComponent c, Transferable t, int action) {
          if (action != TransferHandler.MOVE)
            return;
          ((JTextComponent) c).replaceSelection("");
        }
    }

    // Swing prompts for JSch. The typed password is kept in passwd, and getSession saves it after
    // a successful connect.
    public static class MyUserInfo implements UserInfo, UIKeyboardInteractive{
        String passwd;
        JTextField passwordField = new JPasswordField(20);
        GridBagConstraints gbc;
        private Container panel;
        public MyUserInfo() {
            // Once the password dialog is showing, focus is sent to the field each time its window
            // gains focus, so typing goes into the field rather than to the dialog's buttons.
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
        /**
         * Answers host-key and similar yes/no questions; closing the dialog counts as no.
         */
        @Override
        public boolean promptYesNo(String str) {
            Object[] options = { "yes", "no" };
            int answer = JOptionPane.showOptionDialog(
                    null,
                    str,
                    "Warning",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null, options, options[0]);
            return answer == 0;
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
        /**
         * Builds one label and field per prompt, masked where echo is false. The first answer is
         * also stored as the password, so it may be saved like one.
         */
        @Override
        public String[] promptKeyboardInteractive(String destination,
                String name,
                String instruction,
                String[] prompt,
                boolean[] echo){
            panel = new JPanel();
            panel.setLayout(new GridBagLayout());

            gbc.weightx = 1.0;
            // The constraints object is reused; each add copies its current values, so every row
            // sets what it needs before adding.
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

	// Shows a classic line diff of two files in an editor window. opt[i][j] is the length of the
	// longest common subsequence of l1 from line i and l2 from line j, filled in from the end.
	// Hunks are written as "NaM", "NdM" or "NcM" with 1-based ranges, "< " lines from p1 and "> "
	// lines from p2. Example: [a, b, c] against [a, c] gives "2d1" followed by "< b".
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
			// Lines i and j match and lie on the common subsequence, because dropping either one
			// would shorten it; both are kept as unchanged.
			if (opt[i][j]>opt[i][j+1] && opt[i][j]>opt[i+1][j]) { //no change
				++i;
				++j;
			}
			else {
				int ii,jj;
				// Skip left lines while that keeps the common length, then right lines likewise;
				// the lines skipped make up one hunk.
				for (ii=i; ii<m && opt[ii][j]==opt[ii+1][j]; ++ii);
				for (jj=j; jj<n && opt[ii][jj]==opt[ii][jj+1]; ++jj);
				// Nothing skipped on the left makes an add, nothing skipped on the right a delete,
				// and both a change.
				char command= (ii<=i) ? 'a' : (jj<=j) ? 'd' : 'c';
				// A one-line range prints as a single number, a longer one as "first,last". For an
				// add the left number is the line after which the new text goes.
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
		// Whatever remains on one side after the other side is used up forms a final hunk.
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

	static void readOptions()
	{
		// Reads ~/.filebrowserrc. A "[Name]" line starts a section and the following non-empty
		// lines are its values, with duplicates within a section dropped. Lines before the first
		// header go under "Heading". A missing or unreadable file leaves the options empty apart
		// from Selections.
		options.clear();
		try {
			List<String> lines=Files.readAllLines(optionPath,charSet);
			String type="Heading";
			ArrayList<String> optionList=new ArrayList<String>();
			for (String line : lines) {
				if (line.length()>0 && line.charAt(0)=='[') {
					if (optionList.size()!=0)
						options.put(type,optionList);

					// Drops the first and last char, so "[Passwords]" gives "Passwords". A
					// repeated section name replaces the earlier section.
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
		// Selections must exist, since the browser and the combo box use it without a null check.
		if (options.get(selectionsKey)==null)
			options.put(selectionsKey,new ArrayList<String>());

		// Settings values have the form "Name: value". Only WindowsXPDSTHack is known, and a value
		// of Yes turns on the one-hour tolerance in directory comparisons.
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

	// Rewrites the whole file, with sections in sorted key order, each followed by a blank line.
	// Empty sections are left out; readOptions drops them on read as well.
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

	// shifts each printable ASCII character by a seed- and position-dependent amount
	static String encrypt(String seed,String data)
	{
		// Only chars from ' ' to '~' (95 of them) change, and they stay in that range, so the
		// result still fits on one line of the options file. The shift for position i adds 7,
		// 23*i, seed.charAt(i mod len) and twice the mirror char seed.charAt(len-1-(i mod len)).
		// Example with seed "ab": 'A' at position 0 shifts by 7+97+196 = 300, and (33+300) mod 95
		// = 48 gives 'P'. An empty seed throws ArithmeticException.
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

	// Inverse of encrypt with the same seed. Java's % keeps the sign of the dividend, so a
	// negative remainder is brought back into range below: 'P' with seed "ab" gives (48-300) % 95
	// = -62, then +32 = -30, then +95 = 65, which is 'A'.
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

	// Turns the combo box text into the nearest existing directory on or above it, or root if none
	// is found.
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

   /*
    * Browser is the main window: a directory tree beside a file table.
    */

	class Browser extends JFrame
	{
		static final long serialVersionUID=42L;
		
		JComboBox<MyPath> selectionBox=new MyComboBox(root);
		JTextField editor;

		JSplitPane splitPane;
		int splitLocation;

		JTree tree;

		WatchService treeWatcher;
		Map<WatchKey,TreePath> treeKeys;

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
		
		/**
		 * Shows path in the tree and, if it is a file, selects its row in the table. The deepest
		 * existing ancestor is used. Each directory from root down is looked up in its parent's
		 * treeChildren by binary search and inserted in sorted order if absent, so the tree can
		 * show a path whose parents were never expanded.
		 */
		void selectFromPath(MyPath path,boolean mark)
		{
			if (path==null)
				return;

			// The history buttons pass mark false, so moving through history does not add to it.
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
				// Only an insertion changes the structure, so only then is the tree told to reload
				// below this node.
				if (i!=0) {
					node.treeChildren.add(lo,p);
					myTreeModel.reload(treePath);
				}

				treePath=treePath.pathByAddingChild(node.treeChildren.get(lo));
			}
			// Selecting fires the selection listener at once, and it regenerates tableData for the
			// directory, so the search below sees that directory's rows.
			tree.setSelectionPath(treePath);

			// Rows are matched by last name segment, which is unique within one directory.
			if (file!=null)
				for (int ii=0; ii<tableData.size(); ++ii)
					if (tableData.get(ii).path.toString().equals(file.toString())) {
						table.setRowSelectionInterval(ii,ii);
						table.scrollRectToVisible(table.getCellRect(ii,0,true));
						break;
					}
		}

		/**
		 * A null tablePath means root is selected, and the table lists the roots with dot entries
		 * included; otherwise it lists the selected directory, honouring showDotFiles.
		 */
		void regenerateTable()
		{
			if (tablePath==null)
				tableData=new ArrayList<TableData>(getRootPaths(true));
			else
				tableData=new ArrayList<TableData>(tablePath.getChildren(showDotFiles));
			
			myTableModel.fireTableChanged(new TableModelEvent(myTableModel));
		}

		/**
		 * Drops any forward history beyond the current entry before appending.
		 */
		void pushDirectoryInHistory(MyPath path)
		{
			++historyIndex;
			while (history.size()>historyIndex)
				history.remove(history.size()-1);

			history.add(path);
		}

		/**
		 * Columns: name, size and modification date.
		 */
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
						Date date=new Date(data.mtime);
						return date.toString();
					default:
						throw new Error("Bad table column");
				}
			}

			/**
			 * Every column claims String, so the single renderer registered for String draws all
			 * of them, the Long size included.
			 */
			public Class<?> getColumnClass(int c)
			{
				return String.class;
			}

 			/**
 			 * Only the names of non-directories are editable.
 			 */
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
	 				// Regenerated later so that the editing session ends before the rows it refers
	 				// to are replaced.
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

			/**
			 * The drop target cell is blue on pink. Otherwise directory name cells are grey and
			 * links pale yellow, and a link's size cell shows its target, read again on every
			 * paint.
			 */
			public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int viewColumn)
			{
				if (table==null)
					return this;
				
				int column=table.convertColumnIndexToModel(viewColumn);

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

			/**
			 * Only drops of files or remote paths are accepted, not pastes.
			 */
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

			/**
			 * A drop on a row goes into that row's directory, or the directory holding that row's
			 * file; a drop below the rows goes into the tree's selected directory. A copy replaces
			 * existing files but not directories, and a move fails on any existing target.
			 */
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
							// toUri encodes '\' as "%5C"; turning those into '/' gives a URI path
							// from a Windows file name.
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
					
					// The target name is the source's encoded last segment, which is what resolve
					// expects.
					if (info.getDropAction()==TransferHandler.COPY) {
						for (MyPath path : filePaths)
							copyTree(path,targetPath.resolve(path.toString()),replaceFile,null);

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

			/**
			 * The flavour comes from the first selected row, so a drag carries either local files
			 * or remote paths; the string flavour gives the first row's name.
			 */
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

		/**
		 * Serves the tree straight from each MyPath's treeChildren. Nothing is listed here, so a
		 * node shows no children until treeWillExpand fills them.
		 */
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

			/**
			 * EventListenerList stores class and listener in pairs, so the walk steps by two, last
			 * added first.
			 */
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

			/**
			 * root is never a leaf, even though it is not a real directory.
			 */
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

	/**
	 * Uses the table's selection colours so that a selected tree row looks like a selected table
	 * row; a drop target is blue on pink.
	 */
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
			&& dropLocation.getPath().getLastPathComponent() == path) {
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

	    /**
	     * Dropped paths go into the directory under the drop point and keep their names.
	     */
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
			    copyTree(path,targetPath.resolve(path.toString()),replaceFile,null);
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

        /**
         * Opens with root selected and no history.
         */
        Browser() {
	    selectionBox.addActionListener (new ActionListener () {
		public void actionPerformed(ActionEvent e) {
		}
	    });
	    editor = (JTextField)selectionBox.getEditor().getEditorComponent();
	    selectionBox.setPreferredSize(new Dimension(200, 15));
            treeKeys = Collections.synchronizedMap(new HashMap<WatchKey,TreePath>());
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

        /**
         * Opens at path and records it as the first history entry.
         */
        Browser(MyPath path) { 
	    selectionBox.addActionListener (new ActionListener () {
		public void actionPerformed(ActionEvent e) {
		}
	    });
	    editor = (JTextField)selectionBox.getEditor().getEditorComponent();
	    selectionBox.setPreferredSize(new Dimension(200, 15));
            treeKeys = Collections.synchronizedMap(new HashMap<WatchKey,TreePath>());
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
               // Each window closes its own watch services, which makes take() throw
               // ClosedWatchServiceException and ends both watcher threads.
               try{ treeWatcher.close(); tableWatcher.close(); }catch(IOException ex){ ex.printStackTrace(); }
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
                     // historyIndex -1 stands for root, which is not kept in history.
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
                     // Divider 0 hides the tree; its last position is kept for switching back.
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
                    selectFromPath(selectedPath,true);
                 }
            });   }
         });
         // Adds the current path only once. The Selections list is written to the options file
         // when the last window closes.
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
                    ArrayList<String> selections = options.get(selectionsKey);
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
                       ArrayList<String> selections = options.get(selectionsKey);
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
                 // With no table rows selected, the tree node is deleted after the selection has
                 // moved to its parent, so the table and its watch leave the directory first.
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

         // root never lists itself from disk; its children are set here and by the combo box
         // popup.
         root.treeChildren = roots;

         tree = new JTree(myTreeModel);
         tree.setOpaque(true);
         tree.setCellRenderer(new MyTreeCellRenderer());
         tree.setDragEnabled(true);
         tree.setDropMode(DropMode.ON);
         tree.setTransferHandler(new MyTreeTransferHandler(){
            static final long serialVersionUID = 42L;
         });
         // Editing a node renames it through valueForPathChanged.
         tree.setEditable(true);
         tree.getSelectionModel()
             .setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
         tree.setShowsRootHandles(true);
         tree.setRootVisible(true);

         /* Right click on a remote path opens an ssh window */

         tree.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
               if(e.getButton() == MouseEvent.BUTTON3){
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
            // Lists the node once, on first expansion, and keeps only directories; dot directories
            // follow showDotFiles. For siblings the TreeSet's order matches pathComparator, which
            // selectFromPath's binary search relies on.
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
                  // root is not a real directory and cannot be watched.
                  if( ! node.equals(root) ){
                     WatchKey key = ((LocalPath)node).key =
                        ((LocalPath)node).getPath()
                            .register(treeWatcher, 
                               StandardWatchEventKinds.ENTRY_CREATE,
                               StandardWatchEventKinds.ENTRY_DELETE,
                               StandardWatchEventKinds.ENTRY_MODIFY);
                     // The map lets the watcher thread find the tree node an event belongs to.
                     treeKeys.put(key,treePath);

                  }
                  }catch(IOException err){ err.printStackTrace(); }

               }
              }catch(Throwable error){ error.printStackTrace(); }
            }
            // Collapsing forgets the subtree: the watch keys of the node and of every expanded
            // descendant are cancelled and the node's children cleared, so the next expansion
            // lists the directory again.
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
                     // Longer paths first, so the deepest descendants are handled first.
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

         // Moves the table, and its single watch key, to the selected directory. Selecting root
         // cancels the watch and sets tablePath to null, so the table lists the roots. A node that
         // no longer exists is replaced by its nearest existing ancestor. Remote directories are
         // listed but not watched.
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
                           // The table still shows this directory even though it cannot be
                           // watched.
                           tablePath = myPath;
                        }catch(IOException ex){
                           System.err.println("Could not register path: " + myPath);
                           ex.printStackTrace();
                        }
                     }
                     tablePath = myPath;
                  }

                  currentDirectory.setText(myPath.fullName());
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
         // A double left click opens a directory. A right click opens an editor on a file or link,
         // or a terminal for a remote directory.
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
            // Both watcher threads are daemons, so they never keep the program running once the
            // windows are gone.
            public void run() {
               while(true){
                  WatchKey key;
                  try{ key = tableWatcher.take(); }catch(InterruptedException x) {
                     x.printStackTrace();
                     return;
                  }catch(ClosedWatchServiceException x){ return; }
                  // Events for any key other than the current table key belong to a directory that
                  // is no longer shown, and are skipped.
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
                     // Every event schedules one full table rebuild on the event thread.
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
                  }catch(ClosedWatchServiceException x){ return; }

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
                     // Path.toUri makes the relative event name absolute, but only its last
                     // segment is kept, percent-encoded as resolve expects.
                     final String name = new LocalPath(((Path) event.context()).toUri()).toString();
                     final MyPath child = treeNode.resolve(name);

                     if(kind == StandardWatchEventKinds.ENTRY_CREATE){

	                System.out.println("create: " + treeNode + "   " + 
                               event.context());

                        // treeChildren is read by the JTree on the event thread, so changes are
                        // made there. Only new directories that are not already present are added,
                        // and the list is re-sorted to keep the binary-search order.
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

                        // Removed by equals; nothing happens if the node was never listed.
                        SwingUtilities.invokeLater(new Runnable(){
                           public void run(){

                              if(treeNode.treeChildren == null){ return; }
                              if( ! treeNode.treeChildren.remove(child) ){ return; }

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

         // Starts in list view with divider 0; the stored 200 is where Tree View puts the divider.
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
               // The tree side gets 40 percent of any extra width.
               setResizeWeight(0.4);
               splitLocation = 200; 
               setDividerLocation(0); 
            }
         };
         add(splitPane, BorderLayout.CENTER);
      }
	}

   // Browser is an inner class, so each window gets its own FileBrowser0 instance and with it its
   // own rootTreePath and selectedPath.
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
      // Example: base "//u@h/a" and path "//u@h/a/b/c" give "b/c"; after a base that ends in '/',
      // the tail follows directly. A path that does not start with base throws an Error.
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

   // Maps path from under oldPrefix to the same relative place under newPrefix: "/x/a/f" with "/x"
   // and "/y" gives "/y/a/f".
   static MyPath changePrefix(MyPath oldPrefix, MyPath newPrefix, MyPath path){
      String tail = getSuffix(oldPrefix, path);
      return newPrefix.resolve(tail);
   }

  // One constant per kind of difference a comparison can find, named for the side that gets
  // written. The first twelve constants all write the left side and the last twelve mirror them
  // for the right, in matching order. Ordinals index the count labels, and the counts panel splits
  // values() into exactly these two halves, so any new constant must keep that layout. targetLeft
  // and targetRight pick the variant that writes that side, targetDefault gives the usual choice
  // for the difference, and nextDirection flips to the opposite side. Icon colours mark the kind:
  // green creates, magenta overwrites a newer target, brown swaps a file and a directory, cyan
  // creates a link, and red and orange cover deletes, older overwrites and link changes.
  enum Direction
  {
    leftOverwriteNewer
    {
        Direction targetDefault() {
            return rightOverwriteOlder;
        }

        Direction targetLeft() {
            return leftOverwriteNewer;
        }

        Direction targetRight() {
            return rightOverwriteOlder;
        }

        Direction nextDirection() {
            return rightOverwriteOlder;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(MAGENTA);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        // Overwriting a target that is newer is never checked by default; only the usual direction
        // is.
        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return left.copyFileFrom(right);
        }

        // Copies only the time. A time of 0 means it could not be read, and then nothing is
        // changed.
        boolean doTime(MyPath left, MyPath right, JLabel jlError) {
            long mtime = right.getMTime();
            if (mtime == 0) {
                return false;
            }
            return left.setMTime(mtime);
        }
    },

    leftOverwriteOlder
    {
        Direction targetDefault() {
            return leftOverwriteOlder;
        }

        Direction targetLeft() {
            return leftOverwriteOlder;
        }

        Direction targetRight() {
            return rightOverwriteNewer;
        }

        Direction nextDirection() {
            return rightOverwriteNewer;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(RED);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return true; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return left.copyFileFrom(right);
        }

        boolean doTime(MyPath left, MyPath right, JLabel jlError) {
            long mtime = right.getMTime();
            if (mtime == 0) {
                return false;
            }
            return left.setMTime(mtime);
        }
    },

    // target file does not exist, so copy missing file leftwards
    leftCreateFile
    {
        Direction targetDefault() {
            return leftCreateFile;
        }

        Direction targetLeft() {
            return leftCreateFile;
        }

        Direction targetRight() {
            return rightDeleteFile;
        }

        Direction nextDirection() {
            return rightDeleteFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(GREEN);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return true; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return left.copyFileFrom(right);
        }
    },

    // target directory does not exist, so copy missing directory leftwards
    leftCreateDirectory
    {
        Direction targetDefault() {
            return leftCreateDirectory;
        }

        Direction targetLeft() {
            return leftCreateDirectory;
        }

        Direction targetRight() {
            return rightDeleteDirectory;
        }

        Direction nextDirection() {
            return rightDeleteDirectory;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(GREEN);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - q, x - q, x - 3*q, x - q,
                                      x - q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y - q, y - 2*q, y, y + 2*q,
                                      y + q, y + 2*q, y + q, y + q },
                          11);
        }

        boolean defaultCheck() { return true; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            // Flags 0: the left directory must not exist, which is the case this constant is built
            // for.
            return copyTree(right, left, 0, jlError);
        }
    },

    // target directory does not exist, so delete extra source directory
    leftDeleteDirectory
    {
        Direction targetDefault() {
            return rightCreateDirectory;
        }

        Direction targetLeft() {
            return leftDeleteDirectory;
        }

        Direction targetRight() {
            return rightCreateDirectory;
        }

        Direction nextDirection() {
            return rightCreateDirectory;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(RED);
            g.fillPolygon(new int[] { x + 3*q, x + 2*q, x + q, x, x - q, x - 2*q, x - 3*q,
                                      x - 4*q, x - 3*q, x - 4*q, x - 3*q, x - 2*q, x - q, x, x + q,
                                      x + 2*q, x + 3*q },
                          new int[] { y + q, y + q, y + 2*q, y + q, y + 2*q, y + q, y + 2*q,
                                      y + q, y, y - q, y - 2*q, y - q, y - 2*q, y - q, y - 2*q,
                                      y - q, y - q },
                          17);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return deleteTree(left, jlError);
        }
    },

    // target file does not exist, so delete extra source file
    leftDeleteFile
    {
        Direction targetDefault() {
            return rightCreateFile;
        }

        Direction targetLeft() {
            return leftDeleteFile;
        }

        Direction targetRight() {
            return rightCreateFile;
        }

        Direction nextDirection() {
            return rightCreateFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(RED);
            g.fillPolygon(new int[] { x + 3*q, x + 2*q, x + q, x, x - q, x - 2*q, x - q,
                                      x - 2*q, x - q, x, x + q, x + 2*q, x + 3*q },
                          new int[] { y + q, y + q, y + 2*q, y + q, y + 2*q, y + q, y,
                                      y - q, y - 2*q, y - q, y - 2*q, y - q, y - q },
                          13);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return deleteTree(left, jlError);
        }
    },

    rightDirectoryOverwriteLeftFile
    {
        Direction targetDefault() {
            return rightDirectoryOverwriteLeftFile;
        }

        Direction targetLeft() {
            return rightDirectoryOverwriteLeftFile;
        }

        Direction targetRight() {
            return leftFileOverwriteRightDirectory;
        }

        Direction nextDirection() {
            return leftFileOverwriteRightDirectory;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(BROWN);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                      new int[] { y - 2*q, y - q, y - 2*q, y, y + 2*q, y + q, y + 2*q },
                      7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            // Only replaceFileWithDirectory lets a directory copy remove the existing left file.
            return copyTree(right, left,
                            replaceFileWithDirectory,
                            null);
        }
    },

    rightFileOverwriteLeftDirectory
    {
        Direction targetDefault() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction targetLeft() {
            return rightFileOverwriteLeftDirectory;
        }

        Direction targetRight() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction nextDirection() {
            return leftDirectoryOverwriteRightFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(BROWN);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                      new int[] { y, y - q, y - 2*q, y, y + 2*q, y + q, y },
                      7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            // Only replaceDirectoryWithFile lets a file copy remove the existing left directory.
            return copyTree(right, left,
                            replaceDirectoryWithFile,
                            null);
        }
    },

    // target not symbolic link, so create it
    leftCreateLink
    {
        Direction targetDefault() {
            return leftCreateLink;
        }

        Direction targetLeft() {
            return leftCreateLink;
        }

        Direction targetRight() {
            return rightDeleteLink;
        }

        Direction nextDirection() {
            return rightDeleteLink;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(CYAN);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            byte[] linkName = right.readLink();
            if (linkName == null) {
                return false;
            }
            return left.makeLinkTo(linkName);
        }
    },

    leftDeleteLink
    {
        Direction targetDefault() {
            return rightCreateLink;
        }

        Direction targetLeft() {
            return leftDeleteLink;
        }

        Direction targetRight() {
            return rightCreateLink;
        }

        Direction nextDirection() {
            return rightCreateLink;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(ORANGE);
            g.fillPolygon(new int[] { x + 3*q, x + 2*q, x + q, x, x - q, x - 2*q, x - q,
                                      x - 2*q, x - q, x, x + q, x + 2*q, x + 3*q },
                          new int[] { y + q, y + q, y + 2*q, y + q, y + 2*q, y + q, y,
                                      y - q, y - 2*q, y - q, y - 2*q, y - q, y - q },
                          13);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return deleteTree(left, jlError);
        }
    },

    // target link is wrong, so replace it
    rightLinkOverwriteLeft
    {
        Direction targetDefault() {
            return rightLinkOverwriteLeft;
        }

        Direction targetLeft() {
            return rightLinkOverwriteLeft;
        }

        Direction targetRight() {
            return leftLinkOverwriteRight;
        }

        Direction nextDirection() {
            return leftLinkOverwriteRight;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(ORANGE);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            byte[] linkName = right.readLink();
            // The old entry is deleted first because a link cannot be created over an existing
            // name. If makeLinkTo then fails, the left entry stays deleted.
            if (linkName == null || !left.delete()) {
                return false;
            }
            return left.makeLinkTo(linkName);
        }
    },

    rightOverwriteLeftLink
    {
        Direction targetDefault() {
            return rightOverwriteLeftLink;
        }

        Direction targetLeft() {
            return rightOverwriteLeftLink;
        }

        Direction targetRight() {
            return leftLinkOverwriteRight;
        }

        Direction nextDirection() {
            return leftLinkOverwriteRight;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(ORANGE);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - q, x - q, x - 3*q, x - q,
                                      x - q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y - q, y - 2*q, y, y + 2*q,
                                      y + q, y + 2*q, y + q, y + q },
                          11);
        }

        boolean defaultCheck() { return false; }

        // The left link counts as an existing target, and replaceDirectoryWithFile is the flag
        // that lets copyTree remove it before the copy.
        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(right, left,
                            replaceDirectoryWithFile,
                            null);
        }
    },

    // source older than target, overwrite it
    rightOverwriteNewer
    {
        Direction targetDefault() {
            return leftOverwriteOlder;
        }

        Direction targetLeft() {
            return leftOverwriteOlder;
        }

        Direction targetRight() {
            return rightOverwriteNewer;
        }

        Direction nextDirection() {
            return leftOverwriteOlder;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(MAGENTA);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return right.copyFileFrom(left);
        }

        boolean doTime(MyPath left, MyPath right, JLabel jlError) {
            long mtime = left.getMTime();
            if (mtime == 0) {
                return false;
            }
            return right.setMTime(mtime);
        }
    },

    // source file more recent than target, normally overwrite default
    rightOverwriteOlder
    {
        Direction targetDefault() {
            return rightOverwriteOlder;
        }

        Direction targetLeft() {
            return leftOverwriteNewer;
        }

        Direction targetRight() {
            return rightOverwriteOlder;
        }

        Direction nextDirection() {
            return leftOverwriteNewer;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(RED);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return true; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return right.copyFileFrom(left);
        }

        boolean doTime(MyPath left, MyPath right, JLabel jlError) {
            long mtime = left.getMTime();
            if (mtime == 0) {
                return false;
            }
            return right.setMTime(mtime);
        }
    },

    rightCreateFile
    {
        Direction targetDefault() {
            return rightCreateFile;
        }

        Direction targetLeft() {
            return leftDeleteFile;
        }

        Direction targetRight() {
            return rightCreateFile;
        }

        Direction nextDirection() {
            return leftDeleteFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(GREEN);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return true; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return right.copyFileFrom(left);
        }
    },

    rightCreateDirectory
    {
        Direction targetDefault() {
            return rightCreateDirectory;
        }

        Direction targetLeft() {
            return leftDeleteDirectory;
        }

        Direction targetRight() {
            return rightCreateDirectory;
        }

        Direction nextDirection() {
            return leftDeleteDirectory;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(GREEN);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + q, x + q, x + 3*q, x + q,
                                      x + q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y - q, y - 2*q, y, y + 2*q,
                                      y + q, y + 2*q, y + q, y + q },
                          11);
        }

        boolean defaultCheck() { return true; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(left, right, 0, jlError);
        }
    },

    rightDeleteDirectory
    {
        Direction targetDefault() {
            return leftCreateDirectory;
        }

        Direction targetLeft() {
            return leftCreateDirectory;
        }

        Direction targetRight() {
            return rightDeleteDirectory;
        }

        Direction nextDirection() {
            return leftCreateDirectory;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(RED);
            g.fillPolygon(new int[] { x - 3*q, x - 2*q, x - q, x, x + q, x + 2*q, x + 3*q,
                                      x + 4*q, x + 3*q, x + 4*q, x + 3*q, x + 2*q, x + q, x, x - q,
                                      x - 2*q, x - 3*q },
                          new int[] { y + q, y + q, y + 2*q, y + q, y + 2*q, y + q, y + 2*q,
                                      y + q, y, y - q, y - 2*q, y - q, y - 2*q, y - q, y - 2*q,
                                      y - q, y - q },
                          17);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return deleteTree(right, jlError);
        }
    },

    rightDeleteFile
    {
        Direction targetDefault() {
            return leftCreateFile;
        }

        Direction targetLeft() {
            return leftCreateFile;
        }

        Direction targetRight() {
            return rightDeleteFile;
        }

        Direction nextDirection() {
            return leftCreateFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(RED);
            g.fillPolygon(new int[] { x - 3*q, x - 2*q, x - q, x, x + q, x + 2*q, x + q,
                                      x + 2*q, x + q, x, x - q, x - 2*q, x - 3*q },
                          new int[] { y + q, y + q, y + 2*q, y + q, y + 2*q, y + q, y,
                                      y - q, y - 2*q, y - q, y - 2*q, y - q, y - q },
                          13);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return deleteTree(right, jlError);
        }
    },

    leftDirectoryOverwriteRightFile
    {
        Direction targetDefault() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction targetLeft() {
            return rightFileOverwriteLeftDirectory;
        }

        Direction targetRight() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction nextDirection() {
            return rightFileOverwriteLeftDirectory;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(BROWN);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y - 2*q, y - q, y - 2*q, y, y + 2*q, y + q, y + 2*q },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(left, right,
                            replaceFileWithDirectory,
                            null);
        }
    },

    leftFileOverwriteRightDirectory
    {
        Direction targetDefault() {
            return rightDirectoryOverwriteLeftFile;
        }

        Direction targetLeft() {
            return rightDirectoryOverwriteLeftFile;
        }

        Direction targetRight() {
            return leftFileOverwriteRightDirectory;
        }

        Direction nextDirection() {
            return rightDirectoryOverwriteLeftFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(BROWN);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y, y - q, y - 2*q, y, y + 2*q, y + q, y },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(left, right,
                            replaceDirectoryWithFile,
                            jlError);
        }
    },

    rightCreateLink
    {
        Direction targetDefault() {
            return rightCreateLink;
        }

        Direction targetLeft() {
            return leftDeleteLink;
        }

        Direction targetRight() {
            return rightCreateLink;
        }

        Direction nextDirection() {
            return leftDeleteLink;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(CYAN);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            byte[] linkName = left.readLink();
            if (linkName == null) {
                return false;
            }
            return right.makeLinkTo(linkName);
        }
    },

    rightDeleteLink
    {
        Direction targetDefault() {
            return leftCreateLink;
        }

        Direction targetLeft() {
            return leftCreateLink;
        }

        Direction targetRight() {
            return rightDeleteLink;
        }

        Direction nextDirection() {
            return leftCreateLink;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(ORANGE);
            g.fillPolygon(new int[] { x - 3*q, x - 2*q, x - q, x, x + q, x + 2*q, x + q,
                                      x + 2*q, x + q, x, x - q, x - 2*q, x - 3*q },
                          new int[] { y + q, y + q, y + 2*q, y + q, y + 2*q, y + q, y,
                                      y - q, y - 2*q, y - q, y - 2*q, y - q, y - q },
                          13);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return deleteTree(right, jlError);
        }
    },

    leftLinkOverwriteRight
    {
        Direction targetDefault() {
            return leftLinkOverwriteRight;
        }

        Direction targetLeft() {
            return rightLinkOverwriteLeft;
        }

        Direction targetRight() {
            return leftLinkOverwriteRight;
        }

        Direction nextDirection() {
            return rightLinkOverwriteLeft;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(ORANGE);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            byte[] linkName = left.readLink();
            if (linkName == null || !right.delete()) {
                return false;
            }
            return right.makeLinkTo(linkName);
        }
    },

    leftOverwriteRightLink
    {
        Direction targetDefault() {
            return leftOverwriteRightLink;
        }

        Direction targetLeft() {
            return rightLinkOverwriteLeft;
        }

        Direction targetRight() {
            return leftOverwriteRightLink;
        }

        Direction nextDirection() {
            return rightLinkOverwriteLeft;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(ORANGE);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + q, x + q, x + 3*q, x + q,
                                      x + q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y - q, y - 2*q, y, y + 2*q,
                                      y + q, y + 2*q, y + q, y + q },
                          11);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(left, right,
                            replaceDirectoryWithFile,
                            jlError);
        }
    };

    abstract Direction targetDefault();
    abstract Direction targetLeft();
    abstract Direction targetRight();
    Direction nextDirection() {
        throw new UnsupportedOperationException(
                    "Cannot get nextDirection of " + this);
    }

    abstract void icon(Graphics g, int w, int h);

    abstract boolean defaultCheck();

    abstract boolean doOperation(MyPath left, MyPath right, JLabel jlError);
    /**
     * Only the overwrite kinds have a time to copy. For all the others a times-only run does
     * nothing and reports success.
     */
    boolean doTime(MyPath left, MyPath right, JLabel jlError)
    {
        return true;
    }

  }

	// Same order as the constants, so entry i matches countLabels[i] and count i.
	Direction[] directions = Direction.values();

	// One comparison row. left or right is null when the entry exists on one side only, and check
	// starts from the direction's default.
	static class CompareTableData {
		boolean check;
		TableData left;
		Direction direction;
		TableData right;
		
		CompareTableData(TableData left, Direction direction, TableData right) {
			this.check = direction.defaultCheck();
			this.left = left;
			this.direction = direction;
			this.right = right;
		}
		
		public String toString() {
			return String.valueOf(left) + " " + direction + " " + String.valueOf(right);
		}
	}
	
	// Window that compares two directory trees side by side and applies the chosen direction to
	// each checked row.
	@SuppressWarnings("boxing")
	class PathCompare extends JFrame {
		MyPath left;
		MyPath right;
		ArrayList<CompareTableData> compareData = new ArrayList<CompareTableData>();

		CompareTableModel compareTableModel = new CompareTableModel();
		JTable compareTable = new JTable();
		JLabel[] countLabels = new JLabel[Direction.values().length];
		JLabel message;
		JButton refresh;
		JButton synchronize;
		
		/**
		 * Copy of the option taken for each refresh; a right click on refresh turns it off for
		 * that run.
		 */
		boolean localXPDSTHack;
		
		PathCompare(String title, MyPath left, MyPath right) {
			super(title);
			this.left = left;
			this.right = right;
			initPathCompare(left, right);
		}

		class CompareTableModel extends AbstractTableModel {
			String[] tableColumnNames = {"", "Name", "Size", "Date Modified", "", "Size", "Date Modified"};

			public int getColumnCount() {
				return tableColumnNames.length;
			}

			public int getRowCount() {
				return compareData.size();
			}

			public String getColumnName(int column) {
				return tableColumnNames[column];
			}

			public Class<?> getColumnClass(int column) {
				switch (column) {
				case 0:
					return Boolean.class;
				case 4:
					return Direction.class;
				default:
					return String.class;
				}
			}

			public boolean isCellEditable(int row, int column) {
				return column == 0;
			}

			public Object getValueAt(int row, int column) {
				CompareTableData data = compareData.get(row);
				switch (column) {
				case 0:
					return data.check;
				case 4:
					return data.direction;
				default:
					return null; // the String renderer computes the text from compareData
				}
			}

			public void setValueAt(Object value, int row, int column) {
				CompareTableData data = compareData.get(row);
				if (column == 0) {
					data.check = (Boolean) value;
				} else if (column == 4) {
					data.direction = (Direction) value;
				}
				fireTableCellUpdated(row, column);
			}
		}

		class ComboBoxPanel extends JPanel {
			ComboBoxPanel(MyComboBox box) {
				super(new BorderLayout());
				add(box, BorderLayout.CENTER);
			}
		}

		/**
		 * Counts rows per direction by ordinal, matching countLabels.
		 */
		void updateCounts() {
			int[] counts = new int[directions.length];
			for (CompareTableData data : compareData) {
				counts[data.direction.ordinal()]++;
			}
			for (int i = 0; i < directions.length; i++) {
				countLabels[i].setText("" + counts[i]);
			}
		}

		/**
		 * Merge-walks both listings sorted by name, so each step either pairs two equal names or
		 * reports a name that exists on one side only. A pair of directories recurses. Other pairs
		 * are classified by type, then by time, then by size, and identical pairs add no row.
		 */
		void compareDirectories(MyPath left, MyPath right, ArrayList<CompareTableData> rows) {
			TreeSet<TableData> leftData = new TreeSet<TableData>(dataNameComparator);
			leftData.addAll(left.getChildren(true));
			TreeSet<TableData> rightData = new TreeSet<TableData>(dataNameComparator);
			rightData.addAll(right.getChildren(true));
			Iterator<TableData> leftIterator = leftData.iterator();
			Iterator<TableData> rightIterator = rightData.iterator();
			TableData l = leftIterator.hasNext() ? leftIterator.next() : null;
			TableData r = rightIterator.hasNext() ? rightIterator.next() : null;
			while (l != null || r != null) {
				// A side that has run out sorts last, so the remaining entries of the other side
				// are reported on their own.
				int c = l == null ? 1 : r == null ? -1 : dataNameComparator.compare(l, r);
				if (c < 0) {
					if (l.path.isDirectory()) {
						rows.add(new CompareTableData(l, Direction.rightCreateDirectory, null));
					} else if (l.path.isLink()) {
						rows.add(new CompareTableData(l, Direction.rightCreateLink, null));
					} else {
						rows.add(new CompareTableData(l, Direction.rightCreateFile, null));
					}
				} else if (c > 0) {
					if (r.path.isDirectory()) {
						rows.add(new CompareTableData(null, Direction.leftCreateDirectory, r));
					} else if (r.path.isLink()) {
						rows.add(new CompareTableData(null, Direction.leftCreateLink, r));
					} else {
						rows.add(new CompareTableData(null, Direction.leftCreateFile, r));
					}
				} else {
					// times in whole seconds: remote times have no milliseconds
					long leftTime = l.mtime / 1000;
					long rightTime = r.mtime / 1000;
					// With the option on, a difference of exactly one hour counts as equal.
					if (localXPDSTHack && Math.abs(leftTime - rightTime) == 3600) {
						rightTime = leftTime;
					}
					Direction direction = null;
					if (l.path.isLink() && r.path.isLink()) {
						if (!Arrays.equals(l.path.readLink(), r.path.readLink())) {
							// Two links with different targets: the newer one wins. Equal targets
							// add no row.
							direction = rightTime > leftTime ? Direction.rightLinkOverwriteLeft : Direction.leftLinkOverwriteRight;
						}
					} else if (l.path.isLink()) {
						direction = Direction.rightOverwriteLeftLink;
					} else if (r.path.isLink()) {
						direction = Direction.leftOverwriteRightLink;
					} else if (l.path.isDirectory() && r.path.isDirectory()) {
						compareDirectories(l.path, r.path, rows);
					} else if (l.path.isDirectory()) {
						direction = Direction.leftDirectoryOverwriteRightFile;
					} else if (r.path.isDirectory()) {
						direction = Direction.rightDirectoryOverwriteLeftFile;
					} else if (leftTime > rightTime) {
						direction = Direction.rightOverwriteOlder;
					} else if (leftTime < rightTime) {
						direction = Direction.leftOverwriteOlder;
					} else if (l.size != r.size) {
						// Same second but different size: the row copies left over right and is
						// unchecked by default, since neither side is newer.
						direction = Direction.rightOverwriteNewer;
					}
					if (direction != null) {
						rows.add(new CompareTableData(l, direction, r));
					}
				}
				// Equal names advance both sides; otherwise only the side that was just reported
				// advances.
				if (c <= 0) {
					l = leftIterator.hasNext() ? leftIterator.next() : null;
				}
				if (c >= 0) {
					r = rightIterator.hasNext() ? rightIterator.next() : null;
				}
			}
		}

		void initPathCompare(MyPath leftPath, MyPath rightPath) {
			super.setTitle(leftPath.fullName() + "   " + rightPath.fullName());

			{
				final MyComboBox leftBox = new MyComboBox(leftPath);
				final MyComboBox rightBox = new MyComboBox(rightPath);
				final JPanel comboPanel = new JPanel(new SpringLayout());

				{
					ComboBoxPanel b = new ComboBoxPanel(leftBox);
					comboPanel.add(b);
				}

				{
					// A left click uses the option, a right click compares without the one-hour
					// tolerance. A red background marks the refresh or synchronize button as busy,
					// and neither starts while either is red. The walk runs off the event thread,
					// and its rows are added on the event thread.
					refresh = new JButton("refresh") {
						{
							addMouseListener(new MouseAdapter() {
								public void mouseClicked(final MouseEvent e) {
									// Read from the text boxes first, so a typed but unconfirmed
									// path is what gets compared.
									left = endEditing(leftBox);
									right = endEditing(rightBox);
									// A right click compares without the DST adjustment.
									switch ( e.getButton() ) {
									case MouseEvent.BUTTON1:
										localXPDSTHack = windowsXPDSTHack;
										break;
									case MouseEvent.BUTTON3:
										localXPDSTHack = false;
										break;
									default:
										return;
									}
									final Color background = getBackground();
									Color synBackground = synchronize.getBackground();
									if (background.equals(Color.RED) || synBackground.equals(Color.RED)) {
										System.err.println("BUSY");
										return;
									}
									compareData.clear();
									setBackground(Color.RED);
									new Thread("refresh") {
										public void run() {
											final ArrayList<CompareTableData> rows = new ArrayList<CompareTableData>();
											compareDirectories(left, right, rows);
											SwingUtilities.invokeLater(new Runnable() {
												public void run() {
													compareData.addAll(rows);
													updateCounts();
													compareTableModel.fireTableDataChanged();
													PathCompare.this.refresh.setBackground(background);
												}
											});
										}
									}.start();
								}
							});
						}
					};
					comboPanel.add(refresh);
				}

				{
					ComboBoxPanel b = new ComboBoxPanel(rightBox);
					comboPanel.add(b);
				}

				{
					// Both boxes get widths from 10 to 1000, preferring 100, and the refresh
					// button sits between them at its natural size; all three are aligned at the
					// top.
					SpringLayout layout = (SpringLayout)comboPanel.getLayout();
					SpringLayout.Constraints pC = layout.getConstraints(comboPanel);
					SpringLayout.Constraints leftC = layout.getConstraints(comboPanel.getComponent(0));
					SpringLayout.Constraints centerC = layout.getConstraints(comboPanel.getComponent(1));
					SpringLayout.Constraints rightC = layout.getConstraints(comboPanel.getComponent(2));
					leftC.setWidth(Spring.constant(10, 100, 1000));
					rightC.setWidth(Spring.constant(10, 100, 1000));
					Spring height = Spring.max(leftC.getHeight(), centerC.getHeight());
					height = Spring.max(height, rightC.getHeight());
					layout.putConstraint(SpringLayout.NORTH, comboPanel.getComponent(0), 0, SpringLayout.NORTH, comboPanel.getComponent(1));
					layout.putConstraint(SpringLayout.NORTH, comboPanel.getComponent(1), 0, SpringLayout.NORTH, comboPanel);
					layout.putConstraint(SpringLayout.NORTH, comboPanel.getComponent(2), 0, SpringLayout.NORTH, comboPanel.getComponent(1));
					layout.putConstraint(SpringLayout.SOUTH, comboPanel, 0, SpringLayout.SOUTH, comboPanel.getComponent(1));
					layout.putConstraint(SpringLayout.WEST, comboPanel.getComponent(0), 0, SpringLayout.WEST, comboPanel);
					layout.putConstraint(SpringLayout.WEST, comboPanel.getComponent(1), 0, SpringLayout.EAST, comboPanel.getComponent(0));
					layout.putConstraint(SpringLayout.WEST, comboPanel.getComponent(2), 0, SpringLayout.EAST, comboPanel.getComponent(1));
					layout.putConstraint(SpringLayout.EAST, comboPanel, 0, SpringLayout.EAST, comboPanel.getComponent(2));
				}

				this.add(comboPanel, BorderLayout.NORTH);
			}

			this.compareTable.setModel(compareTableModel);
			this.compareTable.setOpaque(true);
			this.compareTable.setAutoCreateColumnsFromModel(true);
			this.compareTable.setFillsViewportHeight(true);
			this.compareTable.setRowSelectionAllowed(true);
			this.compareTable.setColumnSelectionAllowed(false);
			this.compareTable.setCellSelectionEnabled(false);
			this.compareTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			this.compareTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			this.compareTable.setRowSelectionAllowed(true);
			this.compareTable.setColumnSelectionAllowed(false);
			this.compareTable.setDragEnabled(true);
			this.compareTable.setDropMode(DropMode.ON);

			// Paints the direction icon in place of text, sized to the column and row.
			this.compareTable.setDefaultRenderer(Direction.class, new DefaultTableCellRenderer() {
				Direction direction;
				public Component getTableCellRendererComponent(JTable table, Object direction, boolean isSelected, boolean hasFocus, int row, int column) {
					this.direction = compareData.get(row).direction;
					setToolTipText(null);
					return this;
				}
				public void paint(Graphics g) {
					direction.icon(g, compareTable.getColumnModel().getColumn(4).getWidth(), compareTable.getRowHeight()-1);
				}
			});

			// Text comes straight from compareData, as getValueAt returns null for these columns.
			// Columns 2 and 3 describe the left entry, 5 and 6 the right, and 1 is the path
			// relative to whichever side exists.
			this.compareTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int viewColumn) {
					int column = table.convertColumnIndexToModel(viewColumn);
					{
						Color fg = table.getForeground();
						Color bg = table.getBackground();
						this.setForeground(fg);
						this.setBackground(bg);
					}
					if (isSelected) {
						Color fg = table.getSelectionForeground();
						Color bg = table.getSelectionBackground();
						this.setForeground(fg);
						this.setBackground(bg);
					}
					CompareTableData data = compareData.get(row);
					setToolTipText(null);
					switch (column) {
					case 0:
						break;
					case 1: {
						MyPath base = null;
						MyPath path = null;
						if (data.left != null) {
							base = left;
							path = data.left.path;
						} else if (data.right != null) {
							base = right;
							path = data.right.path;
						}
						String suffix = getSuffix(base, path);
						this.setValue(suffix);
						this.setHorizontalAlignment(SwingConstants.LEFT);
						setToolTipText(suffix);
						break;
					}
					case 2:
						if (data.left == null) {
							this.setValue("");
						} else {
							if (data.left.path.isLink()) {
								byte[] linkName = data.left.path.readLink();
								if (linkName == null) {
									this.setValue("?????");
								} else {
									this.setValue(bytesToString(linkName));
								}
								this.setHorizontalAlignment(SwingConstants.LEFT);
							} else {
								this.setValue(addCommas("" + data.left.size));
								this.setHorizontalAlignment(SwingConstants.RIGHT);
							}
							if (!isSelected && data.left.path.isLink()) {
								this.setBackground(new Color(0xffffc0));
							}
						}
						break;
					case 3: {
						if (data.left == null) {
							this.setValue("");
						} else {
							Date date = new Date(data.left.mtime);
							this.setValue(date.toString());
							this.setHorizontalAlignment(SwingConstants.LEFT);
							if (!isSelected && data.left.path.isLink()) {
								this.setBackground(new Color(0xffffc0));
							}
						}
						break;
					}
					case 5:
						if (data.right == null) {
							this.setValue("");
						} else {
							if (data.right.path.isLink()) {
								byte[] linkName = data.right.path.readLink();
								if (linkName == null) {
									this.setValue("?????");
								} else {
									this.setValue(bytesToString(linkName));
								}
								this.setHorizontalAlignment(SwingConstants.LEFT);
							} else {
								this.setValue(addCommas("" + data.right.size));
								this.setHorizontalAlignment(SwingConstants.RIGHT);
							}
							if (!isSelected && data.right.path.isLink()) {
								this.setBackground(new Color(0xffffc0));
							}
						}
						break;
					case 6: {
						if (data.right == null) {
							this.setValue("");
						} else {
							Date date = new Date(data.right.mtime);
							this.setValue(date.toString());
							this.setHorizontalAlignment(SwingConstants.LEFT);
							if (!isSelected && data.right.path.isLink()) {
								this.setBackground(new Color(0xffffc0));
							}
						}
						break;
					}
					default:
						throw new Error("Bad table column: " + column);
					}
					return this;
				}
			});

			{
				int[] tableColumnWidths = {20, 150, 150, 210, 50, 150, 210};
				for (int i = 0; i < compareTableModel.tableColumnNames.length; i++) {
					TableColumn column = compareTable.getColumnModel().getColumn(i);
					column.setPreferredWidth(tableColumnWidths[i]);
				}
			}

			{
				TableCellRenderer r = this.compareTable.getTableHeader().getDefaultRenderer();
				((DefaultTableCellRenderer)r).setHorizontalAlignment(SwingConstants.LEFT);
			}

			// A left click on the direction cell flips it to the other side. A right click on a
			// side's size or date opens an editor for a file or a browser for a directory, and a
			// right click on the direction of two files shows their diff.
			this.compareTable.addMouseListener(new MouseAdapter() {
				public void mouseClicked(final MouseEvent e) {
					Point point = e.getPoint();
					int col = compareTable.convertColumnIndexToModel(compareTable.columnAtPoint(point));
					int row = compareTable.rowAtPoint(point);
					if (row < 0) { return; }
					if (col == 4 && row >= 0 && e.getButton() == MouseEvent.BUTTON1) {
						CompareTableData data = compareData.get(row);
						compareTableModel.setValueAt(data.direction.nextDirection(), row, col);
						updateCounts();
					} else if (e.getButton() == MouseEvent.BUTTON3) {
						TableData left = compareData.get(row).left;
						if (left != null) {
							if (col == 2 || col == 3) {
								if (left.path.isFile()) {
									makeFileEditWindow(left.path);
								}
								if (left.path.isDirectory()) {
									makeBrowser(left.path);
								}
							}
						}
						TableData right = compareData.get(row).right;
						if (right != null) {
							if (col == 5 || col == 6) {
								if (right.path.isFile()) {
									makeFileEditWindow(right.path);
								}
								if (right.path.isDirectory()) {
									makeBrowser(right.path);
								}
							}
						}
						if (col == 4) {
							if (left == null || right == null) { return; }
							if (!left.path.isFile() || !right.path.isFile()) { return; }
							diff(left.path, right.path);
						}
					}
				}
			});

			JScrollPane tableScrollPane = new JScrollPane(this.compareTable);
			{
				int[] tableColumnWidths = {20, 150, 150, 210, 50, 150, 210};
				int scrollWidth = 0;
				for (int i = 0; i < tableColumnWidths.length; i++) {
					scrollWidth += tableColumnWidths[i];
				}
				// About 3 pixels per column gap, so the initial width shows every column.
				scrollWidth += 3*(tableColumnWidths.length-1);
				tableScrollPane.setPreferredSize(new Dimension(scrollWidth, 500));
			}
			this.add(tableScrollPane, BorderLayout.CENTER);

			JPanel bottom = new JPanel(new GridBagLayout());
			{

				JPanel buttons = new JPanel(new GridLayout(2, 0));
				{
					buttons.add(new JButton("Select All") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								compareTable.selectAll();
							}
						});
					}});
					buttons.add(new JButton("Check All") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i = 0; i < compareData.size(); i++) {
									if (!compareData.get(i).check) {
										compareTableModel.setValueAt(true, i, 0);
									}
								}
								updateCounts();
							}
						});
					}});
					buttons.add(new JButton("Check Selected") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i : compareTable.getSelectedRows()) {
									if (!compareData.get(i).check) {
										compareTableModel.setValueAt(true, i, 0);
									}
								}
								updateCounts();
							}
						});
					}});
					buttons.add(new JButton("Target Left") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i : compareTable.getSelectedRows()) {
									CompareTableData data = compareData.get(i);
									compareTableModel.setValueAt(data.direction.targetLeft(), i, 4);
								}
								updateCounts();
							}
						});
					}});
					buttons.add(new JButton("Target Right") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i : compareTable.getSelectedRows()) {
									CompareTableData data = compareData.get(i);
									compareTableModel.setValueAt(data.direction.targetRight(), i, 4);
								}
								updateCounts();
							}
						});
					}});
					buttons.add(new JButton("Unselect All") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								compareTable.clearSelection();
							}
						});
					}});
					buttons.add(new JButton("Uncheck All") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i = 0; i < compareData.size(); i++) {
									if (compareData.get(i).check) {
										compareTableModel.setValueAt(false, i, 0);
									}
								}
								updateCounts();
							}
						});
					}});
					buttons.add(new JButton("Uncheck Selected") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i : compareTable.getSelectedRows()) {
									if (compareData.get(i).check) {
										compareTableModel.setValueAt(false, i, 0);
									}
								}
								updateCounts();
							}
						});
					}});
					buttons.add(new JButton("Default Target") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i : compareTable.getSelectedRows()) {
									CompareTableData data = compareData.get(i);
									compareTableModel.setValueAt(data.direction.targetDefault(), i, 4);
								}
								updateCounts();
							}
						});
					}});
					// A left click performs each checked row's operation; a right click copies
					// only times. Rows run in order on a background thread. A missing side's path
					// is built from the other side's relative path, and each successful row is
					// unchecked, so a second run skips it.
					synchronize = new JButton("Synchronize") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								int buttonNumber = e.getButton();
								// A right click only transfers modification times.
								boolean timesOnly;
								switch ( buttonNumber ) {
								case MouseEvent.BUTTON1:
									timesOnly = false;
									break;
								case MouseEvent.BUTTON3:
									timesOnly = true;
									break;
								default:
									return;
								}
								final Color background = getBackground();
								Color rBack = refresh.getBackground();
								if (background.equals(Color.RED) || rBack.equals(Color.RED)) {
									System.err.println("BUSY");
									return;
								}
								setBackground(Color.RED);
								new Thread("Synchronize") {
									public void run() {
										for (int i = 0; i < compareData.size(); i++) {
											final int ii = i;
											CompareTableData data = compareData.get(i);
											if (data.check) {
												final MyPath l;
												String s = null;
												if (data.left != null) {
													l = data.left.path;
													s = getSuffix(left, l);
												} else {
													// The left entry is missing, so its path is the
													// right entry's relative path under the left base.
													l = changePrefix(right, left, data.right.path);
												}
												final MyPath r;
												if (data.right != null) {
													r = data.right.path;
													s = getSuffix(right, r);
												} else {
													r = changePrefix(left, right, data.left.path);
												}
												final String suffix = s;
												SwingUtilities.invokeLater(new Runnable() {
													public void run() {
														message.setText(suffix);
													}
												});
												boolean b;
												if (!timesOnly) {
													b = data.direction.doOperation(l, r, message);
												} else {
													b = data.direction.doTime(l, r, message);
												}
												if (b) {
													SwingUtilities.invokeLater(new Runnable() {
														public void run() {
															compareTableModel.setValueAt(false, ii, 0);
														}
													});
												}
											}
										}
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												setBackground(background);
											}
										});
									}
								}.start();
							}
						});
					}};
					buttons.add(synchronize);
				}
				bottom.add(buttons, new GridBagConstraints() {{
					//1st row
					gridx = 0;
					gridy = 0;
					gridwidth = REMAINDER;
					anchor = LINE_START;
					fill = HORIZONTAL;
					weightx = 0.5;
				}});

				JPanel counts = new JPanel(new GridLayout(4, 0));
				{
					// Two blocks of two rows each: icons, then counts, for the first half of the
					// directions, then the same for the second half. This needs an even number of
					// constants.
					for (int h = 0; h < directions.length; h += directions.length/2) {
						for (int i = h; i < h+directions.length/2; i++) {
							final int j = i;
							counts.add(new JLabel(" ") {
								{
									// Clicking an icon adds every row with that direction to the
									// selection.
									addMouseListener(new MouseAdapter() {
										public void mouseClicked(MouseEvent e) {
											for (int k = 0; k < compareData.size(); k++) {
												if (!compareTable.isRowSelected(k)) {
													if (compareData.get(k).direction.ordinal() == j) {
														compareTable.addRowSelectionInterval(k, k);
													}
												}
											}
										}
									});
									setToolTipText("Select matching rows");
								}
								public void paint(Graphics g) {
									super.paint(g);
									directions[j].icon(g, this.getWidth(), this.getHeight()-1);
								}
							});
						}
						for (int i = h; i < h+directions.length/2; i++) {
							final int j = i;
							// The text is replaced by the count in updateCounts.
							JLabel label = new JLabel("" + j, SwingConstants.CENTER);
							countLabels[j] = label;
							counts.add(label);
						}
					}
				}
				bottom.add(counts, new GridBagConstraints() {{
					gridx = 0;
					gridy = 1;
					gridwidth = REMAINDER;
					anchor = LINE_START;
					fill = HORIZONTAL;
					weightx = 0.5;
				}});

				message = new JLabel("message", SwingConstants.LEFT);
				bottom.add(message, new GridBagConstraints() {{
					gridx = 0;
					gridy = 2;
					fill = HORIZONTAL;
					weightx = 0.5;
				}});
			}

			this.add(bottom, BorderLayout.SOUTH);

			this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					if (--windowCount == 0) {
						for (Map.Entry<String,Session> pair: sessions.entrySet()) {
							pair.getValue().disconnect();
						}
						writeOptions();
					}
					PathCompare.this.dispose();
				}
			});
			windowCount++;
			updateCounts();
		}
		
	}

    // A minimal terminal on an SSH shell channel. Output goes into a styled document, overwriting
    // from cursorLocation; only a few control codes and escape sequences are interpreted and the
    // rest are logged.
    static class SSHWindow extends JFrame {
		static final long serialVersionUID = 42L;
		final byte ALERT_CODE = 7;
		final byte BACKSPACE_CODE = 8;
		final byte ESC_CODE = 27;
		final byte CNTRL_O = 15;
        /**
         * ANSI colours 0 to 7. Escape parameters 30-37 and 40-47 index this array with n % 10, so
         * 31 is red.
         */
        final Color colors[] = {Color.black,
                                Color.red,
                                Color.green,
                                Color.yellow,
                                Color.blue,
                                Color.magenta,
                                Color.cyan,
                                Color.white,
        };
        Session session = null;
        ChannelShell channel = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        ChannelShell channelShell;
        JTextPane text = new JTextPane();
        StyledDocument doc = text.getStyledDocument();
        int charWidth, charHeight, cursorLocation = 0;
        Style style = text.addStyle("", null);
        JScrollPane scroll = new JScrollPane(text);
        String title;
        boolean dragging = false;

        SSHWindow(String userHost) {
            super(userHost);

            text.addMouseListener(new MouseListener() {
                public void mouseEntered(MouseEvent e) {}
                public void mouseExited(MouseEvent e) {}
                public void mousePressed(MouseEvent e) {
                    e.consume();
                    switch(e.getButton()) {
                    case MouseEvent.BUTTON1:
                        Point p = e.getPoint();
                        int i = text.viewToModel(p);
                        text.setCaretPosition(i);
                        dragging = true;
                        break;
                    // A middle click pastes the selection buffer where the platform has one, and
                    // the system clipboard otherwise; if the selection holds no text, the
                    // clipboard is tried next.
                    case MouseEvent.BUTTON2:
                        try {
                            // this should be tried first
                            String s = (String) (clipboard != null ? clipboard : toolkit.getSystemClipboard()).getData(DataFlavor.stringFlavor);
                            outputStream.write(s.getBytes("UTF-8"));
                            outputStream.flush();
                        } catch(IOException ex) {
                            ex.printStackTrace();
                        } catch(UnsupportedFlavorException ex) {
                            try {
                                String s = (String) toolkit.getSystemClipboard().getData(DataFlavor.stringFlavor);
                                outputStream.write(s.getBytes("UTF-8"));
                                outputStream.flush();
                            } catch(UnsupportedFlavorException|IOException exx) {
                                System.err.println(exx);
                                exx.printStackTrace();
                            }
                        }
                        break;
                    // A right click opens a file browser at the remote login directory.
                    case MouseEvent.BUTTON3:
                        String user = session.getUserName();
                        String host = session.getHost();
                        String userHost = user + '@' + host;
                        makeBrowser(stringToMyPath("//" + userHost));
                        break;
                    default:
                        System.out.println(e.getButton());
                    }
                }
                public void mouseReleased(MouseEvent e) {
                    e.consume();
                    dragging = false;
                    switch(e.getButton()) {
                    case MouseEvent.BUTTON1:
                        Point p = e.getPoint();
                        int i = text.viewToModel(p);
                        text.moveCaretPosition(i);
                        break;
                    default:
                    }
                }
                public void mouseClicked(MouseEvent e) {
                    e.consume();
                }
            });

            text.addMouseMotionListener(new MouseMotionListener() {
                public void mouseMoved(MouseEvent e) {
                    e.consume();
                }
                public void mouseDragged(MouseEvent e) {
                    e.consume();
                    if(dragging) {
                        Point p = e.getPoint();
                        int i = text.viewToModel(p);
                        text.moveCaretPosition(i);
                    }
                }
            });

            text.setCaret(new DefaultCaret() {
                    static final long serialVersionUID = 42;
                    {
                        setBlinkRate(500);
                    }
                });
            userHost = userHost.intern();
            title = userHost;
            StyleConstants.setFontFamily(style, "Monospaced");
            final int fontSize = 15;
            StyleConstants.setFontSize(style, fontSize);
            // Measures one monospaced char; the size is only printed.
            FontRenderContext frc = new FontRenderContext(null, false, false);
            Font font = new Font("Monospaced", Font.PLAIN, fontSize);
            TextLayout layout = new TextLayout("n", font, frc);
            float ascent = layout.getAscent();
            float descent = layout.getDescent();
            float leading = layout.getLeading();
            charWidth = (int) layout.getAdvance();
            charHeight = (int) Math.ceil(ascent) + (int) Math.ceil(descent) + (int) Math.ceil(leading);
            System.out.println(charWidth + " x " + charHeight);

            try {
                // Reuses or opens the shared session; a failure ends construction with an Error.
                session = getSession(userHost);
                channel = (ChannelShell) session.openChannel("shell");
            } catch(SftpOpenFailedException e) {
                e.printStackTrace();
                throw new Error("SftpOpenFailedException");
            } catch(JSchException e) {
                e.printStackTrace();
                throw new Error("JSchException");
            }
            setSession(channel);

            enableInputMethods(false);
            text.setPreferredSize(new Dimension(800, 448));
            getContentPane().add(scroll);
            addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        if(channelShell != null) {
                            channelShell.disconnect();
                        }

                        if(--windowCount == 0) {
                            for(Map.Entry<String,Session> pair : sessions.entrySet()) {
                                pair.getValue().disconnect();
                            }
                            writeOptions();
                        }

                        dispose();
                    }
                });
            getContentPane().addComponentListener(new ComponentAdapter() {
                    public void componentResized(ComponentEvent e) {
                    }
                });

            ++windowCount;
        }

        /**
         * Connects the shell with a 3 second timeout and starts the reader thread; typed keys are
         * written straight to the channel's output.
         */
        void setSession(ChannelShell c) {
            channelShell = c;
            try {
                channel.connect(3000);
                inputStream = c.getInputStream();
                outputStream = c.getOutputStream();
            } catch(JSchException e) {
                System.err.println("Channel failed to open");
            } catch(IOException e) {
                e.printStackTrace();
            }

            // Reader thread. buffer holds received bytes: start to index is text already parsed
            // but not yet written to the document, and index to end is still to be parsed.
            new Thread("SSH main loop") {
                Color defaultForeground = text.getForeground();
                Color defaultBackground = text.getBackground();
                Color currentForeground = defaultForeground;
                Color currentBackground = defaultBackground;

                // Reverse video inverts the RGB of the current colours in the style.
                void setReverseVideo() {
                    int current = currentForeground.getRGB();
                    StyleConstants.setForeground(style, new Color(current ^ 0xFFFFFF));
                    current = currentBackground.getRGB();
                    StyleConstants.setBackground(style, new Color(current ^ 0xFFFFFF));
                }

                void resetReverseVideo() {
                    int current = currentForeground.getRGB();
                    StyleConstants.setForeground(style, new Color(current));
                    current = currentBackground.getRGB();
                    StyleConstants.setBackground(style, new Color(current));
                }

                byte buffer[] = new byte[4096];
                int start, end, index;
                byte b;
                ArrayList<Integer> params = new ArrayList<Integer>();

                // called when index == end
                void read() throws IOException {
                    normalizeBuffer(index);
                    if(end * 2 > buffer.length) {
                        for(int i = start; i < end; ++i) {
                            buffer[i - start] = buffer[start];
                        }
                        end -= start;
                        index -= start;
                        start = 0;
                    }
                    if(inputStream == null) {
                        throw new IOException("can't get channel");
                    }
                    // End of stream or a read error ends the main loop, which then marks the
                    // window disconnected.
                    int nBytes = inputStream.read(buffer, end, buffer.length - end);
                    if(nBytes <= 0) {
                        throw new IOException("EOF or something wrong");
                    }
                    end += nBytes;
                }

                void setDefaults() {
                    StyleConstants.setForeground(style, defaultForeground);
                    currentForeground = defaultForeground;
                    StyleConstants.setBackground(style, defaultBackground);
                    currentBackground = defaultBackground;
                    StyleConstants.setBold(style, false);
                }

                // Writes the pending bytes from start up to index into the document at
                // cursorLocation, overwriting the text already there as a terminal does rather
                // than inserting, and growing the document past its end when needed. The caret is
                // moved on the event thread.
                void normalizeBuffer(int index) {
                    if(start != index) {
                        try {
                            String s = new String(buffer, start, index - start, "UTF-8");
                            try {
                                if(cursorLocation + s.length() < doc.getLength()) {
                                    doc.remove(cursorLocation, s.length());
                                } else {
                                    doc.remove(cursorLocation, doc.getLength() - cursorLocation);
                                }
                                doc.insertString(cursorLocation, s, style);
                                cursorLocation += s.length();
                            } catch(BadLocationException e) {
                                e.printStackTrace();
                            }
                            SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        text.setCaretPosition(cursorLocation);
                                    }
                                });
                            start = index;
                        } catch(InterruptedException | InvocationTargetException |
                                UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }

                byte getByte() throws IOException {
                    if(index >= end) {
                        read();
                    }
                    return b = buffer[index++];
                }

                // Parses digits beginning with the current byte and leaves b on the first
                // non-digit. No digits give 0, so "ESC [ m" has params [0] and resets the style,
                // and "ESC [ K" erases to the end.
                int getInt() throws IOException {
                    int n = 0;
                    while(b >= '0' && b <= '9') {
                        n = 10 * n + b - '0';
                        getByte();
                    }
                    return n;
                }

                // ends in ST (BEL)
                String getString() throws IOException {
                    // Takes printable bytes up to the first control byte, at most 256 of them.
                    byte[] bytes = new byte[256];
                    int i = 0;
                    while(i < bytes.length && b >= ' ') {
                        bytes[i++] = b;
                        getByte();
                    }
                    if(b != ALERT_CODE) {
                        System.err.println("bad string terminator: " + b);
                    }
                    return new String(bytes, 0, i, "UTF-8");
                }

                void printText(String label) {
                    try {
                        System.out.println("printing text at: " + label);
                        String s = doc.getText(0, doc.getLength());
                        s = s.replace('\n', 'N');
                        s = s.replace('\r', 'R');
                        System.out.println("====|====|====|====|====|====|====|====|");
                        System.out.println(s.substring(0, cursorLocation) + '@' + s.substring(cursorLocation));
                        System.out.println("====|====|====|====|====|====|====|====|");
                    } catch(BadLocationException e) {
                        e.printStackTrace();
                    }
                }

                public void run() {
                    setDefaults();
                    try {
                        while(true) {
                            // process input stream
                            getByte();
                            switch(b) {
                            case ALERT_CODE: // BEL
                                // BEL is dropped: the text before it is flushed and the byte
                                // itself skipped.
                                normalizeBuffer(index - 1);
                                start = index;
                                break;
                            case BACKSPACE_CODE: // BS
                                normalizeBuffer(index - 1);
                                start = index;
                                --cursorLocation;
                                text.setCaretPosition(cursorLocation);
                                break;
                            case 0x0A: // NL
                                // NL moves the cursor to the end; the '\n' itself stays pending
                                // and is written there on the next flush.
                                cursorLocation = doc.getLength();
                                break;
                            // CR flushes and returns the cursor to the start of the last line, so
                            // the next output overwrites that line.
                            case 0x0D: // CR
                                normalizeBuffer(index - 1);
                                start = index;
                                try {
                                    int length = doc.getLength();
                                    String s = doc.getText(0, length);
                                    int begin = s.lastIndexOf('\n');
                                    cursorLocation = begin + 1;
                                } catch(BadLocationException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case CNTRL_O: // SI
                                normalizeBuffer(index - 1);
                                start = index;
                                break;
                            case ESC_CODE: // ESC
                                normalizeBuffer(index - 1);
                                getByte(); // byte after ESC

                                switch(b) {
                                case '[':
                                    params.clear();
                                    // Collects the ';'-separated numbers; when the loop ends, b
                                    // holds the final byte that names the command.
                                    do {
                                        getByte();
                                        params.add(getInt());
                                    } while(b == ';');

                                    switch(b) {
                                    case '?': {
                                        getByte();
                                        int n = getInt();
                                        System.out.println("skipping ESC-[?" + n + ((char) b));
                                        start = index;
                                        break;
                                    }
                                    case 'A':
                                        System.out.println("skipping ESC-[" + params + 'A');
                                        start = index;
                                        break;
                                    case 'B':
                                        System.out.println("skipping ESC-[" + params + 'B');
                                        start = index;
                                        break;
                                    case 'C': // move cursor right
                                        ++cursorLocation;
                                        text.setCaretPosition(cursorLocation);
                                        start = index;
                                        break;
                                    case 'D': // move cursor left
                                        --cursorLocation;
                                        text.setCaretPosition(cursorLocation);
                                        start = index;
                                        break;
                                    case 'H':
                                        System.out.println("skipping ESC-[" + params + 'H');
                                        start = index;
                                        break;
                                    case 'J':
                                        System.out.println("skipping ESC-[" + params + 'J');
                                        start = index;
                                        break;
                                    case 'K': // ESC-[K
                                        if(params.size() != 1) {
                                            System.err.println("case K long params");
                                        }
                                        int n = params.get(0);
                                        switch(n) {
                                        case 0:
                                            int end = doc.getLength();
                                            int pos = cursorLocation;
                                            try {
                                                doc.remove(pos, end - pos);
                                            } catch(BadLocationException e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        default:
                                            System.err.println("Unknown escape sequence: ESC [" +
                                                               params + " K");
                                        }
                                        start = index;
                                        break;
                                        // set graphics mode
                                    case 'm':
                                        for(int i = 0; i < params.size(); ++i) {
                                            n = params.get(i);
                                            switch(n) {
                                            case 0:
                                                setDefaults();
                                                start = index;
                                                break;
                                            case 1:
                                                StyleConstants.setBold(style, true);
                                                break;
                                            case 7:
                                                setReverseVideo();
                                                break;
                                            case 30: case 31: case 32: case 33:
                                            case 34: case 35: case 36: case 37:
                                                StyleConstants.setForeground(style, colors[n % 10]);
                                                break;
                                            case 40: case 41: case 42: case 43:
                                            case 44: case 45: case 46: case 47:
                                                StyleConstants.setBackground(style, colors[n % 10]);
                                                break;
                                            default:
                                                System.err.println("Unknown escape sequence: " +
                                                                   "ESC [" + params + " m");
                                            }
                                        }
                                        break;
                                    default:
                                        System.err.println("Unknown escape sequence: [" +
                                                           params + ((char) b));
                                    }
                                    // start moves past the whole sequence so none of it is shown
                                    // as text.
                                    start = index;
                                    break;
                                case '=':
                                    System.out.println("skipping ESC-[" + params + '=');
                                    start = index;
                                    break;
                                case '>':
                                    System.out.println("skipping ESC-[" + params + '>');
                                    start = index;
                                    break;
                                // OSC has the form "ESC ] n ; text BEL"; n of 0 or 2 sets the
                                // window title.
                                case ']':
                                    getByte();
                                    int n1 = getInt();
                                    if(b != ';') {
                                        System.err.println("Format Error");
                                    }
                                    getByte();

                                    switch(n1) {
                                    case 0:
                                    case 2: {
                                        final String s = getString();
                                        try {
                                            SwingUtilities.invokeAndWait(new Runnable() {
                                                    public void run() {
                                                        SSHWindow.this.setTitle(s);
                                                    }
                                                });
                                        } catch(InterruptedException|InvocationTargetException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                    default: {
                                        String s = getString();
                                        System.err.println("Unknown escape sequence: ESC ] " + s);
                                    }
                                    }
                                    start = index;
                                    break;
                                default:
                                    System.err.println("Unknown escape sequence: ESC " +
                                                       ((char) b));
                                }
                                break;
                            default:
                            }
                        }
                    } catch(IOException e) {
                        // report that connection has been terminated
                        SSHWindow.this.setTitle(SSHWindow.this.title + " ***Disconnected***");
                        channel.disconnect();
                    }
                }
            }.start();

            text.addKeyListener(new KeyListener() {
                    public void keyTyped(KeyEvent e) {
                        char c = e.getKeyChar();
                        try {
                            if(outputStream == null) {
                                throw new IOException();
                            }

                            if(c == 127) {
                                outputStream.write(4);
                                outputStream.flush();
                            } else {
                                outputStream.write(c);
                                outputStream.flush();
                            }
                        } catch(IOException ex) {
                            SSHWindow.this.setTitle(SSHWindow.this.title + " ***Disconnected***");
                            channel.disconnect();
                        }
                        e.consume();
                    }
                    public void keyPressed(KeyEvent e) {
                        int code= e.getKeyCode();
                        try {
                            if(outputStream == null) {
                                throw new IOException();
                            }
                            switch(code) {
                            // Arrow keys send the matching ESC [ A to D sequences.
                            case KeyEvent.VK_LEFT:
                                outputStream.write(ESC_CODE);
                                outputStream.write('[');
                                outputStream.write('D');
                                outputStream.flush();
                                break;
                            case KeyEvent.VK_RIGHT:
                                outputStream.write(ESC_CODE);
                                outputStream.write('[');
                                outputStream.write('C');
                                outputStream.flush();
                                break;
                            case KeyEvent.VK_UP:
                                outputStream.write(ESC_CODE);
                                outputStream.write('[');
                                outputStream.write('A');
                                outputStream.flush();
                                break;
                            case KeyEvent.VK_DOWN:
                                outputStream.write(ESC_CODE);
                                outputStream.write('[');
                                outputStream.write('B');
                                outputStream.flush();
                                break;
                            default:
                            }
                        } catch(IOException ex) {
                            SSHWindow.this.setTitle(SSHWindow.this.title + " ***Disconnected***");
                            channel.disconnect();
                        }
                        e.consume();
                    }
                    public void keyReleased(KeyEvent e) {
                        e.consume();
                    }
                });
        }
    }

    // Arguments: "-diff a b" shows a diff, "-ssh user@host ..." opens one terminal per host, two
    // paths open a comparison, none opens a browser at root, and anything else opens one browser
    // per path. The "-ssh" test comes before the two-argument case, so "-ssh host" opens a
    // terminal. Options are read first, so stored passwords and selections are ready for every
    // window.
    public static void main(String args[]) {
        readOptions();
        if(args.length == 3 && args[0].equals("-diff")) {
            MyPath leftPath = stringToMyPath(args[1]);
            MyPath rightPath = stringToMyPath(args[2]);
            diff(leftPath, rightPath);
        } else if(args.length >= 2 && args[0].equals("-ssh")) {
            for(int i = 1; i < args.length; ++i) {
                final String userHost = args[i];
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SSHWindow ssh = new SSHWindow(userHost);
                            ssh.setLocationByPlatform(true);
                            ssh.pack();
                            ssh.setVisible(true);
                        }
                    });
            }
        } else if(args.length == 2) {
            MyPath leftPath = stringToMyPath(args[0]);
            MyPath rightPath = stringToMyPath(args[1]);
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        PathCompare pathCompare = (new FileBrowser0()).new PathCompare("Comparing", leftPath, rightPath);
                        pathCompare.setLocationByPlatform(true);
                        pathCompare.pack();
                        pathCompare.setVisible(true);
                    }
                });
        } else if(args.length == 0) {
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JFrame frame = (new FileBrowser0()).new Browser();
                        frame.setLocationByPlatform(true);
                        frame.pack();
                        frame.setVisible(true);
                    }
                });
        } else {
            for(String s : args) {
                makeBrowser(stringToMyPath(s));
            }
        }
    }
}
