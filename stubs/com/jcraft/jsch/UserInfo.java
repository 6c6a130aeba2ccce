// Stand-in for JSch's UserInfo; the stand-in hands the SSH work on to Apache MINA SSHD.
package com.jcraft.jsch;

public interface UserInfo {
    String getPassphrase();

    String getPassword();

    boolean promptPassword(String message);

    boolean promptPassphrase(String message);

    boolean promptYesNo(String message);

    void showMessage(String message);
}
