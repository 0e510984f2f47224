package unnamed;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A station of the catalog. Song info comes from the stream and the favourite flag from the
 * device, so both can change; everything else is as the asset gives it.
 */
public class Station extends RadioItem {
    private final String tags;
    private final String subtitle;
    private final String image;
    private final String streamUrl;
    private final String facebookUrl;
    private final String twitterUrl;
    private final String websiteUrl;
    private final String instagramUrl;
    final boolean topChart;
    final long[] genreIds;
    /**
     * songInfo and favorite change after loading but take no part in equality, which stays by id.
     */
    private String songInfo;
    private boolean favorite;

    Station(JSONObject o) throws JSONException {
        super(o);
        // A missing optional key gives null, so these getters can return null. stream_url is
        // required and throws JSONException when absent.
        tags = o.optString("tags", null);
        subtitle = o.optString("subtitle", null);
        image = o.optString("image", null);
        streamUrl = o.getString("stream_url");
        facebookUrl = o.optString("facebook_url", null);
        twitterUrl = o.optString("twitter_url", null);
        websiteUrl = o.optString("website_url", null);
        instagramUrl = o.optString("instagram_url", null);
        // A missing top_chart counts as false.
        topChart = o.optBoolean("top_chart");
        JSONArray genres = o.optJSONArray("genres");
        // A missing genres array gives an empty array, never null. A non-numeric entry makes
        // getLong throw.
        genreIds = new long[genres != null ? genres.length() : 0];
        for (int i = 0; i < genreIds.length; i++) {
            genreIds[i] = genres.getLong(i);
        }
    }

    public String getTags() {
        return tags;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSongInfo() {
        return songInfo;
    }

    public void setSongInfo(String s) {
        songInfo = s;
    }

    /**
     * Relative image names live under the key (the settings' image base); an absolute URL is
     * used as it is, and without a key the bare name is all there is.
     */
    public String getImage(String key) {
        // An absolute http or https image is returned unchanged, and so is any image when the key
        // is empty.
        if (image == null || TextUtils.isEmpty(key)
                || image.startsWith("http://") || image.startsWith("https://")) {
            return image;
        }
        // Joined with no separator, so the key must end with one. For example, key "base/" and
        // image "a.png" give "base/a.png".
        return key + image;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean f) {
        favorite = f;
    }
}
