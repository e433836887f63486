package remote;

import okhttp3.ResponseBody;
import retrofit2.Callback;
import retrofit2.Retrofit;

/**
 * Asks the media server where a chapter's audio file can be downloaded, in either of its two
 * request forms. With json set, the answer is asked for as JSON.
 */
public class UrlRequester {
    private final UrlService service;
    private final String apiKey;
    private final String accept;

    public UrlRequester(String serverUrl, String apiKey, boolean json) {
        // Retrofit needs a base URL ending in a slash, so one is added when missing.
        String baseUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        this.service = new Retrofit.Builder().baseUrl(baseUrl).build().create(UrlService.class);
        this.apiKey = apiKey;
        // A null Accept value leaves the header out of the request.
        this.accept = json ? "application/json" : null;
    }

    public void requestFilesetUrl(String filesetId, String chapterId, int number, Callback<ResponseBody> callback) {
        // Asynchronous: the callback runs later with the answer or the failure.
        service.getFilesetUrl(filesetId, chapterId, number, apiKey, accept).enqueue(callback);
    }

    public void requestUrl(String filesetId, String chapterId, int number, Callback<ResponseBody> callback) {
        service.getUrl(filesetId, chapterId, number, apiKey, accept).enqueue(callback);
    }
}
