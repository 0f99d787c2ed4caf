// Stand-in for a Minecraft server running Bukkit plugins: worlds, players, plugins, commands, output.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The in-memory server: worlds {@code world} and {@code world_nether}, players, plugins loaded
 * from {@code plugins/*.jar}, commands from their plugin.yml, and everything sent to anyone
 * recorded as an output line naming who got it ({@code [Steve] ...}).
 */
public class Server {
    private final File folder;
    private final PrintStream echo;
    private final List<String> output = new ArrayList<String>();
    private final Map<String, World> worlds = new LinkedHashMap<String, World>();
    private final Map<String, Player> players = new HashMap<String, Player>();
    private final List<Player> online = new ArrayList<Player>();
    private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
    private final Map<String, String> permissionDefaults = new HashMap<String, String>();
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    /** A server in {@code folder}; output lines are also printed to {@code echo} when not null. */
    public Server(File folder, PrintStream echo) {
        this.folder = folder;
        this.echo = echo;
        worlds.put("world", new World("world", World.Environment.NORMAL));
        worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
        Bukkit.setServer(this);
    }

    public File getFolder() {
        return folder;
    }

    /** Records (and echoes) one output line received by {@code who}. */
    public void print(String who, String text) {
        String line = "[" + who + "] " + text.replace('\u00a7', '&');
        synchronized (output) {
            output.add(line);
        }
        if (echo != null) {
            echo.println(line);
        }
    }

    /** The output lines from index {@code from} on. */
    public List<String> outputSince(int from) {
        synchronized (output) {
            return new ArrayList<String>(output.subList(from, output.size()));
        }
    }

    /** How many output lines there are. */
    public int outputSize() {
        synchronized (output) {
            return output.size();
        }
    }

    /** Loads the plugin in a jar or classes folder, with its own class loader. */
    public void load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, Server.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException(source + " has no plugin.yml");
        }
        Map<?, ?> yml;
        try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
            yml = (Map<?, ?>) new Yaml().load(reader);
        }
        // Only the main class's no-argument constructor and init run here, and no onLoad is
        // called, while Bukkit calls onLoad for each plugin before enabling any.
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, (String) yml.get("name"), loader);
        for (Map.Entry<String, Map<?, ?>> command : entries(yml.get("commands"))) {
            Object aliases = command.getValue().get("aliases");
            Object usage = command.getValue().get("usage");
            // A later plugin that declares the same command name replaces the earlier one, and no
            // plugin-prefixed fallback label is kept. The command's permission and
            // permission-message keys are not read, so no permission check runs before the
            // executor, unlike Bukkit.
            commands.put(command.getKey().toLowerCase(Locale.ROOT), new PluginCommand(command.getKey(),
                    usage == null ? null : usage.toString(),
                    aliases instanceof List ? toStrings((List<?>) aliases) : Collections.<String>emptyList()));
        }
        for (Map.Entry<String, Map<?, ?>> permission : entries(yml.get("permissions"))) {
            Object value = permission.getValue().get("default");
            permissionDefaults.put(permission.getKey(), value == null ? "op" : value.toString());
        }
        plugins.add(plugin);
        pluginManager.addPlugin(plugin);
    }

    /** The entries of a plugin.yml section (name to its own map). */
    private static List<Map.Entry<String, Map<?, ?>>> entries(Object section) {
        List<Map.Entry<String, Map<?, ?>>> out = new ArrayList<Map.Entry<String, Map<?, ?>>>();
        if (section instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) section).entrySet()) {
                Map<?, ?> body = entry.getValue() instanceof Map ? (Map<?, ?>) entry.getValue() : new HashMap<String, Object>();
                out.add(new java.util.AbstractMap.SimpleEntry<String, Map<?, ?>>(String.valueOf(entry.getKey()), body));
            }
        }
        return out;
    }

    private static List<String> toStrings(List<?> list) {
        List<String> out = new ArrayList<String>();
        for (Object item : list) {
            out.add(String.valueOf(item));
        }
        return out;
    }

    /** Loads {@code plugins/*.jar}, then enables every loaded plugin. */
    public void start() throws Exception {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Plugins load and enable in file-name order only. Unlike Bukkit, which orders plugins
            // by depend, softdepend and loadbefore, this stub does not read those keys.
            Arrays.sort(jars);
            for (File jar : jars) {
                load(jar);
            }
        }
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.onEnable();
            } catch (Throwable t) {
                print(plugin.getName(), "SEVERE: Error enabling " + plugin.getName() + ": " + t);
                t.printStackTrace();
            }
        }
        scheduler.runDue();
    }

    /** Disables the plugins (last loaded first) and forgets them. */
    public void stop() {
        scheduler.runDue();
        for (int i = plugins.size() - 1; i >= 0; i--) {
            try {
                plugins.get(i).onDisable();
            } catch (Throwable t) {
                print(plugins.get(i).getName(), "SEVERE: Error disabling: " + t);
            }
        }
        scheduler.shutdown();
        pluginManager.clear();
        plugins.clear();
    }

    /** The plugin.yml default of a permission: true, false, op or "not op" (op when undeclared). */
    public boolean permissionDefault(String permission, boolean op) {
        String value = permissionDefaults.get(permission);
        value = value == null ? "op" : value.toLowerCase(Locale.ROOT);
        // Only true, op and not op are recognised. Other spellings Bukkit accepts, such as notop,
        // !op or isop, give false here.
        return value.equals("true") || (value.equals("op") && op) || (value.equals("not op") && !op);
    }

    /** A player connects: known names come back as they left, new ones at the world spawn. */
    public Player join(String name, String locale) throws IOException {
        if (getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        String key = name.toLowerCase(Locale.ROOT);
        Player player = players.get(key);
        if (player == null || !player.getName().equals(name)) {
            File seen = new File(folder, "players.txt");
            List<String> names = seen.exists() ? Files.readAllLines(seen.toPath()) : new ArrayList<String>();
            player = new Player(name, names.contains(name), worlds.get("world").getSpawnLocation(), locale);
            if (!names.contains(name)) {
                folder.mkdirs();
                Files.write(seen.toPath(), Collections.singletonList(name), StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
            players.put(key, player);
        } else {
            player.setPlayedBefore(true);
        }
        player.setOnline(true);
        synchronized (online) {
            online.add(player);
        }
        PlayerJoinEvent event = new PlayerJoinEvent(player, "&e" + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) {
            print("broadcast", event.getJoinMessage());
        }
        return player;
    }

    /** A player leaves. */
    public void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        synchronized (online) {
            online.remove(player);
        }
        print("broadcast", "&e" + player.getName() + " left the game");
    }

    /** Runs a command line (without the slash) for the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            sender.sendMessage("&cAn internal error occurred while attempting to perform this command");
            print("server", "SEVERE: /" + label + " failed: " + t);
            t.printStackTrace();
        }
    }

    /** What the command's completer offers for a line (without the slash); a trailing space asks for the next word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getCommand(words[0]);
        return command == null ? Collections.<String>emptyList()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** A command by name or alias, or null. */
    public PluginCommand getCommand(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(key);
        if (command == null) {
            for (PluginCommand candidate : commands.values()) {
                // Aliases are matched as written in plugin.yml against the lower-cased name, so an
                // alias with capitals never matches, whereas Bukkit registers aliases in lower
                // case.
                if (candidate.getAliases().contains(key)) {
                    return candidate;
                }
            }
        }
        return command;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<World>(worlds.values());
    }

    public List<Player> getOnlinePlayers() {
        synchronized (online) {
            return new ArrayList<Player>(online);
        }
    }

    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }
}
