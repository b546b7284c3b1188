// Stand-in for the Paper API (org.bukkit.configuration.Configuration), for building and running the plug-in here.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
}
