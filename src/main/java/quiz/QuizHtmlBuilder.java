package quiz;

import app.reading.Book;
import app.reading.Chapter;
import util.StringUtils;

import java.util.List;

/**
 * The pages of a chapter's quiz: one question, all questions, the access-code form and the
 * results. Answers are links "Q-ANSWER-<index>", the next button "Q-NEXT" and the code form
 * "Q-UNLOCK-<code>"; the page script colours the answers and shows the explanation and the next
 * button.
 */
public class QuizHtmlBuilder {
    /**
     * The answers share one button look. The explanation and next button stay hidden until the
     * page script shows them.
     */
    private static final String STYLE = "<style>"
            + "body{font-family:sans-serif;margin:16px}"
            + ".question{font-weight:bold}"
            + ".answer{display:block;margin:8px 0;padding:8px;border-radius:6px;text-decoration:none;color:white;background-color:silver}"
            + "#explanation,#next-button{display:none;margin-top:12px}"
            + "</style>";

    private final Book book;
    private final Chapter chapter;
    private final Quiz quiz;
    private final String pageScript;

    public QuizHtmlBuilder(Book book, Chapter chapter, String pageScript) {
        this.book = book;
        this.chapter = chapter;
        // The quiz is read once, here; a quiz set on the chapter later is not seen by this
        // builder.
        this.quiz = chapter.getQuiz();
        this.pageScript = pageScript;
    }

    /**
     * The results once every question has been answered.
     */
    public String getQuestionHtml(QuizQuestion question) {
        // Only the last question's page turns into the results; earlier questions still render as
        // questions after the quiz is finished.
        if (quiz.isFinished() && question == quiz.getQuestion(quiz.getQuestions().size())) {
            return getResultsHtml(book, chapter);
        }
        StringBuilder body = new StringBuilder();
        appendQuestion(body, question, true);
        // Empty placeholders that the page script fills and shows after an answer.
        body.append("<div id=\"explanation\"></div>");
        body.append("<a id=\"next-button\" class=\"answer\" href=\"Q-NEXT\">Next</a>");
        return page(body);
    }

    public String getAllQuestionsHtml() {
        StringBuilder body = new StringBuilder();
        // The list is raw, hence the cast.
        for (Object question : quiz.getQuestions()) {
            appendQuestion(body, (QuizQuestion) question, false);
        }
        return page(body);
    }

    public String getCodeHtml() {
        return page(new StringBuilder("<p class=\"question\">").append(StringUtils.escapeHtml(chapter.getName())).append("</p>")
                .append("<p>Enter the access code</p><input id=\"code\" type=\"text\">")
                .append("<a class=\"answer\" href=\"#\" onclick=\"location.href='Q-UNLOCK-'")
                .append("+encodeURIComponent(document.getElementById('code').value);return false;\">Unlock</a>"));
    }

    /**
     * The score saved for the chapter, out of the number of questions.
     */
    public String getResultsHtml(Book book, Chapter chapter) {
        // The score comes from the chapter's saved "quiz-score" preference, not Quiz.getScore; 3
        // saved out of five questions reads "3 / 5".
        String score = chapter.getPreferences().getInt("quiz-score") + " / " + chapter.getQuiz().getQuestions().size();
        return page(new StringBuilder("<p class=\"question\">").append(StringUtils.escapeHtml(chapter.getName())).append("</p>")
                .append("<p id=\"score\">Score: ").append(book.formatNumber(chapter, score)).append("</p>"));
    }

    /**
     * Escapes the text for HTML and writes line breaks as <br>, so that it fits in a script string.
     */
    public String formatExplanation(String explanation) {
        // Carriage returns go first so that CRLF gives one <br>: "a\r\nb" becomes "a<br>b".
        return StringUtils.escapeHtml(explanation).replace("\r", "").replace("\n", "<br>");
    }

    private void appendQuestion(StringBuilder body, QuizQuestion question, boolean linked) {
        body.append("<p class=\"question\">").append(StringUtils.escapeHtml(question.getText())).append("</p>");
        List answers = question.getAnswers();
        for (int i = 0; i < answers.size(); i++) {
            String text = StringUtils.escapeHtml(((QuizAnswer) answers.get(i)).getText());
            if (linked) {
                // The link carries the answer's index in getAnswers.
                body.append("<a id=\"answer-").append(i).append("\" class=\"answer\" href=\"Q-ANSWER-")
                        .append(i).append("\">").append(text).append("</a>");
            } else {
                // All-questions page: answers are shown as plain text, not links.
                body.append("<p>").append(text).append("</p>");
            }
        }
    }

    private String page(StringBuilder body) {
        // The page script is inlined as it is, so it must not contain "</script>".
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" + STYLE + "<script>" + pageScript + "</script></head><body>"
                + body + "</body></html>";
    }
}
