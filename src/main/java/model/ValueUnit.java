package model;

public enum ValueUnit {
    PERCENT,
    PIXELS
}
