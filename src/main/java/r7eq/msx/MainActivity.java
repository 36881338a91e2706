/*
 * Hosts a WebView that loads a bundled HTML page and links it to native code both ways: the page
 * calls jsInterface.ToAndroid with a function name and a value, and Java replies by running
 * JavaScript through JS. Each ToAndroid call opens a Query on the local database. It dispatches on
 * the name to show messages, play asset sounds, read or save user data, fetch ad markup, record
 * points and plays, or sync with a remote server through formSend, and then closes the Query. The
 * back and menu keys also drive the page through JS. The static fields hold the sound volume, the
 * language of the exit prompt and the double-press exit flag.
 */
package r7eq.msx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity
{
	WebView myWebView;
	SurfaceView mySurfaceView;
	SurfaceHolder mySurfaceHolder;
	Context myActivity;
	String appTools;
	/**
	 * Set by the soundVolume call and read by soundPlay; static, so the value is shared across
	 * activity instances.
	 */
	static Float myVolume;
	static String myLang;
	static String appSite = "https://appsite.example";

	/**
	 * True means the next back press only warns; false means a back press within about two seconds
	 * of the last one ends the process.
	 */
	static Boolean fakeExit = true;
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

		WebView v = findViewById(R.id.web_view);
		myActivity = this;
		v.setSelected(false);
		// With LOAD_NO_CACHE and the cache cleared, the bundled page is read fresh on each launch.
		v.clearCache(true);
		v.setSoundEffectsEnabled(true);
        v.getSettings().setPluginState(WebSettings.PluginState.ON);
		v.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		v.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		v.getSettings().setAppCacheEnabled(false);
		v.getSettings().setBuiltInZoomControls(false);
        v.getSettings().setSupportZoom(false);
        v.getSettings().setAllowContentAccess(true);
        v.getSettings().setAllowFileAccess(true);
        v.getSettings().setJavaScriptEnabled(true);
        v.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        v.getSettings().setSupportMultipleWindows(true);
        v.getSettings().setDomStorageEnabled(true);
        v.getSettings().setGeolocationEnabled(true);
        v.getSettings().setSaveFormData(true);
        v.getSettings().setLoadWithOverviewMode(false);
        v.getSettings().setAllowFileAccessFromFileURLs(true);
        v.getSettings().setAllowUniversalAccessFromFileURLs(true);
		v.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onPermissionRequest(final PermissionRequest request) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					request.grant(request.getResources());
				}
			}
		});
		// This client replaces the one set just above; on API 21 and later, where
		// PermissionRequest exists, it grants whatever resources the page asks for.
		v.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onPermissionRequest(final PermissionRequest request) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					request.grant(request.getResources());
				}
			}
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
			{
				// Takes the URL of the link under the touch point and hands it to an external
				// ACTION_VIEW activity; returning false tells the WebView no new window was
				// created.
				final String data = view.getHitTestResult().getExtra();
				Context context = view.getContext();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(data));
				context.startActivity(browserIntent);
				return false;
			}
		});
		v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		v.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url); // Load url in the webview

				return true; // The WebView loads it above, so tell it this is handled.
			}
		});
		// Exposed to page script as window.FromJS, so the page calls FromJS.ToAndroid(name,
		// value).
		v.addJavascriptInterface(new jsInterface(), "FromJS");
		v.loadUrl("file:///android_asset/index.html");
        myWebView = v;
    }
	/**
	 * JavaScript interface methods run on a WebView background thread, and loadUrl must run on the
	 * UI thread, so the snippet is posted there; callers wrap values in single quotes inside Code.
	 */
	public void JS(final String Code)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myWebView.loadUrl("javascript:"+Code);
			}
		});
	}
	public void showToast(final String Msg)
	{
		runOnUiThread(new Runnable() {
			public void run() {
      Toast.makeText(myActivity, Msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * Non-cancelable dialog whose OK button only dismisses it.
	 */
	public void showAlert(final String Msg)
	{
		runOnUiThread(new Runnable() {
			public void run() {
      new AlertDialog.Builder(myActivity).setMessage(Msg)
        .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
          }
      }).setCancelable(false).create().show();
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The reset is scheduled before the check on every press, so 2000 ms after any back
			// press the next one only warns again. For example, a press at t=0 warns and clears
			// the flag, a press at t=1500 ms exits, and a press at t=2500 ms would warn again.
			new Handler().postDelayed(new Runnable() {
				public void run() {fakeExit = true;}},2000);
			if (fakeExit)
			{
				showToast("Ar".equals(myLang)?"اضغط مرة أخرى للخروج":"Press again to exit");
				fakeExit = false;
				// The page switches to Start only when the #PageLang element is hidden.
				JS("if($('#PageLang').is(':hidden')){goPage('Start');}");
			}
			else
			{
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
			// Returning true consumes the back key, so the activity is never finished by the
			// default handler.
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// Opens the Games page and then falls through to the default key handling.
			JS("if($('#PageLang').is(':hidden')){goPage('Games');}");
		}

		return super.onKeyDown(keyCode, event);
	}
	public class jsInterface {
		@JavascriptInterface
		public void ToAndroid(String mFunction, String mValue) throws IOException {
			// A new Query is opened for every call and closed after the switch, including for the
			// nested ToAndroid calls below.
			Query db = new Query(myActivity);db.open();
			String mUser = "";
			// A player is created on every call, even when no sound is requested, and released at
			// the end unless it is playing.
			MediaPlayer mp = new MediaPlayer();
			StringBuilder S_ads = new StringBuilder();
			switch(mFunction)
			{
				case "toast":
					showToast(mValue);
					break;
				case "alert":
					showAlert(mValue);
					break;
				case "soundPlay":
					// mValue is an asset path; nothing is played while the volume is zero.
					if (myVolume > 0) {
						try {
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									// Each sound's player releases itself once it finishes,
									// because the end of ToAndroid skips release while it is still
									// playing.
									mp.reset();mp.seekTo(0);mp.stop();mp.release();
								}
							});

							AssetFileDescriptor afd = myActivity.getAssets().openFd(mValue);
							mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							mp.prepare();
							mp.setVolume(myVolume, myVolume);
							mp.start();
						} catch (IllegalArgumentException | IOException e) {
							e.printStackTrace();
						}
					}
					break;
				case "soundVolume":
					// Parsed from the page's text, e.g. "0.5", and used as the left and right
					// volume for sounds started afterwards.
					myVolume = Float.valueOf(mValue); mp.setVolume(myVolume, myVolume);
					break;
				case "getUserData":
					// The user data is sent to the page first; only a non-empty mValue also stores
					// it as appTools for sync, then fetches ads, scores and the game list.
					JS("getUserData('" + db.getUserData() + "');");
					if (!mValue.equals("")) {
						appTools = mValue;
						// The response lines are joined without line breaks, and any failure
						// leaves S_ads empty, so the ad area is left unchanged.
						try (BufferedReader ads = new BufferedReader(new InputStreamReader(new URL(appSite + "/ads/index.php?id=" + myActivity.getPackageName()).openStream()))) {

							String line;
							while ((line = ads.readLine()) != null) {
								S_ads.append(line);
							}
						} catch (Exception e) {

						}
						if (!S_ads.toString().equals(""))
						{
							JS("$('.ADS').html('');");
							// Escapes the markup for a single-quoted JavaScript literal.
							// Backslashes go first so the ones added for quotes are not doubled,
							// and % becomes \x25 so the javascript: URL does not read it as a
							// percent escape; for example it's 5% becomes it\'s 5\x25.
							JS("$('.ADS').html('" + S_ads.toString().replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\x25") + "');");
						}
						ToAndroid("getScores","");
						JS("getGames('" + db.getGames() + "');");
					}
					break;
				case "getScores":
					JS("getScores('" + db.getScores() + "');");
					break;
				case "setUserData":
					db.setUserData(mValue);
					// Saving user data triggers an immediate sync with the server.
					ToAndroid("sync","");
					break;
				case "sync":
					mUser = db.getUserData();
					// Sync is skipped while the stored user data contains the marker "＄＠".
					if (!mUser.contains("＄＠")) {
						ConnectivityManager con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo mobile = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
							// You are Connected to at least one
							HashMap<String, String> fields = new HashMap<>();
							// Field u joins the user ID and the user data with a full-width dollar
							// sign; t carries the appTools value saved by getUserData.
							fields.put("u", (db.getUserID() + "＄" + mUser));
							fields.put("t", appTools);
							fields.put("s", db.getScores());
							fields.put("id", myActivity.getPackageName());
							String result = formSend(appSite + "/sys_app.php", fields);
							// formSend returns an empty string on any error or non-200 reply, so
							// db.sync only sees a non-empty body.
							if (result.length() > 0) {
								db.sync(result);
							}
						}
					}
					break;
				case "point":
					db.point(mValue);
					// Also bumps the page's Point counter for mValue, starting it at 0 when it is
					// missing, and then calls level().
					JS("if(typeof Point['" + mValue + "']=='undefined')Point['" + mValue + "']=0;Point['" + mValue + "']++;level();");
					break;
				case "game":
					db.game(mValue);
					break;
				case "exit":
					// Ends the process at once, so the cleanup after the switch does not run for
					// this case.
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);
					break;
			}
			if (!mp.isPlaying()) mp.release();
			db.close();
		}
	}
	/**
	 * Posts the fields form-encoded with 15-second connect and read timeouts and returns the reply
	 * lines joined without newlines, or an empty string when the call throws or the status is not
	 * 200.
	 */
	public String formSend(String Url,HashMap<String, String> fields)
	{
		StringBuilder result = new StringBuilder();
		HttpURLConnection conn = null;
		BufferedWriter writer;
		BufferedReader reader;
		try
		{
			URL url = new URL(Url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			OutputStream os = conn.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
			writer.write(formUTF(fields));writer.flush();writer.close();os.close();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String inputLine;
				while ((inputLine = reader.readLine()) != null) {result.append(inputLine);}
			}
		}
		catch (Exception e) {e.printStackTrace();}
		finally {if (conn != null) conn.disconnect();}

		return result.toString();
	}
	/**
	 * Builds key=value pairs joined by &, each part URL-encoded as UTF-8, in HashMap iteration
	 * order; for example, id="a b" becomes id=a+b.
	 */
	private String formUTF(HashMap<String, String> fields) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean FirstParam = true;
		for (Map.Entry<String, String> entry : fields.entrySet())
		{
			if (FirstParam) {FirstParam = false;} else {result.append("&");}
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}

}
