package io.github.pelletia.adminbungee;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two stand-in proxies with the RedisBungee stand-in share one Redis server on a free loopback port. */
class RedisIT {
    private static Process redis;
    private static int port;

    @BeforeAll
    static void startRedis() throws Exception {
        // Binding port 0 lets the system pick a free port, which is released when the socket
        // closes so Redis can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // An empty --save and no append-only file keep Redis from writing anything to disk.
        redis = new ProcessBuilder("redis-server", "--port", port + "", "--bind", "127.0.0.1", "--save", "", "--appendonly", "no")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A fixed wait for Redis to start listening before any proxy connects.
        TimeUnit.MILLISECONDS.sleep(500);
    }

    @AfterAll
    static void stopRedis() {
        redis.destroy();
    }

    @Test
    void aChangeOnOneProxyIsAppliedOnEach(@TempDir Path one, @TempDir Path two) throws Exception {
        StandInProxy sender = new StandInProxy(one, port);
        StandInProxy receiver = new StandInProxy(two, port);
        sender.send("permissions group create staff");
        receiver.await("Group(staff): created");
        // The sending proxy applies its own change only when it comes back through Redis, and
        // checks the next command against it: wait for that too before relying on it.
        sender.await("Group(staff): created");
        sender.send("permissions group add staff a.b");
        receiver.poll("permissions group info staff", "- a.b");
        sender.send("permissions player add Steve c.d");
        receiver.poll("permissions player info Steve", "- c.d");
        sender.send("permissions player group add Steve staff");
        receiver.poll("permissions group info staff", "- Steve");
        sender.poll("permissions player info Steve", "- c.d");
        sender.send("permissions nick Steve Alex");
        receiver.poll("permissions group info staff", "- Alex");
        receiver.poll("permissions player info Alex", "- c.d");
        sender.send("servers create hub 127.0.0.1 25566 The big hub");
        receiver.poll("servers info hub", "Motd: The big hub");
        sender.poll("servers info hub", "Motd: The big hub");
        sender.send("servers name hub main");
        receiver.poll("servers info main", "Motd: The big hub");
        sender.poll("servers info main", "Motd: The big hub");
        receiver.stop();
        sender.stop();
    }
}
