package markup;

import java.util.AbstractCollection;
import java.util.EnumSet;

/**
 * The style of a text marker (e.g. "p", "q1"), with the kinds of block it starts.
 */
public class MarkupType {
    private final EnumSet<BlockType> blockTypes = EnumSet.noneOf(BlockType.class);

    public void addBlockType(BlockType type) {
        blockTypes.add(type);
    }

    /**
     * Empty for a null type, such as a marker with no style.
     */
    public static AbstractCollection getBlockTypes(MarkupType type) {
        return type != null ? EnumSet.copyOf(type.blockTypes) : EnumSet.noneOf(BlockType.class);
    }
}
