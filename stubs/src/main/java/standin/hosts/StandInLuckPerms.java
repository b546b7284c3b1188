// Stand-in for the LuckPerms plug-in's API implementation (users, groups and nodes in memory behind the real net.luckperms.api 5.5 interfaces), for running the plug-in's hooks here.
package standin.hosts;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.cacheddata.Result;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.ScopedNode;
import net.luckperms.api.util.Tristate;

/**
 * Users, groups and their nodes in memory. Node keys: a permission ("a.b.c", wildcard "a.*" or "*"), "group.<name>"
 * (inheritance), "prefix.<priority>.<text>", "suffix.<priority>.<text>". A holder's own nodes win over inherited ones; groups are
 * inherited by weight (highest first). Methods the plug-in does not reach throw UnsupportedOperationException.
 */
public final class StandInLuckPerms {
    /** One user or group. */
    public final class Holder {
        final boolean group;
        volatile String name;
        final UUID uuid;
        /**
         * The weight is fixed when the holder is created and is never read from weight.<n> nodes.
         * In LuckPerms a group's weight is the value of such a node and can change later.
         */
        final int weight;
        final Map<String, Node> nodes = new LinkedHashMap<>();
        final Object handle;

        Holder(boolean group, String name, UUID uuid, int weight) {
            this.group = group;
            this.name = name;
            this.uuid = uuid;
            this.weight = weight;
            this.handle = group ? groupProxy(this) : userProxy(this);
        }

        public String name() {
            return name;
        }

        public Map<String, Boolean> ownNodes() {
            synchronized (StandInLuckPerms.this) {
                Map<String, Boolean> out = new LinkedHashMap<>();
                for (Node n : nodes.values()) out.put(n.getKey(), n.getValue());
                return out;
            }
        }
    }

    private final Runnable onChange;
    private final Map<String, Holder> groups = new LinkedHashMap<>();
    private final Map<UUID, Holder> users = new LinkedHashMap<>();
    private final Set<UUID> loaded = new HashSet<>();
    private final NodeBuilderRegistry registry;
    private final UserManager userManager;
    private final GroupManager groupManager;
    public final LuckPerms api;

    /** With the groups default (weight 0), vip (10) and admin (100); onChange runs after every change of nodes. */
    public StandInLuckPerms(Runnable onChange) {
        this.onChange = onChange;
        registry = proxy(NodeBuilderRegistry.class, "NodeBuilderRegistry", Map.of("forKey", a -> builder((String) a[0], true)));
        userManager = userManagerProxy();
        groupManager = groupManagerProxy();
        // runUpdateTask does no work and returns an already completed future, unlike LuckPerms,
        // which runs a sync with its storage.
        api = proxy(LuckPerms.class, "LuckPerms(stand-in)", Map.of(
                "getServerName", a -> "global",
                "getUserManager", a -> userManager,
                "getGroupManager", a -> groupManager,
                "getNodeBuilderRegistry", a -> registry,
                "runUpdateTask", a -> CompletableFuture.completedFuture(null)));
        // LuckPerms creates only the default group on first start. Here vip and admin also exist
        // from the start, with the weights given.
        createGroup("default", 0);
        createGroup("vip", 10);
        createGroup("admin", 100);
    }

    // ================================================================ model (used by the host and its console words)

