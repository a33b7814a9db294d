/*
 * Implements EieDao over FTP, so callers can list, download, upload, copy, rename, delete and
 * create entries on a server named by the URL stored under the "url" key of the context map. Every
 * public operation checks its path, opens a fresh logged-in client, joins the URL's path as root
 * with the caller's path, and logs out and disconnects in a finally block, so no connection
 * outlives a call. Copy and delete are built from the other operations and recurse through folders
 * using the node tree that get returns. A listing may be replaced by a license notice node.
 */
package com.valbenor.eie_plugin_ftp;

import com.valbenor.beans.EieNode;
import com.valbenor.dao.EieDao;
import com.valbenor.service.EieUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class EieDaoFtpImpl implements EieDao{

	/**
	 * Key under which callers put the server URL in the context map; both the connection and the
	 * root path are derived from it.
	 */
	public static String ROOT_PATH = "url";
	
	public static Map ftpCache = new HashMap();
	

	private FTPClient getFTPClient(Map context) throws Exception{
		
		System.gc();
		
		FTPClient ftp = new FTPClient();
		
		URL url = new URL((String) context.get(ROOT_PATH));
		
		ftp.connect(url.getHost(), url.getPort()>0 ? url.getPort() : FTP.DEFAULT_PORT );
		
		String userInfo = url.getUserInfo()!=null ? url.getUserInfo() : "anonymous:";
		
		String user_password [] = userInfo.split(":");
		
		String userId = user_password[0];
		
		String password = user_password.length>1 ? user_password[1] : "";
		
		if(!ftp.login(userId , password )){
			String reply = ftp.getReplyString();
			ftp.disconnect();
			throw new IOException(reply);
		}
		
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		
		return ftp;
		
	}
	
	private String getRootPath(Map context){
		
		String root = "/";
		
		try {
			URL url = new URL((String) context.get(EieDaoFtpImpl.ROOT_PATH));
			root = "".equals(url.getPath()) ? "/" : url.getPath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		return root;
		
	}
	
	/**
	 * Throws for any path with a ".." segment, splitting on forward or back slashes: "a/../b"
	 * throws, "a..b" passes, and null is returned as is.
	 */
	private static String checkPath(String path) throws IOException {
		if (path != null) {
			for (String segment : path.split("[/\\\\]")) {
				if ("..".equals(segment)) {
					throw new IOException("Invalid path: " + path);
				}
			}
		}
		return path;
	}
	
	/**
	 * Returns a node for path whose children are the directory's entries when the server accepts a
	 * change into it; for a file or a missing path the node stays a non-folder with no children
	 * set.
	 */
	public EieNode get(String path ,Map context) throws Exception {
		
		checkPath(path);
		
		FTPClient ftp = null;
		
		try {
			ftp = getFTPClient(context);
		}catch(Exception e){
			e.printStackTrace();
			String message = e.getMessage(); 
			if(e instanceof MalformedURLException)
				message = "Incorrect URL in folder.conf";
			
			EieNode node = new EieNode();
			node.setPath(path);
			
			EieNode error = new EieNode();
			error.setPath(path);
			error.setText("<font color='red'><b>" + message +  "</b></font>");
			List children = new ArrayList();
			children.add(error);
			node.setChildren(children);
			
			return node;
		}
		
		String root = getRootPath(context);
		
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		
		EieNode node = new EieNode(); 
		node.setPath(path);
		
		// With root "/" the path is used as is; otherwise root "/pub" and path "/docs" give
		// "/pub/docs".
		String ftpPath = "/".equals(root) ? path : root + path;
		
		try{
			ftp.cwd(ftpPath);
			
			// Reply 250 after CWD means the path is a directory.
			if(ftp.getReplyCode() == FTPReply.FILE_ACTION_OK){
			
				FTPFile[] files = ftp.listFiles();
				
				node.setFolder(true);
				
				// The working directory is passed so child paths can be made relative to the root
				// again.
				node.setChildren(convertToEieNodes(files,ftp.printWorkingDirectory(),root));
				
			}
			
			ftp.logout();
		}finally{
			ftp.disconnect();
		}
		
		Calendar cal = new GregorianCalendar(); 
		EieNode licCheckNode = null;
		
		// the license is only checked during the second half of each minute
		if(cal.get(Calendar.SECOND)>30){
			licCheckNode = licCheck();
		}
		
		// A notice from licCheck replaces the whole listing.
		if(licCheckNode!=null) node = licCheckNode;
		
		return node;
		
	}
	

	/**
	 * Streams the remote file into out; here the root is always prefixed, without the "/" special
	 * case used by the listing.
	 */
	public void get(String path , OutputStream out , Map context) throws Exception{
		checkPath(path);
		String root = getRootPath(context);
		FTPClient ftp = getFTPClient(context);
		try{
			ftp.retrieveFile(root + path, out);
			ftp.logout();
		}finally{
			ftp.disconnect();
		}
	}


	private EieNode convertToEieNode(FTPFile file , String pwd , String root){
		
		EieNode node = new EieNode();
		
		// Strips the root prefix from the working directory and makes it start and end with "/":
		// with root "/" and pwd "/docs" the substring "docs" becomes "/docs/", so a.txt gets the
		// path "/docs/a.txt".
		String path = pwd.substring(root.length());
		
		path = path.replaceAll("\\\\", "/");		
		
		path =  path.startsWith("/") ? path : "/" + path;
		path =  path.endsWith("/") ? path : path + "/";
		
		node.setPath(path  + file.getName());
		
		node.setText(file.getName());
		node.setFolder(file.getType() ==  FTPFile.DIRECTORY_TYPE);
		Map attributes = new HashMap();
		// Attribute values are display strings: the icon image, the grouped size and the
		// modification time taken from the listing timestamp.
		attributes.put("icon", "images/" + icon(file));
		attributes.put("size",  formatFileSize(file.getSize()));
		attributes.put("modified", formatDate(file.getTimestamp().getTime().getTime()));
		node.setAttributes(attributes);
		
		return node;
		
	}
	
	private String icon(FTPFile  file){
		String icon = "page.gif";
		if(file.getType()==FTPFile.DIRECTORY_TYPE)
			icon = "folder.gif";
		return icon;
		
	}
	
	private String formatDate(long date){
		
		DateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		
		return df.format(new Date(date));
		
	}
	
	private String formatFileSize(long fileSize){
		
		DecimalFormat df = new DecimalFormat("###,###,###,###");
		return df.format(fileSize);
		
	}
	
	/**
	 * Folders come first, then files, each group in the server's listing order.
	 */
	private Collection<EieNode> convertToEieNodes(FTPFile[] fileList,  String pwd , String root){
		List<EieNode> folderNodes = new ArrayList();
		List<EieNode> fileNodes = new ArrayList();
		for(FTPFile f : fileList){
			if(f.isDirectory()){
				folderNodes.add(convertToEieNode(f,pwd,root));
			}else{
				fileNodes.add(convertToEieNode(f,pwd,root));
			}
		}
		folderNodes.addAll(fileNodes);
		return folderNodes;
	
	}

	public void save(String path, InputStream in , Map context) throws Exception{
		
		checkPath(path);
		
		String root = getRootPath(context);
		
		FTPClient ftp = getFTPClient(context);
		
		try{
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			
			// A refused upload becomes an IOException carrying the server reply instead of a false
			// return.
			if(!ftp.storeFile(root + path, in))
				throw new IOException(ftp.getReplyString());
			
			ftp.logout();
		}finally{
			ftp.disconnect();
		}
		
	}
	
	/**
	 * Copies recursively through get, mkdir and save, so each file opens its own connections;
	 * checked exceptions are rethrown wrapped in RuntimeException.
	 */
	public void copy(final String sourcePath, String targetPath , final Map context){
		
		try {
			EieNode node = get(sourcePath,context);
			
			if(node.isFolder()){
				
				mkdir(targetPath,context);
				
				for(EieNode child : node.getChildren()){
					
					// Adds "/" only when targetPath does not already end with one, so "/dst" and
					// "/dst/" both give "/dst/name".
					String targetFilePath = targetPath.lastIndexOf("/")==targetPath.length()-1 ? targetPath : targetPath + "/"; 
					targetFilePath = targetFilePath + EieUtils.getFileName(child.getPath());
					
					copy(child.getPath(),targetFilePath,context);
					
				}

			}else{
				
				// the download runs in its own thread and is streamed straight into the upload
				final PipedOutputStream pipeOut = new PipedOutputStream();
				final PipedInputStream pipeIn = new PipedInputStream();
				
				// The pipe lets the upload in this thread read bytes as the download thread writes
				// them, without holding the whole file in memory; reading and writing a piped pair
				// from one thread can block forever.
				pipeIn.connect(pipeOut);
				
				Thread srcThread = new Thread(){
					public void run(){
						try {
							get(sourcePath,pipeOut ,context);
							pipeOut.flush();
							// Closing the writer signals end of stream, which lets the upload in
							// save finish.
							pipeOut.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				};
				srcThread.start();
				
				try{
					save(targetPath, pipeIn ,  context);
				}finally{
					// Closing the reader releases the pipe even when save throws.
					pipeIn.close();
				}
							
			}
			
		}catch(Exception e){
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
		
	}

	
	/**
	 * Renames on the server with both paths joined to the root; a refused rename throws with the
	 * server reply.
	 */
	public void move(String sourcePath,String renameTo, Map context) throws Exception{
		checkPath(sourcePath);
		checkPath(renameTo);
		String root = getRootPath(context);
		FTPClient ftp = getFTPClient(context);
		try{
			if(!ftp.rename(root + sourcePath, root+renameTo))
				throw new IOException(ftp.getReplyString());
			ftp.logout();
		}finally{
			ftp.disconnect();
		}
	}
	
	/**
	 * Deletes depth first: folder contents are removed through recursive calls, each with its own
	 * connections, before the emptied directory is removed, while this outer client stays
	 * connected throughout.
	 */
	public void delete(String path, Map context) throws Exception{
		
		checkPath(path);
		
		String root = getRootPath(context);
		
		FTPClient ftp = getFTPClient(context);
		try {
			
			EieNode node = get(path,context);
			
			if(node.isFolder()){
				
				Collection<EieNode> children = node.getChildren();
				
				for(EieNode child : children){
					delete(child.getPath(),context);
				}
				
				ftp.rmd( "/".equals(root) ? path : root + path);
				
			}else{
				ftp.deleteFile( "/".equals(root)? path : root + path);
			}

			ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}
	
	/**
	 * Creates one directory at the root joined with path, e.g. root "/pub" and "/new" give
	 * "/pub/new".
	 */
	public void mkdir(String path , Map context) throws Exception{
		checkPath(path);
		String root = getRootPath(context);
		path = root + path;
		FTPClient ftp = getFTPClient(context);
		try{
			ftp.makeDirectory(path);
			ftp.logout();
		}finally{
			ftp.disconnect();
		}
	}
	
	/**
	 * Reads the expiry from the license properties as yyyy-MM-dd; a missing entry or a date
	 * already passed yields a root folder node holding one red notice entry, otherwise null so the
	 * listing is kept.
	 */
	private EieNode licCheck() throws Exception{

		Map lics = EieUtils.getLicProperties();
		
		String expireDateStr =  (String) lics.get("eie-plugin-ftp.expires");
		
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		
		Date expireDate = expireDateStr!=null ? df.parse(expireDateStr) : null;
		
		if(expireDate==null){
			
			EieNode node = new EieNode();
			node.setFolder(false);
			node.setPath("/license_not_found");
			node.setText("<font color='#990000'>License for FTP plugin is not found, please visit www.license-portal.example to request a license.</font>");
			
			EieNode rootNode = new EieNode();
			rootNode.setFolder(true);
			rootNode.setPath("/");
			List children = new ArrayList(); 
			children.add(node);
			rootNode.setChildren(children);
			return rootNode;			
		}
		else if(new Date().after(expireDate)){
			
			EieNode node = new EieNode();
			node.setFolder(false);
			node.setPath("/license_expired");
			node.setText("<font color='#990000'>License for FTP plugin is expired, please visit www.license-portal.example to request a new license.</font>");
			
			EieNode rootNode = new EieNode();
			rootNode.setFolder(true);
			rootNode.setPath("/");
			List children = new ArrayList(); 
			children.add(node);
			rootNode.setChildren(children);
			return rootNode;
				
		}else{
			
			return null;
			
		}
		
	}

}
