// Stand-in for JSch's SftpException; the stand-in hands the SFTP work on to Apache MINA SSHD.
package com.jcraft.jsch;

/**
 * This class has no id field, while JSch's SftpException carries the SFTP status code in id.
 */
public class SftpException extends Exception {
    private static final long serialVersionUID = 1L;

    public SftpException(String message) {
        super(message);
    }

    public SftpException(String message, Throwable cause) {
        super(message, cause);
    }
}