    public synchronized Holder createGroup(String name, int weight) {
        return groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new Holder(true, n, null, weight));
    }

    public synchronized Holder group(String name) {
        return name == null ? null : groups.get(name.toLowerCase(Locale.ROOT));
    }

    /** The user (created with the node group.default when new); its name updated when given. */
    public synchronized Holder user(UUID uuid, String name) {
        Holder u = users.get(uuid);
        if (u == null) {
            u = new Holder(false, name, uuid, 0);
            u.nodes.put("group.default", node("group.default", true));
            users.put(uuid, u);
        } else if (name != null) {
            u.name = name;
        }
        return u;
    }

    public synchronized void setLoaded(UUID uuid, boolean isLoaded) {
        if (isLoaded) loaded.add(uuid);
        else loaded.remove(uuid);
    }

    public synchronized Holder loadedUser(UUID uuid) {
        return loaded.contains(uuid) ? users.get(uuid) : null;
    }

    /** Sets a node on a holder (replacing the one with the same key). */
    public void set(Holder h, String key, boolean value) {
        synchronized (this) {
            h.nodes.put(key.toLowerCase(Locale.ROOT), node(key, value));
        }
        onChange.run();
    }

    /** Removes the node with that key; false when the holder had none. */
    public boolean unset(Holder h, String key) {
        boolean removed;
        synchronized (this) {
            removed = h.nodes.remove(key.toLowerCase(Locale.ROOT)) != null;
        }
        if (removed) onChange.run();
        return removed;
    }

    /** Replaces the holder's prefix (or suffix) with one at that priority. */
    public void setChatMeta(Holder h, String type, int priority, String text) {
        synchronized (this) {
            h.nodes.values().removeIf(n -> n.getKey().startsWith(type + "."));
            String key = type + "." + priority + "." + text;
            h.nodes.put(key.toLowerCase(Locale.ROOT), node(key, true));
        }
        onChange.run();
    }

    /** Own nodes, then the inherited groups' (highest weight first); the first node of a key wins. */
    public synchronized Map<String, Node> resolve(Holder h) {
        Map<String, Node> out = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        if (h.group) seen.add(h.name);
        resolveInto(h, out, seen);
        return out;
    }

    private void resolveInto(Holder h, Map<String, Node> out, Set<String> seen) {
        h.nodes.forEach(out::putIfAbsent);
        for (Holder parent : parents(h)) {
            if (seen.add(parent.name)) resolveInto(parent, out, seen);
        }
    }

    /** The groups a holder inherits directly (group.<name> nodes set true), highest weight first. */
    private List<Holder> parents(Holder h) {
        List<Holder> parents = new ArrayList<>();
        for (Node n : h.nodes.values()) {
            if (n.getValue() && n.getKey().toLowerCase(Locale.ROOT).startsWith("group.")) {
                Holder g = groups.get(n.getKey().substring(6).toLowerCase(Locale.ROOT));
                if (g != null) parents.add(g);
            }
        }
        parents.sort(Comparator.comparingInt((Holder g) -> g.weight).reversed());
        return parents;
    }

    private static boolean isChatMeta(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        return k.startsWith("prefix.") || k.startsWith("suffix.") || k.startsWith("meta.") || k.startsWith("weight.")
                || k.startsWith("displayname.");
    }

    /** The permission nodes (own and inherited, group.<name> included) and their values, keys lowercase. */
    public synchronized Map<String, Boolean> permissionMap(Holder h) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        resolve(h).forEach((k, n) -> {
            if (!isChatMeta(k)) out.put(k, n.getValue());
        });
        return out;
    }

    /** The resolved node deciding a permission: exact, then the wildcards a.b.*, a.*, *; null when undefined. */
    public synchronized Node query(Holder h, String permission) {
        Map<String, Node> resolved = resolve(h);
        String p = permission.toLowerCase(Locale.ROOT);
        Node n = isChatMeta(p) ? null : resolved.get(p);
        if (n != null) return n;
        for (String s = p; s.lastIndexOf('.') > 0; ) {
            s = s.substring(0, s.lastIndexOf('.'));
            n = resolved.get(s + ".*");
            if (n != null) return n;
        }
        return resolved.get("*");
    }

    public Tristate check(Holder h, String permission) {
        Node n = query(h, permission);
        return n == null ? Tristate.UNDEFINED : Tristate.of(n.getValue());
    }

    /** Prefixes (or suffixes) by priority, highest first. */
    public synchronized SortedMap<Integer, String> chatMeta(Holder h, String type) {
        SortedMap<Integer, String> out = new TreeMap<>(Comparator.reverseOrder());
        for (Node n : resolve(h).values()) {
            String k = n.getKey();
            if (!n.getValue() || !k.toLowerCase(Locale.ROOT).startsWith(type + ".")) continue;
            String[] parts = k.split("\\.", 3);
            if (parts.length < 3) continue;
            try {
                out.putIfAbsent(Integer.parseInt(parts[1]), parts[2]);
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    private Node chatMetaNode(Holder h, String type) {
        SortedMap<Integer, String> m = chatMeta(h, type);
        return m.isEmpty() ? null : node(type + "." + m.firstKey() + "." + m.get(m.firstKey()), true);
    }

    /** Primary group (parents-by-weight): the directly inherited group with the highest weight, else "default". */
    public synchronized String primaryGroup(Holder u) {
        List<Holder> parents = parents(u);
        return parents.isEmpty() ? "default" : parents.get(0).name;
    }

    // ================================================================ nodes

    /** A node with that key and value (equal to another node of the same key, case-insensitive, and value). */
    public static Node node(String key, boolean value) {
        String lower = key.toLowerCase(Locale.ROOT);
        // Only inheritance, prefix, suffix and meta keys get their own type. Keys such as
        // weight.<n> and displayname.<x> are typed PERMISSION here, while LuckPerms gives them
        // WEIGHT and DISPLAY_NAME.
        NodeType<?> type = lower.startsWith("group.") ? NodeType.INHERITANCE
                : lower.startsWith("prefix.") ? NodeType.PREFIX
                : lower.startsWith("suffix.") ? NodeType.SUFFIX
                : lower.startsWith("meta.") ? NodeType.META : NodeType.PERMISSION;
        Map<String, Fn> m = new HashMap<>();
        m.put("getKey", a -> key);
        m.put("getValue", a -> value);
        m.put("getType", a -> type);
        // Nodes in this stub never expire and keep no context, so each one applies globally.
        // LuckPerms nodes may carry an expiry time and a context set.
        m.put("hasExpiry", a -> false);
        m.put("hasExpired", a -> false);
        m.put("getExpiry", a -> null);
        m.put("getExpiryDuration", a -> null);
        // Shorthand is not expanded here and the list is always empty. LuckPerms returns the
        // permissions that the node's shorthand stands for.
        m.put("resolveShorthand", a -> List.of());
        m.put("toBuilder", a -> builder(key, value));
        m.put("equals/1", a -> a[0] instanceof Node o && o.getKey().equalsIgnoreCase(key) && o.getValue() == value);
        m.put("hashCode", a -> Objects.hash(lower, value));
        m.put("toString", a -> "Node(" + key + "=" + value + ")");
        return proxy(ScopedNode.class, null, m); // NodeBuilder.build() is erased to ScopedNode
    }

    /**
     * The builder maps only value, negated and build. Setting an expiry or a context throws
     * UnsupportedOperationException here unless that interface method has a default body, while
     * LuckPerms' builders accept both.
     */
    private static NodeBuilder<?, ?> builder(String key, boolean initialValue) {
        boolean[] value = {initialValue};
        Object[] self = new Object[1];
        Map<String, Fn> m = new HashMap<>();
        m.put("value", a -> {
            value[0] = (Boolean) a[0];
            return self[0];
        });
        m.put("negated", a -> {
            value[0] = !(Boolean) a[0];
            return self[0];
        });
        m.put("build", a -> node(key, value[0]));
        self[0] = proxy(NodeBuilder.class, "NodeBuilder(" + key + ")", m);
        return (NodeBuilder<?, ?>) self[0];
    }

    // ================================================================ API objects

    private NodeMap nodeMap(Holder h) {
        Map<String, Fn> m = new HashMap<>();
        m.put("add/1", a -> {
            Node n = (Node) a[0];
            synchronized (this) {
                Node old = h.nodes.get(n.getKey().toLowerCase(Locale.ROOT));
                if (old != null && old.getValue() == n.getValue()) return DataMutateResult.FAIL_ALREADY_HAS;
            }
            set(h, n.getKey(), n.getValue());
            return DataMutateResult.SUCCESS;
        });
        m.put("remove", a -> unset(h, ((Node) a[0]).getKey()) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS);
        m.put("toCollection", a -> {
            synchronized (this) {
                return new ArrayList<>(h.nodes.values());
            }
        });
        m.put("contains", a -> {
            synchronized (this) {
                Node old = h.nodes.get(((Node) a[0]).getKey().toLowerCase(Locale.ROOT));
                return old == null ? Tristate.UNDEFINED : Tristate.of(old.getValue());
            }
        });
        m.put("clear/0", a -> {
            synchronized (this) {
                h.nodes.clear();
            }
            onChange.run();
            return null;
        });
        m.put("clear/1", a -> {
            if (!(a[0] instanceof Predicate<?>)) throw new UnsupportedOperationException("stand-in LuckPerms: NodeMap.clear(ContextSet)");
            @SuppressWarnings("unchecked")
            Predicate<? super Node> test = (Predicate<? super Node>) a[0];
            synchronized (this) {
                h.nodes.values().removeIf(test);
            }
            onChange.run();
            return null;
        });
        return proxy(NodeMap.class, "NodeMap(" + h.name + ")", m);
    }

    private static <T> Result<T, Node> result(T value, Node node) {
        @SuppressWarnings("unchecked")
        Result<T, Node> r = proxy(Result.class, "Result(" + value + ")", Map.of("result", a -> value, "node", a -> node));
        return r;
    }

    private CachedDataManager cachedData(Holder h) {
        Map<String, Fn> perm = new HashMap<>();
        perm.put("checkPermission", a -> check(h, (String) a[0]));
        perm.put("queryPermission", a -> {
            Node n = query(h, (String) a[0]);
            return result(n == null ? Tristate.UNDEFINED : Tristate.of(n.getValue()), n);
        });
        perm.put("getPermissionMap", a -> Collections.unmodifiableMap(permissionMap(h)));
        perm.put("invalidateCache", a -> null);
        CachedPermissionData permissionData = proxy(CachedPermissionData.class, "CachedPermissionData(" + h.name + ")", perm);

        Map<String, Fn> meta = new HashMap<>();
        meta.put("getPrefix", a -> first(chatMeta(h, "prefix")));
        meta.put("getSuffix", a -> first(chatMeta(h, "suffix")));
        meta.put("queryPrefix", a -> result(first(chatMeta(h, "prefix")), chatMetaNode(h, "prefix")));
        meta.put("querySuffix", a -> result(first(chatMeta(h, "suffix")), chatMetaNode(h, "suffix")));
        meta.put("getPrefixes", a -> chatMeta(h, "prefix"));
        meta.put("getSuffixes", a -> chatMeta(h, "suffix"));
        meta.put("getPrimaryGroup", a -> h.group ? null : primaryGroup(h));
        meta.put("invalidateCache", a -> null);
        CachedMetaData metaData = proxy(CachedMetaData.class, "CachedMetaData(" + h.name + ")", meta);

        Map<String, Fn> m = new HashMap<>();
        m.put("getPermissionData", a -> permissionData);
        m.put("getMetaData", a -> metaData);
        m.put("invalidate", a -> null);
        m.put("invalidatePermissionCalculators", a -> null);
        return proxy(CachedDataManager.class, "CachedDataManager(" + h.name + ")", m);
    }

    private static String first(SortedMap<Integer, String> m) {
        return m.isEmpty() ? null : m.get(m.firstKey());
    }

    private Map<String, Fn> holderMethods(Holder h) {
        NodeMap data = nodeMap(h);
        CachedDataManager cached = cachedData(h);
        Map<String, Fn> m = new HashMap<>();
        m.put("data", a -> data);
        m.put("getCachedData", a -> cached);
        m.put("getFriendlyName", a -> h.name);
        m.put("getNodes/0", a -> data.toCollection());
        // The QueryOptions argument is ignored, so inheritance is the same in every context.
        // LuckPerms filters inherited nodes by the query's contexts.
        m.put("resolveInheritedNodes/1", a -> new ArrayList<>(resolve(h).values()));
        m.put("getInheritedGroups", a -> {
            List<Group> out = new ArrayList<>();
            synchronized (this) {
                for (Node n : resolve(h).values()) {
                    if (!n.getValue() || !n.getKey().toLowerCase(Locale.ROOT).startsWith("group.")) continue;
                    Holder g = group(n.getKey().substring(6));
                    if (g != null && g != h) out.add((Group) g.handle);
                }
            }
            return out;
        });
        m.put("auditTemporaryNodes", a -> null);
        return m;
    }

    private Object userProxy(Holder h) {
        Map<String, Fn> m = holderMethods(h);
        m.put("getUniqueId", a -> h.uuid);
        m.put("getUsername", a -> h.name);
        m.put("getPrimaryGroup", a -> primaryGroup(h));
        m.put("toString", a -> "User(" + h.name + ", " + h.uuid + ")");
        return proxy(User.class, null, m);
    }

    private Object groupProxy(Holder h) {
        Map<String, Fn> m = holderMethods(h);
        m.put("getName", a -> h.name);
        m.put("getDisplayName", a -> h.name);
        // A group always reports a weight here, 0 included. LuckPerms gives an empty OptionalInt
        // for a group without a weight node, such as a fresh default group.
        m.put("getWeight", a -> OptionalInt.of(h.weight));
        m.put("toString", a -> "Group(" + h.name + ")");
        return proxy(Group.class, null, m);
    }

    private UserManager userManagerProxy() {
        Map<String, Fn> m = new HashMap<>();
        m.put("getUser", a -> {
            synchronized (this) {
                if (a[0] instanceof UUID id) {
                    Holder u = loadedUser(id);
                    return u == null ? null : u.handle;
                }
                for (UUID id : loaded) {
                    Holder u = users.get(id);
                    if (u != null && u.name != null && u.name.equalsIgnoreCase((String) a[0])) return u.handle;
                }
                return null;
            }
        });
        // The user is created in memory at once and a completed future is returned. LuckPerms
        // reads the user from its storage asynchronously.
        m.put("loadUser", a -> {
            UUID id = (UUID) a[0];
            Holder u = user(id, a.length > 1 ? (String) a[1] : null);
            setLoaded(id, true);
            return CompletableFuture.completedFuture((User) u.handle);
        });
        // Nothing is persisted. Saving only reruns onChange, so online players' attachments are
        // synced again, whereas LuckPerms writes the user to its storage.
        m.put("saveUser", a -> {
            onChange.run();
            return CompletableFuture.completedFuture(null);
        });
        m.put("getLoadedUsers", a -> {
            synchronized (this) {
                Set<User> out = new LinkedHashSet<>();
                for (UUID id : loaded) out.add((User) users.get(id).handle);
                return out;
            }
        });
        m.put("isLoaded", a -> loadedUser((UUID) a[0]) != null);
        m.put("getUniqueUsers", a -> {
            synchronized (this) {
                return CompletableFuture.completedFuture((Set<UUID>) new LinkedHashSet<>(users.keySet()));
            }
        });
        m.put("lookupUniqueId", a -> {
            synchronized (this) {
                for (Holder u : users.values()) {
                    if (u.name != null && u.name.equalsIgnoreCase((String) a[0])) return CompletableFuture.completedFuture(u.uuid);
                }
                return CompletableFuture.completedFuture(null);
            }
        });
        m.put("lookupUsername", a -> {
            synchronized (this) {
                Holder u = users.get((UUID) a[0]);
                return CompletableFuture.completedFuture(u == null ? null : u.name);
            }
        });
        // cleanupUser does nothing here, so the user stays loaded until setLoaded(false).
        // LuckPerms schedules such a user to be unloaded from memory.
        m.put("cleanupUser", a -> null);
        return proxy(UserManager.class, "UserManager(stand-in)", m);
    }

    private GroupManager groupManagerProxy() {
        Map<String, Fn> m = new HashMap<>();
        m.put("getGroup", a -> {
            Holder g = group((String) a[0]);
            return g == null ? null : g.handle;
        });
        m.put("getLoadedGroups", a -> {
            synchronized (this) {
                Set<Group> out = new LinkedHashSet<>();
                for (Holder g : groups.values()) out.add((Group) g.handle);
                return out;
            }
        });
        m.put("isLoaded", a -> group((String) a[0]) != null);
        m.put("createAndLoadGroup", a -> {
            Holder g = createGroup((String) a[0], 0);
            onChange.run();
            return CompletableFuture.completedFuture((Group) g.handle);
        });
        m.put("loadGroup", a -> {
            Holder g = group((String) a[0]);
            return CompletableFuture.completedFuture(Optional.ofNullable(g == null ? null : (Group) g.handle));
        });
        m.put("saveGroup", a -> {
            // Saving a group writes nothing and only reruns onChange, while LuckPerms stores the
            // group in its storage.
            onChange.run();
            return CompletableFuture.completedFuture(null);
        });
        m.put("loadAllGroups", a -> CompletableFuture.completedFuture(null));
        return proxy(GroupManager.class, "GroupManager(stand-in)", m);
    }

    // ================================================================ proxies

    /** One method's answer from the call's arguments (never null, an empty array when none). */
    interface Fn {
        Object apply(Object[] args) throws Throwable;
    }

    /**
     * An instance of the interface answering from the map, keyed "name/argCount" or "name"; other default methods run their
     * default body; equals/hashCode/toString are identity and the label unless mapped; anything else throws
     * UnsupportedOperationException.
     */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, String label, Map<String, Fn> impl) {
        InvocationHandler handler = (self, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            Fn fn = impl.get(method.getName() + "/" + a.length);
            if (fn == null) fn = impl.get(method.getName());
            if (fn != null) return fn.apply(a);
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> self == a[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> label != null ? label : type.getSimpleName();
                };
            }
            if (method.isDefault()) return InvocationHandler.invokeDefault(self, method, args);
            throw new UnsupportedOperationException("stand-in LuckPerms: " + type.getSimpleName() + "." + method.getName());
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
