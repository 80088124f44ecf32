/*
 * Stand-in for RedisBungee's API object, which no registry serves: channel subscriptions that hand
 * each message to the proxy as a PubSubMessageEvent, and publishing.
 */
package com.imaginarycode.minecraft.redisbungee;

import com.imaginarycode.minecraft.redisbungee.events.PubSubMessageEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;

public class RedisBungeeAPI {

    private final Plugin plugin;
    private final JedisPool pool;
    private final List<JedisPubSub> subscriptions = new CopyOnWriteArrayList<>();

    RedisBungeeAPI(Plugin plugin, JedisPool pool) {
        this.plugin = plugin;
        this.pool = pool;
    }

    public void registerPubSubChannels(String... channels) {
        JedisPubSub subscription = new JedisPubSub() {
            @Override
            public void onSubscribe(String channel, int count) {
                plugin.getLogger().info("Subscribed to " + channel);
            }

            @Override
            public void onMessage(String channel, String message) {
                plugin.getProxy().getPluginManager().callEvent(new PubSubMessageEvent(channel, message));
            }
        };
        subscriptions.add(subscription);
        Thread thread = new Thread(() -> {
            try (Jedis jedis = pool.getResource()) {
                jedis.subscribe(subscription, channels);
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.SEVERE, "Subscription failed: " + ex.getMessage());
            }
        }, "RedisBungee subscriber");
        thread.setDaemon(true);
        thread.start();
    }

    public void sendChannelMessage(String channel, String message) {
        try (Jedis jedis = pool.getResource()) {
            jedis.publish(channel, message);
        }
    }

    void close() {
        for (JedisPubSub subscription : subscriptions) {
            if (subscription.isSubscribed()) {
                subscription.unsubscribe();
            }
        }
        pool.close();
    }
}
