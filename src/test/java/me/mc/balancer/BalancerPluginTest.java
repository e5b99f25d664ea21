/*
 * Runs BalancerPlugin end to end against a StandInProxy and two GameServer instances on loopback
 * ports. Before onEnable, a config file is written into a fresh temporary data folder. The setup
 * waits until the pings have recorded hub1's three players, so each test starts from known scores.
 * The join helper sends a ServerConnectEvent through the proxy's PluginManager and reads the
 * target the plug-in left in it. BalancerPlugin.BALANCED_SERVERS is static and read by every test,
 * and onDisable runs after each one.
 */
package me.mc.balancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerConnectEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import stub.GameServer;
import stub.StandInProxy;

public class BalancerPluginTest {

    @TempDir
    File dataFolder;
    private GameServer hub1;
    private GameServer hub2;
    private StandInProxy proxy;
    private BalancerPlugin plugin;

    /**
     * Only the proxy's plug-in class loader can construct a Plugin, so tests take a mock that runs
     * the real methods, with what the proxy would have set.
     */
    public static BalancerPlugin plugin (ProxyServer proxy, File dataFolder, Logger logger) {
        // A Mockito mock runs no constructor or field initializer, so the plug-in's own fields
        // start as null or zero before onEnable.
        BalancerPlugin plugin = mock(BalancerPlugin.class, CALLS_REAL_METHODS);
        // doReturn is used because when(plugin.getProxy()) would call the real method while the
        // stub is being set up.
        doReturn(proxy).when(plugin).getProxy();
        doReturn(dataFolder).when(plugin).getDataFolder();
        doReturn(logger).when(plugin).getLogger();
        return plugin;
    }

    @BeforeEach
    void enable () throws Exception {
        // Port 0 takes a free port; the second argument is the players-online count each ping
        // reports.
        hub1 = new GameServer(0, 3);
        hub2 = new GameServer(0, 1);
        proxy = new StandInProxy("hub=127.0.0.1:1", "hub1=127.0.0.1:" + hub1.getPort(),
                "hub2=127.0.0.1:" + hub2.getPort(), "lobby=127.0.0.1:1", "none=127.0.0.1:1");
        // The hub and both patterns match hub1 and hub2 but not hub or lobby, and (none)(\d+)
        // matches no server. The long pingDelay keeps a second round of pings from resetting the
        // scores that the join tests count up.
        Files.writeString(new File(dataFolder, "config.json").toPath(), "{\"pingDelay\": 60000, \"pingTimeout\": 500, \"entries\": ["
                + "{\"mountPoint\": \"hub\", \"pattern\": \"(hub)(\\\\d+)\", \"createCommand\": true},"
                + "{\"mountPoint\": \"both\", \"pattern\": \"hub\\\\d\", \"createCommand\": false},"
                + "{\"mountPoint\": \"none\", \"pattern\": \"(none)(\\\\d+)\", \"createCommand\": true}]}");
        plugin = plugin(proxy, dataFolder, Logger.getLogger("test"));
        plugin.onEnable();
        // the first ping comes after one second
        for (int i = 0; i < 50 && (score("hub", "hub1") != 3 || score("both", "hub1") != 3); i++) {
            Thread.sleep(100);
        }
    }

    @AfterEach
    void disable () throws Exception {
        plugin.onDisable();
        hub1.close();
        hub2.close();
    }

    private int score (String balancer, String server) {
        return BalancerPlugin.BALANCED_SERVERS.get(balancer).getServers().getScore(proxy.getServerInfo(server));
    }

    /**
     * With on null, getServer returns Mockito's default null, as for a player joining the network.
     * Only the permission balancer.hub is stubbed.
     */
    private ProxiedPlayer player (String on, boolean permitted) {
        ProxiedPlayer player = mock(ProxiedPlayer.class);
        if (on != null) {
            Server server = mock(Server.class);
            when(server.getInfo()).thenReturn(proxy.getServerInfo(on));
            when(player.getServer()).thenReturn(server);
        }
        when(player.hasPermission("balancer.hub")).thenReturn(permitted);
        return player;
    }

