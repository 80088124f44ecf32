/*
 * Keeps each player's own permission list in a map loaded from the "permissions" section of the
 * plugin config, and grants or revokes those permissions on the online player. Every change
 * updates the map, then the live player if online, then the config, and saves. Group permissions
 * are merged in only to decide whether a revoked permission stays set.
 */
package io.github.pelletia.adminbungee.player;

import io.github.pelletia.adminbungee.AdminBungee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class PlayerManager {
    private AdminBungee instance = AdminBungee.getInstance();
    /**
     * Keyed by player name exactly as given, so lookups are case-sensitive.
     */
    private HashMap<String, List<String>> hashMap;

    public PlayerManager() {
        this.hashMap = new HashMap<String, List<String>>();
        Configuration permissions = instance.getConfig().getSection("permissions");

        for(String key : permissions.getKeys()) {
            hashMap.put(key, permissions.getStringList(key));
        }
    }

    public void addPermission(String playerName, String permission) {
        List<String> permissions = getPermissions(playerName);
        permissions.add(permission);
        ProxiedPlayer targetProxiedPlayer = instance.getProxy().getPlayer(playerName);
        if (targetProxiedPlayer != null) {
            targetProxiedPlayer.setPermission(permission, true);
        }
        hashMap.put(playerName, permissions);
        instance.getConfig().set("permissions." + playerName, permissions);
        instance.saveConfig();
    }

    public void removePermission(String playerName, String permission) {
        List<String> permissions = getPermissions(playerName);
        permissions.remove(permission);
        ProxiedPlayer targetProxiedPlayer = instance.getProxy().getPlayer(playerName);
        if (targetProxiedPlayer != null) {
            targetProxiedPlayer.setPermission(permission, false);
            // Checked after this player's list has lost the permission, so it holds only if a
            // group grants it. Revoking "fly" that is also granted by group "vip" unsets it, then
            // sets it back.
            List<String> permissionsI = instance.getGroupManager().getPermissions(playerName);
            if(permissionsI.contains(permission)) {
                targetProxiedPlayer.setPermission(permission, true);
            }
        }
        hashMap.put(playerName, permissions);
        instance.getConfig().set("permissions." + playerName, permissions);
        instance.saveConfig();
    }

    public List<String> getPermissions(String playerName) {
        // Creates and stores an empty list for an unknown name, so callers that edit the result
        // are editing the stored list.
        List<String> list = hashMap.getOrDefault(playerName, new ArrayList<String>());
        hashMap.put(playerName, list);
        return list;
    }

    public void changeNick(String playerName, String playerNewName) {
        // Iterates a copy because removePermission edits the list returned for the old name.
        List<String> permissionsLocal = instance.getJavaUtil().cloneList(instance.getPlayerManager().getPermissions(playerName));

        if(permissionsLocal.size() != 0) {
            for (String permission : permissionsLocal) {
                // Permissions move one at a time; the old name keeps an empty list in the map and
                // config.
                instance.getPlayerManager().removePermission(playerName, permission);
                instance.getPlayerManager().addPermission(playerNewName, permission);
            }
        }
    }
}
