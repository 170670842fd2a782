/*
 * Static holder for an ads JSON object shared across the app.
 */
package tj.agroinform.tomato.Utils;

import org.json.JSONObject;

public final class Helper
{
    public static JSONObject mAdsJSON;
}
