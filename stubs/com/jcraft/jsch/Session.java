// Stand-in for JSch's Session; it hands the SSH work on to Apache MINA SSHD.
// The server's host key is accepted as offered: it is not checked against known_hosts.
package com.jcraft.jsch;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;

public class Session {
    private static SshClient client;

    private final String user;
    private final String host;
    private final int port;
    private String password;
    private UserInfo userInfo;
    private volatile ClientSession mina;

    Session(String user, String host, int port) {
        this.user = user;
        this.host = host;
        this.port = port;
    }

    // One client for all sessions, started on first use.
    private static synchronized SshClient client() {
        if (client == null) {
            client = SshClient.setUpDefaultClient();
            client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
            client.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY);
            client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
            client.start();
        }
        return client;
    }

    /**
     * Settings are dropped here, unlike JSch, which stores them and honours keys such as
     * StrictHostKeyChecking.
     */
    public void setConfig(String key, String value) {
        // Kept for the callers; MINA SSHD needs none of JSch's settings.
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    // Tries the password given to setPassword, then asks the UserInfo (up to three times).
    // Each try uses a fresh MINA session: MINA's auth() ends once every method has failed.
    public void connect(int timeout) throws JSchException {
        if (isConnected()) {
            throw new JSchException("session is already connected");
        }
        Exception failure = null;
        if (password != null && (failure = login(password, timeout)) == null) {
            return;
        }
        for (int i = 0; userInfo != null && i < 3; i++) {
            if (!userInfo.promptPassword("Password for " + user + "@" + host)) {
                throw new JSchException("Auth cancel for " + user + "@" + host);
            }
            if ((failure = login(userInfo.getPassword(), timeout)) == null) {
                return;
            }
        }
        throw new JSchException("Auth fail for " + user + "@" + host, failure);
    }

    // Opens a MINA session and authenticates; gives the failure, or null on success.
    private Exception login(String pass, int timeout) throws JSchException {
        long millis = timeout > 0 ? timeout : Long.MAX_VALUE / 2;
        ClientSession s;
        try {
            s = client().connect(user, host, port).verify(millis).getSession();
        } catch (IOException | RuntimeException e) {
            throw new JSchException("Cannot connect to " + host + ":" + port + ": " + e.getMessage(), e);
        }
        AtomicBoolean cancelled = new AtomicBoolean();
        try {
            if (pass != null) {
                s.addPasswordIdentity(pass);
            }
            if (userInfo instanceof UIKeyboardInteractive) {
                s.setUserInteraction(keyboardInteractive((UIKeyboardInteractive) userInfo, cancelled));
            }
            s.auth().verify(millis);
            mina = s;
            return null;
        } catch (IOException | RuntimeException e) {
            s.close(true);
            if (cancelled.get()) {
                throw new JSchException("Auth cancel for " + user + "@" + host, e);
            }
            return e;
        }
    }

    // Hands the server's keyboard-interactive prompts to the UI. A lone password prompt is not
    // shown: MINA answers it with the password, and a second one means that password was wrong.
    private UserInteraction keyboardInteractive(UIKeyboardInteractive ui, AtomicBoolean cancelled) {
        String destination = user + "@" + host;
        return new UserInteraction() {
            @Override
            public boolean isInteractionAllowed(ClientSession session) {
                return !cancelled.get();
            }

            @Override
            public String[] interactive(ClientSession session, String name, String instruction,
                                        String lang, String[] prompt, boolean[] echo) {
                if (prompt.length == 1 && !echo[0]
                        && prompt[0].toLowerCase(Locale.ROOT).contains("password")) {
                    return null;
                }
                String[] answers = ui.promptKeyboardInteractive(destination, name, instruction, prompt, echo);
                cancelled.set(answers == null);
                return answers;
            }

            @Override
            public String getUpdatedPassword(ClientSession session, String prompt, String lang) {
                return null;
            }
        };
    }

    public boolean isConnected() {
        ClientSession s = mina;
        return s != null && s.isOpen() && s.isAuthenticated();
    }

    public Channel openChannel(String type) throws JSchException {
        if (!isConnected()) {
            throw new JSchException("session is down");
        }
        if ("sftp".equals(type)) {
            return new ChannelSftp(this);
        }
        if ("shell".equals(type)) {
            return new ChannelShell(this);
        }
        // Only sftp and shell are known here; JSch also opens exec and other channel types.
        throw new JSchException("unknown channel type " + type);
    }

    public void disconnect() {
        ClientSession s = mina;
        mina = null;
        if (s != null) {
            s.close(false);
        }
    }

    public String getUserName() {
        return user;
    }

    public String getHost() {
        return host;
    }

    ClientSession mina() throws JSchException {
        ClientSession s = mina;
        if (s == null || !s.isOpen()) {
            throw new JSchException("session is down");
        }
        return s;
    }
}
