/*
 * Shows one cached advertisement full screen. The ad arrives as a JSON string, its image is loaded
 * from a local file, tapping the image opens the ad link in another app, and the close button
 * finishes the activity. The parsed JSON is kept in a field so the click handler can read the link
 * and onSaveInstanceState can store it again. Each of the three taps sends an analytics event with
 * the same category and label.
 */
package tj.agroinform.tomato;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisingActivity extends Activity {
    /**
     * Parsed ad holding at least ad_img and ad_link. It stays null when no ad was passed or
     * parsing failed, and then nothing is saved on recreation.
     */
    JSONObject jsonObject;
    ImageView mAdsImage;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertising);
        ImageButton closeButton = findViewById(R.id.ads_close_button);
        TextView noAdsTitle = findViewById(R.id.ads_no_ads_title);
        mAdsImage = findViewById(R.id.ads_image);

        // A recreated instance takes the ad from the saved bundle, where onSaveInstanceState wrote
        // it as a string. A fresh start takes it from the intent extra under the same key.
        String ad = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                ad = extras.getString("selectedAd");
            }
        } else {
            ad = (String) savedInstanceState.getSerializable("selectedAd");
        }
        // Google Analytics
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // 60 * 60 * 24 = 86400 seconds, so queued analytics hits are sent in batches once a day.
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(60 * 60 * 24);
        // Google Analytics END

        if (ad != null) {
            try {
                jsonObject = new JSONObject(ad);
                // getString throws when ad_img is missing. The exception is only logged, and the
                // image stays empty.
                setAdImage(jsonObject.getString("ad_img"));
            } catch (JSONException e) {
                Log.d("AdvertisingActivity", "onCreate: " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            mAdsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Mobile advertising")
                                .setAction("Ad clicked")
                                .setLabel("Tomato")
                                .build());

                        Uri uri = Uri.parse(jsonObject.getString("ad_link"));

                        // Only links beginning with http, which includes https, are opened. Any
                        // other link is ignored after the event has been sent.
                        if (uri != null && uri.toString().startsWith("http")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        Log.d("AdvertisingActivity", "onClick: " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Mobile advertising")
                            .setAction("Close ads clicked")
                            .setLabel("Tomato")
                            .build());

                    finish();
                }
            });

            // Tapping this title only records an analytics event; the activity stays open.
            noAdsTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("AdvertisingActivity", "onClick: inja");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Mobile advertising")
                            .setAction("Remove ads clicked")
                            .setLabel("Tomato")
                            .build());
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as JSON text so onCreate can parse it again after recreation.
        if (jsonObject != null) {
            outState.putSerializable("selectedAd", jsonObject.toString());
        }
    }

    /**
     * Decodes the local file at full size. If the path does not exist, the ImageView keeps
     * whatever the layout shows.
     */
    private void setAdImage(String imgPath) {
        File imgFile = new File(imgPath);
        if (imgFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            mAdsImage.setImageBitmap(bitmap);
        }
    }
}
