package text;

public class VariantSet {
}
