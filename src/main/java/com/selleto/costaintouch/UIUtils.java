/*
 * Builds reusable widgets for the activities. Each builder inflates a layout, adds it to the given
 * container, and positions the parts through the activity's setFrame or setSize. It then fills an
 * AppLabel by calling setLabelKey before setup. The button and checkbox builders return the inner
 * control so callers can attach listeners, while the pad button returns its wrapper. Also shows an
 * alert dialog with a styled title and body, and caps a DatePicker at a given calendar date.
 */
package com.selleto.costaintouch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;

import java.util.Calendar;

public class UIUtils
{

	/**
	 * Image-background button: the label is inset 20 on each side and is 10 shorter than the
	 * button, so a 260 by 80 button gets a 220 by 70 label area at x 20.
	 */
	public static AppButton addBtn(CostaActivity costaActivity, int bgImgId, ViewGroup container, String key1, int posX, int posY, int width, int height)
	{
		// Inflated with no parent, so the view is attached to container only once, by the explicit
		// addView on the next line.
		ViewGroup parentContainer = (ViewGroup) LayoutInflater.from(costaActivity).inflate(R.layout.app_btn, null);
		container.addView(parentContainer);
		costaActivity.setFrame(parentContainer, posX, posY, width, height);

		ViewGroup labelContainer = (ViewGroup) parentContainer.findViewById(R.id.app_btn_text_container);
		costaActivity.setFrame(labelContainer, 20, 0, width - 40, height - 10);
		AppLabel label = (AppLabel) parentContainer.findViewById(R.id.app_btn_text);
		label.setLabelKey(costaActivity, key1, AppLabel.AppLabelStyle.AppLabelStyleBtn);
		label.setup(costaActivity);

		AppButton btn = (AppButton) parentContainer.findViewById(R.id.app_btn);
		btn.setContainer(parentContainer);
		btn.setBackgroundResource(bgImgId);

		return btn;
	}

	/**
	 * Color-background variant that uses a different layout. Here the label fills the whole button
	 * and its style comes from the caller. bgColor is a color resource id, not a color value.
	 */
	public static AppButton addBtn(CostaActivity costaActivity, int bgColor, AppLabel.AppLabelStyle labelStyle, ViewGroup container, String key1, int posX, int posY, int width, int height)
	{
		ViewGroup parentContainer = (ViewGroup) LayoutInflater.from(costaActivity).inflate(R.layout.chatvoip_app_btn, null);
		container.addView(parentContainer);
		costaActivity.setFrame(parentContainer, posX, posY, width, height);

		ViewGroup labelContainer = (ViewGroup) parentContainer.findViewById(R.id.app_btn_text_container);
		costaActivity.setFrame(labelContainer, 0, 0, width, height);
		AppLabel label = (AppLabel) parentContainer.findViewById(R.id.app_btn_text);
		label.setLabelKey(costaActivity, key1, labelStyle);
		label.setup(costaActivity);

		AppButton btn = (AppButton) parentContainer.findViewById(R.id.app_btn);
		btn.setContainer(parentContainer);

		// getColor resolves the resource id; passing a raw ARGB value instead of an id makes the
		// lookup fail.
		btn.setBackgroundColor(costaActivity.getResources().getColor(bgColor));

		return btn;
	}

	/**
	 * Lays out a checkbox square on the left and a multi-line label beside it, inside a contWidth
	 * by contHeight frame at posX, posY.
	 */
	public static CheckBox addCheckboxHorizontal(CostaActivity costaActivity, ViewGroup container, String key1, AppLabel.AppLabelStyle labelStyle, int posX, int posY, int contWidth, int contHeight)
	{
		ViewGroup parentContainer = (ViewGroup) LayoutInflater.from(costaActivity).inflate(R.layout.app_checkbox_public, null);
		container.addView(parentContainer);

		// POSIZIONO CONTENITORE CHECKBOX E SUO CONTENUTO
		costaActivity.setFrame(parentContainer, posX, posY, contWidth, contHeight);
		// checkbox bitmap size
		int size = 96;
		int checkXpos = 0 + 6; // margin
		// Centres the 96 square vertically: a contHeight of 120 gives (120 - 96) / 2 = 12; a
		// height below 96 makes the offset negative.
		int checkYpos = (contHeight - size) / 2;
		costaActivity.setFrame(R.id.input_checkbox_container, checkXpos, checkYpos, size, size);

		// Imposto texto e proprietà label parent dinamic container
		costaActivity.setFrame(R.id.input_checkbox_label_container, 0, 0, contWidth - size, contHeight);
		// The label container is given the width left after the checkbox, for example 400 - 96 =
		// 304, at full height.
		AppLabel label = (AppLabel) parentContainer.findViewById(R.id.input_checkbox_label);
		label.setLabelKey(costaActivity, key1, labelStyle);
		label.setup(costaActivity);
		// Called after setup, so the label can wrap onto several lines.
		label.setSingleLine(false);

		CheckBox ckb = (CheckBox) parentContainer.findViewById(R.id.input_checkbox);
		return ckb;
	}

