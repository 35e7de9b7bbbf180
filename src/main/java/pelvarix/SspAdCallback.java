/*
 * Handles one ad request chain. Each response is parsed into a single VideoMeta that accumulates
 * across hops, and further URLs are followed while they are unseen and fewer than five requests
 * have been made. The finished ad or an error code goes back to the AdHost. sendAdRequest passes
 * this object as the retrofit callback, so every hop returns to onResponse or onFailure.
 */
package pelvarix;

import com.vpon.ads.VponAdRequest;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SspAdCallback implements AdHost.Callback, retrofit2.Callback<ResponseBody> {

    public AdHost adLoader;
    /**
     * Every hop shares this object: both parsers hand it to VastParser.parse and replace it with
     * the result, so later responses build on earlier ones.
     */
    public VideoMeta adData = new VideoMeta();

    public SspAdCallback(AdHost adLoader) {
        this.adLoader = adLoader;
    }

    public void deliverAd(VideoMeta ad) {
        adLoader.onAdDataReady(ad);
    }

    public void sendAdRequest(VideoMeta ad) {
        // keep requestUrl
        adData.setRequestUrl(ad.getRequestUrl());
        adLoader.requestAd(ad.getRequestUrl(), this);
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {

        Logger.e("SspAdCallback", "onFailure(" + t.getMessage() + ")");

        reportError(VponAdRequest.VponErrorCode.NETWORK_ERROR);
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

        ResponseBody body = response.body();
        if (body != null) {

            try {
                String responseStr = body.string();
                Logger.i("SspAdCallback", "responseStr : " + responseStr);

                // Type 1 is parsed as a JSON wrapper and type 2 as raw ad content, while -99 is
                // reported as an internal error. Any other value leaves data null, which ends as
                // NO_FILL.
                int docType = ResourceLoader.getDocType(responseStr);
                Logger.i("SspAdCallback", "docType : " + docType);

                VideoMeta data = null;
                if (docType == 1) {
                    data = parseJsonResponse(responseStr);
                } else if (docType == 2) {
                    data = parseAdContent(responseStr);
                } else if (docType == -99) {
                    reportError(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
                    return;
                }
                if (data == null) {
                    reportError(VponAdRequest.VponErrorCode.NO_FILL);
                    return;
                }

                String nextRequestUrl = data.getRequestUrl();
                // The chain continues only to a URL not yet requested, and only while fewer than
                // five requests were made. At a count of 5 or more the host is told about the
                // limit and NO_FILL follows. A repeated URL under the limit falls through to
                // delivering the creative, or to NO_FILL if there is none.
                if (nextRequestUrl != null && !data.isRequestedUrl(nextRequestUrl) && data.getRequestCount() < 5) {

                    sendAdRequest(data);
                } else if (data.getRequestCount() >= 5) {
                    adLoader.onRedirectLimitReached(data);
                    // reach limit
                    reportError(VponAdRequest.VponErrorCode.NO_FILL);
                } else if (data.getCreative() != null) {
                    deliverAd(data);
                } else {
                    reportError(VponAdRequest.VponErrorCode.NO_FILL);
                }
            } catch (IOException | JSONException ex) {
                reportError(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
            } finally {
                body.close(); // close body after all procedures, prevent not-closed
            }
        } else {
            reportError(VponAdRequest.VponErrorCode.NETWORK_ERROR);
        }
    }

    public void reportError(VponAdRequest.VponErrorCode errorCode) {
        adLoader.onAdFailed(errorCode);
    }

    public final VideoMeta parseJsonResponse(String content) throws JSONException, IOException {

        VideoMeta adData = null;

        JSONObject root = new JSONObject(content);
        // getString throws when status or errorMessage is missing, and onResponse reports that as
        // INTERNAL_ERROR. Only the first entry of ads is parsed. An ok status with an empty array
        // returns the accumulated data unchanged, while any other status returns null.
        final String status = root.getString("status");
        root.getString("errorMessage");

        if ("ok".equals(status)) {

            JSONArray adArray = root.getJSONArray("ads");
            if (adArray.length() > 0) {

                JSONObject ad = adArray.getJSONObject(0);
                String vastContent = ad.getString("content");

                this.adData = new VastParser(vastContent).parse(this.adData);
            }
            return this.adData;
        }
        return adData;
    }

    public final VideoMeta parseAdContent(String content) throws IOException {
        return this.adData = new VastParser(content).parse(this.adData);
    }
}
