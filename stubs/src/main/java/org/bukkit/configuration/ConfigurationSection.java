// Stand-in for the Paper API (org.bukkit.configuration.ConfigurationSection), for building and running the plug-in here.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    boolean isString(String path);

    boolean isConfigurationSection(String path);

    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    long getLong(String path, long def);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    ConfigurationSection createSection(String path);
}
