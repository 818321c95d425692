/*
 * Collects device facts into a JSON object for sending with a billing request. These are the SDK
 * version, platform, API level, build identifiers, and, when available, the Android ID and network
 * type names. Only the two-argument constructor fills the object. Optional values are skipped when
 * their source or value is null.
 */
package com.garsafen.mobile.android;

import android.content.ContentResolver;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import app.config.EnvConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class HandsetData
{
	private JSONObject json;
	
	public HandsetData()
	{		
	}
	
	public final String toJsonString()
	{
		// Needs the two-argument constructor; the no-argument one leaves json null, so calling
		// this then throws NullPointerException.
		return json.toString();
	}

    @SuppressWarnings("deprecation")
    public HandsetData(ContentResolver cr, NetworkInfo networkInfo)
    {
        json = new JSONObject();
        // A JSONException stops filling at the failing put and is only logged, so the object keeps
        // whatever keys were already added.
        try {
            json.put("version", EnvConfig.getInstance().getSdkVersion());
        	json.put("sdk", "android");
        	json.put("apiVersion", Build.VERSION.SDK);
        	
        	json.put("device", Build.DEVICE);
        	json.put("board", Build.BOARD);
        	json.put("brand", Build.BRAND);
        	json.put("model", Build.MODEL);

        	// The resolver and network info may be null; the matching keys are then just omitted.
        	if (cr != null) {
        	    String android_id = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        	    
                if (android_id != null) {
                    json.put("id", android_id);
                }
        	}
        	if (networkInfo != null) {
        	    if (networkInfo.getTypeName() != null) {
        	        json.put("connectionType", networkInfo.getTypeName());
        	    }
        	    if (networkInfo.getSubtypeName() != null) {
        	        json.put("networkType", networkInfo.getSubtypeName());
        	    }
        	}
        } catch (JSONException je) {
            Log.e("HandsetData", "JSON Exception while processing handset data", je);
        }
	}

	public static boolean isBlank(String aString)
	{
		// Null and empty count as blank; otherwise every character must be whitespace, e.g. " \t"
		// is blank and " a" is not.
		if (aString == null || aString.length() == 0) { return true; }
		int l = aString.length();
    	for (int i = 0; i < l; i++) {
    		if (!Character.isWhitespace(aString.charAt(i))) { return false; }
    	}
    	return true;
	}
}
