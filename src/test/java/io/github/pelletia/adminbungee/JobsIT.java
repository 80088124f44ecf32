package io.github.pelletia.adminbungee;

import static io.github.pelletia.adminbungee.StandInProxy.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.md_5.bungee.config.Configuration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the plug-in, run through the stand-in proxy, then the rules they rest on. */
class JobsIT {
    /**
     * JUnit gives each test its own empty folder, so unless a test writes config.yml first, the
     * stub writes its default, with the single server lobby at localhost:25565 and the default
     * group; several tests below rely on that lobby.
     */
    @TempDir
    Path dir;

    private StandInProxy start() throws Exception {
        // A null port leaves RedisBungee out, and the constructor returns only once the stub has
        // printed that it started, so commands can be sent right away.
        return new StandInProxy(dir, null);
    }

    private Configuration playerConfig() throws Exception {
        // The plug-in's own file, holding each player's own permissions under
        // permissions.<player>.
        return yaml(dir.resolve("plugins/AdminBungee/config.yml"));
    }

    private Configuration globalConfig() throws Exception {
        // The proxy's file, holding group permissions under permissions.<group>, group membership
        // under groups.<player>, and the servers.
        return yaml(dir.resolve("config.yml"));
    }

    @Test
    void startCopiesResourcesLoadsGroupsAndKeepsEditedCopies() throws Exception {
        // Written before the first start so the stub keeps it instead of writing its default: one
        // group with one permission, hence the "1 permission" in the load line.
        Files.writeString(dir.resolve("config.yml"), "servers: {}\npermissions:\n  staff:\n  - a.b\ngroups: {}\n");
        // stop returns the whole run's output with colour codes removed, so these contains checks
        // do not depend on the order of the lines.
        String out = start().stop();
        assertTrue(out.contains("Group(staff): load with 1 permission\n"), out);
        assertTrue(out.contains("Enabled plugin AdminBungee"), out);
        assertTrue(Files.exists(dir.resolve("plugins/AdminBungee/config.yml")));

        // The second start reuses the same folder; the edited message coming back shows the
        // plug-in read the existing copy rather than writing its resource over it.
        Files.writeString(dir.resolve("plugins/AdminBungee/message.properties"), "group-not-exists=Edited <group>\n");
        StandInProxy proxy = start();
        proxy.send("permissions group info nope").await("Edited nope");
        proxy.stop();
    }

    @Test
    void permissionsHelp() throws Exception {
        StandInProxy proxy = start();
        // The stub's console holds every permission, so the banner form of the help shows both for
        // a bare command and for an unknown subcommand.
        proxy.send("permissions").await("= Permissions Command =");
        proxy.send("permissions unknown").await("= Permissions Command =");
        // A player sees the help only with the help node, and in a form without the console
        // banner; the stub prefixes what a player receives with the player's name in brackets.
        proxy.send("login Steve 10", "permissions player add Steve AdminBungee.permissions.help", "as Steve permissions");
        proxy.await("[Steve] Permissions Command:");
        proxy.stop();
    }

    @Test
    void nickMovesOwnPermissionsAndGroupsOrRefusesANameWithNone() throws Exception {
        StandInProxy proxy = start();
        // Only the last reply is awaited; the earlier ones are passed over, since await takes the
        // first later line that holds the text.
        proxy.send("permissions group create staff", "permissions player add Steve a.b",
                "permissions player group add Steve staff", "permissions nick Steve Alex");
        proxy.await("The permissions of Steve now belong to Alex.");
        // A name with no own permissions is refused, and the last assertion checks that no entry
        // was written for the new name.
        proxy.send("permissions nick Nobody Other").await("Nobody has no permissions to move to Other.");
        proxy.stop();
        // Nick moved both stores: the own list in the plug-in's file and the membership in the
        // proxy's file. getStringList gives an empty list for a missing key, so the empty checks
        // pass whether the old key was emptied or deleted.
        assertEquals(List.of("a.b"), playerConfig().getStringList("permissions.Alex"));
        assertEquals(List.of(), playerConfig().getStringList("permissions.Steve"));
        assertEquals(List.of("staff"), globalConfig().getStringList("groups.Alex"));
        assertEquals(List.of(), globalConfig().getStringList("groups.Steve"));
        assertFalse(playerConfig().contains("permissions.Other"));
    }

