// Stand-in for the Paper API (org.bukkit.inventory.meta.BookMeta), for building and running the plug-in here.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {
    List<String> getPages();

    void setPages(List<String> pages);

    @Override
    BookMeta clone();
}
