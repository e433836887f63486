/*
 * Holds the assistant's settings: whether it is on, the tab it uses, its system prompt, its
 * provider, its share channels and the general prompt templates keyed by prompt type. getPrompt
 * looks up a template in two levels, first the channel's own and then the general map, so
 * setPrompt only fills the fallback level.
 */
package assistant;

import org.sil.app.lib.common.ai.AIProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The assistant: its channels, prompt templates, system prompt and tab.
 */
public class ShareSettings {
    private boolean enabled;
    private String tabId = "";
    private String systemPrompt = "";
    private final AIProvider assistant = new AIProvider();
    private final List<ShareChannel> channels = new ArrayList<>();
    /**
     * Keyed by prompt type; calling setPrompt again with the same type replaces the earlier
     * template.
     */
    private final Map<String, String> prompts = new HashMap<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getSystemPrompt() {
        return systemPrompt;
    }

    public void setSystemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt;
    }

    public AIProvider getAssistant() {
        return assistant;
    }

    public List<ShareChannel> getChannels() {
        return channels;
    }

    public void setPrompt(String promptType, String prompt) {
        prompts.put(promptType, prompt);
    }

    /**
     * The channel's own template for the prompt type, else the general one, else "".
     */
    public String getPrompt(ShareChannel channel, String promptType) {
        // A null channel goes straight to the general templates, as does a channel whose own
        // lookup gives null.
        String prompt = (channel != null ? channel.getPrompt(promptType) : null);
        if (prompt == null) {
            prompt = prompts.get(promptType);
        }
        // Never null: when neither level has a template for the type, the caller gets an empty
        // string.
        return (prompt != null ? prompt : "");
    }
}
