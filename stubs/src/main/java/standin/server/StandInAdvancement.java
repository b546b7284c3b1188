// Stand-in for the Paper server's advancements (Advancement and Paper's AdvancementDisplay), for PlayerAdvancementDoneEvent.
package standin.server;

import io.papermc.paper.advancement.AdvancementDisplay;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;

public class StandInAdvancement implements Advancement {
    private final NamespacedKey key;
    private final Display display;

    /** key "story/mine_stone" or "minecraft:story/mine_stone"; the display is a TASK with this title. */
    public StandInAdvancement(String key, String title) {
        int colon = key.indexOf(':');
        this.key = colon < 0 ? new NamespacedKey("minecraft", key) : new NamespacedKey(key.substring(0, colon), key.substring(colon + 1));
        this.display = new Display(Component.text(title), Component.text("Advancement " + title), AdvancementDisplay.Frame.TASK);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public AdvancementDisplay getDisplay() {
        return display;
    }

    /** Paper's advancement display: title, description, frame. */
    public record Display(Component title, Component description, AdvancementDisplay.Frame frame) implements AdvancementDisplay {
    }
}
