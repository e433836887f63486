/*
 * Has one constant, which FontFace.setType can record on a face.
 */
package text;

public enum ElementType {
    INTERFACE
}
