package com.belmevia.bcountrygreeting;

import com.belmevia.bcountrygreeting.commands.BCountryReload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Plugin entry point; listeners and the reload command all share the single Config built in
 * onEnable.
 */
public class Main extends Plugin {
	
	/* OnEnable */
	@Override
	public void onEnable() {
		getLogger().info("Preparing to dispense product.");
		
		// Create data folder if not existing
		if( !getDataFolder().exists() ) {
			// The data folder must exist before the GeoIP copy and config load write into it;
			// mkdir creates only the last path level.
			getDataFolder().mkdir();
		}
		
		// Load GeoIP for connection listener
		File geoip = new File(getDataFolder(), Global.GEOIP_FILE);
		// An existing GeoIP.dat is left untouched, so a user-supplied database is never
		// overwritten by the bundled one.
		if( !geoip.exists() ) {
			getLogger().info("Error 404: GeoIP.dat Not Found! Copying a default one.");
			this.performGeoipCopy( geoip );
		}
		
		// Load configuration
		Config conf = new Config( getDataFolder(), this );
		// Config is loaded before any listener is registered, so handlers never see it unloaded.
		conf.loadConfig();
		
		// Assign configuration into reload command
		BCountryReload bcr = new BCountryReload();
		bcr.setConfig( conf );
		getProxy().getPluginManager().registerCommand(this, bcr);
		
		// Register connection listener
		OnConnect oc = new OnConnect( this );
		oc.setConf( conf );
		// Listeners build file paths by plain concatenation, so the path must end with a
		// separator.
		oc.setDataFolder( getDataFolder() + File.separator );
		getProxy().getPluginManager().registerListener(this, oc);
		
		// Register disconnection listener
		OnDisconnect od = new OnDisconnect( this );
		od.setConf( conf );
		od.setDataFolder( getDataFolder() + File.separator );
		getProxy().getPluginManager().registerListener(this, od);
		
		getLogger().info("Activated.");
	}
	
	/**
	 * Copy included GeoIP data file into data folder
	 * @param geoip
	 */
	private void performGeoipCopy( File geoip ) {
		try( InputStream in = getResourceAsStream(Global.GEOIP_FILE) ) {
			// Files.copy fails if the target already exists, which is why the caller checks
			// existence first.
			Files.copy(in, geoip.toPath());
		} catch (IOException e) {
			e.printStackTrace();
			getLogger().warning("Could not copy default GeoIP.dat file.");
		}
	}

	/* OnDisable */
	@Override
	public void onDisable() {
		getLogger().info("I don't hate you.");
	}
}
