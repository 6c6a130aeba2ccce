// Stand-in for JSch's ChannelShell; it hands the work on to a shell channel of Apache MINA SSHD
// with a vt100 pty, the shell's stderr merged into its output.
package com.jcraft.jsch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChannelShell extends Channel {
    private volatile org.apache.sshd.client.channel.ChannelShell shell;

    ChannelShell(Session session) {
        super(session);
    }

    @Override
    public void connect(int timeout) throws JSchException {
        try {
            org.apache.sshd.client.channel.ChannelShell s = session.mina().createShellChannel();
            s.setPtyType("vt100");
            s.setRedirectErrorStream(true);
            if (timeout > 0) {
                s.open().verify(timeout);
            } else {
                s.open().verify();
            }
            shell = s;
        } catch (IOException e) {
            throw new JSchException("Cannot open shell channel: " + e.getMessage(), e);
        }
    }

    @Override
    public void disconnect() {
        org.apache.sshd.client.channel.ChannelShell s = shell;
        shell = null;
        if (s != null) {
            s.close(false);
        }
    }

    // What the shell writes.
    public InputStream getInputStream() throws IOException {
        return open().getInvertedOut();
    }

    // What goes to the shell.
    public OutputStream getOutputStream() throws IOException {
        return open().getInvertedIn();
    }

    /**
     * The streams can only be taken after connect here, while JSch lets them be taken before
     * connecting.
     */
    private org.apache.sshd.client.channel.ChannelShell open() throws IOException {
        org.apache.sshd.client.channel.ChannelShell s = shell;
        if (s == null) {
            throw new IOException("shell channel is not connected");
        }
        return s;
    }
}
