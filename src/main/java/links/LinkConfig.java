package links;

/**
 * The app's shareable links: whether they are on, and the domains they use.
 */
public class LinkConfig {
    private boolean enabled;
    private final LinkDomains domains = new LinkDomains();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LinkDomains getDomains() {
        return domains;
    }
}
