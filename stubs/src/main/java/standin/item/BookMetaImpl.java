// Stand-in implementation of the Paper API's BookMeta (org.bukkit.inventory.meta.BookMeta), for building and running the plug-in here.
package standin.item;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.meta.BookMeta;

public class BookMetaImpl extends ItemMetaImpl implements BookMeta {
    private List<String> pages = new ArrayList<>();

    public BookMetaImpl() {
    }

    @Override
    public List<String> getPages() {
        return new ArrayList<>(pages);
    }

    @Override
    public void setPages(List<String> pages) {
        this.pages = pages == null ? new ArrayList<>() : new ArrayList<>(pages);
    }

    @Override
    public BookMetaImpl clone() {
        BookMetaImpl copy = (BookMetaImpl) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public String toString() {
        return super.toString() + "{pages=" + pages + "}";
    }
}
