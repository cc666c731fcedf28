/*
 * Checks the Drive token calls against Google sign-in. A silent request fails until an interactive
 * request has been consented, then silent requests succeed until the account is disconnected.
 * Interactive requests are posted and read only after answerConsent, because they wait on the
 * consent screen.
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
public class DriveTest {
  private static final String SILENT = "{\"interactive\":false}";
  private final Host host = new Host();

  @Before
  public void launch() {
    host.launch(null);
  }

  private String error(JSONObject reply) throws Exception {
    assertFalse(reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  @Test
  public void consentGrantsTokensUntilDisconnected() throws Exception {
    // Before any consent, a silent request is rejected with this message rather than showing the
    // consent screen.
    assertEquals("Google sign-in is needed.", error(host.call("driveToken", SILENT)));

    String id = host.post("driveToken", "{\"interactive\":true}");
    host.answerConsent("ana@example.com");
    String token = host.reply(id).getJSONObject("data").getString("token");
    assertFalse(token.isEmpty());
    JSONObject silent = host.call("driveToken", SILENT);
    assertTrue(silent.getJSONObject("data").getString("token").length() > 0);

    // The token is cleared before the disconnect call. Disconnect reports revoked true because the
    // account holds a grant, and afterwards silent requests need sign-in again.
    assertTrue(host.call("clearDriveToken", "{\"token\":\"" + token + "\"}").getBoolean("success"));
    JSONObject disconnected = host.call("driveDisconnect",
        "{\"token\":\"" + token + "\",\"email\":\"ana@example.com\"}");
    assertTrue(disconnected.getJSONObject("data").getBoolean("revoked"));
    assertEquals("Google sign-in is needed.", error(host.call("driveToken", SILENT)));
  }

  @Test
  public void cancelledConsentRejectsAndNothingIsRevoked() throws Exception {
    String id = host.post("driveToken", "{\"interactive\":true}");
    host.answerConsent(null);
    assertEquals("Google sign-in was cancelled (status 16).", error(host.reply(id)));
    // After a cancelled consent no grant exists, so a disconnect with no token or email still
    // succeeds and reports revoked false.
    assertFalse(host.call("driveDisconnect", "{}").getJSONObject("data").getBoolean("revoked"));
  }
}