    @Test
    void playerInfoListsOwnPermissionsThenEachGroup() throws Exception {
        StandInProxy proxy = start();
        proxy.send("permissions group create staff", "permissions group add staff c.d",
                "permissions player add Steve a.b", "permissions player group add Steve staff",
                "permissions player info Steve");
        // These awaits must match in this order: own permissions first, then each group with its
        // permissions indented under it, as c.d under staff.
        proxy.await("= Player Steve =");
        proxy.await("Permission:");
        proxy.await("- a.b");
        proxy.await("Group:");
        proxy.await("- staff");
        proxy.await("  - c.d");
        proxy.stop();
    }

    @Test
    void playerGroupAddAndRemoveSetMembership() throws Exception {
        StandInProxy proxy = start();
        // Steve logs in with a ping of 10, which the ping reply repeats; staff is his only source
        // of AdminBungee.ping here.
        proxy.send("permissions group create staff", "permissions group add staff AdminBungee.ping", "login Steve 10");
        proxy.send("permissions player group add Steve nope").await("The group nope does not exist.");
        proxy.send("permissions player group add Steve staff").await("Added Steve to the group staff.");
        proxy.send("as Steve ping").await("[Steve] Your ping: 10ms");
        proxy.send("permissions player group add Steve staff").await("Steve is already in the group staff.");
        proxy.send("permissions player group remove Steve staff").await("Removed Steve from the group staff.");
        // Leaving the group takes its permissions from the online player at once, with no new
        // login.
        proxy.send("as Steve ping").await("[Steve] You do not have permission");
        proxy.send("permissions player group remove Steve staff").await("Steve is not in the group staff.");
        proxy.stop();
        assertEquals(List.of(), globalConfig().getStringList("groups.Steve"));
    }

    @Test
    void playerAddAndRemSetAnOnlinePlayerAtOnce() throws Exception {
        StandInProxy proxy = start();
        // The grant reaches the online player at once through setPermission; the stub's player
        // answers hasPermission from that same set.
        proxy.send("login Steve 10", "permissions player add Steve AdminBungee.ping");
        proxy.await("Gave AdminBungee.ping to Steve.");
        proxy.send("as Steve ping").await("[Steve] Your ping: 10ms");
        proxy.send("permissions player add Steve AdminBungee.ping").await("Steve already has AdminBungee.ping.");
        proxy.send("permissions player rem Steve AdminBungee.ping").await("Took AdminBungee.ping from Steve.");
        proxy.send("as Steve ping").await("[Steve] You do not have permission");
        proxy.send("permissions player rem Steve AdminBungee.ping").await("Steve does not have AdminBungee.ping.");
        proxy.stop();
        assertEquals(List.of(), playerConfig().getStringList("permissions.Steve"));
    }

    @Test
    void groupInfoListsPermissionsAndPlayers() throws Exception {
        StandInProxy proxy = start();
        proxy.send("permissions group create staff", "permissions group add staff a.b",
                "permissions player group add Steve staff", "permissions group info staff");
        proxy.await("= Group staff =");
        proxy.await("- a.b");
        proxy.await("Player:");
        proxy.await("- Steve");
        proxy.stop();
    }

    @Test
    void groupCreateAndRemove() throws Exception {
        StandInProxy proxy = start();
        proxy.send("permissions group create staff").await("Created the group staff.");
        // Group names are compared without regard to case, so "Staff" clashes with "staff".
        proxy.send("permissions group create Staff").await("The group Staff already exists.");
        proxy.send("permissions group add staff AdminBungee.ping", "login Steve 10", "permissions player group add Steve staff");
        proxy.send("as Steve ping").await("[Steve] Your ping");
        // Removing the group takes its permissions from its online members at once, and the
        // assertions after stop show its permission list and Steve's membership both gone.
        proxy.send("permissions group remove staff").await("Removed the group staff.");
        proxy.send("as Steve ping").await("[Steve] You do not have permission");
        proxy.send("permissions group remove staff").await("The group staff does not exist.");
        proxy.stop();
        assertNull(globalConfig().get("permissions.staff"));
        assertEquals(List.of(), globalConfig().getStringList("groups.Steve"));
    }

