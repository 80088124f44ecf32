/*
 * Loads every group from the global config and answers which groups and permissions a player has.
 * The constructor first builds groups from the "permissions" section, then fills membership from
 * the "groups" section. A player entry naming a group with no "permissions" key is therefore
 * skipped. Other classes call getPermissions to decide whether a revoked permission is still held.
 */
package io.github.pelletia.adminbungee.group;

import io.github.pelletia.adminbungee.AdminBungee;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.md_5.bungee.config.Configuration;

public class GroupManager {
    private AdminBungee instance = AdminBungee.getInstance();
    /**
     * get matches names without regard to case, but create does not check for an existing group
     * with the same name.
     */
    private List<Group> list;

    public GroupManager() {
        this.list = new ArrayList<Group>();
        Configuration permissions = instance.getGlobalConfig().getSection("permissions");

        for(String groupKey : permissions.getKeys()) {
            List<String> groupPermissions = permissions.getStringList(groupKey);

            list.add(new Group(
                    groupKey,
                    groupPermissions,
                    new ArrayList<String>()
            ));

            instance.log(Level.INFO, "[AdminBungee] Group(" + groupKey + "): load with " + groupPermissions.size() + " permission" + (groupPermissions.size() != 1 ? "s" : ""));
        }

        Configuration players = instance.getGlobalConfig().getSection("groups");

        for(String player : players.getKeys()) {
            List<String> playerGroups = players.getStringList(player);

            for(String group : playerGroups) {
                // Case-insensitive lookup, so "Admin" in a player's entry joins group "admin".
                Group groupI = get(group);

                if(groupI != null) {
                    groupI.getPlayers().add(player);
                }
            }
        }
    }

    public void create(Group group) {
        list.add(group);
        instance.getGlobalConfig().set("permissions." + group.getName(), group.getPermissions());
        instance.saveGlobalConfig();
        instance.log(Level.INFO, "[AdminBungee] Group(" + group.getName() + "): created");
    }

    public void remove(Group group) {
        // Group does not override equals, so only this same object is removed from the list.
        list.remove(group);
        group.remove();
        instance.log(Level.INFO, "[AdminBungee] Group(" + group.getName() + "): remove");
    }

    /**
     * Returns the first match in load or creation order, or null when none matches.
     */
    public Group get(String name) {
        for(Group group : list) {
            if(group.getName().equalsIgnoreCase(name)) {
                return group;
            }
        }
        return null;
    }

    public List<Group> getList(String playerName) {
        List<Group> groups = new ArrayList<Group>();

        for(Group group : list) {
            if(group.getPlayers().contains(playerName)) {
                groups.add(group);
            }
        }

        return groups;
    }

    /**
     * The player's own permissions come first, then each group's in list order. Duplicates are
     * kept: a permission in two groups appears twice, which the contains checks of callers ignore.
     */
    public List<String> getPermissions(String playerName) {
        // Copy so the player's own stored permission list is not extended with group permissions
        List<String> permissions = new ArrayList<String>(instance.getPlayerManager().getPermissions(playerName));
        List<Group> groups = getList(playerName);

        if(groups.size() != 0) {
            for (Group group : groups) {
                permissions.addAll(group.getPermissions());
            }
        }

        return permissions;
    }

    /**
     * Each group is moved one at a time. removePlayer unsets the old name's permissions and drops
     * its "groups" entry; addPlayer grants them to the new name and records it.
     */
    public void changeNick(String playerName, String playerNewName) {
        List<Group> groups = instance.getGroupManager().getList(playerName);

        if(groups.size() != 0) {
            for (Group group : groups) {
                group.removePlayer(playerName);
                group.addPlayer(playerNewName);
            }
        }
    }
}
