package quiz;

import config.Preferences;
import rules.ConditionRule;
import rules.RuleType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A chapter's quiz: its questions (numbered from 1), its settings ("auto-advance",
 * "auto-advance-delay", "access-code"), the audio played for a right or wrong answer, and the rule
 * that locks it (the chapter's condition).
 */
public class Quiz {
    private final ConditionRule lock;
    private final Preferences settings = new Preferences();
    private final List<QuizQuestion> questions = new ArrayList<>();
    /**
     * A set, so a question answered twice counts once. Questions match by identity, since
     * QuizQuestion keeps Object's equals.
     */
    private final Set<QuizQuestion> recorded = new HashSet<>();
    private boolean singlePage;
    private String rightAudio;
    private String wrongAudio;

    public Quiz(ConditionRule lock) {
        this.lock = lock;
    }

    public RuleType getLockMode() {
        return lock.getType();
    }

    public Preferences getSettings() {
        return settings;
    }

    /**
     * The live list, raw-typed: callers cast its items, and changes through it change the quiz.
     */
    public List getQuestions() {
        return questions;
    }

    public void addQuestion(QuizQuestion question) {
        questions.add(question);
    }

    /**
     * Null when the number is out of range.
     */
    public QuizQuestion getQuestion(int number) {
        // Numbers start at 1, so question 1 is index 0; 0 or size + 1 gives null.
        return number >= 1 && number <= questions.size() ? questions.get(number - 1) : null;
    }

    public boolean isSinglePage() {
        return singlePage;
    }

    public void setSinglePage(boolean singlePage) {
        this.singlePage = singlePage;
    }

    public void setFeedbackAudio(String rightAudio, String wrongAudio) {
        this.rightAudio = rightAudio;
        this.wrongAudio = wrongAudio;
    }

    public String getFeedbackAudio(boolean correct) {
        return correct ? rightAudio : wrongAudio;
    }

    /**
     * Counts an answered question towards the score; false when it was already counted.
     */
    public boolean recordAnswer(QuizQuestion question) {
        return recorded.add(question);
    }

    /**
     * The number of right answers counted.
     */
    public int getScore() {
        // Reads each recorded question's current flag, so setCorrect after recording changes the
        // score.
        int score = 0;
        for (QuizQuestion question : recorded) {
            if (question.isCorrect()) {
                score++;
            }
        }
        return score;
    }

    public boolean isFinished() {
        // An empty quiz is never finished; otherwise it is finished once as many questions are
        // recorded as it has.
        return !questions.isEmpty() && recorded.size() == questions.size();
    }
}