    @Test
    void groupAddAndRemSetOnlineMembersAtOnce() throws Exception {
        StandInProxy proxy = start();
        proxy.send("permissions group create staff", "login Steve 10", "permissions player group add Steve staff");
        // A permission added to a group reaches the group's online members at once.
        proxy.send("permissions group add staff AdminBungee.ping").await("Gave AdminBungee.ping to the group staff.");
        proxy.send("as Steve ping").await("[Steve] Your ping");
        proxy.send("permissions group add staff AdminBungee.ping").await("The group staff already has AdminBungee.ping.");
        proxy.send("permissions group rem staff AdminBungee.ping").await("Took AdminBungee.ping from the group staff.");
        proxy.send("as Steve ping").await("[Steve] You do not have permission");
        proxy.send("permissions group rem staff AdminBungee.ping").await("The group staff does not have AdminBungee.ping.");
        proxy.send("permissions group add nope a.b").await("The group nope does not exist.");
        proxy.stop();
        assertEquals(List.of(), globalConfig().getStringList("permissions.staff"));
    }

    @Test
    void serversHelpUnderEachAlias() throws Exception {
        StandInProxy proxy = start();
        // The same help has to come under each of the five command names.
        for (String alias : List.of("servers", "server", "servidores", "servidor", "sbungee")) {
            proxy.send(alias).await("= Servers Command =");
        }
        proxy.send("servers unknown").await("= Servers Command =");
        proxy.send("login Steve 10", "permissions player add Steve AdminBungee.servers.help", "as Steve servers");
        proxy.await("[Steve] Servers Command:");
        proxy.stop();
    }

    @Test
    void serversInfoShowsAddressPlayersAndMotd() throws Exception {
        StandInProxy proxy = start();
        // These values come from the stub's default config; its motd begins with the colour code
        // &1, which await strips before matching.
        proxy.send("servers info lobby").await("= Server lobby =");
        proxy.await("Address: localhost:25565");
        proxy.await("Players: 0");
        proxy.await("Motd: Just another BungeeCord - Forced Host");
        proxy.send("servers info nope").await("The server nope does not exist.");
        proxy.stop();
    }

    @Test
    void serversCreateRegistersAndSavesOrRefusesABadPort() throws Exception {
        StandInProxy proxy = start();
        // The motd is the rest of the line, spaces included; its &a is shown as a colour and
        // stripped by await, while the saved config keeps the raw "The &ahub".
        proxy.send("servers create hub 127.0.0.1 25566 The &ahub").await("Created the server hub at 127.0.0.1:25566 with motd The hub.");
        // await returns the raw printed line, and only the port at its end is checked here.
        assertTrue(proxy.send("servers info hub").await("Address: ").endsWith(":25566"));
        // A port that is not a number is refused: the whole output holds no creation message for
        // it, and nothing is saved under servers.bad.
        proxy.send("servers create bad 127.0.0.1 port The bad").await("port is not a valid port.");
        proxy.send("servers create hub 127.0.0.1 25567 Again").await("The server hub already exists.");
        String out = proxy.stop();
        assertFalse(out.contains("Created the server bad"), out);
        assertEquals("127.0.0.1:25566", globalConfig().getString("servers.hub.address"));
        assertEquals("The &ahub", globalConfig().getString("servers.hub.motd"));
        assertNull(globalConfig().get("servers.bad"));
    }

    @Test
    void serversRemove() throws Exception {
        StandInProxy proxy = start();
        proxy.send("servers remove lobby").await("Removed the server lobby.");
        proxy.send("servers info lobby").await("The server lobby does not exist.");
        proxy.send("servers remove lobby").await("The server lobby does not exist.");
        proxy.stop();
        assertNull(globalConfig().get("servers.lobby"));
    }