    private String join (String from, String to) {
        // The joining player lacks the permission, so routing on join does not depend on it.
        ServerConnectEvent event = new ServerConnectEvent(player(from, false), proxy.getServerInfo(to));
        // callEvent returns the event after all listeners ran, so getTarget is whatever the
        // plug-in set.
        return proxy.getPluginManager().callEvent(event).getTarget().getName();
    }

    @Test
    void enableGivesOnlyMatchingEntriesTheirCommandListenerAndPings () {
        assertEquals(Set.of("hub", "both", "none"), BalancerPlugin.BALANCED_SERVERS.keySet());
        Set<String> commands = proxy.getPluginManager().getCommands().stream().map(Map.Entry::getKey).collect(Collectors.toSet());
        assertEquals(Set.of("hub"), commands);
        assertEquals(1, score("hub", "hub2"));
        assertFalse(BalancerPlugin.BALANCED_SERVERS.get("none").isValid());
        // The none balancer has no servers and is not valid, so a join to its mount point keeps
        // its target.
        assertEquals("none", join(null, "none"));
    }

    @Test
    void joinToTheMountPointGoesToTheLeastLoadedServer () {
        assertEquals("lobby", join(null, "lobby"));
        // hub1 has 3 and hub2 has 1, so hub2 is chosen and rises to 2. The next join comes from
        // hub1: hub2 (2) is still lower than hub1 (3), so hub2 rises to 3 and hub1 falls to 2. The
        // both balancer tracks hub1 as well, so its hub1 score falls too.
        assertEquals("hub2", join(null, "hub"));
        assertEquals(2, score("hub", "hub2"));
        assertEquals("hub2", join("hub1", "hub"));
        assertEquals(3, score("hub", "hub2"));
        assertEquals(2, score("hub", "hub1"));
        assertEquals(2, score("both", "hub1"));
    }

    @Test
    void hubCommandSendsPlayersFromOtherServersToTheMountPoint () {
        ProxiedPlayer onLobby = player("lobby", true);
        // The command connects the player to the mount point's own ServerInfo, not to a chosen hub
        // server.
        assertTrue(proxy.getPluginManager().dispatchCommand(onLobby, "hub"));
        verify(onLobby).connect(proxy.getServerInfo("hub"));

        ProxiedPlayer onHub1 = player("hub1", true);
        proxy.getPluginManager().dispatchCommand(onHub1, "hub");
        ArgumentCaptor<BaseComponent[]> message = ArgumentCaptor.forClass(BaseComponent[].class);
        verify(onHub1).sendMessage(message.capture());
        // A player already on a server of the balancer gets a red message and no connect.
        assertEquals("You're already connected to hub", BaseComponent.toPlainText(message.getValue()));
        assertEquals(ChatColor.RED, message.getValue()[0].getColor());
        verify(onHub1, never()).connect(any(ServerInfo.class));
    }

    @Test
    void hubCommandIgnoresTheConsoleAndPlayersWithoutPermission () {
        CommandSender console = mock(CommandSender.class);
        proxy.getPluginManager().dispatchCommand(console, "hub");
        // The console gets no reply at all, not even an error message.
        verifyNoInteractions(console);

        ProxiedPlayer unpermitted = player("lobby", false);
        proxy.getPluginManager().dispatchCommand(unpermitted, "hub");
        verify(unpermitted, never()).connect(any(ServerInfo.class));
        verify(unpermitted, never()).sendMessage(any(BaseComponent[].class));
    }

    @Test
    void disableEndsThePingPool () throws InterruptedException {
        // The pool's threads are found by name prefix; join(1000) gives each up to a second to end
        // after onDisable.
        assertTrue(pingThreads().size() > 0);
        plugin.onDisable();
        for (Thread thread : pingThreads()) {
            thread.join(1000);
        }
        assertTrue(pingThreads().isEmpty());
    }

    private Set<Thread> pingThreads () {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("mcBalancer-ping-thread")).collect(Collectors.toSet());
    }
}
