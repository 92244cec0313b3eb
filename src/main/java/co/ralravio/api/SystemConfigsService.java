/*
 * Declares a POST with no body to the version-check endpoint, returning untyped JSON.
 */
package co.ralravio.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.POST;

public interface SystemConfigsService {
    @POST("/api/system_configs/check_version")
    Call<JsonObject> checkVersion();
}
