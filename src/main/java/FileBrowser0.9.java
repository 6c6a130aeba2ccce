import java.awt.Color;
import java.awt.Graphics;
import javax.swing.JLabel;

class FileBrowser0
{
  static final Color RED;
  static final Color MAGENTA;
  static final Color GREEN;
  static final Color BROWN;
  static final Color CYAN;
  static final Color ORANGE;

  enum Direction
  {
    leftOverwriteNewer
    {
        Direction targetDefault() {
            return rightOverwriteOlder;
        }

        Direction targetLeft() {
            return leftOverwriteNewer;
        }

        Direction targetRight() {
            return rightOverwriteOlder;
        }

        Direction nextDirection() {
            return rightOverwriteOlder;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(MAGENTA);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return left.copyFileFrom(right);
        }

        boolean doTime(MyPath left, MyPath right, JLabel jlError) {
            long mtime = right.getMTime();
            if (mtime == 0) {
                return false;
            }
            return left.setMTime(mtime);
        }
    },

    leftOverwriteOlder
    {
        Direction targetDefault() {
            return leftOverwriteOlder;
        }

        Direction targetLeft() {
            return leftOverwriteOlder;
        }

        Direction targetRight() {
            return rightOverwriteNewer;
        }

        Direction nextDirection() {
            return rightOverwriteNewer;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(RED);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return true; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return left.copyFileFrom(right);
        }

        boolean doTime(MyPath left, MyPath right, JLabel jlError) {
            long mtime = right.getMTime();
            if (mtime == 0) {
                return false;
            }
            return left.setMTime(mtime);
        }
    },

    // target file does not exist, so copy missing file leftwards
    leftCreateFile
    {
        Direction targetDefault() {
            return leftCreateFile;
        }

        Direction targetLeft() {
            return leftCreateFile;
        }

        Direction targetRight() {
            return rightDeleteFile;
        }

        Direction nextDirection() {
            return rightDeleteFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(GREEN);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return true; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return left.copyFileFrom(right);
        }
    },

    // target directory does not exist, so copy missing directory leftwards
    leftCreateDirectory
    {
        Direction targetDefault() {
            return leftCreateDirectory;
        }

        Direction targetLeft() {
            return leftCreateDirectory;
        }

        Direction targetRight() {
            return rightDeleteDirectory;
        }

        Direction nextDirection() {
            return rightDeleteDirectory;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(GREEN);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - q, x - q, x - 3*q, x - q,
                                      x - q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y - q, y - 2*q, y, y + 2*q,
                                      y + q, y + 2*q, y + q, y + q },
                          11);
        }

