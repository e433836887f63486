package audio.download;

import playback.AudioCommand;

/**
 * Plays an audio file named by a page (quiz questions and answers, "A-" links); the completion,
 * if any, is told when it ends.
 */
public interface AudioEventListener {
    /**
     * Implementations must accept a null completion.
     */
    void playAudioFile(String file, AudioCommand.Completion completion);
}
