// Stand-in for the Cumulus API (org.geysermc.cumulus.form.SimpleForm), for building and running the plug-in here.
package org.geysermc.cumulus.form;

import java.util.function.Consumer;
import org.geysermc.cumulus.form.impl.SimpleFormImpl;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

/**
 * Cumulus's builder also has button(text) and more; this one declares only these methods.
 */
public interface SimpleForm extends Form {
    static Builder builder() {
        return new SimpleFormImpl.BuilderImpl();
    }

    interface Builder {
        Builder title(String title);

        Builder content(String content);

        Builder button(String text, FormImage.Type type, String data);

        Builder validResultHandler(Consumer<SimpleFormResponse> handler);

        SimpleForm build();
    }
}