    @Test
    void serversIpPortAndMotdChangeOneField() throws Exception {
        StandInProxy proxy = start();
        // The reply names the old value and then the new one; the old host is localhost from the
        // default config.
        proxy.send("servers ip lobby 127.0.0.1").await("Server lobby: ip localhost is now 127.0.0.1.");
        proxy.send("servers port lobby 25570").await("Server lobby: port 25565 is now 25570.");
        proxy.send("servers port lobby high").await("high is not a valid port.");
        // As with create, motd takes the rest of the line as the new value.
        proxy.send("servers motd lobby A new motd").await("is now A new motd.");
        proxy.send("servers info lobby").await("Address: 127.0.0.1:25570");
        proxy.await("Motd: A new motd");
        proxy.stop();
        assertEquals("127.0.0.1:25570", globalConfig().getString("servers.lobby.address"));
        assertEquals("A new motd", globalConfig().getString("servers.lobby.motd"));
    }

    @Test
    void serversNameRenamesOrRefusesANameInUse() throws Exception {
        StandInProxy proxy = start();
        proxy.send("servers create hub 127.0.0.1 25566 The hub");
        // Renaming to a name in use leaves both servers as they were, as the saved addresses show
        // after stop.
        proxy.send("servers name lobby hub").await("The name hub is already in use.");
        proxy.send("servers name lobby main").await("Server lobby is now named main.");
        proxy.send("servers info main").await("Address: localhost:25565");
        proxy.stop();
        assertNull(globalConfig().get("servers.lobby"));
        assertEquals("127.0.0.1:25566", globalConfig().getString("servers.hub.address"));
        // Only the port of the renamed lobby is checked.
        assertTrue(globalConfig().getString("servers.main.address").endsWith(":25565"));
    }

    @Test
    void pingIsColouredBySize() throws Exception {
        StandInProxy proxy = start();
        proxy.send("permissions group create staff", "permissions group add staff AdminBungee.ping");
        // Each case is a player name, a login ping and the colour code its ping reply should
        // carry: 70 gives a, 71 gives e, 121 gives 6 and 251 gives c. So the colour changes after
        // 70, again somewhere from 72 to 121, and again somewhere from 122 to 251.
        String[][] cases = { { "A", "70", "a" }, { "B", "71", "e" }, { "C", "121", "6" }, { "D", "251", "c" } };
        for (String[] player : cases) {
            proxy.send("login " + player[0] + " " + player[1], "permissions player group add " + player[0] + " staff",
                    "as " + player[0] + " ping");
            // The line is read raw, so the colour code must sit just before the number, as in
            // "§a70ms" for A.
            assertTrue(proxy.await("[" + player[0] + "] Your ping").endsWith("§" + player[2] + player[1] + "ms"));
        }
        // The console's own ping. The stub prints anything sent to the console sender with a
        // [CONSOLE] prefix, so the check after stop shows that nothing at all went to the console
        // sender that way during the run.
        proxy.send("ping");
        assertFalse(proxy.stop().contains("[CONSOLE]"));
    }

    @Test
    void loginLeavesExactlyOwnAndGroupPermissions() throws Exception {
        // The proxy itself grants its "default" group at login; AdminBungee then sets only the
        // player's own permissions and those of its AdminBungee groups.
        Files.writeString(dir.resolve("config.yml"), "servers: {}\npermissions:\n  default:\n  - AdminBungee.ping\n"
                + "  staff:\n  - AdminBungee.servers.help\ngroups:\n  Steve:\n  - staff\n");
        // The plug-in's folder and its config exist before the first start, so the plug-in loads
        // Steve's own permission from them.
        Files.createDirectories(dir.resolve("plugins/AdminBungee"));
        Files.writeString(dir.resolve("plugins/AdminBungee/config.yml"), "permissions:\n  Steve:\n  - AdminBungee.permissions.help\n");
        StandInProxy proxy = start();
        proxy.send("login Steve 10", "as Steve ping").await("[Steve] You do not have permission");
        // The servers help comes from staff, through the membership in the proxy's file; the
        // permissions help comes from Steve's own list in the plug-in's file.
        proxy.send("as Steve servers").await("[Steve] Servers Command:");
        proxy.send("as Steve permissions").await("[Steve] Permissions Command:");
        proxy.stop();
    }

