// Stand-in for the Paper API (org.bukkit.configuration.MemorySection), for building and running the plug-in here.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This stub keeps no comments on keys and has no configurable path separator, unlike Bukkit's
 * MemorySection.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    // Kept on the root only.
    private MemorySection defaults;
    private boolean copyDefaults;

    /** Creates a root section. */
    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    // ---- internal helpers for the root (FileConfiguration / YamlConfiguration) ----

    protected final void setDefaultsSection(MemorySection defaults) {
        root.defaults = defaults;
    }

    protected final MemorySection getDefaultsSection() {
        return root.defaults;
    }

    protected final void setCopyDefaults(boolean copy) {
        root.copyDefaults = copy;
    }

    protected final void clearValues() {
        map.clear();
    }

    protected final void loadValues(Map<?, ?> input) {
        for (Map.Entry<?, ?> e : input.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = e.getValue();
            if (value instanceof Map<?, ?> m) {
                ((MemorySection) createSection(key)).loadValues(m);
            } else {
                set(key, value);
            }
        }
    }

    /** Plain nested maps and lists of this section (defaults merged in when copyDefaults is on). */
    protected final Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (root.copyDefaults) {
            MemorySection def = defaultSection();
            if (def != null) {
                out.putAll(def.toPlainMap());
            }
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object value = e.getValue();
            if (value instanceof MemorySection s) {
                Map<String, Object> sub = s.toPlainMap();
                Object existing = out.get(e.getKey());
                if (existing instanceof Map<?, ?> old) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> merged = new LinkedHashMap<>((Map<String, Object>) old);
                    merged.putAll(sub);
                    sub = merged;
                }
                out.put(e.getKey(), sub);
            } else {
                out.put(e.getKey(), value);
            }
        }
        return out;
    }

    private String absolute(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    private Object getLocal(String path) {
        if (path.isEmpty()) {
            return this;
        }
        String[] parts = path.split("\\.", -1);
        MemorySection section = parentOf(parts, false);
        return section == null ? null : section.map.get(parts[parts.length - 1]);
    }

    /** The section that holds the path's last key; missing sections are created, or give null when create is false. */
    private MemorySection parentOf(String[] parts, boolean create) {
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object v = section.map.get(parts[i]);
            if (v instanceof MemorySection next) {
                section = next;
            } else if (create) {
                MemorySection created = new MemorySection(section, parts[i]);
                section.map.put(parts[i], created);
                section = created;
            } else {
                return null;
            }
        }
        return section;
    }

    private Object getDefault(String path) {
        MemorySection def = root.defaults;
        if (def == null) {
            return null;
        }
        return def.value(absolute(path));
    }

    private MemorySection defaultSection() {
        MemorySection def = root.defaults;
        if (def == null) {
            return null;
        }
        Object v = fullPath.isEmpty() ? def : def.value(fullPath);
        return v instanceof MemorySection s ? s : null;
    }

    private Object value(String path) {
        Object v = getLocal(path);
        return v != null ? v : getDefault(path);
    }

    // ---- ConfigurationSection ----

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        if (root.copyDefaults) {
            MemorySection def = defaultSection();
            if (def != null) {
                result.addAll(def.getKeys(deep));
            }
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            result.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection sub) {
                for (String child : sub.getKeys(true)) {
                    result.add(e.getKey() + "." + child);
                }
            }
        }
        return result;
    }

    @Override
    public boolean contains(String path) {
        return value(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.copyDefaults ? contains(path) : getLocal(path) != null;
    }

    @Override
    public boolean isString(String path) {
        return value(path) instanceof String;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return value(path) instanceof ConfigurationSection;
    }

    @Override
    public void set(String path, Object value) {
        // Paths are always split on a literal dot here. In Bukkit the separator comes from the
        // root configuration's options and defaults to a dot.
        String[] parts = path.split("\\.", -1);
        MemorySection section = parentOf(parts, value != null);
        if (section == null) {
            return;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(last);
        } else {
            section.map.put(last, value);
        }
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null && !(def instanceof ConfigurationSection) ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = getLocal(path);
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return getLocal(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return getLocal(path) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return getLocal(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return getLocal(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (value(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = getLocal(path);
        if (v != null) {
            return v instanceof ConfigurationSection s ? s : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        String[] parts = path.split("\\.", -1);
        MemorySection section = parentOf(parts, true);
        String last = parts[parts.length - 1];
        MemorySection created = new MemorySection(section, last);
        section.map.put(last, created);
        return created;
    }

    @Override
    public String toString() {
        // Unlike Bukkit, whose toString shows only the path and the root's class name, this stub
        // also prints every value, with defaults merged in when copyDefaults is on.
        return getClass().getSimpleName() + "[path='" + fullPath + "', values=" + toPlainMap() + "]";
    }
}
