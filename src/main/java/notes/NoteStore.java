package notes;

import java.util.ArrayList;
import java.util.List;

public class NoteStore {
    private final List<Note> notes = new ArrayList<>();

    public void add(Note note) {
        notes.add(note);
    }

    public List getNotes(NoteType type) {
        List<Note> result = new ArrayList<>();
        for (Note note : notes) {
            if (note.getType() == type) {
                result.add(note);
            }
        }
        return result;
    }

    public boolean isEmpty() {
        return notes.isEmpty();
    }

    public void clear() {
        notes.clear();
    }
}
