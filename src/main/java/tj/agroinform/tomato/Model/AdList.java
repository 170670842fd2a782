/*
 * Holds one ad as Gson reads it from the server's JSON. Each field is filled from the snake_case
 * key named in its SerializedName, and there are no setters.
 */
package tj.agroinform.tomato.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AdList
{
    /**
     * Integer rather than int, so an id missing from the JSON reads as null rather than 0.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("ad_img")
    @Expose
    private String adImg;
    @SerializedName("start_date")
    @Expose
    private String startDate;
    @SerializedName("end_date")
    @Expose
    private String endDate;
    @SerializedName("ad_link")
    @Expose
    private String adLink;
    @SerializedName("language")
    @Expose
    private String language;

    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getAdImg()
    {
        return adImg;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public String getEndDate()
    {
        return endDate;
    }

    public String getAdLink()
    {
        return adLink;
    }

    public String getLanguage()
    {
        return language;
    }
}
