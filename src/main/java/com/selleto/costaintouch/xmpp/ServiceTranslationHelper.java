/*
 * Translates text keys into the language named by the "lang" preference, default en-US, of the
 * "Costa_inTouch" shared preferences. The table comes from the JSON list stored under "languages".
 * tr() keeps the key/value table of the matching culture in a map, and cachedLanguage records
 * which language that map holds. invalidateLanguageCache() resets it so the next lookup reloads
 * from preferences.
 */
package com.selleto.costaintouch.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceTranslationHelper {
	
	private JSONArray languages; // defaults to null	
	private String lang;
	private HashMap<String, String> translationCache = null;
	/**
	 * Sentinel meaning no table is cached; resetting it makes getLang, getLanguages and tr reload.
	 */
	private String cachedLanguage = "InvalidLanguage";
	
	private Context context;
	
	public ServiceTranslationHelper(Context context) {
		this.context = context;
	}
	
	public JSONArray getLanguages() {
		
		// Reparses while no table for the current language is cached; a parse failure is printed
		// and the previous array, possibly null, is returned.
		if (languages == null || !cachedLanguage.equals(this.getLang())) {
			SharedPreferences settings = getSharedPreferences();
			try { languages = new JSONArray(settings.getString("languages", null)); } catch (Exception e) {e.printStackTrace();}
		}
		
		return languages;
	}
	
	public String getLang() {
		// Rereads the preference until a table for it is cached, so a changed "lang" value is
		// picked up.
		if (lang == null || !cachedLanguage.equals(lang)) {				
			lang = getSharedPreferences().getString("lang", "en-US");
		}
		return lang;
	}
	
	public SharedPreferences getSharedPreferences() {
		return context.getSharedPreferences("Costa_inTouch", 0);
	}
	
	public void invalidateLanguageCache() {
		cachedLanguage = "InvalidLanguage";
	}


	public String tr(String key) {
		String ret;
		
		// Null or empty keys come back unchanged, without loading any table.
		if (key == null || key.length() <= 0) {
			ret = key;
		}  else { 
			String currentLanguage = this.getLang(); 			
			
			if(!currentLanguage.equals(cachedLanguage) || translationCache == null)	{
				Log.w("configuration", "Updating language cache for lang: " + currentLanguage); 
				
				
				// got language list?
				JSONArray array = this.getLanguages();  
					
				// No language list stored yet (null array): nothing is cached and keys come back marked.
				for(int i = 0; array != null && i < array.length(); i++) {
					 
					try {
						String culture = array.getJSONObject(i).getString("culture");
						// If no culture matches, cachedLanguage and the old map stay, so the scan
						// repeats on every call.
						if (culture.equals(currentLanguage)) {
							HashMap<String, String> tempMap = new HashMap<String, String>();
							JSONArray keysArray = array.getJSONObject(i).getJSONArray("keys");
							for(int k = 0; k < keysArray.length(); k++) {
								JSONObject keyObject = keysArray.getJSONObject(k);
								tempMap.put(keyObject.getString("Key"), keyObject.getString("Value"));						
							}
							translationCache = tempMap; 
							cachedLanguage = currentLanguage;
						}						
					} catch (JSONException e) {
						e.printStackTrace();
					}						
				}
			}
			
			if (translationCache != null && translationCache.containsKey(key)) {
				ret =  translationCache.get(key);
			} else {
				// Untranslated keys come back marked, e.g. key "hello" gives "missing_hello".
				ret = "missing_" + key;
			}
			
		}
		return ret;
	}
	
}
