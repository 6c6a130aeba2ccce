// Stand-in for JSch's JSch class; the stand-in hands the SSH work on to Apache MINA SSHD.
package com.jcraft.jsch;

public class JSch {
    public JSch() {
    }

    public Session getSession(String user, String host, int port) throws JSchException {
        if (user == null || host == null) {
            throw new JSchException("user and host are required");
        }
        return new Session(user, host, port);
    }
}
