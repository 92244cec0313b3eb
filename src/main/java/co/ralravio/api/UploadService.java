/*
 * Declares a POST that asks for an upload token, passing type as a query parameter and returning
 * untyped JSON.
 */
package co.ralravio.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UploadService {
    @POST("/api/v4/upload_tokens")
    Call<JsonObject> createUploadToken(@Query("type") String type);
}
