// Stand-in for the floodgate and Geyser-Spigot plug-ins (Bedrock players, forms printed and answered from the console, emotes), for running the plug-in's hooks here.
package standin.hosts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.impl.CustomFormImpl;
import org.geysermc.cumulus.form.impl.SimpleFormImpl;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.InstanceHolder;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.GeyserApiHolder;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.EventBus;
import org.geysermc.geyser.api.event.EventRegistrar;
import org.geysermc.geyser.api.event.bedrock.ClientEmoteEvent;
import standin.console.Console;
import standin.server.StandInPlayer;
import standin.server.StandInServer;
import standin.server.Text;

public final class BedrockHosts {
    private BedrockHosts() {
    }

    /** The state shared by floodgate and Geyser on one server: open forms per player, emote subscribers. */
    public static final class Bedrock implements FloodgateApi, GeyserApi, EventBus<EventRegistrar> {
        private static Bedrock current;

        final StandInServer server;
        private final Map<UUID, Form> forms = new ConcurrentHashMap<>();
        private final List<Subscriber<?>> subscribers = new ArrayList<>();

        private record Subscriber<T>(Object owner, Class<T> type, Consumer<T> consumer) {
        }

        private Bedrock(StandInServer server) {
            this.server = server;
        }

        /** The one Bedrock state of this server (a new one for another server). */
        public static synchronized Bedrock of(StandInServer server) {
            if (current == null || current.server != server) current = new Bedrock(server);
            return current;
        }

        /** The online player with that UUID when they joined as Bedrock ("join <name> bedrock"), else null. */
        StandInPlayer bedrockPlayer(UUID uuid) {
            StandInPlayer p = uuid == null ? null : server.getPlayer(uuid);
            return p != null && p.isOnline() && p.isBedrock() ? p : null;
        }

        /** The form last sent to that player and not yet answered, or null. */
        public Form openForm(UUID uuid) {
            return forms.get(uuid);
        }

        // --- FloodgateApi and GeyserApi ---
        @Override
        public boolean isFloodgatePlayer(UUID uuid) {
            return bedrockPlayer(uuid) != null;
        }

        @Override
        public boolean isBedrockPlayer(UUID uuid) {
            return bedrockPlayer(uuid) != null;
        }

        @Override
        public FloodgatePlayer getPlayer(UUID uuid) {
            StandInPlayer p = bedrockPlayer(uuid);
            return p == null ? null : new Connection(this, p.getUniqueId(), p.getName());
        }

        @Override
        public GeyserConnection connectionByUuid(UUID uuid) {
            StandInPlayer p = bedrockPlayer(uuid);
            return p == null ? null : new Connection(this, p.getUniqueId(), p.getName());
        }

        @Override
        public boolean sendForm(UUID uuid, Form form) {
            StandInPlayer p = bedrockPlayer(uuid);
            if (p == null || form == null) return false;
            // Only one open form is held per player in this stub, so a second sendForm before an
            // answer replaces the first, and the first form's response handlers then never run.
            // Geyser instead keeps each sent form under its own form id.
            forms.put(p.getUniqueId(), form);
            print(p.getName(), form);
            return true;
        }

        @Override
        public EventBus<EventRegistrar> eventBus() {
            return this;
        }

        // --- EventBus ---
        @Override
        public <T> void subscribe(EventRegistrar owner, Class<T> eventClass, Consumer<T> consumer) {
            synchronized (subscribers) {
                subscribers.add(new Subscriber<>(owner, eventClass, consumer));
            }
        }

        /** Fires an event to the subscribers of its class (errors are logged, the others still run). */
        public void fire(Object event) {
            List<Subscriber<?>> snapshot;
            synchronized (subscribers) {
                snapshot = new ArrayList<>(subscribers);
            }
            for (Subscriber<?> s : snapshot) deliver(s, event);
        }

        private static <T> void deliver(Subscriber<T> s, Object event) {
            if (!s.type().isInstance(event)) return;
            try {
                s.consumer().accept(s.type().cast(event));
            } catch (Throwable t) {
                Bedrock b = current;
                if (b != null) b.server.logError("Geyser: could not pass " + event.getClass().getSimpleName() + " to " + s.owner(), t);
            }
        }

