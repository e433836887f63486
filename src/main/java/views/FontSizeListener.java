/*
 * Lets an owner hear that the text's font size changed.
 */
package views;

public interface FontSizeListener {

    void onFontSizeChanged();
}
