// Stand-in for the Bukkit API: the base of a plug-in's main class. The host calls init, then onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;

    /** Host side: hands the plug-in what it is and where it lives; its log lines go to the console. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                // Level, parameters and any attached exception are dropped here, while Bukkit's
                // plug-in logger prints them.
                server.getConsoleSender().sendMessage("[" + getName() + "] " + record.getMessage());
            }
        };
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** The plug-in is the executor of its commands unless it names another; false sends the usage. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override public final String getName() { return description.getName(); }
    @Override public final Server getServer() { return server; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }

    /** The plug-in whose class loader loaded this class. */
    public static JavaPlugin getProvidingPlugin(Class<?> type) {
        for (Plugin plugin : Bukkit.getServer().getPluginManager().getPlugins()) {
            if (plugin instanceof JavaPlugin java && plugin.getClass().getClassLoader() == type.getClassLoader()) return java;
        }
        throw new IllegalArgumentException(type + " is not from a plug-in");
    }
}
