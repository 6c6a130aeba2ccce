// Stand-in for JSch's SftpProgressMonitor; the stand-in hands the SFTP work on to
// Apache MINA SSHD. The program always passes null, so nothing is reported.
package com.jcraft.jsch;

/**
 * JSch's version declares init, count and end; this one declares no methods.
 */
public interface SftpProgressMonitor {
}
