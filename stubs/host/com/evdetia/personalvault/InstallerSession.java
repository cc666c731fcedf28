/*
 * Stand-in for the package installer's side of a session: keeps the status receiver of the
 * session that the app commits last, so that the host can give the installer's answer.
 */
package com.evdetia.personalvault;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstallerSession extends ShadowPackageInstaller.ShadowSession {
  static IntentSender committed;

  @Resetter
  public static void reset() {
    committed = null;
  }

  @Implementation
  @Override
  protected void commit(IntentSender statusReceiver) {
    committed = statusReceiver;
    super.commit(statusReceiver);
  }
}
