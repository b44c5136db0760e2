/*
 * Copies webclient.html from the classpath into user.home/gamestats and sets the local API address
 * in it. It then opens the file in the system browser, or logs its path if no browser can be used.
 */
package util;

import java.awt.Desktop;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Legt den Web-Client (webclient.html) mit der Adresse der HTTP-API im Gamestats-Ordner ab und oeffnet ihn.
 */
public final class WebClientManager {

	private static final Logger logger = LoggerFactory.getLogger("GAMESTATS");
	private static WebClientManager instance;

	private WebClientManager() {
	}

	public static synchronized WebClientManager getInstance() {
		if (instance == null) {
			instance = new WebClientManager();
		}
		return instance;
	}

	public void copyHtmlFileAndOpenBrowser() {
		// If the resource is missing, in is null. readAllBytes then throws, and like every other
		// failure here the error is only logged.
		try (InputStream in = WebClientManager.class.getResourceAsStream("/resources/web/webclient.html")) {
			File folder = new File(System.getProperty("user.home"), "gamestats");
			// The result of mkdirs is not checked. A folder that could not be created shows up as
			// a write error.
			folder.mkdirs();
			File target = new File(folder, "webclient.html");
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("__API_BASE__", "http://127.0.0.1:" + NetworkUtil.getInstance().getApiPort());
			// Overwrites the earlier copy on every call, so the current port is always written to
			// the file.
			Files.writeString(target.toPath(), html, StandardCharsets.UTF_8);
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(target.toURI());
			} else {
				logger.info("Kein Browser verfuegbar. Web-Client: {}", target.getAbsolutePath());
			}
		} catch (Exception e) {
			logger.warn("Web-Client konnte nicht bereitgestellt werden: {}", e.getMessage());
		}
	}
}
