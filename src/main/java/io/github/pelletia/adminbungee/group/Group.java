/*
 * Holds a named permission group whose permission and member lists live in memory and are mirrored
 * into the global config. Each change to membership or permissions first edits the in-memory list.
 * It then updates the permission on each member the proxy has online, and finally rewrites the
 * matching config entry and saves. Revocations consult GroupManager.getPermissions, so a
 * permission the player still holds another way stays set. Permissions are stored under
 * "permissions.<group>" and a player's group names under "groups.<player>".
 */
package io.github.pelletia.adminbungee.group;

import io.github.pelletia.adminbungee.AdminBungee;

import java.util.List;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Group {
    private AdminBungee instance = AdminBungee.getInstance();
    private String name;
    /**
     * This list object itself is what addPermission and removePermission pass to the config.
     */
    private List<String> permissions;
    /**
     * Member names as given; contains and remove match them case-sensitively, unlike
     * GroupManager.get on group names.
     */
    private List<String> players;

    public Group(String name, List<String> permissions, List<String> players) {
        this.name = name;
        this.permissions = permissions;
        this.players = players;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getPermissions() {
        return this.permissions;
    }

    public List<String> getPlayers() {
        return this.players;
    }

    /**
     * A name already present is appended again, both here and in the player's config entry, since
     * neither list is checked first.
     */
    public void addPlayer(String playerName) {
        getPlayers().add(playerName);

        for(String permission : getPermissions()) {
            // An offline player yields null and gets no live permissions here; PlayerListener
            // applies them at the next login.
            ProxiedPlayer proxiedPlayer = instance.getProxy().getPlayer(playerName);
            if(proxiedPlayer != null) {
                proxiedPlayer.setPermission(permission, true);
            }
        }

        // Read-modify-write of the player's group names; the save below writes this together with
        // anything else pending in the global config.
        List<String> groups = instance.getGlobalConfig().getStringList("groups." + playerName);
        groups.add(getName());
        instance.getGlobalConfig().set("groups." + playerName, groups);
        instance.saveGlobalConfig();
    }

    public void removePlayer(String playerName) {
        // Removed before the lookup below so this group's permissions no longer count toward what
        // the player keeps.
        getPlayers().remove(playerName);

        // Computed once: if the player's own list holds "a" and this group grants "a" and "b",
        // only "b" is unset.
        List<String> permissionsI = instance.getGroupManager().getPermissions(playerName);

        for(String permission : getPermissions()) {
            ProxiedPlayer proxiedPlayer = instance.getProxy().getPlayer(playerName);
            if(proxiedPlayer != null && !permissionsI.contains(permission)) {
                proxiedPlayer.setPermission(permission, false);
            }
        }

        List<String> groups = instance.getGlobalConfig().getStringList("groups." + playerName);
        groups.remove(getName());
        instance.getGlobalConfig().set("groups." + playerName, groups);
        instance.saveGlobalConfig();
    }

    public void addPermission(String permission) {
        getPermissions().add(permission);

        for(String targetName : getPlayers()) {
            ProxiedPlayer targetProxiedPlayer = instance.getProxy().getPlayer(targetName);
            if (targetProxiedPlayer != null) {
                targetProxiedPlayer.setPermission(permission, true);
            }
        }

        // Writes the whole list, so the stored entry matches memory after each call.
        instance.getGlobalConfig().set("permissions." + getName(), permissions);
        instance.saveGlobalConfig();
    }

    public void removePermission(String permission) {
        getPermissions().remove(permission);

        // A member who still holds the permission through its own list or another group keeps it.
        for(String targetName : getPlayers()) {
            ProxiedPlayer targetProxiedPlayer = instance.getProxy().getPlayer(targetName);
            if (targetProxiedPlayer != null && !instance.getGroupManager().getPermissions(targetName).contains(permission)) {
                targetProxiedPlayer.setPermission(permission, false);
            }
        }

        instance.getGlobalConfig().set("permissions." + getName(), permissions);
        instance.saveGlobalConfig();
    }

    /**
     * Revokes this group's permissions from online members, except those still granted by a
     * member's own list or another group, and drops the group from each member's "groups.<player>"
     * entry. The single save at the end writes all of it. GroupManager.remove has already taken
     * this group out of its list, so it no longer counts.
     */
    public void remove() {
        // With no members the loop is skipped, and only the permission lists are cleared and the
        // config entry dropped.
        if(getPlayers().size() != 0) {
            for (String playerName : getPlayers()) {
                List<String> groups = instance.getGlobalConfig().getStringList("groups." + playerName);
                groups.remove(getName());
                instance.getGlobalConfig().set("groups." + playerName, groups);
                List<String> permissionsI = instance.getGroupManager().getPermissions(playerName);

                for (String permission : permissions) {
                    ProxiedPlayer proxiedPlayer = instance.getProxy().getPlayer(playerName);
                    if (proxiedPlayer != null && !permissionsI.contains(permission)) {
                        proxiedPlayer.setPermission(permission, false);
                    }
                }
            }
        }

        getPermissions().clear();
        // Also empties the proxy's own configured permission list for a group of the same name.
        instance.getProxy().getConfigurationAdapter().getPermissions(getName()).clear();
        // Setting the key to null removes "permissions.<group>", so the GroupManager constructor
        // does not load this group again.
        instance.getGlobalConfig().set("permissions." + getName(), null);
        instance.saveGlobalConfig();
    }
}
