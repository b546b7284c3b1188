// Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfigurationOptions), for building and running the plug-in here.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration configuration;
    String header;
    boolean copyDefaults;

    YamlConfigurationOptions(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        configuration.applyCopyDefaults(value);
        return this;
    }
}