    @Test
    void aPlayerWithoutTheNodeOrAWildcardChangesNothing() throws Exception {
        StandInProxy proxy = start();
        // With no node at all every command is refused; a wildcard on one command family
        // (permissions.* or servers.*) opens only that family, while AdminBungee.* opens both.
        proxy.send("login Steve 10", "as Steve permissions group create staff").await("[Steve] You do not have permission");
        proxy.send("as Steve servers remove lobby").await("[Steve] You do not have permission");
        proxy.send("as Steve permissions").await("[Steve] You do not have permission");
        proxy.send("as Steve ping").await("[Steve] You do not have permission");
        proxy.send("login Alex 10", "permissions player add Alex AdminBungee.permissions.*");
        // A player's replies carry the command's prefix, here [Permissions].
        proxy.send("as Alex permissions group create staff").await("[Alex] [Permissions] Created the group staff.");
        proxy.send("as Alex servers remove lobby").await("[Alex] You do not have permission");
        proxy.send("login Bob 10", "permissions player add Bob AdminBungee.servers.*");
        proxy.send("as Bob servers create hub 127.0.0.1 25566 Hub").await("[Bob] [Servers] Created the server hub");
        proxy.send("as Bob permissions group remove staff").await("[Bob] You do not have permission");
        proxy.send("login Carl 10", "permissions player add Carl AdminBungee.*");
        proxy.send("as Carl servers remove lobby").await("[Carl] [Servers] Removed the server lobby.");
        proxy.send("as Carl permissions group remove staff").await("[Carl] [Permissions] Removed the group staff.");
        proxy.stop();
        // Both removals made by Carl were saved.
        assertNull(globalConfig().get("servers.lobby"));
        assertNull(globalConfig().get("permissions.staff"));
    }

    @Test
    void changesAreThereAfterARestart() throws Exception {
        StandInProxy proxy = start();
        proxy.send("permissions group create staff", "permissions group add staff a.b",
                "permissions player add Steve c.d", "permissions player group add Steve staff",
                "servers create hub 127.0.0.1 25566 The hub");
        proxy.stop();
        // The new proxy starts in the same folder, so everything below is read back from the saved
        // files.
        proxy = start();
        proxy.send("permissions player info Steve").await("- c.d");
        proxy.await("- staff");
        proxy.await("  - a.b");
        proxy.send("servers info hub").await("Motd: The hub");
        proxy.stop();
    }

    @Test
    void aRevokedPermissionStaysWhileAnotherSourceGrantsIt() throws Exception {
        // Steve now gets AdminBungee.ping both from his own list and from staff.
        StandInProxy proxy = start();
        proxy.send("permissions group create staff", "permissions group add staff AdminBungee.ping", "login Steve 10",
                "permissions player add Steve AdminBungee.ping", "permissions player group add Steve staff");
        // Each step takes one source away while the other still grants the node, so ping keeps
        // working: the own grant removed with the group present, then the group left with the own
        // grant restored, then the group's node removed, and finally the group itself.
        proxy.send("permissions player rem Steve AdminBungee.ping", "as Steve ping").await("[Steve] Your ping");
        proxy.send("permissions player add Steve AdminBungee.ping", "permissions player group remove Steve staff");
        proxy.send("as Steve ping").await("[Steve] Your ping");
        proxy.send("permissions player group add Steve staff", "permissions group rem staff AdminBungee.ping");
        proxy.send("as Steve ping").await("[Steve] Your ping");
        proxy.send("permissions group add staff AdminBungee.ping", "permissions group remove staff");
        proxy.send("as Steve ping").await("[Steve] Your ping");
        proxy.stop();
    }
}
