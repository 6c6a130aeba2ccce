// Stand-in for JSch's Channel; the stand-in hands the SSH work on to Apache MINA SSHD.
package com.jcraft.jsch;

public abstract class Channel {
    final Session session;

    Channel(Session session) {
        this.session = session;
    }

    public abstract void connect(int timeout) throws JSchException;

    public abstract void disconnect();
}
