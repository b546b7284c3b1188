// Stand-in for the Cumulus API (org.geysermc.cumulus.form.impl.SimpleFormImpl), for building and running the plug-in here.
package org.geysermc.cumulus.form.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

/**
 * Keeps the form in memory; it is answered only through answer(int), which calls the valid-result
 * handler directly.
 */
public final class SimpleFormImpl implements SimpleForm {
    private final String title;
    private final String content;
    private final List<String> buttons;
    private final Consumer<SimpleFormResponse> handler;

    private SimpleFormImpl(String title, String content, List<String> buttons, Consumer<SimpleFormResponse> handler) {
        this.title = title;
        this.content = content;
        this.buttons = List.copyOf(buttons);
        this.handler = handler;
    }

    public String title() {
        return title;
    }

    public String content() {
        return content;
    }

    public List<String> buttons() {
        return buttons;
    }

    /** Answers the form as if the player clicked the button with this index. */
    public void answer(int buttonId) {
        if (buttonId < 0 || buttonId >= buttons.size()) {
            throw new IllegalArgumentException("No button " + buttonId + " (form has " + buttons.size() + ")");
        }
        if (handler != null) {
            handler.accept(() -> buttonId);
        }
    }

    public static final class BuilderImpl implements SimpleForm.Builder {
        private String title = "";
        private String content = "";
        private final List<String> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> handler;

        @Override
        public BuilderImpl title(String title) {
            this.title = title;
            return this;
        }

        @Override
        public BuilderImpl content(String content) {
            this.content = content;
            return this;
        }

        @Override
        public BuilderImpl button(String text, FormImage.Type type, String data) {
            // Keeps only the text; the image type and data are dropped, unlike Cumulus, which
            // stores them as the button's image.
            buttons.add(text);
            return this;
        }

        @Override
        public BuilderImpl validResultHandler(Consumer<SimpleFormResponse> handler) {
            this.handler = handler;
            return this;
        }

        @Override
        public SimpleFormImpl build() {
            return new SimpleFormImpl(title, content, buttons, handler);
        }
    }
}
