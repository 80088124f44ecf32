/*
 * Boots the proxy plugin: onEnable loads two YAML configurations, builds the shared managers, then
 * registers commands and listeners in that order. The static instance is set first so that
 * commands built later can reach the plugin through getInstance. Other code reads state through
 * the getters and persists changes with saveConfig or saveGlobalConfig, which write on scheduler
 * threads under one shared lock. When RedisBungee is loaded, a pub/sub channel is registered and
 * sendRedisBungee publishes text on it.
 */
package io.github.pelletia.adminbungee;

import com.imaginarycode.minecraft.redisbungee.RedisBungee;

import io.github.pelletia.adminbungee.command.PermissionCommand;
import io.github.pelletia.adminbungee.command.PingCommand;
import io.github.pelletia.adminbungee.command.ServerCommand;
import io.github.pelletia.adminbungee.group.GroupManager;
import io.github.pelletia.adminbungee.listener.MessageListener;
import io.github.pelletia.adminbungee.listener.PlayerListener;
import io.github.pelletia.adminbungee.messages.Messages;
import io.github.pelletia.adminbungee.player.PlayerManager;
import io.github.pelletia.adminbungee.server.ServerManager;
import io.github.pelletia.adminbungee.util.JavaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class AdminBungee extends Plugin {

    /**
     * Null until onEnable runs initConfig.
     */
    private static AdminBungee instance;
    private Configuration config;
    private Configuration globalConfig;
    private JavaUtil javaUtil;
    private Messages messages;
    private GroupManager groupManager;
    private PlayerManager playerManager;
    private ServerManager serverManager;

    @Override
    public void onEnable() {
        initConfig();
        initUtil();
        initClass();
        initCommand();
        initListener();
    }

    private void initConfig() {
        instance = this;

        try {

            saveResource("config.yml", false);
            saveResource("message.properties", false);
            // config is read from the plugin's data folder, where saveResource has put the bundled
            // default on first start; globalConfig is read from config.yml in the process working
            // directory.
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "config.yml"));
            globalConfig = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File("config.yml"));

        } catch (Exception ex) {

            // A failure is only logged, leaving config or globalConfig null, and enabling
            // continues.
            log(Level.SEVERE, "[AdminBungee] " + ex.getMessage());

        }
    }

    private void initUtil() {
        javaUtil = new JavaUtil();
    }

    private void initClass() {
        messages = new Messages();
        groupManager = new GroupManager();
        playerManager = new PlayerManager();
        serverManager = new ServerManager();
    }

    private void initCommand() {
        getProxy().getPluginManager().registerCommand(this, new PermissionCommand());
        getProxy().getPluginManager().registerCommand(this, new ServerCommand());
        getProxy().getPluginManager().registerCommand(this, new PingCommand());

        // The channel and MessageListener are registered only when the RedisBungee plugin is
        // loaded.
        if (isRedisBungee()) {

            RedisBungee.getApi().registerPubSubChannels("AdminBungee");
            getProxy().getPluginManager().registerListener(this, new MessageListener());

        }
    }

    private void initListener() {
        getProxy().getPluginManager().registerListener(this, new PlayerListener());
    }

    public static AdminBungee getInstance() {
        return instance;
    }

    public Configuration getConfig() {
        return config;
    }

    public void saveConfig() {
        // The method returns before the file is written.
        getProxy().getScheduler().runAsync(this, () -> {
            File file = new File(getDataFolder(), "config.yml");

            // Saves run on scheduler threads; two writing the file at once would corrupt it.
            synchronized (this) {
                try {

                    ConfigurationProvider.getProvider(YamlConfiguration.class).save(getConfig(), file);

                } catch (IOException ex) {

                    log(Level.SEVERE, "[AdminBungee] " + ex.getMessage());

                }
            }
        });
    }

    public Configuration getGlobalConfig() {
        return globalConfig;
    }

    public void saveGlobalConfig() {
        getProxy().getScheduler().runAsync(this, () -> {
            // Locks the same monitor as saveConfig, so the two saves never overlap.
            File file = new File("config.yml");

            // Saves run on scheduler threads; two writing the file at once would corrupt it.
            synchronized (this) {
                try {

                    ConfigurationProvider.getProvider(YamlConfiguration.class).save(getGlobalConfig(), file);

                } catch (IOException ex) {

                    log(Level.SEVERE, "[AdminBungee] " + ex.getMessage());

                }
            }
        });
    }

    public JavaUtil getJavaUtil() {
        return javaUtil;
    }

    public Messages getMessages() {
        return messages;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public void log(Level level, String message) {
        getProxy().getLogger().log(level, message);
    }

    // Copies a bundled resource into the data folder, keeping an existing file unless replace is set.
    private void saveResource(String resource, boolean replace) {
        // Null or empty names are ignored, and backslashes become slashes to match jar resource
        // paths; a resource missing from the jar is skipped.
        if (resource != null && !resource.equalsIgnoreCase("")) {
            resource = resource.replace("\\", "/");
            InputStream in = this.getResourceAsStream(resource);
            if (in == null)
                return;
            File outFile = new File(this.getDataFolder(), resource);
            // For lang/x.yml, lastIndex is 4 and outDir is dataFolder/lang; for config.yml,
            // lastIndex is -1, substring(0, 0) is empty, and outDir is the data folder itself.
            int lastIndex = resource.lastIndexOf('/');
            File outDir = new File(this.getDataFolder(), resource.substring(0, lastIndex >= 0 ? lastIndex : 0));

            if (!outDir.exists()) {
                outDir.mkdirs();
            }

            // Both streams are closed on every path, the early return included.
            try (in) {
                if (outFile.exists() && !replace)
                    return;
                try (OutputStream out = new FileOutputStream(outFile)) {
                    // Copies in 3072-byte chunks until read returns -1 at end of stream.
                    byte[] buf = new byte[1024 * 3];

                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } catch (IOException ex) {
                    // A partial copy is deleted, so the next start copies the resource again.
                    outFile.delete();
                    throw ex;
                }
            } catch (Exception ex) {
                // Also catches the rethrown copy error and only logs it.
                log(Level.SEVERE, "[AdminBungee] " + ex.getMessage());
            }
        }
    }

    public boolean isRedisBungee() {
        return this.getProxy().getPluginManager().getPlugin("RedisBungee") != null;
    }

    public void sendRedisBungee(String message) {
        // Section signs become ampersands before publishing; the publish runs off the calling
        // thread.
        instance.getProxy().getScheduler().runAsync(instance, () -> RedisBungee.getApi().sendChannelMessage("AdminBungee", message.replace("§", "&")));
    }
}
