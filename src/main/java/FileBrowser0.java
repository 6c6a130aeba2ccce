import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.swing.tree.TreePath;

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
        windows = File.pathSeparatorChar == '\\';

        windowCount = 0;

        jsch = new JSch();
        charSet = StandardCharsets.UTF_8;
        fileSystem = FileSystems.getDefault();
        toolkit = Toolkit.getDefaultToolkit();
        clipboard = FileBrowser0.toolkit.getSystemSelection();
        home = System.getProperty("user.home");

        optionPath = FileBrowser0.fileSystem.getPath(FileBrowser0.home, ".filebrowserrc");

        options = new TreeMap<>();

        fileCharset = Charset.availableCharsets().get("UTF-8");
    }

    static String flatten(final String uri) {

        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if (c == '%') {
                final char d1 = uri.charAt(i + 1);
                int h = "0123456789ABCDEFabcdef".indexOf(d1);
                if (h < 0)
                    throw new Error("bad hex digit #1: " + d1);
                if (h >= 16)
                    h -= 6;
                final char d2 = uri.charAt(i + 2);
                int l = "0123456789ABCDEFabcdef".indexOf(d2);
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
                sb.append('%');
                sb.append(hex[(c >> 4) & 0xf]);
                sb.append(hex[c & 0xf]);
            }
        }
        try {
            return new URI(sb.toString());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return root.uri;
        }
    }

    static String rootName = "/File%20System%20Root(s)";
    static LocalPath root = new LocalPath(toUri("file://" + rootName));
    TreePath rootTreePath = new TreePath(root);

    static ArrayList<RemotePath> remoteRoots = new ArrayList<>();

    static TreeMap<String, Session> sessions = new TreeMap<>();
    static TreeMap<String, Stack<ChannelSftp>> channels = new TreeMap<>();

    static DataFlavor remotePathArrayFlavor =
        new DataFlavor(ArrayList.class, "remotePathListFlavor");

    // Convert Octal INTEGER to SET of X/Y/Z OWNER/GROUP/WORLD maybe by ordinal()
    static PosixFilePermission[] permissions;

    static PosixFilePermission[] stuff;

    static final int replaceFile = 1;
    static final int replaceFileWithDirectory = 2;
    static final int replaceDirectoryWithFile = 4;

    static TableDataComparator tableDataComparator;

    static DataNameComparator dataNameComparator;
    static PathComparator pathComparator;

    static boolean windowsXPDSTHack;

    static final char lo = ' ', hi = '~';

    MyPath selectedPath;

    static final Color RED;
    static final Color MAGENTA;
    static final Color GREEN;
    static final Color BROWN;
    static final Color CYAN;
    static final Color ORANGE;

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
                final int port = 22;

                session = jsch.getSession(user, host, port);
                session.setConfig("HashKnownHosts", "yes");

                // Check to see if password entry already exists in options

                ArrayList<String> passwords = options.get(passwordKey);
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
                session.connect(20000);

                sessions.put(userHost, session);

                // Replace any stored entry for this user@host with the newly entered password
                final String password = myUserInfo.getPassword();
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
                    final String newItem = "//" + userHost + "/";
                    final String newEntry = userHost + ':' + encrypt(userHost, password);
                    if (passwords.indexOf(newEntry) == -1) {
                        passwords.add(newEntry);
                        options.put(passwordKey, passwords);
                    }
                }

                remoteRoots.add(new RemotePath(toUri("//" + user + '@' + host + '/')));

                return session;
            } catch (JSchException e) {
                System.err.println(e);
                System.err.println("Opening Session failed: " + userHost);
                throw new SftpOpenFailedException("Open failed");
            }
        }
    }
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

                final Session session = FileBrowser0.getSession(userHost);
                if (session == null)
                    new Error().printStackTrace();
                final ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
                channel.connect(10000);
                return channel;
            } catch (JSchException e) {
                System.err.println(e);
                System.err.println("Opening Session failed: " + userHost);
                throw new SftpOpenFailedException();
            }
        }
    }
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
                if (s.indexOf(':') == 1)
                    s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
                if (s.indexOf(':') == 2 && s.charAt(0) == '/')
                    s = "" + s.charAt(0) +
                        Character.toUpperCase(s.charAt(1)) + s.substring(2);

                int index = 0;
                while ((index = s.indexOf("//", 2)) > 0)
                    s = s.substring(0,index) + s.substring(index + 1);

                // STRIP to REMOVE trailing "/" but leave "//" alone:
                final int length = s.length();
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
            if (at < 0 || at > start)
                return new RemotePath(toUri("//unknown@unknown" + s.substring(2)));
            final String user = s.substring(2, at);
            final String host = s.substring(at + 1, start);
            String fileName = s.substring(start);
            ChannelSftp channel = null;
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

    static String addCommas(String s) {
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < s.length(); i++) {
            if (i != 0 && ((s.length() - i) % 3) == 0)
                sb.append(',');
            sb.append(s.charAt(i));
        }

        return sb.toString();
    }

    static int octalFilePermissions(final Set<PosixFilePermission> perms) {
        int octal = 0;
        for (final PosixFilePermission perm : perms)
            octal |= 1 << (8 - perm.ordinal());
        return octal;
    }

    static Set<PosixFilePermission> javaFilePermissions(final int octal) {
        final Set<PosixFilePermission> set = new TreeSet<>();

       for (int i = 0; i < 9; i++)
           if ((octal &(1 << i)) != 0) {
               System.out.println(i + " " + permissions[i]);
               set.add(permissions[i]);
           }

        return set;
    }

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

        int getChildCount() {
            if (treeChildren == null)
                return 0;

            return getTreeChildren().size();
        }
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
        abstract void writeFile(final byte[] bytes);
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
    static class DataNameComparator implements Comparator<TableData> {
        public int compare(final TableData d1, final TableData d2) {
            final String s1 = flatten(d1.path.toString());
            final String s2 = flatten(d2.path.toString());
            final int c = s1.compareToIgnoreCase(s2);
            return c != 0 ? c : s1.compareTo(s2);
        }
    }
}
