/*
 * Plugin entry point. On enable it makes sure the data folder holds the GeoIP database and the
 * settings file, and loads the settings once. It then hands that single Config to the reload
 * command and to both listeners, so a reload is seen by all of them. The listeners also get the
 * folder path with a trailing separator, which their file paths rely on.
 */
package com.belmevia.bcountrygreeting;

import com.belmevia.bcountrygreeting.commands.BCountryReload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;

public class Main extends Plugin {

	public void onEnable() {
		getLogger().info("Preparing to dispense product.");

		// The folder must exist before either default file can be copied into it.
		if (!getDataFolder().exists()) getDataFolder().mkdir();

		File geoip = new File(getDataFolder(), Global.GEOIP_FILE);

		// An existing database is never overwritten, so a replaced copy survives restarts.
		if (!geoip.exists()) {
			getLogger().info("Error 404: " + Global.GEOIP_FILE + " Not Found! Copying a default one.");
			performGeoipCopy(geoip);
		}

		// Do this first to initialize the configuration file.
		Config conf = new Config(getDataFolder(), this);
		// Runs before the listeners are registered, so the first event already sees loaded values
		// rather than null templates.
		conf.loadConfig();

		// Register the reload command.
		BCountryReload bcr = new BCountryReload();
		bcr.setConfig(conf);
		getProxy().getPluginManager().registerCommand(this, bcr);

		// Register player connection listeners.
		OnConnect oc = new OnConnect();
		oc.setConf(conf);
		oc.setDataFolder(getDataFolder() + File.separator);
		getProxy().getPluginManager().registerListener(this, oc);

		OnDisconnect od = new OnDisconnect();
		od.setConf(conf);
		od.setDataFolder(getDataFolder() + File.separator);
		getProxy().getPluginManager().registerListener(this, od);

		getLogger().info("Activated.");

	}

	public void onDisable() {
		getLogger().info("I don't hate you.");
	}

	/**
	 * Copy failures are logged and not rethrown, so enabling continues without the database file.
	 */
	private void performGeoipCopy(File geoip) {
		try (InputStream in = getResourceAsStream(Global.GEOIP_FILE)) {
			Files.copy(in, geoip.toPath());
		} catch (IOException e) {
			e.printStackTrace();
			getLogger().warning("Could not copy default GeoIP.dat file.");
		}
	}

}
