package unnamed;

/**
 * What the toolbar's search view reports to the screen that set it up.
 */
public interface SearchListener {
    void onSearchSubmit(String searchKey);

    void onSearchOpen();

    void onSearchChange(String searchKey);

    void onSearchClose();
}
