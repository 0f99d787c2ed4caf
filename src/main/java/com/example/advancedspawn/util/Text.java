package com.example.advancedspawn.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

/** Chat text helpers: {@code &} color codes and {@code &#RRGGBB} hex colors. */
public final class Text {

    /**
     * Exactly six hex digits must follow &#. Any other text after &# is left for the & pass.
     */
    private static final Pattern HEX = Pattern.compile("&#([0-9A-Fa-f]{6})");
    private static final boolean HEX_SUPPORTED = hasHexApi();

    private Text() {
    }

    /**
     * Checked once by reflection. Where ChatColor.of(String) is missing, color() drops hex codes
     * instead of failing; any Throwable counts as missing.
     */
    private static boolean hasHexApi() {
        try {
            ChatColor.class.getMethod("of", String.class);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** True where the server's ChatColor can show hex colors (1.16+). */
    public static boolean supportsHex() {
        return HEX_SUPPORTED;
    }

    /** Translates {@code &#RRGGBB} (dropped where hex is unsupported) and {@code &} codes. */
    public static String color(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = HEX.matcher(text);
        // A StringBuffer because Matcher.appendReplacement takes one here.
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String code = HEX_SUPPORTED ? ChatColor.of("#" + m.group(1)).toString() : "";
            // Quoted so that $ or \ in the color string is not read as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(code));
        }
        m.appendTail(out);
        return ChatColor.translateAlternateColorCodes('&', out.toString());
    }
}
