/*
 * Wraps another SharedPreferences so that every value goes through a reversible byte mix and
 * Base64 on the way in, and back through the same mix on the way out, while keys stay as given.
 * The mixing key is made once in the constructor from the package name and the device's
 * ANDROID_ID. Int, long, float and boolean values are written and read as their decimal or text
 * form through putString and getString, so all entries written by Editor are strings or string
 * sets. contains, listeners, remove, clear, commit and apply pass straight to the delegate.
 */
package com.fenvono.adsapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The game's preferences, kept in another SharedPreferences: keys stay plain, every value is
 * stored as text mixed with a key of this app on this device, so it is not read or changed by
 * hand. Typed values are read back from that text.
 */
public class ObscuredSharedPreferences implements SharedPreferences {
	private final SharedPreferences delegate;
	/**
	 * A SHA-256 digest, so 32 bytes, fixed for the object's lifetime; obscure and reveal both use
	 * it, so stored text reads back only with the same package name and ANDROID_ID.
	 */
	private final byte[] key;

	public ObscuredSharedPreferences(Context ctx, SharedPreferences delegate) {
		this.delegate = delegate;
		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			key = MessageDigest.getInstance("SHA-256").digest((ctx.getPackageName() + androidId).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * XORs each byte in place with key[i % 32], so applying it twice gives the input back; e.g.
	 * byte 33 is mixed with key[1]. The arrays passed in are always fresh ones from getBytes or
	 * Base64.decode, so changing them in place touches no caller data.
	 */
	private byte[] mix(byte[] data) {
		for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
		return data;
	}

	private String obscure(String value) {
		// null stays null, so putString(k, null) hands null on to the delegate's editor; NO_WRAP
		// keeps the Base64 text on one line.
		return value == null ? null : Base64.encodeToString(mix(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	private String reveal(String value) {
		// Undoes obscure: Base64 decode first, then the same XOR; a stored string must have been
		// written by obscure for this to give the original text.
		return value == null ? null : new String(mix(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	@Override
	public Map<String, ?> getAll() {
		// Only string entries are returned, each revealed; string sets are left out, and numbers
		// come back as their text, e.g. "167" rather than an Integer.
		Map<String, String> all = new HashMap<String, String>();
		for (Map.Entry<String, ?> e : delegate.getAll().entrySet())
			if (e.getValue() instanceof String) all.put(e.getKey(), reveal((String) e.getValue()));
		return all;
	}

	@Override
	public String getString(String k, String defValue) {
		// Reads with a null default so that a missing key returns defValue as given, without
		// passing it through reveal.
		String value = delegate.getString(k, null);
		return value == null ? defValue : reveal(value);
	}

	@Override
	public Set<String> getStringSet(String k, Set<String> defValues) {
		// Each member of the set was obscured on its own, so each is revealed on its own into a
		// new set.
		Set<String> values = delegate.getStringSet(k, null);
		if (values == null) return defValues;
		Set<String> revealed = new HashSet<String>();
		for (String value : values) revealed.add(reveal(value));
		return revealed;
	}

	@Override
	public int getInt(String k, int defValue) {
		// Example: putInt("MONEY", 167) stores obscure("167"); here reveal gives "167" and
		// parseInt gives 167. A value stored as text that is not an int makes parseInt throw
		// NumberFormatException.
		String value = getString(k, null);
		return value == null ? defValue : Integer.parseInt(value);
	}

	@Override
	public long getLong(String k, long defValue) {
		String value = getString(k, null);
		return value == null ? defValue : Long.parseLong(value);
	}

	@Override
	public float getFloat(String k, float defValue) {
		String value = getString(k, null);
		return value == null ? defValue : Float.parseFloat(value);
	}

	@Override
	public boolean getBoolean(String k, boolean defValue) {
		String value = getString(k, null);
		// parseBoolean gives true only for "true" in any case; any other stored text reads as
		// false.
		return value == null ? defValue : Boolean.parseBoolean(value);
	}

	@Override
	public boolean contains(String k) {
		// Keys are stored unmixed, so the delegate can answer directly.
		return delegate.contains(k);
	}

	@Override
	public Editor edit() {
		// A new wrapper on each call; only changes made through it are obscured.
		return new Editor(delegate.edit());
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		// Listeners hear the plain key, but a value they read from the preferences object they are
		// handed is still the mixed text.
		delegate.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		delegate.unregisterOnSharedPreferenceChangeListener(listener);
	}

	public class Editor implements SharedPreferences.Editor {
		private final SharedPreferences.Editor editor;

		Editor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		@Override
		public Editor putString(String k, String value) {
			editor.putString(k, obscure(value));
			return this;
		}

		@Override
		public Editor putStringSet(String k, Set<String> values) {
			Set<String> obscured = new HashSet<String>();
			// Each member is obscured separately, so a set of two values stores two Base64
			// strings.
			for (String value : values) obscured.add(obscure(value));
			editor.putStringSet(k, obscured);
			return this;
		}

		@Override
		public Editor putInt(String k, int value) {
			// Stored as decimal text, so getLong can read an int entry, while getInt on a float
			// entry such as "1.5" throws.
			return putString(k, Integer.toString(value));
		}

		@Override
		public Editor putLong(String k, long value) {
			return putString(k, Long.toString(value));
		}

		@Override
		public Editor putFloat(String k, float value) {
			return putString(k, Float.toString(value));
		}

		@Override
		public Editor putBoolean(String k, boolean value) {
			return putString(k, Boolean.toString(value));
		}

		@Override
		public Editor remove(String k) {
			// remove and clear carry no value, so nothing needs mixing.
			editor.remove(k);
			return this;
		}

		@Override
		public Editor clear() {
			editor.clear();
			return this;
		}

		@Override
		public boolean commit() {
			// The pending values are already obscured, so commit and apply just write them.
			return editor.commit();
		}

		@Override
		public void apply() {
			editor.apply();
		}
	}
}
