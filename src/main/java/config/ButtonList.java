/*
 * A list of button rows; addGroup appends an empty row and returns it for filling.
 */
package config;

import java.util.ArrayList;

public class ButtonList extends ArrayList<ButtonGroup> {

    public ButtonGroup addGroup() {
        ButtonGroup group = new ButtonGroup();
        add(group);
        return group;
    }
}
