import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import javax.swing.JLabel;

class FileBrowser0 {
    static LocalPath root = new LocalPath(toUri("file://" + rootName));
    static DataFlavor remotePathArrayFlavor = 
	new DataFlavor(ArrayList.class, "remotePathListFlavor");
    static TableDataComparator tableDataComparator;
    static PathComparator pathComparator;
    
    static class SftpOpenFailedException extends Exception {
	static final long serialVersionUID = 42l;
	SftpOpenFailedException() {
	    super();
	}
	SftpOpenFailedException(String s) {
	    super(s);
	}
    }

    static class TableData  {
	MyPath path;
	long size;
	long mtime;
	TableData(MyPath path) {
	    this.path = path;
	    if (path.isLink())
		this.size = -1;
	    else 
		this.size = path.size();
	    this.mtime = path.getMTime();
	}
	public String toString() {
	    return path.fullName();
	}
    }

    // Holds the URI; the SftpATTRS are fetched lazily.
    static class RemotePath extends MyPath {
	static final long serialVersionUID = 42l;
	transient SftpATTRS linkAttributes = null;

	RemotePath(URI uri) {
	    if (uri.getRawAuthority() == null)
		new Error("NULL constructor uri: " + uri).printStackTrace();
	    this.uri = uri;
	}
	RemotePath(URI uri, SftpATTRS linkAttributes) {
	    if (uri.getRawAuthority() == null)
		new Error("NULL constructor uri: " + uri).printStackTrace();
	    this.uri = uri;
	    this.linkAttributes = linkAttributes;
	}
	SftpATTRS getLinkAttributes() {
	    if (linkAttributes != null) 
		return linkAttributes;
	    ChannelSftp channel = null;
	    try {
		channel = getSftpChannel(uri.getRawAuthority());
		return linkAttributes = channel.lstatUri(uri);
	    } // File not found
	    catch (SftpException | NullPointerException
		   | SftpOpenFailedException e) {
		return null;
	    }
	    finally {
		releaseChannel(channel);
	    }
	}

	DataFlavor getFlavor() {
	    return remotePathArrayFlavor;
	}
	boolean exists() {
	    // If no file, getLinkAttributes returns null
	    // so this will return false
	    SftpATTRS attrs = getLinkAttributes();
	    return attrs != null;
	}
	boolean isDirectory() {
	    // If no file, getLinkAttributes returns null
	    // so this will return false
	    if (getLinkAttributes() == null)
		return false;
	    return getLinkAttributes().isDir();
	}
	boolean isFile() {
	    if (getLinkAttributes() == null)
		return false;
	    return getLinkAttributes().isReg();
	}
	boolean isLink() {
	    if (getLinkAttributes() == null)
		return false;
	    return getLinkAttributes().isLink();
	}
	MyPath getParent() {
	    String remoteFileName = uri.getRawPath();
	    String userHost = uri.getRawAuthority();
	    int lastSlash = remoteFileName.lastIndexOf('/');
	    if (lastSlash < 0 || remoteFileName.length() == 1) {
		// No remote parent left, fall back to the local root
		return root;
	    }
	    else if (lastSlash == 0) {
		// Entry directly below the remote root, use "//userHost/"
		return new RemotePath(toUri("//" + userHost + "/"));

	    }
	    else {
		return new RemotePath(toUri("//" + 
					  userHost +
					  remoteFileName.substring(0, lastSlash)));
	    }
	}
	TreeSet<TableData> getChildren(boolean child_files) {
	    TreeSet<TableData> list =  new TreeSet<TableData>(tableDataComparator);
	    Vector<ChannelSftp.LsEntryUri> vv = null;
	    ChannelSftp channel = null;
	    String userHost = uri.getRawAuthority();
	    String remoteFileName = uri.getRawPath();
	    
	    try {
		channel = getSftpChannel(userHost);
		vv = channel.lsUri(uri);
	    }
	    catch(SftpException e) {
		System.err.println("Can't get Paths: " + uri.toString());
		e.printStackTrace();
	    }
	    catch (SftpOpenFailedException e) {
		System.err.println("Couldn't open " + userHost + "  " + remoteFileName);
		return root.getChildren(child_files);
	    }
	    finally {
		releaseChannel(channel);
	    }
	    if(vv!=null) {
		for(int ii=0; ii<vv.size(); ii++){
		    Object obj=vv.get(ii);
		    ChannelSftp.LsEntryUri entry = (ChannelSftp.LsEntryUri) obj;
		    com.jcraft.jsch.SftpATTRS attrs=entry.getAttrs();
		    String name = entry.getUri().getRawPath();
		    int lastSlash = name.lastIndexOf('/');
		    if (name.length() != 1)
			name = name.substring(lastSlash+1);
		    if (!name.equals(".") && !name.equals("..") &&
			(child_files ||
			 !(name.length() > 0 && name.charAt(0) == '.'))) 
			list.add(new TableData(new RemotePath(entry.getUri(), attrs)));
		}    
	    }
	    
	    return list;
	}

