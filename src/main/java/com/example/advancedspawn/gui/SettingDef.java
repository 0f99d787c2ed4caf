package com.example.advancedspawn.gui;

/**
 * One editable config option of the settings menu: its key, a short description, how its
 * value is edited, and the limits that apply to it.
 */
public final class SettingDef {

    /** How a setting's value is edited. */
    public enum Type {
        BOOL, INT, DOUBLE, TEXT, CHOICE, LANGUAGE
    }

    public final String key;
    public final String description;
    public final Type type;
    /** Range and increment of INT/DOUBLE settings. */
    public final double min;
    public final double max;
    public final double step;
    /** The values a CHOICE cycles through. */
    public final String[] options;
    /** Item icon candidates, or null for the default icon of the type. */
    public String[] icon;
    /** A TEXT setting that may be left empty. */
    public boolean allowEmpty;
    /** A TEXT setting that must name a Material. */
    public boolean material;
    /** A value masked in the menu (passwords). */
    public boolean secret;

    /**
     * Private so every setting comes from a factory, which fixes the type and leaves the range
     * fields at 0 and options null wherever they do not apply.
     */
    private SettingDef(String key, String description, Type type, double min, double max, double step,
                       String[] options) {
        this.key = key;
        this.description = description;
        this.type = type;
        this.min = min;
        this.max = max;
        this.step = step;
        this.options = options;
    }

    /** An on/off setting. */
    public static SettingDef bool(String key, String description) {
        return new SettingDef(key, description, Type.BOOL, 0, 0, 0, null);
    }

    /** A whole number from min to max, nudged by step. */
    public static SettingDef integer(String key, String description, int min, int max, int step) {
        // The int bounds are kept as doubles so INT and DOUBLE settings share min, max and step.
        return new SettingDef(key, description, Type.INT, min, max, step, null);
    }

    /** A decimal number from min to max, nudged by step. */
    public static SettingDef decimal(String key, String description, double min, double max, double step) {
        return new SettingDef(key, description, Type.DOUBLE, min, max, step, null);
    }

    /** Free text typed in chat. */
    public static SettingDef text(String key, String description) {
        return new SettingDef(key, description, Type.TEXT, 0, 0, 0, null);
    }

    /** One of a fixed list of values. */
    public static SettingDef choice(String key, String description, String... options) {
        // A call with no options leaves a zero-length array, not null.
        return new SettingDef(key, description, Type.CHOICE, 0, 0, 0, options);
    }

    /** One of the loaded language codes. */
    public static SettingDef languages(String key, String description) {
        return new SettingDef(key, description, Type.LANGUAGE, 0, 0, 0, null);
    }

    /** The text must name a Material. */
    public SettingDef material() {
        // Returns this so the flag can follow a factory call, e.g. text(key,
        // description).material().secret().
        material = true;
        return this;
    }

    /** Sets the item icon candidates. */
    public SettingDef icon(String... candidates) {
        icon = candidates;
        return this;
    }

    /** Masks the value in the menu. */
    public SettingDef secret() {
        secret = true;
        return this;
    }

    /** The text may be empty. */
    public SettingDef allowEmpty() {
        allowEmpty = true;
        return this;
    }
}
