// Stand-in for the Paper server's world (World) and the entities the plug-in spawns (ArmorStand, TextDisplay).
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;

public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final List<StandInEntity> entities = new ArrayList<>();

    public StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The entities spawned and not removed. */
    public List<StandInEntity> getEntities() {
        synchronized (entities) {
            entities.removeIf(e -> !e.isValid());
            return new ArrayList<>(entities);
        }
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        return spawn(location, clazz, null);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        StandInEntity e;
        // Only TextDisplay and ArmorStand can be made here: a requested class matches when it is a
        // supertype of one of the two implementations, so Entity.class or Display.class yields a
        // TextDisplay, and any other type throws IllegalArgumentException, unlike Paper, which
        // spawns any spawnable entity type.
        if (clazz.isAssignableFrom(TextDisplayImpl.class)) e = new TextDisplayImpl(server, location);
        else if (clazz.isAssignableFrom(ArmorStandImpl.class)) e = new ArmorStandImpl(server, location);
        else throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        T entity = clazz.cast(e);
        if (function != null) function.accept(entity);
        synchronized (entities) {
            entities.add(e);
        }
        // Each spawn also prints a line with the entity's number, its text or helmet and its
        // coordinates, which Paper does not do.
        server.print("world", "(entity) spawned " + e.describeEntity() + spawnDetails(e) + " at " + StandInEntity.xyz(location));
        return entity;
    }

    private static String spawnDetails(StandInEntity e) {
        if (e instanceof TextDisplayImpl t) return " text=\"" + Text.oneLine(Text.plain(t.text)) + "\"";
        if (e instanceof ArmorStandImpl a) return " helmet=" + (a.helmet == null ? "none" : StandInServer.describeItem(a.helmet));
        return "";
    }

    /** A TextDisplay; every setter is stored. */
    public static class TextDisplayImpl extends StandInEntity implements TextDisplay {
        public volatile Component text = Component.empty();
        public volatile Color backgroundColor;
        public volatile boolean shadowed, seeThrough;
        public volatile Display.Billboard billboard;
        public volatile Transformation transformation;
        public volatile float viewRange = 1f;
        public volatile int interpolationDelay, interpolationDuration;

        TextDisplayImpl(StandInServer server, Location location) {
            super(server, UUID.randomUUID(), location);
        }

        @Override
        public String describeEntity() {
            return "TextDisplay #" + entityId;
        }

        public Component text() {
            return text;
        }

        @Override
        public void text(Component text) {
            this.text = text == null ? Component.empty() : text;
        }

        @Override
        public void setBackgroundColor(Color color) {
            backgroundColor = color;
        }

        @Override
        public void setShadowed(boolean shadow) {
            shadowed = shadow;
        }

        @Override
        public void setSeeThrough(boolean seeThrough) {
            this.seeThrough = seeThrough;
        }

        @Override
        public void setBillboard(Display.Billboard billboard) {
            this.billboard = billboard;
        }

        @Override
        public void setTransformation(Transformation transformation) {
            this.transformation = transformation;
        }

        @Override
        public void setViewRange(float range) {
            viewRange = range;
        }

        @Override
        public void setInterpolationDelay(int ticks) {
            interpolationDelay = ticks;
        }

        @Override
        public void setInterpolationDuration(int duration) {
            interpolationDuration = duration;
        }
    }

    /** An ArmorStand; every setter is stored, and its equipment's helmet is printed when set. */
    public static class ArmorStandImpl extends StandInEntity implements ArmorStand {
        public volatile boolean visible = true, marker, small, basePlate = true, arms, canPickupItems, collidable = true;
        public volatile ItemStack helmet;
        private final EntityEquipment equipment = new EntityEquipment() {
            @Override
            public void setHelmet(ItemStack item) {
                helmet = item;
                server.print("world", "(entity) " + describeEntity() + " helmet=" + (item == null ? "none" : StandInServer.describeItem(item)));
            }
        };

        ArmorStandImpl(StandInServer server, Location location) {
            super(server, UUID.randomUUID(), location);
        }

        @Override
        public String describeEntity() {
            return "ArmorStand #" + entityId;
        }

        @Override
        public EntityEquipment getEquipment() {
            return equipment;
        }

        @Override
        public void setCanPickupItems(boolean pickup) {
            canPickupItems = pickup;
        }

        @Override
        public void setCollidable(boolean collidable) {
            this.collidable = collidable;
        }

        @Override
        public void setArms(boolean arms) {
            this.arms = arms;
        }

        @Override
        public void setBasePlate(boolean basePlate) {
            this.basePlate = basePlate;
        }

        @Override
        public void setMarker(boolean marker) {
            this.marker = marker;
        }

        @Override
        public void setSmall(boolean small) {
            this.small = small;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }
}