        boolean defaultCheck() { return true; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(right, left, 0, jlError);
        }
    },

    // target directory does not exist, so delete extra source directory
    leftDeleteDirectory
    {
        Direction targetDefault() {
            return rightCreateDirectory;
        }

        Direction targetLeft() {
            return leftDeleteDirectory;
        }

        Direction targetRight() {
            return rightCreateDirectory;
        }

        Direction nextDirection() {
            return rightCreateDirectory;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(RED);
            g.fillPolygon(new int[] { x + 3*q, x + 2*q, x + q, x, x - q, x - 2*q, x - 3*q,
                                      x - 4*q, x - 3*q, x - 4*q, x - 3*q, x - 2*q, x - q, x, x + q,
                                      x + 2*q, x + 3*q },
                          new int[] { y + q, y + q, y + 2*q, y + q, y + 2*q, y + q, y + 2*q,
                                      y + q, y, y - q, y - 2*q, y - q, y - 2*q, y - q, y - 2*q,
                                      y - q, y - q },
                          17);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return deleteTree(left, jlError);
        }
    },

    // target file does not exist, so delete extra source file
    leftDeleteFile
    {
        Direction targetDefault() {
            return rightCreateFile;
        }

        Direction targetLeft() {
            return leftDeleteFile;
        }

        Direction targetRight() {
            return rightCreateFile;
        }

        Direction nextDirection() {
            return rightCreateFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(RED);
            g.fillPolygon(new int[] { x + 3*q, x + 2*q, x + q, x, x - q, x - 2*q, x - q,
                                      x - 2*q, x - q, x, x + q, x + 2*q, x + 3*q },
                          new int[] { y + q, y + q, y + 2*q, y + q, y + 2*q, y + q, y,
                                      y - q, y - 2*q, y - q, y - 2*q, y - q, y - q },
                          13);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return deleteTree(left, jlError);
        }
    },

    rightDirectoryOverwriteLeftFile
    {
        Direction targetDefault() {
            return rightDirectoryOverwriteLeftFile;
        }

        Direction targetLeft() {
            return rightDirectoryOverwriteLeftFile;
        }

        Direction targetRight() {
            return leftFileOverwriteRightDirectory;
        }

        Direction nextDirection() {
            return leftFileOverwriteRightDirectory;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(BROWN);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                      new int[] { y - 2*q, y - q, y - 2*q, y, y + 2*q, y + q, y + 2*q },
                      7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(right, left,
                            2,
                            null);
        }
    },

    rightFileOverwriteLeftDirectory
    {
        Direction targetDefault() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction targetLeft() {
            return rightFileOverwriteLeftDirectory;
        }

        Direction targetRight() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction nextDirection() {
            return leftDirectoryOverwriteRightFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(BROWN);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                      new int[] { y, y - q, y - 2*q, y, y + 2*q, y + q, y },
                      7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(right, left,
                            4,
                            null);
        }
    },

    // target not symbolic link, so create it
    leftCreateLink
    {
        Direction targetDefault() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction targetLeft() {
            return rightFileOverwriteLeftDirectory;
        }

        Direction targetRight() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction nextDirection() {
            return leftDirectoryOverwriteRightFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(CYAN);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            byte[] linkName = right.readLink();
            if (linkName == null) {
                return false;
            }
            return left.makeLinkTo(linkName);
        }
    },

    leftDeleteLink
    {
        Direction targetDefault() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction targetLeft() {
            return rightFileOverwriteLeftDirectory;
        }

        Direction targetRight() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction nextDirection() {
            return leftDirectoryOverwriteRightFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(ORANGE);
            g.fillPolygon(new int[] { x + 3*q, x + 2*q, x + q, x, x - q, x - 2*q, x - q,
                                      x - 2*q, x - q, x, x + q, x + 2*q, x + 3*q },
                          new int[] { y + q, y + q, y + 2*q, y + q, y + 2*q, y + q, y,
                                      y - q, y - 2*q, y - q, y - 2*q, y - q, y - q },
                          13);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(right, left,
                            4,
                            null);
        }
    },

    // target link is wrong, so replace it
    rightLinkOverwriteLeft
    {
        Direction targetDefault() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction targetLeft() {
            return rightFileOverwriteLeftDirectory;
        }

        Direction targetRight() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction nextDirection() {
            return leftDirectoryOverwriteRightFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(ORANGE);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - 2*q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(right, left,
                            4,
                            null);
        }
    },

    rightOverwriteLeftLink
    {
        Direction targetDefault() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction targetLeft() {
            return rightFileOverwriteLeftDirectory;
        }

        Direction targetRight() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction nextDirection() {
            return leftDirectoryOverwriteRightFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(ORANGE);
            g.fillPolygon(new int[] { x + 2*q, x, x, x - q, x - q, x - 3*q, x - q,
                                      x - q, x, x, x + 2*q },
                          new int[] { y - q, y - q, y - 2*q, y - q, y - 2*q, y, y + 2*q,
                                      y + q, y + 2*q, y + q, y + q },
                          11);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(right, left,
                            4,
                            null);
        }
    },

    // source older than target, overwrite it
    rightOverwriteNewer
    {
        Direction targetDefault() {
            return leftOverwriteOlder;
        }

        Direction targetLeft() {
            return leftOverwriteOlder;
        }

        Direction targetRight() {
            return rightOverwriteNewer;
        }

        Direction nextDirection() {
            return leftOverwriteOlder;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(MAGENTA);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return right.copyFileFrom(left);
        }

        boolean doTime(MyPath left, MyPath right, JLabel jlError) {
            long mtime = left.getMTime();
            if (mtime == 0) {
                return false;
            }
            return right.setMTime(mtime);
        }
    },

    // source file more recent than target, normally overwrite default
    rightOverwriteOlder
    {
        Direction targetDefault() {
            return rightOverwriteOlder;
        }

        Direction targetLeft() {
            return leftOverwriteNewer;
        }

        Direction targetRight() {
            return rightOverwriteOlder;
        }

        Direction nextDirection() {
            return leftOverwriteNewer;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(RED);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return true; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return right.copyFileFrom(left);
        }

        boolean doTime(MyPath left, MyPath right, JLabel jlError) {
            long mtime = left.getMTime();
            if (mtime == 0) {
                return false;
            }
            return right.setMTime(mtime);
        }
    },

    rightCreateFile
    {
        Direction targetDefault() {
            return rightCreateFile;
        }

        Direction targetLeft() {
            return leftDeleteFile;
        }

        Direction targetRight() {
            return rightCreateFile;
        }

        Direction nextDirection() {
            return leftDeleteFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(GREEN);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return true; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return right.copyFileFrom(left);
        }
    },

    rightCreateDirectory
    {
        Direction targetDefault() {
            return rightCreateDirectory;
        }

        Direction targetLeft() {
            return leftDeleteDirectory;
        }

        Direction targetRight() {
            return rightCreateDirectory;
        }

        Direction nextDirection() {
            return leftDeleteDirectory;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(GREEN);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + q, x + q, x + 3*q, x + q,
                                      x + q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y - q, y - 2*q, y, y + 2*q,
                                      y + q, y + 2*q, y + q, y + q },
                          11);
        }

        boolean defaultCheck() { return true; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(left, right, 0, jlError);
        }
    },

    rightDeleteDirectory
    {
        Direction targetDefault() {
            return leftCreateDirectory;
        }

        Direction targetLeft() {
            return leftCreateDirectory;
        }

        Direction targetRight() {
            return rightDeleteDirectory;
        }

        Direction nextDirection() {
            return leftCreateDirectory;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(RED);
            g.fillPolygon(new int[] { x - 3*q, x - 2*q, x - q, x, x + q, x + 2*q, x + 3*q,
                                      x + 4*q, x + 3*q, x + 4*q, x + 3*q, x + 2*q, x + q, x, x - q,
                                      x - 2*q, x - 3*q },
                          new int[] { y + q, y + q, y + 2*q, y + q, y + 2*q, y + q, y + 2*q,
                                      y + q, y, y - q, y - 2*q, y - q, y - 2*q, y - q, y - 2*q,
                                      y - q, y - q },
                          17);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return deleteTree(right, jlError);
        }
    },

    rightDeleteFile
    {
        Direction targetDefault() {
            return leftCreateFile;
        }

        Direction targetLeft() {
            return leftCreateFile;
        }

        Direction targetRight() {
            return rightDeleteFile;
        }

        Direction nextDirection() {
            return leftCreateFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(RED);
            g.fillPolygon(new int[] { x - 3*q, x - 2*q, x - q, x, x + q, x + 2*q, x + q,
                                      x + 2*q, x + q, x, x - q, x - 2*q, x - 3*q },
                          new int[] { y + q, y + q, y + 2*q, y + q, y + 2*q, y + q, y,
                                      y - q, y - 2*q, y - q, y - 2*q, y - q, y - q },
                          13);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return deleteTree(right, jlError);
        }
    },

    leftDirectoryOverwriteRightFile
    {
        Direction targetDefault() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction targetLeft() {
            return rightFileOverwriteLeftDirectory;
        }

        Direction targetRight() {
            return leftDirectoryOverwriteRightFile;
        }

        Direction nextDirection() {
            return rightFileOverwriteLeftDirectory;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(BROWN);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y - 2*q, y - q, y - 2*q, y, y + 2*q, y + q, y + 2*q },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(left, right,
                            2,
                            null);
        }
    },

    leftFileOverwriteRightDirectory
    {
        Direction targetDefault() {
            return rightDirectoryOverwriteLeftFile;
        }

        Direction targetLeft() {
            return rightDirectoryOverwriteLeftFile;
        }

        Direction targetRight() {
            return leftFileOverwriteRightDirectory;
        }

        Direction nextDirection() {
            return rightDirectoryOverwriteLeftFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(BROWN);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y, y - q, y - 2*q, y, y + 2*q, y + q, y },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(left, right,
                            4,
                            jlError);
        }
    },

    rightCreateLink
    {
        Direction targetDefault() {
            return rightCreateLink;
        }

        Direction targetLeft() {
            return rightLinkOverwriteLeft;
        }

        Direction targetRight() {
            return rightCreateLink;
        }

        Direction nextDirection() {
            return rightLinkOverwriteLeft;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(CYAN);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(left, right,
                            4,
                            jlError);
        }
    },

    rightDeleteLink
    {
        Direction targetDefault() {
            return rightCreateLink;
        }

        Direction targetLeft() {
            return rightLinkOverwriteLeft;
        }

        Direction targetRight() {
            return rightCreateLink;
        }

        Direction nextDirection() {
            return rightLinkOverwriteLeft;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(ORANGE);
            g.fillPolygon(new int[] { x - 3*q, x - 2*q, x - q, x, x + q, x + 2*q, x + q,
                                      x + 2*q, x + q, x, x - q, x - 2*q, x - 3*q },
                          new int[] { y + q, y + q, y + 2*q, y + q, y + 2*q, y + q, y,
                                      y - q, y - 2*q, y - q, y - 2*q, y - q, y - q },
                          13);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(left, right,
                            4,
                            jlError);
        }
    },

    leftLinkOverwriteRight
    {
        Direction targetDefault() {
            return leftLinkOverwriteRight;
        }

        Direction targetLeft() {
            return rightDirectoryOverwriteLeftFile;
        }

        Direction targetRight() {
            return leftFileOverwriteRightDirectory;
        }

        Direction nextDirection() {
            return rightDirectoryOverwriteLeftFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(ORANGE);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + 2*q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y, y + 2*q, y + q, y + q },
                          7);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(left, right,
                            4,
                            jlError);
        }
    },

    leftOverwriteRightLink
    {
        Direction targetDefault() {
            return leftLinkOverwriteRight;
        }

        Direction targetLeft() {
            return rightDirectoryOverwriteLeftFile;
        }

        Direction targetRight() {
            return leftFileOverwriteRightDirectory;
        }

        Direction nextDirection() {
            return rightDirectoryOverwriteLeftFile;
        }

        void icon(Graphics g, int w, int h) {
            int q = h/4, x = w/2, y = h/2;
            g.setColor(ORANGE);
            g.fillPolygon(new int[] { x - 2*q, x, x, x + q, x + q, x + 3*q, x + q,
                                      x + q, x, x, x - 2*q },
                          new int[] { y - q, y - q, y - 2*q, y - q, y - 2*q, y, y + 2*q,
                                      y + q, y + 2*q, y + q, y + q },
                          11);
        }

        boolean defaultCheck() { return false; }

        boolean doOperation(MyPath left, MyPath right, JLabel jlError) {
            return copyTree(left, right,
                            4,
                            jlError);
        }
    };

    abstract Direction targetDefault();
    abstract Direction targetLeft();
    abstract Direction targetRight();
    Direction nextDirection() {
        throw new UnsupportedOperationException(
                    "Cannot get nextDirection of " + this);
    }

    abstract void icon(Graphics g, int w, int h);

    abstract boolean defaultCheck();

    abstract boolean doOperation(MyPath left, MyPath right, JLabel jlError);
    boolean doTime(MyPath left, MyPath right, JLabel jlError)
    {
        return true;
    }

  }
}
