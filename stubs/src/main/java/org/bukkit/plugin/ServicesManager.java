// Stand-in for the Paper API (org.bukkit.plugin.ServicesManager), for building and running the plug-in here.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
