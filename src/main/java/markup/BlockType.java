package markup;

public enum BlockType {
    PARAGRAPH,
    POETRY,
    LIST
}
