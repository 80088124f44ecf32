/*
 * Loads message texts once, at construction, from "message.properties" in the plugin data folder;
 * a missing or unreadable file is logged as severe and leaves the table empty.
 */
package io.github.pelletia.adminbungee.messages;

import io.github.pelletia.adminbungee.AdminBungee;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

public class Messages extends Properties {
    private AdminBungee instance = AdminBungee.getInstance();

    public Messages() {
        try (InputStream inputStream = new FileInputStream(new File(instance.getDataFolder(), "message.properties"))) {
            load(inputStream);
        } catch(Exception ex) {
            instance.log(Level.SEVERE, "[AdminBungee] " + ex.getMessage());
        }
    }

    /**
     * An absent key returns "ERROR_MESSAGE" instead of null.
     */
    public String get(String key) {
        return getProperty(key, "ERROR_MESSAGE");
    }
}
