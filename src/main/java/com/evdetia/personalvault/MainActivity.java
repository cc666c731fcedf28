/*
 * Capacitor host activity that registers VaultNativePlugin and keeps the vault window secure.
 */
package com.evdetia.personalvault;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // On re-creation, replace the old intent with a plain launch intent.
      setIntent(new Intent(Intent.ACTION_MAIN));
    }
    // Plugins must be registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(VaultNativePlugin.class);
    super.onCreate(savedInstanceState);
    // No screenshots, recents thumbnails, or screen recordings of a vault app.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
  }
}
