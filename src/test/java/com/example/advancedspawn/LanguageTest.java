/*
 * Covers how messages pick a language and how language files are merged at startup. The client
 * locale picks the file when per-player is on; otherwise, and for the console, the default
 * language is used. Keys missing from an existing file are appended while its lines stay, and the
 * old prefix, join message and messages section of config.yml are moved into the default language
 * file.
 */
package com.example.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 20: per-player client language, new keys merged into old files, legacy messages moved out of config.yml. */
class LanguageTest extends ServerTestBase {

    private File file(String name) {
        return new File(dir, "plugins/AdvancedSpawn/" + name);
    }

    private void write(String name, String text) throws Exception {
        file(name).getParentFile().mkdirs();
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void clientLanguageElseDefault() throws Exception {
        // The default is switched to fr after startup, so the new language must be picked up while
        // the server runs.
        start(false);
        set("language.default", "fr");
        run("join Pablo es_es", "join Hans de_de");
        assertTrue(run("Pablo /spawn").contains("[Pablo] &8[&6Spawn&8] &7&cTodavía no se ha"));
        // The de_de client gets the French default here.
        assertTrue(run("Hans /spawn").contains("[Hans] &8[&6Spawn&8] &7&cAucun spawn"));
        assertTrue(run("/spawn").contains("[console] &8[&6Spawn&8] &7&cSeuls les joueurs"));
        set("language.per-player", false);
        // With per-player off, the Spanish client also gets the default language.
        assertTrue(run("Pablo /spawn").contains("[Pablo] &8[&6Spawn&8] &7&cAucun spawn"));
    }

    @Test
    void missingKeysAddedKeepingTranslations() throws Exception {
        // A partial Spanish file with a custom prefix and one changed message.
        write("lang/es.yml", "prefix: \"&5[ES] \"\nspawn-set: \"&aMi spawn {world}\"\n");
        start(false);
        String es = read("lang/es.yml");
        // The owner's lines stay first and unchanged; missing keys are only added after them.
        assertTrue(es.startsWith("prefix: \"&5[ES] \"\nspawn-set: \"&aMi spawn {world}\"\n"), es);
        // The added keys include the help key, whose value is a list.
        assertTrue(es.contains("spawn-not-set: \"&cTodavía no se ha") && es.contains("help:\n  - \"&6&lAdvancedSpawn"), es);
        run("join Pablo es_es", "op Pablo");
        // The custom prefix from the file is used before the added Spanish text.
        assertTrue(run("Pablo /spawn").contains("[Pablo] &5[ES] &cTodavía no se ha"));
        assertTrue(run("Pablo /setspawn").contains("[Pablo] &5[ES] &aMi spawn world"));
    }

    @Test
    void legacyMessagesMovedToDefaultLanguage() throws Exception {
        // Old layout: the prefix, the first-join message and a messages section sit in config.yml,
        // and the default language is es.
        write("config.yml", "language:\n  default: es\nprefix: \"&5[Old] \"\njoin:\n"
                + "  first-join-message: \"&dHola {player}\"\nmessages:\n  spawn-not-set: \"&dSin spawn\"\n");
        start(false);
        String out = run("join Hans de_de");
        // Hans's client is de_de, yet he gets the old prefix and join text, which now live in the
        // default es file.
        assertTrue(out.contains("[Hans] &5[Old] &dHola Hans"), out);
        assertTrue(run("Hans /spawn").contains("[Hans] &5[Old] &dSin spawn"));
        String config = read("config.yml");
        // After the move, config.yml no longer has these keys.
        assertFalse(config.contains("\nmessages:") || config.contains("\nprefix:") || config.contains(" first-join-message:"), config);
        String es = read("lang/es.yml");
        // The moved values sit in es.yml next to the keys added from the bundled file, such as
        // player-only.
        assertTrue(es.contains("&dSin spawn") && es.contains("&dHola {player}") && es.contains("player-only:"), es);
        restart(false);
        // After a restart the moved prefix is still used, with the Spanish player-only text.
        assertTrue(run("/spawn").contains("[console] &5[Old] &cSolo los jugadores"));
    }
}
