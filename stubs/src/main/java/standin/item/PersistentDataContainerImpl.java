// Stand-in implementation of the Paper API's PersistentDataContainer (org.bukkit.persistence.PersistentDataContainer), for building and running the plug-in here.
package standin.item;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class PersistentDataContainerImpl implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public PersistentDataContainerImpl() {
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("value " + value + " is not a " + type.getComplexType().getName());
        }
        // Stores the object without the type's toPrimitive, so custom type conversions never run,
        // unlike Paper.
        values.put(key, value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A type mismatch gives null here, whereas Paper throws IllegalArgumentException.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    PersistentDataContainerImpl copy() {
        PersistentDataContainerImpl copy = new PersistentDataContainerImpl();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
