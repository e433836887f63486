package api;

import retrofit2.Retrofit;

/**
 * The HTTP client for file downloads. Each call names its full URL, so the base URL is unused.
 */
public class ApiClient {
    private static ApiService service;

    /**
     * Synchronized so that concurrent first calls still build one shared service.
     */
    public static synchronized ApiService getService() {
        if (service == null) {
            // Retrofit requires a base URL ending in "/" even though every call gives its own.
            service = new Retrofit.Builder()
                    .baseUrl("http://localhost/")
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }
}