	/**
	 * Takes no position: the label area gets contWidth - 100 and the checkbox gets a fixed column
	 * 100 wide, so a 500 width splits into 400 and 100, both contHeight tall.
	 */
	public static CheckBox addCheckboxVertical(CostaActivity costaActivity, ViewGroup container, String key1, int contWidth, int contHeight)
	{
		ViewGroup pc = (ViewGroup) LayoutInflater.from(costaActivity).inflate(R.layout.app_check_box, null);
		container.addView(pc);

		// LABEL
		costaActivity.setSize((ViewGroup) pc.findViewById(R.id.app_ckb_label_container), contWidth - 100, contHeight);
		AppLabel label = (AppLabel) pc.findViewById(R.id.app_ckb_label);
		label.setLabelKey(costaActivity, key1, AppLabel.AppLabelStyle.AppLabelStyleFormLabel);
		label.setup(costaActivity);

		// CHECKBOX
		costaActivity.setSize((ViewGroup) pc.findViewById(R.id.app_ckb_container), 100, contHeight);
		CheckBox ckb = (CheckBox) pc.findViewById(R.id.app_checkbox);

		return ckb;
	}

	/**
	 * The wrapper is contHeight + 35 tall. The icon fills the top contWidth by contHeight, and a
	 * 35-tall text strip sits at y = contHeight, so 150 by 150 gives a 150 by 185 wrapper.
	 */
	public static ViewGroup addPadBtn(CostaActivity costaActivity, int imgResourceId, ViewGroup container, String key1, AppLabel.AppLabelStyle labelStyle, int posX, int posY, int contWidth, int contHeight)
	{
		ViewGroup pc = (ViewGroup) LayoutInflater.from(costaActivity).inflate(R.layout.app_pad_btn, null);
		container.addView(pc);
		costaActivity.setFrame(pc, posX, posY, contWidth, contHeight + 35);

		// IMMAGINE
		costaActivity.setFrame((ViewGroup) pc.findViewById(R.id.app_pad_btn_icon_container), 0, 0, contWidth, contHeight);
		ImageView btnImage = (ImageView) pc.findViewById(R.id.app_pad_btn_icon);

		btnImage.setImageResource(imgResourceId);

		// TESTO
		costaActivity.setFrame((ViewGroup) pc.findViewById(R.id.app_pad_btn_text_container), 0, contHeight, contWidth, 35);
		AppLabel label = (AppLabel) pc.findViewById(R.id.app_pad_btn_text);
		label.setLabelKey(costaActivity, key1, labelStyle);
		label.setup(costaActivity);

		// Returns the wrapper group, so click handling goes on the whole pad rather than on the
		// image.
		return pc;
	}

	/**
	 * Builds the dialog body unattached, for showCustomAlertDialog to hand to setView; the
	 * container gets 10 of padding on every side.
	 */
	private static ViewGroup addAlertDialogBody(CostaActivity costaActivity, String key1)
	{
		LayoutInflater li = LayoutInflater.from(costaActivity);
		ViewGroup pc = (ViewGroup) li.inflate(R.layout.app_custom_alert_dialog_body, null);

		AppLabel label = (AppLabel) pc.findViewById(R.id.app_custom_alert_dialog_label);
		label.setLabelKey(costaActivity, key1, AppLabel.AppLabelStyle.AppLabelAlertDialogBody);
		label.setup(costaActivity);

		costaActivity.setPadding(pc.findViewById(R.id.app_custom_alert_dialog_container), 10, 10, 10, 10);
		return pc;
	}

	/**
	 * Both arguments are label keys that AppLabel resolves, not literal text; the title is an
	 * AppLabel created in code rather than inflated.
	 */
	public static void showCustomAlertDialog(CostaActivity costaActivity, String alertTitleKey, String alertMessageKey)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(costaActivity).create();

		AppLabel labelTitle = new AppLabel(costaActivity);
		labelTitle.setLabelKey(costaActivity, alertTitleKey, AppLabel.AppLabelStyle.AppLabelAlertDialogTitle);
		labelTitle.setup(costaActivity);
		alertDialog.setCustomTitle(labelTitle);

		// Setting Dialog Message
		alertDialog.setView(addAlertDialogBody(costaActivity, alertMessageKey));

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Prevents choosing a date after cal, either through setMaxDate or, on older platforms, by
	 * resetting the picker whenever a later date is picked.
	 */
	@SuppressLint("NewApi")
	public static void setupMaxDaySelectable(DatePicker inputDate, final Calendar cal)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// can disable future dates and only allow past dates
			inputDate.setMaxDate(cal.getTimeInMillis());
		}
		else
		{
			// month index starts at 0
			final int maxYear = cal.get(Calendar.YEAR);
			final int maxMonth = cal.get(Calendar.MONTH);
			final int maxDay = cal.get(Calendar.DAY_OF_MONTH);

			// set the max date using OnDateChangedListener
			inputDate.init(maxYear, maxMonth, maxDay, new DatePicker.OnDateChangedListener()
			{
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
				{
					// newDate keeps the current time of day and only its date fields are replaced;
					// after compares the full timestamps.
					Calendar newDate = Calendar.getInstance();
					newDate.set(year, monthOfYear, dayOfMonth);
					if (newDate.after(cal))
					{
						// there is no way to determine what the previous
						// valid date was, so the date selected by the user
						// is thrown out and the picker reverts to the max date
						view.init(maxYear, maxMonth, maxDay, this);
					}

				}
			});
			Log.w("UIUtils", "API Level < 11 so not restricting date range...");
		}
	}
}
