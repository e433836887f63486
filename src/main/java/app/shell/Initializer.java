/*
 * Abstract hook whose subclasses perform setup work given a Context.
 */
package app.shell;

import android.content.Context;

public abstract class Initializer {
    public abstract void initialize(Context context);
}
