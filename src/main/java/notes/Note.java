package notes;

/**
 * A note on a chapter (by chapter id, e.g. "MAT").
 */
public class Note {
    private final NoteType type;
    private final String chapterId;
    private final String text;

    public Note(NoteType type, String chapterId, String text) {
        this.type = type;
        this.chapterId = chapterId;
        this.text = text;
    }

    public NoteType getType() {
        return type;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getText() {
        return text;
    }
}
