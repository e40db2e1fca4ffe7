/*
 * Feeds a list from the app's JSON language array, one row per entry, showing each country flag
 * and display name in one of two colour styles. Each getView call builds a new row and sizes it
 * through the activity's setSize, setPadding and setMargin helpers. Flag bitmaps are cached per
 * adapter by URL once the first download completes. The row whose culture matches
 * setSelectedLanguages is shown disabled.
 */
package com.selleto.costaintouch;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selleto.gtap.utils.image.SmartImageTask;
import com.selleto.gtap.utils.image.SmartImageView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguagesAdapter extends BaseAdapter {

	public enum Style {
		WHITE_YELLOW, WHITE_BLUE
	}

	private CostaActivity activity;
	private Style style;
	/**
	 * Flag bitmaps keyed by resolved URL, filled from download callbacks and never evicted while
	 * the adapter lives.
	 */
	private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	/**
	 * Culture code of the row to disable; when null, no row is disabled.
	 */
	private String selectedCulture = null;
	private JSONArray languages;

	public LanguagesAdapter(CostaActivity activity, Style style) {
		super();
		this.activity = activity;
		this.style = style;
		// The array is captured once here; getItem reads this copy, while getCount asks the app on
		// each call.
		this.languages=activity.getApp().getLanguages();
	}

	@Override
	public int getCount() {
		return activity.getApp().getLanguages().length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject object = null;
		try {
			// Returns null when position is outside the array or the entry is not an object,
			// because the JSONException is swallowed.
			object = languages.getJSONObject(position);
		} catch (JSONException e) {
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelectedLanguages(String cult) {
		selectedCulture = cult;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject obj = (JSONObject) getItem(position);
		// convertView is not reused, so each call inflates a new row.
		ViewGroup itemParent = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.language_list_item, null);
		int width = 400;
		activity.setSize((ViewGroup) itemParent.findViewById(R.id.language_list_item_container), width, 116);
		activity.setPadding((ViewGroup) itemParent.findViewById(R.id.language_list_item_container), 0, 10, 0, 10);
		activity.setSize((ViewGroup) itemParent.findViewById(R.id.language_list_item_inner_container), width, 96);
		activity.setSize((ViewGroup) itemParent.findViewById(R.id.language_list_item_image_container), 64, 64);
		activity.setMargin((ViewGroup) itemParent.findViewById(R.id.language_list_item_image_container), 20, 16, 20, 16);

		int selectorTextBg;
		int selectorTextColor;
		// WHITE_YELLOW uses the default selectors, and the other style uses the settings
		// selectors.
		if (style == Style.WHITE_YELLOW) {
			selectorTextBg = R.drawable.language_list_item_bg_selector;
			selectorTextColor = R.color.language_list_item_text_selector;
		} else {
			selectorTextBg = R.drawable.language_list_item_bg_settings_selector;
			selectorTextColor = R.color.language_list_item_text_settings_selector;
		}
		try {
			final AppLabel textView = (AppLabel) itemParent.findViewById(R.id.language_list_item_text);
			final SmartImageView imageView = (SmartImageView) itemParent.findViewById(R.id.language_list_item_image);
			final String url = activity.getApp().devUrl(obj.getString("countryFlagUrl"));
			// A cache hit sets the bitmap directly; otherwise the image loads from the URL and its
			// bitmap is stored on completion, so rows shown again later skip the download.
			if (cache.containsKey(url)) {
				imageView.setImageBitmap(cache.get(url));
			} else {
				imageView.setImageUrl(url, new SmartImageTask.OnCompleteListener() {
					@Override
					public void onComplete() {
						cache.put(url, ((BitmapDrawable) imageView.getDrawable()).getBitmap());
					}
				});
			}

			ViewGroup itemContainerView = (ViewGroup) itemParent.findViewById(R.id.language_list_item_inner_container);
			itemContainerView.setBackgroundResource(selectorTextBg);

			textView.setLabelKey(activity, "", AppLabel.AppLabelStyle.AppLabelStyleLanguagesBlueText);
			textView.setup(activity);
			// A colour state list makes the text colour follow the label's enabled state.
			textView.setTextColor(activity.getResources().getColorStateList(selectorTextColor));

			// Disabling both the row and the label lets their selectors show the current language
			// in its disabled state.
			if (selectedCulture != null && selectedCulture.equals(obj.getString("culture"))) {
				itemContainerView.setEnabled(false);
				textView.setEnabled(false);
			}

			textView.setText(obj.getString("displayName"));
		} catch (JSONException e) {
			Log.e("language", "Error configurating language item for index " + position, e);
		}

		return itemParent;
	}

}
