/*
 * On enable, reads the configuration, builds one PingThread per configured entry keyed by its
 * mount point, and publishes that map in the static BALANCED_SERVERS. Each thread that reports
 * itself valid is registered as a proxy listener and scheduled on a shared daemon pool, and may
 * also get a HubCommand named after its lowercased key. On disable the pool is shut down and given
 * up to 15 seconds to finish running pings.
 */
package me.mc.balancer;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.mc.balancer.ping.PingThread;

import net.md_5.bungee.api.plugin.Plugin;

public class BalancerPlugin extends Plugin {

    /**
     * Null until onEnable assigns it; afterwards it holds an immutable map from mount point to its
     * PingThread.
     */
    public static Map<String, PingThread> BALANCED_SERVERS;

    private ScheduledExecutorService executor;
    private Config config;

    public void onEnable () {
        config = Config.load(this);

        ImmutableMap.Builder<String, PingThread> builder = ImmutableMap.builder();
        for (Config.ConfigEntry entry : config.getEntries()) {
            builder.put(
                    entry.getMountPoint(),
                    new PingThread(this, entry.getMountPoint(), entry.getPattern(), entry.createCommand())
            );
        }
        // ImmutableMap.Builder.build throws on duplicate keys, so two entries with the same mount
        // point make onEnable fail here.
        BALANCED_SERVERS = builder.build();

        // One thread per four servers, rounded down by the integer division before Math.round sees
        // it, and at least one: 3 servers give 1 thread, 9 give 2.
        executor = new ScheduledThreadPoolExecutor(
                Math.max(1, Math.round(BALANCED_SERVERS.size() / 4)),
                new ThreadFactoryBuilder()
                        .setDaemon(true)
                        .setNameFormat("mcBalancer-ping-thread#%d")
                        .build()
        );

        for (PingThread thread : BALANCED_SERVERS.values()) {
            if (thread.isValid()) {
                if (thread.createCommand()) {
                    getProxy().getPluginManager().registerCommand(
                            this,
                            new HubCommand(
                                    thread.getKey().toLowerCase(Locale.ENGLISH),
                                    thread.getPattern(),
                                    getProxy().getServerInfo(thread.getKey())
                            )
                    );
                }
                getProxy().getPluginManager().registerListener(this, thread);
                // First ping after one second, then pingDelay milliseconds between the end of one
                // run and the start of the next.
                executor.scheduleWithFixedDelay(thread, 1000, config.getPingDelay(), TimeUnit.MILLISECONDS);
            }
        }
    }

    public void onDisable () {
        executor.shutdown();
        try {
            executor.awaitTermination(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // shutting down, do nothing
        }
    }

    public Config getConfig () {
        return config;
    }
}
