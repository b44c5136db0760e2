/*
 * Checks FTP access for three accounts taken from the FTPSUpload settings and reports every step
 * as a text line. If asked, run first logs in with the admin account and creates missing folders.
 * It then logs in with each account to see whether the incoming and outgoing folders exist.
 * Optionally it also checks whether a test directory can be created and removed there. Each line
 * goes both to the progress consumer and into the returned text.
 */
package util.ftp;

import java.io.IOException;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.commons.net.ftp.FTPSClient;

import util.FTPSUpload;

/**
 * Prueft die FTP-Umgebung fuer die Benutzer doko, dokoAdmin und honeypot; legt auf Wunsch fehlende Ordner an
 * und testet das Schreiben.
 */
public final class FtpEnvironmentCheck {

	/**
	 * Both flags default to false, in which case run only checks logins and whether the folders
	 * exist.
	 */
	public static class Options {
		public boolean create;
		public boolean writeTest;
	}

	public static class Result {
		public String rendered;
	}

	private FtpEnvironmentCheck() {
	}

	public static boolean isAdminConfigured() {
		Properties props = FTPSUpload.loadSettings();
		return props.getProperty("ftp.host") != null && props.getProperty("ftp.admin.password") != null;
	}

	public static Result run(Options options, Consumer<String> progress) {
		StringBuilder all = new StringBuilder();
		// Collects every line for the final result while passing it on at once. progress must not
		// be null.
		Consumer<String> out = line -> {
			all.append(line).append('\n');
			progress.accept(line);
		};
		Properties props = FTPSUpload.loadSettings();
		String[] folders = { props.getProperty("ftp.dir.incoming", "/Incoming"), props.getProperty("ftp.dir.outgoing", "/Outgoing") };
		// Each pair holds a user name and a password. User names have defaults but passwords do
		// not, so an account without a password is reported as not set up.
		String[][] accounts = {
				{ props.getProperty("ftp.user", "doko"), props.getProperty("ftp.password") },
				{ props.getProperty("ftp.admin.user", "dokoAdmin"), props.getProperty("ftp.admin.password") },
				{ props.getProperty("ftp.honeypot.user", "honeypot"), props.getProperty("ftp.honeypot.password") } };
		out.accept("FTP-Server: " + props.getProperty("ftp.host") + ":" + props.getProperty("ftp.port", "21"));
		// Folders are created only with the second pair, the admin account.
		if (options.create) {
			FTPSClient admin = login(props, accounts[1], out);
			if (admin != null) {
				for (String folder : folders) {
					if (!exists(admin, folder)) {
						out.accept("  Anlegen " + folder + ": " + (mkdir(admin, folder) ? "ok" : "fehlgeschlagen " + admin.getReplyString().trim()));
					}
				}
				close(admin);
			}
		}
		for (String[] account : accounts) {
			FTPSClient client = login(props, account, out);
			if (client == null) {
				continue;
			}
			for (String folder : folders) {
				// A missing folder ends the checks for that folder, so the write test runs only in
				// existing folders.
				if (!exists(client, folder)) {
					out.accept("  " + folder + ": fehlt");
					continue;
				}
				out.accept("  " + folder + ": vorhanden, lesbar");
				if (options.writeTest) {
					String test = folder + "/gamestats_schreibtest";
					// Writing is tested by creating a directory. It is removed again only if
					// creation succeeded.
					boolean written = mkdir(client, test);
					out.accept("  " + folder + ": " + (written ? "beschreibbar" : "nicht beschreibbar (" + client.getReplyString().trim() + ")"));
					if (written) {
						rmdir(client, test);
					}
				}
			}
			close(client);
		}
		Result result = new Result();
		result.rendered = all.toString();
		return result;
	}

	private static FTPSClient login(Properties props, String[] account, Consumer<String> out) {
		out.accept("Benutzer " + account[0] + ":");
		if (props.getProperty("ftp.host") == null || account[1] == null) {
			out.accept("  nicht eingerichtet");
			return null;
		}
		try {
			FTPSClient client = FTPSUpload.connect(props, account[0], account[1]);
			// A null client from connect counts as a refused login. I/O and runtime errors are
			// reported and also give null.
			out.accept(client != null ? "  Anmeldung ok" : "  Anmeldung abgewiesen");
			return client;
		} catch (IOException | RuntimeException e) {
			out.accept("  Verbindung fehlgeschlagen: " + e.getMessage());
			return null;
		}
	}

	/**
	 * A folder counts as present only if the client can change into it and listing it returns
	 * non-null. The previous working directory is restored, and any I/O error counts as absent.
	 */
	private static boolean exists(FTPSClient client, String folder) {
		try {
			String back = client.printWorkingDirectory();
			boolean found = client.changeWorkingDirectory(folder);
			client.changeWorkingDirectory(back);
			return found && client.listFiles(folder) != null;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean mkdir(FTPSClient client, String folder) {
		try {
			return client.makeDirectory(folder);
		} catch (IOException e) {
			return false;
		}
	}

	private static void rmdir(FTPSClient client, String folder) {
		try {
			client.removeDirectory(folder);
		} catch (IOException e) {
			// bleibt liegen; der naechste Test legt es nicht erneut an
		}
	}

	/**
	 * Disconnects even when logout fails; errors from both calls are ignored.
	 */
	private static void close(FTPSClient client) {
		try {
			client.logout();
		} catch (IOException e) {
			// Verbindung ist ohnehin beendet
		} finally {
			try {
				client.disconnect();
			} catch (IOException e) {
				// Verbindung ist ohnehin beendet
			}
		}
	}
}
