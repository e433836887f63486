/*
 * Holds a question's text, optional audio and fallback explanation, with its answers kept in the
 * order added; those positions are the indices QuizHtmlBuilder writes into the Q-ANSWER-<i> links.
 * The answered and correct flags are set by callers, and Quiz.getScore counts the correct flag
 * only for questions it has recorded.
 */
package quiz;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A question with its answers, and once answered, whether the answer was right.
 */
public class QuizQuestion {
    private final String text;
    private final String audioFile;
    private final String explanation;
    private final List<QuizAnswer> answers = new ArrayList<>();
    private boolean answered;
    private boolean correct;

    public QuizQuestion(String text, String audioFile, String explanation) {
        this.text = text;
        this.audioFile = audioFile;
        this.explanation = explanation;
    }

    public String getText() {
        return text;
    }

    public List getAnswers() {
        return answers;
    }

    public void addAnswer(QuizAnswer answer) {
        answers.add(answer);
    }

    /**
     * -1 when no answer is right.
     */
    public int getCorrectAnswerIndex() {
        // The first right answer wins, so with several marked right only the earliest index is
        // returned.
        for (int i = 0; i < answers.size(); i++) {
            if (answers.get(i).isCorrect()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The answer's own explanation, else the question's.
     */
    public String getExplanation(QuizAnswer answer) {
        // An empty answer explanation falls back: answer "" with question explanation "See verse
        // 3" gives "See verse 3".
        return StringUtils.isNotEmpty(answer.getExplanation()) ? answer.getExplanation() : explanation;
    }

    public String getFeedbackAudio(QuizAnswer answer) {
        return answer.getFeedbackAudio();
    }

    public boolean hasQuestionAudio() {
        return StringUtils.isNotEmpty(audioFile);
    }

    /**
     * True when the question or any of its answers can be heard.
     */
    public boolean hasAudio() {
        if (hasQuestionAudio()) {
            return true;
        }
        // Reached only when the question itself has no audio; stops at the first answer that has
        // some.
        for (QuizAnswer answer : answers) {
            if (answer.hasAudio()) {
                return true;
            }
        }
        return false;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }
}
