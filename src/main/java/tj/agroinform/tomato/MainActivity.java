/*
 * Hosts the app's bundled HTML pages in a WebView, picks their language from a saved preference,
 * and exposes a JavaScript bridge named Android for analytics, toasts, language change and an
 * internet check. It also shows a banner ad. Through MobiAds it requests ads when online and
 * periodically opens AdvertisingActivity with a random cached ad. That ad loop is a Runnable on a
 * Handler, started in onStart and removed in onPause and onDestroy. Its delay and counter live in
 * fields that are not reset between starts.
 */
package tj.agroinform.tomato;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tj.agroinform.tomato.Utils.CheckConnection;

public class MainActivity extends Activity {

    private AdView mAdView;
    WebView mwebView;
    private Tracker mTracker;
    String verName;

    MobiAds mMobiAds;

    private Handler mHandler = new Handler();
    /**
     * Delay before the next ad check, in ms. It starts at 15000 and grows by 15000 on each run, so
     * runs fall 15, 30, 45 seconds apart and so on. Since it is never reset, onStart resumes with
     * the last, longer delay.
     */
    private int mDelay = 15000;
    /**
     * Counts completed runs. It equals 3 on one run only, so a missing ad on any other run just
     * reschedules.
     */
    private int mRepeater = 0;

    SharedPreferences sPref;

    /**
     * Each run rechecks the cached ads and then reschedules itself with the longer delay; the fourth
     * run stops the task instead when there is no ad to show.
     */
    private Runnable adsHandler = new Runnable() {
        @Override
        public void run() {
            if (!mMobiAds.isShowAd() && mRepeater == 3) {
                stopAdsTask();
                return;
            } else if (mMobiAds.isShowAd() && mMobiAds.randomAd() != null) {
                JSONObject adObject = mMobiAds.randomAd();
                File file = null;
                try {
                    file = new File(adObject.getString("ad_img"));
                } catch (JSONException e) {
                    Log.d("MainActivity", "run: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }

                // The ad opens only when its image is already on disk, because images are saved
                // asynchronously after the fetch.
                if (file != null && file.exists()) {
                    Intent intent = new Intent(MainActivity.this, AdvertisingActivity.class);
                    intent.putExtra("selectedAd", adObject.toString());
                    startActivity(intent);
                }
            }
            mRepeater++;
            mDelay += 15000;
            mHandler.postDelayed(adsHandler, mDelay);
        }
    };


    String BASE_URL;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String language = Locale.getDefault().getLanguage();
        // Russian is the default for the listed device languages and English for all others. For
        // example, uz gives ru and de gives en.
        String defaultLang = (Arrays.asList("ru", "bg", "mn", "uk", "tj", "tg", "uz", "kg", "kk", "kz").contains(language)) ? "ru" : "en";

        sPref = getPreferences(MODE_PRIVATE);
        String lang = sPref.getString("language", defaultLang);

        setContentView(R.layout.main_activity);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        /* Google Analytics */
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(60 * 60 * 24);
        /* Google Analytics END */

        mAdView = findViewById(R.id.adView);
        final AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The banner is visible only after an ad loads and is hidden when loading fails.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                mAdView.setVisibility(View.GONE);
            }
        });

        mwebView = findViewById(R.id.webview);
        mwebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mwebView.getSettings().setAllowFileAccessFromFileURLs(true);
            mwebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // Exposes WebAppInterface's @JavascriptInterface methods to page scripts as
        // window.Android.
        mwebView.addJavascriptInterface(new WebAppInterface(this), "Android");


        mwebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Runs after every page load, so each page receives the version string through its
                // callFromActivity function.
                verName = "2.5.0"; // for version's JavaScript function
                mwebView.loadUrl("javascript:callFromActivity('" + verName + "')");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web, phone and mail links go to other apps and the page is reloaded. Bundled
                // asset pages load inside the WebView. Every other URL is blocked, because all
                // paths return true.
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel:") || url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                    return true;
                } else if (isAssetUrl(url)) {view.loadUrl(url);}
                return true;
            }
        });

        // Only ru, tj and kg have their own page. Any other saved value, including en, falls back
        // to the English index.
        switch (lang) {
            case "ru":
                BASE_URL = "file:///android_asset/tomato/ru/index.html";
                break;
            case "tj":
                BASE_URL = "file:///android_asset/tomato/tj/index.html";
                break;
            case "kg":
                BASE_URL = "file:///android_asset/tomato/kg/index.html";
                break;
            default:
                BASE_URL = "file:///android_asset/tomato/en/index.html";
        }
        mwebView.loadUrl(BASE_URL);
        mwebView.saveState(savedInstanceState);

        // MobileAds
        mMobiAds = new MobiAds(this);
        // Ads are requested only when the check reports internet. MobiAds itself then skips the
        // request if today's ads are already cached.
        new CheckConnection(this, new CheckConnection.Consumer() {
            @Override
            public void accept(Boolean internet) {
                if (internet) {
                    mMobiAds.fetchAdsFromServer();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        startAdsTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending run keeps ads from opening while the activity is not in front.
        stopAdsTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAdsTask();
    }

    private void startAdsTask() {
        mHandler.postDelayed(adsHandler, mDelay);
    }

    private static boolean isAssetUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        String authority = uri.getAuthority();
        return "file".equalsIgnoreCase(uri.getScheme())
                && (authority == null || authority.isEmpty())
                && path != null && path.startsWith("/android_asset/")
                && !uri.getPathSegments().contains("..");
    }

    private void stopAdsTask() {
        mHandler.removeCallbacks(adsHandler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and leaves the activity only when there is
        // no page to go back to.
        if((keyCode == KeyEvent.KEYCODE_BACK) && mwebView.canGoBack()) {
            mwebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class WebAppInterface {
        Context mContext;
        SharedPreferences sPref;

        WebAppInterface(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public void sendPageNameGoogleAnalytics(String pageName) {
            mTracker.setScreenName(pageName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void changeLanguage(String lang) {
            // Uses the activity's own preferences, the same file onCreate reads, so the new
            // language applies after the restart below.
            sPref = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString("language", lang);
            // commit writes synchronously, so the value is stored before the new MainActivity
            // reads it.
            ed.commit();
            Toast.makeText(mContext, "Язык приложения был изменен.", Toast.LENGTH_LONG).show();
            // Finishes this instance and starts a fresh one, which rebuilds BASE_URL from the
            // saved language.
            MainActivity.this.finish();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void checkInternet() {
            new InternetCheck(new InternetCheck.Consumer() {
                @Override
                public Boolean accept(Boolean internet) {
                    // This runs from onPostExecute on the main thread, so the dialog can be shown.
                    // InternetCheck ignores the returned value.
                    if (!internet) { showAlertIsInternetConnected(); }

                    return true;
                }
            });
        }

        /**
         * Builds a non-cancelable alert telling the user that these tools need internet; only its
         * button closes it.
         */
        public void showAlertIsInternetConnected() {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Уведомление")
                    .setMessage("Доступ к данным инструментам возможен ТОЛЬКО при подключении к Интернету!")
                    .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    }).setCancelable(false);

            AlertDialog ad = builder.create();
            ad.show();
        }
    }
}
