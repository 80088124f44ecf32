package io.github.pelletia.adminbungee;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Runs the stand-in proxy from stubs/ as a child process in a run folder, with the built plug-in
 * jar (and, when asked, the RedisBungee stand-in) in its plugins/ folder, and reads what it prints.
 */
class StandInProxy {
    private final Process process;
    private final PrintWriter input;
    private final List<String> lines = new ArrayList<>();
    private final Thread reader;
    private int read;

    StandInProxy(Path dir, Integer redisPort) throws IOException {
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        copy(System.getProperty("plugin.jar"), plugins);
        if (redisPort != null) {
            copy(System.getProperty("redisbungee.jar"), plugins);
            Files.createDirectories(plugins.resolve("RedisBungee"));
            Files.writeString(plugins.resolve("RedisBungee/config.yml"), "redis-port: " + redisPort + "\n");
        }
        process = new ProcessBuilder("java", "-jar", System.getProperty("proxy.jar"))
                .directory(dir.toFile()).redirectErrorStream(true).start();
        input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ex) {
                // The process ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
        await(redisPort != null ? "Subscribed to AdminBungee" : "Stand-in proxy started");
    }

    private static void copy(String jar, Path plugins) throws IOException {
        Path from = Path.of(jar);
        Files.copy(from, plugins.resolve(from.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Types each line at the proxy's console. */
    StandInProxy send(String... commands) {
        for (String command : commands) {
            input.println(command);
        }
        return this;
    }

    /** Waits for the next printed line, after those already awaited, that holds the text once colour codes are gone. */
    String await(String text) {
        String line = await(text, 15000);
        if (line == null) {
            synchronized (lines) {
                fail("No line with \"" + text + "\" in:\n" + String.join("\n", lines));
            }
        }
        return line;
    }

    /** Types the command again until a line with the text comes, as a change from another proxy may come late. */
    void poll(String command, String text) {
        for (int i = 0; i < 50; i++) {
            send(command);
            if (await(text, 300) != null) {
                return;
            }
        }
        await(text);
    }

    private String await(String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (lines) {
            while (true) {
                for (; read < lines.size(); read++) {
                    if (plain(lines.get(read)).contains(text)) {
                        return lines.get(read++);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    lines.wait(left);
                } catch (InterruptedException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    /** Ends the proxy as "end" does, and returns all it printed, colour codes removed. */
    String stop() throws InterruptedException {
        input.println("end");
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("The proxy did not stop");
        }
        reader.join(5000);
        synchronized (lines) {
            return plain(String.join("\n", lines));
        }
    }

    static Configuration yaml(Path file) throws IOException {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file.toFile());
    }

    static String plain(String text) {
        return text.replaceAll("[§&][0-9a-fk-or]", "");
    }
}
