/*
 * Manages which web bundle a bridge activity serves, and adds a plugin with update, share,
 * shutter-sound and gallery calls. At startup the activity compares an app-binary identity stored
 * in SharedPreferences. A changed binary wipes all update state. An unconfirmed pending update is
 * rolled back. The plugin's activate records the previous and pending paths, switches the served
 * directory and arms a 90 s watchdog. Confirm must then clear PENDING, or the watchdog (or the
 * next startup) reverts through rollback. The activity and plugin share state only through the
 * PREFS keys below.
 */
package cn.fenvato.app;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * PATH holds the served bundle directory. PENDING holds an activated but unconfirmed directory.
 * PREVIOUS holds what was served before it, where an empty string means the bundled assets.
 */
public class MainActivity extends BridgeActivity {
  private static final String PREFS = "CapWebViewSettings";
  private static final String PATH = "serverBasePath";
  private static final String PENDING = "zwdsPending";
  private static final String PREVIOUS = "zwdsPrevious";
  private static final long SPLASH_MIN_MS = 900;
  /**
   * Bound to the main looper, so the rollback task runs on the UI thread, where the bridge is
   * changed.
   */
  private final Handler watchdog = new Handler(Looper.getMainLooper());
  private Runnable rollbackTask;
  private long splashStart;

  private SharedPreferences settings() {
    return getSharedPreferences(PREFS, MODE_PRIVATE);
  }

