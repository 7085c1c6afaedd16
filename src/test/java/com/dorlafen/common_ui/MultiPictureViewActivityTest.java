/*
 * Tests the picture viewer against local HttpServer instances that serve one generated 40x30 PNG
 * at every path. A picture counts as shown once its ImageView holds a drawable 40 pixels wide.
 * setUp makes a plain HTTP server for each test. The secure test builds its own HTTPS server from
 * a freshly generated keystore and puts back the process-wide default SSL socket factory
 * afterwards. startPictures is public static so that PageBridgeTest can reuse it.
 */
package com.dorlafen.common_ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlafen.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static com.dorlafen.ForumTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultiPictureViewActivityTest {
	@Rule
	public TemporaryFolder mfolder = new TemporaryFolder();
	private HttpServer mpictures;

	/**
	 * Serves one 40x30 PNG at every path on loopback.
	 */
	public static HttpServer startPictures() throws Exception {
		// Port 0 picks a free port, and a backlog of 0 uses the system default.
		return servePictures(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
	}

	/**
	 * Serves the same picture over TLS with a new certificate for 127.0.0.1, which the client's
	 * default socket factory then trusts.
	 */
	private static HttpServer startSecurePictures(File keyFile) throws Exception {
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		Process made = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "pictures", "-dname", "CN=127.0.0.1",
				"-ext", "SAN=ip:127.0.0.1", "-keystore", keyFile.getPath(), "-storetype", "PKCS12", "-storepass", "pictures")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, made.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keyFile);
		keys.load(in, "pictures".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "pictures".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore serves as the trust store, so clients using this context trust the
		// self-signed certificate.
		tmf.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer pictures = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pictures.setHttpsConfigurator(new HttpsConfigurator(tls));
		// The factory is installed for every HttpsURLConnection in the JVM, which is why
		// showsASecurePicture puts the previous one back in finally.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		return servePictures(pictures);
	}

	private static HttpServer servePictures(HttpServer pictures) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The blank bitmap is encoded once, and every request gets the same bytes whatever its
		// path or method.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] body = png.toByteArray();
		pictures.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The declared length is the exact byte count, so the body is sent with a fixed
				// length rather than chunked.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		pictures.start();
		return pictures;
	}

	@Before
	public void setUp() throws Exception {
		mpictures = startPictures();
	}

	@After
	public void tearDown() {
		mpictures.stop(0);
	}

	@Test
	public void swipesSavesAndSharesPictures() throws Exception {
		String base = "http://127.0.0.1:" + mpictures.getAddress().getPort() + "/p/";
		Intent intent = new Intent().putExtra("picture_url_list", new String[] {base + "a.png", base + "b.png"});
		final MultiPictureViewActivity activity = Robolectric.buildActivity(MultiPictureViewActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.picture_viewPager);
		// The loading dialog closes once the first picture has arrived.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		pager.setCurrentItem(1);
		// The pager's second child is taken as page 1's ImageView.
		final ImageView second = (ImageView) pager.getChildAt(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return second.getDrawable() != null && second.getDrawable().getIntrinsicWidth() == 40;
			}
		});

		second.showContextMenu();
		// Menu item 0 saves the picture. The file name is the URL's last segment plus ".jpg", so
		// b.png is saved as b.png.jpg under Pictures/com.dorlafen.
		activity.onContextItemSelected(new RoboMenuItem(0));
		assertEquals(activity.getString(R.string.picture_save_success), ShadowToast.getTextOfLatestToast());
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "com.dorlafen/b.png.jpg");
		assertTrue(saved.length() > 0);

		activity.findViewById(R.id.share_imageView).performClick();
		TextView shareRow = (TextView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		assertEquals(activity.getString(R.string.share_picture), shareRow.getText().toString());
		shareRow.performClick();
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Sharing sends the file that was just saved, not a new download.
		assertEquals(saved.getAbsolutePath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		// Opened again, the first picture is a cache hit and the waiting dialog goes at once.
		Robolectric.buildActivity(MultiPictureViewActivity.class, intent).setup();
		// A single idle with no waiting is enough only if the picture comes from cache without
		// going over the network.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void showsASecurePicture() throws Exception {
		// Kept so the JVM-wide factory can be put back after startSecurePictures replaces it.
		SSLSocketFactory given = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpServer secure = startSecurePictures(new File(mfolder.getRoot(), "pictures.p12"));
		try {
			String url = "https://127.0.0.1:" + secure.getAddress().getPort() + "/s/c.png";
			MultiPictureViewActivity activity = Robolectric.buildActivity(MultiPictureViewActivity.class,
					new Intent().putExtra("picture_url_list", new String[] {url})).setup().get();
			final ImageView first = (ImageView) ((ViewPager) activity.findViewById(R.id.picture_viewPager)).getChildAt(0);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return first.getDrawable() != null && first.getDrawable().getIntrinsicWidth() == 40;
				}
			});
			// The loading dialog also closes once the secure picture is shown.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(given);
			secure.stop(0);
		}
	}
}
