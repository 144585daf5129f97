/*
 * Defines a BungeeCord proxy command that reloads the shared Config and tells the sender it
 * succeeded.
 */
package com.belmevia.bcountrygreeting.commands;

import com.belmevia.bcountrygreeting.Config;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

public class BCountryReload extends Command{
    Config config;

    /**
     * Must be called before the command first runs, because execute uses config directly.
     */
    public void setConfig(Config config)
    {
        this.config = config;
    }

    public BCountryReload ()
    {
        // The first argument is the command name and the second is the permission node the proxy
        // requires of senders.
        super("bcountryreload", "bcountrygreeting.reload");
    }

    public void execute(CommandSender sender, String[] args)
    {
        config.reloadConfig();

        sender.sendMessage(new TextComponent("Reloaded configuration successfully."));
    }

}