  /**
   * Restores PREVIOUS only if it still holds index.html, otherwise writes an empty PATH. PENDING
   * and PREVIOUS are cleared in the same synchronous commit, so one activation is reverted at most
   * once. Example: PREVIOUS names an existing bundle, so that path is written and returned; if
   * PREVIOUS is missing or its index.html is gone, "" is returned.
   */
  private String rollback() {
    SharedPreferences prefs = settings();
    String previous = prefs.getString(PREVIOUS, "");
    if (
      previous.isEmpty() || !new File(previous, "index.html").isFile()
    ) previous = "";
    if (
      !prefs
        .edit()
        .putString(PATH, previous)
        .remove(PENDING)
        .remove(PREVIOUS)
        .commit()
    ) throw new IllegalStateException("Cannot persist rollback");
    return previous;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Taken before the splash is installed, so the keep condition holds the splash for at least
    // SPLASH_MIN_MS from this point.
    splashStart = System.currentTimeMillis();
    SplashScreen splash = SplashScreen.installSplashScreen(this);
    splash.setKeepOnScreenCondition(
      () -> System.currentTimeMillis() - splashStart < SPLASH_MIN_MS
    );
    SharedPreferences prefs = settings();
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      // lastUpdateTime is part of the identity, so reinstalling the same version and code still
      // counts as a new binary and resets state.
      String binary = info.versionName +
      ":" +
      PackageInfoCompat.getLongVersionCode(info) +
      ":" +
      info.lastUpdateTime;
      // A new binary drops every downloaded-bundle key, so the assets shipped with it are served.
      // With the same binary, a leftover PENDING means the last run never confirmed.
      if (!binary.equals(prefs.getString("zwdsBinary", ""))) {
        if (
          !prefs
            .edit()
            .putString("zwdsBinary", binary)
            .remove(PATH)
            .remove(PENDING)
            .remove(PREVIOUS)
            .commit()
        ) throw new IllegalStateException("Cannot reset binary state");
      } else if (prefs.contains(PENDING)) {
        // Only the settings are changed here; the bridge is not built until super.onCreate below.
        rollback();
      }
    } catch (Exception error) {
      // Any failure, including a failed commit, stops startup rather than letting it continue with
      // half-written update state.
      throw new IllegalStateException("Cannot initialize update state", error);
    }
    // Must come before super.onCreate, which builds the bridge and its plugins.
    registerPlugin(WebUpdatePlugin.class);
    super.onCreate(savedInstanceState);
  }

  // Reverts to the previous web bundle if the pending update is not confirmed in time.
  private void armRollback() {
    // Runs 90 s after activation. Confirm removes PENDING, so a confirmed update makes this a
    // no-op. An earlier task is cancelled so that it cannot cut short a later update's 90 s.
    if (rollbackTask != null) watchdog.removeCallbacks(rollbackTask);
    // An empty result from rollback means no usable previous directory, so the bundled "public"
    // assets are served again.
    rollbackTask = () -> {
      if (!settings().contains(PENDING)) return;
      String previous = rollback();
      if (previous.isEmpty()) bridge.setServerAssetPath("public");
      else bridge.setServerBasePath(previous);
    };
    watchdog.postDelayed(rollbackTask, 90_000);
  }

  @Override
  public void onDestroy() {
    // Drops a watchdog that has not yet run. PENDING stays stored, so onCreate still rolls back on
    // the next launch.
    if (rollbackTask != null) watchdog.removeCallbacks(rollbackTask);
    super.onDestroy();
  }

  /**
   * The "gallery" alias is requested only below Android 10; see saveToGallery.
   */
  @CapacitorPlugin(
    name = "WebUpdate",
    permissions = @Permission(alias = "gallery", strings = "android.permission.WRITE_EXTERNAL_STORAGE")
  )
  public static class WebUpdatePlugin extends Plugin {
    private MediaActionSound shutterSound;
    private final Handler shutterRelease = new Handler(Looper.getMainLooper());
    /**
     * Casts the host, so the plugin only works inside MainActivity.
     */
    private MainActivity activity() {
      return (MainActivity) getActivity();
    }

    @PluginMethod
    public void share(PluginCall call) {
      String text = call.getString("text", "");
      String url = call.getString("url", "");
      String title = call.getString("title", "");
      String pkg = call.getString("package", "");
      // Joins text and url with one space when both are set. Example: text "hi", url "u" gives "hi
      // u"; only url gives "u".
      String body = url.isEmpty() ? text : text.isEmpty() ? url : text + " " + url;
      if (body.isEmpty()) {
        call.reject("没有可分享的内容");
        return;
      }
      try {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!title.isEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no package, a chooser is shown. Otherwise the intent targets that app, and a
        // missing app surfaces as ActivityNotFoundException, rejected with the distinct code
        // NOT_INSTALLED.
        if (pkg.isEmpty()) {
          Intent chooser = Intent.createChooser(intent, title.isEmpty() ? "分享到" : title);
          chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getContext().startActivity(chooser);
        } else {
          intent.setPackage(pkg);
          getContext().startActivity(intent);
        }
        call.resolve();
      } catch (ActivityNotFoundException e) {
        call.reject("NOT_INSTALLED");
      } catch (Exception error) {
        call.reject("Cannot share", error);
      }
    }

    @PluginMethod
    public synchronized void playShutter(PluginCall call) {
      try {
        // The sound object is created on demand and released 1500 ms after the last playback.
        if (shutterSound == null) shutterSound = new MediaActionSound();
        shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        // Cancels the earlier release, so each playback pushes the release back by another 1500
        // ms.
        shutterRelease.removeCallbacksAndMessages(null);
        shutterRelease.postDelayed(() -> {
          // Locks the plugin instance, the same monitor playShutter holds, so release cannot
          // interleave with play.
          synchronized (this) {
            if (shutterSound != null) {
              shutterSound.release();
              shutterSound = null;
            }
          }
        }, 1500);
        call.resolve();
      } catch (Exception error) {
        call.reject("Cannot play shutter sound", error);
      }
    }

    /**
     * Gives the canonical absolute served directory, or "" when the bridge serves a non-absolute
     * (bundled) path. Canonical form makes it compare equal to the target.getPath() values that
     * activate stores.
     */
    private String currentPath() throws Exception {
      String path = getBridge().getServerBasePath();
      return path != null && new File(path).isAbsolute()
        ? new File(path).getCanonicalPath()
        : "";
    }

    // InputStream.readAllBytes needs Android 13 and java.nio.file Android 8, above minSdk 24.
    private static String readText(InputStream input) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int count; (count = input.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * An empty path reads the bundled manifest, and any other path reads the manifest file in that
     * directory. The version needs at least two dot-separated number groups: "1.2" and "1.2.3"
     * pass, while "1" or "1.2-beta" throw.
     */
    private JSONObject manifest(String path) throws Exception {
      String text;
      if (path.isEmpty()) {
        try (
          InputStream input = getContext().getAssets().open(
            "public/update-manifest.json"
          )
        ) {
          text = readText(input);
        }
      } else {
        try (
          InputStream input = new FileInputStream(new File(path, "update-manifest.json"))
        ) {
          text = readText(input);
        }
      }
      JSONObject result = new JSONObject(text);
      if (!result.getString("version").matches("[0-9]+(\\.[0-9]+)+"))
        throw new IllegalStateException("Invalid installed version");
      return result;
    }

    @PermissionCallback
    private void galleryPermissionCallback(PluginCall call) {
      // Runs after the permission prompt and retries the save only when permission was granted.
      if (getPermissionState("gallery") != PermissionState.GRANTED) {
        call.reject("Gallery permission denied");
        return;
      }
      saveToGallery(call);
    }

    @PluginMethod
    public void saveToGallery(PluginCall call) {
      // Android 10+ (Q) writes through MediaStore without any runtime
      // permission. Only older devices need WRITE_EXTERNAL_STORAGE.
      if (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        getPermissionState("gallery") != PermissionState.GRANTED
      ) {
        requestPermissionForAlias("gallery", call, "galleryPermissionCallback");
        return;
      }
      String data = call.getString("data", "");
      // data must be a PNG data URL; the decoded bytes after the prefix are written unchanged.
      String fileName = call.getString("fileName", "命盘.png");
      String prefix = "data:image/png;base64,";
      if (!data.startsWith(prefix)) {
        call.reject("Invalid PNG data");
        return;
      }
      try {
        byte[] bytes = Base64.decode(data.substring(prefix.length()), Base64.DEFAULT);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          File file = new File(
            Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_PICTURES
            ),
            fileName
          );
          // Before Android 10 the absolute file path in the public Pictures folder is given
          // directly.
          values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/易奇命盘");
          // IS_PENDING keeps the item hidden from other apps until the bytes are written.
          values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        Uri uri = getContext()
          .getContentResolver()
          .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IllegalStateException("Cannot create gallery item");
        try (
          OutputStream output = getContext().getContentResolver().openOutputStream(uri)
        ) {
          if (output == null)
            throw new IllegalStateException("Cannot open gallery item");
          output.write(bytes);
        } catch (Exception error) {
          // A failed write removes the item instead of leaving it pending and hidden.
          getContext().getContentResolver().delete(uri, null, null);
          throw error;
        }
        // Clearing IS_PENDING publishes the finished image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          values.clear();
          values.put(MediaStore.Images.Media.IS_PENDING, 0);
          getContext().getContentResolver().update(uri, values, null, null);
        }
        JSObject result = new JSObject();
        result.put("uri", uri.toString());
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Cannot save image to gallery", error);
      }
    }

    @PluginMethod
    public void status(PluginCall call) {
      try {
        String path = currentPath();
        JSObject result = new JSObject();
        result.put("path", path);
        result.put("manifest", manifest(path));
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Cannot read installed update", error);
      }
    }

    @PluginMethod
    public void confirm(PluginCall call) {
      try {
        String path = currentPath();
        if (
          !path.equals(call.getString("path")) ||
          !manifest(path).getString("version").equals(call.getString("version"))
        ) {
          call.reject("Startup identity mismatch");
          return;
        }
        SharedPreferences prefs = activity().settings();
        if (
          prefs.contains(PENDING) && !path.equals(prefs.getString(PENDING, ""))
        ) {
          call.reject("Pending identity mismatch");
          return;
        }
        if (
          !prefs.edit().remove(PENDING).remove(PREVIOUS).commit()
        ) {
          call.reject("Cannot confirm update");
          return;
        }
        call.resolve();
      } catch (Exception error) {
        call.reject("Cannot confirm update", error);
      }
    }

    @PluginMethod
    public void activate(PluginCall call) {
      try {
        String relative = call.getString("directory", "");
        // Example: "web-updates/1.3.0-ab12" passes, while "web-updates/../x" or a deeper path
        // fails.
        if (!relative.matches("web-updates/[0-9.]+-[a-zA-Z0-9-]+")) {
          call.reject("Invalid update directory");
          return;
        }
        File root = new File(getContext().getFilesDir(), "web-updates").getCanonicalFile();
        File target = new File(getContext().getFilesDir(), relative).getCanonicalFile();
        // Comparing canonical files requires the target to sit directly in web-updates after links
        // resolve, and to contain index.html.
        if (
          !target.getParentFile().equals(root) ||
          !new File(target, "index.html").isFile()
        ) {
          call.reject("Invalid update root");
          return;
        }
        // Validates the manifest version before any state is written; a throw rejects the call.
        manifest(target.getPath());
        SharedPreferences prefs = activity().settings();
        // Only one activation may wait for confirmation at a time.
        if (prefs.contains(PENDING)) {
          call.reject("Update already pending");
          return;
        }
        // All three keys go in one commit. PREVIOUS may be "" when the bundled assets were being
        // served.
        if (
          !prefs
            .edit()
            .putString(PREVIOUS, currentPath())
            .putString(PENDING, target.getPath())
            .putString(PATH, target.getPath())
            .commit()
        ) {
          call.reject("Cannot persist update");
          return;
        }
        call.resolve();
        // The watchdog is armed and the path switched only after the settings are committed, both
        // on the UI thread.
        activity().runOnUiThread(() -> {
          activity().armRollback();
          getBridge().setServerBasePath(target.getPath());
        });
      } catch (Exception error) {
        call.reject("Cannot activate update", error);
      }
    }
  }
}
