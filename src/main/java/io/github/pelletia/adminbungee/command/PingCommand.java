/*
 * Answers /ping for players only: after a permission check it reads the player's latency, colors
 * it by range and sends the "ping" message with <ping> replaced. Console senders get no reply.
 */
package io.github.pelletia.adminbungee.command;

import io.github.pelletia.adminbungee.AdminBungee;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class PingCommand extends Command {

    private AdminBungee instance = AdminBungee.getInstance();

    public PingCommand() {
        super("ping");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer proxiedPlayer = (ProxiedPlayer) sender;

            if (this.hasPermission(proxiedPlayer, "AdminBungee.ping")) {
                int ping = proxiedPlayer.getPing();

                // A ping of 95 yields "§e95ms" for <ping>.
                sendMessage(proxiedPlayer, this.get("ping", false, "<ping>", "§" + getColorFromPing(ping) + ping + "ms"));
            }
        }
    }

    // Chat color code for the ping: green, yellow, gold, red as latency grows.
    private char getColorFromPing(int ping) {
        // 70 gives green, 71 to 120 yellow, 121 to 250 gold, 251 and up red.
        if (ping > 70) {
            if (ping > 120) {
                if (ping > 250) {
                    return 'c';
                }

                return '6';
            }

            return 'e';
        }

        return 'a';
    }

    private boolean hasPermission(ProxiedPlayer proxiedPlayer, String permission) {
        // && binds tighter than ||, so either wildcard passes even for a null permission.
        boolean has = permission != null && proxiedPlayer.hasPermission(permission) || proxiedPlayer.hasPermission("AdminBungee.*") || proxiedPlayer.hasPermission("AdminBungee.servers.*");

        if (!has) {
            sendMessage(proxiedPlayer, get("not-permission", false));
            return false;
        }

        return true;
    }

    private void sendMessage(ProxiedPlayer proxiedPlayer, String message) {
        proxiedPlayer.sendMessage(TextComponent.fromLegacyText(message.replace("&", "§")));
    }

    /**
     * Joins args from start with spaces: {"a","b","c"} from 1 gives "b c"; null when start is past
     * the end.
     */
    public String get(String[] args, int start) {
        String str = null;

        for (int i = start; i < args.length; i++) {
            str = (str != null ? str + " " : "") + args[i];
        }

        return str;
    }

    // Looks up a message and applies the args as consecutive (placeholder, replacement) pairs.
    public String get(String key, boolean console, String... args) {
        String result = console ? instance.getJavaUtil().deserialize(instance.getMessages().get(key)) : instance.getMessages().get(key).replace("&", "§");

        boolean start = false, end = false;
        String startStr = null, endStr = null;

        if (args.length != 0) {
            // A trailing unpaired argument is never applied.
            for(int i = 0; i < args.length; i++) {
                if(!start) { startStr = args[i]; start = true; }
                else if(!end) { endStr = args[i]; end = true; }

                if(start && end) {
                    result = result.replace(startStr, endStr);
                    start = false; end = false;
                }
            }
        }

        return result;
    }
}
