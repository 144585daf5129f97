/*
 * Holds the plugin's settings. The constructor makes sure the data folder and a YAML settings file
 * exist, copying the bundled default when the file is missing, and then parses that file.
 * loadConfig copies each key into a field and falls back to the matching constant when a key is
 * absent. reloadConfig parses the file again and repeats that copy. Until loadConfig has run, the
 * boolean getters return false and the string getters return null.
 */
package com.belmevia.bcountrygreeting;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Config {

	private File dataFolder;
	private File configFile;
	private Plugin plugin;
	/**
	 * Parsed YAML tree; the constructor sets it, reloadConfig replaces it, and only loadConfig
	 * reads it.
	 */
	private Configuration configuration;

	/**
	 * Each public constant is the fallback for one key in loadConfig, and the private field beside
	 * it holds the value in use; only loadConfig assigns these fields.
	 */
	public static final boolean LOGGING_CSV = true;
	private boolean loggingCSV;
	public boolean getLoggingCSV() { return loggingCSV; }

	public static final boolean GEOIP_KEEPINMEMORY = false;
	private boolean geoIpKeepInMemory;
	public boolean getGeoIpKeepInMemory() { return geoIpKeepInMemory; }

	/**
	 * The listeners turn & into colour codes in these templates and substitute %player%, %country%
	 * and %ip%; an empty join, IP or leave template stops that message from being sent.
	 */
	public static final String JOIN_PLAYER  = "&a%player% has joined from %country%!";
	private String joinPlayer;
	public String getJoinPlayer() { return joinPlayer; }
	public static final String JOIN_STAFF = "&aA staff member has joined!";
	private String joinStaff;
	public String getJoinStaff() { return joinStaff; }
	public static final String JOIN_IP = "&f( IP: %ip% )";
	private String joinIP;
	public String getJoinIP() { return joinIP; }

	public static final String LEAVE_PLAYER  = "&c%player% has disconnected.";
	private String leavePlayer;
	public String getLeavePlayer() { return leavePlayer; }
	public static final String LEAVE_STAFF = "&cA staff member has disconnected.";
	private String leaveStaff;
	public String getLeaveStaff() { return leaveStaff; }

	/**
	 * When false, a login whose GeoIP country equals the anonymous-proxy name is kicked with the
	 * disconnect text, and the alert is broadcast instead of a join message.
	 */
	public static final boolean PROXY_LOGIN_ALLOW = false;
	private boolean proxyLoginAllow;
	public boolean getProxyLoginAllow() { return proxyLoginAllow; }
	public static final String PROXY_LOGIN_ALERT_MSG = "&4Warning: %player% tried to connect via proxy!";
	private String proxyLoginAlertMsg;
	public String getProxyLoginAlertMsg() { return proxyLoginAlertMsg; }
	public static final String PROXY_LOGIN_DISCONNECT_MSG  = "No proxy logins allowed.";
	private String proxyLoginDisconnectMsg;
	public String getProxyLoginDisconnectMsg() { return proxyLoginDisconnectMsg; }


	public Config(File f, Plugin p) {

		dataFolder = f;
		plugin = p;
		configuration = null;

		// File.mkdir creates only the last folder level, so the parent folder must already exist.
		if (!dataFolder.exists()) dataFolder.mkdir();

		configFile = new File(dataFolder, Global.CONFIG_FILE);

		// Only a missing file is replaced by the bundled resource, so an existing file, even an
		// edited one, is left alone.
		if (!configFile.exists()) {
			try (InputStream in = plugin.getResourceAsStream(Global.CONFIG_FILE)) {
				Files.copy(in, configFile.toPath());
			} catch (IOException e) {
				e.printStackTrace();
				plugin.getLogger().warning("Could not copy a default config.");
			}
		}
		try {
			// Parsing happens here, but no field is filled until loadConfig is called.
			configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
		} catch (IOException e) {
			e.printStackTrace();
			plugin.getLogger().warning("Could not load a default config.");
		}
	}

	public void loadConfig() {

		// getBoolean and getString return the supplied default when a key is missing, so a partial
		// file still yields every setting.
		loggingCSV = configuration.getBoolean("logging.csv", LOGGING_CSV);
		geoIpKeepInMemory = configuration.getBoolean("geoip.keepinmemory", GEOIP_KEEPINMEMORY);

		joinPlayer = configuration.getString("join.player", JOIN_PLAYER);
		joinStaff = configuration.getString("join.staff", JOIN_STAFF);
		joinIP = configuration.getString("join.ip", JOIN_IP);

		leavePlayer = configuration.getString("leave.player", LEAVE_PLAYER);
		leaveStaff = configuration.getString("leave.staff", LEAVE_STAFF);

		proxyLoginAllow = configuration.getBoolean("proxylogin.allow", PROXY_LOGIN_ALLOW);
		proxyLoginAlertMsg = configuration.getString("proxylogin.alertmsg", PROXY_LOGIN_ALERT_MSG);
		proxyLoginDisconnectMsg = configuration.getString("proxylogin.disconnectmsg", PROXY_LOGIN_DISCONNECT_MSG);
	}

	public void reloadConfig() {
		try {
			// If the load below throws, the old tree is already discarded and loadConfig is
			// skipped, so the fields keep their previous values.
			configuration = null;
			configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
			loadConfig();
		} catch (IOException e) {
			e.printStackTrace();
			plugin.getLogger().warning("Could not load a default config.");
		}
	}

}
