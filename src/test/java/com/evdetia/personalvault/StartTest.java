/*
 * Checks what launching sets up: the VaultNative plugin is on the bridge, and the window is
 * secure. A recreated activity drops the launch intent's action and extras. appEdition reports the
 * paid edition with the device's Android id, or an empty id when none is set.
 */
package com.evdetia.personalvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private final Host host = new Host();

  @Test
  public void launchLoadsTheVaultPluginInASecureWindow() {
    MainActivity activity = host.launch(null);
    assertNotNull(activity.getBridge().getPlugin("VaultNative"));
    // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test
  public void recreatedActivityGetsAPlainLaunchIntent() {
    host.launch(new Intent(Intent.ACTION_VIEW).putExtra("noteId", "n1"));
    // The activity was launched with ACTION_VIEW and a noteId, but after recreation its intent is
    // ACTION_MAIN with no extras, so that noteId is not seen again.
    Intent intent = host.recreate().getIntent();
    assertEquals(Intent.ACTION_MAIN, intent.getAction());
    assertNull(intent.getExtras());
  }

  @Test
  public void appEditionIsPaidWithTheDeviceId() throws Exception {
    host.launch(null);
    JSONObject none = host.call("appEdition", "{}").getJSONObject("data");
    assertEquals("paid", none.getString("edition"));
    // With no Android id set, deviceId is the empty string, not missing.
    assertEquals("", none.getString("deviceId"));
    host.setAndroidId("a1b2c3d4e5f60718");
    assertEquals("a1b2c3d4e5f60718", host.call("appEdition", "{}").getJSONObject("data").getString("deviceId"));
  }
}
