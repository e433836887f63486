package fonts;

public class VariantSet {
}
