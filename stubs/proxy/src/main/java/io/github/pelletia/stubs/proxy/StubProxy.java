/*
 * Stand-in for the BungeeCord proxy, which no registry serves (only its API is). It does the host's
 * part for a plug-in and no more: it loads the jars in plugins/ with the API's own PluginManager,
 * reads the proxy's config.yml from the working folder, and takes console commands, stand-in player
 * logins and commands typed "as" a player from standard input. Nothing here talks to Minecraft.
 */
package io.github.pelletia.stubs.proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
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
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class StubProxy extends ProxyServer {

    private static final String DEFAULT_CONFIG = "servers:\n"
            + "  lobby:\n"
            + "    motd: '&1Just another BungeeCord - Forced Host'\n"
            + "    address: localhost:25565\n"
            + "    restricted: false\n"
            + "permissions:\n"
            + "  default:\n"
            + "  - bungeecord.command.server\n"
            + "  - bungeecord.command.list\n"
            + "groups: {}\n";

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, Collection<String>> permissions = new HashMap<>();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Configuration config;
    private final CommandSender console;
    private final ConfigurationAdapter configurationAdapter;
    private final TaskScheduler scheduler;

    public static void main(String[] args) throws IOException, InterruptedException {
        new StubProxy().run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    private StubProxy() throws IOException {
        logger.setUseParentHandlers(false);
        ConsoleHandler handler = new ConsoleHandler() {
            { setOutputStream(System.out); }
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringWriter trace = new StringWriter();
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                }
                return "[" + record.getLevel() + "] " + formatMessage(record) + "\n" + trace;
            }
        });
        logger.addHandler(handler);
        ProxyServer.setInstance(this);

        // The proxy's own config.yml, in the working folder, as the real proxy keeps it.
        File file = new File("config.yml");
        if (!file.exists()) {
            Files.writeString(file.toPath(), DEFAULT_CONFIG);
        }
        config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        Configuration section = config.getSection("servers");
        for (String name : section.getKeys()) {
            String[] address = section.getString(name + ".address").split(":");
            servers.put(name, constructServerInfo(name, new InetSocketAddress(address[0], Integer.parseInt(address[1])),
                    section.getString(name + ".motd"), section.getBoolean(name + ".restricted")));
        }
        section = config.getSection("permissions");
        for (String group : section.getKeys()) {
            permissions.put(group, new ArrayList<>(section.getStringList(group)));
        }

        console = stub(CommandSender.class, (proxy, method, args) -> switch (method.getName()) {
            case "getName" -> "CONSOLE";
            case "hasPermission" -> true;
            case "sendMessage" -> { print("CONSOLE", args[0]); yield null; }
            default -> throw new UnsupportedOperationException(method.getName());
        });
        // Only getPermissions and getServers are answered, and any other call such as getGroups
        // throws, unlike BungeeCord, whose adapter answers groups and the rest from its config.
        configurationAdapter = stub(ConfigurationAdapter.class, (proxy, method, args) -> switch (method.getName()) {
            case "getPermissions" -> permissions.computeIfAbsent((String) args[0], group -> new ArrayList<>());
            case "getServers" -> servers;
            default -> throw new UnsupportedOperationException(method.getName());
        });
        // Only runAsync is answered, on a cached thread pool; every other scheduling call throws,
        // unlike BungeeCord's scheduler.
        scheduler = stub(TaskScheduler.class, (proxy, method, args) -> switch (method.getName()) {
            case "runAsync" -> { executor.execute((Runnable) args[1]); yield null; }
            default -> throw new UnsupportedOperationException(method.getName());
        });
        pluginManager = new PluginManager(this);
    }

    private void run(BufferedReader in) throws IOException, InterruptedException {
        getPluginsFolder().mkdirs();
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        logger.info("Stand-in proxy started");

        String line;
        while ((line = in.readLine()) != null && !line.equals("end")) {
            String[] words = line.trim().split(" ", 3);
            if (words[0].equals("login") && words.length == 3) {
                login(words[1], Integer.parseInt(words[2]));
            } else if (words[0].equals("as") && words.length == 3) {
                dispatch(getPlayer(words[1]), words[2]);
            } else if (!line.isBlank()) {
                dispatch(console, line.trim());
            }
        }
        stop();
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (sender == null) {
            logger.info("No such player online");
        } else if (!pluginManager.dispatchCommand(sender, commandLine)) {
            logger.info("Command not found");
        }
    }

    private void login(String name, int ping) {
        Set<String> granted = new HashSet<>();
        // getPing returns the fixed number typed at login, unlike BungeeCord, where it comes from
        // the live connection; ProxiedPlayer methods not listed here throw.
        ProxiedPlayer player = stub(ProxiedPlayer.class, (proxy, method, args) -> switch (method.getName()) {
            case "getName", "getDisplayName" -> name;
            case "getPing" -> ping;
            case "hasPermission" -> granted.contains(args[0]);
            case "setPermission" -> (Boolean) args[1] ? granted.add((String) args[0]) : granted.remove(args[0]);
            case "getPermissions" -> Collections.unmodifiableSet(granted);
            case "sendMessage" -> { print(name, args[args.length - 1]); yield null; }
            default -> throw new UnsupportedOperationException(method.getName());
        });
        // As the proxy does at login: the permissions of the "default" group and of the player's
        // groups in the proxy's config.
        List<String> groups = new ArrayList<>(config.getStringList("groups." + name));
        groups.add("default");
        for (String group : groups) {
            getConfigurationAdapter().getPermissions(group).forEach(granted::add);
        }
        players.put(name, player);
        pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> { }));
        logger.info(name + " logged in");
    }

    private void print(String to, Object message) {
        String text = message instanceof BaseComponent[] components ? BaseComponent.toLegacyText(components)
                : message instanceof BaseComponent component ? component.toLegacyText() : String.valueOf(message);
        synchronized (System.out) {
            System.out.println("[" + to + "] " + text);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
                switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> type.getSimpleName();
                    default -> handler.invoke(proxy, method, args);
                });
    }

    @Override
    public String getName() {
        return "BungeeCord stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    /**
     * Gives the key followed by its arguments, unlike BungeeCord, which formats the named message
     * from its message bundle.
     */
    @Override
    public String getTranslation(String name, Object... args) {
        return name + " " + Arrays.toString(args);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    /**
     * Throws, unlike BungeeCord, which looks the online player up by UUID.
     */
    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        return configurationAdapter;
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        stop("Proxy stopping");
    }

    @Override
    public void stop(String reason) {
        // As the proxy does: disable every plug-in, then let the scheduler's pending tasks finish.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        executor.shutdown();
        try {
            executor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        logger.info(reason);
        System.exit(0);
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return stub(ServerInfo.class, (proxy, method, args) -> switch (method.getName()) {
            case "getName" -> name;
            case "getAddress", "getSocketAddress" -> address;
            case "getMotd" -> motd;
            case "isRestricted" -> restricted;
            // No stand-in player connects to a backend server.
            case "getPlayers" -> Collections.emptyList();
            default -> throw new UnsupportedOperationException(method.getName());
        });
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return constructServerInfo(name, (InetSocketAddress) address, motd, restricted);
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always empty, unlike BungeeCord, which returns the disabled commands set in its config.
     */
    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        // Only isLogCommands is answered, fixed at false; every other getter throws, unlike
        // BungeeCord, whose config answers them from config.yml.
        return stub(ProxyConfig.class, (proxy, method, args) -> switch (method.getName()) {
            case "isLogCommands" -> false;
            default -> throw new UnsupportedOperationException(method.getName());
        });
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
