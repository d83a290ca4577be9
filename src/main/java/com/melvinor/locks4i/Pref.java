/*
 * Wraps one SharedPreferences file in static helpers, so init must run before any other method, or
 * sPref is still null. There are two kinds of writer. The Editor-taking setters only stage values,
 * and the caller commits the editor from startBatchSets. The single-value setters commit at once.
 * The Enc variants encrypt both key and value with password-based DES salted with the device's
 * ANDROID_ID and store them as Base64, so reading them back needs the same password and
 * ANDROID_ID. String lists are stored as one comma-joined string.
 */
package com.melvinor.locks4i;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Pref {
	public static  final String PREF_INITIAZLIED = "initialized";
	
	public static  final String PREF_PATTERN_LOCK = "pattern_lock";
	public static  final String PREF_ENABLE_PATTERN_LOCK = "enable_pattern_lock";
	public static  final String PREF_ENABLE_FULLSCREEN = "enable_fullscreen";
	public static  final String PREF_ENABLE_24H = "enable_24H";
	public static final String PREF_ENABLE_SHARE_TWITTER = "enable_share_twitter";
	public static final String PREF_ENABLE_SHARE_FACEBOOK = "enable_share_facebook";
	public static final String PREF_ENABLE_SHARE_TUMBLR = "enable_share_tumblr";
    private static  final String PREF_NAME = "com.melvinor.locks4i";
    /**
     * Null until init is called.
     */
    private static SharedPreferences sPref = null;
    
    /**
     * Both encrypt and decrypt derive their key from this; changing it makes every stored
     * encrypted key unmatchable and every stored value undecryptable.
     */
    private static final char[] PASSWORD = {'c','h','a','n','g','e','m','e'};
    
    public static void init(final Context ctx) {
    	sPref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * The returned editor is not committed here; the caller must commit or apply it after using
     * the Editor-taking setters.
     */
    public static SharedPreferences.Editor startBatchSets() {
    	return sPref.edit();
    }

    public static void setPrefString(SharedPreferences.Editor edit, final String key, final String val) {
    	Logger.l(4, "setPrefString "+key+"="+val);
    	
    	edit.putString(key, val);
    }
    
    public static void setPrefLong(SharedPreferences.Editor edit, final String key, final long val) {
    	Logger.l(4, "setPrefLong "+key+"="+val);
    	
    	edit.putLong(key, val);
    }
    
    public static void setPrefBoolean(SharedPreferences.Editor edit, final String key, final boolean val) {
    	Logger.l(4, "setPrefBoolean "+key+"="+val);
    	
    	edit.putBoolean(key, val);
    }
    
    public static void setPrefInt(SharedPreferences.Editor edit, final String key, final int val) {
    	edit.putInt(key, val);
    }
    
    public static void setPrefString(final String key, final String val) {
    	final SharedPreferences.Editor edit = sPref.edit();
    	edit.putString(key, val);
    	edit.commit();
    }
    
    public static void setPrefStringEnc(Context ctx, final String key, final String val) {
    	// Encryption here has no random part, so the same key always maps to the same stored key,
    	// which is what lets getPrefStringEnc find it again.
    	setPrefString(encrypt(ctx, key), encrypt(ctx, val));
    }
        
    public static void setPrefLong(final String key, final long val) {
    	Logger.l(4, "setPrefLong "+key+"="+val);
    	final SharedPreferences.Editor edit = sPref.edit();
    	edit.putLong(key, val);
    	edit.commit();
    }
    
    public static void setPrefBoolean(final String key, final boolean val) {
    	Logger.l("setPrefBoolean "+key+"="+val);
    	
    	final SharedPreferences.Editor edit = sPref.edit();
    	edit.putBoolean(key, val);
    	edit.commit();
    }

    public static void setPrefInt(final String key, final int val) {
    	Logger.l("setPrefInt "+key+"="+val);
    	
    	final SharedPreferences.Editor edit = sPref.edit();
    	edit.putInt(key, val);
    	edit.commit();
    }
    
    public static String getPrefString(final String key) {
    	return sPref.getString(key, null);
    }

    public static String getPrefStringEnc(Context ctx, final String key) {
    	final String encKey = encrypt(ctx, key);
    	// Null when the key is absent; decrypt also returns null if decryption fails.
    	String val = getPrefString(encKey);
    	if (val != null) {
    		val = decrypt(ctx, val);
    	}
    	Logger.l("getPrefStringEnc: "+key);
    	return val;
    }

    public static boolean getPrefBoolean(final String key) {
    	return sPref.getBoolean(key, false);
    }

    public static boolean getPrefBoolean(final String key, final boolean bDefaultVal) {
    	return sPref.getBoolean(key, bDefaultVal);
    }

    public static long getPrefLong(final String key) {
    	// -1 marks a missing key, so a stored -1 cannot be told apart from absence.
    	return sPref.getLong(key, -1);
    }

    public static int getPrefInt(final String key) {
    	return sPref.getInt(key, -1);
    }    
    
    public static int getPrefInt(final String key, final int defaultVal) {
    	return sPref.getInt(key, defaultVal);
    }
    
    public static void remove(final String key) {
    	final SharedPreferences.Editor edit = sPref.edit();
    	edit.remove(key);
    	edit.commit();
    }
    
    public static void setStringList(final String key, Iterable<String> array) {
    	// An empty iterable removes the key: joining nothing gives "", and reading that back would
    	// give a one-element list [""] instead of an empty one.
    	if (!array.iterator().hasNext()) {
    		remove(key);
    	} else {
	    	final SharedPreferences.Editor edit = sPref.edit();
	    	final String res = TextUtils.join(",", array);
	    	edit.putString(key, res);
	    	edit.commit();
    	}
    }
    
    public static List<String> getStringList(final String key) {
    	List<String> list;
    	
    	if (!sPref.contains(key)) {
    		return new ArrayList<String>();
    	}
    	
    	// "a,b,c" gives [a, b, c], and split drops trailing empty strings. An element that itself
    	// held a comma comes back as two elements.
    	final String[] arr = sPref.getString(key, null).split(",");
    	// Arrays.asList is fixed-size, so add or remove on the result throws
    	// UnsupportedOperationException.
    	list = Arrays.asList(arr);
    	return list;
    }
    
    public static boolean contains(final String key) {
    	return sPref.contains(key);
    }
    
    private static String encrypt(Context ctx, String src) {
        SecretKeyFactory keyFactory;
        byte[] result = null;

		try {
			// A null source encrypts as empty input.
			final byte[] input = src != null ? src.getBytes("utf-8") : new byte[0];
		
	        // Create the key
	        keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
	        // The key holds only the password; salt and iteration count (20) come in through the
	        // parameter spec.
	        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(PASSWORD));
	        
	        // Prepare the parameter to the ciphers
	        final ContentResolver resolver = ctx.getContentResolver();
	        final String id = Secure.getString(resolver, Secure.ANDROID_ID);
	        // The salt is the ANDROID_ID bytes, which ties stored values to this device's ID.
	        final byte[] salt = id.getBytes("utf-8");
	        final int iter = 20;
	
        	final PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iter);
        	
	        // Create the ciphers
        	final Cipher ecipher = Cipher.getInstance("PBEWithMD5AndDES");    	
            ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

            // Encrypt
            result = ecipher.doFinal(input);
            // NO_WRAP keeps the Base64 on one line; decrypt's DEFAULT decoding accepts it.
            return new String(Base64.encode(result, Base64.NO_WRAP), "utf-8");
		} catch (Exception e) {
			// Any failure is logged and null is returned.
			Logger.l(e);
		}
        return null;
    }

    private static String decrypt(Context ctx, String src) {
        SecretKeyFactory keyFactory;
        byte[] result = null;

		try {
			final byte[] input = src != null ? Base64.decode(src, Base64.DEFAULT) : new byte[0];
		
	        // Create the key
	        keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
	        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(PASSWORD));
	        
	        // Prepare the parameter to the ciphers
	        final ContentResolver resolver = ctx.getContentResolver();
	        final String id = Secure.getString(resolver, Secure.ANDROID_ID);
	        final byte[] salt = id.getBytes("utf-8");
	        final int iter = 20;
	
        	final PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iter);
        	
		     // Create the ciphers
        	final Cipher dcipher = Cipher.getInstance("PBEWithMD5AndDES");
        	dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        	result = dcipher.doFinal(input);
        	// The decrypted bytes are read back as UTF-8, matching how encrypt encoded the source.
        	return new String(result, "utf-8");
		} catch (Exception e) {
			Logger.l(e);
		}
		
		return null;
    }
}
