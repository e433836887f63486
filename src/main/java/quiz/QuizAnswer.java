/*
 * One answer choice of a quiz question: its text, whether it is right, an optional audio file, and
 * an explanation and feedback audio that only code in the quiz package can read, through
 * QuizQuestion.
 */
package quiz;

import util.StringUtils;

public class QuizAnswer {
    private final String text;
    private final boolean correct;
    private final String audioFile;
    private final String explanation;
    private final String feedbackAudio;

    public QuizAnswer(String text, boolean correct, String audioFile, String explanation, String feedbackAudio) {
        this.text = text;
        this.correct = correct;
        this.audioFile = audioFile;
        this.explanation = explanation;
        this.feedbackAudio = feedbackAudio;
    }

    public String getText() {
        return text;
    }

    public boolean isCorrect() {
        return correct;
    }

    /**
     * True only for a non-empty file name; QuizQuestion.hasAudio asks each answer in turn.
     */
    public boolean hasAudio() {
        return StringUtils.isNotEmpty(audioFile);
    }

    public String getAudioFile() {
        return audioFile;
    }

    String getExplanation() {
        return explanation;
    }

    String getFeedbackAudio() {
        return feedbackAudio;
    }
}
