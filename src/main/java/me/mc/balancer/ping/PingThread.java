/*
 * Balances players across the proxy servers whose names match a regex, using player counts from
 * periodic status pings. The constructor seeds a scored set with each matching server at score
 * zero. run pings every scored server and moves those that fail into a shared dead set. Every
 * third run it also re-pings the dead set asynchronously, then swaps the fresh counts into the
 * scores. onJoin redirects connections aimed at the group key to the lowest-scored server and
 * releases the player's previous server in every group matching it.
 */
package me.mc.balancer.ping;

import gnu.trove.TCollections;
import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import me.mc.balancer.BalancerPlugin;
import me.mc.balancer.ScoredSet;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PingThread implements Runnable, Listener {
    private final BalancerPlugin plugin;

    private final String key;
    private final Pattern pattern;
    private boolean createCommand;
    private ScoredSet<ServerInfo> servers;
    private Set<ServerInfo> deadServers;
    private final boolean valid;

    private long iteration = 0;

    public PingThread(BalancerPlugin plugin, String key, String pattern, boolean createCommand) {
        this.plugin = plugin;
        this.key = key;
        this.pattern = Pattern.compile(pattern);
        this.createCommand = createCommand;

        // Sized to the proxy's full server count, an upper bound on how many can match.
        servers = new ScoredSet<>(plugin.getProxy().getServers().size());

        for (ServerInfo info : plugin.getProxy().getServers().values()) {
            if (matches(info.getName())) {
                servers.setScore(info, 0);
            }
        }

        // With no match, deadServers stays null and the instance is reported invalid.
        if (servers.size() == 0) {
            valid = false;
        } else {
            deadServers = ConcurrentHashMap.newKeySet();
            valid = true;
        }

    }

    /**
     * find() matches anywhere in the name, so an unanchored pattern "lobby" also matches "lobby-2"
     * and "mainlobby".
     */
    public boolean matches(String server) {
        return pattern.matcher(server).find();
    }

    @Override
    public void run() {

        iteration++;

        // Synchronized because the async dead-server task and the loop below both put into this
        // map concurrently.
        TObjectIntMap<ServerInfo> update = TCollections.synchronizedMap(new TObjectIntHashMap<>(servers.size()));

        FutureTask<?> deadServerPing = null;
        // Dead servers are retried only on iterations 3, 6, 9 and so on, which limits the cost of
        // timing out on unreachable hosts.
        if (deadServers.size() > 0 && iteration % 3 == 0) {
            deadServerPing = new FutureTask<>(() -> {
                Iterator<ServerInfo> iterator = deadServers.iterator();
                while (iterator.hasNext()) {
                    ServerInfo info = iterator.next();

                    ServerListPing ping = new ServerListPing();
                    ping.setTimeout(plugin.getConfig().getPingTimeout());
                    ping.setAddress(info.getAddress());

                    ServerListPing.StatusResponse response = ping.fetchData();

                    if (response != null) {
                        update.put(info, response.getPlayers().getOnline());
                        // A server that answers again leaves the dead set, and its count in update
                        // brings it back into the scores.
                        iterator.remove();
                    }
                }
            }, null);
            plugin.getProxy().getScheduler().runAsync(plugin, deadServerPing);
        }

        for (ServerInfo info : servers) {
            ServerListPing ping = new ServerListPing();
            ping.setTimeout(plugin.getConfig().getPingTimeout());
            ping.setAddress(info.getAddress());

            final ServerListPing.StatusResponse response = ping.fetchData();

            if (response != null) {
                update.put(info, response.getPlayers().getOnline());
            } else {
                // A failed server gets no entry in update; the score update below drops it from
                // the set.
                deadServers.add(info);
            }
        }

        // Waits so the revived servers' counts are in update before scores are replaced; a failed
        // or interrupted wait keeps whatever was already put.
        if (deadServerPing != null) {
            try {
                deadServerPing.get();
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }

        servers.updateScores(new ScoredSet.UpdateIterator<ServerInfo>() {
            @Override
            public void run() {
                TObjectIntIterator<ServerInfo> it = getIterator();
                while (it.hasNext()) {
                    it.advance();
                    if (deadServers.contains(it.key())) {
                        it.remove();
                    }
                }
                setPutAllMap(update);
            }
        });
    }

    @EventHandler
    public void onJoin(ServerConnectEvent event) {
        Server old = event.getPlayer().getServer();
        ServerInfo target = event.getTarget();
        if (target.getName().equals(key)) {

            // Incrementing right away spreads consecutive joins before the next ping: with scores
            // a=3 and b=1, two joins both go to b, leaving b=3.
            ScoredSet.ObjectIntEntry<ServerInfo> entry = servers.getMinScoreAndIncrement();

            ServerInfo newTarget = entry.getKey();
            event.setTarget(newTarget);

            // A first connection has no previous server, so nothing is decremented.
            if (old == null || old.getInfo() == null) return;

            String name = old.getInfo().getName();

            // Every group is checked because one server can match several groups' patterns.
            for (PingThread p : BalancerPlugin.BALANCED_SERVERS.values()) {
                if (p.matches(name)) {
                    p.getServers().decrementScore(old.getInfo());
                }
            }

        }
    }

    public String getKey() {
        return key;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public boolean createCommand() {
        return createCommand;
    }

    public ScoredSet<ServerInfo> getServers() {
        return servers;
    }

    public boolean isValid() {
        return valid;
    }
}
