// Stand-in for JSch's ChannelSftp; it hands the SFTP work on to Apache MINA SSHD's SftpClient.
// Remote URIs look like //user@host/percent-encoded/path; the path's bytes are UTF-8.
package com.jcraft.jsch;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.SftpModuleProperties;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClient.OpenMode;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.client.impl.SftpOutputStreamAsync;

public class ChannelSftp extends Channel {
    public static final int OVERWRITE = 0;

    private static final String KEEP = "!$&'()*+,-./:;=@_~";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private volatile SftpClient sftp;

    ChannelSftp(Session session) {
        super(session);
    }

    @Override
    public void connect(int timeout) throws JSchException {
        try {
            ClientSession mina = session.mina();
            if (timeout > 0) {
                SftpModuleProperties.SFTP_CHANNEL_OPEN_TIMEOUT.set(mina, Duration.ofMillis(timeout));
            }
            sftp = SftpClientFactory.instance().createSftpClient(mina);
        } catch (IOException e) {
            throw new JSchException("Cannot open sftp channel: " + e.getMessage(), e);
        }
    }

    @Override
    public void disconnect() {
        SftpClient s = sftp;
        sftp = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    public Session getSession() throws JSchException {
        return session;
    }

    public String getHome() throws SftpException {
        try {
            return client().canonicalPath(".");
        } catch (IOException e) {
            throw fail("home", e);
        }
    }

    public URI getHomeUri() throws SftpException {
        return toUri(session.getUserName() + "@" + session.getHost(), getHome());
    }

    public Vector<LsEntryUri> lsUri(URI uri) throws SftpException {
        String dir = path(uri);
        String prefix = dir.endsWith("/") ? dir : dir + "/";
        Vector<LsEntryUri> entries = new Vector<>();
        try {
            for (SftpClient.DirEntry e : client().readDir(dir)) {
                URI entryUri = toUri(uri.getRawAuthority(), prefix + e.getFilename());
                entries.add(new LsEntryUri(entryUri, new SftpATTRS(e.getAttributes())));
            }
        } catch (IOException e) {
            throw fail("ls " + dir, e);
        }
        return entries;
    }

    public SftpATTRS lstatUri(URI uri) throws SftpException {
        try {
            return new SftpATTRS(client().lstat(path(uri)));
        } catch (IOException e) {
            throw fail("lstat " + uri, e);
        }
    }

    // SFTP v3 sets both times at once, so the current access time is sent back unchanged.
    public void setMtimeUri(URI uri, int seconds) throws SftpException {
        String path = path(uri);
        try {
            SftpClient.Attributes now = client().stat(path);
            SftpClient.Attributes times = new SftpClient.Attributes();
            times.accessTime(now.getAccessTime());
            times.modifyTime(seconds, TimeUnit.SECONDS);
            client().setStat(path, times);
        } catch (IOException e) {
            throw fail("setMtime " + path, e);
        }
    }

    public void mkdirUri(URI uri) throws SftpException {
        try {
            client().mkdir(path(uri));
        } catch (IOException e) {
            throw fail("mkdir " + uri, e);
        }
    }

    public void rename(String oldPath, String newPath) throws SftpException {
        try {
            client().rename(oldPath, newPath);
        } catch (IOException e) {
            throw fail("rename " + oldPath, e);
        }
    }

    public InputStream getUri(URI src, SftpProgressMonitor monitor, long skip) throws SftpException {
        try {
            // The monitor is ignored here, while JSch's get reports progress to a non-null
            // monitor.
            InputStream in = client().read(path(src));
            if (skip > 0 && in.skip(skip) != skip) {
                in.close();
                throw new SftpException("cannot skip to " + skip + " in " + src);
            }
            return in;
        } catch (IOException e) {
            throw fail("get " + src, e);
        }
    }

    public void getUri(URI src, URI localDst, SftpProgressMonitor monitor) throws SftpException {
        try (InputStream in = client().read(path(src))) {
            Files.copy(in, Paths.get(localDst), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            throw fail("get " + src, e);
        }
    }

    // Creates or truncates the file. flush() returns once the server has handled every write
    // sent so far (a request answered on the same channel comes after them), so the caller
    // may change the file's attributes through another channel right after.
    public OutputStream putUri(URI dst, SftpProgressMonitor monitor, int mode, long offset)
            throws SftpException {
        SftpClient s = client();
        String path = path(dst);
        try {
            // Mode and monitor are ignored, so the file is always truncated and no progress is
            // reported, whereas JSch's put appends for its RESUME and APPEND modes and calls a
            // non-null monitor.
            SftpOutputStreamAsync out = (SftpOutputStreamAsync) s.write(path,
                    OpenMode.Write, OpenMode.Create, OpenMode.Truncate);
            out.setOffset(offset);
            return new FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    out.flush();
                    s.canonicalPath(".");
                }
            };
        } catch (IOException e) {
            throw fail("put " + dst, e);
        }
    }

