// Stand-in for the Cumulus API (org.geysermc.cumulus.form.Form), for building and running the plug-in here.
package org.geysermc.cumulus.form;

public interface Form {
}
