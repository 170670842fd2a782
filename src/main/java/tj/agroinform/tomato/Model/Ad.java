/*
 * Gson-mapped model of the mobile-ads response, holding an app id, a list of ad entries and a
 * creation date kept as raw text, all read and written through plain getters and setters.
 */
package tj.agroinform.tomato.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Ad
{
    @SerializedName("app_id")
    @Expose
    private Integer appId;
    /**
     * Stays null when the JSON has no "ads" key, so callers must check it before iterating.
     */
    @SerializedName("ads")
    @Expose
    private List<AdList> ads = null;
    @SerializedName("created_date")
    @Expose
    private String createdDate = null;

    public Integer getAppId()
    {
        return appId;
    }

    public void setAppId(Integer appId)
    {
        this.appId = appId;
    }

    public List<AdList> getAds()
    {
        return ads;
    }

    public void setAds(List<AdList> ads)
    {
        this.ads = ads;
    }

    public String getCreatedDate()
    {
        return createdDate;
    }

    public void setCreatedDate(String createdDate)
    {
        this.createdDate = createdDate;
    }

}
