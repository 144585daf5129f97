/*
 * Shared constants and the CSV logger used by both listeners. Each connect or disconnect appends
 * one row to an hourly file in the plugin folder.
 */
package com.belmevia.bcountrygreeting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Global {

	/**
	 * The listeners replace this character with the section sign, so & codes in templates become
	 * chat colour codes.
	 */
	public static final char MINECRAFT_AMPERSAND = '&';
	public static final char MINECRAFT_CHATSIGN = '§';

	public static final String GEOIP_FILE  = "GeoIP.dat";
	public static final String CONFIG_FILE  = "config.yml";

	/**
	 * OnConnect treats a country lookup result exactly equal to this string as a proxy login.
	 */
	public static final String ANON_PROXY_STR = "Anonymous Proxy";

	public static final String WILDCARD_USER = "%player%";
	public static final String WILDCARD_COUNTRY = "%country%";
	public static final String WILDCARD_IPADDRESS = "%ip%";

	public static final char ACTION_CONNECT = 'C';
	public static final char ACTION_DISCONNECT = 'D';

	public static void appendToCsv(char whatHaveYouDone, String playerName, String ipAddress, String dataFolder, int mineVer) {

		try {
			String data = "";

			data = data.concat(whatHaveYouDone + ",");
			data = data.concat(getUnixTimestamp() + ",");
			data = data.concat(playerName + ",");
			data = data.concat(ipAddress + ",");
			data = data.concat(mineVer + ",");
			data = data.concat(getMineVersion(mineVer));

			// The pattern stops at the hour, so a new file named like yyyy-MM-dd_HH.csv starts
			// each hour.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH");
			File file = new File(dataFolder + dateFormat.format(new Date()) + ".csv");
			if (!file.exists()) {
				file.createNewFile();
			}

			// Append mode keeps earlier rows; the path matches the file's own because its name was
			// built from the same dataFolder.
			FileWriter fileWritter = new FileWriter(dataFolder + file.getName(), true);
	        BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
	        bufferWritter.write(data);
	        bufferWritter.newLine();
	        bufferWritter.close();
	        fileWritter.close();

		} catch (IOException e) {
			// I/O errors are only printed, so logging does not throw into the calling event
			// handler.
			e.printStackTrace();
		}

	}

	public static int getUnixTimestamp() {
		return (int) (System.currentTimeMillis()/1000);
	}

	/**
	 * Only protocol numbers 4, 5 and 47 get a label; any other number, for example 107, is logged
	 * as unknown.
	 */
	private static String getMineVersion(int mineVer) {

		switch (mineVer) {
			case 4:
				return "1.7.2-4-5";
			case 5:
				return "1.7.9-10";
			case 47:
				return "1.8.0-1-2";
			default:
				return "unknown";
		}

	}

}
