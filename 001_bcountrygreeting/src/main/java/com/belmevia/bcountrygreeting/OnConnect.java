/*
 * Handles each completed login. It looks up the player's country in the GeoIP file. It then either
 * kicks a player arriving from an anonymous proxy, when that is disallowed, and broadcasts an
 * alert, or builds a staff or player join message. The joining player and the other online players
 * get the message, and those with the showip permission also get the IP line. Finally a CSV row is
 * appended if logging is on. Both setters must be called before registration because every event
 * reads the Config and the folder path.
 */
package com.belmevia.bcountrygreeting;

import com.maxmind.geoip.LookupService;

import java.io.IOException;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class OnConnect implements Listener {

	private Config conf;
	private String dataFolder;

	public void setConf(Config conf) {
		this.conf = conf;
	}

	public void setDataFolder(String dataFolder) {
		this.dataFolder = dataFolder;
	}

	@EventHandler
	public void onPostLogin(PostLoginEvent event) {

		String ipAddress = event.getPlayer().getAddress().getAddress().toString().replace("/", "");
		String message = "";
		String country = "N/A";
		ProxiedPlayer joinedPlayer = event.getPlayer();
		LookupService lookupService = null;

		// Use GeoIP to determine the country of origin.
		try {
			if (!conf.getGeoIpKeepInMemory()) {
				// Standard mode reads from the file on each lookup, while memory-cache mode loads
				// the whole database first; either way, a new service is opened and closed on
				// every login.
				lookupService = new LookupService(dataFolder + Global.GEOIP_FILE, LookupService.GEOIP_STANDARD);
			} else {
				lookupService = new LookupService(dataFolder + Global.GEOIP_FILE, LookupService.GEOIP_MEMORY_CACHE);
			}
			// country stays "N/A", the name the database gives an address it doesn't list, if
			// opening the database fails.
			country = lookupService.getCountry(ipAddress).getName();
			lookupService.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		// Check for proxy origin.
		if (!conf.getProxyLoginAllow() && country.equals(Global.ANON_PROXY_STR)) {
			joinedPlayer.disconnect(new TextComponent(conf.getProxyLoginDisconnectMsg()));
			// The kicked player gets only the disconnect text. The alert built here goes out in
			// the broadcast loop below, which also sends the IP line to showip holders.
			message = message.concat(conf.getProxyLoginAlertMsg())
								.replace(Global.MINECRAFT_AMPERSAND, Global.MINECRAFT_CHATSIGN)
								.replace(Global.WILDCARD_USER, joinedPlayer.getDisplayName())
									.replace(Global.WILDCARD_COUNTRY, country);
		} else {
			// Pick Join Message by staff permissions.
			if (joinedPlayer.hasPermission("bcountrygreeting.staff")) {
				message = message.concat(conf.getJoinStaff());
			} else {
				message = message.concat(conf.getJoinPlayer());
			}
			// Colour codes are converted before placeholders are filled, so an & inside a display
			// name is not turned into a colour.
			message = message.replace(Global.MINECRAFT_AMPERSAND, Global.MINECRAFT_CHATSIGN)
							.replace(Global.WILDCARD_USER, joinedPlayer.getDisplayName())
								.replace(Global.WILDCARD_COUNTRY, country);

			// Send to player.
			if (!message.equals("")) {
				event.getPlayer().sendMessage(new TextComponent(message));
			}

			// Display IP address if you have permission to do so.
			if (joinedPlayer.hasPermission("bcountrygreeting.showip") && !conf.getJoinIP().equals("")) {
				joinedPlayer.sendMessage(new TextComponent(conf.getJoinIP().replace(Global.MINECRAFT_AMPERSAND, Global.MINECRAFT_CHATSIGN)
																			.replace(Global.WILDCARD_IPADDRESS, ipAddress)
																			));
			}
		}

		// Send to everyone involved.
		for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
			// On the join path the joining player already got both lines above, so the loop skips
			// that player by identity.
			if (player == joinedPlayer) continue;
			if (!message.equals("")) {
				player.sendMessage(new TextComponent(message));
			}
			if (player.hasPermission("bcountrygreeting.showip") && !conf.getJoinIP().equals("")) {
				player.sendMessage(new TextComponent(conf.getJoinIP().replace(Global.MINECRAFT_AMPERSAND, Global.MINECRAFT_CHATSIGN)
																		.replace(Global.WILDCARD_IPADDRESS, ipAddress)
																		));
			}
		}

		// CSV Yo.
		if (conf.getLoggingCSV()) {
			// Rows use the account name rather than the display name, together with the protocol
			// number the client reported.
			Global.appendToCsv(Global.ACTION_CONNECT, joinedPlayer.getName(), ipAddress, dataFolder, event.getPlayer().getPendingConnection().getVersion());
		}

	}

}
