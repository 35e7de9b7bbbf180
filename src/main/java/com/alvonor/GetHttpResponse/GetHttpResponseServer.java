/*
 * Runs as a background intent service that fetches URLs for the app and reports back through a
 * ResultReceiver passed in the intent. onHandleIntent builds a result Bundle that wraps the intent
 * extras and sends a first 1230 message. It then hands off to handleRequest, which downloads
 * either to a cache file through HttpURLConnection with stored cookies, or into memory through a
 * per-call OkHttp client. Progress goes out as further 1230 messages and the outcome as 2340 on
 * success or 3450 on failure, all on that same Bundle. The "loadimage" action also saves the bytes
 * and a JPEG thumbnail to storage, records them in the cache database and adds their URIs to the
 * Bundle.
 */
package com.alvonor.GetHttpResponse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.alvonor.touchPTT.CacheDBContentProvider;
import com.alvonor.touchPTT.R;
import com.alvonor.touchPTT.mainActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import org.apache.http.conn.ClientConnectionManager;

public class GetHttpResponseServer extends ConcurrentIntentService {
    /**
     * Pairs of {character, entity name} covering the quote, ampersand, angle brackets and every
     * character from U+00A0 to U+00FF; read only once, to fill entityMap.
     */
    private static final String[][] htmlEntities={{"\"","quot"},
            {"&","amp"},
            {"<","lt"},
            {">","gt"},
            {"\u00a0","nbsp"},
            {"\u00a1","iexcl"},
            {"\u00a2","cent"},
            {"\u00a3","pound"},
            {"\u00a4","curren"},
            {"\u00a5","yen"},
            {"\u00a6","brvbar"},
            {"\u00a7","sect"},
            {"\u00a8","uml"},
            {"\u00a9","copy"},
            {"\u00aa","ordf"},
            {"\u00ab","laquo"},
            {"\u00ac","not"},
            {"\u00ad","shy"},
            {"\u00ae","reg"},
            {"\u00af","macr"},
            {"\u00b0","deg"},
            {"\u00b1","plusmn"},
            {"\u00b2","sup2"},
            {"\u00b3","sup3"},
            {"\u00b4","acute"},
            {"\u00b5","micro"},
            {"\u00b6","para"},
            {"\u00b7","middot"},
            {"\u00b8","cedil"},
            {"\u00b9","sup1"},
            {"\u00ba","ordm"},
            {"\u00bb","raquo"},
            {"\u00bc","frac14"},
            {"\u00bd","frac12"},
            {"\u00be","frac34"},
            {"\u00bf","iquest"},
            {"\u00c0","Agrave"},
            {"\u00c1","Aacute"},
            {"\u00c2","Acirc"},
            {"\u00c3","Atilde"},
            {"\u00c4","Auml"},
            {"\u00c5","Aring"},
            {"\u00c6","AElig"},
            {"\u00c7","Ccedil"},
            {"\u00c8","Egrave"},
            {"\u00c9","Eacute"},
            {"\u00ca","Ecirc"},
            {"\u00cb","Euml"},
            {"\u00cc","Igrave"},
            {"\u00cd","Iacute"},
            {"\u00ce","Icirc"},
            {"\u00cf","Iuml"},
            {"\u00d0","ETH"},
            {"\u00d1","Ntilde"},
            {"\u00d2","Ograve"},
            {"\u00d3","Oacute"},
            {"\u00d4","Ocirc"},
            {"\u00d5","Otilde"},
            {"\u00d6","Ouml"},
            {"\u00d7","times"},
            {"\u00d8","Oslash"},
            {"\u00d9","Ugrave"},
            {"\u00da","Uacute"},
            {"\u00db","Ucirc"},
            {"\u00dc","Uuml"},
            {"\u00dd","Yacute"},
            {"\u00de","THORN"},
            {"\u00df","szlig"},
            {"\u00e0","agrave"},
            {"\u00e1","aacute"},
            {"\u00e2","acirc"},
            {"\u00e3","atilde"},
            {"\u00e4","auml"},
            {"\u00e5","aring"},
            {"\u00e6","aelig"},
            {"\u00e7","ccedil"},
            {"\u00e8","egrave"},
            {"\u00e9","eacute"},
            {"\u00ea","ecirc"},
            {"\u00eb","euml"},
            {"\u00ec","igrave"},
            {"\u00ed","iacute"},
            {"\u00ee","icirc"},
            {"\u00ef","iuml"},
            {"\u00f0","eth"},
            {"\u00f1","ntilde"},
            {"\u00f2","ograve"},
            {"\u00f3","oacute"},
            {"\u00f4","ocirc"},
            {"\u00f5","otilde"},
            {"\u00f6","ouml"},
            {"\u00f7","divide"},
            {"\u00f8","oslash"},
            {"\u00f9","ugrave"},
            {"\u00fa","uacute"},
            {"\u00fb","ucirc"},
            {"\u00fc","uuml"},
            {"\u00fd","yacute"},
            {"\u00fe","thorn"},
            {"\u00ff","yuml"} };
    /**
     * Lookup from entity name to its character, e.g. "amp" to "&"; it is a raw map, so readers
     * cast the value to String.
     */
    private static final HashMap entityMap=new HashMap();
    static {
        // Inverts each pair so the name at index 1 is the key; keys are case sensitive, so "Auml"
        // and "auml" are separate entries.
        for(String[] entity: htmlEntities){
            entityMap.put(entity[1], entity[0]);
        }
    }
    private ClientConnectionManager connectionManager;
    /**
     * Sent as the Authorization header on twitch_json OkHttp requests; set from the "twtoken"
     * extra and kept for later intents handled by this instance.
     */
    private String authToken="";
    /**
     * Sent as the Client-ID header on twitch_json OkHttp requests and on every HttpURLConnection
     * request; it stays empty until a "twcid" extra sets it.
     */
    private String clientId="";
    /**
     * Set by a twitch_json intent and read by fetchBytes to pick its header set; this class never
     * clears either flag, so they stay in effect for later intents handled by this instance.
     */
    private boolean isTwitchJson=false;
    /**
     * Within twitch_json requests, selects the variant that also sends the v5 Accept header; set
     * when the URL contains the "api.twitch.tv/kraken/" path.
     */
    private boolean isKrakenApi=false;


