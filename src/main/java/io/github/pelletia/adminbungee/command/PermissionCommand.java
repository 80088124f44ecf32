/*
 * Implements a proxy command, registered as permissions, that lets a player or the console inspect
 * and edit direct player permissions, group membership, group permissions and player renames.
 * execute first splits on the sender type. A ProxiedPlayer is gated per action by hasPermission
 * and answered through sendMessage, while any other sender skips the gates and is answered through
 * instance.log at INFO. In both branches args[0] picks nick, player or group and args[1] picks the
 * action. Each edit reads current state from the group or player manager, then either serializes
 * the change for sendRedisBungee in RedisBungee mode or applies it directly. All configurable
 * reply text comes from get, which looks up a message key and fills in placeholder pairs.
 */
package io.github.pelletia.adminbungee.command;

import io.github.pelletia.adminbungee.AdminBungee;
import io.github.pelletia.adminbungee.group.Group;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Keeps one AdminBungee reference taken at construction. The group manager, player manager,
 * messages and helpers are fetched through it on every call, so this class caches no permission
 * state of its own.
 */
public class PermissionCommand extends Command {

    /**
     * Instance de la classe AdminBungee
     */
    private AdminBungee instance;

    /**
     * Constructeur de la classe
     */
    public PermissionCommand() {
        // BungeeCord's Command takes the name, a required permission and then aliases. Passing
        // null as the permission lets every sender reach execute. Access is then decided per
        // action inside execute, and only for players; the last three strings are the aliases.
        super("permissions", null, "permisos", "perms", "pbungee");

        // The reference comes from the static getInstance at construction time. If that returns
        // null here, the field stays null and the first use in execute or get throws.
        this.instance = AdminBungee.getInstance();
    }

