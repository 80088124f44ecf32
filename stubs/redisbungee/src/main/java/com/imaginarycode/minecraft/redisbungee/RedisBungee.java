/*
 * Stand-in for the RedisBungee plug-in, which no registry serves: only the members AdminBungee
 * calls. It does the real pub/sub work through Jedis and a Redis server whose host and port come
 * from redis-server and redis-port in plugins/RedisBungee/config.yml (default: this machine, 6379).
 */
package com.imaginarycode.minecraft.redisbungee;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import redis.clients.jedis.JedisPool;

public class RedisBungee extends Plugin {

    private static RedisBungeeAPI api;

    public static RedisBungeeAPI getApi() {
        return api;
    }

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "config.yml");
        ConfigurationProvider yaml = ConfigurationProvider.getProvider(YamlConfiguration.class);
        try {
            getDataFolder().mkdirs();
            Configuration config = file.exists() ? yaml.load(file) : new Configuration();
            config.set("redis-server", config.getString("redis-server", "127.0.0.1"));
            config.set("redis-port", config.getInt("redis-port", 6379));
            yaml.save(config, file);
            api = new RedisBungeeAPI(this, new JedisPool(config.getString("redis-server"), config.getInt("redis-port")));
        } catch (IOException ex) {
            throw new IllegalStateException("RedisBungee stand-in: cannot read " + file, ex);
        }
    }

    @Override
    public void onDisable() {
        if (api != null) {
            api.close();
        }
    }
}
