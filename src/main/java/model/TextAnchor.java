package model;

public enum TextAnchor {
    NONE,
    CENTER,
    BOTTOM
}
