/*
 * First screen, where the user picks a language. onCreate lays out a title and list on a 640 by
 * 960 stage, then copies the bundled flag images in a background task. They go from the assets
 * folder "flag" into the image-cache directory for the flag base url. When the copy ends, the list
 * is filled and shown and the spinner fades out. Picking a row stores its culture, opens
 * IntroActivity and closes this screen.
 */
package com.selleto.costaintouch;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selleto.gtap.utils.image.WebImageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends CostaActivity
{
	private ListView languagesListView;


	// Base url of the flag images; its cache path is where the bundled flags are copied
	private String baseUrlStandard = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before copyFlagFromAssets starts, because the background task reads it to find the
		// cache directory.
		baseUrlStandard = getApp().devUrl("https://" + getString(R.string.app_domain) + ":7779/CostaInTouch/Flags/");
		setContentView(R.layout.welcome);
		setSize(R.id.welcome_stage, 640, 960);
		

		int w = 400;

		setFrame(R.id.welcome_language_title_container, 120, 200, w, 50);
	
		AppLabel lbl = (AppLabel)findViewById(R.id.welcome_language_title);
		lbl.setLabelKey(this, "welcome_select_language", AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal);
		lbl.setup(this);

		setSize(R.id.languageSelector, w, 600);
		// Any string other than "true", ignoring case, counts as false. The ibero layout puts the
		// list at y 320 and sizes a 640 by 100 banner, while the other layout puts it at y 250.
		if (Boolean.valueOf(getString(R.string.ibero)))
		{
			setMargin(R.id.languageSelector, 120, 320, 0, 0);
			setSize((ViewGroup) (findViewById(R.id.banner_ibero_container)), 640, 100);
		}
		else
			setMargin(R.id.languageSelector, 120, 250, 120, 0);

		// copy flags file to cache
		copyFlagFromAssets();

		// Assigning after the task starts is enough: onPostExecute runs on the main thread and
		// cannot run before onCreate returns.
		languagesListView = (ListView) findViewById(R.id.languageSelector);

	}

	/**
	 * Show flag language int selection page
	 */
	private void showFlags()
	{

		findViewById(R.id.languageSelector).setVisibility(View.VISIBLE);
		findViewById(R.id.welcome_language_title_container).setVisibility(View.VISIBLE);

		languagesListView.setAdapter(new LanguagesAdapter(this, LanguagesAdapter.Style.WHITE_YELLOW));
		languagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Each list item is a JSONObject whose "culture" string is passed to setLang.
				JSONObject language = (JSONObject) parent.getItemAtPosition(position);
				try
				{
					getApp().setLang(language.getString("culture"));
					Intent intent = new Intent(WelcomeActivity.this, IntroActivity.class);

					startActivity(intent);
				}
				catch (JSONException e)
				{
					Log.e("language", "Can't set culture with index " + position, e);
				}

				// Runs even when the culture could not be read, so this screen closes without
				// opening the intro.
				finish();

			}

		});
	}

	/**
	 * Copy flags from assets to cache folder
	 */
	private void copyFlagFromAssets()
	{
		new AsyncTask<Object, Object, Object>()
		{
			@Override
			protected void onPostExecute(Object result)
			{
				super.onPostExecute(result);
				showFlags();
				fadeOut(findViewById(R.id.spinner), 500);
			}

			// Per-file failures are swallowed, so one unreadable asset does not stop the rest; if
			// listing fails, files stays null.
			public void copyAssets(String assetPath, String cacheFileName)
			{
				AssetManager assetManager = getAssets();
				String[] files = null;

				try
				{
					files = assetManager.list(assetPath);
				}
				catch (IOException e)
				{
				}

				for (String filename : files)
				{
					try
					{
						InputStream in = assetManager.open(assetPath + "/" + filename);
						copyFileToCache(in, cacheFileName, filename);
					}
					catch (Exception e)
					{
					}
				}
			}

			public void copyFileToCache(InputStream in, String outputDir, String outputFilename)
			{
				// Dots become '+', so "it.png" is written as "it+png"; the name is joined to
				// outputDir with no separator, so outputDir must end with one.
				String filenameToReplace = outputFilename.replace(".", "+");
				
				File outFile = new File(outputDir + filenameToReplace);

				OutputStream out;
				try
				{
					out = new FileOutputStream(outFile);
					copy(in, out);
					in.close();
					out.flush();
					out.close();
				}
				catch (Exception e)
				{
				}
			}

			// Copy stream
			public boolean copy(InputStream in, OutputStream out) throws Exception
			{
				// Transfer bytes from in to out
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1)
				{
					out.write(buf, 0, len);
				}
				return true;
			}

			@Override
			protected Object doInBackground(Object... params)
			{
				// copy flag file from asset to cache dir
				WebImageCache webImageCache = new WebImageCache(WelcomeActivity.this);
				// Uses the cache path for the base url as the target directory for every flag
				// file.
				String imageCacheDir = webImageCache.getFilePath(baseUrlStandard);
				copyAssets("flag", imageCacheDir);

				return null;
			}
		}.execute();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
