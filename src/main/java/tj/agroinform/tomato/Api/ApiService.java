/*
 * Retrofit endpoint that fetches mobile ads for an app package name, sent as a query parameter.
 */
package tj.agroinform.tomato.Api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import tj.agroinform.tomato.Model.Ad;

public interface ApiService
{
    @GET("mobile-ads")
    Call<Ad> getMobileAds(@Query("package") String packageName);
}
