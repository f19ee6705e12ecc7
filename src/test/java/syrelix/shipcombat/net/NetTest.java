/*
 * Checks the network helpers without a server. EncryptedPrefs keeps separate entries per key slot,
 * while its shared entry is readable before any slot is chosen, is stored as CryptoUtil's
 * encryption of the value, and reads as null once altered. RequestSigner's header depends on the
 * request body.
 */
package syrelix.shipcombat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("net-test", Context.MODE_PRIVATE);

    @Test
    public void slotsKeepTheirOwnEntriesAndNullRemoves() {
        EncryptedPrefs store = new EncryptedPrefs(prefs, "user");
        store.setKey("seaman_offline");
        store.putInt("stars", 12);
        // An int stored through putInt can be read back as a string.
        assertEquals("12", store.getString("stars", "0"));
        store.setKey("alice");
        // Switching slots hides the other slot's entries, and values set there do not leak back.
        assertEquals(0, store.getInt("stars", 0));
        store.putBoolean("ads", true);
        store.setKey("seaman_offline");
        assertFalse(store.getBoolean("ads", false));
        store.putString("stars", null);
        // Storing null removes the entry, so the default 7 is returned.
        assertEquals(7, store.getInt("stars", 7));
    }

    @Test
    public void sharedEntryIsReadableBeforeAnySlotAndStoredAsTheLoginHash() throws Exception {
        new EncryptedPrefs(prefs, "user").putString("user", "alice");
        // A fresh store reads the shared entry without calling setKey.
        EncryptedPrefs fresh = new EncryptedPrefs(prefs, "user");
        assertEquals("alice", fresh.getString("user", null));
        assertEquals(CryptoUtil.encrypt("alice", "YOUR_CIPHER_KEY", true), prefs.getString("user", null));
        prefs.edit().putString("user", "tampered").apply();
        // Once the raw stored value is altered, it no longer decrypts and reads as null.
        assertNull(fresh.getString("user", null));
    }

    @Test
    public void signatureFollowsTheBody() throws Exception {
        assertEquals(signed("a"), signed("a"));
        assertNotEquals(signed("a"), signed("b"));
    }

    private String signed(String value) throws Exception {
        // The request is only signed, never sent, so the address is not contacted.
        HttpPost request = new HttpPost("http://127.0.0.1/submit_score");
        request.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("username", value))));
        RequestSigner.sign(new DefaultHttpClient(), request);
        // The signature is read back from the header that sign adds.
        return request.getFirstHeader(RequestSigner.HEADER).getValue();
    }
}
