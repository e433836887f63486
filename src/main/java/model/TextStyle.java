package model;

import android.graphics.Paint;

/**
 * A text box drawn on an image of width x height pixels. The x position, box width and a
 * percent font size are percents of the width; a percent y position is a percent of the height.
 */
public class TextStyle {
    private final int width;
    private final int height;
    private String textColor = "#FFFFFF";
    private String backgroundColor;
    private int opacity = 100;
    private boolean bold;
    private boolean italic;
    private float letterSpacing;
    private ShadowType shadowType = ShadowType.NONE;
    private float shadowScale;
    private float x = 5;
    private float boxWidth = 90;
    private Paint.Align alignment = Paint.Align.CENTER;
    private int lineSpacingPercent = 20;
    private boolean ellipsis;
    private int maxLines;
    private boolean subtitle;
    private float subtitleScale = 50;
    private boolean subtitleBold;
    private boolean subtitleItalic;
    private boolean autoSize;
    private TextAnchor anchor = TextAnchor.NONE;
    private ValueUnit sizeUnit = ValueUnit.PERCENT;
    private float sizeValue = 8;
    private ValueUnit positionUnit = ValueUnit.PERCENT;
    private float positionValue = 5;

    public TextStyle(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int toPixels(float percentOfWidth) {
        return Math.round(percentOfWidth * width / 100);
    }

    public float toPercent(int pixelsOfHeight) {
        return pixelsOfHeight * 100.0f / height;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public int getOpacity() {
        return opacity;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setFontStyle(boolean bold, boolean italic) {
        this.bold = bold;
        this.italic = italic;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public ShadowType getShadowType() {
        return shadowType;
    }

    public float getShadowScale() {
        return shadowScale;
    }

    public void setShadow(ShadowType shadowType, float shadowScale) {
        this.shadowType = shadowType;
        this.shadowScale = shadowScale;
    }

    public boolean hasBackground() {
        return backgroundColor != null;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public float getX() {
        return x;
    }

    public float getBoxWidth() {
        return boxWidth;
    }

    public Paint.Align getAlignment() {
        return alignment;
    }

    public void setBox(float x, float boxWidth, Paint.Align alignment) {
        this.x = x;
        this.boxWidth = boxWidth;
        this.alignment = alignment;
    }

    public int getLineSpacing(int glyphHeight) {
        return glyphHeight * lineSpacingPercent / 100;
    }

    public boolean hasEllipsis() {
        return ellipsis;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public void setEllipsis(int maxLines) {
        this.ellipsis = true;
        this.maxLines = maxLines;
    }

    public boolean hasSubtitle() {
        return subtitle;
    }

    public float getSubtitleScale() {
        return subtitleScale;
    }

    public boolean isSubtitleBold() {
        return subtitleBold;
    }

    public boolean isSubtitleItalic() {
        return subtitleItalic;
    }

    public void setSubtitle(float scale, boolean bold, boolean italic) {
        this.subtitle = true;
        this.subtitleScale = scale;
        this.subtitleBold = bold;
        this.subtitleItalic = italic;
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public TextAnchor getAnchor() {
        return anchor;
    }

    public void setAnchor(TextAnchor anchor) {
        this.anchor = anchor;
    }

    public ValueUnit getSizeUnit() {
        return sizeUnit;
    }

    public float getSizeValue() {
        return sizeValue;
    }

    public void setSize(ValueUnit unit, float value) {
        this.sizeUnit = unit;
        this.sizeValue = value;
    }

    public float getFontSize() {
        return sizeUnit == ValueUnit.PERCENT ? sizeValue * width / 100 : sizeValue;
    }

    public ValueUnit getPositionUnit() {
        return positionUnit;
    }

    public void setPosition(ValueUnit unit, float value) {
        this.positionUnit = unit;
        this.positionValue = value;
    }

    public int getY() {
        return positionUnit == ValueUnit.PERCENT ? Math.round(positionValue * height / 100) : (int) positionValue;
    }
}
