package services;

import app.reading.Book;
import app.reading.Chapter;
import playback.AudioCommand;

/**
 * Plays one audio file at a time for the pages, and keeps the quiz results and unlocks.
 */
public class AudioService {
    /**
     * At most one command is held. Null when nothing is playing.
     */
    private AudioCommand current;

    public void play(String path, AudioCommand.Completion completion) {
        // Cancels any earlier file before starting this one, so only one plays at a time.
        stop();
        current = new AudioCommand(path, completion);
        current.start();
    }

    private void stop() {
        if (current != null) {
            current.cancel();
            current = null;
        }
    }

    /**
     * Quiz audio still playing is stopped, so that its completion does not act on a new quiz page.
     */
    public void resetQuiz() {
        stop();
    }

    public void saveQuizResult(Book book, Chapter chapter, int score) {
        // Stored per chapter under "quiz-score". A later result overwrites the earlier one.
        chapter.getPreferences().setInt("quiz-score", score);
    }

    public void unlockQuiz(Book book, Chapter chapter) {
        // Marks the chapter's condition as satisfied, so its evaluate() returns true.
        chapter.getCondition().setSatisfied(true);
    }
}
