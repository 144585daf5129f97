package com.belmevia.bcountrygreeting;

import com.belmevia.bcountrygreeting.classes.AppendCsvClass;

import java.io.File;

/**
 * Global class which carries static final Strings & character constants
 *
 */
public class Global {

	/** Colour/formatting char as one might write it */
	public static final char MINECRAFT_AMPERSAND = '&';
	
	/** Minecraft's default colour/formatting char */
	public static final char MINECRAFT_CHATSIGN = '\u00a7';
	
	/** GeoIP data file filename */
	public static final String GEOIP_FILE = "GeoIP.dat";
	
	/** Configuration filename */
	public static final String CONFIG_FILE = "config.yml";
	
	/** "Anonymous Proxy" fixed String */
	public static final String ANON_PROXY_STR = "Anonymous Proxy";
	
	/** Replacing pattern for player name string */
	public static final String WILDCARD_USER = "%player%";
	
	/** Replacing pattern for country name string */
	public static final String WILDCARD_COUNTRY = "%country%";
	
	/** Replacing pattern for player IP address string */
	public static final String WILDCARD_IPADDRESS = "%ip%";
	
	/** Player connect action CSV filing */
	public static final char ACTION_CONNECT = 'C';
	
	/** Player disconnect action CSV filing */
	public static final char ACTION_DISCONNECT = 'D';
	
	
	/**
	 * Append connect/disconnect data into CSV
	 * @param action Action character
	 * @param playerName Player name string to be recorded
	 * @param ipAddress IP address string to be recorded
	 * @param dataFolder Data folder path string
	 */
	public static void appendToCsv(Main m, char action, String playerName, String ipAddress, String dataFolder, int mineVer) {
		// The CSV row is action, Unix seconds, player name, IP, protocol number and version label;
		// names or IPs containing a comma would shift later columns. The folder passed in is not
		// used; the plugin's own data folder is taken instead.
		AppendCsvClass acc = new AppendCsvClass(action + "," + Global.getUnixTimestamp() + "," + playerName + "," + ipAddress + "," + mineVer + "," + getMineVersion(mineVer), m.getDataFolder() + File.separator);
		// The file write runs on a proxy scheduler thread so the event handler does not block on
		// disk I/O.
		m.getProxy().getScheduler().runAsync(m, acc);
	}
	
	/**
	 * Get Unix timestamp of current time
	 * @return
	 */
	public static int getUnixTimestamp() {
		// Seconds since the epoch, narrowed to int; this overflows once the seconds exceed
		// Integer.MAX_VALUE.
		return (int) (System.currentTimeMillis() / 1000L);
	}
	
	/**
	 * Get the version of Minecraft the client is using.
	 * @param mineVer Minecraft protocol version returned from the client connection
	 * @return The version the protocol is associated with
	 */
	private static String getMineVersion(int mineVer) {
		// Maps a client protocol number to a version label; any number not listed here is logged
		// as "unknown".
		switch(mineVer) {
			case 4: return "1.7.2-4-5";
			case 5: return "1.7.9-10";
			case 47: return "1.8.0-1-2";
			default: return "unknown";
			
		}
	}
}
