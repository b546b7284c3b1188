// Stand-in for the Paper server's plug-in manager (PluginManager): plug-in lookup and the @EventHandler event bus.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority,
            boolean ignoreCancelled) {
    }

    public StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Registers a plug-in under its name (the server's loader and host plug-ins use this). */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    public synchronized List<Plugin> getPluginList() {
        return new ArrayList<>(plugins.values());
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return name == null ? null : plugins.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Handlers register even for a disabled plug-in here; Bukkit throws
        // IllegalPluginAccessException instead.
        List<Handler> found = new ArrayList<>();
        try {
            for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    EventHandler eh = m.getAnnotation(EventHandler.class);
                    if (eh == null || m.isBridge() || m.isSynthetic()) continue;
                    if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                        server.log("SEVERE", plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                                + m + "\" in " + listener.getClass());
                        continue;
                    }
                    m.setAccessible(true);
                    found.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
                }
            }
        } catch (NoClassDefFoundError e) {
            server.log("SEVERE", "Plugin " + plugin.getName() + " has failed to register events for " + listener.getClass()
                    + " because " + e.getMessage() + " does not exist.");
            return;
        }
        synchronized (handlers) {
            handlers.addAll(found);
            handlers.sort(Comparator.comparingInt(h -> h.priority().ordinal()));
        }
    }

    /** Runs the handlers that accept this event, LOWEST to MONITOR, honouring ignoreCancelled. */
    public void callEvent(Event event) {
        List<Handler> snapshot;
        synchronized (handlers) {
            snapshot = new ArrayList<>(handlers);
        }
        // No check of isAsynchronous against the calling thread here; Bukkit throws
        // IllegalStateException when a synchronous event is fired off the main thread.
        for (Handler h : snapshot) {
            if (!h.type().isInstance(event) || !h.plugin().isEnabled()) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.logError("Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName(),
                        e.getCause());
            } catch (Throwable t) {
                server.logError("Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), t);
            }
        }
    }

    /** Drops the handlers of a plug-in (when it is disabled). */
    public void unregisterAll(Plugin plugin) {
        synchronized (handlers) {
            handlers.removeIf(h -> h.plugin() == plugin);
        }
    }
}
