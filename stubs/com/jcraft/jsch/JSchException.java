// Stand-in for JSch's JSchException; the stand-in hands the SSH work on to Apache MINA SSHD.
package com.jcraft.jsch;

public class JSchException extends Exception {
    private static final long serialVersionUID = 1L;

    public JSchException(String message) {
        super(message);
    }

    public JSchException(String message, Throwable cause) {
        super(message, cause);
    }
}
