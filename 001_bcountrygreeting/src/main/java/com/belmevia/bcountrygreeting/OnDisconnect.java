/*
 * Announces each disconnect. It picks the staff or player leave template by permission, fills in
 * colour codes and the display name, and sends the result to every player the proxy lists. It then
 * appends a CSV row when logging is on. Unlike joins, no country or IP line is shown, though the
 * IP still goes into the CSV row.
 */
package com.belmevia.bcountrygreeting;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class OnDisconnect implements Listener {

	private Config conf;
	private String dataFolder;

	public void setConf(Config conf) {
		this.conf = conf;
	}

	public void setDataFolder(String dataFolder) {
		this.dataFolder = dataFolder;
	}

	@EventHandler
	public void onPlayerDisconnectEvent(PlayerDisconnectEvent event) {

		String ipAddress = event.getPlayer().getAddress().getAddress().toString().replace("/", "");
		String message = "";
		ProxiedPlayer leftPlayer = event.getPlayer();

		// Pick Leave Message by staff permissions.
		if (leftPlayer.hasPermission("bcountrygreeting.staff")) {
			message = message.concat(conf.getLeaveStaff());
		} else {
			message = message.concat(conf.getLeavePlayer());
		}
		// Only %player% is substituted here, so a %country% or %ip% in a leave template stays
		// literal.
		message = message.replace(Global.MINECRAFT_AMPERSAND, Global.MINECRAFT_CHATSIGN)
						.replace(Global.WILDCARD_USER, leftPlayer.getDisplayName());

		// Send to everyone involved.
		if (!message.equals("")) {
			// Unlike OnConnect, no player is skipped in this loop.
			for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
				player.sendMessage(new TextComponent(message));
			}
		}

		// CSV Yo.
		if (conf.getLoggingCSV()) {
			// The same CSV format as joins is used, with action D in the first column.
			Global.appendToCsv(Global.ACTION_DISCONNECT, leftPlayer.getName(), ipAddress, dataFolder, event.getPlayer().getPendingConnection().getVersion());
		}

	}

}
