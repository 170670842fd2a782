/*
 * Caches mobile ads for the app. An ad list is fetched from the server with Retrofit and written
 * to ads.json in internal storage, and its images are downloaded by Picasso into an ads-images
 * folder. Reads go through Helper.mAdsJSON, a static copy of the file filtered to ads whose end
 * date has not passed. isShowAd fills that copy lazily and randomAd picks from it. The current
 * date is fixed when the object is built; it serves as the file's created_date and as the
 * reference for the expiry check.
 */
package tj.agroinform.tomato;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tj.agroinform.tomato.Api.RetroClient;
import tj.agroinform.tomato.Model.Ad;
import tj.agroinform.tomato.Model.AdList;
import tj.agroinform.tomato.Utils.Helper;
import tj.agroinform.tomato.Utils.Utils;

class MobiAds {
    private Context mContext;
    private String mInternalStorage;
    private String mJSONfile;
    private Ad mAd;
    private String mCurrentDate;
    /**
     * Picasso keeps only weak references to Target objects, so each target is held here until its
     * image arrives.
     */
    private ArrayList<Target> myTargets = new ArrayList<>();

    MobiAds(Context context) {
        mContext = context;
        mInternalStorage = mContext.getFilesDir().getAbsolutePath();
        mJSONfile = mInternalStorage + "/ads.json";
        // Zero-padded year-month-day text, so plain string comparison matches date order, which
        // readJSON relies on.
        mCurrentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    void fetchAdsFromServer() {
        // Skipped when ads.json exists and was created today. Otherwise the old images are deleted
        // before new ones are requested.
        if (isFetchJSON()) {
            File dir = new File(mInternalStorage + File.separator + "ads-images");
            if (dir.exists()) {
                new Utils().deleteRecursive(dir);
            }

            RetroClient.getApiService().getMobileAds(mContext.getPackageName()).enqueue(new Callback<Ad>() {
                @Override
                public void onResponse(Call<Ad> call, Response<Ad> response) {
                    // A failed or empty response leaves the existing file untouched.
                    if (response.isSuccessful() && response.body() != null) {
                        mAd = response.body();
                        JSONObject jsonObject = createJsonObj();

                        if (jsonObject != null) {
                            try {
                                // An empty list is not saved, so the previous ads.json stays. Its
                                // created_date is not today, so isFetchJSON fetches again on the
                                // next call.
                                if (jsonObject.getJSONArray("ads").length() > 0) {
                                    // Only the file is written. Helper.mAdsJSON keeps its earlier
                                    // value until readJSON runs again.
                                    saveJsonFile(jsonObject);
                                }
                            } catch (JSONException e) {
                                Log.d("MobiAds", "onResponse: " + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<Ad> call, Throwable t) {
                    Log.d("MobiAds", "onFailure: " + t.getLocalizedMessage());
                    Log.d("MobiAds", "onFailure: " + call.toString());
                }
            });
        }
    }

    /**
     * Builds the cache object and starts one image download per ad. Each entry records the local
     * path the image will be written to, so ad_img can name a file that does not exist yet.
     */
    private JSONObject createJsonObj() {
        JSONObject jsonObject = new JSONObject();

        try {
            String adsImgDir = mInternalStorage + "/ads-images";
            File adsDir = new File(adsImgDir);
            if (!adsDir.exists()) { adsDir.mkdir(); }
            jsonObject.put("app_id", mAd.getAppId());
            jsonObject.put("created_date", mCurrentDate);

            JSONArray jsonArray = new JSONArray();
            for (AdList adContent : mAd.getAds()) {
                // The local name is the last segment of the image URL. For example, a URL ending
                // in /img/banner.jpg is stored as ads-images/banner.jpg, and two ads with the same
                // file name share one file.
                String[] adImgPath = adContent.getAdImg().split("/");
                String imgName = adImgPath[adImgPath.length - 1];

                Target target = getTarget(adsImgDir + File.separator + imgName);
                myTargets.add(target);
                downloadImage(adContent.getAdImg(), target);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("id", adContent.getId());
                jsonObj.put("name", adContent.getName());
                jsonObj.put("ad_img", adsImgDir + "/" + imgName);
                jsonObj.put("start_date", adContent.getStartDate());
                jsonObj.put("end_date", adContent.getEndDate());
                jsonObj.put("ad_link", adContent.getAdLink());
                jsonObj.put("language", adContent.getLanguage());

                jsonArray.put(jsonObj);
            }
            jsonObject.put("ads", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Picks a uniformly random entry from Helper.mAdsJSON. It requires that copy to be non-null
     * with a non-empty ads array, because nextInt rejects a bound of zero; isShowAd checks both.
     */
    JSONObject randomAd() {
        JSONObject jsonObject = null;
        try {
            JSONArray array = Helper.mAdsJSON.getJSONArray("ads");
            Random random = new Random();
            jsonObject = array.getJSONObject(random.nextInt(array.length()));
        } catch (JSONException e) {
            Log.d("MobiAds", "randomAd: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return jsonObject;
    }

    boolean isShowAd() {
        // The file is read only while the static copy is null, so later calls reuse the filtered
        // list already in memory.
        if (Helper.mAdsJSON == null) {
            if (isJsonExists()) { readJSON(); }
        }

        try {
            if (Helper.mAdsJSON != null && Helper.mAdsJSON.getJSONArray("ads") != null
                    && Helper.mAdsJSON.getJSONArray("ads").length() > 0)
                return true;
        } catch (JSONException e) {
            Log.d("MobiAds", "showAd: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return false;
    }

    private void readJSON() {
        try {
            FileInputStream istream = new FileInputStream(mJSONfile);
            int size = istream.available();
            byte[] buffer = new byte[size];
            istream.read(buffer);
            istream.close();
            JSONObject obj = new JSONObject(new String(buffer, "UTF-8"));
            JSONArray ads = obj.getJSONArray("ads");
            JSONArray arrayJson = new JSONArray();

            for (int i = 0; i < ads.length(); i++) {
                JSONObject jsonObject = ads.getJSONObject(i);
                // A result of 0 or less means today sorts at or before end_date. An ad therefore
                // stays through its last day and drops out the day after.
                int compareEndDateByCurrDate = mCurrentDate.compareTo(jsonObject.getString("end_date"));
                // keep only ads whose end date has not passed yet
                if (compareEndDateByCurrDate <= 0) {
                    arrayJson.put(jsonObject);
                }
            }
            obj.remove("ads");
            obj.put("ads", arrayJson);
            // Replaces the shared copy only; ads.json itself still holds the expired entries.
            Helper.mAdsJSON = obj;
        } catch (IOException e) {
            Log.d("MobiAds", "readJSON: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            Log.d("MobiAds", "readJSON: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private boolean isJsonExists() {
        File file = new File(mJSONfile);
        if (file.exists()) { return true; }
        return false;
    }

    /**
     * Returns false only when the cached file parses and its created_date equals today; a missing
     * file or any JSON error means fetch. Reading here also refreshes Helper.mAdsJSON.
     */
    private boolean isFetchJSON() {
        try {
            if (isJsonExists()) {
                readJSON();
                if (Helper.mAdsJSON != null && mCurrentDate.equals(Helper.mAdsJSON.getString("created_date"))) { return false; }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Overwrites ads.json with all fetched ads, unfiltered.
     */
    private void saveJsonFile(JSONObject jsonObject) {
        File file = new File(mInternalStorage, "ads.json");
        try (FileWriter pw = new FileWriter(file)) {
            pw.write(jsonObject.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous: the result reaches the target's callbacks later.
     */
    private void downloadImage(String url, Target target) {
        Picasso.get().load(url).into(target);
    }

    private Target getTarget(final String filePath) {
        return new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.d("MobiAds", "onBitmapLoaded: " + filePath);
                // Picasso delivers this callback on the main thread, so compressing and writing
                // the file runs on a new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(filePath);
                        try {
                            file.createNewFile();
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                // Re-encodes the decoded bitmap as JPEG at quality 100 into the
                                // path chosen in createJsonObj.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                            }
                        } catch (IOException e) {
                            Log.e("MobiAds IOException", e.getLocalizedMessage());
                        }
                    }
                }).start();
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.d("MobiAds", "onBitmapFailed: " + e.getLocalizedMessage());
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.d("MobiAds", "onPrepareLoad: " + filePath);
            }
        };
    }
}
