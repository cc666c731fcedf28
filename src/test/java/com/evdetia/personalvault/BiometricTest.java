/*
 * Drives the biometric calls through the Host: enable stores a vault's key behind a prompt, status
 * reports whether one is stored, unlock hands it back after a prompt, and disable removes it.
 * Calls that open a prompt are posted, the prompt is answered with touch() or failPrompt(code),
 * and only then is the reply read; calls that show no prompt go through call(). A new Host is made
 * and launched for each test, so each test starts with nothing enabled, as the first assertions
 * show.
 */
package com.evdetia.personalvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
  /**
   * The key is sent as Base64 text, and unlock must return the very same text.
   */
  private static final String ENABLE = "{\"vaultId\":\"v1\",\"key\":\"AAECAwQFBgcICQoLDA0ODw==\"}";
  private final Host host = new Host();

  @Before
  public void launch() {
    host.launch(null);
  }

  private JSONObject data(String id) throws Exception {
    return host.reply(id).getJSONObject("data");
  }

  /**
   * Posts the call, answers the prompt, then reads the reply, in the order that every prompting
   * call in this class follows.
   */
  private JSONObject enable() throws Exception {
    String id = host.post("biometricEnable", ENABLE);
    host.touch();
    return data(id);
  }

  @Test
  public void enableThenUnlockGivesBackTheKey() throws Exception {
    JSONObject before = host.call("biometricStatus", "{}").getJSONObject("data");
    assertTrue(before.getBoolean("available"));
    assertFalse(before.getBoolean("enabled"));
    assertEquals("", before.getString("vaultId"));

    assertEquals("Verified", enable().getString("result"));
    JSONObject after = host.call("biometricStatus", "{}").getJSONObject("data");
    assertTrue(after.getBoolean("enabled"));
    assertEquals("v1", after.getString("vaultId"));

    String id = host.post("biometricUnlock", "{}");
    host.touch();
    JSONObject unlocked = data(id);
    assertEquals("Verified", unlocked.getString("result"));
    assertEquals("v1", unlocked.getString("vaultId"));
    assertEquals("AAECAwQFBgcICQoLDA0ODw==", unlocked.getString("key"));

    // Once disabled, unlock answers NotEnabled without opening a prompt, which is why call() is
    // enough for it here.
    host.call("biometricDisable", "{}");
    assertFalse(host.call("biometricStatus", "{}").getJSONObject("data").getBoolean("enabled"));
    assertEquals("NotEnabled", host.call("biometricUnlock", "{}").getJSONObject("data").getString("result"));
  }

  @Test
  public void unlockWithoutAKeyIsNotEnabledOrUnreadable() throws Exception {
    assertEquals("NotEnabled", host.call("biometricUnlock", "{}").getJSONObject("data").getString("result"));
    enable();
    // The enable flag is still set but its key is gone: unlock reports KeyUnreadable, and status
    // then reads not enabled, so an unreadable key also turns unlock off.
    host.keyStore.dropKeys();
    assertEquals("KeyUnreadable", host.call("biometricUnlock", "{}").getJSONObject("data").getString("result"));
    assertFalse(host.call("biometricStatus", "{}").getJSONObject("data").getBoolean("enabled"));
  }

  @Test
  public void aCanceledReEnableLeavesUnlockOff() throws Exception {
    enable();
    // Re-enabling over a working setup and then failing the prompt does not fall back to the
    // earlier key: unlock is off afterwards.
    String id = host.post("biometricEnable", ENABLE);
    host.failPrompt(10);
    assertEquals("Canceled", data(id).getString("result"));
    assertFalse(host.call("biometricStatus", "{}").getJSONObject("data").getBoolean("enabled"));
    assertEquals("NotEnabled", host.call("biometricUnlock", "{}").getJSONObject("data").getString("result"));
  }

  @Test
  public void promptErrorsCollapseToFixedResults() throws Exception {
    // Codes 10 and 13 both map to Canceled and 7 to RetriesExhausted; each pass posts a fresh
    // enable so every code gets its own prompt.
    int[] codes = {10, 13, 7};
    String[] results = {"Canceled", "Canceled", "RetriesExhausted"};
    for (int i = 0; i < codes.length; i++) {
      String id = host.post("biometricEnable", ENABLE);
      host.failPrompt(codes[i]);
      assertEquals(results[i], data(id).getString("result"));
    }
  }
}
