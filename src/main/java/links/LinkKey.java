package links;

public enum LinkKey {
    BRANCH_LINK_DOMAIN
}
