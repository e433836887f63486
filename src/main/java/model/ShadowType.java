package model;

public enum ShadowType {
    NONE,
    SHADOW,
    GLOW
}
