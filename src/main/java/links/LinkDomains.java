package links;

import java.util.ArrayList;

public class LinkDomains extends ArrayList<LinkDomain> {

    public LinkDomain find(LinkKey key) {
        for (LinkDomain domain : this) {
            if (domain.getKey() == key) {
                return domain;
            }
        }
        return null;
    }
}
