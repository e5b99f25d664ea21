/*
 * Proxy command that sends a player to a fixed server unless the server they are on already
 * matches the group's pattern, in which case they get a red notice instead.
 */
package me.mc.balancer;

import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class HubCommand extends Command {

    private Pattern pattern;
    private BaseComponent[] errorMessage;
    private ServerInfo connectTo;

    public HubCommand (String command, Pattern pattern, ServerInfo connectTo) {
        super(command);

        this.pattern = pattern;
        // Built once per command; for the command hub the text reads You're already connected to
        // hub.
        this.errorMessage = new ComponentBuilder("You're already connected to " + command).color(ChatColor.RED).create();
        this.connectTo = connectTo;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Console senders and players without balancer.<command name>, such as balancer.hub, get
        // no reply at all.
        if (!(sender instanceof ProxiedPlayer) || !sender.hasPermission("balancer." + getName())) return;

        ProxiedPlayer player = ((ProxiedPlayer) sender);
        // find accepts a match anywhere in the name: with (hub)(\d+) a player on hub2 or myhub3 is
        // refused, while one on lobby is connected.
        if (!pattern.matcher(player.getServer().getInfo().getName()).find()) {
            player.connect(connectTo);
        } else {
            player.sendMessage(errorMessage);
        }
    }
}
