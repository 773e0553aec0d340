// Bukkit API stand-in.
package org.bukkit.plugin;

import java.io.*;
import java.lang.reflect.Method;
import java.util.*;

import org.bukkit.Server;
import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads the plug-in of the plugin.yml at this classpath resource. */
    public JavaPlugin loadPlugin(String descriptor) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(descriptor)) {
            Map<String, Object> description = new Yaml().load(in);
            String name = description.get("name").toString();
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main").toString())
                    .getConstructor().newInstance();
            plugin.init(server, description, new File(server.getWorldContainer(), "plugins/" + name));
            plugins.put(name, plugin);
            // Bukkit's loadPlugin does not enable; here onEnable runs at once.
            plugin.onEnable();
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Collection<JavaPlugin> getPlugins() {
        return plugins.values();
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public <T extends Event> T callEvent(T event) {
        for (Listener listener : listeners) {
            // Handlers run by listener registration and getMethods order, priority ignored, and a
            // handler's exception propagates; Bukkit orders LOWEST to MONITOR and logs failures.
            for (Method method : listener.getClass().getMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler != null && method.getParameterTypes()[0].isInstance(event)
                        && !(event.isCancelled() && handler.ignoreCancelled())) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return event;
    }
}
