/*
 * Runs an Apache FtpServer on loopback with explicit TLS and a loopback passive address, reading
 * its keystore by a path relative to the working directory. It saves three users with the shared
 * PASSWORD and the given root as home, granting write permission to all but honeypot. properties()
 * gives the matching settings, and main creates the root before calling start.
 */
package ftp;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the FTPS server of the sync (Apache FtpServer): explicit TLS on 127.0.0.1, passive mode,
 * users doko and dokoAdmin may write, honeypot may only read; every home is the given root folder.
 * Start from the project root (the keystore is stubs/ftp/keystore.p12): main(rootDir, port); it prints a
 * matching ftp.properties.
 */
public final class FtpStandIn {

	public static final String PASSWORD = "standin";

	private FtpStandIn() {
	}

	public static FtpServer start(File root, int port) throws Exception {
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(new File("stubs/ftp/keystore.p12"));
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("standin");
		listener.setSslConfiguration(ssl.createSslConfiguration());
		listener.setImplicitSsl(false);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		for (String name : new String[] { "doko", "dokoAdmin", "honeypot" }) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword(PASSWORD);
			user.setHomeDirectory(root.getAbsolutePath());
			user.setAuthorities(name.equals("honeypot") ? List.<Authority>of() : List.<Authority>of(new WritePermission()));
			userManager.save(user);
		}
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(userManager);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	/** The settings that point the program at a stand-in on this port. */
	public static String properties(int port) {
		return "ftp.host=127.0.0.1\nftp.port=" + port + "\nftp.user=doko\nftp.password=" + PASSWORD
				+ "\nftp.admin.user=dokoAdmin\nftp.admin.password=" + PASSWORD
				+ "\nftp.honeypot.user=honeypot\nftp.honeypot.password=" + PASSWORD + "\n";
	}

	public static void main(String[] args) throws Exception {
		File root = new File(args.length > 0 ? args[0] : "ftp-root");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 2121;
		root.mkdirs();
		start(root, port);
		System.out.println("FTPS stand-in on 127.0.0.1:" + port + ", root " + root.getAbsolutePath());
		System.out.println("# ftp.properties:\n" + properties(port));
	}
}