    /**
     * args holds the words after the command label, so "/perms group info admin" gives args =
     * [group, info, admin]. Every action checks args.length before it reads an index, and short
     * argument lists fall back to a usage line instead of throwing.
     */
    @Override
    public void execute(CommandSender sender, String[] args) {
        // Players and the console take two parallel branches with the same actions and the same
        // state changes. Only the player branch calls hasPermission, and only it formats text with
        // console=false.
        if (sender instanceof ProxiedPlayer) {
            final ProxiedPlayer proxiedPlayer = (ProxiedPlayer) sender;

            if (args.length == 0) {
                // With no arguments the full help is shown only to holders of the help node.
                // Otherwise hasPermission has already sent not-permission and nothing more
                // happens.
                if (this.hasPermission(proxiedPlayer, "AdminBungee.permissions.help"))
                    this.help(proxiedPlayer);
                return;
            }

            // nick renames a player's stored entries. Each sub-command word is matched with
            // equalsIgnoreCase, so NICK or Nick take the same path.
            if (args[0].equalsIgnoreCase("nick")) {
                // On failure hasPermission has already told the player, so this only returns and
                // leaves the remaining args unread.
                if (!this.hasPermission(proxiedPlayer, "AdminBungee.permissions.nick"))
                    return;

                // args[1] is the current name and args[2] the new one. Any words after args[2] are
                // ignored.
                if (args.length >= 3) {
                    final String playerName = args[1];
                    final String playerNewName = args[2];

                    // The only test that the player is known is the group manager's permission
                    // list for the old name. A non-empty list lets the rename go ahead; an empty
                    // one sends player_change_nick_error and changes nothing.
                    final List<String> permissions = this.instance.getGroupManager().getPermissions(playerName);

                    if (permissions.size() != 0) {
                        // In RedisBungee mode the rename is only serialized as (nick, old, new)
                        // and handed to sendRedisBungee, and no local manager is touched in this
                        // branch. Otherwise the group manager is renamed first, then the player
                        // manager.
                        if (this.instance.isRedisBungee()) {
                            this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage("nick",
                                    playerName, playerNewName));
                        } else {
                            this.instance.getGroupManager().changeNick(playerName, playerNewName);
                            this.instance.getPlayerManager().changeNick(playerName, playerNewName);
                        }

                        // The success message is sent right after the hand-off or the local change
                        // in both modes. It does not wait for any result from sendRedisBungee.
                        this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                + this.get("player_change_nick", false, "<player>", playerName, "<playerNew>", playerNewName));
                    } else {
                        this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                + this.get("player_change_nick_error", false, "<player>", playerName, "<playerNew>", playerNewName));
                    }
                } else {
                    // With fewer than three words, a fixed usage line is shown after the
                    // configured prefix.
                    this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                            + "§e/permissions nick <player> <playerNew>");
                }
            } else if (args[0].equalsIgnoreCase("player")) {
                if (args.length >= 2) {
                    final String function = args[1];

                    // info needs args[2] as the target name. The name is used as typed, and no
                    // check is made that such a player exists.
                    if (function.equalsIgnoreCase("info")) {
                        if (!this.hasPermission(proxiedPlayer, "AdminBungee.player.info"))
                            return;

                        if (args.length >= 3) {
                            final String targetName = args[2];

                            // Direct permissions come from the player manager, and groups come
                            // from the group manager's getList for the same name. The view shows
                            // them separately: each group's permissions are listed under that
                            // group and not merged with the direct list.
                            final List<String> permissions = this.instance.getPlayerManager()
                                    .getPermissions(targetName);
                            final List<Group> groups = this.instance.getGroupManager().getList(targetName);

                            // A gray strikethrough rule, made of the §7 colour code and the §m
                            // strikethrough code, opens the block; the same line closes it below.
                            this.sendMessage(proxiedPlayer, "§7§m----------------------------------------");
                            this.sendMessage(proxiedPlayer,
                                    this.get("player-info-title", false, "<player>", targetName));
                            // The title takes the -more suffix whenever the count is not exactly
                            // one, then a colon. So 0 or 3 permissions get the suffix and exactly
                            // 1 does not. The group title below uses the same rule.
                            this.sendMessage(proxiedPlayer,
                                    this.get("player-info-title-permission", false)
                                            + (permissions.size() != 1
                                                    ? this.get("player-info-title-permission-more", false)
                                                    : "")
                                            + ":");

                            // An empty list prints a single none line rather than leaving the
                            // section blank.
                            if (permissions.size() != 0) {
                                for (final String permission : permissions) {
                                    this.sendMessage(proxiedPlayer, this.get("player-info-format-permission", false,
                                            "<permission>", permission));
                                }
                            } else {
                                this.sendMessage(proxiedPlayer,
                                        this.get("player-info-format-permission-none", false));
                            }

                            this.sendMessage(proxiedPlayer,
                                    this.get("player-info-title-group", false)
                                            + (groups.size() != 1
                                                    ? this.get("player-info-title-group-more", false)
                                                    : "")
                                            + ":");

                            // Each group prints its name line followed by every permission of that
                            // group. A group with no permissions shows only its name line.
                            if (groups.size() != 0) {
                                for (final Group group : groups) {
                                    this.sendMessage(proxiedPlayer, this.get("player-info-format-group-title", false,
                                            "<group>", group.getName()));

                                    for (final String permission : group.getPermissions()) {
                                        this.sendMessage(proxiedPlayer, this.get("player-info-format-group", false,
                                                "<permission>", permission));
                                    }
                                }
                            } else {
                                this.sendMessage(proxiedPlayer, this.get("player-info-format-group-none", false));
                            }

                            this.sendMessage(proxiedPlayer, "§7§m----------------------------------------");
                        } else {
                            this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                    + "§e/permissions player info <player>");
                        }
                    } else if (function.equalsIgnoreCase("group")) {
                        if (!this.hasPermission(proxiedPlayer, "AdminBungee.player.group"))
                            return;

                        if (args.length >= 5) {
                            final String subFunction = args[2];
                            final String targetName = args[3];
                            final String group = args[4];

                            // The group is looked up before the sub-action word is checked. An
                            // unknown group therefore reports group-not-exists even when the
                            // sub-action word is wrong too.
                            final Group groupI = this.instance.getGroupManager().get(group);

                            if (groupI != null) {
                                // Any word other than add or remove prints both usage lines and
                                // stops. Past this point, add being false means remove.
                                if (!subFunction.equalsIgnoreCase("add") && !subFunction.equalsIgnoreCase("remove")) {
                                    this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                            + "§e/permissions player group add <player> <group>");
                                    this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                            + "§e/permissions player group remove <player> <group>");
                                    return;
                                }

                                final boolean add = subFunction.equalsIgnoreCase("add");

                                if (add) {
                                    // Membership is tested against the group's local player list
                                    // in both modes. A duplicate add reports player-already-group
                                    // and sends nothing through sendRedisBungee.
                                    if (!groupI.getPlayers().contains(targetName)) {
                                        if (this.instance.isRedisBungee()) {
                                            this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage(
                                                    "group", group, "addPlayer", targetName));
                                        } else {
                                            // Locally the Group object itself is changed through
                                            // addPlayer; no manager method is called for
                                            // membership.
                                            groupI.addPlayer(targetName);
                                        }

                                        this.sendMessage(proxiedPlayer,
                                                this.get("permissions-prefix", false) + this.get("player-add-group",
                                                        false, "<player>", targetName, "<group>", group));
                                    } else {
                                        this.sendMessage(proxiedPlayer,
                                                this.get("permissions-prefix", false) + this.get("player-already-group",
                                                        false, "<player>", targetName, "<group>", group));
                                    }
                                } else {
                                    // Removal mirrors adding: it proceeds only when the name is in
                                    // the local player list, and otherwise reports
                                    // player-not-group.
                                    if (groupI.getPlayers().contains(targetName)) {
                                        if (this.instance.isRedisBungee()) {
                                            this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage(
                                                    "group", group, "removePlayer", targetName));
                                        } else {
                                            groupI.removePlayer(targetName);
                                        }

                                        this.sendMessage(proxiedPlayer,
                                                this.get("permissions-prefix", false) + this.get("player-remove-group",
                                                        false, "<player>", targetName, "<group>", group));
                                    } else {
                                        this.sendMessage(proxiedPlayer,
                                                this.get("permissions-prefix", false) + this.get("player-not-group",
                                                        false, "<player>", targetName, "<group>", group));
                                    }
                                }
                            } else {
                                this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                        + this.get("group-not-exists", false, "<group>", group));
                            }
                        } else {
                            this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                    + "§e/permissions player group add <player> <group>");
                            this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                    + "§e/permissions player group remove <player> <group>");
                        }
                    } else if (function.equalsIgnoreCase("add") || function.equalsIgnoreCase("rem")) {
                        if (!this.hasPermission(proxiedPlayer, "AdminBungee.player.permission"))
                            return;

                        if (args.length >= 4) {
                            final String targetName = args[2];
                            final String permission = args[3];

                            final boolean add = function.equalsIgnoreCase("add");

                            if (add) {
                                // The target's current direct permissions are read first.
                                // List.contains compares with equals, so the match is exact and
                                // case-sensitive: "a.b" and "A.B" count as different nodes.
                                final List<String> permissions = this.instance.getPlayerManager()
                                        .getPermissions(targetName);

                                // Only a node that is not yet present is added or sent. Otherwise
                                // player-already-permission is shown and nothing changes.
                                if (!permissions.contains(permission)) {
                                    if (this.instance.isRedisBungee()) {
                                        this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage(
                                                "player", targetName, "addPermission", permission));
                                    } else {
                                        this.instance.getPlayerManager().addPermission(targetName, permission);
                                    }

                                    this.sendMessage(proxiedPlayer,
                                            this.get("permissions-prefix", false) + this.get("player-add-permission",
                                                    false, "<player>", targetName, "<permission>", permission));
                                } else {
                                    this.sendMessage(proxiedPlayer,
                                            this.get("permissions-prefix", false) + this.get("player-already-permission",
                                                    false, "<player>", targetName, "<permission>", permission));
                                }
                            } else {
                                // Removal reads the same list and proceeds only when the exact
                                // node is present; otherwise it reports player-not-permission.
                                final List<String> permissions = this.instance.getPlayerManager()
                                        .getPermissions(targetName);

                                if (permissions.contains(permission)) {
                                    if (this.instance.isRedisBungee()) {
                                        this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage(
                                                "player", targetName, "removePermission", permission));
                                    } else {
                                        this.instance.getPlayerManager().removePermission(targetName, permission);
                                    }

                                    this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                            + this.get("player-remove-permission", false, "<player>", targetName,
                                                    "<permission>", permission));
                                } else {
                                    this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                            + this.get("player-not-permission", false, "<player>", targetName,
                                                    "<permission>", permission));
                                }
                            }
                        } else {
                            this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                    + "§e/permissions player add <player> <permission>");
                            this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                    + "§e/permissions player rem <player> <permission>");
                        }
                    } else {
                        // An unknown action word after player falls back to the player usage list.
                        this.helpPlayer(proxiedPlayer);
                    }
                } else {
                    // The bare word player, with nothing after it, shows the same usage list.
                    this.helpPlayer(proxiedPlayer);
                }
            } else if (args[0].equalsIgnoreCase("group")) {
                if (args.length >= 2) {
                    final String function = args[1];

                    if (function.equalsIgnoreCase("info")) {
                        if (!this.hasPermission(proxiedPlayer, "AdminBungee.group.info"))
                            return;

                        if (args.length >= 3) {
                            final String group = args[2];

                            // A null result means the group name is unknown. Every group action
                            // below branches on that before it reads the group's lists.
                            final Group groupI = this.instance.getGroupManager().get(group);

                            if (groupI != null) {
                                this.sendMessage(proxiedPlayer, "§7§m----------------------------------------");
                                this.sendMessage(proxiedPlayer,
                                        this.get("group-info-title", false, "<group>", group));
                                // The group view uses the same plural rule as the player view,
                                // with -more added unless the count is exactly one. Here it
                                // applies to the group's permissions and then to its players.
                                this.sendMessage(proxiedPlayer,
                                        this.get("group-info-title-permission", false)
                                                + (groupI.getPermissions().size() != 1
                                                        ? this.get("group-info-title-permission-more", false)
                                                        : "")
                                                + ":");

                                if (groupI.getPermissions().size() != 0) {
                                    for (final String permission : groupI.getPermissions()) {
                                        this.sendMessage(proxiedPlayer, this.get("group-info-format-permission", false,
                                                "<permission>", permission));
                                    }
                                } else {
                                    this.sendMessage(proxiedPlayer,
                                            this.get("group-info-format-permission-none", false));
                                }

                                this.sendMessage(proxiedPlayer,
                                        this.get("group-info-title-player", false)
                                                + (groupI.getPlayers().size() != 1
                                                        ? this.get("group-info-title-player-more", false)
                                                        : "")
                                                + ":");

                                if (groupI.getPlayers().size() != 0) {
                                    // The member list prints each name exactly as stored in the
                                    // group's player list.
                                    for (final String player : groupI.getPlayers()) {
                                        this.sendMessage(proxiedPlayer, this.get("group-info-format-player", false,
                                                "<player>", player));
                                    }
                                } else {
                                    this.sendMessage(proxiedPlayer, this.get("group-info-format-player-none", false));
                                }

                                this.sendMessage(proxiedPlayer, "§7§m----------------------------------------");
                            } else {
                                this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                        + this.get("group-not-exists", false, "<group>", group));
                            }
                        } else {
                            this.sendMessage(proxiedPlayer,
                                    this.get("permissions-prefix", false) + "§e/permissions group info <group>");
                        }
                    } else if (function.equalsIgnoreCase("create")) {
                        // Creating a group needs its own node, AdminBungee.group.create, and is
                        // not covered by the shared group permission node.
                        if (!this.hasPermission(proxiedPlayer, "AdminBungee.group.create"))
                            return;

                        if (args.length >= 3) {
                            final String group = args[2];

                            // Creation goes ahead only when no group by that name is found. An
                            // existing name reports group-already-exists and nothing is created or
                            // sent.
                            Group groupI = this.instance.getGroupManager().get(group);

                            if (groupI == null) {
                                // RedisBungee mode sends (group, name, create). Otherwise a new
                                // Group is built from the name and two new empty lists and passed
                                // to the group manager's create.
                                if (this.instance.isRedisBungee()) {
                                    this.instance.sendRedisBungee(
                                            this.instance.getJavaUtil().serializeMessage("group", group, "create"));
                                } else {
                                    this.instance.getGroupManager()
                                            .create(new Group(group, new ArrayList<>(), new ArrayList<>()));
                                }

                                this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                        + this.get("group-create", false, "<group>", group));
                            } else {
                                this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                        + this.get("group-already-exists", false, "<group>", group));
                            }
                        } else {
                            this.sendMessage(proxiedPlayer,
                                    this.get("permissions-prefix", false) + "§e/permissions group create <group>");
                        }
                    } else if (function.equalsIgnoreCase("remove")) {
                        if (!this.hasPermission(proxiedPlayer, "AdminBungee.group.remove"))
                            return;

                        if (args.length >= 3) {
                            final String group = args[2];

                            // The group must exist before removal. Locally the Group object found
                            // here is passed to the manager's remove, while in RedisBungee mode
                            // only the name is sent.
                            final Group groupI = this.instance.getGroupManager().get(group);

                            if (groupI != null) {
                                if (this.instance.isRedisBungee()) {
                                    this.instance.sendRedisBungee(
                                            this.instance.getJavaUtil().serializeMessage("group", group, "remove"));
                                } else {
                                    this.instance.getGroupManager().remove(groupI);
                                }

                                this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                        + this.get("group-remove", false, "<group>", group));
                            } else {
                                this.sendMessage(proxiedPlayer,
                                        this.get("permissions-prefix", false) + ""
                                                + this.get("group-not-exists", false, "<group>", group));
                            }
                        } else {
                            this.sendMessage(proxiedPlayer,
                                    this.get("permissions-prefix", false) + "§e/permissions group remove <group>");
                        }
                    } else if (function.equalsIgnoreCase("add")) {
                        if (!this.hasPermission(proxiedPlayer, "AdminBungee.group.permission"))
                            return;

                        if (args.length >= 4) {
                            final String group = args[2];
                            final String permission = args[3];

                            // add needs args[2] as the group and args[3] as the permission node.
                            // The group must exist before its permission list is read.
                            final Group groupI = this.instance.getGroupManager().get(group);

                            if (groupI != null) {
                                // The check runs against the group's local permission list in both
                                // modes, so a duplicate is refused before anything is sent or
                                // changed.
                                if (!groupI.getPermissions().contains(permission)) {
                                    if (this.instance.isRedisBungee()) {
                                        this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage(
                                                "group", group, "addPermission", permission));
                                    } else {
                                        groupI.addPermission(permission);
                                    }

                                    this.sendMessage(proxiedPlayer,
                                            this.get("permissions-prefix", false) + "" + this.get("group-add-permission",
                                                    false, "<permission>", permission, "<group>", group));
                                } else {
                                    this.sendMessage(proxiedPlayer,
                                            this.get("permissions-prefix", false) + ""
                                                    + this.get("group-already-permission", false, "<permission>",
                                                            permission, "<group>", group));
                                }
                            } else {
                                this.sendMessage(proxiedPlayer,
                                        this.get("permissions-prefix", false) + ""
                                                + this.get("group-not-exists", false, "<group>", group));
                            }
                        } else {
                            this.sendMessage(proxiedPlayer, this.get("permissions-prefix", false)
                                    + "§e/permissions group add <group> <permission>");
                        }
                    } else if (function.equalsIgnoreCase("rem")) {
                        if (!this.hasPermission(proxiedPlayer, "AdminBungee.group.permission"))
                            return;

                        if (args.length >= 4) {
                            final String group = args[2];
                            final String permission = args[3];

                            final Group groupI = this.instance.getGroupManager().get(group);

                            if (groupI != null) {
                                // Removal proceeds only when the exact node is in the group's
                                // list; otherwise group-not-permission is shown.
                                if (groupI.getPermissions().contains(permission)) {
                                    if (this.instance.isRedisBungee()) {
                                        this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage(
                                                "group", group, "removePermission", permission));
                                    } else {
                                        groupI.removePermission(permission);
                                    }

                                    this.sendMessage(proxiedPlayer,
                                            this.get("permissions-prefix", false) + ""
                                                    + this.get("group-remove-permission", false, "<permission>",
                                                            permission, "<group>", group));
                                } else {
                                    this.sendMessage(proxiedPlayer,
                                            this.get("permissions-prefix", false) + ""
                                                    + this.get("group-not-permission", false, "<permission>",
                                                            permission, "<group>", group));
                                }
                            } else {
                                this.sendMessage(proxiedPlayer,
                                        this.get("permissions-prefix", false) + ""
                                                + this.get("group-not-exists", false, "<group>", group));
                            }
                        } else {
                            this.sendMessage(proxiedPlayer,
                                    this.get("permissions-prefix", false) + "§e/permissions group rem <group> <permission>");
                        }
                    } else {
                        // An unknown group action shows the group usage lines, but only to holders
                        // of the help node.
                        if (this.hasPermission(proxiedPlayer, "AdminBungee.permissions.help"))
                            this.helpGroup(proxiedPlayer);
                    }
                } else {
                    // The bare word group, with no action after it, shows the full help, not the
                    // group usage lines. It is gated by the help node.
                    if (this.hasPermission(proxiedPlayer, "AdminBungee.permissions.help"))
                        this.help(proxiedPlayer);
                }
            } else {
                // Any unknown first word also shows the full help to holders of the help node.
                if (this.hasPermission(proxiedPlayer, "AdminBungee.permissions.help"))
                    this.help(proxiedPlayer);
            }
        } else {
            // Console branch. It runs the same actions and state changes as the player branch but
            // checks no permissions, logs its replies at INFO and fetches messages with
            // console=true. With no arguments it shows the full help.
            if (args.length == 0) {
                this.help(null);
                return;
            }

            // Rename works as in the player branch: the target counts as known only when the group
            // manager returns a non-empty permission list for it.
            if (args[0].equalsIgnoreCase("nick")) {
                if (args.length >= 3) {
                    final String playerName = args[1];
                    final String playerNewName = args[2];

                    final List<String> permissions = this.instance.getGroupManager().getPermissions(playerName);

                    if (permissions.size() != 0) {
                        if (this.instance.isRedisBungee()) {
                            this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage("nick",
                                    playerName, playerNewName));
                        } else {
                            this.instance.getGroupManager().changeNick(playerName, playerNewName);
                            this.instance.getPlayerManager().changeNick(playerName, playerNewName);
                        }

                        // Console replies use a fixed [AdminBungee] tag where players get the
                        // configured permissions-prefix message.
                        this.instance.log(Level.INFO, "[AdminBungee] " + this.get("player_change_nick", true,
                                "<player>", playerName, "<playerNew>", playerNewName));
                    } else {
                        this.instance.log(Level.INFO, "[AdminBungee] " + this.get("player_change_nick_error", true,
                                "<player>", playerName, "<playerNew>", playerNewName));
                    }
                } else {
                    // The console usage text drops the leading slash and the colour codes used for
                    // players.
                    this.instance.log(Level.INFO, "[AdminBungee] permissions nick <player> <playerNew>");
                }
            } else if (args[0].equalsIgnoreCase("player")) {
                if (args.length >= 2) {
                    final String function = args[1];

                    if (function.equalsIgnoreCase("info")) {
                        if (args.length >= 3) {
                            final String targetName = args[2];

                            // The same two lookups as the player view, by the same target name,
                            // feed the logged report.
                            final List<String> permissions = this.instance.getPlayerManager()
                                    .getPermissions(targetName);
                            final List<Group> groups = this.instance.getGroupManager().getList(targetName);

                            // The header comes from getJavaUtil().print with the title padded by
                            // spaces and the value 46. The closing line below uses the same call
                            // with an empty title, so both frame lines come from one helper.
                            this.instance.log(Level.INFO, this.instance.getJavaUtil().print(
                                    " " + this.get("player-info-title", true, "<player>", targetName) + " ", 46));
                            // The plural rule matches the player view: the -more suffix unless
                            // there is exactly one entry.
                            this.instance.log(Level.INFO,
                                    this.get("player-info-title-permission", true)
                                            + (permissions.size() != 1
                                                    ? this.get("player-info-title-permission-more", true)
                                                    : "")
                                            + ":");

                            if (permissions.size() != 0) {
                                for (final String permission : permissions) {
                                    this.instance.log(Level.INFO, this.get("player-info-format-permission", true,
                                            "<permission>", permission));
                                }
                            } else {
                                this.instance.log(Level.INFO, this.get("player-info-format-permission-none", true));
                            }

                            this.instance.log(Level.INFO,
                                    this.get("player-info-title-group", true)
                                            + (groups.size() != 1 ? this.get("player-info-title-group-more", true) : "")
                                            + ":");

                            if (groups.size() != 0) {
                                for (final Group group : groups) {
                                    this.instance.log(Level.INFO, this.get("player-info-format-group-title", true,
                                            "<group>", group.getName()));

                                    for (final String permission : group.getPermissions()) {
                                        this.instance.log(Level.INFO, this.get("player-info-format-group", true,
                                                "<permission>", permission));
                                    }
                                }
                            } else {
                                this.instance.log(Level.INFO, this.get("player-info-format-group-none", true));
                            }

                            // Closing frame line, built by the same print call with an empty
                            // title.
                            this.instance.log(Level.INFO, this.instance.getJavaUtil().print("", 46));
                        }
                    } else if (function.equalsIgnoreCase("group")) {
                        // Membership changes need five words, as in the player branch. The group
                        // is looked up before the sub-action word is validated.
                        if (args.length >= 5) {
                            final String subFunction = args[2];
                            final String targetName = args[3];
                            final String group = args[4];

                            final Group groupI = this.instance.getGroupManager().get(group);

                            if (groupI != null) {
                                // A sub-action other than add or remove logs both usage lines and
                                // ends execute at once.
                                if (!subFunction.equalsIgnoreCase("add") && !subFunction.equalsIgnoreCase("remove")) {
                                    this.instance.log(Level.INFO,
                                            "[AdminBungee] permissions player group add <player> <group>");
                                    this.instance.log(Level.INFO,
                                            "[AdminBungee] permissions player group remove <player> <group>");
                                    return;
                                }

                                final boolean add = subFunction.equalsIgnoreCase("add");

                                if (add) {
                                    // The duplicate check runs on the local player list in both
                                    // modes, so nothing is sent for a name that is already a
                                    // member.
                                    if (!groupI.getPlayers().contains(targetName)) {
                                        if (this.instance.isRedisBungee()) {
                                            this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage(
                                                    "group", group, "addPlayer", targetName));
                                        } else {
                                            groupI.addPlayer(targetName);
                                        }

                                        this.instance.log(Level.INFO, "[AdminBungee] " + this.get("player-add-group",
                                                true, "<player>", targetName, "<group>", group));
                                    } else {
                                        this.instance.log(Level.INFO, "[AdminBungee] " + this.get("player-already-group",
                                                true, "<player>", targetName, "<group>", group));
                                    }
                                } else {
                                    // Removal happens only when the name is currently in the local
                                    // member list.
                                    if (groupI.getPlayers().contains(targetName)) {
                                        if (this.instance.isRedisBungee()) {
                                            this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage(
                                                    "group", group, "removePlayer", targetName));
                                        } else {
                                            groupI.removePlayer(targetName);
                                        }

                                        this.instance.log(Level.INFO, "[AdminBungee] " + this.get("player-remove-group",
                                                true, "<player>", targetName, "<group>", group));
                                    } else {
                                        this.instance.log(Level.INFO, "[AdminBungee] " + this.get("player-not-group",
                                                true, "<player>", targetName, "<group>", group));
                                    }
                                }
                            } else {
                                this.instance.log(Level.INFO,
                                        "[AdminBungee] " + this.get("group-not-exists", true, "<group>", group));
                            }
                        } else {
                            this.instance.log(Level.INFO,
                                    "[AdminBungee] permissions player group add <player> <group>");
                            this.instance.log(Level.INFO,
                                    "[AdminBungee] permissions player group remove <player> <group>");
                        }
                    } else if (function.equalsIgnoreCase("add") || function.equalsIgnoreCase("rem")) {
                        // The direct-permission edits need four words: args[2] the target and
                        // args[3] the node.
                        if (args.length >= 4) {
                            final String targetName = args[2];
                            final String permission = args[3];

                            final boolean add = function.equalsIgnoreCase("add");

                            if (add) {
                                final List<String> permissions = this.instance.getPlayerManager()
                                        .getPermissions(targetName);

                                // A node is added only when it is absent from the player's current
                                // direct list. The exact-match rule of List.contains applies.
                                if (!permissions.contains(permission)) {
                                    if (this.instance.isRedisBungee()) {
                                        this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage(
                                                "player", targetName, "addPermission", permission));
                                    } else {
                                        this.instance.getPlayerManager().addPermission(targetName, permission);
                                    }

                                    this.instance.log(Level.INFO, "[AdminBungee] " + this.get("player-add-permission",
                                            true, "<player>", targetName, "<permission>", permission));
                                } else {
                                    this.instance.log(Level.INFO,
                                            "[AdminBungee] " + this.get("player-already-permission", true, "<player>",
                                                    targetName, "<permission>", permission));
                                }
                            } else {
                                final List<String> permissions = this.instance.getPlayerManager()
                                        .getPermissions(targetName);

                                // A node is removed only when present, using the same exact-match
                                // test.
                                if (permissions.contains(permission)) {
                                    if (this.instance.isRedisBungee()) {
                                        this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage(
                                                "player", targetName, "removePermission", permission));
                                    } else {
                                        this.instance.getPlayerManager().removePermission(targetName, permission);
                                    }

                                    this.instance.log(Level.INFO, "[AdminBungee] " + this.get("player-remove-permission",
                                            true, "<player>", targetName, "<permission>", permission));
                                } else {
                                    this.instance.log(Level.INFO,
                                            "[AdminBungee] " + this.get("player-not-permission", true, "<player>",
                                                    targetName, "<permission>", permission));
                                }
                            }
                        } else {
                            this.instance.log(Level.INFO,
                                    "[AdminBungee] permissions player add <player> <permission>");
                            this.instance.log(Level.INFO,
                                    "[AdminBungee] permissions player rem <player> <permission>");
                        }
                    } else {
                        // An unknown action after player logs the player usage lines.
                        this.helpPlayer(null);
                    }
                } else {
                    // The bare word player with no action logs the same usage lines.
                    this.helpPlayer(null);
                }
            } else if (args[0].equalsIgnoreCase("group")) {
                if (args.length >= 2) {
                    final String function = args[1];

                    if (function.equalsIgnoreCase("info")) {
                        if (args.length >= 3) {
                            final String group = args[2];

                            // A null result here routes to the group-not-exists log line below.
                            final Group groupI = this.instance.getGroupManager().get(group);

                            if (groupI != null) {
                                // The header and closing line are framed by print with 46, as in
                                // the player report.
                                this.instance.log(Level.INFO, this.instance.getJavaUtil()
                                        .print(" " + this.get("group-info-title", true, "<group>", group) + " ", 46));
                                this.instance.log(Level.INFO,
                                        this.get("group-info-title-permission", true)
                                                + (groupI.getPermissions().size() != 1
                                                        ? this.get("group-info-title-permission-more", true)
                                                        : ""));

                                // An empty permission list logs one none line instead of nothing.
                                if (groupI.getPermissions().size() != 0) {
                                    for (final String permission : groupI.getPermissions()) {
                                        this.instance.log(Level.INFO, this.get("group-info-format-permission", true,
                                                "<permission>", permission));
                                    }
                                } else {
                                    this.instance.log(Level.INFO, this.get("group-info-format-permission-none", true));
                                }

                                this.instance.log(Level.INFO,
                                        this.get("group-info-title-player", true)
                                                + (groupI.getPlayers().size() != 1
                                                        ? this.get("group-info-title-player-more", true)
                                                        : "")
                                                + ":");

                                // Each member name is logged on its own line, in the order of the
                                // group's player list.
                                if (groupI.getPlayers().size() != 0) {
                                    for (final String player : groupI.getPlayers()) {
                                        this.instance.log(Level.INFO,
                                                this.get("group-info-format-player", true, "<player>", player));
                                    }
                                } else {
                                    this.instance.log(Level.INFO, this.get("group-info-format-player-none", true));
                                }

                                this.instance.log(Level.INFO, this.instance.getJavaUtil().print("", 46));
                            } else {
                                this.instance.log(Level.INFO,
                                        "[AdminBungee] " + this.get("group-not-exists", true, "<group>", group));
                            }
                        } else {
                            this.instance.log(Level.INFO, "[AdminBungee] permissions group info <group>");
                        }
                    } else if (function.equalsIgnoreCase("create")) {
                        if (args.length >= 3) {
                            final String group = args[2];

                            // Creation proceeds only when the lookup finds nothing under the name.
                            Group groupI = this.instance.getGroupManager().get(group);

                            if (groupI == null) {
                                // As in the player branch, RedisBungee mode only sends (group,
                                // name, create). Local mode builds the Group with two new empty
                                // lists.
                                if (this.instance.isRedisBungee()) {
                                    this.instance.sendRedisBungee(
                                            this.instance.getJavaUtil().serializeMessage("group", group, "create"));
                                } else {
                                    this.instance.getGroupManager()
                                            .create(new Group(group, new ArrayList<>(), new ArrayList<>()));
                                }

                                this.instance.log(Level.INFO, "[AdminBungee] " + this.get("group-create", true,
                                        "<group>", group));
                            } else {
                                this.instance.log(Level.INFO,
                                        "[AdminBungee] " + this.get("group-already-exists", true, "<group>", group));
                            }
                        } else {
                            this.instance.log(Level.INFO, "[AdminBungee] permissions group create <group>");
                        }
                    } else if (function.equalsIgnoreCase("remove")) {
                        if (args.length >= 3) {
                            final String group = args[2];

                            final Group groupI = this.instance.getGroupManager().get(group);

                            // Removal requires an existing group. In local mode the found object
                            // is passed to the manager.
                            if (groupI != null) {
                                if (this.instance.isRedisBungee()) {
                                    this.instance.sendRedisBungee(
                                            this.instance.getJavaUtil().serializeMessage("group", group, "remove"));
                                } else {
                                    this.instance.getGroupManager().remove(groupI);
                                }

                                this.instance.log(Level.INFO, "[AdminBungee] " + this.get("group-remove", true,
                                        "<group>", group));
                            } else {
                                this.instance.log(Level.INFO,
                                        "[AdminBungee] " + this.get("group-not-exists", true, "<group>", group));
                            }
                        } else {
                            this.instance.log(Level.INFO, "[AdminBungee] permissions group remove <group>");
                        }
                    } else if (function.equalsIgnoreCase("add")) {
                        if (args.length >= 4) {
                            final String group = args[2];
                            final String permission = args[3];

                            final Group groupI = this.instance.getGroupManager().get(group);

                            if (groupI != null) {
                                // A node is added to the group only when it is not already in the
                                // group's local list.
                                if (!groupI.getPermissions().contains(permission)) {
                                    if (this.instance.isRedisBungee()) {
                                        this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage(
                                                "group", group, "addPermission", permission));
                                    } else {
                                        groupI.addPermission(permission);
                                    }

                                    this.instance.log(Level.INFO, "[AdminBungee] " + this.get("group-add-permission",
                                            true, "<permission>", permission, "<group>", group));
                                } else {
                                    this.instance.log(Level.INFO,
                                            "[AdminBungee] " + this.get("group-already-permission", true, "<permission>",
                                                    permission, "<group>", group));
                                }
                            } else {
                                this.instance.log(Level.INFO,
                                        "[AdminBungee] " + this.get("group-not-exists", true, "<group>", group));
                            }
                        } else {
                            this.instance.log(Level.INFO,
                                    "[AdminBungee] permissions group add <group> <permission>");
                        }
                    } else if (function.equalsIgnoreCase("rem")) {
                        if (args.length >= 4) {
                            final String group = args[2];
                            final String permission = args[3];

                            final Group groupI = this.instance.getGroupManager().get(group);

                            if (groupI != null) {
                                // A node is removed from the group only when the exact node is in
                                // the local list.
                                if (groupI.getPermissions().contains(permission)) {
                                    if (this.instance.isRedisBungee()) {
                                        this.instance.sendRedisBungee(this.instance.getJavaUtil().serializeMessage(
                                                "group", group, "removePermission", permission));
                                    } else {
                                        groupI.removePermission(permission);
                                    }

                                    this.instance.log(Level.INFO, "[AdminBungee] " + this.get("group-remove-permission",
                                            true, "<permission>", permission, "<group>", group));
                                } else {
                                    this.instance.log(Level.INFO,
                                            "[AdminBungee] " + this.get("group-not-permission", true, "<permission>",
                                                    permission, "<group>", group));
                                }
                            } else {
                                this.instance.log(Level.INFO,
                                        "[AdminBungee] " + this.get("group-not-exists", true, "<group>", group));
                            }
                        } else {
                            this.instance.log(Level.INFO,
                                    "[AdminBungee] permissions group rem <group> <permission>");
                        }
                    } else {
                        // An unknown group action logs the group usage lines. The console is never
                        // gated.
                        this.helpGroup(null);
                    }
                } else {
                    // The bare word group logs the group usage lines here, whereas the player
                    // branch shows the full help in the same case.
                    this.helpGroup(null);
                }
            } else {
                // An unknown first word logs the full help.
                this.help(null);
            }
        }
    }

    /**
     * Ayuda de comandos
     *
     * @param proxiedPlayer
     */
    private void help(ProxiedPlayer proxiedPlayer) {
        // A non-null player gets coloured lines through sendMessage. A null player stands for the
        // console, and the lines go to the log between two print frame lines. These lines are
        // fixed text and do not pass through get, so the messages configuration cannot change
        // them.
        if (proxiedPlayer != null) {
            this.sendMessage(proxiedPlayer, "§7§m----------------------------------------");
            this.sendMessage(proxiedPlayer, "§b§lPermissions Command:");
            this.sendMessage(proxiedPlayer, "§7► §b/permissions §enick <player> <playerNew>");
            this.sendMessage(proxiedPlayer, "§7► §b/permissions §eplayer info <player>");
            this.sendMessage(proxiedPlayer, "§7► §b/permissions §eplayer group add <player> <group>");
            this.sendMessage(proxiedPlayer, "§7► §b/permissions §eplayer group remove <player> <group>");
            this.sendMessage(proxiedPlayer, "§7► §b/permissions §eplayer add <player> <group>");
            this.sendMessage(proxiedPlayer, "§7► §b/permissions §eplayer rem <player> <group>");
            this.sendMessage(proxiedPlayer, "§7► §b/permissions §egroup info <group>");
            this.sendMessage(proxiedPlayer, "§7► §b/permissions §egroup create <group>");
            this.sendMessage(proxiedPlayer, "§7► §b/permissions §egroup remove <group>");
            this.sendMessage(proxiedPlayer, "§7► §b/permissions §egroup add <group> <permission>");
            this.sendMessage(proxiedPlayer, "§7► §b/permissions §egroup rem <group> <permission>");
            this.sendMessage(proxiedPlayer, "§7§m----------------------------------------");
        } else {
            this.instance.log(Level.INFO, this.instance.getJavaUtil().print(" Permissions Command ", 46));
            this.instance.log(Level.INFO, "permissions nick <player> <playerNew>");
            this.instance.log(Level.INFO, "permissions player info <player>");
            this.instance.log(Level.INFO, "permissions player group add <player> <group>");
            this.instance.log(Level.INFO, "permissions player group remove <player> <group>");
            this.instance.log(Level.INFO, "permissions player add <player> <permission>");
            this.instance.log(Level.INFO, "permissions player rem <player> <permission>");
            this.instance.log(Level.INFO, "permissions group info <group>");
            this.instance.log(Level.INFO, "permissions group create <group>");
            this.instance.log(Level.INFO, "permissions group remove <group>");
            this.instance.log(Level.INFO, "permissions group add <group> <permission>");
            this.instance.log(Level.INFO, "permissions group rem <group> <permission>");
            this.instance.log(Level.INFO, this.instance.getJavaUtil().print("", 46));
        }
    }

    /**
     * Ayuda del comando grupo
     *
     * @param proxiedPlayer
     */
    private void helpGroup(ProxiedPlayer proxiedPlayer) {
        // Lists only the five group actions. A player gets them after the configured prefix; a
        // null player logs them with the [AdminBungee] tag.
        if (proxiedPlayer != null) {
            this.sendMessage(proxiedPlayer,
                    this.get("permissions-prefix", false) + "§e/permissions group info <group>");
            this.sendMessage(proxiedPlayer,
                    this.get("permissions-prefix", false) + "§e/permissions group create <group>");
            this.sendMessage(proxiedPlayer,
                    this.get("permissions-prefix", false) + "§e/permissions group remove <group>");
            this.sendMessage(proxiedPlayer,
                    this.get("permissions-prefix", false) + "§e/permissions group add <group> <permission>");
            this.sendMessage(proxiedPlayer,
                    this.get("permissions-prefix", false) + "§e/permissions group rem <group> <permission>");
        } else {
            this.instance.log(Level.INFO, "[AdminBungee] permissions group info <group>");
            this.instance.log(Level.INFO, "[AdminBungee] permissions group create <group>");
            this.instance.log(Level.INFO, "[AdminBungee] permissions group remove <group>");
            this.instance.log(Level.INFO, "[AdminBungee] permissions group add <group> <permission>");
            this.instance.log(Level.INFO, "[AdminBungee] permissions group rem <group> <permission>");
        }
    }

    /**
     * Ayuda de comando jugador
     *
     * @param proxiedPlayer
     */
    private void helpPlayer(ProxiedPlayer proxiedPlayer) {
        // Lists only the five player actions. A player gets them after the configured prefix; a
        // null player logs them with the [AdminBungee] tag.
        if (proxiedPlayer != null) {
            this.sendMessage(proxiedPlayer,
                    this.get("permissions-prefix", false) + "§e/permissions player info <player>");
            this.sendMessage(proxiedPlayer,
                    this.get("permissions-prefix", false) + "§e/permissions player group add <player> <group>");
            this.sendMessage(proxiedPlayer,
                    this.get("permissions-prefix", false) + "§e/permissions player group remove <player> <group>");
            this.sendMessage(proxiedPlayer,
                    this.get("permissions-prefix", false) + "§e/permissions player add <player> <permission>");
            this.sendMessage(proxiedPlayer,
                    this.get("permissions-prefix", false) + "§e/permissions player rem <player> <permission>");
        } else {
            this.instance.log(Level.INFO, "[AdminBungee] permissions player info <player>");
            this.instance.log(Level.INFO, "[AdminBungee] permissions player group add <player> <group>");
            this.instance.log(Level.INFO, "[AdminBungee] permissions player group remove <player> <group>");
            this.instance.log(Level.INFO, "[AdminBungee] permissions player add <player> <permission>");
            this.instance.log(Level.INFO, "[AdminBungee] permissions player rem <player> <permission>");
        }
    }

    /**
     * Comprobar si tiene permiso el jugador.
     *
     * @param proxiedPlayer
     * @param permission
     * @return Si tiene el jugador el permiso o no.
     */
    private boolean hasPermission(ProxiedPlayer proxiedPlayer, String permission) {
        // Because && binds tighter than ||, this reads as (node given and held) or holds
        // AdminBungee.* or holds AdminBungee.permissions.*. A null node skips only the first test,
        // and the wildcards still apply. For example, a player with only AdminBungee.permissions.*
        // also passes AdminBungee.group.create, since the wildcard tests ignore the node.
        // proxiedPlayer must be non-null, as the calls on it show.
        final boolean has = permission != null && proxiedPlayer.hasPermission(permission)
                || proxiedPlayer.hasPermission("AdminBungee.*")
                || proxiedPlayer.hasPermission("AdminBungee.permissions.*");

        // A failure sends not-permission right here. Callers only return after a false result and
        // add no message of their own.
        if (!has) {
            this.sendMessage(proxiedPlayer, this.get("not-permission", false));

            return false;
        }

        return true;
    }

    /**
     * Enviar un mensaje a un jugador.
     *
     * @param proxiedPlayer
     * @param message
     */
    private void sendMessage(ProxiedPlayer proxiedPlayer, String message) {
        // Every '&' becomes '§' before fromLegacyText parses the legacy colour codes. Text from
        // get is already converted for players. A literal '&' in a player name or permission node
        // shown this way also becomes a colour marker.
        proxiedPlayer.sendMessage(TextComponent.fromLegacyText(message.replace("&", "§")));
    }

    /**
     * Obtener un mensaje del config
     *
     * @param key
     * @param console
     * @param args
     * @return El string formateado para enviar
     */
    public String get(final String key, final boolean console, final String... args) {
        // Both cases read the same messages store by key. Player text has '&' turned into '§',
        // while console text goes through getJavaUtil().deserialize instead, so one messages entry
        // serves both outputs.
        String result = console ? this.instance.getJavaUtil().deserialize(this.instance.getMessages().get(key))
                : this.instance.getMessages().get(key).replace("&", "§");

        // args is read as find/replace pairs. start means the current pair has its search string,
        // and end means it has its replacement.
        boolean start = false;
        boolean end = false;

        String startStr = null;
        String endStr = null;

        // Example: get("player-add-group", false, "<player>", "Steve", "<group>", "admin") sets
        // startStr to <player> at i=0 and endStr to Steve at i=1, then replaces. It repeats the
        // same steps for <group> and admin at i=2 and 3. A trailing element with no partner is
        // kept in startStr and never applied. With no args, the looked-up text is returned as is.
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
                    // String.replace swaps every occurrence, one pair at a time in order, so a
                    // later pair also sees text inserted by an earlier one. The nick calls pass
                    // <player> before <playerNew>. That order works because <player> is not a
                    // substring of <playerNew>, so the first replacement leaves the second
                    // placeholder intact.
                    result = result.replace(startStr, endStr);

                    // Both flags reset after each replacement, so the next element starts a new
                    // pair.
                    start = false;
                    end = false;
                }
            }
        }

        // Returns the looked-up text with every complete pair applied. Placeholders with no
        // matching pair stay in the text as written.
        return result;
    }
}
