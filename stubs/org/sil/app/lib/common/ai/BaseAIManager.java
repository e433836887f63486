// Stand-in for the outside AI library's BaseAIManager (not available): sends chat messages to an
// assistant and streams its reply through a ResponseListener. No assistant service can be
// reached, so the reply is made from the request: it names the topic and repeats the user's
// prompt, sent a word at a time from a worker thread until the reply ends or stopThreads() is
// called.
package org.sil.app.lib.common.ai;

import java.util.ArrayList;
import java.util.List;

public class BaseAIManager {
    private static final long WORD_DELAY_MS = 20;

    private final List<Thread> threads = new ArrayList<>();

    public synchronized void sendMessages(Messages messages, ResponseListener listener, String topicId, String assistantId) {
        String prompt = null;
        for (int i = 0; i < messages.size(); i++) {
            if ("user".equals(messages.getRole(i))) {
                prompt = messages.getContent(i);
            }
        }
        if (prompt == null || prompt.trim().isEmpty()) {
            listener.onFailure("No question was asked.");
            return;
        }
        String[] words = ("On " + topicId + ": " + prompt.trim()).split(" ");
        Thread thread = new Thread(() -> stream(words, listener), "assistant-" + topicId);
        threads.add(thread);
        thread.start();
    }

    private void stream(String[] words, ResponseListener listener) {
        try {
            for (int i = 0; i < words.length; i++) {
                Thread.sleep(WORD_DELAY_MS);
                listener.onResponseSuccess(i == 0 ? words[i] : " " + words[i]);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                threads.remove(Thread.currentThread());
            }
        }
    }

    public synchronized void stopThreads() {
        for (Thread thread : threads) {
            thread.interrupt();
        }
        threads.clear();
    }

    /**
     * The script that appends a piece of the reply to the reply page.
     */
    public String getJavaScriptToRunInViewer(String text) {
        StringBuilder quoted = new StringBuilder("'");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\'': quoted.append("\\'"); break;
                case '\\': quoted.append("\\\\"); break;
                case '\n': quoted.append("\\n"); break;
                case '\r': quoted.append("\\r"); break;
                case '<': quoted.append("\\x3c"); break;
                default: quoted.append(c);
            }
        }
        return "appendResponse(" + quoted.append('\'') + ")";
    }
}
