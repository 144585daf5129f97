package com.belmevia.bcountrygreeting;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Main functionality to display messages when user disconnects from network
 * @category Listeners
 *
 */
public class OnDisconnect implements Listener {

	/** Configuration data */
	private Config conf;
	
	/** Data folder path */
	private String dataFolder;
	
	/** Reference to Main class to enable Co-Routine */
	private Main _main;
	
	/**
	 * Constructor required to keep instance
	 * @param main
	 */
	public OnDisconnect(Main main) {
		// The Main reference is kept so CSV writes can be scheduled asynchronously through the
		// proxy scheduler.
		_main = main;
	}
	
	/**
	 * Set configuration data before event fires
	 * @param c Configuration artifact
	 */
	public void setConf( Config c ) {
		// Must be called before registration; the handler dereferences conf without a null check.
		conf = c;
	}
	
	/**
	 * Set data folder path before event fires
	 * @param path
	 */
	public void setDataFolder( String path ) {
		// Expected to end with a file separator, matching how OnConnect receives it.
		dataFolder = path;
	}
	
	/**
	 * Event fires when player disconnects from the network
	 * @param event
	 */
	@EventHandler
	public void onPlayerDisconnectEvent(PlayerDisconnectEvent event) {
		// Player's IP address
		String ipAddress = event.getPlayer().getAddress().getAddress().toString().replace("/", "");
		
		// Message for printing
		String message = "";
		
		// Disconnected player
		ProxiedPlayer leftPlayer = event.getPlayer();

		// Send bye message to everyone
		// Which Staff or Player message does the player qualify for?
		if( leftPlayer.hasPermission("bcountrygreeting.staff") )
			message = message.concat( conf.getLeaveStaff() );
		else
			message = message.concat( conf.getLeavePlayer() );
			
		// Parse in wildcard strings and do chat codes on message
		message = message.replace(Global.MINECRAFT_AMPERSAND, Global.MINECRAFT_CHATSIGN)
				.replace(Global.WILDCARD_USER, leftPlayer.getDisplayName());
		
		// If we actually have a message to release
		if( !message.equals("") ) {
			// Send it to all who are still logged into the network
			for( ProxiedPlayer player : ProxyServer.getInstance().getPlayers() )
			{
				// Parse message for printing
				player.sendMessage(new TextComponent( message ));
			}
		}
		
		// If we wish to output disconnect events unto CSV
		if( conf.getLoggingCSV() ) {
			// Disconnect rows share the CSV format of connect rows, differing only in the action
			// character.
			Global.appendToCsv(_main, 
					Global.ACTION_DISCONNECT, 
					leftPlayer.getName(),
					ipAddress,
					dataFolder,
					event.getPlayer().getPendingConnection().getVersion());
		}
	}
}
