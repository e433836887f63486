package notes;

public enum NoteType {
    STUDY_NOTES
}
