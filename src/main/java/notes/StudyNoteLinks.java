package notes;

import java.util.ArrayList;
import java.util.List;

/**
 * The study notes a book shows, looked up by chapter.
 */
public class StudyNoteLinks {
    private final List<Note> notes = new ArrayList<>();

    public void setNotes(List notes) {
        this.notes.clear();
        this.notes.addAll(notes);
    }

    public List<Note> getNotes(String chapterId) {
        List<Note> result = new ArrayList<>();
        for (Note note : notes) {
            if (note.getChapterId().equals(chapterId)) {
                result.add(note);
            }
        }
        return result;
    }

    public void clear() {
        notes.clear();
    }
}
