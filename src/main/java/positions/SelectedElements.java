package positions;

import java.util.ArrayList;

/**
 * The selected elements of a page, in the order they were selected; each id at most once.
 */
public class SelectedElements extends ArrayList<SelectedElement> {

    public void addId(String id) {
        // Adding an id already present keeps its first place. Only addId keeps ids unique, because
        // inherited add does not check.
        if (indexOfId(id) < 0) {
            add(new SelectedElement(id));
        }
    }

    public void removeId(String id) {
        int index = indexOfId(id);
        if (index >= 0) {
            remove(index);
        }
    }

    public boolean containsId(String id) {
        return indexOfId(id) >= 0;
    }

    /**
     * Linear scan that matches ids by equals.
     */
    private int indexOfId(String id) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
