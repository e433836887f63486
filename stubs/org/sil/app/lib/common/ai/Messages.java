// Stand-in for the outside AI library's Messages class (not available): the chat messages sent to
// an assistant, each a role ("system", "user", ...) and its content, in order.
package org.sil.app.lib.common.ai;

import java.util.ArrayList;
import java.util.List;

public class Messages {
    private final List<String[]> messages = new ArrayList<>();

    public Messages add(String role, String content) {
        messages.add(new String[] { role, content });
        return this;
    }

    public int size() {
        return messages.size();
    }

    public String getRole(int index) {
        return messages.get(index)[0];
    }

    public String getContent(int index) {
        return messages.get(index)[1];
    }
}
