/*
 * Wraps the LuckPerms API in static helpers for granting, revoking and checking permission nodes
 * on users and groups, and for reading a player's primary group, prefix, suffix and the loaded
 * group names. Each helper that touches LuckPerms fetches the API from LuckPermsProvider.get() on
 * every call and keeps no state of its own. Any Throwable is turned into false, null or a fixed
 * group list, which also covers LuckPerms not being installed. Reads go through LuckPerms cached
 * data, so they only see users or groups already loaded in memory. The group toggle is built from
 * the group check and set helpers.
 */
package com.calverel.sticker.hook;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * LuckPerms entegrasyonu.
 * Tüm metodlar try-catch ile sarılmıştır — LuckPerms yüklü değilse sessizce başarısız olur.
 */
public final class LuckPermsHook {

    /**
     * Only static helpers are offered, so the class is never instantiated.
     */
    private LuckPermsHook() {}

    /** LuckPerms sınıfının yüklü olup olmadığını kontrol et. */
    public static boolean isAvailable() {
        try {
            // Catching Throwable rather than Exception also covers NoClassDefFoundError when the
            // LuckPerms classes are absent, and the IllegalStateException that get() throws before
            // LuckPerms has loaded.
            return LuckPermsProvider.get() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ─── Yetki İşlemleri ─────────────────────────────────────────────────────────

    /**
     * Bir oyuncuya kullanıcı bazlı LuckPerms yetkisi ver.
     */
    public static boolean givePermission(@NotNull Player player, @NotNull String permission) {
        return givePermission(player.getUniqueId(), permission);
    }

    public static boolean givePermission(@NotNull UUID uuid, @NotNull String permission) {
        try {
            LuckPerms lp = LuckPermsProvider.get();
            User user = lp.getUserManager().getUser(uuid);
            if (user != null) {
                // Editing data() changes only the in-memory user, so the saveUser call that
                // follows is what makes the grant persist.
                user.data().add(Node.builder(permission).value(true).build());
                lp.getUserManager().saveUser(user);
                return true;
            }
            // Kullanıcı çevrimdışı — yükle, ekle, kaydet
            lp.getUserManager().loadUser(uuid).thenAcceptAsync(loadedUser -> {
                if (loadedUser != null) {
                    loadedUser.data().add(Node.builder(permission).value(true).build());
                    lp.getUserManager().saveUser(loadedUser);
                }
            });
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Bir oyuncudan kullanıcı bazlı LuckPerms yetkisi kaldır.
     */
    public static boolean takePermission(@NotNull Player player, @NotNull String permission) {
        return takePermission(player.getUniqueId(), permission);
    }

    public static boolean takePermission(@NotNull UUID uuid, @NotNull String permission) {
        try {
            LuckPerms lp = LuckPermsProvider.get();
            User user = lp.getUserManager().getUser(uuid);
            if (user != null) {
                // The node to remove is built from the key alone, in the same way the grant path
                // builds it, and saveUser is again needed to persist the change.
                user.data().remove(Node.builder(permission).build());
                lp.getUserManager().saveUser(user);
                return true;
            }
            lp.getUserManager().loadUser(uuid).thenAcceptAsync(loadedUser -> {
                if (loadedUser != null) {
                    loadedUser.data().remove(Node.builder(permission).build());
                    lp.getUserManager().saveUser(loadedUser);
                }
            });
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Oyuncunun belirli bir yetkiye sahip olup olmadığını kontrol et.
     */
    public static boolean hasUserPermission(@NotNull UUID uuid, @NotNull String permission) {
        try {
            LuckPerms lp = LuckPermsProvider.get();
            User user = lp.getUserManager().getUser(uuid);
            // Users not already loaded, such as offline players, give false here instead of
            // triggering a load.
            if (user == null) return false;
            
            // Yetkiler cache'den anlık okunsun
            return user.getCachedData().getPermissionData().checkPermission(permission).asBoolean();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Oyuncunun ana (primary) grubunu Bukkit oyuncusu üzerinden bul.
     */
    public static @Nullable String getPrimaryGroup(@NotNull Player player) {
        try {
            LuckPerms lp = LuckPermsProvider.get();
            User user = lp.getUserManager().getUser(player.getUniqueId());
            if (user == null) return null;
            return user.getPrimaryGroup();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Oyuncunun LuckPerms önekini (prefix) önbellekteki meta verisinden al.
     */
    public static @Nullable String getPlayerPrefix(@NotNull Player player) {
        try {
            User user = LuckPermsProvider.get().getUserManager().getUser(player.getUniqueId());
            // Returns null both when the user is not loaded and when no prefix is set in the
            // cached meta data.
            return user != null ? user.getCachedData().getMetaData().getPrefix() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Oyuncunun LuckPerms sonekini (suffix) önbellekteki meta verisinden al.
     */
    public static @Nullable String getPlayerSuffix(@NotNull Player player) {
        try {
            User user = LuckPermsProvider.get().getUserManager().getUser(player.getUniqueId());
            return user != null ? user.getCachedData().getMetaData().getSuffix() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Sistemdeki yüklenmiş tüm grupları al.
     * Sıralama: default başta, admin sonda, diğerleri alfabetik.
     */
    public static @NotNull List<String> getLoadedGroups() {
        try {
            LuckPerms lp = LuckPermsProvider.get();
            Set<Group> groups = lp.getGroupManager().getLoadedGroups();
            
            // The comparator puts default first, admin last and the rest case-insensitively in
            // alphabetical order. For example, {vip, Admin, builder, default} becomes [default,
            // builder, vip, Admin].
            return groups.stream()
                    .map(Group::getName)
                    .sorted((a, b) -> {
                        if ("default".equalsIgnoreCase(a)) return -1;
                        if ("default".equalsIgnoreCase(b)) return 1;
                        if ("admin".equalsIgnoreCase(a)) return 1;
                        if ("admin".equalsIgnoreCase(b)) return -1;
                        return a.compareToIgnoreCase(b);
                    })
                    .collect(Collectors.toList());
        } catch (Throwable ignored) {
            // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries
            // from this fallback.
            return Arrays.asList("default", "vip", "mvp", "admin"); // Statik Fallback
        }
    }

    // ─── Grup Yetki İşlemleri ────────────────────────────────────────────────────

    /**
     * Belirtilen grubun, istenilen yetkiye sahip olup olmadığını sorgula.
     */
    public static boolean hasGroupPermission(@NotNull String groupName, @NotNull String permission) {
        try {
            LuckPerms lp = LuckPermsProvider.get();
            Group group = lp.getGroupManager().getGroup(groupName);
            // Only groups already loaded by LuckPerms are found, and an unknown name gives false.
            if (group == null) return false;
            
            return group.getCachedData().getPermissionData().checkPermission(permission).asBoolean();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Belirtilen gruba kalıcı bir yetki node'u ata veya kaldır ve veritabanını güncelle.
     */
    public static boolean setGroupPermission(@NotNull String groupName, @NotNull String permission, boolean value) {
        try {
            LuckPerms lp = LuckPermsProvider.get();
            Group group = lp.getGroupManager().getGroup(groupName);
            if (group == null) return false;

            // A false value removes the group's own node instead of adding a negated one, so the
            // group falls back to whatever it would otherwise resolve for that permission.
            if (value) {
                group.data().add(Node.builder(permission).value(true).build());
            } else {
                group.data().remove(Node.builder(permission).build());
            }

            // saveGroup persists the change made through data(); without it, the edit would exist
            // only in memory.
            lp.getGroupManager().saveGroup(group);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Grubun yetkisini toggle yap (varsa kaldır, yoksa ekle).
     * İşlem başarılıysa true, başarısızsa false döndürür.
     */
    public static boolean toggleGroupPermission(@NotNull String groupName, @NotNull String permission) {
        // The result is true only if the set succeeds and a fresh check differs from the value
        // read before it. For example, if a group lacks the permission, current is false, so
        // set(true) is called, the recheck returns true, and true is returned.
        boolean current = hasGroupPermission(groupName, permission);
        return setGroupPermission(groupName, permission, !current)
                && hasGroupPermission(groupName, permission) != current;
    }
}