    public void putUri(URI localSrc, URI dst, SftpProgressMonitor monitor) throws SftpException {
        try (OutputStream out = client().write(path(dst),
                OpenMode.Write, OpenMode.Create, OpenMode.Truncate)) {
            Files.copy(Paths.get(localSrc), out);
        } catch (IOException | RuntimeException e) {
            throw fail("put " + dst, e);
        }
    }

    public byte[] readlinkUri(URI uri) throws SftpException {
        try {
            return client().readLink(path(uri)).getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw fail("readlink " + uri, e);
        }
    }

    // MINA's symLink(link, target) sends the target first and the link second, the order
    // OpenSSH's sftp-server (and MINA's own server) expect.
    public void symlinkUri(byte[] target, URI link) throws SftpException {
        try {
            client().symLink(path(link), new String(target, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw fail("symlink " + link, e);
        }
    }

    public void rmdirUri(URI uri) throws SftpException {
        try {
            client().rmdir(path(uri));
        } catch (IOException e) {
            throw fail("rmdir " + uri, e);
        }
    }

    public void rmUri(URI uri) throws SftpException {
        try {
            client().remove(path(uri));
        } catch (IOException e) {
            throw fail("rm " + uri, e);
        }
    }

    public static class LsEntryUri {
        private final URI uri;
        private final SftpATTRS attrs;

        LsEntryUri(URI uri, SftpATTRS attrs) {
            this.uri = uri;
            this.attrs = attrs;
        }

        public URI getUri() {
            return uri;
        }

        public SftpATTRS getAttrs() {
            return attrs;
        }
    }

    private SftpClient client() throws SftpException {
        SftpClient s = sftp;
        if (s == null || !s.isOpen()) {
            throw new SftpException("sftp channel is not connected");
        }
        return s;
    }

    private static SftpException fail(String what, Exception e) {
        return new SftpException(what + ": " + e.getMessage(), e);
    }

    // The URI's raw path with its %XX escapes decoded as bytes, read as UTF-8.
    private static String path(URI uri) {
        String raw = uri.getRawPath();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < raw.length()) {
            int pct = raw.indexOf('%', i);
            if (pct < 0) {
                pct = raw.length();
            }
            bytes.writeBytes(raw.substring(i, pct).getBytes(StandardCharsets.UTF_8));
            if (pct < raw.length()) {
                // java.net.URI only accepts '%' followed by two hex digits
                bytes.write(Integer.parseInt(raw.substring(pct + 1, pct + 3), 16));
                pct += 3;
            }
            i = pct;
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    // //authority + the path, each UTF-8 byte outside A-Z a-z 0-9 and KEEP written %XX.
    private static URI toUri(String authority, String path) throws SftpException {
        StringBuilder sb = new StringBuilder("//").append(authority);
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || KEEP.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
            }
        }
        try {
            return new URI(sb.toString());
        } catch (URISyntaxException e) {
            throw new SftpException("bad URI " + sb, e);
        }
    }
}
