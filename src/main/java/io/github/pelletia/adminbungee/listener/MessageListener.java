/*
 * Applies admin commands received on the "AdminBungee" pub/sub channel to this proxy's groups,
 * players and servers. JavaUtil.deserializeMessage splits the message into an argument array. The
 * first element picks the target kind, the second names the target, the third the action, and
 * later elements are operands. Each branch hands off to GroupManager, Group, PlayerManager or
 * ServerManager. Channel, kind and action names are compared without regard to case.
 */
package io.github.pelletia.adminbungee.listener;

import com.imaginarycode.minecraft.redisbungee.events.PubSubMessageEvent;

import io.github.pelletia.adminbungee.AdminBungee;
import io.github.pelletia.adminbungee.group.Group;

import java.util.ArrayList;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class MessageListener implements Listener {
    private AdminBungee instance = AdminBungee.getInstance();

    @EventHandler
    public void onPubSubMessageEvent(PubSubMessageEvent event) {
        // Messages on other channels are ignored.
        if(event.getChannel().equalsIgnoreCase("AdminBungee")) {
            String message = event.getMessage();
            String[] args = instance.getJavaUtil().deserializeMessage(message);

            // Format: nick, old name, new name; group memberships move before the player's own
            // permissions.
            if(args[0].equalsIgnoreCase("nick")) {
                instance.getGroupManager().changeNick(args[1], args[2]);
                instance.getPlayerManager().changeNick(args[1], args[2]);
            }
            else if(args[0].equalsIgnoreCase("group")) {
                String group = args[1];
                // Looked up before the action is known; create does not use it, and the new group
                // takes the name exactly as sent.
                Group groupI = instance.getGroupManager().get(group);
                String function = args[2];
                if(function.equalsIgnoreCase("addPlayer")) {
                    groupI.addPlayer(args[3]);
                }
                else if(function.equalsIgnoreCase("removePlayer")) {
                    groupI.removePlayer(args[3]);
                }
                else if(function.equalsIgnoreCase("create")) {
                    // Starts empty; members and permissions come from later addPlayer and
                    // addPermission messages.
                    instance.getGroupManager().create(new Group(group, new ArrayList<String>(), new ArrayList<String>()));
                }
                else if(function.equalsIgnoreCase("remove")) {
                    instance.getGroupManager().remove(groupI);
                }
                else if(function.equalsIgnoreCase("addPermission")) {
                    groupI.addPermission(args[3]);
                }
                else if(function.equalsIgnoreCase("removePermission")) {
                    groupI.removePermission(args[3]);
                }
            }
            else if(args[0].equalsIgnoreCase("player")) {
                // Format: player, name, addPermission or removePermission, permission.
                String playerName = args[1];
                String function = args[2];

                if(function.equalsIgnoreCase("addPermission")) {
                    instance.getPlayerManager().addPermission(playerName, args[3]);
                }
                else if(function.equalsIgnoreCase("removePermission")) {
                    instance.getPlayerManager().removePermission(playerName, args[3]);
                }
            }
            else if(args[0].equalsIgnoreCase("server")) {
                // Format for create and the modify actions: server, name, action, ip, port, motd.
                // The port must parse as an int, or parseInt throws NumberFormatException.
                String serverName = args[1];
                String function = args[2];

                if(function.equalsIgnoreCase("create")) {
                    String ip = args[3];
                    int port = Integer.parseInt(args[4]);
                    String motd = args[5];
                    instance.getServerManager().create(serverName, ip, port, motd);
                }
                else if(function.equalsIgnoreCase("remove")) {
                    instance.getServerManager().remove(serverName);
                }
                else if(function.equalsIgnoreCase("modifyIp")) {
                    String ip = args[3];
                    int port = Integer.parseInt(args[4]);
                    String motd = args[5];
                    instance.getServerManager().create(serverName, ip, port, motd);
                }
                else if(function.equalsIgnoreCase("modifyPort")) {
                    String ip = args[3];
                    int port = Integer.parseInt(args[4]);
                    String motd = args[5];
                    instance.getServerManager().create(serverName, ip, port, motd);
                }
                else if(function.equalsIgnoreCase("modifyMotd")) {
                    String ip = args[3];
                    int port = Integer.parseInt(args[4]);
                    String motd = args[5];
                    instance.getServerManager().create(serverName, ip, port, motd);
                }
                else if(function.equalsIgnoreCase("modifyName")) {
                    // Here the new name comes fourth, shifting ip, port and motd one place; the
                    // old entry is removed before the new one is created.
                    String serverNameNew = args[3];
                    String ip = args[4];
                    int port = Integer.parseInt(args[5]);
                    String motd = args[6];
                    instance.getServerManager().remove(serverName);
                    instance.getServerManager().create(serverNameNew, ip, port, motd);
                }
            }
        }
    }
}
