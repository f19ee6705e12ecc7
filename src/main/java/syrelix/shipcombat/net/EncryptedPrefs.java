package syrelix.shipcombat.net;

import android.content.SharedPreferences;

/**
 * Encrypted per-user store over plain SharedPreferences. Every entry belongs to the slot chosen
 * with setKey ("seaman_offline", or a username) and is encrypted with it, so a slot's entries
 * can't be read under another. The entry named sharedName is shared by all slots: it is kept under
 * its own name, encrypted with the game's cipher key, and readable before any setKey.
 */
public class EncryptedPrefs {

	/** The key GameActivity.encrypt uses, so the shared entry's raw text is the login hash. */
	private static final String SHARED_CIPHER_KEY = "YOUR_CIPHER_KEY";

	private final SharedPreferences prefs;
	private final String sharedName;
	/**
	 * Every entry except sharedName is named and encrypted under this slot.
	 */
	private String slot = "";

	public EncryptedPrefs(SharedPreferences prefs, String sharedName) {
		this.prefs = prefs;
		this.sharedName = sharedName;
	}

	public void setKey(String key) {
		slot = key;
	}

	private String cipherKey(String name) {
		// The shared entry always uses the fixed key, so every slot, and code running before
		// setKey, reads the same value.
		return name.equals(sharedName) ? SHARED_CIPHER_KEY : slot;
	}

	private String storedName(String name) throws Exception {
		// Entry names are encrypted too. Since encrypt is deterministic, a name under one slot
		// always maps to the same stored key, which is what lets a lookup find it again.
		return name.equals(sharedName) ? name : CryptoUtil.encrypt(name, slot, true);
	}

	/** The default when the entry is missing or can't be read under the current slot. */
	public String getString(String name, String defValue) {
		try {
			String stored = prefs.getString(storedName(name), null);
			// Text written under another slot fails decrypt ("wrong key") and comes back as
			// defValue.
			return stored == null ? defValue : CryptoUtil.decrypt(stored, cipherKey(name), true);
		} catch (Exception e) {
			return defValue;
		}
	}

	public int getInt(String name, int defValue) {
		try {
			// A missing entry yields the text of defValue, which parses back to it; text that
			// isn't a number also gives defValue.
			return Integer.parseInt(getString(name, String.valueOf(defValue)));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public boolean getBoolean(String name, boolean defValue) {
		// Unlike getInt, stored text other than "true" (any case) reads as false, not as defValue.
		return Boolean.parseBoolean(getString(name, String.valueOf(defValue)));
	}

	/** A null value removes the entry. */
	public void putString(String name, String value) {
		try {
			if (value == null) {
				// Only this slot's entry is removed, because the stored name is computed under the
				// current slot.
				prefs.edit().remove(storedName(name)).apply();
			} else {
				prefs.edit().putString(storedName(name), CryptoUtil.encrypt(value, cipherKey(name), true)).apply();
			}
		} catch (Exception e) {
			// Writes fail loudly, while reads fall back to the default.
			throw new IllegalStateException(e);
		}
	}

	public void putInt(String name, int value) {
		putString(name, String.valueOf(value));
	}

	public void putBoolean(String name, boolean value) {
		putString(name, String.valueOf(value));
	}
}
