import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.WatchKey;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

class FileBrowser0 {
    static boolean windows = File.pathSeparatorChar == '\\';

    static final char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    static LocalPath root = new LocalPath(toUri("file://" + rootName));
    static TableDataComparator tableDataComparator;
    static PathComparator pathComparator;

    static class SftpOpenFailedException extends Exception {
        static final long serialVersionUID = 42;

        SftpOpenFailedException() {
            super();
        }

        SftpOpenFailedException(String s) {
            super(s);
        }
    }

    static class TableData {
        MyPath path;
        long size;
        // Time is epoch time in milliseconds as java uses
        long mtime;

        TableData(MyPath path) {
            this.path = path;
            if (path.isLink()) {
                size = -1;
            } else {
                size = path.size();
            }
            mtime = path.getMTime();
        }

        @Override
        public String toString() {
            return path.fullName();
        }
    }

    static class LocalPath extends MyPath {
        static final long serialVersionUID = 42;

        // Local fields
        WatchKey key;
        Path path;

        // Constructor
        LocalPath(URI uri) {
            this.uri = uri.normalize();
            String s = this.uri.getRawPath();

            // Fix non ASCII characters
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '%') {
                    char c1 = s.charAt(i + 1);
                    int i1 = "0123456789ABCDEFabcdef".indexOf(c1);
                    if (i1 < 0) {
                        throw new Error("bad hex digit #1: " + c1);
                    } else if (i1 >= 16) {
                        i1 -= 6;
                    }
                    char c2 = s.charAt(i + 2);
                    int i2 = "0123456789ABCDEFabcdef".indexOf(c2);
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
                    if (c == '%') {
                        suffix = suffix + s.substring(i + 1, i + 3);
                        i = i + 3;
                    } else {
                        // Test if used alone
                        try {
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
                        throw new Error(sout);
                    }
                }
            }
        }

        Path getPath() {
            return path;
        }

        @Override
        DataFlavor getFlavor() {
            return DataFlavor.javaFileListFlavor;
        }

        @Override
        boolean exists() {
            return Files.exists(getPath());
        }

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

        @Override
        LocalPath getParent() {
            Path parent = getPath().getParent();
            if (parent == null) {
                return root;
            }
            return new LocalPath(parent.toUri());
        }

        @Override
        TreeSet<TableData> getChildren(boolean dotFiles) {
            TreeSet<TableData> list = new TreeSet<TableData>(tableDataComparator);
            if (equals(root)) {
                list = getRootPaths(dotFiles);
            } else {
                DirectoryStream<Path> iter = null;
                try {
                    for (Path p : iter = Files.newDirectoryStream(getPath())) {
                        String uriName = p.toUri().getRawPath();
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

        @Override
        long size() {
            try {
                return Files.size(getPath());
            } catch (IOException e) {
                System.err.println("size() failed: " + uri);
                return 0;
            }
        }

        @Override
        long getMTime() {
            try {
                FileTime time = (FileTime) Files.getAttribute(getPath(), "lastModifiedTime", LinkOption.NOFOLLOW_LINKS);
                long ret = time.toMillis();
                return ret;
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

        @Override
        void writeFile(byte[] data) {
            OutputStream os = null;
            try {
                os = Files.newOutputStream(path, LinkOption.NOFOLLOW_LINKS);
                os.write(data);
            } catch (IOException e) {
                System.err.println(e);
                System.err.println("Failed writing file: " + fullName());
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    System.err.println(e);
                    System.err.println("Failed closing file: " + fullName());
                }
            }
        }

        @Override
        List<String> readAllLines() {
            try {
                return Files.readAllLines(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new ArrayList<String>();
        }

        @Override
        byte[] readLink() {
            try {
                return stringToBytes(Files.readSymbolicLink(path).toString());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        boolean makeLinkTo(byte[] target) {
            try {
                Path targetPath = Paths.get(toUri(bytesToString(target)));
                Files.createSymbolicLink(getPath(), targetPath);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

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

        @Override
        boolean copyFileFrom(MyPath file) {
            return file.copyFileTo(this);
        }

        @Override
        boolean copyFileTo(LocalPath toFile) {
            boolean force = true;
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

}
