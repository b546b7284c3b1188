// Stand-in server helper: renders Adventure components and legacy strings as the plain text the stand-in server prints.
package standin.server;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Text {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private Text() {
    }

    /** The plain text of a component (null gives ""). */
    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** The plain text of a legacy (§) string. */
    public static String plain(String legacy) {
        return legacy == null ? "" : plain(LEGACY.deserialize(legacy));
    }

    /** A legacy (§) string as a component. */
    public static Component fromLegacy(String legacy) {
        return LEGACY.deserialize(legacy == null ? "" : legacy);
    }

    /** Plain text followed by the click and hover events found anywhere in the tree. */
    public static String describe(Component component) {
        if (component == null) return "";
        Set<String> marks = new LinkedHashSet<>();
        collect(component, marks);
        StringBuilder sb = new StringBuilder(plain(component));
        for (String mark : marks) sb.append(' ').append(mark);
        return sb.toString();
    }

    private static void collect(Component c, Set<String> marks) {
        ClickEvent click = c.clickEvent();
        if (click != null) {
            ClickEvent.Payload payload = click.payload();
            String value = payload instanceof ClickEvent.Payload.Text t ? t.value()
                    : payload instanceof ClickEvent.Payload.Int i ? String.valueOf(i.integer()) : String.valueOf(payload);
            marks.add("{click:" + click.action().name().toLowerCase(Locale.ROOT) + " " + value + "}");
        }
        HoverEvent<?> hover = c.hoverEvent();
        if (hover != null && hover.value() instanceof Component hoverText) {
            marks.add("{hover:" + oneLine(plain(hoverText)) + "}");
        }
        for (Component child : c.children()) collect(child, marks);
    }

    /** Text with its line breaks replaced by " | ". */
    public static String oneLine(String text) {
        return text.replace("\r", "").replace("\n", " | ");
    }
}
