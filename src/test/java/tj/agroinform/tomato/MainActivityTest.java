/*
 * Drives MainActivity and AdvertisingActivity under Robolectric and checks the page language, the
 * banner, the daily ad fetch and its saved files, the timed ad screens, the WebView's JavaScript
 * bridge and link handling, and the back key. Tests that need the network start the local ads
 * server, and tearDown stops it. runUntil advances the main looper's virtual clock while real
 * network threads finish, so a test can wait for files or dialogs to appear. The static
 * Helper.mAdsJSON and the default Locale outlive a single test, so setUp clears the first and
 * tearDown restores the second.
 */
package tj.agroinform.tomato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import adsserver.AdsServer;
import tj.agroinform.tomato.Utils.Helper;

/**
 * Starts the app as Android does (the manifest's application, Picasso's provider, then the
 * launcher activity), with the ads server's stand-in from stubs/ where a job needs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base of the bundled pages: each language has its own folder with an index.html, as in PAGES
     * + "ru/index.html".
     */
    private static final String PAGES = "file:///android_asset/tomato/";

    private Context mContext;
    /**
     * Captured when the test instance is built, before any test changes the default, so tearDown
     * can put it back.
     */
    private final Locale mLocale = Locale.getDefault();
    private HttpServer mServer;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Static state survives from one test to the next; without this reset a test could see ads
        // loaded by an earlier one.
        Helper.mAdsJSON = null;
        // Registers Picasso's provider under the app's authority, so image loading works as it
        // would after a normal app start.
        Robolectric.setupContentProvider(PicassoProvider.class, "tj.agroinform.tomato.com.squareup.picasso");
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    private MainActivity start() {
        // setup() runs create, start and resume, so each call gives a new, fully started activity
        // that loads its first page.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Lets the main looper's virtual clock and the real network threads run until done is true. */
    private static boolean runUntil(long maxMillis, Callable<Boolean> done) throws Exception {
        // Each pass advances virtual time by 200 ms, so maxMillis 10000 allows at most 50 passes.
        // The real 20 ms sleep gives background threads time to deliver results to the looper.
        for (long waited = 0; waited < maxMillis; waited += 200) {
            if (done.call()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // One last check after the time runs out, so a condition met during the final idle still
        // counts.
        return done.call();
    }

    private static String lastHit() {
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
        // Throws IndexOutOfBoundsException if nothing has been logged under "Analytics", which
        // fails the test.
        return hits.get(hits.size() - 1).msg;
    }

    private File adsJson() {
        return new File(mContext.getFilesDir(), "ads.json");
    }

    private File adsImages() {
        return new File(mContext.getFilesDir(), "ads-images");
    }

    /** Starts the app with the ads server up and waits until its ads and their images are saved. */
    private MainActivity fetchAds() throws Exception {
        // Must be started before the activity, because the fetch begins when the activity starts.
        mServer = AdsServer.start();
        MainActivity activity = start();
        assertTrue(runUntil(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                File[] images = adsImages().listFiles();
                int saved = 0;
                for (int i = 0; images != null && i < images.length; i++) {
                    // Only non-empty files count, so an image still being written does not end the
                    // wait early.
                    saved += images[i].length() > 0 ? 1 : 0;
                }
                // Done only when ads.json exists and exactly three saved images are non-empty, one
                // per ad in savedAds.
                return adsJson().exists() && saved == 3;
            }
        }));
        return activity;
    }

    /** The saved ads, in the server's order: the https ad, the tel: ad, the expired ad. */
    private JSONObject savedAds() throws Exception {
        // Parses ads.json as a whole. It holds "created_date" and the "ads" array whose entries
        // adScreen passes on.
        return new JSONObject(new String(Files.readAllBytes(adsJson().toPath()), StandardCharsets.UTF_8));
    }

    private ActivityController<AdvertisingActivity> adScreen(int index) throws Exception {
        // The ad goes to the screen as its JSON text in the "selectedAd" extra, as the app itself
        // passes it.
        String ad = savedAds().getJSONArray("ads").getJSONObject(index).toString();
        return Robolectric.buildActivity(AdvertisingActivity.class,
                new Intent(mContext, AdvertisingActivity.class).putExtra("selectedAd", ad)).setup();
    }

    // Build and start

    @Test
    public void startLoadsThePageOfTheDeviceLanguageUnlessOneIsSaved() {
        Locale.setDefault(new Locale("tg"));
        // Tajik ("tg") has no page of its own and expects Russian, while German expects English.
        assertEquals(PAGES + "ru/index.html", loadedUrl(start()));
        Locale.setDefault(Locale.GERMAN);
        assertEquals(PAGES + "en/index.html", loadedUrl(start()));
        // commit() writes synchronously, so the next start() already reads the saved language.
        mContext.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("language", "tj").commit();
        assertEquals(PAGES + "tj/index.html", loadedUrl(start()));
        Locale.setDefault(new Locale("ru"));
        mContext.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("language", "kg").commit();
        // A saved "kg" wins over a Russian device locale.
        assertEquals(PAGES + "kg/index.html", loadedUrl(start()));
    }

    @Test
    public void bannerShowsOnceItsAdLoads() {
        // The banner's visibility is checked straight after setup, since the ad reports loaded on
        // the main looper during start.
        assertEquals(View.VISIBLE, start().findViewById(R.id.adView).getVisibility());
    }

    // Own ads

    @Test
    public void fetchSavesTheAdsAndTheirImagesOnceADay() throws Exception {
        fetchAds();
        JSONObject saved = savedAds();
        // The fetch stamps the file with today's date in yyyy-MM-dd, and that date is what marks
        // the ads as fresh for the day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()),
                saved.getString("created_date"));
        assertEquals(3, saved.getJSONArray("ads").length());
        // The first ad's image link is rewritten to its saved copy, here ads-images/seeds.png.
        assertEquals(new File(adsImages(), "seeds.png").getPath(), saved.getJSONArray("ads").getJSONObject(0).getString("ad_img"));

        // Once online, the app reads ads.json to decide; a fetch would then empty ads-images.
        File marker = new File(adsImages(), "marker");
        assertTrue(marker.createNewFile());
        // Cleared so the wait below can only end once this second start has loaded the ads again.
        Helper.mAdsJSON = null;
        start();
        assertTrue(runUntil(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Helper.mAdsJSON != null;
            }
        }));
        // The marker still being there shows that this same-day start did not fetch again.
        assertTrue(marker.exists());
    }

    @Test
    public void showOpensAnUnexpiredAdFrom15SecondsOn() throws Exception {
        MainActivity activity = fetchAds();
        // Drops anything started during the fetch, so only the timed ad screens are counted below.
        shadowOf(activity).clearNextStartedActivities();
        int shown = 0;
        // Runs come 15 s after start, then at growing intervals: eight in ten minutes.
        for (int second = 0; second < 600; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                assertEquals(AdvertisingActivity.class.getName(), intent.getComponent().getClassName());
                // Ad 3 is the expired ad in the saved list, so it must never be shown.
                assertNotEquals(3, new JSONObject(intent.getStringExtra("selectedAd")).getInt("id"));
                shown++;
            }
        }
        // Ten minutes are stepped one second at a time, and at least seven ad screens are
        // required.
        assertTrue(shown >= 7);
    }

    @Test
    public void offlineWritesNothingAndShowsNoAd() throws Exception {
        MainActivity activity = start();
        // Waits out the full 20 s (100 passes) with no server running; the result is ignored
        // because the condition is never true.
        runUntil(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        });
        assertFalse(adsJson().exists());
        // Without saved ads, no ad screen is ever started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void adScreenShowsTheAdAndOpensOnlyWebLinks() throws Exception {
        fetchAds();
        ActivityController<AdvertisingActivity> controller = adScreen(0);
        AdvertisingActivity screen = controller.get();
        assertNotNull(((ImageView) screen.findViewById(R.id.ads_image)).getDrawable());
        // Ad 0 is the https ad. A click logs an event and opens its link with ACTION_VIEW.
        screen.findViewById(R.id.ads_image).performClick();
        assertTrue(lastHit().contains("action=Ad clicked"));
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://seeds.example/tomato", view.getDataString());
        screen.findViewById(R.id.ads_no_ads_title).performClick();
        assertTrue(lastHit().contains("action=Remove ads clicked"));

        // After recreation, as on rotation, the ad and its close button still work.
        screen = controller.recreate().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.ads_image)).getDrawable());
        screen.findViewById(R.id.ads_close_button).performClick();
        assertTrue(lastHit().contains("action=Close ads clicked"));
        // The close button ends the ad screen.
        assertTrue(screen.isFinishing());

        AdvertisingActivity phone = adScreen(1).get();
        phone.findViewById(R.id.ads_image).performClick();
        assertTrue(lastHit().contains("action=Ad clicked"));
        // Ad 1 has a tel: link. Its click is still logged, but no activity is started.
        assertNull(shadowOf(phone).getNextStartedActivity());
    }

    // Pages and bridge

    @Test
    public void eachPageGetsTheVersionWhenItFinishesLoading() throws Exception {
        // Checks the assets first: app.js defines callFromActivity, and every language page
        // includes app.js, so the call below reaches a defined function.
        assertTrue(asset("tomato/app.js").contains("function callFromActivity(ver)"));
        for (String lang : new String[] {"ru", "tj", "kg", "en"}) {
            assertTrue(lang, asset("tomato/" + lang + "/index.html").contains("<script src=\"../app.js\">"));
        }
        MainActivity activity = start();
        // Calls the page-finished callback directly. It should answer by loading a javascript: URL
        // that passes the version.
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), PAGES + "ru/index.html");
        assertEquals("javascript:callFromActivity('2.5.0')", loadedUrl(activity));
    }

    private String asset(String path) throws Exception {
        try (InputStream in = mContext.getAssets().open(path)) {
            // "\\A" matches only at the start of input, so the single token is the whole file. An
            // empty file would throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static MainActivity.WebAppInterface bridge(MainActivity activity) {
        // The bridge is the object registered under the JavaScript name "Android", which the pages
        // call.
        return (MainActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    @Test
    public void pageNameIsSentAsAScreenView() {
        bridge(start()).sendPageNameGoogleAnalytics("x");
        // The tracker logs "screen=<name>" followed by the hit map, so this matches a screen view
        // for page "x".
        assertTrue(lastHit().contains("screen=x {type=screenview}"));
    }

    @Test
    public void showToastShowsItsText() {
        bridge(start()).showToast("Спасибо!");
        assertEquals("Спасибо!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeLanguageRestartsOnTheChosenPage() {
        MainActivity activity = start();
        bridge(activity).changeLanguage("kg");
        // The toast is expected in Russian regardless of the language chosen.
        assertEquals("Язык приложения был изменен.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(PAGES + "kg/index.html",
                loadedUrl(Robolectric.buildActivity(MainActivity.class, restart).setup().get()));
    }

    @Test
    public void checkInternetWarnsOnlyWhenOffline() throws Exception {
        MainActivity activity = start();
        // No server is running, so the connectivity check fails and should show the warning
        // dialog.
        bridge(activity).checkInternet();
        assertTrue(runUntil(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Уведомление", shadowOf(dialog).getTitle().toString());
        dialog.cancel();
        // Clears the latest dialog, so the second check begins with none.
        ShadowAlertDialog.reset();

        mServer = AdsServer.start();
        bridge(activity).checkInternet();
        runUntil(2000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        // Once the server is up, 2 s pass without any new dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void linksOpenOutsideLoadAssetsInPlaceAndDropTheRest() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String[] outside = {"http://a.example/", "https://a.example/", "tel:+992000000000", "mailto:a@a.example"};
        for (int i = 0; i < outside.length; i++) {
            // Web, phone and mail links are handled in the activity: each one starts ACTION_VIEW
            // with the same URL.
            assertTrue(client.shouldOverrideUrlLoading(webView, outside[i]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(outside[i], intent.getDataString());
            // The WebView is also reloaded once per outside link, so the count after link i is i +
            // 1.
            assertEquals(i + 1, shadowOf(webView).getReloadInvocations());
        }
        // A page inside the bundled pages is loaded in the WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, PAGES + "tj/index.html"));
        assertEquals(PAGES + "tj/index.html", loadedUrl(activity));
        for (String other : new String[] {"file:///sdcard/x.html", PAGES + "../../data/x.html"}) {
            // A file outside the pages, or a path using ".." that climbs out of them, is consumed
            // without loading anything or starting anything.
            assertTrue(client.shouldOverrideUrlLoading(webView, other));
            assertEquals(PAGES + "tj/index.html", loadedUrl(activity));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInThePagesFirst() {
        MainActivity activity = start();
        shadowOf(webView(activity)).setCanGoBack(true);
        // While the WebView can go back, the back key is consumed and steps back one page.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        // With no page history, back falls through to the activity, which finishes without calling
        // goBack again.
        assertTrue(activity.isFinishing());
    }
}
