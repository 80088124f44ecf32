/*
 * On each login, replaces whatever permissions the proxy already gave the player with the player's
 * own list plus those of every group they belong to.
 */
package io.github.pelletia.adminbungee.listener;

import io.github.pelletia.adminbungee.AdminBungee;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerListener implements Listener {
    private AdminBungee instance = AdminBungee.getInstance();

    @EventHandler
    public void onPostLoginEvent(PostLoginEvent event) {
        ProxiedPlayer proxiedPlayer = event.getPlayer();
        String playerName = proxiedPlayer.getName();
        List<String> permissions = instance.getGroupManager().getPermissions(playerName);

        List<String> permissionsI = new ArrayList<String>(proxiedPlayer.getPermissions());

        // Every existing permission is unset before any is granted, so one present in both sets
        // ends up true.
        for (String permission : permissionsI) {
            proxiedPlayer.setPermission(permission, false);
        }

        for (String permission : permissions) {
            proxiedPlayer.setPermission(permission, true);
        }
    }
}
