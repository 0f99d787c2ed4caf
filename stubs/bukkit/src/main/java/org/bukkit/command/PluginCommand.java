// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

/** A command declared in a plugin's plugin.yml. */
public class PluginCommand extends Command {
    private final String usage;
    private final List<String> aliases;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, List<String> aliases) {
        super(name);
        this.usage = usage;
        this.aliases = aliases;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** The aliases from plugin.yml. */
    public List<String> getAliases() {
        return aliases;
    }

    /** Runs the executor, sending the usage line when it returns false. */
    public void execute(CommandSender sender, String label, String[] args) {
        // No permission check here; Bukkit tests the command's permission before calling the
        // executor.
        if (executor != null && !executor.onCommand(sender, this, label, args) && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    /** The completer's suggestions for the arguments; none without a completer. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> suggestions = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return suggestions == null ? Collections.<String>emptyList() : suggestions;
    }
}
