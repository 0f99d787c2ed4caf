package com.example.advancedspawn.util;

import com.example.advancedspawn.AdvancedSpawn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sends player-facing messages resolved from the language files, translated
 * for the player's Minecraft client language. Lines are colored, prefixed only
 * on the first line, and can be delivered either as chat or as a title
 * according to the {@code titles} config section.
 */
public class Msg {
    /** Keys eligible to be shown as titles. Everything else stays in chat. */
    private static final Set<String> TITLE_KEYS = new HashSet<String>(Arrays.asList(
            "teleporting",
            "teleported",
            "teleported-firstspawn",
            "teleported-by-other",
            "teleport-cancelled-move",
            "teleport-cancelled-damage",
            "already-teleporting",
            "cooldown",
            "void-teleport",
            "lobby-sending",
            "back-returned",
            "back-cooldown"
    ));

    private final AdvancedSpawn plugin;

    public Msg(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /**
     * Resolves a single-or-multi line message: applies replacements to every
     * line and returns them in order (console gets the default-language text).
     */
    public List<String> linesFor(CommandSender sender, String key, String... replacements) {
        String raw = plugin.lang().get(sender, key);
        // A missing or empty message sends nothing at all, not even the prefix.
        if (raw == null || raw.isEmpty()) {
            return new ArrayList<String>();
        }
        // Replacements run before splitting, so a value containing "\n" produces extra lines.
        raw = apply(raw, replacements);
        // The -1 limit keeps trailing empty lines. "a\n" becomes ["a", ""].
        return new ArrayList<String>(Arrays.asList(raw.split("\n", -1)));
    }

    /** Sends a message, optionally as a title for titled keys. */
    public void send(CommandSender sender, String key, String... replacements) {
        List<String> lines = linesFor(sender, key, replacements);
        if (lines.isEmpty()) {
            return;
        }

        // Titles only ever go to players; console always gets chat.
        if (sender instanceof Player && TITLE_KEYS.contains(key)) {
            String rawMode = plugin.getConfig().getString("titles.mode", "CHAT");
            // Compared case-insensitively. Any value other than TITLE or BOTH behaves as CHAT.
            String mode = rawMode == null ? "CHAT" : rawMode.trim().toUpperCase(Locale.ROOT);
            if (mode.equals("TITLE") || mode.equals("BOTH")) {
                sendAsTitle((Player) sender, join(lines));
                if (mode.equals("TITLE")) {
                    return; // title only, no chat duplicate
                }
            }
        }

        sendChatLines(sender, lines);
    }

    /** Sends a message beside a player-head block (chat only, never title). */
    public void sendWithHead(Player target, String key, HeadRenderer.Result head, String... replacements) {
        List<String> lines = linesFor(target, key, replacements);
        if (lines.isEmpty()) {
            return;
        }
        if (head == null || head.lines.isEmpty()) {
            sendChatLines(target, lines);
            return;
        }
        String prefix = plugin.lang().prefix(target);
        String pad = spaces(head.visibleWidth);
        // Rows run to the taller side. With 8 head rows and 2 text lines, text sits beside the
        // first 2 rows. Extra text lines are indented by visibleWidth spaces to stay aligned with
        // the text column.
        int count = Math.max(head.lines.size(), lines.size());
        for (int i = 0; i < count; i++) {
            String headLine = i < head.lines.size() ? head.lines.get(i) : pad;
            String text = i < lines.size() ? lines.get(i) : "";
            String lead = i == 0 ? prefix : "";
            target.sendMessage(Text.color(headLine + " " + lead + text));
        }
    }

    /** Sends the lines as regular chat, prefixing only the first one. */
    private void sendChatLines(CommandSender sender, List<String> lines) {
        String prefix = plugin.lang().prefix(sender);
        for (int i = 0; i < lines.size(); i++) {
            sender.sendMessage(Text.color((i == 0 ? prefix : "") + lines.get(i)));
        }
    }

    /** Sends every non-empty line of a list-style message as is (no prefix). */
    public void sendList(CommandSender sender, String key) {
        // List entries get only the {firstjoins} placeholder; no replacement pairs are applied
        // here.
        for (String line : plugin.lang().getList(sender, key)) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            sender.sendMessage(Text.color(apply(line)));
        }
    }

    /** Sends a raw already-resolved string. */
    public void sendRaw(CommandSender sender, String text, String... replacements) {
        if (text == null || text.isEmpty()) {
            return;
        }
        sender.sendMessage(Text.color(apply(text, replacements)));
    }

    /** Shows the first line as title and the rest as subtitle. */
    private void sendAsTitle(Player player, String text) {
        String colored = Text.color(text);
        String title = colored;
        String subtitle = "";
        int newline = colored.indexOf('\n');
        if (newline >= 0) {
            title = colored.substring(0, newline);
            // Remaining lines are joined with spaces because the subtitle is shown as a single
            // line.
            subtitle = colored.substring(newline + 1).replace('\n', ' ');
        }
        // Defaults are in ticks: 5 fade in, 40 stay (2 seconds at 20 ticks per second), 10 fade
        // out.
        Compat.sendTitle(player, title, subtitle,
                plugin.getConfig().getInt("titles.fade-in-ticks", 5),
                plugin.getConfig().getInt("titles.stay-ticks", 40),
                plugin.getConfig().getInt("titles.fade-out-ticks", 10));
    }

    private static String join(List<String> lines) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                out.append('\n');
            }
            out.append(lines.get(i));
        }
        return out.toString();
    }

    private static String spaces(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            out.append(' ');
        }
        return out.toString();
    }

    /** Applies replacement pairs plus the {firstjoins} placeholder. */
    private String apply(String text, String... replacements) {
        // Arguments are (search, replacement) pairs applied in order; an odd last element is
        // ignored. A later search can match text inserted by an earlier replacement.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        // The counter is only read when the placeholder is present.
        if (text.indexOf("{firstjoins}") >= 0) {
            text = text.replace("{firstjoins}", String.valueOf(plugin.data().getFirstJoins()));
        }
        return text;
    }
}
