/*
 * Implements the proxy command that lets an operator inspect and change the proxy's backend server
 * list at runtime: show a server's address, player count and motd, or create, remove, re-address,
 * re-port, re-motd or rename one. execute splits on whether the sender is a connected player or
 * not. Players are gated by per-subcommand permission nodes and answered in chat, while any other
 * sender skips permission checks and gets replies through the plugin log. Each change looks the
 * server up by name, then either broadcasts a serialized action through RedisBungee when that mode
 * is on or applies it directly through the plugin's ServerManager. Replies come from the messages
 * store via the placeholder-replacing get overload, and help lists the syntax.
 */
package io.github.pelletia.adminbungee.command;

import io.github.pelletia.adminbungee.AdminBungee;

import java.util.logging.Level;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ServerCommand extends Command {

    /**
     * Plugin handle read once when the command is constructed; every lookup, broadcast, log call
     * and message lookup goes through it.
     */
    private AdminBungee instance = AdminBungee.getInstance();

    public ServerCommand() {
        // Registered under servers with four aliases and a null permission, so BungeeCord lets
        // every sender reach execute and permission checks happen per subcommand inside it.
        super("servers", null, "server", "servidores", "servidor", "sbungee");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Only a ProxiedPlayer gets permission checks and chat replies. Any other sender, such as
        // the console, takes the else branch, which runs the same subcommands without permission
        // checks and reports through instance.log.
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer proxiedPlayer = (ProxiedPlayer) sender;

            // With no arguments the player sees help, or the no-permission message if
            // hasPermission refuses, and then the method ends.
            if (args.length == 0) {
                if (hasPermission(proxiedPlayer, "AdminBungee.servers.help")) {
                    help(proxiedPlayer);
                }
                return;
            }

            // Subcommand names are matched case-insensitively, so INFO and info take the same
            // branch. Each branch checks permission first, then the argument count, then whether
            // the named server exists.
            if (args[0].equalsIgnoreCase("info")) {
                if (hasPermission(proxiedPlayer, "AdminBungee.servers.info")) {
                    if (args.length >= 2) {
                        String serverName = args[1];
                        // The server is looked up by the exact name typed; a null result means no
                        // such server and produces the server-not-exists reply.
                        ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);
                        if (serverInfo != null) {
                            sendMessage(proxiedPlayer, "§7§m----------------------------------------");
                            sendMessage(proxiedPlayer, get("server-info-title", false, "<server>", serverName));
                            sendMessage(proxiedPlayer, get("server-info-address", false, "<ip>", serverInfo.getAddress().getHostString(), "<port>", serverInfo.getAddress().getPort() + ""));
                            sendMessage(proxiedPlayer, get("server-info-players", false, "<players>", serverInfo.getPlayers().size() + ""));
                            // The trailing § and & pair is applied after <motd> is filled in, so
                            // every § in the finished line, including the template's own colour
                            // codes, becomes &. sendMessage then turns & back into §, so codes in
                            // the motd render as colours in chat.
                            sendMessage(proxiedPlayer, get("server-info-motd", false, "<motd>", serverInfo.getMotd(), "§", "&"));
                            sendMessage(proxiedPlayer, "§7§m----------------------------------------");
                        } else sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-not-exists", false, "<server>", serverName));
                    } else sendMessage(proxiedPlayer, get("servers-prefix", false) + "§b/servers §einfo <server>");
                }

            } else if (args[0].equalsIgnoreCase("create")) {
                if (hasPermission(proxiedPlayer, "AdminBungee.servers.create")) {
                    // Five arguments are needed: create, name, ip, port and at least one motd
                    // word. That guarantees get(args, 4) returns a string rather than null.
                    if (args.length >= 5) {
                        String serverName = args[1];
                        String ip = args[2];
                        int port;
                        try {
                            // The port is parsed before the server lookup, so a non-numeric port
                            // is reported and the command stops even when the name is already
                            // taken. Any integer that parseInt accepts gets through this step.
                            port = Integer.parseInt(args[3]);
                        } catch (Exception ex) {
                            sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-invalid-port", false, "<port>", args[3]));
                            return;
                        }
                        String motd = get(args, 4);

                        ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);
                        // Creation only proceeds when no server has that name; an existing one
                        // yields server-already-exists and nothing is changed.
                        if (serverInfo == null) {
                            // In RedisBungee mode the change is not applied here but serialized as
                            // server, name, action and then fields, and sent out; otherwise
                            // ServerManager applies it on this proxy. The success reply is sent in
                            // both cases right after that call.
                            if (instance.isRedisBungee()) {
                                instance.sendRedisBungee(instance.getJavaUtil().serializeMessage("server", serverName, "create", ip, port + "", motd));
                            } else instance.getServerManager().create(serverName, ip, port, motd);

                            sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-create", false, "<server>", serverName, "<ip>", ip, "<port>",
                                    port + "", "<motd>", motd));
                        } else sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-already-exists", false, "<server>", serverName));
                    } else sendMessage(proxiedPlayer, get("servers-prefix", false) + "§b/servers §ecreate <server> <ip> <port> <motd>");
                }

            } else if (args[0].equalsIgnoreCase("remove")) {
                if (hasPermission(proxiedPlayer, "AdminBungee.servers.remove")) {
                    if (args.length >= 2) {
                        String serverName = args[1];
                        ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);

                        if (serverInfo != null) {
                            if (instance.isRedisBungee()) {
                                // Remove carries only the name after the action, since nothing
                                // else is needed to drop the entry.
                                instance.sendRedisBungee(instance.getJavaUtil().serializeMessage("server", serverName, "remove"));
                            } else instance.getServerManager().remove(serverName);

                            sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-remove", false, "<server>", serverName));
                        } else sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-not-exists", false, "<server>", serverName));
                    } else sendMessage(proxiedPlayer, get("servers-prefix", false) + "§b/servers §eremove <server>");
                }
            } else if (args[0].equalsIgnoreCase("ip")) {
                if (hasPermission(proxiedPlayer, "AdminBungee.servers.ip")) {
                    if (args.length >= 3) {
                        String serverName = args[1];
                        String ip = args[2];
                        ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);

                        if (serverInfo != null) {
                            // This is captured before the change so the reply can show old and new
                            // values. getHostString returns the stored host without a reverse
                            // lookup.
                            String ipPrev = serverInfo.getAddress().getHostString();
                            if (instance.isRedisBungee()) {
                                // An ip change is expressed as a full re-create under the same
                                // name, carrying the current port and motd from serverInfo so only
                                // the host differs.
                                instance.sendRedisBungee(instance.getJavaUtil().serializeMessage("server", serverName, "modifyIp", ip, serverInfo.getAddress().getPort() + "", serverInfo.getMotd()));
                            } else instance.getServerManager().create(serverName, ip ,serverInfo.getAddress().getPort(), serverInfo.getMotd());

                            sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-modify-ip", false, "<server>", serverName, "<ip>", ipPrev, "<ipNew>", ip));
                        } else sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-not-exists", false, "<server>", serverName));
                    } else sendMessage(proxiedPlayer, get("servers-prefix", false) + "§b/servers §eip <server> <ip>");
                }
            } else if (args[0].equalsIgnoreCase("port")) {
                if (hasPermission(proxiedPlayer, "AdminBungee.servers.port")) {
                    if (args.length >= 3) {
                        String serverName = args[1];
                        int port;
                        try {
                            // As with create, the port is parsed first, so a bad port stops the
                            // command before the server name is even checked.
                            port = Integer.parseInt(args[2]);
                        } catch (Exception ex) {
                            sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-invalid-port", false, "<port>", args[2]));
                            return;
                        }
                        ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);

                        if (serverInfo != null) {
                            // The old port is read before the re-create call so the reply can show
                            // the old and new values side by side.
                            int portPrev = serverInfo.getAddress().getPort();
                            if (instance.isRedisBungee()) {
                                // Port changes reuse the current host via getHostString and the
                                // current motd, so only the port field differs from the existing
                                // entry.
                                instance.sendRedisBungee(instance.getJavaUtil().serializeMessage("server", serverName, "modifyPort", serverInfo.getAddress().getHostString(), port + "", serverInfo.getMotd()));
                            } else instance.getServerManager().create(serverName, serverInfo.getAddress().getHostString() ,port, serverInfo.getMotd());
                            sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-modify-port", false, "<server>", serverName, "<port>", portPrev + "", "<portNew>", port + ""));
                        } else sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-not-exists", false, "<server>", serverName));
                    } else sendMessage(proxiedPlayer, get("servers-prefix", false) + "§b/servers §eport <server> <port>");
                }
            } else if (args[0].equalsIgnoreCase("motd")) {
                if (hasPermission(proxiedPlayer, "AdminBungee.servers.motd")) {
                    if (args.length >= 3) {
                        String serverName = args[1];
                        // Everything after the server name forms the new motd. For example, [motd,
                        // hub, Welcome, &aback] gives Welcome &aback.
                        String motd = get(args, 2);
                        ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);

                        if (serverInfo != null) {
                            // The old motd has & turned into § so its colour codes render in the
                            // reply the same way the new motd's do after sendMessage.
                            String motdPrev = serverInfo.getMotd().replace("&", "§");
                            if (instance.isRedisBungee()) {
                                instance.sendRedisBungee(instance.getJavaUtil().serializeMessage("server", serverName, "modifyMotd", serverInfo.getAddress().getHostString(), serverInfo.getAddress().getPort() + "", motd));
                            } else instance.getServerManager().create(serverName, serverInfo.getAddress().getHostString() ,serverInfo.getAddress().getPort(), motd);
                            sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-modify-motd", false, "<server>", serverName, "<motd>", motdPrev, "<motdNew>", motd));
                        } else sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-not-exists", false, "<server>", serverName));
                    } else sendMessage(proxiedPlayer, get("servers-prefix", false) + "§b/servers §emotd <server> <motd>");
                }
            } else if (args[0].equalsIgnoreCase("name")) {
                if (hasPermission(proxiedPlayer, "AdminBungee.servers.name")) {
                    if (args.length >= 3) {
                        String serverName = args[1];
                        String serverNameNew = args[2];
                        ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);

                        if (serverInfo != null) {
                            // The rename is refused when the target name already belongs to a
                            // server, which keeps two entries from sharing a name.
                            if (instance.getProxy().getServerInfo(serverNameNew) == null) {
                                if (instance.isRedisBungee()) {
                                    instance.sendRedisBungee(instance.getJavaUtil().serializeMessage("server", serverName, "modifyName", serverNameNew, serverInfo.getAddress().getHostString(), serverInfo.getAddress().getPort() + "", serverInfo.getMotd()));
                                } else {
                                    // Locally a rename is remove then create. The old entry goes
                                    // first and the new one is built from the host, port and motd
                                    // still held in the serverInfo captured before the remove.
                                    instance.getServerManager().remove(serverName);
                                    instance.getServerManager().create(serverNameNew, serverInfo.getAddress().getHostString(), serverInfo.getAddress().getPort(), serverInfo.getMotd());
                                }
                                sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-modify-name", false, "<server>", serverName, "<serverNew>" , serverNameNew));
                            } else sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-already-use-name", false, "<server>", serverNameNew));
                        } else sendMessage(proxiedPlayer, get("servers-prefix", false) + get("server-not-exists", false, "<server>", serverName));
                    } else sendMessage(proxiedPlayer, get("servers-prefix", false) + "§b/servers §ename <server> <serverNew>");
                }
            } else if (hasPermission(proxiedPlayer, "AdminBungee.servers.help")) {
                help(proxiedPlayer);
            }
        } else {
            // Non-player senders skip every permission check; help(null) selects the log-based
            // help text.
            if (args.length == 0) {
                help(null);
                return;
            }

            if (args[0].equalsIgnoreCase("info")) {
                if (args.length >= 2) {
                    String serverName = args[1];
                    ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);
                    if (serverInfo != null) {
                        // Console output uses get with console set to true, which runs the message
                        // through JavaUtil.deserialize instead of turning & into §. The title is
                        // padded with spaces and passed to print with 46, and the closing line
                        // calls print with the same 46 and an empty string.
                        instance.log(Level.INFO, instance.getJavaUtil().print(" " + get("server-info-title", true, "<server>", serverName) + " ", 46));
                        instance.log(Level.INFO, get("server-info-address", true, "<ip>", serverInfo.getAddress().getHostString(), "<port>", serverInfo.getAddress().getPort() + ""));
                        instance.log(Level.INFO, get("server-info-players", true, "<players>", serverInfo.getPlayers().size() + ""));
                        instance.log(Level.INFO, get("server-info-motd", true, "<motd>", serverInfo.getMotd(), "§", "&"));
                        instance.log(Level.INFO, instance.getJavaUtil().print("", 46));
                    } else instance.log(Level.INFO, get("server-not-exists", true, "<server>", serverName));
                } else instance.log(Level.INFO, "[AdminBungee] servers info <server>");

            } else if (args[0].equalsIgnoreCase("create")) {
                if (args.length >= 5) {
                    String serverName = args[1];
                    String ip = args[2];
                    int port;
                    try {
                        port = Integer.parseInt(args[3]);
                    } catch (Exception ex) {
                        // Same parse-first order as the player branch: a bad port is logged and
                        // the command returns before any lookup.
                        instance.log(Level.INFO, get("server-invalid-port", true, "<port>", args[3]));
                        return;
                    }
                    String motd = get(args, 4);

                    ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);
                    if (serverInfo == null) {
                        if (instance.isRedisBungee()) {
                            instance.sendRedisBungee(instance.getJavaUtil().serializeMessage("server", serverName, "create", ip, port + "", motd));
                        } else instance.getServerManager().create(serverName, ip, port, motd);

                        instance.log(Level.INFO, get("server-create", true, "<server>", serverName, "<ip>", ip, "<port>",
                                port + "", "<motd>", motd));
                    } else instance.log(Level.INFO, get("server-already-exists", true, "<server>", serverName));
                } else instance.log(Level.INFO, "[AdminBungee] servers create <server> <ip> <port> <motd>");

            } else if (args[0].equalsIgnoreCase("remove")) {
                if (args.length >= 2) {
                    String serverName = args[1];
                    ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);

                    if (serverInfo != null) {
                        if (instance.isRedisBungee()) {
                            instance.sendRedisBungee(instance.getJavaUtil().serializeMessage("server", serverName, "remove"));
                        } else instance.getServerManager().remove(serverName);

                        instance.log(Level.INFO, get("server-remove", true, "<server>", serverName));
                    } else instance.log(Level.INFO, get("server-not-exists", true, "<server>", serverName));
                } else instance.log(Level.INFO, "[AdminBungee] servers remove <server>");
            } else if (args[0].equalsIgnoreCase("ip")) {
                // Console ip change mirrors the player branch: the previous host is kept for the
                // log line and the entry is re-created with the new host.
                if (args.length >= 3) {
                    String serverName = args[1];
                    String ip = args[2];
                    ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);

                    if (serverInfo != null) {
                        String ipPrev = serverInfo.getAddress().getHostString();
                        if (instance.isRedisBungee()) {
                            instance.sendRedisBungee(instance.getJavaUtil().serializeMessage("server", serverName, "modifyIp", ip, serverInfo.getAddress().getPort() + "", serverInfo.getMotd()));
                        } else instance.getServerManager().create(serverName, ip ,serverInfo.getAddress().getPort(), serverInfo.getMotd());

                        instance.log(Level.INFO, get("server-modify-ip", true, "<server>", serverName, "<ip>", ipPrev, "<ipNew>", ip));
                    } else instance.log(Level.INFO, get("server-not-exists", true, "<server>", serverName));
                } else instance.log(Level.INFO, "[AdminBungee] servers ip <server> <ip>");
            } else if (args[0].equalsIgnoreCase("port")) {
                if (args.length >= 3) {
                    String serverName = args[1];
                    int port;
                    try {
                        port = Integer.parseInt(args[2]);
                    } catch (Exception ex) {
                        instance.log(Level.INFO, get("server-invalid-port", true, "<port>", args[2]));
                        return;
                    }
                    ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);

                    if (serverInfo != null) {
                        // Read before the change so the log line can report old and new ports.
                        int portPrev = serverInfo.getAddress().getPort();
                        if (instance.isRedisBungee()) {
                            instance.sendRedisBungee(instance.getJavaUtil().serializeMessage("server", serverName, "modifyPort", serverInfo.getAddress().getHostString(), port + "", serverInfo.getMotd()));
                        } else instance.getServerManager().create(serverName, serverInfo.getAddress().getHostString() ,port, serverInfo.getMotd());
                        instance.log(Level.INFO, get("server-modify-port", true, "<server>", serverName, "<port>", portPrev + "", "<portNew>", port + ""));
                    } else instance.log(Level.INFO, get("server-not-exists", true, "<server>", serverName));
                } else instance.log(Level.INFO, "[AdminBungee] servers port <server> <port>");
            } else if (args[0].equalsIgnoreCase("motd")) {
                if (args.length >= 3) {
                    String serverName = args[1];
                    String motd = get(args, 2);
                    ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);

                    if (serverInfo != null) {
                        String motdPrev = serverInfo.getMotd().replace("&", "§");
                        if (instance.isRedisBungee()) {
                            instance.sendRedisBungee(instance.getJavaUtil().serializeMessage("server", serverName, "modifyMotd", serverInfo.getAddress().getHostString(), serverInfo.getAddress().getPort() + "", motd));
                        } else instance.getServerManager().create(serverName, serverInfo.getAddress().getHostString() ,serverInfo.getAddress().getPort(), motd);
                        instance.log(Level.INFO, get("server-modify-motd", true, "<server>", serverName, "<motd>", motdPrev, "<motdNew>", motd));
                    } else instance.log(Level.INFO, get("server-not-exists", true, "<server>", serverName));
                } else instance.log(Level.INFO, "[AdminBungee] servers motd <server> <motd>");
            } else if (args[0].equalsIgnoreCase("name")) {
                if (args.length >= 3) {
                    String serverName = args[1];
                    String serverNameNew = args[2];
                    ServerInfo serverInfo = instance.getProxy().getServerInfo(serverName);

                    if (serverInfo != null) {
                        if (instance.getProxy().getServerInfo(serverNameNew) == null) {
                            if (instance.isRedisBungee()) {
                                // modifyName puts the new name right after the action, ahead of
                                // host, port and motd, so the message carries both names.
                                instance.sendRedisBungee(instance.getJavaUtil().serializeMessage("server", serverName, "modifyName", serverNameNew, serverInfo.getAddress().getHostString(), serverInfo.getAddress().getPort() + "", serverInfo.getMotd()));
                            } else {
                                instance.getServerManager().remove(serverName);
                                instance.getServerManager().create(serverNameNew, serverInfo.getAddress().getHostString(), serverInfo.getAddress().getPort(), serverInfo.getMotd());
                            }
                            instance.log(Level.INFO, get("server-modify-name", true, "<server>", serverName, "<serverNew>" , serverNameNew));
                        } else instance.log(Level.INFO, get("server-already-use-name", true, "<server>", serverNameNew));
                    } else instance.log(Level.INFO, get("server-not-exists", true, "<server>", serverName));
                } else instance.log(Level.INFO, "[AdminBungee] servers name <server> <serverNew>");
            } else help(null);
        }
    }

    /**
     * Writes the syntax list to the player in chat when one is given, otherwise to the plugin log;
     * null is how the console branch asks for the log form.
     */
    private void help(ProxiedPlayer proxiedPlayer) {
        if (proxiedPlayer != null) {
            sendMessage(proxiedPlayer, "§7§m----------------------------------------");
            sendMessage(proxiedPlayer, "§b§lServers Command:");
            sendMessage(proxiedPlayer, "§7► §b/servers §einfo <server>");
            sendMessage(proxiedPlayer, "§7► §b/servers §ecreate <server> <ip> <port> <motd>");
            sendMessage(proxiedPlayer, "§7► §b/servers §eremove <server>");
            sendMessage(proxiedPlayer, "§7► §b/servers §eip <server> <ip>");
            sendMessage(proxiedPlayer, "§7► §b/servers §eport <server> <port>");
            sendMessage(proxiedPlayer, "§7► §b/servers §emotd <server> <motd>");
            sendMessage(proxiedPlayer, "§7► §b/servers §ename <server> <name>");
            sendMessage(proxiedPlayer, "§7§m----------------------------------------");
        } else {
            instance.log(Level.INFO, instance.getJavaUtil().print(" Servers Command ", 46));
            instance.log(Level.INFO, "[AdminBungee] servers info <server>");
            instance.log(Level.INFO, "[AdminBungee] servers create <server> <ip> <port> <motd>");
            instance.log(Level.INFO, "[AdminBungee] servers remove <server>");
            instance.log(Level.INFO, "[AdminBungee] servers ip <server> <ip>");
            instance.log(Level.INFO, "[AdminBungee] servers port <server> <port>");
            instance.log(Level.INFO, "[AdminBungee] servers motd <server> <motd>");
            instance.log(Level.INFO, "[AdminBungee] servers name <server> <name>");
            instance.log(Level.INFO, instance.getJavaUtil().print("", 46));
        }
    }

    private boolean hasPermission(ProxiedPlayer proxiedPlayer, String permission) {
        // && binds tighter than ||, so this reads as (permission given and held) or AdminBungee.*
        // held or AdminBungee.servers.* held; either wildcard grants every subcommand. For
        // example, a player with only AdminBungee.servers.info passes for info but fails for
        // create.
        boolean has = permission != null && proxiedPlayer.hasPermission(permission) || proxiedPlayer.hasPermission("AdminBungee.*") || proxiedPlayer.hasPermission("AdminBungee.servers.*");
        // The refusal message is sent here, so callers just skip their branch on false without
        // replying again.
        if (!has) sendMessage(proxiedPlayer, get("not-permission", false));
        return has;
    }

    private void sendMessage(ProxiedPlayer proxiedPlayer, String message) {
        // Any & in the message is turned into § before fromLegacyText parses it into components,
        // so both & and § colour codes work in chat replies.
        proxiedPlayer.sendMessage(TextComponent.fromLegacyText(message.replace("&", "§")));
    }

    // Joins args from start on with spaces; null when there is nothing to join.
    public String get(String[] args, int start) {
        String result = null;
        for (int i = start; i < args.length; i++) {
            // Trace: args [a, b, c] with start 1 give b, then b c. A start at or past args.length
            // leaves result null.
            result = (result != null) ? result + " " + args[i] : args[i];
        }
        return result;
    }

    // Looks up a message and replaces each placeholder in args with the value that follows it.
    public String get(String key, boolean console, String... args) {
        // Player messages get & turned into § here; console messages go through
        // JavaUtil.deserialize instead.
        String result = console ? instance.getJavaUtil().deserialize(instance.getMessages().get(key)) : instance.getMessages().get(key).replace("&", "§");
        boolean start = false, end = false;
        String startStr = null, endStr = null;
        if (args.length != 0) {
            for (int i = 0; i < args.length; i++) {
                if (!start) {
                    startStr = args[i];
                    start = true;
                } else if (!end) {
                    endStr = args[i];
                    end = true;
                }

                if (start && end) {
                    // String.replace swaps every occurrence, not just the first, and treats the
                    // placeholder as literal text rather than a pattern.
                    result = result.replace(startStr, endStr);
                    start = false;
                    end = false;
                }
            }
        }
        // With no pairs, the looked-up message is returned with only the & or deserialize
        // treatment applied.
        return result;
    }

}
