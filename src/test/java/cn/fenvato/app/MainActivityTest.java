/*
 * Tests MainActivity under Robolectric by sending WebUpdate plugin calls through the WebView's
 * "androidBridge" JavaScript interface, the way the page does, and reading each answer from the
 * last JavaScript the bridge ran. The tests cover startup, sharing, the shutter sound, saving to
 * the gallery, and activating, confirming and rolling back web bundles. Every test must call
 * start() before it sends a call, because call() reads the activity field that start() sets.
 * restart() and settings() use the same application's "CapWebViewSettings" preferences, so saved
 * paths and pending markers carry over a simulated cold start within one test.
 */
package cn.fenvato.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewTreeObserver;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Kept so restart() can drive the running activity through pause, stop and destroy before
   * building a new one.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void installWebView() {
    // Runs before each test and gives the shadow WebView a current provider package, so the bridge
    // can create its WebView in setup().
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  private void start() {
    // setup() moves the activity through create, start, resume and visible, so the bridge and its
    // plugins exist once this returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** Calls a WebUpdate method as the page does and returns the bridge's answer to the WebView. */
  private JSONObject call(String method, String... options) throws Exception {
    JSONObject values = new JSONObject();
    // Options are name/value pairs: ("path", p, "version", "1.0.1") becomes
    // {"path":p,"version":"1.0.1"}. An odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < options.length; i += 2) values.put(options[i], options[i + 1]);
    Bridge bridge = activity.getBridge();
    ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge"))
      .postMessage(
        new JSONObject()
          .put("type", "message")
          .put("callbackId", "1")
          .put("pluginId", "WebUpdate")
          .put("methodName", method)
          .put("options", values)
          .toString()
      );
    // Queues a no-op on the bridge's executor and waits for it, so work that the posted message
    // put on that executor ahead of it is done before the answer is read.
    FutureTask<Void> returned = new FutureTask<>(() -> null);
    bridge.execute(returned);
    returned.get();
    // Runs the main-looper tasks now due, including the evaluation that carries the plugin's
    // answer to the WebView.
    shadowOf(Looper.getMainLooper()).idle();
    String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    // Keeps what lies between the first '(' and the last character, so a script of the form
    // f({...}) yields the JSON argument {...}.
    JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    // Each call uses callbackId "1", so matching methodName helps make sure the script read
    // belongs to this call.
    assertEquals(method, answer.getString("methodName"));
    return answer;
  }

  private JSONObject resolved(String method, String... options) throws Exception {
    JSONObject answer = call(method, options);
    // The whole answer goes into the failure message, so a failing test shows the plugin's error.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.optJSONObject("data");
  }

  /**
   * Fails the test unless the call failed, and returns the error's message for the test to
   * compare.
   */
  private String rejected(String method, String... options) throws Exception {
    JSONObject answer = call(method, options);
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private void restart() {
    // Destroying before start() builds a new activity simulates a cold start, and the preferences
    // survive it.
    controller.pause().stop().destroy();
    start();
  }

  private SharedPreferences settings() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("CapWebViewSettings", 0);
  }

  private boolean pending() {
    // Either key means an activation has not been confirmed yet or rolled back.
    return settings().contains("zwdsPending") || settings().contains("zwdsPrevious");
  }

  /** Writes files/web-updates/{name} with index.html and a manifest of the given version. */
  private File bundle(String name, String version) throws Exception {
    File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "web-updates/" + name);
    folder.mkdirs();
    Files.writeString(new File(folder, "index.html").toPath(), "<html></html>");
    Files.writeString(
      new File(folder, "update-manifest.json").toPath(),
      "{\"version\":\"" + version + "\"}"
    );
    // Canonical, so the path can be compared with the paths the plugin stores and reports.
    return folder.getCanonicalFile();
  }

  private String activate(String name, String version) throws Exception {
    String path = bundle(name, version).getPath();
    // The directory is given relative to the app's files folder, as the page passes it.
    resolved("activate", "directory", "web-updates/" + name);
    return path;
  }

  private String servedPath() throws Exception {
    // An empty path means the bundled assets are served.
    return resolved("status").getString("path");
  }

  @Test
  public void launch() throws Exception {
    start();
    assertNotNull(activity.getBridge().getPlugin("WebUpdate"));
    // With no saved bundle the bridge serves the bundled "public" assets.
    assertEquals("public", activity.getBridge().getServerBasePath());
    // A second start, with its classes loaded, is quick enough to be seen inside the splash time.
    ViewTreeObserver observer = Robolectric.buildActivity(MainActivity.class)
      .create()
      .get()
      .findViewById(android.R.id.content)
      .getViewTreeObserver();
    // True means a pre-draw listener cancels this draw, so the content stays hidden while the
    // activity is young.
    assertTrue(observer.dispatchOnPreDraw());
    Thread.sleep(900);
    // After 900 ms the listener lets drawing go ahead.
    assertFalse(observer.dispatchOnPreDraw());
  }

  @Test
  public void newBinaryDropsTheSavedBundle() throws Exception {
    start();
    String path = bundle("1.0.1-a", "1.0.1").getPath();
    // The stored binary stamp differs from the installed package, so the next start must treat the
    // install as new.
    settings()
      .edit()
      .putString("zwdsBinary", "0.9.0:1:0")
      .putString("serverBasePath", path)
      .putString("zwdsPending", path)
      .putString("zwdsPrevious", path)
      .commit();
    restart();
    PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    // The new stamp ends with the package's lastUpdateTime.
    assertEquals("1.0.0:1:" + info.lastUpdateTime, settings().getString("zwdsBinary", ""));
    assertFalse(pending() || settings().contains("serverBasePath"));
    assertEquals("", servedPath());
  }

  @Test
  public void coldStartRollsBackAnUnconfirmedUpdate() throws Exception {
    start();
    String confirmed = activate("1.0.1-a", "1.0.1");
    // Confirming with matching path and version marks this bundle as the one to fall back to.
    resolved("confirm", "path", confirmed, "version", "1.0.1");
    restart();
    assertEquals(confirmed, servedPath());
    activate("1.0.2-b", "1.0.2");
    // The restart comes before 1.0.2 is confirmed, so startup returns to the confirmed 1.0.1.
    restart();
    assertEquals(confirmed, servedPath());
    assertFalse(pending());
    // Without its index.html the previous bundle is not restored; the bundled assets are.
    activate("1.0.2-b", "1.0.2");
    // The bundle to fall back to now lacks index.html.
    new File(confirmed, "index.html").delete();
    restart();
    assertEquals("", servedPath());
    assertFalse(pending());
  }

  @Test
  public void watchdogRollsBackAfterNinetySeconds() throws Exception {
    start();
    String path = activate("1.0.1-a", "1.0.1");
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // At 89 s the unconfirmed bundle is still served. One more second reaches 90 s and the
    // watchdog restores the bundled assets.
    main.idleFor(Duration.ofSeconds(89));
    assertEquals(path, servedPath());
    main.idleFor(Duration.ofSeconds(1));
    assertEquals("", servedPath());
    assertFalse(pending());
  }

  @Test
  public void watchdogSparesConfirmedUpdatesAndStopsOnDestroy() throws Exception {
    start();
    String path = activate("1.0.1-a", "1.0.1");
    resolved("confirm", "path", path, "version", "1.0.1");
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Once confirmed, a full 90 s passes with no rollback.
    main.idleFor(Duration.ofSeconds(90));
    assertEquals(path, servedPath());
    // An earlier confirmed update's timer does not cut short the next update's 90 s.
    path = activate("1.0.2-b", "1.0.2");
    resolved("confirm", "path", path, "version", "1.0.2");
    main.idleFor(Duration.ofSeconds(60));
    path = activate("1.0.3-c", "1.0.3");
    // This is 90 s after 1.0.2 was activated but only 30 s after 1.0.3, and 1.0.3 is still served.
    main.idleFor(Duration.ofSeconds(30));
    assertEquals(path, servedPath());
    controller.pause().stop().destroy();
    // After destroy no watchdog runs, so the unconfirmed markers remain for the next start to
    // handle.
    main.idleFor(Duration.ofSeconds(90));
    assertTrue(pending());
  }

  @Test
  public void share() throws Exception {
    start();
    // Text and URL are joined with one space into EXTRA_TEXT, and the chooser gets a default
    // title.
    resolved("share", "text", "命盘", "url", "https://example.com/a");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("分享到", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("命盘 https://example.com/a", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void shareTitlesTargetsAndRejects() throws Exception {
    start();
    // A title becomes both the chooser title and the SEND subject.
    resolved("share", "url", "https://example.com/a", "title", "排盘");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals("排盘", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("排盘", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("https://example.com/a", send.getStringExtra(Intent.EXTRA_TEXT));
    // Naming a package sends the SEND intent straight to it, with no chooser.
    resolved("share", "text", "命盘", "package", "com.example.chat");
    send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("com.example.chat", send.getPackage());
    // A title alone has nothing to share, so the call is rejected.
    assertEquals("没有可分享的内容", rejected("share", "title", "排盘"));
    // From here on Robolectric throws when no registered activity matches, so the named package
    // counts as absent.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals("NOT_INSTALLED", rejected("share", "text", "命盘", "package", "com.example.chat"));
  }

  @Test
  public void playShutter() throws Exception {
    start();
    resolved("playShutter");
    // The call plays the shutter click exactly once.
    assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    // Runs any delayed main-looper work the call posted, so it happens within this test.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
  }

  @Test
  public void saveToGallery() throws Exception {
    start();
    // A PNG data URL whose payload is three known bytes; flag 0 is Base64.DEFAULT.
    String data = "data:image/png;base64," + Base64.encodeToString(new byte[] { 1, 2, 3 }, 0);
    // The plugin answers with the content URI of the new MediaStore image.
    Uri uri = Uri.parse(resolved("saveToGallery", "data", data).getString("uri"));
    ContentResolver resolver = activity.getContentResolver();
    try (
      InputStream input = resolver.openInputStream(uri);
      Cursor item = resolver.query(uri, null, null, null, null)
    ) {
      assertArrayEquals(new byte[] { 1, 2, 3 }, input.readAllBytes());
      item.moveToFirst();
      ContentValues values = new ContentValues();
      DatabaseUtils.cursorRowToContentValues(item, values);
      assertEquals("命盘.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
      assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
      assertEquals("Pictures/易奇命盘", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
      // IS_PENDING "0" means the item has been published and is visible to other apps.
      assertEquals("0", values.getAsString(MediaStore.Images.Media.IS_PENDING));
    }
    // Only PNG data URLs are accepted.
    assertEquals("Invalid PNG data", rejected("saveToGallery", "data", "data:image/jpeg;base64,AQID"));
  }

  @Test
  public void status() throws Exception {
    start();
    JSONObject bundled = resolved("status");
    assertEquals("", bundled.getString("path"));
    // For the bundled assets the plugin reports the manifest with version 1.0.0.
    assertEquals("1.0.0", bundled.getJSONObject("manifest").getString("version"));
    // The bridge is pointed at a bundle whose manifest version the plugin cannot read, without
    // going through activate.
    activity.getBridge().setServerBasePath(bundle("1.0.1-a", "1.2-beta").getPath());
    assertEquals("Cannot read installed update", rejected("status"));
  }

  @Test
  public void activate() throws Exception {
    start();
    String path = activate("1.0.1-a", "1.0.1");
    // The previous path is empty because the bundled assets were served before, so a rollback
    // returns to them.
    assertEquals("", settings().getString("zwdsPrevious", null));
    assertEquals(path, settings().getString("zwdsPending", null));
    assertEquals(path, settings().getString("serverBasePath", null));
    JSONObject served = resolved("status");
    assertEquals(path, served.getString("path"));
    assertEquals("1.0.1", served.getJSONObject("manifest").getString("version"));
  }

  @Test
  public void activateRejectsBadBundlesAndASecondPending() throws Exception {
    start();
    // A directory that climbs out of web-updates with ".." is refused before any files are
    // checked.
    assertEquals("Invalid update directory", rejected("activate", "directory", "web-updates/../1.0-a"));
    new File(bundle("1.0.1-a", "1.0.1"), "index.html").delete();
    // A folder without index.html is not a valid root.
    assertEquals("Invalid update root", rejected("activate", "directory", "web-updates/1.0.1-a"));
    bundle("1.0.2-b", "1");
    // A manifest version of "1" is refused, and the failed activation leaves no pending markers.
    assertEquals("Cannot activate update", rejected("activate", "directory", "web-updates/1.0.2-b"));
    assertFalse(pending());
    activate("1.0.3-c", "1.0.3");
    bundle("1.0.4-d", "1.0.4");
    // While 1.0.3 is unconfirmed, no second activation is allowed.
    assertEquals("Update already pending", rejected("activate", "directory", "web-updates/1.0.4-d"));
  }

  @Test
  public void confirm() throws Exception {
    start();
    String path = activate("1.0.1-a", "1.0.1");
    // Confirm needs both the served path and the manifest version to match. A wrong version, or
    // the empty bundled path, is refused.
    assertEquals("Startup identity mismatch", rejected("confirm", "path", path, "version", "1.0.2"));
    assertEquals("Startup identity mismatch", rejected("confirm", "path", "", "version", "1.0.0"));
    resolved("confirm", "path", path, "version", "1.0.1");
    assertFalse(pending());
  }
}
