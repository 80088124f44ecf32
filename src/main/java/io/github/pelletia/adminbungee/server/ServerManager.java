/*
 * Adds and removes backend servers on the running proxy, mirroring each change in the global
 * config's "servers.<name>" section and saving it so it persists.
 */
package io.github.pelletia.adminbungee.server;

import io.github.pelletia.adminbungee.AdminBungee;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.config.ServerInfo;

public class ServerManager {

    private AdminBungee instance = AdminBungee.getInstance();

    public void create(String name, String ip, int port, String motd) {
        // Colour codes become section signs for the live server, so "&aLobby" shows as "§aLobby";
        // a port outside 0 to 65535 makes the address constructor throw.
        ServerInfo serverInfo = instance.getProxy().constructServerInfo(
                name,
                new InetSocketAddress(ip, port),
                motd.replace("&", "§"),
                false);
        // An existing server with this name is replaced.
        instance.getProxy().getServers().put(name, serverInfo);

        // save server to config to keep it persistent
        instance.getGlobalConfig().set("servers." + name + ".motd", motd.replace("§", "&"));
        instance.getGlobalConfig().set("servers." + name + ".address", ip + ":" + port);
        instance.getGlobalConfig().set("servers." + name + ".restricted", false);
        instance.saveGlobalConfig();
    }

    public void remove(String name) {
        ServerInfo serverInfo = instance.getProxy().getServerInfo(name);

        // check if the server exists
        if (serverInfo != null) {
            // remove server from bungee
            instance.getProxy().getServers().remove(name);

            // remove server from config to have a persistent result
            instance.getGlobalConfig().set("servers." + name, null);
            instance.saveGlobalConfig();
        }
    }
}