        // --- printing and answering ---
        private void print(String who, Form form) {
            if (form instanceof SimpleFormImpl f) {
                server.print(who, "(form) " + Text.plain(f.title()));
                if (f.content() != null && !f.content().isEmpty()) server.print(who, Text.plain(f.content()));
                List<String> buttons = f.buttons();
                for (int i = 0; i < buttons.size(); i++) server.print(who, "[" + i + "] " + Text.oneLine(Text.plain(buttons.get(i))));
            } else if (form instanceof CustomFormImpl f) {
                server.print(who, "(form) " + Text.plain(f.title()));
                List<String> inputs = f.inputs();
                for (int i = 0; i < inputs.size(); i++) {
                    String ph = f.placeholders().get(i);
                    server.print(who, "[" + i + "] " + Text.oneLine(Text.plain(inputs.get(i)))
                            + (ph == null || ph.isEmpty() ? "" : " (" + Text.oneLine(Text.plain(ph)) + ")"));
                }
            } else {
                server.print(who, "(form) " + form);
            }
        }

        /** Answers the player's open form: a button number (SimpleForm) or "|"-separated input texts (CustomForm). */
        public void answer(String name, String answer) {
            StandInPlayer p = server.player(name);
            Form form = forms.remove(p.getUniqueId());
            if (form == null) throw new IllegalStateException(p.getName() + " has no open form");
            try {
                if (form instanceof SimpleFormImpl f) {
                    f.answer(Integer.parseInt(answer.trim()));
                } else if (form instanceof CustomFormImpl f) {
                    f.answer(Arrays.asList(answer.split("\\|", -1)));
                } else {
                    throw new IllegalStateException("cannot answer " + form);
                }
            } catch (RuntimeException e) {
                forms.putIfAbsent(p.getUniqueId(), form);
                throw e;
            }
        }

        /** The player does an emote: ClientEmoteEvent with their connection, to the subscribers. */
        public void emote(String name, String emoteId) {
            StandInPlayer p = server.player(name);
            if (!p.isBedrock()) throw new IllegalStateException(p.getName() + " is not a Bedrock player");
            fire(new ClientEmoteEvent(new Connection(this, p.getUniqueId(), p.getName()), emoteId));
        }
    }

    /** A Bedrock player's handle: FloodgatePlayer and GeyserConnection. */
    record Connection(Bedrock bedrock, UUID playerUuid, String name) implements FloodgatePlayer, GeyserConnection {
        @Override
        public boolean sendForm(Form form) {
            return bedrock.sendForm(playerUuid, form);
        }
    }

    /** The floodgate plug-in: sets the FloodgateApi. */
    public static class Floodgate extends HostPlugin {
        public Floodgate(StandInServer server) {
            super(server, "floodgate", "2.2.3");
        }

        @Override
        public void onEnable() {
            InstanceHolder.setApi(Bedrock.of(server));
        }

        @Override
        public void onDisable() {
            if (InstanceHolder.getApi() == Bedrock.of(server)) InstanceHolder.setApi(null);
        }
    }

    /** The Geyser-Spigot (or Geyser) plug-in: sets the GeyserApi. */
    public static class Geyser extends HostPlugin {
        public Geyser(StandInServer server, String name) {
            super(server, name, "2.4.0");
        }

        @Override
        public void onEnable() {
            GeyserApiHolder.set(Bedrock.of(server));
            new java.io.File(getDataFolder(), "packs").mkdirs(); // Geyser keeps its Bedrock resource packs in packs/
        }

        @Override
        public void onDisable() {
            if (GeyserApiHolder.get() == Bedrock.of(server)) GeyserApiHolder.set(null);
        }
    }

    /** form <name> <button number|text>, emote <name> [emote id]. */
    static void words() {
        Console.register("form", (c, rest) -> {
            String[] a = rest.stripLeading().split(" ", 2);
            if (a[0].isEmpty()) throw new IllegalArgumentException("form <name> <button number|text>");
            Bedrock.of(c.server).answer(a[0], a.length > 1 ? a[1] : "");
        });
        Console.register("emote", (c, rest) -> {
            String[] a = rest.trim().split("\\s+");
            if (a[0].isEmpty()) throw new IllegalArgumentException("emote <name> [emote id]");
            Bedrock.of(c.server).emote(a[0], a.length > 1 ? a[1] : "4c8ae710-df2e-47cd-814d-cc7bf21a3d67");
        });
    }
}