	ArrayList<MyPath> getTreeChildren() {
	    if (treeChildren != null)
		return treeChildren;
	    treeChildren = new ArrayList<MyPath>();
	    Vector<ChannelSftp.LsEntryUri> vv = null;
	    ChannelSftp channel = null;
	    String userHost = uri.getRawAuthority();
	    String remoteFileName = uri.getRawPath();
	    try {
		channel = getSftpChannel(userHost);
		vv = channel.lsUri(uri);
	    }
	    catch(SftpException e ) {
		System.err.println("SftpException:    " + userHost + "  " + remoteFileName);
		e.printStackTrace();
	    }
	    catch (SftpOpenFailedException e ) {
		System.err.println("getTreeChildren() failed    " + userHost + "  " + remoteFileName);
		e.printStackTrace();
	    }
	    finally {
		releaseChannel(channel);
	    }
	    if (vv != null) {
		for(int ii=0; ii<vv.size(); ii++){
		    ChannelSftp.LsEntryUri entry=vv.get(ii);
		    com.jcraft.jsch.SftpATTRS attrs=entry.getAttrs();
		    String name = entry.getUri().getRawPath();
		    int lastSlash = name.lastIndexOf('/');
		    if (name.length() != 1)
			name = name.substring(lastSlash+1);
		    if (!name.equals(".") && !name.equals("..") && attrs.isDir())
			treeChildren.add(new RemotePath(entry.getUri()));
		}
	    }
	    Collections.sort(treeChildren, pathComparator);
	    return treeChildren;
	}
	RemotePath resolve(String name) {
	    String path = uri.toString();
	    if (path.charAt(path.length()-1) != '/')
		path = path + '/';
	    try {
		return new RemotePath(new URI(path+name));
	    }
	    catch(URISyntaxException e) {
		e.printStackTrace();
		return this;
	    }
	}
	long size() {
	    return getLinkAttributes().getSize();
	}
	/**
	 * MTime is returned as 1000*seconds.
	 */
	long getMTime() {
	    return getLinkAttributes().getMTime() * 1000L;
	}
	boolean setMTime(long time) {
	    ChannelSftp channel = null;
	    String userHost = uri.getRawAuthority();
	    try {
		channel = getSftpChannel(userHost);
		channel.setMtimeUri(uri, (int)(time/1000));
	    } catch(SftpOpenFailedException e) {
		System.err.println(e);
		System.err.println("Opening Session failed: " + userHost);
		e.printStackTrace();
		return false;
	    }
	    catch(Exception e) {
		e.printStackTrace();
		return true;
	    }
	    finally {
		releaseChannel(channel);
	    }
	    return true;
	}
	boolean makeDirectory() {
	    ChannelSftp channel = null;
	    String userHost = uri.getRawAuthority();
	    try {
		channel = getSftpChannel(userHost);
		channel.mkdirUri(uri);
	    }
	    catch(SftpException e) {
		System.err.println("makeDirectory failed: " + uri.toString());
		return false;
	    }
	    catch(SftpOpenFailedException e) {
		e.printStackTrace();
		return false;
	    }
	    finally {
		releaseChannel(channel);
	    }
	    return true;
	}
	boolean renameFile(String newName) {
	    String fullName = fullName();
	    int firstSlash = fullName.indexOf('/', 2);
	    int lastSlash = fullName.lastIndexOf('/');
	    String targetFullName = (fullName.substring(firstSlash, 
							lastSlash+1) + 
				     newName);
	    ChannelSftp channel = null;
	    try {
		channel = getSftpChannel(uri.getAuthority());
		channel.rename(uri.getPath(), targetFullName);
	    }
	    catch(SftpException e) {
		System.err.println("makeDirectory failed: " + uri.getPath());
		return false;
	    }
	    catch(SftpOpenFailedException e) {
		e.printStackTrace();
		return false;
	    }
	    finally {
		releaseChannel(channel);
	    }
	    return true;
	}
	void readFile(byte[] data) {
	    ChannelSftp fromChannel = null;
	    InputStream is = null;
	    try {
		fromChannel = getSftpChannel(uri.getRawAuthority());
		is = fromChannel.getUri(uri, null, 0);
		int index = 0;

		while (index < data.length) {
		    int count = is.read(data, index, data.length-index);
		    if (count <= 0)
			throw new Error("readFile did not fill buffer");
		    index += count;
		}
		
	    }
	    catch(Exception e) {
		System.err.println("Failed reading file: " + fullName());
		e.printStackTrace();
	    }
	    finally {
		try {
		    if (is != null)
			is.close();
		} catch(IOException e) {
		    System.err.println(e);
		    System.err.println("Failed closing file: " + fullName());
		}
		releaseChannel(fromChannel);
	    }
	}
	void writeFile(byte[] data) {
	    ChannelSftp toChannel = null;
	    OutputStream os = null;

	    try {
		toChannel = getSftpChannel(uri.getRawAuthority());
		os = toChannel.putUri(uri, null, ChannelSftp.OVERWRITE, 0);
		os.write(data);
	    }
	    catch(Exception e) {
		e.printStackTrace();
	    }
	    finally {
		try {
		    if (os != null)
			os.close();
		} catch(IOException e) {
		    System.err.println(e);
		    System.err.println("Failed closing file: " + fullName());
		}
		releaseChannel(toChannel);
	    }	
	}
	List<String> readAllLines() {
	    byte[] data = new byte[(int)size()];
	    readFile(data);
	    ArrayList<String> lines = new ArrayList<String>();
	    int index = 0;
	    int i=0;
	    for (i = index; i < data.length; i++)
		if (data[i] == '\n') {
		    lines.add(new String(data, index, i-index));
		    if (i+1 < data.length && data[i+1] == '\r')
			i++;
		    index = i+1;
		} else if (i < data.length && data[i] == '\r') {
		    lines.add(new String(data, index, i-index));
		    index = i+1;
		}
	    // Last line without a line terminator
	    if (index < data.length)
		lines.add(new String(data, index, i-index));
	    return lines;
	}
	byte[] readLink() {
	    ChannelSftp channel = null;
	    String userHost = uri.getRawAuthority();
	    try {
		channel = getSftpChannel(userHost);
		return channel.readlinkUri(uri);
	    }
	    catch(SftpException e) {
		System.err.println("readLink failed: " + uri.toString());
		return null;
	    }
	    catch(SftpOpenFailedException e) {
		e.printStackTrace();
		return null;
	    }
	    finally {
		releaseChannel(channel);
	    }
	}
	boolean makeLinkTo(byte[] path) {
	    ChannelSftp channel = null;
	    String userHost = uri.getRawAuthority();
	    try {
		channel = getSftpChannel(userHost);
		channel.symlinkUri(path, uri);
	    }
	    catch(SftpException e) {
		System.err.println("makeLinkTo failed: " + uri.toString());
		return false;
	    }
	    catch(SftpOpenFailedException e) {
		e.printStackTrace();
		return false;
	    }
	    finally {
		releaseChannel(channel);
	    }
	    return true;
	}
	void touch() {
	    if (exists())
		setMTime(System.currentTimeMillis());
	    else writeFile(new byte[0]);
	}

