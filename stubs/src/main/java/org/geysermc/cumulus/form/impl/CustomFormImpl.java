// Stand-in for the Cumulus API (org.geysermc.cumulus.form.impl.CustomFormImpl), for building and running the plug-in here.
package org.geysermc.cumulus.form.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.response.CustomFormResponse;

public final class CustomFormImpl implements CustomForm {
    private final String title;
    private final List<String> inputs;
    private final List<String> placeholders;
    private final Consumer<CustomFormResponse> handler;

    private CustomFormImpl(String title, List<String> inputs, List<String> placeholders, Consumer<CustomFormResponse> handler) {
        this.title = title;
        this.inputs = List.copyOf(inputs);
        this.placeholders = List.copyOf(placeholders);
        this.handler = handler;
    }

    public String title() {
        return title;
    }

    /** The labels of the input fields, in order. */
    public List<String> inputs() {
        return inputs;
    }

    /** The placeholders of the input fields, in the same order as {@link #inputs()}. */
    public List<String> placeholders() {
        return placeholders;
    }

    /** Answers the form with one text per input field (missing ones are empty). */
    public void answer(List<String> answers) {
        List<String> values = new ArrayList<>(answers);
        if (handler != null) {
            handler.accept(index -> index >= 0 && index < values.size() ? values.get(index) : "");
        }
    }

    public static final class BuilderImpl implements CustomForm.Builder {
        private String title = "";
        private final List<String> inputs = new ArrayList<>();
        private final List<String> placeholders = new ArrayList<>();
        private Consumer<CustomFormResponse> handler;

        @Override
        public BuilderImpl title(String title) {
            this.title = title;
            return this;
        }

        @Override
        public BuilderImpl input(String text, String placeholder) {
            inputs.add(text);
            placeholders.add(placeholder == null ? "" : placeholder);
            return this;
        }

        @Override
        public BuilderImpl validResultHandler(Consumer<CustomFormResponse> handler) {
            this.handler = handler;
            return this;
        }

        @Override
        public CustomFormImpl build() {
            return new CustomFormImpl(title, inputs, placeholders, handler);
        }
    }
}
