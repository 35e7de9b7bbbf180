package com.alvonor.touchPTT;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.alvonor.GetHttpResponse.GetHttpResponseServer;
import com.alvonor.GetHttpResponse.MyResultReceiver;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives results from GetHttpResponseServer through MyResultReceiver and dispatches on the
 * "action" extra and the result code. 1230 carries download progress. 2340 carries a finished
 * fetch, with the body in "data" or a loadimage outcome. 3450 carries a failure, with an
 * "errorcode" and sometimes an address in "data" to follow. Every follow-up request is queued with
 * addToQueue and comes back through this same method.
 */
public class mainActivity extends AppCompatActivity implements MyResultReceiver.Receiver {

    private static int cachedSdkInt = -1;
    private LinearLayout contentLayout;
    private int skippedCount;
    private TextView titleTextView;
    private MenuItem firstMenuItem;
    private MenuItem secondMenuItem;
    private mainActivity activity;
    private RelativeLayout rootLayout;
    private float markerPosition = 987987.0F;
    public ArrayList<String> currentUrls = new ArrayList<>();
    private int stateCounter = 0;
    private int maxWidth = 320;
    private int maxHeight = 480;
    private float scaledDensity = 1.0F;
    private boolean busyFlag = false;
    private ArrayList itemList = new ArrayList<>();
    private boolean enabledFlag = true;
    private boolean toastShowing = false;
    public long lastdatedir = 0L;
    private float downloadCredit = 3.0F;
    private LinkedList pendingQueue = new LinkedList<>();
    private LinkedList waitingQueue = new LinkedList<>();
    private LinkedList finishedDownloads = new LinkedList<>();

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) throws Exception {
        Bundle extraData = null;
        String turl;
        String url;
        String action = null;
        String uindex = null;
        boolean showrunning=true;

        // Without resultData, extraData stays null, action stays null and no action branch runs.
        if (resultData != null) {
            extraData = resultData.getBundle("Extras");
        }

        boolean notry;
        boolean downloadonly;
        //check行為以及狀態
        if (extraData != null) {
            action = extraData.getString("action");
            uindex = extraData.getString("uindex");
            // Progress text is shown unless the request explicitly set "showrunning" to false.
            showrunning = extraData.getBoolean("showrunning", true);
        }
        // 1230 reports download progress
        if (resultCode == 1230) {
            try {

                turl = extraData.getString("turl");
                url = extraData.getString("url");

                long r = resultData.getLong("running", -1);
                long t = resultData.getLong("length", -1);
                // A length or running count of -1 means the bundle did not hold it, and a zero
                // length would divide by zero. In either case no progress text is shown.
                if (t > 0 && r > 0) {

                    // Multiplying before dividing keeps the integer percentage from rounding to
                    // zero. For example, r = 512 and t = 2048 gives 51200 / 2048 = 25, shown as
                    // "25%".
                    if (showrunning)setRunningStatus(url, turl, (r * 100 / t) + "%");
                }

            } catch (Exception e) {
            }

        } else if (resultCode == 2340 || resultCode == 3450) {
            try {

                url = extraData.getString("url");
                turl = extraData.getString("turl");
                //从待下载队列中清除
                for (Intent i: (LinkedList<Intent>) finishedDownloads) {
                    String u = i.getStringExtra("url");
                    if (url.equals(u)) {
                        finishedDownloads.remove(i);
                    }
                }

            } catch (Exception e) {
            }

            try {
                url=extraData.getString("url");
                turl=extraData.getString("turl");

                // Running titles are cleared for every finished or failed result, before the
                // action-specific handling runs.
                removeRunningTitles(url,turl);

            } catch (Exception e) {
            }
        }

        //loadimage
        if ("loadimage".equals(action)) {
            String desc = extraData.getString("desc");
            // Each action reads "downloadonly" with a default of true, so a request without it is
            // treated as download-only.
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                log("mainActivity", "loadimage f");

                int loadimageerror = resultData.getInt("loadimageerror", -1);
                if (loadimageerror == 0) {
                    String imgpath = null;
                    String imgspath = null;
                    String extname = null;
                    imgpath = resultData.getString("imgpath");
                    imgspath = resultData.getString("imgspath");
                    extname = resultData.getString("extname");
                    // lastdatedir is updated from each successful image load and passed on with
                    // later image requests.
                    lastdatedir = resultData.getLong("lastdatedir", 0);
                    boolean inList = false;
                    for (String t : currentUrls) {
                        if (t.equals(turl)) {
                            inList = true;
                        }

                    }
                    extraData.getBoolean("yuandroidd", false);
                    log("mainActivity", "loadimage path " + inList + " " + url + " => " + imgpath);
                    log("mainActivity", "loadimage spath => " + imgspath);
                    log("mainActivity", "loadimage turl => " + turl);
                    log("mainActivity", "loadimage lastdatedir => " + lastdatedir);

                        // This adds a picture view only when turl is still in currentUrls and
                        // either downloadonly is false or a pic view is showing. Every other case
                        // counts as skipped.
                        if (!((downloadonly&&!isPicViewShowing()) || !inList)) {
                            PicViewLL pv = makePicView(url, turl, desc, false, 0);
                            addPicView(pv, imgspath, turl,uindex,extname);
                            log("mainActivity", "add pv " + imgspath);
                        }else {
                            skippedCount++;
                        }

                        showABTitle(false);
                    } else {
                        log("mainActivity", "loadimage fail " + loadimageerror);
                        // Only loadimageerror 1 is recorded in the cache DB. Any other failure
                        // code clears the limits for both turl and url instead.
                        if (loadimageerror != 1) {
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                        } else {
                            String timestamp = Long.toString(System.currentTimeMillis());
                            // With "nodate" set, the cache row is stored with the timestamp "0"
                            // instead of the current time.
                            String datestamp = extraData.getBoolean("nodate", false) ? "0" : timestamp;
                            CacheDBContentProvider.insertURLtoDB(activity, url, null, null, datestamp, turl);
                        }

                        skippedCount++;

                        showABTitle(false);

                        boolean inList = false;
                        for (String t : currentUrls) {
                            if (t.equals(turl)) {
                                inList = true;
                            }
                        }
                        // This is the same test as in the success branch: the host session opens
                        // only for a turl still listed in currentUrls and only when the result is
                        // meant to be displayed.
                        if ((!downloadonly || isPicViewShowing()) && inList) {
                            openHostSession(turl, uindex);
                        }
                        if (loadimageerror == 2) {
                            if (!toastShowing) {
                                Toast.makeText(activity, R.string.terminal_SDCARDissue, Toast.LENGTH_LONG).show();
                                toastShowing = true;
                                // toastShowing is reset after 2000 ms, so repeated storage
                                // failures show at most one toast per two-second window.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainActivity.this.toastShowing = false;
                                    }
                                }, 2000L);
                            }
                        } else if (loadimageerror == 3) {
                            if (!toastShowing) {
                                Toast.makeText(activity, R.string.terminal_SDCARDissue2, Toast.LENGTH_LONG).show();
                                toastShowing = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainActivity.this.toastShowing = false;
                                    }
                                }, 2000L);
                            }
                        } else if (loadimageerror == 4) {
                            log("mainActivity", "something error " + resultData.getString("errormessage"));
                        }
                    }
            } else if (resultCode == 3450) {
                url = extraData.getString("url");


                turl = extraData.getString("turl");
                try {
                    String e = resultData.getString("errorcode");
                    // A 404 on a YouTube maxresdefault thumbnail is retried once as hqdefault.jpg.
                    // notry is set to true, so a failure of that retry takes the hqdefault path
                    // below rather than retrying again.
                    if ("404".equals(e) && url.contains("img.youtube.com") && url.contains("maxresdefault.jpg")) {
                        //trying hqdefault.jpg
                        log("mainActivity", "404 " + url);
                        String hqUrl = url.replace("maxresdefault.jpg", "hqdefault.jpg");
                        Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                        mServiceIntent.putExtra("action", "loadimage");
                        Handler mHandler = new Handler();
                        MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                        mReceiver.setReceiver(activity);
                        mServiceIntent.putExtra("receiver", mReceiver);
                        mServiceIntent.putExtra("url", hqUrl);
                        mServiceIntent.putExtra("uindex", uindex);
                        mServiceIntent.putExtra("desc", desc);
                        mServiceIntent.putExtra("turl", turl);
                        mServiceIntent.putExtra("notry", true);
                        mServiceIntent.putExtra("downloadonly", downloadonly);
                        mServiceIntent.putExtra("lastdatedir", lastdatedir);
                        mServiceIntent.putExtra("maxWidth", maxWidth);
                        mServiceIntent.putExtra("maxHeight", maxHeight);
                        mServiceIntent.putExtra("scaledDensity", scaledDensity);
                        addToQueue(mServiceIntent, true);
                        // Returning here skips all later failure handling, because the retry's own
                        // result will come back through this method.
                        return;


                    } else {
                        e = resultData.getString("errorcode");
                        // A 404 on the hqdefault thumbnail falls back to the oEmbed JSON lookup,
                        // which the "youtube_json" branch handles.
                        if ("404".equals(e) && url.contains("img.youtube.com") && url.contains("hqdefault.jpg")) {
                            log("mainActivity", "404 " + url);
                            String id = null;
                            try {
                                List<String> paths = Uri.parse(url).getPathSegments();
                                // The video id is taken as the second-to-last path segment. For
                                // example, /vi/ID/hqdefault.jpg gives ID. If parsing throws, id
                                // stays null and the literal "null" ends up in the oEmbed query.
                                id = paths.get(paths.size() - 2);
                            } catch (Exception e1) {
                            }
                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "youtube_json");
                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", "https://www.youtube.com/oembed?url=https://www.youtube.com/watch?v=" + id + "&format=json");
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);
                            mServiceIntent.putExtra("notry", true);
                            addToQueue(mServiceIntent, true);
                            return;


                        }
                        byte[] data = null;
                        if (resultData.getByteArray("data") != null) {

                            data = resultData.getByteArray("data");
                            String str = new String(data, "UTF-8");

                            log("mainActivity", "loadimage e " + str);
                            // When notry is set, a redirect address in the error body is not
                            // followed, and the request ends in the common failure tail.
                            notry = extraData.getBoolean("notry", false);
                            if (!notry) {
                                // A 3450 body that is not an absolute http(s) address is treated
                                // as a failure. The one exception is "/notfound.png" for a ppt.cc
                                // url, which re-resolves turl as a short URL.
                                if (!str.toLowerCase().startsWith("http://") && !str.toLowerCase().startsWith("https://")) {
                                    // The short-URL lookup is given turl, not url, as its address.
                                    if (str.equals("/notfound.png") && url.toLowerCase().startsWith("http://ppt.cc/")) {
                                        Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);

                                        mServiceIntent.putExtra("action", "shorturl");

                                        Handler mHandler = new Handler();
                                        MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                                        mReceiver.setReceiver(activity);
                                        mServiceIntent.putExtra("receiver", mReceiver);
                                        mServiceIntent.putExtra("url", turl);
                                        mServiceIntent.putExtra("uindex", uindex);
                                        mServiceIntent.putExtra("turl", turl);
                                        mServiceIntent.putExtra("notry", true);
                                        mServiceIntent.putExtra("downloadonly", downloadonly);
                                        addToQueue(mServiceIntent, true);
                                        return;

                                    }
                                    log("mainActivity", "ERROR");
                                    log("mainActivity", "loadimage e0 error");
                                    clearLimitsForUrl(turl);
                                    clearLimitsForUrl(url);
                                    // This is the common failure tail used throughout. When the
                                    // result is download-only and no pic view is showing, it only
                                    // bumps skippedCount and refreshes the title. Otherwise it
                                    // opens the host session for turl.
                                    if (downloadonly && !isPicViewShowing()) {

                                        skippedCount++;

                                        showABTitle(false);
                                    } else {
                                        openHostSession(turl, uindex);
                                    }
                                } else if (url.toLowerCase().startsWith("http://ppt.cc/")) {
                                    // the short url pointed elsewhere, resolve it again
                                    Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);

                                    mServiceIntent.putExtra("action", "shorturl");

                                    Handler mHandler = new Handler();
                                    MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                                    mReceiver.setReceiver(activity);
                                    mServiceIntent.putExtra("receiver", mReceiver);
                                    mServiceIntent.putExtra("url", str);
                                    mServiceIntent.putExtra("uindex", uindex);
                                    mServiceIntent.putExtra("turl", turl);
                                    mServiceIntent.putExtra("notry", true);
                                    mServiceIntent.putExtra("downloadonly", downloadonly);
                                    addToQueue(mServiceIntent, true);
                                } else {
                                    // try again with the returned address
                                    Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                                    mServiceIntent.putExtra("action", "loadimage");
                                    Handler mHandler = new Handler();
                                    MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                                    mReceiver.setReceiver(activity);
                                    mServiceIntent.putExtra("receiver", mReceiver);
                                    mServiceIntent.putExtra("url", str);
                                    mServiceIntent.putExtra("uindex", uindex);
                                    mServiceIntent.putExtra("turl", turl);
                                    mServiceIntent.putExtra("desc", desc);
                                    mServiceIntent.putExtra("notry", true);
                                    mServiceIntent.putExtra("downloadonly", downloadonly);
                                    mServiceIntent.putExtra("lastdatedir", lastdatedir);
                                    mServiceIntent.putExtra("maxWidth", maxWidth);
                                    mServiceIntent.putExtra("maxHeight", maxHeight);
                                    mServiceIntent.putExtra("scaledDensity", scaledDensity);
                                    addToQueue(mServiceIntent, true);
                                }
                            } else {
                                log("mainActivity", "ERROR");

                                log("mainActivity", "loadimage e1 error");
                                clearLimitsForUrl(turl);
                                clearLimitsForUrl(url);
                                if (downloadonly && !isPicViewShowing()) {

                                    skippedCount++;

                                    showABTitle(false);
                                } else {
                                    openHostSession(turl, uindex);
                                }
                            }
                        } else {
                            log("mainActivity", "loadimage e2 error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }
                            }

                    }
                }catch(
                Exception e)

                {

                    // Any exception in the 3450 handling, including a null url, ends in the same
                    // failure tail as the explicit error branches.
                    e.printStackTrace();
                    log("mainActivity", "loadimage e3 error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }
                }
        }
        //短網址-短網址
        else if ("shorturl".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                turl = extraData.getString("turl");
                url = extraData.getString("url");
                byte[] data = null;
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                // A page with this title is the short-URL landing page, so the target is the first
                // anchor with target="_blank".
                String pageTitle = "<title>來個 PPT 短網址</title>";

                if (str.contains(pageTitle)) {
                    Pattern pathPattern = Pattern.compile("<a target=\"_blank\" href=\"(.*?)\"", Pattern.UNICODE_CASE);
                    Matcher matcher = pathPattern.matcher(str);
                    if (matcher.find()) {
                        url = matcher.group(1);
                        addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                        return;

                    }

                } else if (str.startsWith("<!DOCTYPE")) {
                    // A body starting with a DOCTYPE is searched for a meta refresh whose content
                    // is exactly "1; url=...".
                    Pattern pathPattern = Pattern.compile("<meta http-equiv=\"refresh\" content=\"1; url=(.*?)\">", Pattern.UNICODE_CASE);
                    Matcher matcher = pathPattern.matcher(str);
                    if (matcher.find()) {
                        url = matcher.group(1);
                        addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                        return;

                    }

                }
                // When neither pattern matches, url is recorded in the cache DB under itself as
                // the target, and the host session opens on url rather than turl.
                log("mainActivity", "shorturl f " + str);
                turl = extraData.getString("turl");
                url = extraData.getString("url");
                String timestamp = Long.toString(System.currentTimeMillis());
                CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, url);
                if (downloadonly && !isPicViewShowing()) {

                    skippedCount++;

                    showABTitle(false);
                } else {
                    openHostSession(url, uindex);
                }
            }else if (resultCode == 3450) {
                byte[] data = null;
                turl = extraData.getString("turl");
                url = extraData.getString("url");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "shorturl e " + str);
                    // On a short-URL error, an absolute address in the body is loaded as the
                    // picture directly.
                    if (str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://")) {
                        log("mainActivity", "shorturl e u " + url);
                        log("mainActivity", "shorturl e t " + turl);
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                        return;
                    } else {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "shorturl e error");
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(url, uindex);
                        }
                    }

                } else {
                    log("mainActivity", "shorturl e error");
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(url, uindex);
                    }
                }
            }
        }
        //imgur
        else if ("imgur".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                // The attribute data-react-helmet="true" is removed first, so that the patterns
                // below find the key and the href or content separated only by whitespace.
                str = str.replace("data-react-helmet=\"true\"", "");
                Pattern pathPattern = Pattern.compile("\"image_src\"[\\s\\t]+href=\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher matcher = pathPattern.matcher(str);
                pathPattern = Pattern.compile("\"twitter:image\"[\\s\\t]+content=\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher tmatcher = pathPattern.matcher(str);
                pathPattern = Pattern.compile("\"og:image\"[\\s\\t]+content=\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher og2matcher = pathPattern.matcher(str);
                // The candidates are tried in a fixed order: gifUrl, then an i.imgur.com .mp4,
                // then image_src, then twitter:image, then og:image. Only the first that matches
                // is used.
                pathPattern = Pattern.compile("\"(https?://i\\.imgur\\.com/([a-zA-Z0-9]*?)\\.mp4)\"", Pattern.UNICODE_CASE);
                Matcher mp4matcher = pathPattern.matcher(str);
                pathPattern = Pattern.compile("gifUrl:[\\s\\t]+'(.*?)'", Pattern.UNICODE_CASE);
                Matcher gifmatcher = pathPattern.matcher(str);
                if (gifmatcher.find()) {
                    log("mainActivity", "imgur gif found " + gifmatcher.group(1));
                    String findurl = gifmatcher.group(1);
                    // A protocol-relative gif address such as //i.imgur.com/x.gif is given the
                    // https: scheme.
                    if (findurl.startsWith("//")) {
                        findurl = "https:" + findurl;
                    }
                    addPicture(findurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else if (mp4matcher.find()) {
                    log("mainActivity", "imgur mp4 found " + mp4matcher.group(1));
                    String findurl = mp4matcher.group(1);
                    addPicture(findurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else if (matcher.find()) {
                    log("mainActivity", "imgur src found " + matcher.group(1));
                    String findurl = matcher.group(1);
                    addPicture(findurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else if (tmatcher.find()) {
                    log("mainActivity", "imgur t found " + tmatcher.group(1));
                    String findurl = tmatcher.group(1);
                    addPicture(findurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else if (og2matcher.find()) {
                    log("mainActivity", "imgur 2 found " + og2matcher.group(1));
                    String findurl = og2matcher.group(1);
                    addPicture(findurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    // When no candidate matches, url is recorded in the cache DB against turl, so
                    // the failure is stored rather than having its limits cleared.
                    log("mainActivity", "imgur f error");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "imgur e1 " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), url, true, downloadonly, uindex);
                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "imgur e2 error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "imgur e3 error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //imgur 圖片列表
        else if ("imgura".equals(action)) {
            String desc = extraData.getString("desc");
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                String hash;
                String ext;
                int ct = 0;
                List<String> urlList = new ArrayList<String>();
                try {
                    JSONObject jo = new JSONObject(str);
                    // The album is read only when "success" is true and "status" is 200. A JSON
                    // error leaves ct at whatever value was read before the exception.
                    if (jo.getBoolean("success")) {
                        if (jo.getInt("status") == 200) {
                            jo = jo.getJSONObject("data");
                            ct = jo.getInt("count");
                            JSONArray jas = jo.getJSONArray("images");
                            // The loop runs to the "count" value, not to the array length.
                            for (int l = 0; l < ct; l++) {
                                jo = jas.getJSONObject(l);
                                hash = jo.getString("hash");
                                ext = jo.getString("ext");
                                String imgu = "https://i.imgur.com/" + hash + ext;
                                urlList.add(imgu);
                                log("mainActivity", "imgura url[" + l + "]=" + imgu);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                // A single image is loaded as an ordinary picture. Several images are sent as one
                // loadimage request with an "imgs" list.
                if (ct == 1) {
                    log("mainActivity", "imgura found 1 " + urlList.get(0));
                    addPicture(urlList.get(0), extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else if (ct > 1) {
                    log("mainActivity", "imgura found " + ct);
                    // Limits are cleared for both addresses before the multi-image request is
                    // queued.
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);

                    Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                    mServiceIntent.putExtra("action", "loadimage");

                    Handler mHandler = new Handler();
                    MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                    mReceiver.setReceiver(activity);
                    mServiceIntent.putExtra("receiver", mReceiver);
                    mServiceIntent.putExtra("imgs", (ArrayList) urlList);
                    mServiceIntent.putExtra("desc", desc);
                    // The "#OpenInWebUrL" fragment plus the CRC32 hex of turl is appended to url,
                    // and it is appended to the other image addresses built in this method as
                    // well.
                    mServiceIntent.putExtra("url", url+"#OpenInWebUrL" + crc32Hex(turl));
                    mServiceIntent.putExtra("uindex", uindex);
                    mServiceIntent.putExtra("turl", turl);
                    mServiceIntent.putExtra("notry", true);
                    mServiceIntent.putExtra("downloadonly", downloadonly);
                    mServiceIntent.putExtra("lastdatedir", lastdatedir);
                    mServiceIntent.putExtra("maxWidth", maxWidth);
                    mServiceIntent.putExtra("maxHeight", maxHeight);
                    mServiceIntent.putExtra("scaledDensity", scaledDensity);

                    addToQueue(mServiceIntent, true);
                } else {
                    log("mainActivity", "imgura f error");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "imgura e1 " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), url, true, downloadonly, uindex);
                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "imgura e2 error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "imgura e3 error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //miupix處理
        else if ("miupix".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                Pattern pathPattern = Pattern.compile("href=\"(https?://miupix.cc/dl/(.*?))\"", Pattern.UNICODE_CASE);
                Matcher matcher = pathPattern.matcher(str);
                if (matcher.find()) {
                    log("mainActivity", "miupix found " + matcher.group(1));
                    url = matcher.group(1);
                    addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    log("mainActivity", "miupix f error");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "miupix e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), url, true, downloadonly, uindex);
                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "miupix e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "miupix e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //Twitch.tv解析
        else if ("twitch_json".equals(action)) {
            // "step" selects the Twitch stage. Step 0 is one combined JSON. Step 1 is user data
            // that leads to a stream query at step 2. Any step above 1 is a stream result.
            int s = extraData.getInt("step", 0);
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                if (s == 0) {
                    log("mainActivity", "got twitch " + s);
                    String picUrl = null;
                    String picDesc = null;
                    boolean found = false;
                    try {
                        JSONObject jo = new JSONObject(str);
                        String imgu = jo.getString("pic1");
                        String img0 = jo.getString("pic0");
                        String imgr = jo.getString("pic");
                        int lives = jo.getInt("lives");
                        String title = jo.getString("title");
                        String desc = jo.getString("desc");
                        String username = jo.getString("user");

                        // A "lives" value of 0 or more is treated as live. A negative value is
                        // treated as offline.
                        if (lives >= 0) {
                            log("mainActivity", "twitch live " + username);
                            // The thumbnail template's {width} and {height} placeholders are
                            // filled with 1920 and 1080.
                            imgu = imgu.replace("{width}", "1920");
                            imgu = imgu.replace("{height}", "1080");
                            picUrl = imgu + "#OpenInWebUrL" + crc32Hex(turl);
                            // The live description takes the form "<lives> |<title>". For example,
                            // 12 viewers and the title "Demo" give "12 |Demo".
                            picDesc = "" + lives + " |" + title;
                        } else {
                            log("mainActivity", "twitch offline " + username);
                            // An empty pic0 keeps "pic" as the offline image.
                            if (img0.length() > 0) {
                                imgr = img0;
                            }
                            // "#OffLine" is appended after the CRC fragment for offline channels.
                            picUrl = imgr + "#OpenInWebUrL" + crc32Hex(turl) + "#OffLine";
                            picDesc = desc;
                        }
                        found = true;
                    } catch (Exception e) {
                    }
                    if (found) {
                        // Step 0 always passes true for notry, so the resulting picture request is
                        // not followed further.
                        addPictureWithDesc(picUrl, true, turl, true, downloadonly, picDesc, false, true, uindex);
                    } else {
                        log("mainActivity", "twitch no found ");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }
                } else if (s == 1) {
                    log("mainActivity", "got twitch " + s);
                    String imgoff = null;
                    String imgu0 = null;
                    String id = null;
                    String desc = null;
                    // If the user JSON fails to parse, the step-2 request still goes out, using
                    // this placeholder address.
                    String user = "https://google.com";
                    try {
                        JSONObject jo = new JSONObject(str);
                        id = jo.getJSONArray("data").getJSONObject(0).getString("id");

                        desc = jo.getJSONArray("data").getJSONObject(0).getString("description");
                        imgu0 = jo.getJSONArray("data").getJSONObject(0).getString("offline_image_url");
                        imgoff = jo.getJSONArray("data").getJSONObject(0).getString("profile_image_url");
                        // A non-empty offline_image_url takes precedence over profile_image_url.
                        if (imgu0.length() > 0) {
                            imgoff = imgu0;
                        }
                        user = "https://api.twitch.tv/kraken/streams/" + id;
                        log("mainActivity", "twitch id=" + id + " pic " + imgu0 + " desc " + desc + " nu=" + user);
                    } catch (Exception e) {
                    }
                    Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                    mServiceIntent.putExtra("action", "twitch_json");

                    Handler mHandler = new Handler();
                    MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                    mReceiver.setReceiver(activity);
                    mServiceIntent.putExtra("step", 2);
                    mServiceIntent.putExtra("receiver", mReceiver);
                    mServiceIntent.putExtra("url", user);
                    mServiceIntent.putExtra("uindex", uindex);
                    mServiceIntent.putExtra("turl", turl);
                    mServiceIntent.putExtra("notry", extraData.getBoolean("notry", false));
                    // The twcid and twtoken extras are passed on unchanged to the next step.
                    mServiceIntent.putExtra("twcid", extraData.getString("twcid"));
                    mServiceIntent.putExtra("twtoken", extraData.getString("twtoken"));
                    mServiceIntent.putExtra("downloadonly", downloadonly);
                    // The step-1 description and image travel with the request, so that step 2 can
                    // fall back to them when the stream is offline.
                    mServiceIntent.putExtra("twitchdesc", desc);
                    mServiceIntent.putExtra("twitchimg", imgoff);
                    addToQueue(mServiceIntent, true);
                } else if (s > 1) {
                    log("mainActivity", "got twitch " + s);
                    String desc = extraData.getString("twitchdesc");
                    String imgoff = extraData.getString("twitchimg");
                    String imgu0 = "";
                    String liveDesc = null;
                    boolean offline = true;
                    // Any missing stream field leaves offline set to true, so a parse failure is
                    // handled as offline.
                    try {
                        JSONObject jo = new JSONObject(str);
                        imgu0 = jo.getJSONObject("stream").getJSONObject("preview").getString("large");
                        String user = jo.getJSONObject("stream").getJSONObject("channel").getString("display_name");
                        String view = jo.getJSONObject("stream").getString("viewers");
                        String game = jo.getJSONObject("stream").getString("game");
                        liveDesc = user + " Playing " + game + " | " + view;
                        offline = false;
                    } catch (Exception e) {
                    }
                    if (!offline) {
                        log("mainActivity", "twitch live " + imgu0);
                        addPictureWithDesc(imgu0 + "#OpenInWebUrL" + crc32Hex(turl), extraData.getBoolean("notry", false), turl, true, downloadonly, liveDesc, false, true, uindex);
                    } else {
                        log("mainActivity", "twitch offline");
                        // The offline result always uses notry true, together with the step-1
                        // image and description.
                        addPictureWithDesc(imgoff + "#OpenInWebUrL" + crc32Hex(turl) + "#OffLine", true, turl, true, downloadonly, desc, false, true, uindex);

                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "twitch e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), url, true, downloadonly, uindex);
                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "twitch e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "twitch e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //youtube處理
        else if ("youtube_json".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                boolean haimg = false;
                String imgu = "";
                try {
                    JSONObject jo = new JSONObject(str);
                    // Any JSON failure or a missing thumbnail_url counts as "not found".
                    imgu = jo.getString("thumbnail_url");
                    haimg = true;
                } catch (Exception e) {
                    haimg = false;
                }
                if (haimg) {
                    log("mainActivity", "youtube found " + imgu);
                    addPicture(imgu, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    log("mainActivity", "youtube f error");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "youtube e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), url, true, downloadonly, uindex);
                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "youtube e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "youtube e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //dropbox處理
        else if ("dropbox".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                // The image address is the first string argument of FilePreview.init_photo in the
                // page.
                Pattern pathPattern = Pattern.compile("FilePreview\\.init_photo\\(\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher matcher = pathPattern.matcher(str);
                if (matcher.find()) {
                    log("mainActivity", "dropbox found " + matcher.group(1));
                    url = matcher.group(1);
                    addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    log("mainActivity", "dropbox f error");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "dropbox e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        //抓到圖片
                        addPicture(str, extraData.getBoolean("notry", false), url, true, downloadonly, uindex);
                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "dropbox e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "dropbox e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //flickr處理
        else if ("flickr".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                // og:image is looked for in property= form first, then in name= form.
                Pattern pathPattern = Pattern.compile("<meta property=\"og:image\" content=\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher matcher = pathPattern.matcher(str);
                pathPattern = Pattern.compile("<meta name=\"og:image\" content=\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher matcher2 = pathPattern.matcher(str);
                if (matcher.find()) {
                    log("mainActivity", "flickr found " + matcher.group(1));
                    String imgurl = matcher.group(1);
                    addPicture(imgurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else if (matcher2.find()) {
                    log("mainActivity", "flickr found2 " + matcher2.group(1));
                    String imgurl = matcher2.group(1);
                    addPicture(imgurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    log("mainActivity", "flickr f error ");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if (resultCode == 3450) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "flickr e " + str);
                    if (!( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://")))
                    {

                        // A site-relative /photos/ path is prefixed with the flickr host and
                        // followed even when notry is set. The follow-up itself carries notry
                        // true.
                        if(str.toLowerCase().startsWith("/photos/")) {
                            // downloadCredit is incremented each time one of these error branches
                            // queues a follow-up request.
                            downloadCredit++;
                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);

                            mServiceIntent.putExtra("action", "flickr");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", "http://www.flickr.com" + str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);
                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                            return;
                        }
                        log("mainActivity", "ERROR");
                        log("mainActivity", "flickr e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    } else {

                        notry = extraData.getBoolean("notry", false);
                        // An absolute redirect address is followed only once, because the
                        // follow-up carries notry true.
                        if (!notry) {
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);

                            mServiceIntent.putExtra("action", "flickr");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);
                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }
                    }

                }
                else {
                    log("mainActivity", "flickr e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //twitter處理
        else if ("twitter".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                log("mainActivity", "got twitter");
                // DOTALL lets the main-content capture span line breaks up to main-tweet-actions.
                Pattern pathPattern = Pattern.compile("<div id=\"main_content\">(.*?)main-tweet-actions", Pattern.DOTALL);
                Matcher matcher = pathPattern.matcher(str);
                boolean notfound = false;
                String text = null;
                String img = null;
                if (matcher.find()) {
                    String main = matcher.group(1);
                    log("mainActivity", "twitter found ");
                    // Group 3 is the tweet text after the opening tag and the first inner '>'.
                    pathPattern = Pattern.compile("<div class=\"tweet-text\"(.*?)>(.*?)>(.*?)</div>", Pattern.DOTALL);
                    matcher = pathPattern.matcher(main);
                    if (matcher.find()) {
                        String str_ = matcher.group(3);
                        // pic.twitter.com links are removed from the text before the HTML is
                        // stripped.
                        pathPattern = Pattern.compile("<a href=\"https://t\\.co/(.*?)>pic\\.twitter\\.com/(.*?)</a>", Pattern.DOTALL);
                        matcher = pathPattern.matcher(str_);
                        if (matcher.find()) {
                            text = matcher.replaceAll("");
                        } else {
                            text = str_;
                        }
                        text = stripHtml(text);
                        log("mainActivity", "twitter text found " + text);
                    }
                    pathPattern = Pattern.compile("<img src=\"(.*?)\"", Pattern.DOTALL);
                    matcher = pathPattern.matcher(main);
                    if (matcher.find()) {
                        img = matcher.group(1);
                        // The ":small" size suffix is removed, so the image is requested without
                        // it.
                        img = img.replace(":small", "");
                        log("mainActivity", "twitter img found " + img);
                    }


                    // The tweet counts as found if either text or an image was extracted.
                    if (text == null && img == null) {
                        notfound = true;
                    } else {
                        notfound = false;
                    }
                } else {
                    notfound = true;
                }


                if (!notfound) {

                    if (img != null) {

                        log("mainActivity", "Twitter added +img");

                        // A missing text falls back to the label "Twitter".
                        if (text == null) {
                            text = "Twitter";
                        }

                        addPictureWithDesc(img, extraData.getBoolean("notry", false), turl, true, downloadonly, text, true, false, uindex);
                    } else {
                        if (text == null) {
                            text = "Twitter";
                        }
                        log("mainActivity", "Twitter added no img");
                        // Text is stored under a "desc:"-prefixed key for turl, and also for url
                        // when that differs.
                        if (text.length() > 0) {
                            String timestampDesc = Long.toString(System.currentTimeMillis());
                            CacheDBContentProvider.insertURLtoDB(activity, "desc:" + turl, null, null, timestampDesc, text);
                            if (!url.equals(turl))
                                CacheDBContentProvider.insertURLtoDB(activity, "desc:" + url, null, null, timestampDesc, text);
                        }
                        url = extraData.getString("url");
                        String timestamp = Long.toString(System.currentTimeMillis());
                        CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);

                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            // A text-only tweet opens the session with that text instead of a host
                            // session.
                            openSession(turl, text, uindex);
                        }
                    }

                } else {
                    log("mainActivity", "twitter f error ");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }

            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "twitter e " + str);
                    // Besides absolute addresses, a site-relative path longer than two characters
                    // is accepted as a redirect target.
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://") || (str.startsWith("/") && str.length()>2))
                    {
                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            if (str.startsWith("/") && str.length() > 2){
                                // Relative paths are resolved against the mobile twitter host.
                                str = "https://mobile.twitter.com" + str;
                            }
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "twitter");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);
                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "twitter e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "twitter e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //anyurl處理
        else if ("anyurl".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");

                String charset = null;
                data = resultData.getByteArray("data");
                // The body is first decoded as UTF-8 only to find a declared charset.
                String str = new String(data, "UTF-8");
                Pattern pathPattern0 = Pattern.compile("<meta (.*?)>");
                Matcher matcher0 = pathPattern0.matcher(str);

                // look for a declared charset in the meta tags
                while (matcher0.find()) {
                    // Both unquoted and quoted charset values are accepted. The tag text is
                    // lowercased first, and the first match wins.
                    Pattern pathPattern = Pattern.compile("charset=([\\w-]+)");
                    Matcher matcher = pathPattern.matcher(matcher0.group(1).toLowerCase());
                    if (matcher.find()) {
                        charset = matcher.group(1);
                        log("mainActivity", "anyurl found 1 charset=" + matcher.group(1));
                        break;
                    }
                    pathPattern = Pattern.compile("charset=[\"']([\\w-]+)[\"']");
                    matcher = pathPattern.matcher(matcher0.group(1).toLowerCase());
                    if (matcher.find()) {
                        charset = matcher.group(1);
                        log("mainActivity", "anyurl found 2 charset=" + matcher.group(1));
                        break;
                    }
                }

                // The body is decoded again with the declared charset. If that charset is
                // unsupported, the UTF-8 text is kept.
                if (charset != null) {
                    try {
                        data = resultData.getByteArray("data");
                        str = new String(data, charset);

                    } catch (Exception e) {
                        log("mainActivity", "anyurl encode e " + e.toString());
                    }
                }
                pathPattern0 = Pattern.compile("<meta (.*?)>");
                Matcher matcher;
                matcher0 = pathPattern0.matcher(str);
                boolean notfound = true;
                String text = null;
                String desc = null;
                String img = null;
                String ogtitle = null;
                while (matcher0.find()) {
                    Pattern pathPattern;
                    String line = matcher0.group();
                    // Each field keeps the first value found across all meta tags, so later tags
                    // never replace it.
                    if (line.contains("\"og:description\"") || line.contains("'og:description'")) {
                        pathPattern = Pattern.compile("content=[\"'](.*?)[\"']", Pattern.UNICODE_CASE);
                        matcher = pathPattern.matcher(line);
                        if (matcher.find()) {
                            if (desc == null) desc = matcher.group(1);
                            log("mainActivity", "anyurl found og:desc " + desc);
                        }
                    }
                    if (line.contains("\"description\"") || line.contains("'description'")) {
                        pathPattern = Pattern.compile("content=[\"'](.*?)[\"']", Pattern.UNICODE_CASE);
                        matcher = pathPattern.matcher(line);
                        if (matcher.find()) {
                            if (desc == null) desc = matcher.group(1);
                            log("mainActivity", "anyurl found desc " + desc);
                        }
                    }
                    if (line.contains("\"og:title\"") || line.contains("'og:title'")) {
                        pathPattern = Pattern.compile("content=[\"'](.*?)[\"']", Pattern.UNICODE_CASE);
                        matcher = pathPattern.matcher(line);
                        if (matcher.find()) {
                            if (ogtitle == null) ogtitle = matcher.group(1);

                            log("mainActivity", "anyurl found ogtitle " + ogtitle);
                        }
                    }
                    // Within a single tag, twitter:image is checked before og:image. Across tags,
                    // the first image seen wins. Only addresses starting with "http" count.
                    if (line.contains("\"twitter:image\"") || line.contains("'twitter:image'")) {
                        pathPattern = Pattern.compile("content=[\"'](.*?)[\"']", Pattern.UNICODE_CASE);
                        matcher = pathPattern.matcher(line);
                        if (matcher.find()) {
                            if (matcher.group(1).toLowerCase().startsWith("http")) {
                                if (img == null)
                                    img = GetHttpResponseServer.unescapeHtml3(matcher.group(1)) + "#OpenInWebUrL" + crc32Hex(turl);
                                log("mainActivity", "anyurl found twimg " + img);
                                notfound = false;
                            }
                        }
                    } else if (line.contains("\"og:image\"") || line.contains("'og:image'")) {
                        pathPattern = Pattern.compile("content=[\"'](.*?)[\"']", Pattern.UNICODE_CASE);
                        matcher = pathPattern.matcher(line);
                        if (matcher.find()) {
                            if (matcher.group(1).toLowerCase().startsWith("http")) {
                                if (img == null)
                                    img = GetHttpResponseServer.unescapeHtml3(matcher.group(1)) + "#OpenInWebUrL" + crc32Hex(turl);
                                log("mainActivity", "anyurl found fbimg " + img);
                                notfound = false;
                            }
                        }
                    }
                }

                pathPattern0 = Pattern.compile("<title>(.*?)</title>");
                matcher0 = pathPattern0.matcher(str);

                if (matcher0.find()) {
                    log("mainActivity", "anyurl found <title>" + matcher0.group(1));
                    if (ogtitle == null) {
                        // The <title> fallback is skipped when either address is on reurl.cc.
                        if (!turl.toLowerCase().contains("://reurl.cc/") && !url.toLowerCase().contains("://reurl.cc/"))
                            ogtitle = matcher0.group(1);
                    }
                }

                // The text is chosen in this order: og:title, then <title>, then a description.
                if (ogtitle != null) text = ogtitle;
                else text = desc;

                // With no image, the text is stored as a description and url is recorded against
                // turl. The session then opens with that text.
                if (notfound) {

                    log("mainActivity", "anyurl nofound " + str.length());
                    if (text != null) {

                        if (text.length() > 0) {
                            String timestampDesc = Long.toString(System.currentTimeMillis());


                            CacheDBContentProvider.insertURLtoDB(activity, "desc:" + turl, null, null, timestampDesc, text);
                            if (!url.equals(turl))
                                CacheDBContentProvider.insertURLtoDB(activity, "desc:" + url, null, null, timestampDesc, text);


                        }
                    }
                    url = extraData.getString("url");
                    turl = extraData.getString("turl");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);

                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                        return;

                    } else {
                        openSession(turl, text, uindex);
                    }

                    return;
                } else {
                    log("mainActivity", "anyurl add " + turl + " " + url);

                    // The image is added without forcing notry. The flags passed here differ from
                    // those in the twitter and twitch calls.
                    addPictureWithDesc(img, extraData.getBoolean("notry", false), turl, true, downloadonly, text, false, false, uindex);
                    return;
                }
            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "anyurl e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {

                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            downloadCredit++;
                            // The "notrys" extra counts down the redirect hops anyurl may follow,
                            // and it starts at 5 when absent. The next request's notry becomes
                            // true once the count read here is 0 or less. For example, the hops
                            // carry 4, 3, 2, 1, 0 and then -1 with notry true, and a failure on
                            // that last hop ends the chain.
                            int notrys=extraData.getInt("notrys", 5);
                            boolean onlytry=(notrys<=0);
                            notrys--;
                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "anyurl");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);

                            mServiceIntent.putExtra("notry", onlytry);
                            mServiceIntent.putExtra("notrys", notrys);
                            // 300 * 1024 = 307200 bytes is passed as "loadsize" on every anyurl
                            // follow-up.
                            mServiceIntent.putExtra("loadsize", 300*1024L);
                            mServiceIntent.putExtra("downloadonly", downloadonly);

                            addToQueue(mServiceIntent, true);
                            log("mainActivity", action + " "+ turl +" follow to "+str);

                        } else {
                            // A redirect after the hop limit is recorded in the cache DB rather
                            // than having its limits cleared.
                            log("mainActivity", "anyurl e notry error");
                            String timestamp = Long.toString(System.currentTimeMillis());
                            CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }
                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "anyurl e no http error");
                        try {
                            data = resultData.getByteArray("data");
                            str = new String(data, "UTF-8");
                            log("mainActivity", "anyurl error:" + str);

                        }
                        catch (Exception e)
                        {

                        }
                        String timestamp = Long.toString(System.currentTimeMillis());
                        CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }

                    }

                }
                else
                {
                    log("mainActivity", "anyurl e no data error");
                    String timestamp;
                    // A no-data error for the original address clears its limits. When url and
                    // turl differ, the failure is recorded against turl instead.
                    if(turl.equals(url)){

                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                    }
                    else
                    {
                        timestamp = Long.toString(System.currentTimeMillis());
                        CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);

                    }

                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //ogimage處理
        else if ("ogimage".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                // Only a meta tag containing property="og:image" is used. Its content attribute
                // may sit anywhere within that tag.
                Pattern pathPattern = Pattern.compile("<meta ((.*?)property=\"og:image\"(.*?))>", Pattern.UNICODE_CASE);
                Matcher matcher = pathPattern.matcher(str);
                Pattern pathPattern2 = Pattern.compile("content=\"(.*?)\"", Pattern.UNICODE_CASE);
                Matcher matcher2;
                boolean notfound = true;
                if (matcher.find()) {
                    matcher2 = pathPattern2.matcher(matcher.group(1));
                    if (matcher2.find()) {
                        log("mainActivity", "ogimage found " + matcher2.group(1));
                        String imgurl = matcher2.group(1);
                        addPicture(imgurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                        notfound = false;
                    }
                }


                if (notfound) {
                    log("mainActivity", "ogimage f error");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "ogimage e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {

                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "ogimage");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);

                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "ogimage e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "ogimage e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //圖圖處理
        else if ("fotopu".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                Pattern pathPattern;
                Matcher matcher;
                // "fullsize" pages are searched for the first image inside <center>. Other pages
                // are searched for og:image.
                if (url.contains("fullsize")) {
                    pathPattern = Pattern.compile("<center>(.*?)<img src=\"(.*?)\"", Pattern.UNICODE_CASE);
                    // Line breaks are removed because this pattern is compiled without DOTALL.
                    str = str.replace("\r", "");
                    str = str.replace("\n", "");
                    matcher = pathPattern.matcher(str);
                    if (matcher.find()) {
                        log("mainActivity", "fotopu found " + matcher.group(2));
                        url = matcher.group(2);
                        addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                    } else {
                        log("mainActivity", "fotopu f error");
                        turl = extraData.getString("turl");
                        url = extraData.getString("url");
                        String timestamp = Long.toString(System.currentTimeMillis());
                        CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }

                    }
                } else {
                    pathPattern = Pattern.compile("<meta property=\"og:image\" content=\"(.*?)\"", Pattern.UNICODE_CASE);
                    matcher = pathPattern.matcher(str);
                    if (matcher.find()) {
                        log("mainActivity", "fotopu found " + matcher.group(1));
                        url = matcher.group(1);
                        addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                    } else {
                        log("mainActivity", "fotopu f error");
                        turl = extraData.getString("turl");
                        url = extraData.getString("url");
                        String timestamp = Long.toString(System.currentTimeMillis());
                        CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }

                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "fotopu e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "fotopu");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);

                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "fotopu e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "fotopu e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //picmoe處理
        else if ("picmoe".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                Pattern pathPattern;
                Matcher matcher;

                // The image address comes from the first [IMG]...[/IMG] code on the page.
                pathPattern = Pattern.compile("\\[IMG\\](.*?)\\[/IMG\\]", Pattern.UNICODE_CASE);
                matcher = pathPattern.matcher(str);
                if (matcher.find()) {
                    String imgurl = matcher.group(1);
                    log("mainActivity", "picmoe found " + imgurl);
                    addPicture(imgurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    log("mainActivity", "picmoe f error ");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "picmoe e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "picmoe");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);

                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "picmoe e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "picmoe e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //imgstw
        else if ("imgstw".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");
                //imgs.tw

                Pattern pathPattern;
                Matcher matcher;

                // Only an imgs.tw /i/ address inside [img] tags is accepted.
                pathPattern = Pattern.compile("\\[img\\](https?://imgs.tw/i/(.*?))\\[/img\\]", Pattern.UNICODE_CASE);
                matcher = pathPattern.matcher(str);
                if (matcher.find()) {
                    String imgurl = matcher.group(1);
                    log("mainActivity", "imgstw found " + imgurl);
                    addPicture(imgurl, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                } else {
                    log("mainActivity", "imgstw f error ");
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "imgstw e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "imgstw");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);

                            mServiceIntent.putExtra("notry", true);
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "imgstw e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "imgstw e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }
        //facebook
        else if ("facebook".equals(action)) {
            downloadonly = extraData.getBoolean("downloadonly", true);
            if (resultCode == 2340) {
                log("mainActivity", "on facebook f");
                byte[] data = null;
                url = extraData.getString("url");
                turl = extraData.getString("turl");
                data = resultData.getByteArray("data");
                String str = new String(data, "UTF-8");

                Pattern pathPattern;
                Matcher matcher;
                pathPattern = Pattern.compile("id=\"fbPhotoImage\" src=\"(.*?)\"", Pattern.UNICODE_CASE);
                matcher = pathPattern.matcher(str);
                Pattern pathPattern2;
                Matcher matcher2;
                pathPattern2 = Pattern.compile("<div class=\"acbk\">(.*?)<img src=\"(.*?)\"", Pattern.UNICODE_CASE);
                matcher2 = pathPattern2.matcher(str);
                boolean notfound = true;
                if (matcher.find()) {
                    url = matcher.group(1);
                    // This specific placeholder gif, and any page with a videoStage div, do not
                    // count as a photo.
                    if (!"https://fbstatic-a.akamaihd.net/rsrc.php/v2/y4/r/-PAXP-deijE.gif".equals(url) && str.contains("<div class=\"videoStage\">") == false) {
                        url = stripHtml(url);
                        log("mainActivity", "facebook found " + url);
                        addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                        notfound = false;
                    }
                } else if (matcher2.find() && url.toLowerCase().contains("m.facebook")) {
                    url = stripHtml(matcher2.group(2));
                    log("mainActivity", "facebook found m " + url);
                    addPicture(url, extraData.getBoolean("notry", false), turl, true, downloadonly, uindex);
                    notfound = false;
                }


                if (notfound) {
                    log("mainActivity", "facebook f error " + str);
                    turl = extraData.getString("turl");
                    url = extraData.getString("url");
                    String timestamp = Long.toString(System.currentTimeMillis());
                    CacheDBContentProvider.insertURLtoDB(activity, url, null, null, timestamp, turl);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }

                }


            }
            else if(resultCode==3450)
            {
                byte[] data=null;
                url= extraData.getString("url");
                turl= extraData.getString("turl");
                if (resultData.getByteArray("data") != null) {
                    data = resultData.getByteArray("data");
                    String str = new String(data, "UTF-8");
                    log("mainActivity", "facebook e " + str);
                    if( str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://"))
                    {
                        notry = extraData.getBoolean("notry", false);
                        if (!notry) {
                            downloadCredit++;

                            Intent mServiceIntent = new Intent(Intent.ACTION_SYNC, null, activity, GetHttpResponseServer.class);
                            mServiceIntent.putExtra("action", "facebook");

                            Handler mHandler = new Handler();
                            MyResultReceiver mReceiver = new MyResultReceiver(mHandler);
                            mReceiver.setReceiver(activity);
                            mServiceIntent.putExtra("receiver", mReceiver);
                            mServiceIntent.putExtra("url", str);
                            mServiceIntent.putExtra("uindex", uindex);
                            mServiceIntent.putExtra("turl", turl);

                            // When the original address starts with "f" after the scheme, the
                            // follow-up keeps notry false, so another redirect may be followed.
                            if (url.toLowerCase().startsWith("http://f") || url.toLowerCase().startsWith("https://f")) {
                                mServiceIntent.putExtra("notry", false);
                            } else {
                                mServiceIntent.putExtra("notry", true);
                            }
                            mServiceIntent.putExtra("downloadonly", downloadonly);
                            addToQueue(mServiceIntent, true);
                        } else {
                            log("mainActivity", action + " notry e error");
                            clearLimitsForUrl(turl);
                            clearLimitsForUrl(url);
                            if (downloadonly && !isPicViewShowing()) {

                                skippedCount++;

                                showABTitle(false);
                            } else {
                                openHostSession(turl, uindex);
                            }

                        }

                    }
                    else
                    {
                        log("mainActivity", "ERROR");
                        log("mainActivity", "facebook e error");
                        clearLimitsForUrl(turl);
                        clearLimitsForUrl(url);
                        if (downloadonly && !isPicViewShowing()) {

                            skippedCount++;

                            showABTitle(false);
                        } else {
                            openHostSession(turl, uindex);
                        }
                    }

                }
                else {
                    log("mainActivity", "facebook e error");
                    clearLimitsForUrl(turl);
                    clearLimitsForUrl(url);
                    if (downloadonly && !isPicViewShowing()) {

                        skippedCount++;

                        showABTitle(false);
                    } else {
                        openHostSession(turl, uindex);
                    }
                }
            }
        }

    }

}
