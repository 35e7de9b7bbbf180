package com.alvonor.touchPTT;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.alvonor.GetHttpResponse.GetHttpResponseServer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class mainActivity extends AppCompatActivity implements
		com.alvonor.GetHttpResponse.MyResultReceiver.Receiver
{

	/**
	 * The activity passed as Context and receiver in every request built below.
	 */
	private mainActivity activity;
	private float sentinelValue = (float) 987987.0;

	private LinearLayout mainLayout;
	private int skippedCount;
	private int maxWidth = 320;
	private int maxHeight = 480;
	private float scaledDensity = 1.0f;

	private boolean abDisabled = false;
	private ArrayList recentSymbols = new ArrayList();
	private boolean abMenuEnabled = true;
	private CRC32 crc = null;

	public long lastdatedir = 0;
	private boolean adEnabled;
	private MenuItem fbOverflowItem;
	private String adKeyword;

	/**
	 * Starts at 3 and is raised by one on each fast dispatch.
	 */
	private float downloadCredit = 3.0f;

	/**
	 * Routes one link to a handler, checked in this order: local cache, host-page cache, short
	 * links, then per-site rules, then a plain image load. The first matching branch wins, so a
	 * new site rule must go above any broader rule that would also match its URLs. Every network
	 * branch sends a GetHttpResponseServer intent through addToQueue; the result comes back to
	 * this activity as the Receiver.
	 */
	private void dispatchUrl(String qurl, boolean notry, String turl,
			boolean fastdl, boolean downloadOnly, String desc,
			boolean allowOpenHost, boolean nodate, String uindex) {
		log("mainActivity", "parseurl "+ downloadOnly+" "+qurl+" < "+turl+" desc "+desc);
		String qlcs = getUrlExtension(qurl);
		PicViewLL pv;
		// Each fast download raises downloadCredit by one, including the recursive gif/gifv call
		// below.
		if (fastdl) downloadCredit++;

		// A cache hit on the page URL shows the stored result at once, with no network request.
		if (CacheDBContentProvider.isturlcache(activity, turl)) {

			// In download-only mode nothing is shown unless a picture view is already up. Such
			// links only raise skippedCount.
			if (downloadOnly && !isPicViewShowing()) {
				skippedCount++;
				return;
			}
			pv = makePicView(qurl, turl, desc, false, 0);
			// Descriptions are cached under an "ext:" key. The page URL is tried first, then the
			// link itself.
			String picurl = "ext:" + turl;

			String res = CacheDBContentProvider.getcacheturl(activity, turl);
			String ext = CacheDBContentProvider.getcachedescturl(activity,picurl);

			if (ext==null)
				ext = CacheDBContentProvider.getcachedescturl(activity,"ext:"+qurl);

			addPicView(pv, res, turl, uindex, ext);
			log("mainActivity", "add pv "+turl+" ext " +ext);
		} else if (CacheDBContentProvider.ist2urlcache(activity, turl)) {
			if (downloadOnly && !isPicViewShowing()) {
				skippedCount++;
				return;
			}

			openHostSession(qurl, uindex);
		} else if ((qurl.toLowerCase().startsWith("https://tinyurl.com/") && !qurl.equalsIgnoreCase("https://tinyurl.com/"))
				|| (qurl.toLowerCase().startsWith("https://x.co/") && !qurl.equalsIgnoreCase("https://x.co/"))
				|| (qurl.toLowerCase().startsWith("https://t.co/") && !qurl.equalsIgnoreCase("https://t.co/"))
				|| (qurl.toLowerCase().startsWith("https://j.mp/") && !qurl.equalsIgnoreCase("https://j.mp/"))
				|| (qurl.toLowerCase().startsWith("https://tr.im/") && !qurl.equalsIgnoreCase("https://tr.im/"))
				|| (qurl.toLowerCase().startsWith("https://tiny.cc/") && !qurl.equalsIgnoreCase("https://tiny.cc/"))
				|| (qurl.toLowerCase().startsWith("https://on.fb.me/") && !qurl.equalsIgnoreCase("https://on.fb.me/"))
				|| (qurl.toLowerCase().startsWith("https://bit.ly/") && !qurl.equalsIgnoreCase("https://bit.ly/"))
				|| (qurl.toLowerCase().startsWith("https://is.gd/") && !qurl.equalsIgnoreCase("https://is.gd/"))
				|| (qurl.toLowerCase().startsWith("https://goo.gl/") && !qurl.equalsIgnoreCase("https://goo.gl/"))
				|| (qurl.toLowerCase().startsWith("https://iob.imgur.com/") && !qurl.equalsIgnoreCase("https://iob.imgur.com/"))
				|| (qurl.toLowerCase().startsWith("http://iob.imgur.com/") && !qurl.equalsIgnoreCase("http://iob.imgur.com/"))
				|| (qurl.toLowerCase().startsWith("http://goo.gl/") && !qurl.equalsIgnoreCase("http://goo.gl/"))
				|| (qurl.toLowerCase().startsWith("http://bit.ly/") && !qurl.equalsIgnoreCase("http://bit.ly/"))
				|| (qurl.toLowerCase().startsWith("http://bitly.com/") && !qurl.equalsIgnoreCase("http://bitly.com/"))
				|| (qurl.toLowerCase().startsWith("http://0rz.tw/") && !qurl.equalsIgnoreCase("http://0rz.tw/"))
				|| (qurl.toLowerCase().startsWith("http://x.co/") && !qurl.equalsIgnoreCase("http://x.co/"))
				|| (qurl.toLowerCase().startsWith("http://t.co/") && !qurl.equalsIgnoreCase("http://t.co/"))
				|| (qurl.toLowerCase().startsWith("http://j.mp/") && !qurl.equalsIgnoreCase("http://j.mp/"))
				|| (qurl.toLowerCase().startsWith("http://tr.im/") && !qurl.equalsIgnoreCase("http://tr.im/"))
				|| (qurl.toLowerCase().startsWith("http://y.ahoo.it/") && !qurl.equalsIgnoreCase("http://y.ahoo.it/"))
				|| (qurl.toLowerCase().startsWith("http://yhoo.it/") && !qurl.equalsIgnoreCase("http://yhoo.it/"))
				|| (qurl.toLowerCase().startsWith("http://tiny.cc/") && !qurl.equalsIgnoreCase("http://tiny.cc/"))
				|| (qurl.toLowerCase().startsWith("http://is.gd/") && !qurl.equalsIgnoreCase("http://is.gd/"))
				|| (qurl.toLowerCase().startsWith("http://on.fb.me/") && !qurl.equalsIgnoreCase("http://on.fb.me/"))
				|| (qurl.toLowerCase().startsWith("http://tinyurl.com/") && !qurl.equalsIgnoreCase("http://tinyurl.com/"))
				|| (qurl.toLowerCase().startsWith("http://puu.sh/") && !qurl.equalsIgnoreCase("http://puu.sh/")) &&
				(!qurl.toLowerCase().contains(".jpeg")&&!qurl.toLowerCase().contains(".jpg")&&!qurl.toLowerCase().contains(".gif")&&!qurl.toLowerCase().contains(".png")))
		{
			// old platforms fall back to plain http
			if (qurl
					.toLowerCase()
					.startsWith(
							"https://") && sdkint() < android.os.Build.VERSION_CODES.GINGERBREAD) {
				qurl="http://"+qurl.substring(8);
			}

			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			// "shorturl" makes the service resolve the short link. The result comes back to this
			// activity.
			intent.putExtra("action", "shorturl");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);

			intent.putExtra("receiver", mReceiver);

			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);
		} else if (qurl
				.toLowerCase()
				.startsWith("http://ppt.cc/")
				&& !qurl.equalsIgnoreCase("http://ppt.cc/")
				) {

			if (!qurl
					.toLowerCase().contains("@.jpg")) {
				// The "@.jpg" suffix is added only once, so re-dispatching the same link does not
				// stack it.
				qurl = qurl + "@.jpg";
			}
			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "loadimage");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("desc", desc);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);
			intent.putExtra("lastdatedir", lastdatedir);
			// Display limits are sent so the service can size the image for this screen.
			intent.putExtra("maxWidth", maxWidth);
			intent.putExtra("maxHeight", maxHeight);
			intent.putExtra("scaledDensity", scaledDensity);
			addToQueue(intent, fastdl);
		} else if ((qurl
				.toLowerCase()
				.startsWith(
						"http://imgur.com/a/")
				&& !qurl.equalsIgnoreCase("http://imgur.com/a/"))
				||
				(qurl.toLowerCase().
						startsWith("https://imgur.com/a/")
						&& !qurl.equalsIgnoreCase("https://imgur.com/a/")
				) ||
				((qurl.toLowerCase().
						startsWith("http://m.imgur.com/a/"))
						&& !qurl.equalsIgnoreCase("http://m.imgur.com/a/")
				) ||
				(qurl.toLowerCase().
						startsWith("https://m.imgur.com/a/")
						&& !qurl.equalsIgnoreCase("https://m.imgur.com/a/")
				)
								||
								((qurl.toLowerCase().
										startsWith("http://i.imgur.com/a/"))
										&& !qurl.equalsIgnoreCase("http://i.imgur.com/a/")
								) ||
								(qurl.toLowerCase().
										startsWith("https://i.imgur.com/a/")
										&& !qurl.equalsIgnoreCase("https://i.imgur.com/a/")
								)
									)
		{
			// imgur album
			try {
				// Removes a trailing ".jpg" (4 characters) so the album id stands alone. The check
				// is case-insensitive here but case-sensitive in the i.imgur blocks below.
				if (qurl.toLowerCase().endsWith(".jpg"))
					qurl = qurl.substring(0, qurl.length()
							- 4);

				// keep only the album id when the path is longer
				if (Uri.parse(qurl).getPathSegments().size()>2) {
					log("mainActivity", "imgura path error? =" + qurl);
					qurl="https://imgur.com/a/"+Uri.parse(qurl).getPathSegments().get(1);
					try {
						log("mainActivity", "imgura new path =" + qurl);
					}catch(Exception e2){}
				}
			}catch(Exception e2){}

			if (qurl.toLowerCase().
					startsWith("http://i.imgur.com/a/")&& !qurl.equalsIgnoreCase("http://i.imgur.com/a/")) {

				qurl = qurl
						.replaceAll("(?i)http://i.imgur.com/",
								"https://imgur.com/");
				if (qurl.endsWith(".jpg"))
					qurl = qurl.substring(0,qurl.length() - 4);
			}

			if (qurl.toLowerCase().
					startsWith("https://i.imgur.com/a/")&& !qurl.equalsIgnoreCase("https://i.imgur.com/a/")) {

				qurl = qurl
						.replaceAll("(?i)https://i.imgur.com/",
								"https://imgur.com/");
				if (qurl.endsWith(".jpg"))
					qurl = qurl.substring(0,qurl.length() - 4);
			}

			if (qurl.toLowerCase().
					startsWith("http://m.imgur.com/a/")&& !qurl.equalsIgnoreCase("http://m.imgur.com/a/")) {

				qurl = qurl
						.replaceAll("(?i)http://m.imgur.com/",
								"https://imgur.com/");
			}

			if (qurl.toLowerCase().
					startsWith("https://m.imgur.com/a/")&& !qurl.equalsIgnoreCase("https://m.imgur.com/a/")) {

				qurl = qurl
						.replaceAll("(?i)https://m.imgur.com/",
								"https://imgur.com/");
			}

			try {
				// The last segment may carry extra ids or an index. Example: "XYZ,abc#2" gives
				// hash "XYZ", which then forms the ajaxalbums JSON URL. On any exception qurl
				// keeps its earlier form.
				String hash = Uri.parse(qurl).getLastPathSegment();
				if (hash.contains(","))
					hash=hash.substring(0, hash.indexOf(","));
				if (hash.contains("#"))
					hash=hash.substring(0, hash.indexOf("#"));
				log("mainActivity","hash="+hash);
				qurl = "https://imgur.com/ajaxalbums/getimages/"+hash+"/hit.json?all=true";
			}catch(Exception e2){}

			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "imgura");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if ((qurl
				.toLowerCase()
				.startsWith(
						"http://imgur.com/")
				&& !qurl.equalsIgnoreCase("http://imgur.com/")
				&& !qurl.toLowerCase().startsWith(
				"http://imgur.com/a/"))
				||
				(qurl
						.toLowerCase()
						.startsWith(
								"https://imgur.com/")
						&& !qurl.equalsIgnoreCase("https://imgur.com/")
						&& !qurl.toLowerCase().startsWith(
						"https://imgur.com/a/"))
				||
				(qurl
						.toLowerCase()
						.startsWith(
								"http://m.imgur.com/")
						&& !qurl.equalsIgnoreCase("http://m.imgur.com/")
						&& !qurl.toLowerCase().startsWith(
						"http://m.imgur.com/a/"))
				||
				(qurl
						.toLowerCase()
						.startsWith(
								"https://m.imgur.com/")
						&& !qurl.equalsIgnoreCase("https://m.imgur.com/")
						&& !qurl.toLowerCase().startsWith(
						"https://m.imgur.com/a/"))

		) {//imgur page
			// "id1,id2,...#n" picks the n-th image
			if (qurl.contains(",") && qurl.contains("#")) {
			try {

				// The fragment is a zero-based index into the comma-separated ids. Example:
				// ".../aaa,bbb,ccc#1" gives "bbb". A non-numeric or out-of-range fragment throws,
				// is swallowed, and leaves qurl unchanged.
				String imageId = Uri.parse(qurl)
						.getLastPathSegment().split(",")[Integer
						.parseInt(Uri
								.parse(qurl).getFragment())];
				log("mainActivity", imageId);
				qurl = "https://imgur.com/" + imageId;
			}catch(Exception e2){}
			}


			if (qurl.toLowerCase().startsWith(
					"http://m.imgur.com/")&& !qurl.equalsIgnoreCase("http://m.imgur.com/") && !qurl.toLowerCase().startsWith(
					"http://imgur.com/a/"))
				qurl = qurl
						.replaceAll("(?i)http://m.imgur.com/",
								"https://imgur.com/");


			if (qurl.toLowerCase().startsWith(
					"https://m.imgur.com/")&& !qurl.equalsIgnoreCase("https://m.imgur.com/") && !qurl.toLowerCase().startsWith(
					"https://m.imgur.com/a/"))
				qurl = qurl
						.replaceAll("(?i)https://m.imgur.com/",
								"https://imgur.com/");

			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "imgur");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if (qurl
				.toLowerCase()
				.startsWith(
						"http://www.fotopu.com/image/")
				&& !qurl.equalsIgnoreCase("http://www.fotopu.com/image/")) {

			try {

				// The page path is swapped for the fullsize path with the same last segment. If
				// parsing fails, the original URL is sent.
				qurl = "http://www.fotopu.com/fullsize/"+Uri.parse(qurl).getLastPathSegment();

			} catch (Exception e) {
			}

			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "fotopu");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if (qurl
				.toLowerCase()
				.startsWith(
						"http://picmoe.net/d.php?id=")
				&& !qurl.equalsIgnoreCase("http://picmoe.net/d.php?id=")) {

			// picmoe
			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "picmoe");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if (qurl
				.toLowerCase()
				.startsWith(
						"http://imgs.tw/")
				&& !qurl.equalsIgnoreCase("http://imgs.tw/")
				&& !qurl.toLowerCase().startsWith(
				"http://imgs.tw/i/")) {

			// imgs.tw
			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "imgstw");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if (qurl
				.toLowerCase()
				.startsWith(
						"https://tw.celebrity.yahoo.com/photos/")
				&& !qurl.equalsIgnoreCase("https://tw.celebrity.yahoo.com/photos/")
				||
				(qurl.toLowerCase().
						startsWith("http://photo.xuite.net/")
						&& !qurl.equalsIgnoreCase("http://photo.xuite.net/")
				)
				|| (qurl.toLowerCase()
				.startsWith(
						"http://instagram.com/p/")
				&& !qurl.equalsIgnoreCase("http://instagram.com/p/")
		)
				) {
			// These hosts are handed to the generic page download with no URL rewriting.
			startUrlDownload(qurl, turl, notry, downloadOnly, fastdl, uindex);

		} else if (qurl
				.toLowerCase().
				contains("/status/")
				&&
				(qurl.toLowerCase().
						startsWith("https://m.twitter.com/")
						&& !qurl.equalsIgnoreCase("https://mobile.twitter.com/")
				||
				qurl.toLowerCase().
						startsWith("http://m.twitter.com/")
						&& !qurl.equalsIgnoreCase("http://mobile.twitter.com/")
				||
				qurl
						.toLowerCase()
						.startsWith(
								"https://mobile.twitter.com/")
						&& !qurl.equalsIgnoreCase("https://mobile.twitter.com/")
				||
				qurl
						.toLowerCase()
						.startsWith(
								"http://mobile.twitter.com/")
						&& !qurl.equalsIgnoreCase("http://mobile.twitter.com/")
				||
				qurl
						.toLowerCase()
						.startsWith(
								"https://twitter.com/")
						&& !qurl.equalsIgnoreCase("https://twitter.com/")
				||
				qurl
						.toLowerCase()
						.startsWith(
								"http://twitter.com/")
						&& !qurl.equalsIgnoreCase("http://twitter.com/")))
		{ // tweet, fetched from the mobile site

			qurl=qurl.replaceAll("(?i)/twitter.com/",
					"/mobile.twitter.com/");

			qurl=qurl.replaceAll("(?i)/m.twitter.com/",
					"/mobile.twitter.com/");

			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "twitter");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);

			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);
		} else if (qurl
				.toLowerCase().startsWith(
						"http://www.dropbox.com/")
				&& !qurl.equalsIgnoreCase("http://www.dropbox.com/")
				||
				(qurl.toLowerCase().startsWith(
						"https://www.dropbox.com/")
						&& !qurl.equalsIgnoreCase("https://www.dropbox.com/"))) {

			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);
			intent.putExtra("action", "dropbox");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if ((qurl
				.toLowerCase().startsWith(
						"http://flic.kr/")
				&& !qurl.equalsIgnoreCase("http://flic.kr/")) ||
				(qurl.toLowerCase()
						.startsWith(
								"https://flic.kr/")
						&& !qurl.equalsIgnoreCase("https://flic.kr/")) ||
				((qurl.toLowerCase().startsWith(
						"http://m.flickr.com/")
						&& !qurl.equalsIgnoreCase("http://m.flickr.com/")) ||
				(qurl.toLowerCase().startsWith(
						"http://www.flickr.com/")
						&& !qurl.equalsIgnoreCase("http://www.flickr.com/"))
				)
				||
				(qurl.toLowerCase().startsWith(
						"https://m.flickr.com/")
						&& !qurl.equalsIgnoreCase("https://m.flickr.com/")) ||
				(qurl.toLowerCase()
						.startsWith(
								"https://www.flickr.com/")
						&& !qurl.equalsIgnoreCase("https://www.flickr.com/"))
				) { // use flickr parser

			if (qurl.toLowerCase().startsWith(
					"http://m.flickr.com/")) {

				qurl = qurl
						.replaceAll("(?i)http://m.flickr.com/",
								"http://www.flickr.com/");

			}

			if (qurl.toLowerCase().startsWith(
					"https://m.flickr.com/")) {

				qurl = qurl
						.replaceAll("(?i)https://m.flickr.com/",
								"http://www.flickr.com/");

			}

			if (qurl.toLowerCase()
					.startsWith(
							"https://www.flickr.com/")) {

				qurl = qurl
						.replaceAll("(?i)https://www.flickr.com/",
								"http://www.flickr.com/");

			}

			// short links are resolved through photo.gne
			if (qurl.toLowerCase().startsWith(
					"http://flic.kr/")&& !qurl.equalsIgnoreCase("http://flic.kr/")|| qurl.toLowerCase()
					.startsWith(
							"https://flic.kr/")&& !qurl.equalsIgnoreCase("https://flic.kr/")) {

				qurl = Uri.parse(qurl).getLastPathSegment();
				qurl ="https://www.flickr.com/"
						+ "photo.gne?rb=1&short=" + qurl;
			}
			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);
			intent.putExtra("action", "flickr");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("downloadonly", downloadOnly);

			addToQueue(intent, fastdl);

		} else if ((qurl.toLowerCase().startsWith(
				"http://www.twitch.tv/")
				&& !qurl.equalsIgnoreCase("http://www.twitch.tv/")
				||
				qurl.toLowerCase().startsWith(
						"https://www.twitch.tv/")
						&& !qurl.equalsIgnoreCase("https://www.twitch.tv/"))
				||
				(qurl.toLowerCase().startsWith(
				"http://twitch.tv/")
		&& !qurl.equalsIgnoreCase("http://twitch.tv/")
		||
		qurl.toLowerCase().startsWith(
				"https://twitch.tv/")
				&& !qurl.equalsIgnoreCase("https://twitch.tv/"))) {
			// keep only the channel part of the path
			try {
				if (Uri.parse(qurl).getPathSegments().size()>1) {
					log("mainActivity", "twitch path error? =" + qurl);
					qurl="https://twitch.tv/"+Uri.parse(qurl).getPathSegments().get(0);
					try {
						log("mainActivity", "twitch new path =" + qurl);
					}catch(Exception e2){}
				}
			}catch(Exception e2){}

				String channel = Uri.parse(qurl).getLastPathSegment();

				if (Pattern
						.compile("[a-zA-Z0-9_]+").matcher(channel).find()) {

						// daily token: MD5 of the date and the app signature
						try {
							Signature signature = activity
									.getPackageManager()
									.getPackageInfo(
											activity.getPackageName(),
											android.content.pm.PackageManager.GET_SIGNATURES).signatures[0];

							SimpleDateFormat parser = new SimpleDateFormat(
									"yyyyMMdd");

							// The date is formatted in the device's default time zone, so the
							// token changes at local midnight. The string is the date followed by
							// the first signing certificate as chars.
							String s = parser.format(new Date())+ signature.toCharsString();
							MessageDigest md = MessageDigest
									.getInstance("MD5");
							// Signum 1 keeps the digest non-negative. "%032X" left-pads with zeros
							// to 32 uppercase hex digits, the full width of a 16-byte MD5, so
							// leading zero bytes are not dropped.
							BigInteger hash = new BigInteger(1,
									md.digest(s.getBytes()));

							// If any step above throws, qurl stays the twitch.tv URL, and that URL
							// is still sent with action "twitch_json".
							qurl = adKeyword + "twitch.php?s=" + channel
									+ "&p="
									+ String.format("%032X", hash);

						} catch (Exception e) {
						}

					Intent intent = new Intent(Intent.ACTION_SYNC, null,
							activity, GetHttpResponseServer.class);
					intent.putExtra("action", "twitch_json");

					com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
							new Handler());
					mReceiver.setReceiver(activity);
					// The twitch request always starts at step 0.
					intent.putExtra("step", 0);
					intent.putExtra("receiver", mReceiver);
					intent.putExtra("url", qurl);
					intent.putExtra("uindex", uindex);
					intent.putExtra("turl", turl);
					intent.putExtra("notry", notry);
					intent.putExtra("downloadonly", downloadOnly);

					addToQueue(intent, fastdl);

				} else {
					if (!qurl.equals(turl)) {
						// A fixed "0" is stored here. The other fallback branch stores the current
						// time in milliseconds in the same field.
						String noturl = "0";
						CacheDBContentProvider.insertURLtoDB(
								activity,
								qurl,
								null,
								null,
								noturl,
								turl);
					}
					// Same download-only rule as the cache branches, but the action bar title is
					// also refreshed before returning.
					if (downloadOnly && !isPicViewShowing()) {
						skippedCount++;
						showABTitle(false);
						return;
					}
					// Opens the page URL when one is given and falls back to the link itself.
					if (turl != null)
						openHostSession(turl, uindex);
					else
						openHostSession(qurl, uindex);
				}

		} else if ((qurl.toLowerCase().startsWith(
				"http://www.youtube.com/watch?")
				&& !qurl.equalsIgnoreCase("http://www.youtube.com/watch?"))
				||
				(qurl.toLowerCase().startsWith(
						"http://www.youtube.com/v/")
						&& !qurl.equalsIgnoreCase("http://www.youtube.com/v/"))
				||
				(qurl.toLowerCase().startsWith(
						"http://m.youtube.com/details?")
						&& !qurl.equalsIgnoreCase("http://m.youtube.com/details?"))
				||
				(qurl.toLowerCase().startsWith(
						"http://m.youtube.com/watch?")
						&& !qurl.equalsIgnoreCase("http://m.youtube.com/watch?"
				))
				||
				(qurl.toLowerCase().startsWith(
						"http://youtu.be/")
						&& !qurl.equalsIgnoreCase("http://youtu.be/"))
				||
				(qurl.toLowerCase().startsWith(
						"https://www.youtube.com/watch?")
						&& !qurl.equalsIgnoreCase("https://www.youtube.com/watch?"))
				||
				(qurl.toLowerCase().startsWith(
						"https://www.youtube.com/v/")
						&& !qurl.equalsIgnoreCase("https://www.youtube.com/v/"))
				||
				(qurl.toLowerCase().startsWith(
						"https://m.youtube.com/details?")
						&& !qurl.equalsIgnoreCase("https://m.youtube.com/details?"))
				||
				(qurl.toLowerCase().startsWith(
						"https://m.youtube.com/watch?")
						&& !qurl.equalsIgnoreCase("https://m.youtube.com/watch?"))
				||
				(qurl.toLowerCase().startsWith(
						"https://youtu.be/")
						&& !qurl.equalsIgnoreCase("https://youtu.be/"))
				) {

			// This site group is handed to startUrlDownloadWithSize with 307200 as its size
			// argument.
			startUrlDownloadWithSize(qurl, turl, notry, downloadOnly, fastdl, uindex, 307200L);

		} else if ("gif".equals(qlcs)&&
				(qurl.toLowerCase().startsWith("http://i.imgur.com/")
						&& !qurl.equalsIgnoreCase("http://i.imgur.com/")) &&
				!qurl.toLowerCase().startsWith("http://i.imgur.com/a/")
				|| "gif".equals(qlcs)&& qurl.toLowerCase().startsWith("https://i.imgur.com/")
				&& !qurl.equalsIgnoreCase("https://i.imgur.com/") &&
				!qurl.toLowerCase().startsWith("https://i.imgur.com/a/")
				|| "gifv".equals(qlcs)&& qurl.toLowerCase().startsWith("http://i.imgur.com/")
						&& !qurl.equalsIgnoreCase("http://i.imgur.com/") &&
						!qurl.toLowerCase().startsWith("http://i.imgur.com/a/")
				|| "gifv".equals(qlcs)&& qurl.toLowerCase().startsWith("https://i.imgur.com/")
								&& !qurl.equalsIgnoreCase("https://i.imgur.com/") &&
								!qurl.toLowerCase().startsWith("https://i.imgur.com/a/")
				) { // imgur gif: load the mp4 version instead

			// ".../abc.gif" loses its last 3 characters and becomes ".../abc.mp4". For gifv the
			// extension is 4 characters, which the call below handles. mp4 is left empty for gifv
			// because the call below builds that URL itself.
			String mp4 = "gif".equals(qlcs) ? qurl
					.substring(0, qurl.length() - 3)
					+ "mp4" : "";

			// Re-enters dispatchUrl with the .mp4 URL. That URL has extension "mp4" and contains
			// i.imgur.com, so it fails the "not an image" test below and reaches the final
			// loadimage branch. With fastdl set, downloadCredit is raised again on this second
			// pass.
			dispatchUrl("gifv".equals(qlcs) ? qurl
					.substring(0, qurl.length() - 4)
					+ "mp4" : mp4, notry, turl, fastdl, downloadOnly, desc,
					allowOpenHost, nodate, uindex);

		} else if (!qurl.toLowerCase().contains("attachment")
				&& !"jpeg".equals(qlcs)
				&& !"jpg".equals(qlcs) && !"gif".equals(qlcs)
				&& !"png".equals(qlcs) && !"webp".equals(qlcs)
				&& ((!"mp4".equals(qlcs)
				|| !qurl.toLowerCase()
				.contains("i.imgur.com"))
				&&
					(!qurl.toLowerCase().contains(".dropbox.com/t/")
						|| !qurl.toLowerCase().contains("/jpeg/2048x1536/") )
					&&
					!qurl.toLowerCase().contains( "maps.google.com/maps/api/staticmap?")))

		{// not an image, check for other content
			if (qurl.toLowerCase().startsWith(
					"http://miupix.com/")
					&& !qurl.equalsIgnoreCase("http://miupix.com/")
					||
					(qurl.toLowerCase().startsWith(
							"http://miupix.cc/")
							&& !qurl.equalsIgnoreCase("http://miupix.cc/"))) {
				Intent intent = new Intent(Intent.ACTION_SYNC, null,
						activity, GetHttpResponseServer.class);

				intent.putExtra("action", "miupix");

				com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
						new Handler());
				mReceiver.setReceiver(activity);
				intent.putExtra("receiver", mReceiver);

				intent.putExtra("url", qurl);
				intent.putExtra("uindex", uindex);
				intent.putExtra("turl", turl);
				intent.putExtra("notry", notry);
				intent.putExtra("downloadonly", downloadOnly);

				addToQueue(intent, fastdl);

			} else if (abMenuEnabled && allowOpenHost &&
					!turl.contains("//www.ptt.cc/bbs/")) {

				startUrlDownload(qurl, turl, notry, downloadOnly, fastdl, uindex);
			} else {

				if (!qurl.equals(turl)) {
					// Records the link against its page (turl) with the current time. This is
					// skipped when the link is the page itself.
					String noturl = Long.toString(System
							.currentTimeMillis());
					CacheDBContentProvider.insertURLtoDB(
							activity,
							qurl,
							null,
							null,
							noturl,
							turl);
				}

				if (downloadOnly && !isPicViewShowing()) {
					skippedCount++;
					showABTitle(false);
					return;
				}

				if (turl != null)
					openHostSession(turl, uindex);
				else
					openHostSession(qurl, uindex);
			}

		} else {
			// Every remaining link is treated as a direct image. Only this branch passes nodate.
			Intent intent = new Intent(Intent.ACTION_SYNC, null,
					activity, GetHttpResponseServer.class);

			intent.putExtra("action", "loadimage");

			com.alvonor.GetHttpResponse.MyResultReceiver mReceiver = new com.alvonor.GetHttpResponse.MyResultReceiver(
					new Handler());
			mReceiver.setReceiver(activity);
			intent.putExtra("receiver", mReceiver);
			intent.putExtra("url", qurl);
			intent.putExtra("uindex", uindex);
			intent.putExtra("desc", desc);
			intent.putExtra("turl", turl);
			intent.putExtra("notry", notry);
			intent.putExtra("nodate", nodate);
			intent.putExtra("downloadonly", downloadOnly);

			intent.putExtra("lastdatedir", lastdatedir);
			intent.putExtra("maxWidth", maxWidth);
			intent.putExtra("maxHeight", maxHeight);
			intent.putExtra("scaledDensity", scaledDensity);
			addToQueue(intent, fastdl);
		}
	}
}
