/*
 * Tests the program's remote paths and SSH terminal end to end against an Apache MINA SSHD server
 * that runs in the test JVM. One server per class accepts only tester with PASSWORD, and it serves
 * SFTP rooted at a temporary directory and an interactive /bin/sh shell. Before each test the
 * options are pointed at a fresh local directory and given an encrypted stored password.
 * remoteFiles acts through the MyPath API and checks each effect by reading the server's directory
 * directly. sshTerminal types commands into an SSHWindow and waits for their output in its
 * document.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Remote files over SFTP and the SSH terminal, against an SSH server of the test's own
// on localhost port 22 (the port FileBrowser0.getSession uses).
class RemoteTest {
    static final String USER_HOST = "tester@localhost";
    static final String PASSWORD = "s3cret pass";
    static SshServer server;
    @TempDir static Path serverRoot;
    @TempDir Path local;

    @BeforeAll
    static void startServer() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("localhost");
        server.setPort(22);
        // The host key is generated on first start and kept inside serverRoot, a static @TempDir,
        // which JUnit fills in before @BeforeAll runs.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(serverRoot.resolve("hostkey.ser")));
        server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && PASSWORD.equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // SFTP paths are rooted at serverRoot, so remote "/data" is serverRoot/data, which is why
        // the test can check remote effects with plain Files calls.
        server.setFileSystemFactory(new VirtualFileSystemFactory(serverRoot));
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i"));
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop(true);
    }

    @BeforeEach
    void setUp() {
        Gui.setUpOptions(local);
        // a stored password, as getSession reads it: no dialog opens
        FileBrowser0.options.put("Passwords", new ArrayList<>(List.of(
                USER_HOST + ':' + FileBrowser0.encrypt(USER_HOST, PASSWORD))));
    }

    @AfterEach
    void tearDown() throws Exception {
        // Disposing every frame keeps windows from one test from being found by another.
        Gui.closeAll();
    }

    static FileBrowser0.MyPath remote(String path) {
        // Builds a remote path string, e.g. remote("/data") gives "//tester@localhost/data".
        return FileBrowser0.stringToMyPath("//" + USER_HOST + path);
    }

    @Test
    void remoteFiles() throws Exception {
        Gui.write(serverRoot.resolve("data/a.txt"), "abc");
        Files.createDirectories(serverRoot.resolve("data/sub"));
        // A relative symlink, ln pointing to a.txt, so the listing must report a link instead of
        // following it.
        Files.createSymbolicLink(serverRoot.resolve("data/ln"), Path.of("a.txt"));

        FileBrowser0.MyPath data = remote("/data");
        assertTrue(data instanceof FileBrowser0.RemotePath);
        List<String> names = new ArrayList<>();
        for (FileBrowser0.TableData d : data.getChildren(false))
            names.add(d.path + " " + (d.path.isDirectory() ? "dir" : d.path.isLink() ? "link" : d.size));
        // The expected order puts the directory first, then a.txt with its 3 bytes, then the link.
        assertEquals(List.of("sub dir", "a.txt 3", "ln link"), names);
        assertEquals("a.txt", new String(data.resolve("ln").readLink()));

        FileBrowser0.MyPath w = data.resolve("w.bin");
        // A NUL byte and a newline check that binary content survives the round trip unchanged.
        byte[] bytes = "some\0bytes\n".getBytes();
        w.writeFile(bytes);
        byte[] back = new byte[(int) w.size()];
        w.readFile(back);
        assertArrayEquals(bytes, back);
        // a longer text written over it reads back whole through the same path
        w.writeFile("a longer text than before\n".getBytes());
        assertEquals("a longer text than before\n", FileBrowser0.readPath(w));
        // Writing into a directory that does not exist reports false instead of throwing.
        assertFalse(data.resolve("missing").resolve("w.bin").writeFile(bytes));

        // a local tree to the remote and back, modification times kept
        Gui.write(local.resolve("tree/sub/y.txt"), "why");
        // 1500000000000 ms is exactly 1500000000 s, which has no millisecond part, so the time
        // survives SFTP's whole-second modification times and can be compared exactly.
        Files.setLastModifiedTime(local.resolve("tree/sub/y.txt"), FileTime.fromMillis(1500000000000L));
        FileBrowser0.MyPath localTree = FileBrowser0.stringToMyPath(local.resolve("tree").toString());
        assertTrue(FileBrowser0.copyTree(localTree, data.resolve("tree"), 0, null));
        assertEquals("why", Files.readString(serverRoot.resolve("data/tree/sub/y.txt")));
        assertEquals(1500000000000L, Files.getLastModifiedTime(serverRoot.resolve("data/tree/sub/y.txt")).toMillis());
        FileBrowser0.MyPath localBack = FileBrowser0.stringToMyPath(local.resolve("back").toString());
        assertTrue(FileBrowser0.moveTree(data.resolve("tree"), localBack));
        assertEquals("why", Files.readString(local.resolve("back/sub/y.txt")));
        assertEquals(1500000000000L, Files.getLastModifiedTime(local.resolve("back/sub/y.txt")).toMillis());
        // moveTree removes the source after copying, so the remote tree is gone.
        assertFalse(Files.exists(serverRoot.resolve("data/tree")));

        assertTrue(data.resolve("made").makeDirectory());
        assertTrue(Files.isDirectory(serverRoot.resolve("data/made")));
        assertTrue(data.resolve("a.txt").renameFile("b.txt"));
        assertEquals("abc", Files.readString(serverRoot.resolve("data/b.txt")));
        // The space in "sp ace" is written %20 in the remote URI, so the rename below checks that
        // the encoded path is decoded to the real name.
        Gui.write(serverRoot.resolve("data/sp ace/c.txt"), "c");
        assertTrue(remote("/data/sp ace/c.txt").renameFile("d.txt"));
        assertEquals("c", Files.readString(serverRoot.resolve("data/sp ace/d.txt")));
        // Removes data recursively, including its subdirectories, the link and the renamed files.
        assertTrue(FileBrowser0.deleteTree(data, null));
        assertFalse(Files.exists(serverRoot.resolve("data")));
    }

    @Test
    void sshTerminal() throws Exception {
        FileBrowser0.SSHWindow ssh = Gui.edt(() -> new FileBrowser0.SSHWindow(USER_HOST));
        // h""i prints "hi" while the pty echo of the typed line keeps the quotes, so waiting for
        // "hi\n" matches only the command's output.
        ssh.outputStream.write("echo h\"\"i\n".getBytes());
        ssh.outputStream.flush();
        Gui.waitFor(() -> ssh.doc.getText(0, ssh.doc.getLength()).contains("hi\n"));

        // a title sequence sets the title and keeps the output after it whole
        ssh.outputStream.write("printf '\\033]0;my title\\007'; echo o\"\"k\n".getBytes());
        ssh.outputStream.flush();
        Gui.waitFor(() -> ssh.doc.getText(0, ssh.doc.getLength()).contains("ok\n"));
        // The title is read on the dispatch thread, like the document above.
        assertEquals("my title", Gui.edt(() -> ssh.getTitle()));
    }
}
