// Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfiguration), for building and running the plug-in here.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfigurationOptions options;

    public YamlConfiguration() {
        super();
    }

    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions(this);
        }
        return options;
    }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        dump.setAllowUnicode(true);
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        load.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        String header = options == null ? null : options.header;
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\r?\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        Map<String, Object> values = toPlainMap();
        if (!values.isEmpty()) {
            out.append(yaml().dump(values));
        }
        return out.toString();
    }

    @Override
    public void loadFromString(String contents) {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (RuntimeException e) {
            // Paper reports bad YAML with the checked InvalidConfigurationException; this stub
            // wraps the parser error in an unchecked IllegalArgumentException instead.
            throw new IllegalArgumentException("Invalid YAML: " + e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new IllegalArgumentException("Top level is not a Map.");
        }
        clearValues();
        if (loaded != null) {
            loadValues((Map<?, ?>) loaded);
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        // A null file gives an empty configuration here, while Paper rejects null with an
        // IllegalArgumentException.
        if (file == null || !file.isFile()) {
            return config;
        }
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            logger().log(Level.SEVERE, "Cannot load " + file, e);
            config = new YamlConfiguration();
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = reader) {
            StringWriter text = new StringWriter();
            in.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException e) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream", e);
            config = new YamlConfiguration();
        }
        return config;
    }

    private static Logger logger() {
        Server server = Bukkit.getServer();
        Logger logger = server == null ? null : server.getLogger();
        return logger != null ? logger : Logger.getLogger("Bukkit");
    }
}
