// Stand-in for the outside AI library's AIProvider class (not available): the assistant service
// account, which may name a preconfigured assistant by id.
package org.sil.app.lib.common.ai;

public class AIProvider {
    private String assistantId;

    public boolean hasAssistantId() {
        return assistantId != null && !assistantId.isEmpty();
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }
}
