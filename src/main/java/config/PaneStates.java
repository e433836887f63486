/*
 * Pane state per layout mode, made lazily: the first getPaneState call for a mode creates and
 * stores one, and later calls return that same instance.
 */
package config;

import layout.LayoutMode;

import java.util.EnumMap;
import java.util.Map;

public class PaneStates {
    private final Map<LayoutMode, PaneState> states = new EnumMap<>(LayoutMode.class);

    public PaneState getPaneState(LayoutMode layout) {
        PaneState state = states.get(layout);
        if (state == null) {
            state = new PaneState(layout);
            states.put(layout, state);
        }
        return state;
    }
}
