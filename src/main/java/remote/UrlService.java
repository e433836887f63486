/*
 * Retrofit interface for the two download-location requests UrlRequester makes, one with the ids
 * in the path and one with them as query parameters; both send the key as a query parameter and
 * the Accept header.
 */
package remote;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UrlService {

    /**
     * A null accept leaves the header out, because Retrofit skips null header values.
     */
    @GET("filesets/{fileset}/{chapter}/{number}")
    Call<ResponseBody> getFilesetUrl(@Path("fileset") String filesetId, @Path("chapter") String chapterId,
                                     @Path("number") int number, @Query("key") String apiKey,
                                     @Header("Accept") String accept);

    @GET("download")
    Call<ResponseBody> getUrl(@Query("fileset") String filesetId, @Query("chapter") String chapterId,
                              @Query("number") int number, @Query("key") String apiKey,
                              @Header("Accept") String accept);
}
