package config;

/**
 * A tab above a pane; its id is the book collection it shows, or the assistant's tab id.
 */
public class Tab {
    private final String id;
    /**
     * A new tab is OTHER until a role is set.
     */
    private TabRole role = TabRole.OTHER;

    public Tab(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public TabRole getRole() {
        return role;
    }

    public void setRole(TabRole role) {
        this.role = role;
    }
}