    private void log(String tag, String msg) {
    }

    /**
     * Copies every Set-Cookie response header into the android.webkit CookieManager under the
     * request host, so getCookieHeader can send those cookies on later HttpURLConnection requests.
     */
    private void saveCookies(HttpURLConnection connection) {
        // Header index 0 is the status line and has a null key, so the scan starts at 1 and ends
        // at the first null key after the last header.
        for (int i = 1; (connection.getHeaderFieldKey(i)) != null; i++) {
            if ((connection.getHeaderFieldKey(i)).equalsIgnoreCase("set-cookie")) {
                String cookie = connection.getHeaderField(i);
                String host=connection.getURL().getHost();
                // A null value is stored as an empty cookie string rather than passed on.
                if (cookie==null) {cookie="";}
                CookieManager.getInstance().setCookie(host, cookie);
                // Expired cookies are purged and the store is synced after each cookie that is
                // set.
                CookieManager.getInstance().removeExpiredCookie();
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    /**
     * Opens and connects a GET request and returns the connected HttpURLConnection; the caller
     * reads the status and body and disconnects.
     */
    private HttpURLConnection openConnection(String textUrl) throws IOException {
        URL url = new URL(textUrl);
        // Redirects are turned off both for new connections process-wide and on this instance, so
        // a 3xx status reaches downloadToFile, which turns 301, 302 and 303 into an exception
        // carrying the Location.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection connection = (HttpURLConnection)(url.openConnection());
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(false);
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/737.36 (KHTML, like Gecko) Chrome/201.0.4951.54 Safari/737.36");
        // Replays cookies that saveCookies captured earlier for this host; an empty string is sent
        // when there are none.
        connection.setRequestProperty("Cookie", getCookieHeader(url));
        connection.setRequestProperty("Host", url.getHost());
        connection.setRequestProperty( "Client-ID", clientId);
        connection.setRequestProperty("Referer", url.getProtocol()+"://"+url.getHost()+"/");
        connection.setRequestProperty("Connection", "keep-alive");
        // Connecting and reading each time out after 10 seconds with an IOException to the caller.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.connect();
        return connection;
    }
    /**
     * Returns the cookie string stored for the host after purging expired entries; it returns an
     * empty string instead of null.
     */
    private String getCookieHeader(URL url) {
        String host=url.getHost();
        String cookie;
        CookieManager.getInstance().removeExpiredCookie();
        cookie=CookieManager.getInstance().getCookie(host);
        if (cookie==null) {cookie="";}
        return cookie;
    }

    /**
     * Downloads a URL into memory with OkHttp and returns its bytes, or throws. A redirect status
     * throws an Exception whose message is the Location header, 404 throws NotFoundException, and
     * any other non-200 status throws an Exception whose message is the numeric code. A positive
     * loadsize caps how much is read and cuts every timeout from 10 to 5 seconds.
     */
    private byte[] fetchBytes(String textUrl,ResultReceiver receiver,Bundle data, long loadsize) throws Exception {
        int timeoutSeconds=10;
        if (loadsize>0) {timeoutSeconds=5;}
        Response response;
        InputStream stream;
        ResponseBody responseBody=null;
        int responseCode=-2;

        try {
            log("ghrserver","okhttp=>"+textUrl);
            final URL url = new URL(textUrl);
            // A new trust manager, socket factory and client are built on every call, so no
            // connections are shared between downloads.
            final CustomX509TrustManager trustManager=new CustomX509TrustManager();
            final SSLSocketFactoryCompat sslSocketFactory=new SSLSocketFactoryCompat(trustManager);
            List<CipherSuite> cs = Arrays.asList(
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256
            );
            // Allows TLS 1.0 through 1.3 with this fixed cipher suite list; if the server supports
            // none of them, the handshake exception is passed up to the caller.
            ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                    .tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0 )
                    .cipherSuites(cs.toArray(new CipherSuite[cs.size()]))
                    .build();
            // OkHttp refuses plain http unless a CLEARTEXT spec is among the connection specs, so
            // http: URLs replace the TLS spec with one.
            if (url.toString().toLowerCase().startsWith("http:")) {
                spec = new ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT).build();
            }
            // Redirects and retries are off, so every 3xx status reaches the branches below
            // instead of being followed.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .sslSocketFactory(sslSocketFactory,trustManager)
                    .connectionSpecs(Collections.singletonList((spec)))
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .retryOnConnectionFailure(false)
                    .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .build();
            // Default headers; unlike openConnection, this path sends no cookies.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/737.36 (KHTML, like Gecko) Chrome/201.0.4951.54 Safari/737.36")
                    .addHeader("Host", url.getHost())
                    .addHeader("Referer", url.getProtocol()+"://"+url.getHost()+"/")
                    .addHeader("Connection", "keep-alive")
                    .build();
            // twitch_json requests replace the default request with one that adds Client-ID and
            // Authorization from the fields; URLs on the kraken path also send the v5 Accept
            // header.
            if (isTwitchJson) {
                if (isKrakenApi) {
                    request = new Request.Builder()
                            .url(url)
                            .addHeader("Accept","application/vnd.twitchtv.v5+json")
                            .addHeader("Client-ID", clientId)
                            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/737.36 (KHTML, like Gecko) Chrome/201.0.4951.54 Safari/737.36")
                            .addHeader("Authorization", authToken)
                            .addHeader("Host", url.getHost())
                            .addHeader("Referer", url.getProtocol()+"://"+url.getHost()+"/")
                            .addHeader("Connection", "keep-alive")
                            .build();
                } else {
                    request = new Request.Builder()
                            .url(url)
                            .addHeader("Client-ID", clientId)
                            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/737.36 (KHTML, like Gecko) Chrome/201.0.4951.54 Safari/737.36")
                            .addHeader("Authorization", authToken)
                            .addHeader("Host", url.getHost())
                            .addHeader("Referer", url.getProtocol()+"://"+url.getHost()+"/")
                            .addHeader("Connection", "keep-alive")
                            .build();
                }
            }
            response = client.newCall(request).execute();
            responseBody = response.body();
            responseCode=response.code();
            if (response.code()==HttpURLConnection.HTTP_OK) {
                log("ghrserver","okhttp SC_OK");
                stream = response.body().byteStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                // contentLength is -1 when the server gives no length, and then no progress
                // messages are sent.
                long count=response.body().contentLength();
                while ((len = stream.read(buffer,0,1024)) > 0) {
                    baos.write(buffer, 0, len);
                    // After each 1 KiB chunk, a 1230 message on the shared Bundle reports the
                    // bytes read so far as "running" and the full length as "length".
                    if (count>=0) {
                        data.putLong("running", baos.size());
                        data.putLong("length", count);
                        receiver.send(1230, data);
                    }
                    if (loadsize>0) {
                        // The cap is checked after each write, so the result can pass loadsize by
                        // up to one chunk; e.g. with loadsize 5000 and full chunks, 4096 bytes are
                        // not over the cap but 5120 are, so reading stops at 5120.
                        if (baos.size()>loadsize) { break; }
                    }
                }
                byte[] bytes = baos.toByteArray();
                baos.close();
                responseBody.close();
                return bytes;
            } else if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM) ||
                    (responseCode == HttpURLConnection.HTTP_MULT_CHOICE) ||
                    (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) ||
                    (responseCode == 307) ||
                    (responseCode == HttpURLConnection.HTTP_SEE_OTHER) ||
                    (responseCode == HttpURLConnection.HTTP_USE_PROXY) ||
                    (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) ||
                    (responseCode == 308)) {
                // If the header is absent, Location is null and the thrown exception has a null
                // message.
                String location=response.header("Location");
                responseBody.close();
                throw new Exception(location);
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                responseBody.close();
                throw new NotFoundException();
            } else {
                responseBody.close();
                throw new Exception(response.code()+"");
            }
        }
        catch(Exception e) {
            log("ghrserver",e.getMessage());
            log("ghrserver",e.toString());
            // Rethrows the same object after logging, so callers still see its type, including
            // NotFoundException.
            throw e;
        } finally {
            // Closes the body again on every exit; the catch absorbs the NullPointerException when
            // no response was received, as well as any error from a second close.
            try { responseBody.close();
            } catch (Exception ignore) { }
        }
    }

    /**
     * Post-processes downloaded image bytes: it picks or composes a Bitmap, writes the raw bytes
     * and a JPEG thumbnail to storage, records both in the cache database and reports through
     * "loadimageerror" in data. The values are 0 for success, 1 for a decode or write failure, 2
     * when there is no storage directory, and 4 for any other exception, whose message goes under
     * "errormessage".
     */
    private void loadImage(byte[] responseBody, Bundle data, ResultReceiver receiver) {
        try {
            Bundle appBundle=data.getBundle("Extras");
            appBundle.getString("uindex");
            boolean nodate=appBundle.getBoolean("nodate",false);
            // lastdatedir must be present in Extras as a Long; if it is missing, unboxing null
            // throws and the outer catch reports error 4.
            long lastdatedir=(long)appBundle.get("lastdatedir");
            float scaledDensity=appBundle.getFloat("scaledDensity", 1.0f);
            int maxWidth=appBundle.getInt("maxWidth", 480);
            int maxHeight=appBundle.getInt("maxHeight", 480);
            // Side length of each strip thumbnail; e.g. maxWidth 480 gives (int)(480/5.5) = 87.
            int imgMin=(int)((float)maxWidth/5.5);
            String desc=appBundle.getString("desc");
            String url=appBundle.getString("url");
            String turl=appBundle.getString("turl");
            boolean isoffline=false;
            // A "#OffLine" marker in either URL suppresses the cdn.jtvnw.net overlay below.
            if (url.contains("#OffLine") || turl.contains("#OffLine")) {isoffline=true;}
            log("ghrserver","#OffLine "+isoffline);
            log("ghrserver","loadimageFn "+url);
            log("ghrserver","lastdatedir="+lastdatedir);
            log("ghrserver","imgMin="+imgMin+" maxWidth="+maxWidth+" maxHeight="+maxHeight+" scaledDensity="+scaledDensity);
            Bitmap bitmap=null;
            Bitmap tmpbitmap=null;

            ArrayList<String> imgs=appBundle.getStringArrayList("imgs");
            int composedbitmap = 0;
            if (imgs!=null) {
                // Two or more image URLs produce a horizontal strip; with zero or one, the image
                // decoded from responseBody is used.
                if (imgs.size() > 1) {
                    try {
                        int maxi = imgs.size();
                        try {
                            // Limits the strip to as many thumbnails as fit in maxWidth; with 480
                            // and imgMin 87 that is floor(480/87) = 5.
                            maxi = Math.min(maxi, (int) Math.floor((float) maxWidth / (float) imgMin));
                            log("ghrserver", "loadimageFn imgs=" + imgs.size() + " maxi=" + maxi);
                            boolean morethanoneimg = false;
                            // When there are more URLs than fit, a white frame is drawn after the
                            // last thumbnail.
                            if (imgs.size() > maxi) {
                                morethanoneimg = true;
                            }
                            // The strip width leaves half a thumbnail of spare room plus one pixel
                            // per gap; for imgMin 87 and maxi 5 it is (int)(87*5.5)+5+1 = 484 wide
                            // and 87 high.
                            Paint paint = new Paint();
                            // strip of up to maxi thumbnails side by side
                            tmpbitmap = Bitmap.createBitmap((int) (imgMin * (maxi + 0.5)) + maxi + 1, imgMin, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(tmpbitmap);
                            canvas.drawColor(Color.BLACK);
                            int righti = 0;
                            int righti2 = 0;
                            for (int i = 0; i < maxi; i++) {
                                // Each thumbnail URL gets "b." in place of its last dot, e.g.
                                // ".../abc.jpg" becomes ".../abcb.jpg"; these fetches have no size
                                // cap and send progress to the same receiver.
                                String imgurl = replaceLast(imgs.get(i), ".", "b.");
                                log("ghrserver", "loadimageFn " + i + "new imgurl=" + imgurl);

                                byte[] imgBytes = fetchBytes(imgurl, receiver, data, -1);
                                Bitmap imgbitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                                imgbitmap = mainActivity.zoomBitmap(imgbitmap, imgMin, imgMin, true, false);

                                // Thumbnails sit one pixel apart; if each comes back 87 wide, the
                                // fifth (i=4) is drawn at x=352 and righti becomes 440.
                                int x = imgbitmap.getWidth() * i + i;
                                canvas.drawBitmap(imgbitmap, x, 0, paint);
                                righti = x + imgbitmap.getWidth() + 1;
                                righti2 = righti;
                                // righti2 is the frame's right end, clamped to the last column;
                                // with the numbers above, 440+87 = 527 is past 483, so it becomes
                                // 483.
                                if ((righti + imgbitmap.getWidth()) > tmpbitmap.getWidth() - 1) {
                                    righti2 = tmpbitmap.getWidth() - 1;
                                } else {
                                    righti2 = righti + imgbitmap.getWidth() - 1;
                                }
                                imgbitmap.recycle();
                            }
                            log("ghrserver", "right=" + righti + " imgw=" + tmpbitmap.getWidth());
                            if (morethanoneimg) {
                                // frame the area after the last image to show more images exist
                                Paint paint2 = new Paint();
                                paint2.setColor(Color.WHITE);
                                canvas.drawLine(righti, 0, righti2, 0, paint2);
                                canvas.drawLine(righti, 0, righti, tmpbitmap.getHeight() - 1, paint2);
                                canvas.drawLine(righti, tmpbitmap.getHeight() - 1, righti2, tmpbitmap.getHeight() - 1, paint2);
                            }

                            // Set only when every thumbnail loaded; any exception or
                            // OutOfMemoryError leaves it 0, so responseBody is decoded instead.
                            composedbitmap = 1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (OutOfMemoryError oom) {
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            boolean isyoutube=false;
            // Substring checks on the main url decide which overlay icon, if any, goes on the
            // thumbnail.
            if (url.contains(".youtube.com/") || url.contains(".ytimg.com/")) {
                isyoutube=true;
            }
            boolean isTwitchThumb=false;
            if (url.contains("cdn.jtvnw.net/") && !isoffline) {
                isTwitchThumb=true;
            }

            // Files are named by the SHA-1 of url: the main file is "<hash>.<ext>" in a dated
            // folder and the thumbnail is "<hash>_.<ext>" in the "t" folder.
            String path=mainActivity.toSHA1(url);
            String extname="";
            boolean gif=false;
            try {
                String urlFile = new URL(url).getFile();
                // Takes the last path segment, drops any query or fragment and keeps the text
                // after its last dot; e.g. "/img/Cat.GIF?s=1" gives "gif". Without a dot, extname
                // stays empty and both file names end in a bare dot.
                String[] nameParts = urlFile.substring(urlFile.lastIndexOf('/') + 1).split("\\?")[0].split("#")[0].split("\\.");
                if (nameParts.length > 1) {
                    extname = nameParts[nameParts.length - 1].toLowerCase();
                    // These formats are kept as they are: no Bitmap is decoded, no thumbnail is
                    // written and the thumbnail path later points at the main file.
                    if (extname.equals("gif") || extname.equals("webp") || extname.equals("mp4")) {
                        gif=true;
                    }
                }
            } catch (Exception e) {
                // A malformed url only clears the flag, and the extension stays empty.
                gif=false;
            }
            boolean success=true;
            int errorcode=0;
            path+="."+extname;
            String spath=mainActivity.toSHA1(url)+"_."+extname;
            File downloadDir;
            // Uses external app storage when it is writable and internal files storage otherwise.
            if (mainActivity.isExternalStorageWritable()) {
                downloadDir=getExternalFilesDir(null);
            } else {
                downloadDir=getFilesDir();
            }

            if (downloadDir==null) { log("ghrserver","loadimage failed! terminal_SDCARDissue"); data.putInt("loadimageerror",2); return; }

            if (!downloadDir.exists()){
                downloadDir.mkdir();
            }
            // Reuses the caller's folder while it is under 90 seconds old, so files saved close
            // together share it; e.g. lastdatedir 1000000 with now 1050000 is kept, and the
            // folder, named in seconds, is "1000".
            if (System.currentTimeMillis()-lastdatedir>90*1000) {
                lastdatedir=System.currentTimeMillis();
            }
            String datedir=Long.toString(lastdatedir/1000);
            File datedirFile = new File(downloadDir, datedir);

            File thumbnailDir = new File(downloadDir, "t");
            if (!datedirFile.exists()){
                datedirFile.mkdir();
            }
            if (!thumbnailDir.exists()){
                thumbnailDir.mkdir();
            }


            File file = new File(datedirFile, path);
            File thumbnailFile = new File(thumbnailDir, spath);

            BufferedOutputStream outThumbnail = null;
            BufferedOutputStream outTarget = null;

            try {
                // The composed strip comes first; gif, webp and mp4 get no bitmap; anything else
                // is decoded and scaled to fit maxWidth and maxHeight.
                if (composedbitmap==1) {
                    bitmap = tmpbitmap;
                    tmpbitmap = null;
                }  else if (gif) {
                    bitmap = null;
                } else {
                    bitmap = mainActivity.getBitmapFromByte(getResources(), responseBody, maxWidth, maxHeight, 1.0f);
                }

                // The response is decoded again whatever was chosen above and copied to a mutable
                // ARGB_4444 bitmap; an icon requested at half the bitmap's size is then drawn
                // centred on a copy of it.
                if (isyoutube) {
                    try {
                        if (bitmap!=null) {bitmap.recycle();} //must clear imgcmp.
                        bitmap = mainActivity.getBitmapFromByte(getResources(), responseBody, maxWidth, maxHeight, 1.0f).copy(Bitmap.Config.ARGB_4444, true);
                        Bitmap icmp = Bitmap.createBitmap(bitmap);
                        Canvas canvas = new Canvas();
                        canvas.setBitmap(icmp);
                        Bitmap thumb = mainActivity.getBitmapFromId(getResources(), R.drawable.youtube200, icmp.getWidth() / 2, icmp.getHeight() / 2);
                        canvas.drawBitmap(thumb, icmp.getWidth() / 2 - thumb.getWidth() / 2, icmp.getHeight() / 2 - thumb.getHeight() / 2, null);
                        bitmap.recycle();
                        thumb.recycle();
                        bitmap = icmp;
                    } catch (Exception e) {
                    } catch (OutOfMemoryError oom) {
                    }
                    // Clearing gif makes a JPEG thumbnail get written even when the extension
                    // matched one of the kept formats.
                    gif = false;
                }

                // The same overlay with a different icon, for cdn.jtvnw.net URLs not marked
                // offline.
                if (isTwitchThumb) {
                    try {
                        if (bitmap!=null) {bitmap.recycle();} //must clear imgcmp.
                        bitmap = mainActivity.getBitmapFromByte(getResources(), responseBody, maxWidth, maxHeight, 1.0f).copy(Bitmap.Config.ARGB_4444, true);
                        Bitmap icmp = Bitmap.createBitmap(bitmap);
                        Canvas canvas = new Canvas();
                        canvas.setBitmap(icmp);
                        Bitmap thumb = mainActivity.getBitmapFromId(getResources(), R.drawable.twitch200, icmp.getWidth() / 2, icmp.getHeight() / 2);
                        canvas.drawBitmap(thumb, icmp.getWidth() / 2 - thumb.getWidth() / 2, icmp.getHeight() / 2 - thumb.getHeight() / 2, null);
                        bitmap.recycle();
                        thumb.recycle();
                        bitmap = icmp;
                    } catch (Exception ignore) {
                    } catch (OutOfMemoryError oom) {
                    }
                    gif = false;
                }

                // The JPEG at quality 80 is written straight to thumbnailOut; outThumbnail wraps
                // that same stream and is flushed and closed below.
                if (!gif) {
                    FileOutputStream thumbnailOut = new FileOutputStream(thumbnailFile);
                    outThumbnail = new BufferedOutputStream(thumbnailOut);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, thumbnailOut);
                }
            } catch (Exception e) {
                e.printStackTrace();
                success=false;
            } catch (OutOfMemoryError oom) {
                success=false;
            }
            // The full downloaded bytes, not the decoded bitmap, become the main file, and only if
            // the thumbnail step succeeded.
            if (success) {
                try {
                    FileOutputStream outImage = new FileOutputStream(file);
                    outTarget = new BufferedOutputStream(outImage);
                    outTarget.write(responseBody);
                } catch (Exception e) {
                    success=false;
                } catch (OutOfMemoryError oom) {
                    success=false;
                }
            }
            // Streams are closed only after both writes; an IOException here goes to the outer
            // catch, which reports error 4.
            if (outTarget!=null) {
                outTarget.flush();
                outTarget.close();
            }
            if (outThumbnail!=null) {
                outThumbnail.flush();
                outThumbnail.close();
            }

            if (bitmap!=null) {bitmap.recycle();}

            if (success) {

                String targetpath = Uri.fromFile(file).toString();
                String thumbnailpath;
                // For the kept formats no thumbnail was written, so the thumbnail URI is the main
                // file's URI.
                if (!gif) {
                    thumbnailpath = Uri.fromFile(thumbnailFile).toString();
                } else {
                    thumbnailpath = targetpath;
                }

                // The stored date is the current time in milliseconds, or "0" when the caller sets
                // nodate or the url is a cdn.jtvnw.net thumbnail.
                String date=Long.toString(System.currentTimeMillis());
                if (nodate) {
                    date="0";
                }
                if (isTwitchThumb) {
                    date="0";
                }
                // The url row maps to both file URIs and carries turl as its extra value. The
                // description and extension rows are keyed "desc:" or "ext:" plus turl, and also
                // plus url when the two differ.
                CacheDBContentProvider.insertURLtoDB(GetHttpResponseServer.this, url, thumbnailpath, targetpath, date,turl);
                if (desc!=null) {
                    if (desc.length()>0) {
                        log("ghrserver","loadimage desc "+desc);
                        CacheDBContentProvider.insertURLtoDB(GetHttpResponseServer.this, "desc:"+turl , null, null, date,desc);
                        if (!url.equals(turl)) {
                            CacheDBContentProvider.insertURLtoDB(GetHttpResponseServer.this, "desc:"+url , null, null, date,desc);
                        }
                    }
                }
                if (extname!=null) {
                    if (extname.length()>0) {
                        log("ghrserver","loadimage extname "+extname);
                        CacheDBContentProvider.insertURLtoDB(GetHttpResponseServer.this, "ext:"+turl , null, null, date,extname);
                        if (!url.equals(turl)) {
                            CacheDBContentProvider.insertURLtoDB(GetHttpResponseServer.this, "ext:"+url , null, null, date,extname);
                        }
                    }
                }
                log("ghrserver","loadimage path  "+url+" => "+targetpath);
                log("ghrserver","loadimage spath => "+thumbnailpath);
                log("ghrserver","loadimage turl => "+turl);
                log("ghrserver","loadimage_datedir => "+datedir);
                log("ghrserver","loadimage_date => "+date);
                // These keys, including a possibly refreshed lastdatedir, reach the caller in the
                // 2340 message that handleRequest sends.
                data.putString("extname", extname);
                data.putString("imgpath", targetpath);
                data.putString("imgspath", thumbnailpath);
                data.putLong("lastdatedir", lastdatedir);
            } else {
                log("ghrserver","loadimage failed! turl => "+turl);
                errorcode = 1;
            }

            data.putInt("loadimageerror",errorcode);
            return;
        } catch(Exception e) {
            log("ghrserver","loadimage failed! e="+e.getMessage());
            data.putString("errormessage",e.getMessage());
            data.putInt("loadimageerror",4);
        }
        return;
    }


    /**
     * Picks how to fetch textUrl, then reports on the receiver. It sends 3450 with "errorcode" and
     * "data" on failure, or 2340 on success with the bytes under "data"; for "loadimage", the
     * fields loadImage adds replace the bytes.
     */
    private void handleRequest(String action, String textUrl, ResultReceiver receiver, Bundle data) {
        String downloadfile;
        byte[] responseBytes = null;
        String errorcode=null;
        boolean fail = true;
        String filepath;
        log("ghrserver","on!"+textUrl);
        Bundle appBundle=data.getBundle("Extras");
        // -1 means no cap; see fetchBytes.
        long loadsize=appBundle.getLong("loadsize", -1);
        boolean youtubefix=false;
        if ("anyurl".equals(action)) {
            // For "anyurl" requests to video watch pages, the size cap is dropped so the whole
            // page is read before scripts are stripped.
            if (textUrl.toLowerCase().startsWith("https://www.youtube.com/watch?")) {
                youtubefix=true;
                loadsize=-1;
            }
        }
        // A "downloadFILE" extra names a file in the cache directory; the download then goes to
        // disk and the file's URI string becomes the response bytes.
        downloadfile=appBundle.getString("downloadFILE");
        try {
            if (downloadfile!=null) {
                File downloadDir = getCacheDir();
                if (!downloadDir.exists()){
                    downloadDir.mkdir();
                }
                File file = new File(downloadDir, downloadfile);
                filepath=downloadToFile(textUrl,receiver, data, file);
                responseBytes = filepath.getBytes();
            } else if (youtubefix) {
                log("ghrserver","anyurl yt");
                responseBytes = fetchBytes(textUrl,receiver,data,loadsize);
                String body = new String(responseBytes,"UTF-8");
                // Non-greedy, case-insensitive and spanning newlines, so each script element and
                // its contents are removed separately.
                Pattern scriptTags = Pattern.compile("<script(.*?)</script>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                body = scriptTags.matcher(body).replaceAll("");
                // Truncates to 1024*300 = 307200 characters, not bytes; getBytes then encodes with
                // the default charset.
                int maxSize=1024*300;
                if (body.length()>maxSize) {
                    body=body.substring(0,maxSize);
                }
                responseBytes=body.getBytes();
            } else {
                responseBytes=fetchBytes(textUrl,receiver,data,loadsize);
            }
            fail=false;

        } catch (Exception ef) {
            log("ghrserver","rGHR fail");
            // For a failure other than 404, the exception message, such as a redirect Location,
            // becomes the payload.
            if (!(ef instanceof NotFoundException) && ef.getMessage()!=null) {
                responseBytes = ef.getMessage().getBytes();
            }
            String errmessage = ef.getMessage();
            if (errmessage!=null) {
                // Digit-only messages, such as "500" from fetchBytes or "404" from
                // NotFoundException, become errorcode; other failures leave it null.
                if (TextUtils.isDigitsOnly(errmessage)) {
                    errorcode=errmessage;
                }
            }
        }

        // Without a receiver, the result is dropped.
        if (receiver!=null) {
            if (fail || (responseBytes==null)) {
                //fail!
                data.putString("errorcode", errorcode);
                data.putByteArray("data", responseBytes);
                receiver.send(3450, data);
                log("ghrserver",action+" fail! "+responseBytes.length+" "+fail);
            } else {
                // loadImage records its own outcome in data, so 2340 is sent even when it stores
                // an error code.
                if ("loadimage".equals(action)) {
                    loadImage(responseBytes,data,receiver);
                }else {
                    data.putByteArray("data", responseBytes);
                }
                receiver.send(2340, data);
            }
        }
    }

    /**
     * Streams a URL to the given file with HttpURLConnection, sending stored cookies and saving
     * new ones, and returns the file's URI string.
     */
    private String downloadToFile(String textUrl, ResultReceiver receiver,Bundle data, File file) throws Exception{
        HttpURLConnection connection;
        log("ghrserver","saveHttpResponseMessages > "+Uri.fromFile(file).toString());
        try {
            connection = openConnection(textUrl);
            if (connection.getResponseCode()==HttpURLConnection.HTTP_OK) {
                InputStream is=connection.getInputStream();
                BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream(file));

                byte[] buffer = new byte[4096];
                long len = 0;
                // -1 when the length is unknown, which turns off progress messages.
                int count=connection.getContentLength();
                while ((len = is.read(buffer,0,4096)) > 0) {
                    out.write(buffer, 0, (int)len);
                    if (count>=0) {
                        // Adds this chunk to the "running" total already in data, so the value
                        // grows across chunks.
                        len=len+data.getLong("running",0);
                        data.putLong("running", len);
                        data.putLong("length", count);
                        receiver.send(1230, data);
                    }
                }
                // Cookies are stored only after a complete 200 download.
                saveCookies(connection);
                is.close();
                connection.disconnect();
                out.flush();
                out.close();
            } else if ((connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) ||
                    (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) ||
                    (connection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER)) {
                // Only 301, 302 and 303 count as redirects here; the exception message is the
                // Location value.
                String location = connection.getHeaderField("location");
                throw new Exception(location);
            } else {
                log("ghrserver",connection.getResponseCode()+" <response code>");
                // Any other status, not only 404, becomes NotFoundException, so the caller gets
                // errorcode "404".
                throw new NotFoundException();
            }
        }
        catch(Exception e) {
            log("ghrserver",e.getMessage());
            log("ghrserver",e.toString());
            throw e;
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * Replaces the last occurrence of regex, matched as literal text through lastIndexOf; text
     * that does not contain it is returned unchanged, e.g. ("a/b.jpg", ".", "b.") gives
     * "a/bb.jpg".
     */
    public static String replaceLast(String text, String regex, String replacement) {
        int lastIndex = text.lastIndexOf(regex);
        if (lastIndex > -1) {
            text = text.substring(0, lastIndex) + replacement + text.substring(lastIndex + regex.length(), text.length());
        }
        return text;
    }
    /**
     * Its fixed message "404" lets handleRequest read it as a digit-only errorcode while keeping
     * it out of the payload.
     */
    private class NotFoundException extends Exception {
        @Override
        public String getMessage() {
            return "404";
        }
    }
    /* decodes numeric and named HTML entities; returns the input unchanged on failure */
    public static final String unescapeHtml3(String input) {
        try {
            final int len = input.length();
            StringWriter writer = null;
            // prev is one past a candidate '&', so charAt(prev) is the first character after it;
            // starting at 1 means index 0 is checked first.
            int prev = 1;
            int start = 0;
            while (true) {
                // Finds the next '&'; if there is none, or it is the last character, prev reaches
                // len and decoding ends.
                for (; prev < len && input.charAt(prev - 1) != '&'; ++prev) {}
                // Appends the untouched tail; when nothing was decoded, the original string is
                // returned without copying.
                if (prev >= len) {
                    if (writer != null) {
                        writer.append(input.substring(start, len));
                        return writer.toString();
                    }
                    return input;
                }
                // E.g. for "a&amp;b", '&' is at index 1 and ';' at 5, "amp" maps to "&" and the
                // tail "b" is added, giving "a&b".
                int nextIdx = prev;
                while (nextIdx < len && nextIdx < (prev+7) && input.charAt(nextIdx) != ';') {
                    ++nextIdx;
                }
                // Rejects a missing ';', a name of zero or one characters, or a name longer than 6
                // characters, then moves past this '&'; e.g. "&a;" stays as it is while "&amp;"
                // qualifies.
                if (nextIdx == len || nextIdx < prev + 2 || nextIdx == prev + 7) {
                    ++prev;
                    continue;
                }
                if (input.charAt(prev) == '#') {
                    char charAfter;
                    int radix;
                    int offset = prev + 1;
                    // "&#x41;" parses "41" in base 16 and "&#65;" parses "65" in base 10; both
                    // give 65, which is 'A'.
                    if ((charAfter = input.charAt(offset)) == 'x' || charAfter == 'X') {
                        radix = 16;
                        offset = prev + 2;
                    }
                    else {
                        radix = 10;
                    }

                    int extdCodePt;
                    try {
                        extdCodePt = Integer.parseInt(input.substring(offset, nextIdx), radix);
                    } catch (NumberFormatException nfe) {
                        // Non-numeric text such as "&#zz;" is left as written.
                        ++prev;
                        continue;
                    }
                    if (writer == null) {
                        writer = new StringWriter(input.length());
                    }
                    writer.append(input.substring(start, prev - 1));
                    // Code points above U+FFFF are written as a surrogate pair.
                    if (extdCodePt > 0xFFFF) {
                        final char[] cs = Character.toChars(extdCodePt);
                        writer.write(cs[0]);
                        writer.write(cs[1]);
                    } else {
                        writer.write(extdCodePt);
                    }

                }
                else {
                    // Names are looked up case-sensitively, and unknown names are left as written.
                    String entityName = input.substring(prev, nextIdx);
                    String entityStr;
                    if ((entityStr = (String) entityMap.get(entityName)) == null) {
                        ++prev;
                        continue;
                    }

                    if (writer == null) {
                        writer = new StringWriter(input.length());
                    }
                    // Writes the text between the previous entity and this '&', then the
                    // replacement.
                    writer.append(input.substring(start, prev - 1));
                    writer.append(entityStr);
                }
                // Resumes scanning right after the ';'.
                start = nextIdx + 1;
                prev = start;
            }
        }
        catch (Exception e) {}
        // Any exception, including one from a null input, returns the input unchanged.
        return input;
    }

    @Override
    public void onDestroy() {
        if (connectionManager!=null) {
            connectionManager.shutdown();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // Every exception is swallowed here, including a null receiver or url, and in that case
        // the caller gets no result message.
        try {
            // Created before any request, so that the CookieSyncManager.getInstance calls in
            // saveCookies find an instance.
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().setAcceptCookie(true);
            String textUrl = intent.getStringExtra("url");
            String action = intent.getStringExtra("action");
            // The whole extras Bundle is nested under "Extras", so handleRequest and loadImage
            // read their options from there and the caller gets them back in every message.
            Bundle extras=intent.getExtras();
            ResultReceiver receiver = intent.getParcelableExtra("receiver");
            Bundle data=new Bundle();
            data.putBundle("Extras", extras);
            if ("twitch_json".equals(action)) {
                String twToken=intent.getStringExtra("twtoken");
                String twClientId=intent.getStringExtra("twcid");
                if (twToken!=null) { authToken=twToken; }
                if (twClientId!=null) { clientId=twClientId; }
                isTwitchJson=true;
                if (textUrl.contains("api.twitch.tv/kraken/")) {
                    isKrakenApi=true;
                }
            }
            // A url equal to "cancel" is a control request and sends nothing to the receiver.
            if ("cancel".equals(textUrl)) {
                if (connectionManager!=null) { connectionManager.shutdown();}
                cancel();
            } else {
                // Sent before any data is read, with only Extras in the Bundle.
                receiver.send(1230, data);
                log("ghrserver",action+","+textUrl);
                handleRequest(action,textUrl,receiver,data);
            }
        } catch(Exception e){ }
    }

}
