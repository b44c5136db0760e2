/*
 * Syncs files with an FTPS server. Local files in user.home/gamestats that are not yet in the
 * remote incoming folder are uploaded, and files in the remote outgoing folder that are missing
 * locally are downloaded. Settings come from a properties file. The singleton keeps one copy for
 * getUserID, but every sync run reads the file again. Connection setup, login and the TLS
 * data-channel setup are done in connect, and runFTPuploadMultiple drives one session through
 * transfer for each extension.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abgleich der Spieldateien mit dem FTPS-Server: lokale Dateien nach Incoming, neue Dateien aus Outgoing nach Hause.
 * Einstellungen: user.home/gamestats/ftp.properties oder die Datei der Systemeigenschaft gamestats.ftp.config.
 */
public final class FTPSUpload {

	private static final Logger logger = LoggerFactory.getLogger("GAMESTATS");
	private static FTPSUpload instance;
	private final Properties settings;

	/**
	 * These settings are read once, when the singleton is created.
	 */
	private FTPSUpload() {
		settings = loadSettings();
	}

	public static synchronized FTPSUpload getInstance() {
		if (instance == null) {
			instance = new FTPSUpload();
		}
		return instance;
	}

	/** Liest die FTP-Einstellungen; fehlt die Datei, sind sie leer. */
	public static Properties loadSettings() {
		Properties props = new Properties();
		String configured = System.getProperty("gamestats.ftp.config");
		// The system property gamestats.ftp.config takes precedence over the default file in the
		// gamestats folder.
		File file = configured != null ? new File(configured) : new File(gamestatsDir(), "ftp.properties");
		// A missing or unreadable file leaves the properties empty rather than failing.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				logger.warn("FTP-Einstellungen konnten nicht gelesen werden: {}", e.getMessage());
			}
		}
		return props;
	}

	private static File gamestatsDir() {
		return new File(System.getProperty("user.home"), "gamestats");
	}

	/** Meldet sich mit expliziter TLS-Verschluesselung an (passiv, binaer); null, wenn das scheitert. */
	public static FTPSClient connect(Properties props, String user, String password) throws IOException {
		// false selects explicit TLS, negotiated on the plain control connection.
		FTPSClient client = new FTPSClient(false);
		// The port defaults to 21. A null host or a non-numeric port makes this call throw before
		// the try block.
		client.connect(props.getProperty("ftp.host"), Integer.parseInt(props.getProperty("ftp.port", "21")));
		try {
			if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(user, password)) {
				// A negative server greeting or a refused login disconnects and returns null. Only
				// I/O errors are thrown.
				client.disconnect();
				return null;
			}
			// PBSZ 0 followed by PROT P asks the server to protect the data channel as well.
			// Passive and binary mode are set before any transfer.
			client.execPBSZ(0);
			client.execPROT("P");
			client.enterLocalPassiveMode();
			client.setFileType(FTP.BINARY_FILE_TYPE);
		} catch (IOException e) {
			if (client.isConnected()) {
				client.disconnect();
			}
			throw e;
		}
		return client;
	}

	public String getIpExt() {
		return NetworkUtil.getInstance().getOwnerIp();
	}

	public String getUserID() {
		return settings.getProperty("ftp.user", "");
	}

	public boolean runFTPupload(String extension) {
		return runFTPuploadMultiple(new String[] { extension });
	}

	public boolean runFTPuploadMultiple(String[] extensions) {
		// Reading the settings again here means changes to the file apply to the next run.
		Properties props = loadSettings();
		if (props.getProperty("ftp.host") == null || props.getProperty("ftp.password") == null) {
			logger.info("FTP ist nicht eingerichtet (ftp.host und ftp.password fehlen).");
			return false;
		}
		FTPSClient client = null;
		try {
			// The user defaults to doko when ftp.user is not set.
			client = connect(props, props.getProperty("ftp.user", "doko"), props.getProperty("ftp.password"));
			if (client == null) {
				logger.error("FTP-Anmeldung fehlgeschlagen.");
				return false;
			}
			String incoming = props.getProperty("ftp.dir.incoming", "/Incoming");
			String outgoing = props.getProperty("ftp.dir.outgoing", "/Outgoing");
			boolean ok = true;
			for (String ext : extensions) {
				// With &=, every extension is still processed after a failure, and the result is
				// true only if all transfers succeeded.
				ok &= transfer(client, ext, incoming, outgoing);
			}
			client.logout();
			return ok;
		} catch (IOException e) {
			logger.error("FTP-Abgleich fehlgeschlagen: {}", e.getMessage());
			return false;
		} finally {
			if (client != null && client.isConnected()) {
				try {
					client.disconnect();
				} catch (IOException e) {
					logger.debug("FTP-Verbindung konnte nicht getrennt werden.", e);
				}
			}
		}
	}

	private boolean transfer(FTPSClient client, String ext, String incoming, String outgoing) throws IOException {
		boolean ok = true;
		Set<String> remote = new HashSet<>();
		// Files are matched by name only. A remote file with the same name blocks the upload,
		// whatever its content.
		for (FTPFile file : client.listFiles(incoming)) {
			remote.add(file.getName());
		}
		// Unlike the download side, the extension is matched case-sensitively on the full name, so
		// passing ".csv" skips "X.CSV".
		File[] local = gamestatsDir().listFiles((dir, name) -> name.endsWith(ext));
		for (File file : local == null ? new File[0] : local) {
			// A failed storeFile is logged with the server reply and counted as a failure, and the
			// loop goes on. An exception from storeFile aborts the whole transfer.
			if (file.isFile() && !remote.contains(file.getName())) {
				try (InputStream in = new FileInputStream(file)) {
					boolean stored = client.storeFile(incoming + "/" + file.getName(), in);
					logger.info("Upload {}: {}", file.getName(), stored ? "ok" : client.getReplyString());
					ok &= stored;
				}
			}
		}
		for (FTPFile file : client.listFiles(outgoing)) {
			File target = new File(gamestatsDir(), file.getName());
			// An existing local file of the same name is never overwritten.
			if (file.isFile() && file.getName().endsWith(ext) && !target.exists()) {
				boolean loaded = false;
				try (OutputStream out = new FileOutputStream(target)) {
					loaded = client.retrieveFile(outgoing + "/" + file.getName(), out);
					logger.info("Download {}: {}", file.getName(), loaded ? "ok" : client.getReplyString());
				} finally {
					// Opening the stream creates the local file, so it is deleted again after a
					// failed or aborted download. This keeps the exists check from skipping the
					// file on the next run.
					if (!loaded) {
						target.delete();
					}
				}
				ok &= loaded;
			}
		}
		return ok;
	}
}
