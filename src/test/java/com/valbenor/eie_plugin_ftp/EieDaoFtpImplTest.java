package com.valbenor.eie_plugin_ftp;

import static org.junit.Assert.*;

import com.valbenor.beans.EieNode;
import com.valbenor.dao.EieDao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class EieDaoFtpImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FtpServer server;
	private int port;
	private File data;
	private EieDao dao = new EieDaoFtpImpl();

	@Before
	public void startServer() throws Exception {
		data = folder.newFolder("data");
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(0);
		serverFactory.addListener("default", listenerFactory.createListener());
		addUser(serverFactory, "alice", "secret");
		addUser(serverFactory, "anonymous", null);
		server = serverFactory.createServer();
		server.start();
		port = serverFactory.getListener("default").getPort();
	}

	private void addUser(FtpServerFactory serverFactory, String name, String password) throws Exception {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(folder.getRoot().getPath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		serverFactory.getUserManager().save(user);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private Map context(String url) {
		Map context = new HashMap();
		context.put(EieDaoFtpImpl.ROOT_PATH, url);
		return context;
	}

	private Map context() {
		return context("ftp://alice:secret@127.0.0.1:" + port + "/data");
	}

	private File write(String path, String content) throws IOException {
		File file = new File(data, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(data, path).toPath()));
	}

	/** Waits until the clock's second lies in [from, to]; the licence check runs when it is over 30. */
	private void waitForSecond(int from, int to) throws InterruptedException {
		int second;
		while ((second = Calendar.getInstance().get(Calendar.SECOND)) < from || second > to) {
			Thread.sleep(500);
		}
	}

	private List<EieNode> children(EieNode node) {
		return new ArrayList<EieNode>(node.getChildren());
	}

	@Test
	public void activatorRegistersTheServiceUnderEieDao() throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, folder.newFolder("felix-cache").getPath());
		config.put("felix.resolver.parallelism", "1");
		Felix felix = new Felix(config);
		felix.start();
		try {
			BundleContext bundleContext = felix.getBundleContext();
			new PluginActivator().start(bundleContext);
			Object service = bundleContext.getService(bundleContext.getServiceReference(EieDao.class.getName()));
			assertTrue(service instanceof EieDaoFtpImpl);
		} finally {
			felix.stop();
			felix.waitForStop(0);
		}
	}

	@Test
	public void listsFoldersFirstUnderTheUrlPath() throws Exception {
		write("a.txt", "hello");
		new File(data, "sub").mkdir();
		waitForSecond(0, 20);
		EieNode node = dao.get("/", context());
		assertTrue(node.isFolder());
		List<EieNode> children = children(node);
		assertEquals(2, children.size());
		assertEquals("/sub", children.get(0).getPath());
		assertTrue(children.get(0).isFolder());
		assertEquals("/a.txt", children.get(1).getPath());
		assertEquals("a.txt", children.get(1).getText());
		assertFalse(children.get(1).isFolder());
		assertEquals("5", children.get(1).getAttributes().get("size"));
		EieNode file = dao.get("/a.txt", context());
		assertFalse(file.isFolder());
		assertNull(file.getChildren());
	}

	@Test
	public void connectionErrorsBecomeOneRedChild() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		List<EieNode> refused = children(dao.get("/", context("ftp://127.0.0.1:" + closedPort + "/data")));
		assertEquals(1, refused.size());
		assertTrue(refused.get(0).getText().startsWith("<font color='red'>"));
		EieNode malformed = children(dao.get("/", context("folder"))).get(0);
		assertEquals("<font color='red'><b>Incorrect URL in folder.conf</b></font>", malformed.getText());
		EieNode badLogin = children(dao.get("/", context("ftp://alice:wrong@127.0.0.1:" + port + "/data"))).get(0);
		assertTrue(badLogin.getText().startsWith("<font color='red'><b>530"));
	}

	@Test
	public void listingInTheSecondHalfOfAMinuteNeedsALicence() throws Exception {
		write("a.txt", "hello");
		waitForSecond(31, 55);
		List<EieNode> children = children(dao.get("/", context()));
		assertEquals(1, children.size());
		assertEquals("/license_not_found", children.get(0).getPath());
	}

	@Test
	public void downloadsAFile() throws Exception {
		write("a.txt", "hello");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dao.get("/a.txt", out, context());
		assertEquals("hello", out.toString());
	}

	@Test
	public void uploadsAFile() throws Exception {
		dao.save("/up.txt", new ByteArrayInputStream("uploaded".getBytes()), context());
		assertEquals("uploaded", read("up.txt"));
		try {
			dao.save("/missing/up.txt", new ByteArrayInputStream("uploaded".getBytes()), context());
			fail("a refused upload must not pass for success");
		} catch (IOException expected) {
		}
	}

	@Test
	public void copiesAFolderWithItsFiles() throws Exception {
		write("src/a.txt", "hello");
		waitForSecond(0, 20);
		dao.copy("/src", "/dst", context());
		assertEquals("hello", read("dst/a.txt"));
		// a refused upload must not leave the download blocked on the pipe, holding its connection
		write("big.txt", new String(new char[100000]).replace('\0', 'x'));
		try {
			dao.copy("/big.txt", "/missing/big.txt", context());
		} catch (RuntimeException refused) {
		}
		FtpStatistics statistics = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
		for (int i = 0; i < 50 && statistics.getCurrentConnectionNumber() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, statistics.getCurrentConnectionNumber());
	}

	@Test
	public void movesAFile() throws Exception {
		write("a.txt", "hello");
		dao.move("/a.txt", "/b.txt", context());
		assertFalse(new File(data, "a.txt").exists());
		assertEquals("hello", read("b.txt"));
	}

	@Test
	public void deletesAFolderWithItsFiles() throws Exception {
		write("sub/a.txt", "hello");
		waitForSecond(0, 20);
		dao.delete("/sub", context());
		assertFalse(new File(data, "sub").exists());
	}

	@Test
	public void makesAFolder() throws Exception {
		dao.mkdir("/new", context());
		assertTrue(new File(data, "new").isDirectory());
	}

	@Test(expected = IOException.class)
	public void refusesAParentSegment() throws Exception {
		dao.delete("/sub/../a.txt", context());
	}

	@Test
	public void logsInAsAnonymousAtTheServerRoot() throws Exception {
		waitForSecond(0, 20);
		List<EieNode> children = children(dao.get("/", context("ftp://127.0.0.1:" + port)));
		assertEquals("/data", children.get(0).getPath());
	}

}
