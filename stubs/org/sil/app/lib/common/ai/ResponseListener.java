// Stand-in for the outside AI library's ResponseListener (not available): told of each piece of
// an assistant's streamed reply, or of why no reply came.
package org.sil.app.lib.common.ai;

public interface ResponseListener {
    void onFailure(String message);

    void onResponseError(String message);

    void onResponseSuccess(String message);
}
