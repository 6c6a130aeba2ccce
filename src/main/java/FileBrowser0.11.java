import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

@SuppressWarnings("unused")
class FileBrowser0 {
    static int windowCount = 0;

    static Toolkit toolkit = Toolkit.getDefaultToolkit();
    static Clipboard clipboard = toolkit.getSystemSelection();
    static TreeMap<String,Session> sessions = new TreeMap<String,Session>();

    static class SSHWindow extends JFrame {
        final Color colors[] = {Color.black,
                                Color.red,
                                Color.green,
                                Color.yellow,
                                Color.blue,
                                Color.magenta,
                                Color.cyan,
                                Color.white,
        };
        Session session = null;
        ChannelShell channel = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        ChannelShell channelShell;
        JTextPane text = new JTextPane();
        StyledDocument doc = text.getStyledDocument();
        int charWidth, charHeight, cursorLocation = 0;
        Style style = text.addStyle("", null);
        JScrollPane scroll = new JScrollPane(text);
        String title;
        boolean dragging = false;

        SSHWindow(String userHost) {
            super(userHost);

            text.addMouseListener(new MouseListener() {
                public void mouseEntered(MouseEvent e) {}
                public void mouseExited(MouseEvent e) {}
                public void mousePressed(MouseEvent e) {
                    e.consume();
                    switch(e.getButton()) {
                    case MouseEvent.BUTTON1:
                        Point p = e.getPoint();
                        int i = text.viewToModel(p);
                        text.setCaretPosition(i);
                        dragging = true;
                        break;
                    case MouseEvent.BUTTON2:
                        try {
                            // this should be tried first
                            String s = (String) clipboard.getData(DataFlavor.stringFlavor);
                            outputStream.write(s.getBytes("UTF-8"));
                            outputStream.flush();
                        } catch(IOException ex) {
                            ex.printStackTrace();
                        } catch(UnsupportedFlavorException ex) {
                            try {
                                String s = (String) toolkit.getSystemClipboard().getData(DataFlavor.stringFlavor);
                                outputStream.write(s.getBytes("UTF-8"));
                                outputStream.flush();
                            } catch(UnsupportedFlavorException|IOException exx) {
                                System.err.println(exx);
                                exx.printStackTrace();
                            }
                        }
                        break;
                    case MouseEvent.BUTTON3:
                        String user = session.getUserName();
                        String host = session.getHost();
                        String userHost = user + '@' + host;
                        makeBrowser(stringToMyPath("//" + userHost));
                        break;
                    default:
                        System.out.println(e.getButton());
                    }
                }
                public void mouseReleased(MouseEvent e) {
                    e.consume();
                    dragging = false;
                    switch(e.getButton()) {
                    case MouseEvent.BUTTON1:
                        Point p = e.getPoint();
                        int i = text.viewToModel(p);
                        text.moveCaretPosition(i);
                        break;
                    default:
                    }
                }
                public void mouseClicked(MouseEvent e) {
                    e.consume();
                }
            });

            text.addMouseMotionListener(new MouseMotionListener() {
                public void mouseMoved(MouseEvent e) {
                    e.consume();
                }
                public void mouseDragged(MouseEvent e) {
                    e.consume();
                    if(dragging) {
                        Point p = e.getPoint();
                        int i = text.viewToModel(p);
                        text.moveCaretPosition(i);
                    }
                }
            });

            text.setCaret(new DefaultCaret() {
                    static final long serialVersionUID = 42;
                    {
                        setBlinkRate(500);
                    }
                });
            userHost = userHost.intern();
            title = userHost;
            title = title;
            StyleConstants.setFontFamily(style, "Monospaced");
            final int fontSize = 15;
            StyleConstants.setFontSize(style, fontSize);
            FontRenderContext frc = new FontRenderContext(null, false, false);
            Font font = new Font("Monospaced", Font.PLAIN, fontSize);
            TextLayout layout = new TextLayout("n", font, frc);
            float ascent = layout.getAscent();
            float descent = layout.getDescent();
            float leading = layout.getLeading();
            charWidth = (int) layout.getAdvance();
            charHeight = (int) Math.ceil(ascent) + (int) Math.ceil(descent) + (int) Math.ceil(leading);
            System.out.println(charWidth + " x " + charHeight);

            try {
                session = getSession(userHost);
                channel = (ChannelShell) session.openChannel("shell");
            } catch(SftpOpenFailedException e) {
                e.printStackTrace();
                throw new Error("SftpOpenFailedException");
            } catch(JSchException e) {
                e.printStackTrace();
                throw new Error("JSchException");
            }
            setSession(channel);

            enableInputMethods(false);
            text.setPreferredSize(new Dimension(800, 448));
            getContentPane().add(scroll);
            addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        if(channelShell != null) {
                            channelShell.disconnect();
                        }

                        if(--windowCount == 0) {
                            for(Map.Entry<String,Session> pair : sessions.entrySet()) {
                                pair.getValue().disconnect();
                            }
                            writeOptions();
                        }

                        dispose();
                    }
                });
            getContentPane().addComponentListener(new ComponentAdapter() {
                    public void componentResized(ComponentEvent e) {
                    }
                });

            ++windowCount;
        }

        void setSession(ChannelShell c) {
            channelShell = c;
            try {
                channel.connect(3000);
                inputStream = c.getInputStream();
                outputStream = c.getOutputStream();
            } catch(JSchException e) {
                System.err.println("Channel failed to open");
            } catch(IOException e) {
                e.printStackTrace();
            }

            new Thread("SSH main loop") {
                Color defaultForeground = text.getForeground();
                Color defaultBackground = text.getBackground();
                Color currentForeground = defaultForeground;
                Color currentBackground = defaultBackground;

                void setReverseVideo() {
                    int current = currentForeground.getRGB();
                    StyleConstants.setForeground(style, new Color(current ^ 0xFFFFFF));
                    current = currentBackground.getRGB();
                    StyleConstants.setBackground(style, new Color(current ^ 0xFFFFFF));
                }

                void resetReverseVideo() {
                    int current = currentForeground.getRGB();
                    StyleConstants.setForeground(style, new Color(current));
                    current = currentBackground.getRGB();
                    StyleConstants.setBackground(style, new Color(current));
                }

                byte buffer[] = new byte[4096];
                int start, end, index;
                byte b;
                ArrayList<Integer> params = new ArrayList<Integer>();

                // called when index == end
                void read() throws IOException {
                    normalizeBuffer(index);
                    if(end * 2 > buffer.length) {
                        for(int i = start; i < end; ++i) {
                            buffer[i - start] = buffer[start];
                        }
                        end -= start;
                        index -= start;
                        start = 0;
                    }
                    if(inputStream == null) {
                        throw new IOException("can't get channel");
                    }
                    int nBytes = inputStream.read(buffer, end, buffer.length - end);
                    if(nBytes <= 0) {
                        throw new IOException("EOF or something wrong");
                    }
                    end += nBytes;
                }

                void setDefaults() {
                    StyleConstants.setForeground(style, defaultForeground);
                    currentForeground = defaultForeground;
                    StyleConstants.setBackground(style, defaultBackground);
                    currentBackground = defaultBackground;
                    StyleConstants.setBold(style, false);
                }

                void normalizeBuffer(int index) {
                    if(start != index) {
                        try {
                            String s = new String(buffer, start, index - start, "UTF-8");
                            try {
                                if(cursorLocation + s.length() < doc.getLength()) {
                                    doc.remove(cursorLocation, s.length());
                                } else {
                                    doc.remove(cursorLocation, doc.getLength() - cursorLocation);
                                }
                                doc.insertString(cursorLocation, s, style);
                                cursorLocation += s.length();
                            } catch(BadLocationException e) {
                                e.printStackTrace();
                            }
                            SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        text.setCaretPosition(cursorLocation);
                                    }
                                });
                            start = index;
                        } catch(InterruptedException | InvocationTargetException |
                                UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }

                byte getByte() throws IOException {
                    if(index >= end) {
                        read();
                    }
                    return b = buffer[index++];
                }

                int getInt() throws IOException {
                    int n = 0;
                    while(b >= '0' && b <= '9') {
                        n = 10 * n + b - '0';
                        getByte();
                    }
                    return n;
                }

                // ends in ST (BEL)
                String getString() throws IOException {
                    byte[] bytes = new byte[256];
                    int i = 0;
                    while(i < bytes.length && b >= ' ') {
                        bytes[i++] = b;
                        getByte();
                    }
                    if(b != 0x07) {
                        System.err.println("bad string terminator: " + b);
                    }
                    String s = new String(bytes, 0, i, "UTF-8");
                    return s;
                }

                void printText(String label) {
                    try {
                        System.out.println("printing text at: " + label);
                        String s = doc.getText(0, doc.getLength());
                        s = s.replace('\n', 'N');
                        s = s.replace('\r', 'R');
                        System.out.println("====|====|====|====|====|====|====|====|");
                        System.out.println(s.substring(0, cursorLocation) + '@' + s.substring(cursorLocation));
                        System.out.println("====|====|====|====|====|====|====|====|");
                    } catch(BadLocationException e) {
                        e.printStackTrace();
                    }
                }

                public void run() {
                    setDefaults();
                    try {
                        while(true) {
                            // process input stream
                            getByte();
                            switch(b) {
                            case 0x07: // BEL
                                normalizeBuffer(index - 1);
                                start = index;
                                break;
                            case 0x08: // BS
                                normalizeBuffer(index - 1);
                                start = index;
                                --cursorLocation;
                                text.setCaretPosition(cursorLocation);
                                break;
                            case 0x0A: // NL
                                cursorLocation = doc.getLength();
                                break;
                            case 0x0D: // CR
                                normalizeBuffer(index - 1);
                                start = index;
                                try {
                                    int length = doc.getLength();
                                    String s = doc.getText(0, length);
                                    int begin = s.lastIndexOf('\n');
                                    cursorLocation = begin + 1;
                                } catch(BadLocationException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 0x0F: // SI
                                normalizeBuffer(index - 1);
                                start = index;
                                break;
                            case 0x1B: // ESC
                                normalizeBuffer(index - 1);
                                getByte(); // byte after ESC

                                switch(b) {
                                case '[':
                                    params.clear();
                                    do {
                                        getByte();
                                        params.add(getInt());
                                    } while(b == ';');

                                    switch(b) {
                                    case '?': {
                                        getByte();
                                        int n = getInt();
                                        System.out.println("skipping ESC-[?" + n + ((char) (b + 0x00)));
                                        start = index;
                                        break;
                                    }
                                    case 'A':
                                        System.out.println("skipping ESC-[" + params + 'A');
                                        start = index;
                                        break;
                                    case 'B':
                                        System.out.println("skipping ESC-[" + params + 'B');
                                        start = index;
                                        break;
                                    case 'C': // move cursor right
                                        ++cursorLocation;
                                        text.setCaretPosition(cursorLocation);
                                        start = index;
                                        break;
                                    case 'D': // move cursor left
                                        --cursorLocation;
                                        text.setCaretPosition(cursorLocation);
                                        start = index;
                                        break;
                                    case 'H':
                                        System.out.println("skipping ESC-[" + params + 'H');
                                        start = index;
                                        break;
                                    case 'J':
                                        System.out.println("skipping ESC-[" + params + 'J');
                                        start = index;
                                        break;
                                    case 'K': // ESC-[K
                                        if(params.size() != 1) {
                                            System.err.println("case K long params");
                                        }
                                        int n = params.get(0);
                                        switch(n) {
                                        case 0:
                                            int end = doc.getLength();
                                            int pos = cursorLocation;
                                            try {
                                                doc.remove(pos, end - pos);
                                            } catch(BadLocationException e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        default:
                                            System.err.println("Unknown escape sequence: ESC [" +
                                                               params + " K");
                                        }
                                        start = index;
                                        break;
                                        // set graphics mode
                                    case 'm':
                                        for(int i = 0; i < params.size(); ++i) {
                                            n = params.get(i);
                                            switch(n) {
                                            case 0:
                                                setDefaults();
                                                start = index;
                                                break;
                                            case 1:
                                                StyleConstants.setBold(style, true);
                                                break;
                                            case 7:
                                                setReverseVideo();
                                                break;
                                            case 30: case 31: case 32: case 33:
                                            case 34: case 35: case 36: case 37:
                                                StyleConstants.setForeground(style, colors[n % 10]);
                                                break;
                                            case 40: case 41: case 42: case 43:
                                            case 44: case 45: case 46: case 47:
                                                StyleConstants.setBackground(style, colors[n % 10]);
                                                break;
                                            default:
                                                System.err.println("Unknown escape sequence: " +
                                                                   "ESC [" + params + " m");
                                            }
                                        }
                                        break;
                                    default:
                                        System.err.println("Unknown escape sequence: [" +
                                                           params + ((char) (b + 0x00)));
                                    }
                                    start = index;
                                    break;
                                case '=':
                                    System.out.println("skipping ESC-[" + params + '=');
                                    start = index;
                                    break;
                                case '>':
                                    System.out.println("skipping ESC-[" + params + '>');
                                    start = index;
                                    break;
                                case ']':
                                    getByte();
                                    int n1 = getInt();
                                    if(b != ';') {
                                        System.err.println("Format Error");
                                    }
                                    getByte();

                                    switch(n1) {
                                    case 0:
                                    case 2: {
                                        final String s = getString();
                                        getByte(); // skip ST (0x07)
                                        try {
                                            SwingUtilities.invokeAndWait(new Runnable() {
                                                    public void run() {
                                                        SSHWindow.this.setTitle(s);
                                                    }
                                                });
                                        } catch(InterruptedException|InvocationTargetException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                    default: {
                                        String s = getString();
                                        System.err.println("Unknown escape sequence: ESC ] " + s);
                                    }
                                    }
                                    start = index;
                                    break;
                                default:
                                    System.err.println("Unknown escape sequence: ESC " +
                                                       ((char) (b + 0x00)));
                                }
                                break;
                            default:
                            }
                        }
                    } catch(IOException e) {
                        // report that connection has been terminated
                        SSHWindow.this.setTitle(SSHWindow.this.title + " ***Disconnected***");
                        channel.disconnect();
                    }
                }
            }.start();

            text.addKeyListener(new KeyListener() {
                    public void keyTyped(KeyEvent e) {
                        char c = e.getKeyChar();
                        try {
                            if(outputStream == null) {
                                throw new IOException();
                            }

                            if(c == 127) {
                                outputStream.write(4);
                                outputStream.flush();
                            } else {
                                outputStream.write(c);
                                outputStream.flush();
                            }
                        } catch(IOException ex) {
                            SSHWindow.this.setTitle(SSHWindow.this.title + " ***Disconnected***");
                            channel.disconnect();
                        }
                        e.consume();
                    }
                    public void keyPressed(KeyEvent e) {
                        int code= e.getKeyCode();
                        try {
                            if(outputStream == null) {
                                throw new IOException();
                            }
                            switch(code) {
                            case KeyEvent.VK_LEFT:
                                outputStream.write(0x1B);
                                outputStream.write('[');
                                outputStream.write('D');
                                outputStream.flush();
                                break;
                            case KeyEvent.VK_RIGHT:
                                outputStream.write(0x1B);
                                outputStream.write('[');
                                outputStream.write('C');
                                outputStream.flush();
                                break;
                            case KeyEvent.VK_UP:
                                outputStream.write(0x1B);
                                outputStream.write('[');
                                outputStream.write('A');
                                outputStream.flush();
                                break;
                            case KeyEvent.VK_DOWN:
                                outputStream.write(0x1B);
                                outputStream.write('[');
                                outputStream.write('B');
                                outputStream.flush();
                                break;
                            default:
                            }
                        } catch(IOException ex) {
                            SSHWindow.this.setTitle(SSHWindow.this.title + " ***Disconnected***");
                            channel.disconnect();
                        }
                        e.consume();
                    }
                    public void keyReleased(KeyEvent e) {
                        e.consume();
                    }
                });
        }
    }

    static class SftpOpenFailedException extends Exception {
        static final long serialVersionUID = 42L;

        SftpOpenFailedException() {}
        SftpOpenFailedException(String message) { super(message); }
    }

    public static void main(String args[]) {
        if(args.length == 3 && args[0].equals("-diff")) {
            MyPath leftPath = stringToMyPath(args[1]);
            MyPath rightPath = stringToMyPath(args[2]);
            diff(leftPath, rightPath);
        } else if(args.length >= 2 && args[0].equals("-ssh")) {
            for(int i = 1; i < args.length; ++i) {
                final String userHost = args[i];
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SSHWindow ssh = new SSHWindow(userHost);
                            ssh.setLocationByPlatform(true);
                            ssh.pack();
                            ssh.setVisible(true);
                        }
                    });
            }
        } else if(args.length == 2) {
            MyPath leftPath = stringToMyPath(args[0]);
            MyPath rightPath = stringToMyPath(args[1]);
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        PathCompare pathCompare = (new FileBrowser0()).new PathCompare("Comparing", leftPath, rightPath);
                        pathCompare.setLocationByPlatform(true);
                        pathCompare.pack();
                        pathCompare.setVisible(true);
                    }
                });
        } else if(args.length == 0) {
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JFrame frame = (new FileBrowser0()).new Browser();
                        frame.setLocationByPlatform(true);
                        frame.pack();
                        frame.setVisible(true);
                    }
                });
        } else {
            for(String s : args) {
                makeBrowser(stringToMyPath(s));
            }
        }
    }
}
