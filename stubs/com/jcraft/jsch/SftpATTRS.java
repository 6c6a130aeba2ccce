// Stand-in for JSch's SftpATTRS; the stand-in hands the SFTP work on to Apache MINA SSHD
// and wraps the attributes of MINA's SftpClient.
package com.jcraft.jsch;

import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;
import org.apache.sshd.sftp.client.SftpClient;

public class SftpATTRS {
    private final SftpClient.Attributes attrs;

    SftpATTRS(SftpClient.Attributes attrs) {
        this.attrs = attrs;
    }

    public boolean isDir() {
        return attrs.isDirectory();
    }

    public boolean isReg() {
        return attrs.isRegularFile();
    }

    public boolean isLink() {
        return attrs.isSymbolicLink();
    }

    public long getSize() {
        return attrs.getSize();
    }

    public int getMTime() {
        FileTime time = attrs.getModifyTime();
        return time == null ? 0 : (int) time.to(TimeUnit.SECONDS);
    }
}
