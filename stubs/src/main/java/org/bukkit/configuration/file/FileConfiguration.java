// Stand-in for the Paper API (org.bukkit.configuration.file.FileConfiguration), for building and running the plug-in here.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection implements Configuration {

    protected FileConfiguration() {
        super();
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    /** Replaces the contents with the given text; throws IllegalArgumentException when it is not a YAML mapping. */
    public abstract void loadFromString(String contents);

    public void setDefaults(Configuration defaults) {
        // Paper rejects null defaults and accepts any Configuration; this stub lets null through
        // and throws for anything that is not a MemorySection.
        if (defaults != null && !(defaults instanceof MemorySection)) {
            throw new IllegalArgumentException("defaults must be a MemorySection");
        }
        setDefaultsSection((MemorySection) defaults);
    }

    public void addDefault(String path, Object value) {
        MemorySection defaults = getDefaultsSection();
        if (defaults == null) {
            defaults = new YamlConfiguration();
            setDefaultsSection(defaults);
        }
        defaults.set(path, value);
    }

    void applyCopyDefaults(boolean copy) {
        setCopyDefaults(copy);
    }
}
