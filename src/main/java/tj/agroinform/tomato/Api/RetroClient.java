/*
 * Builds a Retrofit client for ApiService against the fixed root URL, with Gson turning JSON
 * bodies into model objects. Each call builds a new instance.
 */
package tj.agroinform.tomato.Api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetroClient
{
    private static final String ROOT_URL = "http://app-server.example/api/";

    public static ApiService getApiService()
    {
        return new Retrofit.Builder()
                .baseUrl(ROOT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }
}
