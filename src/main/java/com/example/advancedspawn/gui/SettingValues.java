package com.example.advancedspawn.gui;

import java.util.Locale;

import org.bukkit.Material;

/**
 * Pure logic for the menu editor: turns the raw text a player typed into a
 * validated value (or an error), nudges and cycles values, and formats values
 * for display.
 *
 * <p>Errors are returned as language keys with placeholders; the caller maps
 * them to player messages.
 */
public final class SettingValues {

    private SettingValues() {
    }

    /** Outcome of {@link #parse(SettingDef, String)}: a value or an error key. */
    public static final class Parsed {
        /** The coerced value, or {@code null} when {@link #errorKey} is set. */
        public final Object value;
        /** Language key of the error, or {@code null} when the parse succeeded. */
        public final String errorKey;
        /** Placeholder pairs for the error key: alternating token and value. */
        public final String[] args;

        private Parsed(Object value, String errorKey, String[] args) {
            this.value = value;
            this.errorKey = errorKey;
            this.args = args;
        }

        static Parsed ok(Object value) {
            return new Parsed(value, null, new String[0]);
        }

        static Parsed error(String errorKey, String... args) {
            return new Parsed(null, errorKey, args);
        }

        /** {@code true} when the parse succeeded. */
        public boolean ok() {
            return errorKey == null;
        }
    }

    /**
     * Moves a numeric value by {@code steps} increments (negative values move
     * down), clamped into the setting's range. {@code fast} multiplies the
     * increment by ten. A non-numeric current value counts as zero.
     */
    public static Object nudge(SettingDef def, Object current, int steps, boolean fast) {
        double value = current instanceof Number ? ((Number) current).doubleValue() : 0.0;
        // Each step moves by def.step, or ten times that when fast. With a step of 5, fast set and
        // steps of -1, the value drops by 50, and clamping then stops it at the minimum.
        value += def.step * (fast ? 10 : 1) * steps;
        // Clamping comes before coercion, so INT settings come back as an Integer rather than a
        // double.
        return coerce(def, clamp(def, value));
    }

    private static double clamp(SettingDef def, double value) {
        return Math.max(def.min, Math.min(def.max, value));
    }

    /** Coerces a number to the setting's value type: rounds INT, two decimals otherwise. */
    private static Object coerce(SettingDef def, double value) {
        if (def.type == SettingDef.Type.INT) {
            return (int) Math.round(value);
        }
        // Rounding to two decimals removes float drift from repeated steps. Adding 0.1 three times
        // gives 0.30000000000000004, which is stored as 0.3.
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Advances a choice by {@code offset} positions, wrapping around. An
     * unknown or missing current value starts from the first option.
     */
    public static String cycle(String[] options, String current, int offset) {
        if (options == null || options.length == 0) {
            return current;
        }
        int index = -1;
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(current)) {
                index = i;
                break;
            }
        }
        // An unknown current value gives the first option whatever the offset, so a backward cycle
        // from a bad value also lands on options[0].
        if (index < 0) {
            return options[0];
        }
        // Java's % keeps the sign of the dividend, so adding the length first keeps backward moves
        // non-negative. For example, index 0, offset -1 and length 3 give 2.
        return options[(index + offset + options.length) % options.length];
    }

    /**
     * Parses free text typed by the player. Numeric input is validated against
     * the setting's range and coerced; text input is checked for emptiness and
     * materials are validated against the Material enum.
     */
    public static Parsed parse(SettingDef def, String input) {
        final String text = input == null ? "" : input.trim();
        switch (def.type) {
            case INT: {
                int parsed;
                try {
                    // Decimal text such as "5.0" and values beyond int range fail here and report
                    // gui-err-number, not the range error.
                    parsed = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    return Parsed.error("gui-err-number");
                }
                return inRange(def, parsed);
            }
            case DOUBLE: {
                double parsed;
                try {
                    // Accept a comma as the decimal separator, common in some locales.
                    parsed = Double.parseDouble(text.replace(',', '.'));
                } catch (NumberFormatException e) {
                    return Parsed.error("gui-err-number");
                }
                // parseDouble accepts "NaN" and "Infinity". NaN would slip through inRange because
                // every comparison with it is false.
                if (Double.isNaN(parsed) || Double.isInfinite(parsed)) {
                    return Parsed.error("gui-err-number");
                }
                return inRange(def, parsed);
            }
            case TEXT:
                if (text.isEmpty() && !def.allowEmpty) {
                    return Parsed.error("gui-err-empty");
                }
                if (def.material) {
                    // Locale.ROOT makes the upper-casing independent of the server locale, so the
                    // text matches enum names. The upper-cased name is what gets stored.
                    String name = text.toUpperCase(Locale.ROOT);
                    try {
                        Material.valueOf(name);
                    } catch (Throwable invalid) {
                        return Parsed.error("gui-err-material");
                    }
                    return Parsed.ok(name);
                }
                return Parsed.ok(text);
            default:
                return Parsed.error("gui-err-number");
        }
    }

    private static Parsed inRange(SettingDef def, double value) {
        if (value < def.min || value > def.max) {
            return Parsed.error("gui-err-range",
                    "{min}", format(def.min), "{max}", format(def.max));
        }
        return Parsed.ok(coerce(def, value));
    }

    /**
     * Formats a number for display and for placeholders: whole numbers without
     * a fraction ({@code 5}, not {@code 5.0}), decimals with at most two digits.
     */
    public static String format(double value) {
        // Whole numbers under 1e15 print through long, which drops the ".0". Larger magnitudes
        // fall through to the %.2f path.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.valueOf((long) value);
        }
        // Locale.ROOT guarantees a '.' separator for the trimming below. For example, 1.999 prints
        // as "2.00" and trims to "2", and 2.50 trims to "2.5".
        String text = String.format(Locale.ROOT, "%.2f", value);
        if (text.indexOf('.') >= 0) {
            while (text.endsWith("0")) {
                text = text.substring(0, text.length() - 1);
            }
            if (text.endsWith(".")) {
                text = text.substring(0, text.length() - 1);
            }
        }
        return text;
    }

    /**
     * Formats a current value for the item lore. Secrets are masked,
     * unset values shown as a placeholder, overly long text truncated.
     */
    public static String display(SettingDef def, Object value) {
        if (value == null) {
            return "(unset)";
        }
        if (def.secret) {
            // Secrets show only whether they are empty, so not even the length is revealed.
            return String.valueOf(value).isEmpty() ? "(empty)" : "********";
        }
        if (value instanceof Number) {
            return format(((Number) value).doubleValue());
        }
        String text = String.valueOf(value);
        if (text.isEmpty()) {
            return "(empty)";
        }
        // Long text is cut to 38 characters: 37 kept plus the ellipsis.
        return text.length() > 38 ? text.substring(0, 37) + "\u2026" : text;
    }
}
