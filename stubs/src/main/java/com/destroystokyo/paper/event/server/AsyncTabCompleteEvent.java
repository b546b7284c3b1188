// Stand-in for the Paper API (com.destroystokyo.paper.event.server.AsyncTabCompleteEvent), for building and running the plug-in here.
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class AsyncTabCompleteEvent extends Event implements Cancellable {
    private final CommandSender sender;
    private final String buffer;
    private final boolean isCommand;
    private List<Completion> completions = new ArrayList<>();
    private boolean handled;
    private boolean cancelled;

    public AsyncTabCompleteEvent(CommandSender sender, String buffer, boolean isCommand) {
        super(true);
        this.sender = sender;
        this.buffer = buffer;
        this.isCommand = isCommand;
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getBuffer() {
        return buffer;
    }

    public boolean isCommand() {
        return isCommand;
    }

    public List<String> getCompletions() {
        List<String> out = new ArrayList<>();
        for (Completion completion : completions) {
            out.add(completion.suggestion());
        }
        return out;
    }

    public void setCompletions(List<String> completions) {
        List<Completion> rebuilt = new ArrayList<>();
        for (String suggestion : completions) {
            rebuilt.add(Completion.completion(suggestion, null));
        }
        this.completions = rebuilt;
    }

    public List<Completion> completions() {
        return new ArrayList<>(completions);
    }

    /**
     * A null list fails here with NullPointerException from the copy, while Paper checks the
     * argument first and throws IllegalArgumentException.
     */
    public void completions(List<Completion> newCompletions) {
        this.completions = new ArrayList<>(newCompletions);
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public interface Completion {
        String suggestion();

        Component tooltip();

        static Completion completion(String suggestion, Component tooltip) {
            return new CompletionImpl(suggestion, tooltip);
        }
    }

    private record CompletionImpl(String suggestion, Component tooltip) implements Completion {
    }
}
