package me.mc.balancer.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.doReturn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import me.mc.balancer.BalancerPlugin;
import me.mc.balancer.BalancerPluginTest;
import me.mc.balancer.Config;
import me.mc.balancer.ScoredSet;
import net.md_5.bungee.api.config.ServerInfo;
import org.junit.jupiter.api.Test;
import stub.GameServer;
import stub.StandInProxy;

class PingThreadTest {

    @Test
    void scoresAreOnlineCountsAndDeadServersComeBackOnTheThirdRun () throws Exception {
        GameServer closed = new GameServer(0, 0);
        int hub2Port = closed.getPort();
        closed.close();
        try (GameServer hub1 = new GameServer(0, 3);
             ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            StandInProxy proxy = new StandInProxy("hub1=127.0.0.1:" + hub1.getPort(), "hub2=127.0.0.1:" + hub2Port,
                    "hub3=127.0.0.1:" + silent.getLocalPort(), "lobby=127.0.0.1:1");
            BalancerPlugin plugin = BalancerPluginTest.plugin(proxy, null, null);
            doReturn(new Config(5000, 300, List.of())).when(plugin).getConfig();
            PingThread thread = new PingThread(plugin, "hub", "(hub)(\\d+)", true);
            ScoredSet<ServerInfo> servers = thread.getServers();
            assertEquals(3, servers.size());

            thread.run();
            assertEquals(1, servers.size());
            assertEquals(3, servers.getScore(proxy.getServerInfo("hub1")));

            try (GameServer hub2 = new GameServer(hub2Port, 4)) {
                thread.run();
                assertEquals(1, servers.size());
                thread.run();
                assertEquals(2, servers.size());
                assertEquals(4, servers.getScore(proxy.getServerInfo("hub2")));
            }
        }
    }
}
