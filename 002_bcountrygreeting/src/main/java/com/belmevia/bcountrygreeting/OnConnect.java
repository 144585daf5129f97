package com.belmevia.bcountrygreeting;

import com.maxmind.geoip.LookupService;

import java.io.IOException;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Main functionality to display messages when user connects to network
 * @category Listeners
 *
 */
public class OnConnect implements Listener {

	/** Configuration data */
	private Config conf;
	
	/** Data folder for reading GeoIP data */
	private String dataFolder;
	
	/** Reference to Main class to enable Co-Routine */
	private Main _main;
	
	/**
	 * Constructor required to keep instance
	 * @param main
	 */
	public OnConnect(Main main) {
		_main = main;
	}
	
	/**
	 * Set configuration data before event fires
	 * @param c Configuration artifact
	 */
	public void setConf( Config c ) {
		conf = c;
	}
	
	/**
	 * Set data folder path before event fires
	 * @param path
	 */
	public void setDataFolder( String path ) {
		dataFolder = path;
	}
	
	/**
	 * Event fires when player connected to the network
	 * @param event
	 */
	@EventHandler
	public void onPostLogin(PostLoginEvent event) {
		// Player's IP address
		String ipAddress = event.getPlayer().getAddress().getAddress().toString().replace("/", "");
		
		// Message for printing
		String message = "";
		
		// Checked country
		String country = "N/A";
		
		// Connected player
		ProxiedPlayer joinedPlayer = event.getPlayer();
		
		// Initialise Maxmind GeoIP lookup service
		LookupService lookupService = null;
		try {			
			// Standard mode reads the file on every lookup; memory-cache mode loads the whole
			// dataset each time a service is created here.
			if( !conf.getGeoIpKeepInMemory() ) {
				// Read the file each time
				lookupService = new LookupService(dataFolder + Global.GEOIP_FILE, LookupService.GEOIP_STANDARD);
			} else {
				// Keep loaded GeoIP dataset in memory
				lookupService = new LookupService(dataFolder + Global.GEOIP_FILE, LookupService.GEOIP_MEMORY_CACHE);
			}
			// If the database cannot be opened, country stays "N/A", the name the database gives
			// an address it doesn't list.
			country = lookupService.getCountry( ipAddress ).getName();
			lookupService.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// Check if we will allow anonymous proxy connections
		if( !conf.getProxyLoginAllow() && country.equals(Global.ANON_PROXY_STR) ) {
			// Disallowed, so kick player
			joinedPlayer.disconnect( new TextComponent( conf.getProxyLoginDisconnectMsg() ) );
			
			// And also alert admins
			message = message.concat( conf.getProxyLoginAlertMsg() )
					.replace(Global.MINECRAFT_AMPERSAND, Global.MINECRAFT_CHATSIGN)
					.replace(Global.WILDCARD_USER, joinedPlayer.getDisplayName())
					.replace(Global.WILDCARD_COUNTRY, country);
		} else {
			// Allowed, so greet them
			if( joinedPlayer.hasPermission("bcountrygreeting.staff") )
				message = message.concat( conf.getJoinStaff() );
			else
				message = message.concat( conf.getJoinPlayer() );
				
			// Parse wildcards inside message
			message = message.replace(Global.MINECRAFT_AMPERSAND, Global.MINECRAFT_CHATSIGN)
					.replace(Global.WILDCARD_USER, joinedPlayer.getDisplayName())
					.replace(Global.WILDCARD_COUNTRY, country);
			
			// If we really are printing something
			if( !message.equals("") )
				// Parse message for printing
				event.getPlayer().sendMessage(new TextComponent( message ));
			
			// If player is allowed to view IP of whoever joined, and we are actually printing them
			if( joinedPlayer.hasPermission("bcountrygreeting.showip") && !conf.getJoinIP().equals("") ) {
				// The joining player receives the IP line here; the broadcast loop below passes
				// over them, since they are already in the player list.
				joinedPlayer.sendMessage(new TextComponent( 
						conf.getJoinIP()
						.replace(Global.MINECRAFT_AMPERSAND, Global.MINECRAFT_CHATSIGN)
						.replace(Global.WILDCARD_IPADDRESS, ipAddress)
					)
				);
			}
			
		}
		
		// Send message, and IP to those allowed to view it, to players in the network
		for( ProxiedPlayer player : ProxyServer.getInstance().getPlayers() )
		{
			// The joining player got their lines above
			if( player == joinedPlayer )
				continue;
			// If we really are printing something
			if( !message.equals("") )
				// Parse message for printing
				player.sendMessage(new TextComponent( message ));
			
			// If player is allowed to view IP of whoever joined, and we are actually printing them
			if( player.hasPermission("bcountrygreeting.showip") && !conf.getJoinIP().equals("") ) {
				// The IP line goes only to holders of bcountrygreeting.showip, and only if the
				// configured template is non-empty.
				player.sendMessage(new TextComponent( 
						conf.getJoinIP()
						.replace(Global.MINECRAFT_AMPERSAND, Global.MINECRAFT_CHATSIGN)
						.replace(Global.WILDCARD_IPADDRESS, ipAddress)
					)
				);
			}
		}
		
		// If we wish to output connect events unto CSV
		if( conf.getLoggingCSV() ) {
			// The protocol version is read from the pending connection so the CSV row can record
			// the client version.
			Global.appendToCsv(_main,
					Global.ACTION_CONNECT,
					joinedPlayer.getName(),
					ipAddress,
					dataFolder,
					event.getPlayer().getPendingConnection().getVersion());
		}
	}
}
