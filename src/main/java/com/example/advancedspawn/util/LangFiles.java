package com.example.advancedspawn.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure-logic helpers for updating the language files in {@code plugin/lang}
 * (free of Bukkit dependencies).
 *
 * <p>When the plugin adds a new message, simply upgrading the jar means the
 * existing {@code plugin/lang/<code>.yml} does not contain it, so the new text
 * falls back to another language. These helpers find the message keys the
 * existing file is missing and append them with the bundled wording as a
 * starting point, so every message is translatable right after an upgrade.
 */
public final class LangFiles {
    private LangFiles() {
    }

    /** Result of merging a bundled file into an existing language file. */
    public static final class Merge {
        /** The updated file text (the original plus any appended block), or the original when nothing was added. */
        public final String text;
        /** The keys that were added (in the order they appear in the bundled file). */
        public final List<String> added;

        Merge(String text, List<String> added) {
            this.text = text;
            this.added = added;
        }
    }

    /**
     * Extracts the top-level message key a file line defines, or null when the
     * line is not a key definition. Indented lines, comments, list items and
     * blank lines belong to a key's block, so an entry is found only where a
     * top-level key starts (a leading BOM is ignored).
     */
    static String topLevelKey(String line) {
        // A leading BOM is not a letter or digit, so without this strip the first key of a
        // BOM-prefixed file would be rejected. It would then count as missing and be appended
        // again on every merge.
        if (line.startsWith("\ufeff")) {
            line = line.substring(1);
        }
        if (line.isEmpty()) {
            return null;
        }
        char first = line.charAt(0);
        if (first == ' ' || first == '\t' || first == '#' || first == '-') {
            return null;
        }

        int colon = line.indexOf(':');
        // Both -1 (no colon) and 0 (colon first, empty key) mean the line defines no key.
        if (colon <= 0) {
            return null; // a line without a key
        }
        String key = line.substring(0, colon).trim();
        if (key.isEmpty()) {
            return null;
        }
        // Quoted keys and keys with spaces or other symbols are not recognised. Such a line is
        // treated as part of the preceding entry's block.
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.')) {
                return null; // not a plain key
            }
        }
        return key;
    }

    /** Strips one trailing carriage return (files may use CRLF). */
    private static String stripCr(String line) {
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    /**
     * Merges a bundled file into an existing language file: every key declared
     * at the top level of the bundled file that is missing from the existing
     * file is appended, together with the lines that follow it up to the next
     * top-level key (trailing blank/comment lines excluded).
     *
     * <p>The result is the original text unchanged (with {@code added} empty) when
     * nothing is missing.
     */
    public static Merge merge(String existingText, String bundledText) {
        Set<String> existing = new HashSet<>();
        // Only the keys of the existing file matter here. Its line layout, CR or LF, is left
        // untouched.
        for (String raw : existingText.split("\n", -1)) {
            String key = topLevelKey(stripCr(raw));
            if (key != null) {
                existing.add(key);
            }
        }

        List<String> added = new ArrayList<>();
        StringBuilder append = new StringBuilder();

        String[] bundled = bundledText.split("\n", -1);
        int i = 0;
        while (i < bundled.length) {
            String key = topLevelKey(stripCr(bundled[i]));
            if (key == null) {
                i++;
                continue;
            }

            // The entry runs until the next top-level key; walk backwards from
            // there past trailing blank/comment lines so any comment that
            // annotates the next entry stays attached to it.
            int next = i + 1;
            while (next < bundled.length && topLevelKey(stripCr(bundled[next])) == null) {
                next++;
            }
            int blockEnd = next;
            // The bound i + 1 keeps at least the key line itself in the block.
            while (blockEnd > i + 1) {
                String trailing = bundled[blockEnd - 1].trim();
                if (trailing.isEmpty() || trailing.startsWith("#")) {
                    blockEnd--;
                } else {
                    break;
                }
            }

            if (!existing.contains(key)) {
                for (int j = i; j < blockEnd; j++) {
                    // Appended lines always end in LF, even when the source used CRLF.
                    append.append(stripCr(bundled[j])).append('\n');
                }
                added.add(key);
            }
            i = next;
        }

        // Returning the same text with an empty list lets callers skip rewriting the file.
        if (added.isEmpty()) {
            return new Merge(existingText, added);
        }

        StringBuilder result = new StringBuilder(existingText);
        // The first newline ends an unterminated last line. The next one leaves a blank line
        // before the header.
        if (!existingText.endsWith("\n")) {
            result.append('\n');
        }
        result.append('\n')
                .append("# --- Added automatically: new in this plugin version (translate or edit freely) ---\n")
                .append(append);
        return new Merge(result.toString(), added);
    }
}
