package com.alvonor.touchPTT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import com.alvonor.GetHttpResponse.GetHttpResponseServer;
import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import stub.web.WebServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheDBContentProviderTest {
    private Context ctx;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CacheDBContentProvider.class, CacheDBContentProvider.CP_URI);
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void cachedPictureIsFoundUntilItExpires() throws Exception {
        File pic = new File(ctx.getCacheDir(), "a.jpg");
        pic.createNewFile();
        String picUri = Uri.fromFile(pic).toString();
        CacheDBContentProvider.insertURLtoDB(ctx, "http://pic/a.jpg", picUri, picUri, "1000", "http://post/1");
        assertTrue(CacheDBContentProvider.ispiccache(ctx, "http://pic/a.jpg"));
        assertEquals(picUri, CacheDBContentProvider.getcachepicurl(ctx, "http://pic/a.jpg"));
        CacheDBContentProvider.deleteCacheByDate(ctx, "2000");
        assertFalse(CacheDBContentProvider.ispiccache(ctx, "http://pic/a.jpg"));
        assertNull(CacheDBContentProvider.getcachepicurl(ctx, "http://pic/a.jpg"));
    }

    /** sends one request to GetHttpResponseServer as mainActivity does and waits for its end code */
    private Bundle fetch(String action, String url, int endCode) throws Exception {
        final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        Intent i = new Intent(Intent.ACTION_SYNC, null, ctx, GetHttpResponseServer.class);
        i.putExtra("action", action);
        i.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                if (code != 1230) results.add(new Object[] {code, data});
            }
        });
        i.putExtra("url", url);
        i.putExtra("turl", url + "#post");
        i.putExtra("desc", "a picture");
        i.putExtra("lastdatedir", System.currentTimeMillis());
        i.putExtra("maxWidth", 480);
        i.putExtra("maxHeight", 480);
        Robolectric.buildService(GetHttpResponseServer.class, i).create().startCommand(0, 1);
        Object[] r = results.poll(20, TimeUnit.SECONDS);
        assertEquals(endCode, r[0]);
        return (Bundle) r[1];
    }

    // the app's preview covers jpg, png, pages and unreachable links (LinkPreviewTest); these are the
    // server's other branches: a gif kept as it is, an HTTP error, a short link's redirect
    @Test
    public void gifHttpErrorAndShortUrlRedirect() throws Exception {
        try (WebServer web = new WebServer()) {
            String url = web.url("/pics/c.gif");
            Bundle r = fetch("loadimage", url, 2340);
            assertEquals(0, r.getInt("loadimageerror"));
            assertTrue(new File(Uri.parse(r.getString("imgpath")).getPath()).length() > 0);
            assertEquals(r.getString("imgpath"), CacheDBContentProvider.getcachepicurl(ctx, url));
            assertTrue(CacheDBContentProvider.isturlcache(ctx, url + "#post"));
            assertEquals("a picture", CacheDBContentProvider.getcachedescturl(ctx, "desc:" + url + "#post"));
            assertEquals("404", fetch("anyurl", web.url("/nothing"), 3450).getString("errorcode"));
            assertEquals(web.url("/pics/x.jpg"), new String(fetch("shorturl", web.url("/go/x"), 3450).getByteArray("data"), "UTF-8"));
        }
    }
}
