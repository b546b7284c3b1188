// Stand-in for the Paper server's players (Player): what the plug-in sends a player is printed, marked [name].
package standin.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private final boolean bedrock;
    private final boolean playedBefore;
    private final int port;
    private volatile boolean online = true;
    private volatile Locale locale = Locale.US;
    private volatile String displayName;
    private final StandInInventory.Player inventory = new StandInInventory.Player(this);
    private volatile StandInInventory openMenu;
    private final Set<Entity> hidden = new LinkedHashSet<>();
    private volatile List<String> chatCompletions = List.of();
    /** The last resource-pack offer: url, hash (hex, null when none), prompt (plain), force. */
    public volatile PackOffer lastPackOffer;

    public record PackOffer(UUID id, String url, String sha1, String prompt, boolean force) {
    }

    public StandInPlayer(StandInServer server, String name, UUID uuid, boolean bedrock, boolean playedBefore, int port) {
        super(server, uuid, new Location(server.getWorld(), 0, 64, 0));
        this.name = name;
        this.displayName = name;
        this.bedrock = bedrock;
        this.playedBefore = playedBefore;
        this.port = port;
    }

    private void out(String text) {
        server.print(name, text);
    }

    // --- identity -------------------------------------------------------------------------
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String describeEntity() {
        return "Player " + name;
    }

    /** Joined as a Bedrock player (for the floodgate and Geyser stand-ins). */
    public boolean isBedrock() {
        return bedrock;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isValid() {
        return online && !removed;
    }

    @Override
    public Component displayName() {
        return Component.text(displayName);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName == null ? name : displayName;
    }

    @Override
    public InetSocketAddress getAddress() {
        // Always the loopback address here, with the port given at construction; Bukkit gives the
        // client's real remote address.
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    @Override
    public Locale locale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public int getPing() {
        return 0;
    }

    @Override
    public Scoreboard getScoreboard() {
        return server.getScoreboardManager().getMainScoreboard();
    }

    @Override
    public void chat(String msg) {
        server.chat(this, msg);
    }

    @Override
    public void remove() {
        // Players are not removed like entities.
    }

    // --- messages ---------------------------------------------------------------------------
    @Override
    public void sendMessage(String message) {
        out(Text.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        out(Text.describe(message));
    }

    @Override
    public void sendActionBar(Component message) {
        out("(actionbar) " + Text.describe(message));
    }

    @Override
    public void showTitle(Title title) {
        out("(title) " + Text.describe(title.title()) + " / " + Text.describe(title.subtitle()));
    }

    @Override
    public void openBook(Book book) {
        List<Component> pages = book.pages();
        out("(book) " + Text.plain(book.title()) + ", " + pages.size() + " page(s)");
        for (int i = 0; i < pages.size(); i++) out("(book) page " + (i + 1) + ": " + Text.describe(pages.get(i)));
    }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound) {
        out("(sound) " + sound.name().asString() + " " + sound.volume() + " " + sound.pitch());
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        out("(sound) " + sound + " " + volume + " " + pitch);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        out("(sound) " + sound + " " + volume + " " + pitch);
    }

    @Override
    public void setCustomChatCompletions(Collection<String> completions) {
        chatCompletions = List.copyOf(completions);
        List<String> first = chatCompletions.subList(0, Math.min(5, chatCompletions.size()));
        out("(chat completions) " + chatCompletions.size() + ": " + String.join(", ", first)
                + (chatCompletions.size() > first.size() ? ", ..." : ""));
    }

    public List<String> getCustomChatCompletions() {
        return chatCompletions;
    }

    // --- resource packs ---------------------------------------------------------------------
    private void offer(UUID id, String url, String sha1, Component prompt, boolean force) {
        String p = prompt == null ? null : Text.oneLine(Text.plain(prompt));
        lastPackOffer = new PackOffer(id, url, sha1, p, force);
        out("(resource pack) url=" + url + " sha1=" + sha1 + " force=" + force + " prompt=" + p);
    }

    private static String hex(byte[] hash) {
        return hash == null ? null : HexFormat.of().formatHex(hash);
    }

    @Override
    public void setResourcePack(String url) {
        offer(null, url, null, null, false);
    }

    @Override
    public void setResourcePack(String url, byte[] hash, Component prompt, boolean force) {
        offer(null, url, hex(hash), prompt, force);
    }

    @Override
    public void setResourcePack(UUID id, String url, byte[] hash, Component prompt, boolean force) {
        offer(id, url, hex(hash), prompt, force);
    }

    @Override
    public void setResourcePack(String url, String hash, boolean required, Component resourcePackPrompt) {
        offer(null, url, hash == null || hash.isEmpty() ? null : hash.toLowerCase(Locale.ROOT), resourcePackPrompt, required);
    }

    /** Paper's Player.removeResourcePacks() (the plug-in finds it by reflection). */
    public void removeResourcePacks() {
        out("(resource pack) removed all packs");
    }

    @Override
    public void clearResourcePacks() {
        removeResourcePacks();
    }

    // --- entities ---------------------------------------------------------------------------
    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        synchronized (hidden) {
            hidden.add(entity);
        }
        out("(entity hidden) " + describe(entity));
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        synchronized (hidden) {
            hidden.remove(entity);
        }
        out("(entity shown) " + describe(entity));
    }

    /** Whether hideEntity was called for this entity (and not undone by showEntity). */
    public boolean hides(Entity entity) {
        synchronized (hidden) {
            return hidden.contains(entity);
        }
    }

    private static String describe(Entity entity) {
        return entity instanceof StandInEntity e ? e.describeEntity() : String.valueOf(entity);
    }

    // --- inventories ------------------------------------------------------------------------
    @Override
    public StandInInventory.Player getInventory() {
        return inventory;
    }

    @Override
    public EntityEquipment getEquipment() {
        return item -> inventory.setItem(39, item);
    }

    /**
     * The flag is ignored here, while Bukkit stores it and getCanPickupItems reflects it.
     */
    @Override
    public void setCanPickupItems(boolean pickup) {
    }

    /**
     * Ignored here; in Bukkit the flag decides whether other entities push this player.
     */
    @Override
    public void setCollidable(boolean collidable) {
    }

    /** The menu the player has open, or null. */
    public StandInInventory getOpenMenu() {
        return openMenu;
    }

    @Override
    public InventoryView openInventory(Inventory inv) {
        StandInInventory menu = (StandInInventory) inv;
        // No InventoryCloseEvent or InventoryOpenEvent is fired here, unlike Bukkit, so listeners
        // never see menus open or close.
        closeInventory();
        openMenu = menu;
        menu.addViewer(this);
        out("(menu opened) " + Text.plain(menu.title()) + " size=" + menu.getSize());
        return new InventoryView() {
        };
    }

    @Override
    public void closeInventory() {
        StandInInventory menu = openMenu;
        if (menu == null) return;
        openMenu = null;
        menu.removeViewer(this);
        out("(menu closed) " + Text.plain(menu.title()));
    }

    /** The items of the open menu, one line each (the console's "inv"). */
    public List<String> describeMenu() {
        List<String> lines = new ArrayList<>();
        StandInInventory menu = openMenu;
        if (menu == null) return lines;
        ItemStack[] contents = menu.getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) lines.add("slot " + i + " " + StandInServer.describeItem(contents[i]));
        }
        return lines;
    }
}
