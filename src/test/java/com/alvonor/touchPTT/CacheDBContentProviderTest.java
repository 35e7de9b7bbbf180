package com.alvonor.touchPTT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import java.io.File;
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
}
