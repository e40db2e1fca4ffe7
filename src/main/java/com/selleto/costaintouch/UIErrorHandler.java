/*
 * Error screen that shows a localized message. It takes the "culture" extra, finds the matching
 * entry in the "languages" JSON stored in shared preferences, and shows the Value of its
 * "registration_page_virtualplaza_error_2" key. "Generic Error" is shown when no preference, entry
 * or key matches. close simply finishes the screen.
 */
package com.selleto.costaintouch;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class UIErrorHandler extends CostaActivity{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_error_handler);
        // The activity must be started with extras. A missing "culture" key gives null, which
        // matches no culture, so the generic text is shown.
        String cult = getIntent().getExtras().getString("culture");
        Log.v("mylog","handler culture="+cult);

        ViewGroup stage = (ViewGroup) findViewById(R.id.root);
        setSize(stage, 500, 500);
        String txt = "Generic Error";
        String pref = getApp().getSharedPreferences().getString("languages", null);
        Log.v("mylog", "pref=" + pref);
        if (pref != null) {
            JSONArray languages;
            try {
                languages = new JSONArray(pref);
                // break exits only the key loop, so a later entry with the same culture can
                // overwrite txt. A parse error stops the scan, and txt keeps whatever was found
                // before it.
                for (int i = 0; i < languages.length(); i++) {
                    String culture = languages.getJSONObject(i).getString("culture");

                    if (culture.equals(cult)) {

                        JSONArray keys = languages.getJSONObject(i).getJSONArray("keys");

                        for (int j = 0; j < keys.length(); j++) {
                            if (keys.getJSONObject(j).getString("Key").equals("registration_page_virtualplaza_error_2")) {
                                txt = keys.getJSONObject(j).getString("Value");
                                Log.v("mylog","txt="+txt);
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                error(e);
            }
        }
        TextView tv = (TextView) findViewById(R.id.tvErrorHandler);
        tv.setText(txt);

        Log.v("mylog","handlerapp="+getApp());
    }

    public void close(View v){
        finish();
    }
}
