/*
 * Downloads an update APK over HTTPS into the app's cache, accepts it only if it is this same
 * package with a higher version code, and then hands it to the platform package installer. The
 * cache file from download is what install reads, so download must succeed first. install commits
 * an installer session whose result comes back as a broadcast with INSTALL_ACTION. listen
 * registers the receiver that opens the system confirmation screen, so it must be registered
 * before install.
 */
package com.evdetia.personalvault;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class ApkUpdates {

  /**
   * Hard cap of 300 MiB (314,572,800 bytes), checked after every chunk whatever size the server or
   * caller claims.
   */
  private static final long MAX_BYTES = 300L * 1024 * 1024;
  /**
   * The PendingIntent in install and the filter in listen both use this action, so the two must
   * stay identical for results to arrive.
   */
  static final String INSTALL_ACTION = "com.evdetia.personalvault.INSTALL_RESULT";

  interface Progress {
    void percent(int value);
  }

  private ApkUpdates() {}

  /**
   * Both download and install use this one fixed path, and each new download overwrites the file
   * left by the last one.
   */
  static File apk(Context context) {
    return new File(new File(context.getCacheDir(), "update"), "PersonalVault.apk");
  }

  static String download(Context context, String url, String token, long expectedBytes, Progress progress)
    throws IOException {
    if (!url.startsWith("https://")) {
      throw new IOException("Updates come over https only.");
    }
    File file = apk(context);
    File dir = file.getParentFile();
    // This fails only when the folder is missing and cannot be created.
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("No room for the update.");
    }

    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    int status = connection.getResponseCode();
    if (status != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IOException("The update gate answered " + status);
    }
    // A positive caller-supplied size wins over Content-Length; if both are unknown
    // (Content-Length is -1), progress stays at 0.
    long total = expectedBytes > 0 ? expectedBytes : connection.getContentLengthLong();
    try {
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[65536];
        long read = 0;
        int lastPercent = -1;
        int n;
        while ((n = in.read(buffer)) >= 0) {
          out.write(buffer, 0, n);
          read += n;
          if (read > MAX_BYTES) {
            throw new IOException("The update is larger than expected.");
          }
          // The value is capped at 99, so 250 bytes read of a claimed 200 reports 99 instead of
          // 125, and 100 is never reported here.
          int percent = total > 0 ? (int) Math.min(99, read * 100 / total) : 0;
          // The callback fires only when the whole percent changes, not on every 64 KiB chunk.
          if (percent != lastPercent) {
            lastPercent = percent;
            progress.percent(percent);
          }
        }
      }
    } finally {
      connection.disconnect();
    }

    PackageManager pm = context.getPackageManager();
    // A null result means the file could not be parsed as an APK.
    PackageInfo candidate = pm.getPackageArchiveInfo(file.getPath(), 0);
    PackageInfo installed;
    try {
      installed = pm.getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException error) {
      throw new IOException(error);
    }
    // The file is deleted when it is not an APK, names another package or has an equal or lower
    // version code; with 11 installed, a candidate of 11 is rejected.
    if (candidate == null
        || !context.getPackageName().equals(candidate.packageName)
        || versionCode(candidate) <= versionCode(installed)) {
      file.delete();
      throw new IOException("The download isn't a newer Personal Vault.");
    }
    return candidate.versionName;
  }

  @SuppressWarnings("deprecation")
  private static long versionCode(PackageInfo info) {
    // On API 28 and later the long version code is used; older releases only have the int field.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return info.getLongVersionCode();
    }
    return info.versionCode;
  }

  static String install(Context context) throws IOException {
    File file = apk(context);
    if (!file.isFile()) {
      throw new IOException("Download the update first.");
    }
    // Without the unknown-sources grant, this opens the settings screen and returns "permission"
    // without creating a session, so the caller must call install again after the user grants it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !context.getPackageManager().canRequestPackageInstalls()) {
      context.startActivity(new Intent(
          android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + context.getPackageName())
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return "permission";
    }

    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
      PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(context.getPackageName());
    int sessionId = installer.createSession(params);
    PackageInstaller.Session session = installer.openSession(sessionId);
    try {
      try (InputStream in = new FileInputStream(file);
           OutputStream out = session.openWrite("update", 0, file.length())) {
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) >= 0) {
          out.write(buffer, 0, n);
        }
        // The written bytes are flushed to disk before the stream closes and the session is
        // committed.
        session.fsync(out);
      }
      // On API 31 and later the PendingIntent is mutable so the installer can add status extras;
      // using sessionId as the request code gives each session its own PendingIntent.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      session.commit(PendingIntent.getBroadcast(
        context,
        sessionId,
        new Intent(INSTALL_ACTION).setPackage(context.getPackageName()),
        flags
      ).getIntentSender());
    } catch (IOException error) {
      session.abandon();
      throw error;
    } finally {
      session.close();
    }
    return "started";
  }

  static void listen(Context context) {
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context ctx, Intent intent) {
        // Only the pending-user-action status is acted on, and a missing status counts as failure
        // and is ignored.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          Intent confirm;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
          } else {
            confirm = legacyIntent(intent);
          }
          if (confirm != null) {
            // ctx may not be an activity, so a new task is needed to start the confirmation
            // screen.
            ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          }
        }
      }
    };
    IntentFilter filter = new IntentFilter(INSTALL_ACTION);
    // Not exported, so only broadcasts from inside this app reach it, and it is held by the
    // application context.
    ContextCompat.registerReceiver(
      context.getApplicationContext(),
      receiver,
      filter,
      ContextCompat.RECEIVER_NOT_EXPORTED
    );
  }

  @SuppressWarnings("deprecation")
  private static Intent legacyIntent(Intent intent) {
    return intent.getParcelableExtra(Intent.EXTRA_INTENT);
  }
}
