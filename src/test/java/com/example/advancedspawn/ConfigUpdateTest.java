/*
 * Checks how config.yml is updated at startup. An old file written by hand gets the missing
 * options and their comments, while the owner's values, the extra keys and the sections the
 * template lacks stay. A second start must not duplicate anything, and a file with bad YAML must
 * be left byte for byte as it was.
 */
package com.example.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Job 19: config.yml brought up to date on start, keeping the owner's values and options. */
class ConfigUpdateTest extends ServerTestBase {

    @Test
    void missingOptionsArriveWithCommentsAndOwnerValuesStay() throws Exception {
        File file = new File(dir, "plugins/AdvancedSpawn/config.yml");
        file.getParentFile().mkdirs();
        // The old file mixes known keys with owner-only ones: my-note inside teleport, owner-size
        // inside a subsection, pool inside storage.mysql, and a whole custom section. server-name
        // holds escaped quotes and a backslash to test how values are written back.
        String old = "teleport:\n  delay-seconds: 7\n  sound: none\n  my-note: 5\n"
                + "lobby:\n  server-name: \"hub \\\"one\\\" \\\\ two\"\n"
                + "join:\n  head-in-private-message:\n    size: 12\n    owner-size: 6\n"
                + "storage:\n  mysql:\n    pool: 3\n"
                + "custom:\n  owner-option: hello\n";
        Files.write(file.toPath(), old.getBytes(StandardCharsets.UTF_8));
        start(false);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A missing option is inserted in its section with its template comment above it.
        assertTrue(text.contains("  # Seconds between two /spawn uses (0 = none).\n  cooldown-seconds: 0\n"), text);
        // The comment of a section that was already there is added above it.
        assertTrue(text.contains("storage:\n  # Where spawn points are kept"), text);
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file);
        assertEquals(7, saved.getInt("teleport.delay-seconds"));
        assertEquals("none", saved.getString("teleport.sound"));
        assertEquals(5, saved.getInt("teleport.my-note"), "owner option inside a known section");
        assertEquals("hub \"one\" \\ two", saved.getString("lobby.server-name"));
        // join.head-in-private-message was already in the file; if it were written twice, the YAML
        // would not read back this way.
        assertEquals(12, saved.getInt("join.head-in-private-message.size"), "a subsection written once: " + text);
        assertEquals(6, saved.getInt("join.head-in-private-message.owner-size"), "owner option inside a subsection");
        // host comes from the template into the storage.mysql subsection that was already there,
        // next to the owner's pool.
        assertEquals("localhost", saved.getString("storage.mysql.host"), "the last subsection written once: " + text);
        assertEquals(3, saved.getInt("storage.mysql.pool"));
        assertEquals("https://mc-heads.net/avatar/{uuid}/{size}", saved.getString("join.head-in-private-message.api-url"));
        assertEquals("hello", saved.getString("custom.owner-option"), "owner section the template lacks");
        assertEquals("YAML", saved.getString("storage.type"));
        // The running plugin uses the kept delay of 7, not the template default.
        assertTrue(run("join Steve", "op Steve", "Steve /setspawn", "Steve /spawn").contains("Teleporting in &e7"),
                "the running plugin reads the kept values");
        restart(false);
        text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // After a second start, each owner key still appears exactly once in the text.
        assertEquals(text.indexOf("my-note"), text.lastIndexOf("my-note"), text);
        assertEquals(text.indexOf("owner-option"), text.lastIndexOf("owner-option"), text);
        assertEquals("hub \"one\" \\ two", plugin.getConfig().getString("lobby.server-name"), "kept through a second pass");
    }

    @Test
    void configWithSyntaxErrorIsNotOverwritten() throws Exception {
        File file = new File(dir, "plugins/AdvancedSpawn/config.yml");
        file.getParentFile().mkdirs();
        // The one-space indent and the unclosed bracket make this invalid YAML.
        byte[] broken = "teleport:\n  delay-seconds: 9\n lobby: [oops\n".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), broken);
        start(false);
        // The file must be unchanged byte for byte, so a config that fails to parse is never
        // replaced with defaults.
        assertEquals(new String(broken, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
