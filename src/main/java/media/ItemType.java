package media;

public enum ItemType {
    VIDEO
}
