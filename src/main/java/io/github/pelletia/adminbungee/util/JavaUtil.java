package io.github.pelletia.adminbungee.util;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

public class JavaUtil {
    private Gson gson = new Gson();

    /**
     * The RedisBungee message format: the fields as a JSON array, so each comes back whole and in
     * order, spaces included.
     */
    public String serializeMessage(String... fields) {
        return gson.toJson(fields);
    }

    public String[] deserializeMessage(String message) {
        return gson.fromJson(message, String[].class);
    }

    public List<String> cloneList(List<String> list) {
        return new ArrayList<String>(list);
    }

    // Centres the text in a console banner of the given width, filled with '='; colour codes take
    // no room.
    public String print(String text, int width) {
        int fill = Math.max(0, width - ChatColor.stripColor(text).length());
        return "=".repeat(fill / 2) + text + "=".repeat(fill - fill / 2);
    }

    // The console form of a configured message: its '&' colour codes become colour codes.
    public String deserialize(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
