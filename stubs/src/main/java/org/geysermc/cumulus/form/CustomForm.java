// Stand-in for the Cumulus API (org.geysermc.cumulus.form.CustomForm), for building and running the plug-in here.
package org.geysermc.cumulus.form;

import java.util.function.Consumer;
import org.geysermc.cumulus.form.impl.CustomFormImpl;
import org.geysermc.cumulus.response.CustomFormResponse;

public interface CustomForm extends Form {
    static Builder builder() {
        return new CustomFormImpl.BuilderImpl();
    }

    interface Builder {
        Builder title(String title);

        Builder input(String text, String placeholder);

        Builder validResultHandler(Consumer<CustomFormResponse> handler);

        CustomForm build();
    }
}
