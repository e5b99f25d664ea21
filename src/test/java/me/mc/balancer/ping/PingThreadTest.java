/*
 * Calls PingThread.run directly, with no scheduler. Its servers either answer (a GameServer),
 * refuse (a port that closedPort frees) or accept but never reply (a ServerSocket that never
 * accepts). Only answering servers stay in getServers, each scored by its online count. A dropped
 * server is pinged again and is back in the set two runs after it was dropped.
 */
package me.mc.balancer.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.doReturn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import me.mc.balancer.BalancerPlugin;
import me.mc.balancer.BalancerPluginTest;
import me.mc.balancer.Config;
import me.mc.balancer.ScoredSet;
import net.md_5.bungee.api.config.ServerInfo;
import org.junit.jupiter.api.Test;
import stub.GameServer;
import stub.StandInProxy;

class PingThreadTest {

    /**
     * Binding to port 0 and closing at once gives a port that has no listener until a test opens
     * one on it.
     */
    private static int closedPort () throws Exception {
        GameServer closed = new GameServer(0, 0);
        closed.close();
        return closed.getPort();
    }

    private static PingThread pingThread (StandInProxy proxy, int pingTimeout) {
        BalancerPlugin plugin = BalancerPluginTest.plugin(proxy, null, null);
        // getConfig is stubbed because the data folder is null; pingTimeout is the value the tests
        // vary.
        doReturn(new Config(5000, pingTimeout, List.of())).when(plugin).getConfig();
        return new PingThread(plugin, "hub", "(hub)(\\d+)", true);
    }

    @Test
    void scoresAreOnlineCountsAndDeadServersComeBackOnTheThirdRun () throws Exception {
        int hub2Port = closedPort();
        try (GameServer hub1 = new GameServer(0, 3);
             ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            StandInProxy proxy = new StandInProxy("hub1=127.0.0.1:" + hub1.getPort(), "hub2=127.0.0.1:" + hub2Port,
                    "hub3=127.0.0.1:" + silent.getLocalPort(), "lobby=127.0.0.1:1");
            PingThread thread = pingThread(proxy, 300);
            ScoredSet<ServerInfo> servers = thread.getServers();
            // Before any run, the three hub servers are listed and lobby is left out by the
            // pattern.
            assertEquals(3, servers.size());

            thread.run();
            // hub2 refuses the connection and hub3 gets no reply within 300 ms, so both are
            // dropped.
            assertEquals(1, servers.size());
            assertEquals(3, servers.getScore(proxy.getServerInfo("hub1")));

            try (GameServer hub2 = new GameServer(hub2Port, 4)) {
                // The run right after hub2 comes up does not bring it back yet.
                thread.run();
                assertEquals(1, servers.size());
                thread.run();
                assertEquals(2, servers.size());
                assertEquals(4, servers.getScore(proxy.getServerInfo("hub2")));
            }
        }
    }

    @Test
    void aLiveServerThatDiesDuringTheRetryDoesNotStopTheRetry () throws Exception {
        int[] ports = {closedPort(), closedPort()};
        GameServer hub1 = new GameServer(0, 3);
        StandInProxy proxy = new StandInProxy("hub1=127.0.0.1:" + hub1.getPort(),
                "hub2=127.0.0.1:" + ports[0], "hub3=127.0.0.1:" + ports[1]);
        // The 2000 ms timeout outlasts the 500 ms before the busy sockets close, so the delayed
        // replies still count.
        PingThread thread = pingThread(proxy, 2000);
        thread.run();
        thread.run();

        // A GameServer serves one client at a time. The open busy2 and busy3 connections hold its
        // accept thread in answer, so the retry's connects sit in the backlog until those sockets
        // close.
        try (GameServer hub2 = new GameServer(ports[0], 4); GameServer hub3 = new GameServer(ports[1], 5);
             Socket busy2 = new Socket(InetAddress.getLoopbackAddress(), ports[0]);
             Socket busy3 = new Socket(InetAddress.getLoopbackAddress(), ports[1])) {
            hub1.close();
            // hub2 and hub3 answer the retry only after hub1 has failed its ping
            Executors.newSingleThreadScheduledExecutor().schedule(() -> {
                busy2.close();
                busy3.close();
                return null;
            }, 500, TimeUnit.MILLISECONDS);
            thread.run();
            // hub1 fails its ping and drops out, and hub2 and hub3 come back with 4 and 5, each
            // checked in the same run.
            assertEquals(2, thread.getServers().size());
            assertEquals(4, thread.getServers().getScore(proxy.getServerInfo("hub2")));
            assertEquals(5, thread.getServers().getScore(proxy.getServerInfo("hub3")));
        }
    }
}
