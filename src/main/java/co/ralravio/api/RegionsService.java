/*
 * Declares a GET for active cities that sends latitude and longitude as the lat and lon query
 * parameters.
 */
package co.ralravio.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RegionsService {
    @GET("/v3/cities/active")
    Call<JsonObject> getActiveCities(@Query("lat") double latitude, @Query("lon") double longitude);
}
