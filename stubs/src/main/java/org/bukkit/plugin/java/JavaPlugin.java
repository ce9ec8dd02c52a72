// Stand-in for the Bukkit API type org.bukkit.plugin.java.JavaPlugin, members the plug-in and the stand-in server
// call only; bodies are our own. The stand-in server creates a plug-in with its no-arg constructor, then calls init.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private boolean isEnabled;
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration newConfig;
    private File configFile;

    /**
     * Bukkit's constructor throws unless its plug-in class loader loaded the class; this one
     * checks nothing, leaving fields unset until init.
     */
    public JavaPlugin() {
    }

    /** Not in the API: the stand-in server hands the plug-in its name, data folder, class loader and logger. */
    public final void init(Server server, String name, File dataFolder, ClassLoader classLoader, Logger logger) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
        this.configFile = new File(dataFolder, "config.yml");
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    /** Runs onEnable or onDisable when the state changes (protected in the API; public for the stand-in server). */
    public final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    /** Reads config.yml from the data folder, with the plug-in's own config.yml as defaults. */
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in "
                    + name);
        }
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream input = in) {
            outFile.getParentFile().mkdirs();
            if (!outFile.exists() || replace) {
                Files.copy(input, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    /** The file from the plug-in's own jar (its class loader), or null. */
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            URL url = classLoader instanceof URLClassLoader
                    ? ((URLClassLoader) classLoader).findResource(filename) : null;
            if (url == null) {
                url = classLoader.getResource(filename);
            }
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** The command of that name that plugin.yml gives this plug-in, or null. */
    public PluginCommand getCommand(String name) {
        // Bukkit lower-cases the name and, if another plug-in owns it, retries with this plug-in's
        // name and a colon prefixed; this stub looks it up once, as given.
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public void onLoad() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public void onEnable() {
    }

    /**
     * Bukkit asks the class's plug-in class loader; this stub scans plug-ins sharing the class's
     * loader, keeping the first with the longest package prefix of the class name: for a.b.C,
     * package a.b scores 3, any other 0.
     */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        JavaPlugin best = null;
        int bestLength = -1;
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (!(plugin instanceof JavaPlugin) || plugin.getClass().getClassLoader() != clazz.getClassLoader()) {
                continue;
            }
            String pluginPackage = plugin.getClass().getPackageName();
            int length = clazz.getName().startsWith(pluginPackage + ".") ? pluginPackage.length() : 0;
            if (length > bestLength) {
                best = (JavaPlugin) plugin;
                bestLength = length;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException(clazz + " is not provided by a plug-in");
        }
        return best;
    }

    @Override
    public String toString() {
        // Bukkit gives the plug-in's full name with its version; this stub gives the bare name.
        return name;
    }
}
