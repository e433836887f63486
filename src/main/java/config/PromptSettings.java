/*
 * Holds a prompt id, which starts as the empty string until setPromptId changes it.
 */
package config;

public class PromptSettings {
    private String promptId = "";

    public String getPromptId() {
        return promptId;
    }

    public void setPromptId(String promptId) {
        this.promptId = promptId;
    }
}
