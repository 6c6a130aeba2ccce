// Stand-in for JSch's UIKeyboardInteractive; the stand-in hands the SSH work on to
// Apache MINA SSHD, whose keyboard-interactive prompts are passed to this interface.
package com.jcraft.jsch;

public interface UIKeyboardInteractive {
    String[] promptKeyboardInteractive(String destination, String name, String instruction,
                                       String[] prompt, boolean[] echo);
}