	void moveFileFrom(MyPath file) {
	    file.moveFileTo(this);
	}
	void moveFileTo(LocalPath file) {
	    throw new Error("Not Implemented Yet");
	}
	void moveFileTo(RemotePath file) {
	    throw new Error("Not Implemented Yet");
	}
	boolean copyFileFrom(MyPath from) {
	    return from.copyFileTo(this);
	}
	boolean copyFileTo(LocalPath toPath) {
	    ChannelSftp channel = null;
	    try {
		channel = getSftpChannel(uri.getRawAuthority());
		channel.getUri(uri, toPath.uri, null);
		toPath.setMTime(getMTime());
	    }
	    catch(SftpException | SftpOpenFailedException e) {
		System.err.println(e.getMessage());
		e.printStackTrace();
		return false;
	    }
	    finally {
		releaseChannel(channel);
	    }
	    return true;
	}

	boolean copyFileTo(RemotePath toPath) {
	    ChannelSftp fromChannel = null;
	    ChannelSftp toChannel = null;
	    InputStream is = null;
	    OutputStream os = null;
	    try {
		fromChannel = getSftpChannel(uri.getRawAuthority());
		toChannel = getSftpChannel(toPath.uri.getRawAuthority());
		is = fromChannel.getUri(uri, null, 0);
		os = toChannel.putUri(toPath.uri, null, ChannelSftp.OVERWRITE, 0);
		byte [] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) > 0) {
		    os.write(buf, 0, len);
		}
		os.flush();
		toPath.setMTime(getMTime());
	    }
	    catch(Exception e) {
		e.printStackTrace();
		return false;
	    }
	    finally {
		try { if (is != null) is.close();} catch(IOException e) {}
		try { if (os != null) os.close();} catch(IOException e) {}
		releaseChannel(toChannel);
		releaseChannel(fromChannel);
	    }
	    return true;
	}
	boolean delete() {
	    ChannelSftp channel = null;
	    try {
		channel = getSftpChannel(uri.getRawAuthority());
		if (isDirectory()) {
		    channel.rmdirUri(uri);
		    return true;
		}
		else if (isFile()) {
		    channel.rmUri(uri);
		    return true;
		}
		else {
		    System.err.println("Unknown file type: " + fullName());
		    return false;
		}
	    }	
	    catch(SftpException e) {
		e.printStackTrace();
		return false;
	    } catch(SftpOpenFailedException e) {
		e.printStackTrace();
		return false;
	    }
	    finally {
		releaseChannel(channel);
	    }
	}
	public String toString() {
	    String remoteFileName = uri.getRawPath();
	    int lastSlash = remoteFileName.lastIndexOf('/');
	    if (remoteFileName.charAt(remoteFileName.length() - 1) == '/')
		return fullName();
	    else
		return remoteFileName.substring(lastSlash + 1); 
	}
	public String fullName() {
	    return "//" + uri.getRawAuthority() + uri.getRawPath();
	}
	public boolean equals(Object other) {
	    if (other == null || !(other instanceof RemotePath))
		return false;
	    RemotePath p = (RemotePath) other;
	    return uri.equals(p.uri);
	}
	public int hashCode() {
	    return uri.hashCode();
	}

    }
    static final boolean copyResumable(MyPath from, MyPath to, Set<MyPath> sourceFileParts, Set<MyPath> destFileParts, int flags) {
	return false;
    }
    
    /**
     * Copies a file or a directory tree; an existing target is
     * deleted first only if the flags allow it.
     */
    static boolean copyTree(MyPath from, MyPath to, int flags, JLabel feedback) {
	if (feedback != null)
	    feedback.setText("copying: " + from.fullName() + " -> " + to.fullName());
	if (!from.exists()) {
	    System.err.println("Copying from nonexistant path: " + from.fullName());
	    return false;
	}
	else if (from.isFile()) {
	    if (to.exists()) {
		if ((flags & 5) == 0) {
		    System.err.println("flag1 fail: " + flags + "   to: " + to.uri);
		    return false;
		}
		deleteTree(to, feedback);
	    }
	    return to.copyFileFrom(from);
	}
	else if (from.isDirectory()) {
	    if (to.exists()) {
		if ((flags & 2) == 0) {
		    System.err.println("flag2 fail: " + flags + "   to: " + to.uri);
		    return false;
		}
		deleteTree(to, feedback);
	    }
	    to.makeDirectory();
	    for (TableData child : from.getChildren(true)) {
		try {
                    String name = to.uri.toString();
                    URI toUri = new URI(name + '/');
                    URI suffix = from.uri.relativize(child.path.uri);
                    toUri = toUri.resolve(suffix);
			
		    if (toUri.getRawAuthority() == null)
			copyTree(child.path, new LocalPath(toUri), flags, feedback);
		    else copyTree(child.path, new RemotePath(toUri), flags, feedback);
		} catch(Throwable e) { 
		    e.printStackTrace();
		    return false;
		}
	    }
	    return true;
	} else if (from.isLink()) {
	    System.out.println(from.fullName());
	    return false;
	} else {
	    System.err.println("unknown file type: " + from.fullName());
	    return false;
	}
    }
    static boolean moveTree(MyPath from, MyPath to) {
	if (copyTree(from, to, 0, null))
	    return true;
	else
	    return false;
    }
    static boolean deleteTree(MyPath path,  JLabel feedback) {
	if (path.isDirectory()) {
	    for (TableData p : path.getChildren(true))
		if (!deleteTree(p.path, feedback))
		    return false;
	}
	return path.delete();
    }
}
