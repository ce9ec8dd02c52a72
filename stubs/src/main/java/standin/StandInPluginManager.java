// Stand-in server: the plug-in manager (enable, disable, @EventHandler registration and event dispatch by priority);
// our own code.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Dispatch matches a handler by an instance check on its parameter type, so a handler for a parent
 * event gets every subclass event; Bukkit instead routes each event through the handler list of
 * its class, needs a static getHandlerList on the event class or a parent, and keeps subclasses
 * with their own list apart.
 */
public class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Plugin, String> versions = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();

    public StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Adds a loaded plug-in (not yet enabled) under its name. */
    void addPlugin(Plugin plugin, String version) {
        plugins.put(plugin.getName(), plugin);
        versions.put(plugin, version);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_'));
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + versions.get(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName()
                    + " v" + versions.get(plugin) + " (Is it up to date?)", e);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + versions.get(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName()
                    + " v" + versions.get(plugin) + " (Is it up to date?)", e);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(r -> r.plugin == plugin);
    }

    /** Registers every method of the listener marked @EventHandler with one Event parameter. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method method : listener.getClass().getMethods()) {
            methods.add(method);
        }
        for (Method method : listener.getClass().getDeclaredMethods()) {
            methods.add(method);
        }
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method"
                        + " signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Registration(plugin, listener, method, parameters[0].asSubclass(Event.class),
                    annotation));
        }
    }

    /** Calls the handlers of every plug-in for this event, in EventPriority order. */
    public void callEvent(Event event) {
        // No thread check is made: Bukkit throws IllegalStateException for an asynchronous event
        // called from the main thread and for a synchronous event called from any other thread.
        List<Registration> matching = new ArrayList<>();
        for (Registration registration : handlers) {
            if (registration.eventClass.isInstance(event)) {
                matching.add(registration);
            }
        }
        matching.sort(Comparator.comparingInt(r -> r.annotation.priority().ordinal()));
        for (Registration registration : matching) {
            if (!registration.plugin.isEnabled()) {
                continue;
            }
            if (registration.annotation.ignoreCancelled() && event instanceof Cancellable
                    && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                registration.method.invoke(registration.listener, event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.plugin.getName() + " v" + versions.get(registration.plugin), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Registration {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final Class<? extends Event> eventClass;
        final EventHandler annotation;

        Registration(Plugin plugin, Listener listener, Method method, Class<? extends Event> eventClass,
                EventHandler annotation) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.eventClass = eventClass;
            this.annotation = annotation;
        }
    }
}
