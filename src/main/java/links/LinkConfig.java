package links;

public class LinkConfig {
}
