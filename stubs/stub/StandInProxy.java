/*
 * STAND-IN, not part of the plug-in: a plain stand-in for the BungeeCord proxy, which no registry
 * serves. It does the proxy's part and no more, on the real bungeecord-api and its real
 * PluginManager: it loads the plug-in jars in ./plugins, enables them, then reads lines from
 * standard input in place of players and the console:
 *   join <player> <server>           the player connects to the server (ServerConnectEvent first)
 *   perm <player> <permission>       gives the player that permission
 *   chat <player> /<command> [args]  the player types a command
 *   anything else                    a console command
 * At the end of input every plug-in is disabled. Members that nothing calls throw.
 * Start: java -cp target/test-classes:<provided dependencies> stub.StandInProxy name=host:port ...
 */
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("Proxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final CommandSender console = standIn(CommandSender.class, "CONSOLE", Map.of());
    private final TaskScheduler scheduler = standIn(TaskScheduler.class, "scheduler", Map.of(
            "runAsync", args -> {
                new Thread((Runnable) args[1]).start();
                return null;
            }));
    /**
     * Command logging is always off in this stub, while BungeeCord takes it from its config file.
     */
    private final ProxyConfig config = standIn(ProxyConfig.class, "config", Map.of("isLogCommands", args -> false));

    /**
     * Each server as name=host:port, as in the servers section of a proxy's config.
     */
    public StandInProxy (String... servers) {
        for (String server : servers) {
            String[] nameAddress = server.split("=", 2);
            String[] hostPort = nameAddress[1].split(":", 2);
            InetSocketAddress address = new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]));
            this.servers.put(nameAddress[0], standIn(ServerInfo.class, nameAddress[0], Map.of(
                    "getName", args -> nameAddress[0],
                    "getAddress", args -> address,
                    "getSocketAddress", args -> address)));
        }
    }

    public static void main (String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy(args);
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                proxy.handle(line.trim());
            }
        }
        for (Plugin plugin : proxy.pluginManager.getPlugins()) {
            plugin.onDisable();
        }
    }

    private void handle (String line) {
        String[] words = line.split("\\s+", 3);
        if (words[0].equals("join") && words.length == 3) {
            ServerInfo target = getServerInfo(words[2]);
            if (target == null) {
                System.out.println("No server " + words[2]);
            } else {
                connect(player(words[1]), target);
            }
        } else if (words[0].equals("perm") && words.length == 3) {
            player(words[1]).permissions.add(words[2]);
        } else if (words[0].equals("chat") && words.length == 3 && words[2].startsWith("/")) {
            dispatch(player(words[1]).view, words[2].substring(1));
        } else {
            dispatch(console, line);
        }
    }

    private void dispatch (CommandSender sender, String command) {
        if (!pluginManager.dispatchCommand(sender, command)) {
            System.out.println("Unknown command: " + command);
        }
    }

    /**
     * As the proxy connects a player: the event goes through the plug-ins and, unless cancelled,
     * the player is then on the event's target.
     */
    private void connect (Player player, ServerInfo target) {
        // The player is moved to the target at once, with no connection made and no later connect
        // events. BungeeCord connects to the server first and fires ServerConnectedEvent and
        // ServerSwitchEvent.
        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player.view, target));
        if (!event.isCancelled()) {
            player.server = event.getTarget();
            System.out.println(player.name + " is on " + player.server.getName());
        }
    }

    private Player player (String name) {
        return players.computeIfAbsent(name, Player::new);
    }

    /**
     * A player, made on first use, on no server and with no permission.
     */
    private class Player {
        final String name;
        final Set<String> permissions = new HashSet<>();
        ServerInfo server;
        final ProxiedPlayer view;

        Player (String name) {
            this.name = name;
            this.view = standIn(ProxiedPlayer.class, name, Map.of(
                    "getName", args -> name,
                    "hasPermission", args -> permissions.contains((String) args[0]),
                    "getServer", args -> server == null ? null
                            : standIn(Server.class, name + "@" + server.getName(), Map.of("getInfo", a -> server)),
                    "connect", args -> {
                        connect(this, (ServerInfo) args[0]);
                        return null;
                    },
                    "sendMessage", args -> {
                        System.out.println("[" + name + "] " + BaseComponent.toPlainText((BaseComponent[]) args[0]));
                        return null;
                    }));
        }
    }

    /**
     * An interface with only the given members; equals and hashCode are by identity, and any
     * other member throws.
     */
    private static <T> T standIn (Class<T> type, String name, Map<String, Function<Object[], Object>> members) {
        return type.cast(Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            Function<Object[], Object> member = members.get(method.getName());
            if (member != null) return member.apply(args);
            switch (method.getName()) {
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return name;
                default: throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            }
        }));
    }

    @Override public Logger getLogger () { return logger; }
    @Override public Map<String, ServerInfo> getServers () { return servers; }
    @Override public ServerInfo getServerInfo (String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager () { return pluginManager; }
    @Override public CommandSender getConsole () { return console; }
    @Override public File getPluginsFolder () { return new File("plugins"); }
    @Override public TaskScheduler getScheduler () { return scheduler; }
    /**
     * No command is ever disabled here, while BungeeCord takes the disabled commands from its
     * config.
     */
    @Override public Collection<String> getDisabledCommands () { return Collections.emptySet(); }
    @Override public ProxyConfig getConfig () { return config; }

    /**
     * From here on every member throws in this stub, while BungeeCord answers them; getPlayers,
     * for example, gives the players online.
     */
    @Override public String getName () { throw new UnsupportedOperationException(); }
    @Override public String getVersion () { throw new UnsupportedOperationException(); }
    @Override public String getTranslation (String name, Object... args) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> getPlayers () { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer (String name) { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer (UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter () { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter (ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler () { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler (ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop () { throw new UnsupportedOperationException(); }
    @Override public void stop (String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel (String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel (String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels () { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion () { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion () { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo (String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo (String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount () { throw new UnsupportedOperationException(); }
    @Override public void broadcast (String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast (BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast (BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer (String name) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle () { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe () { throw new UnsupportedOperationException(); }
}
