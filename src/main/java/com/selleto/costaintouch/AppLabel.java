/*
 * A TextView whose text comes from a label key. setup applies one of the named visual styles,
 * translates the key through the app's tr lookup unless translation is turned off, fills in the
 * <variabile> placeholder, and shows the result as plain, HTML or underlined text. Callers store
 * the key, style and options with the setters first and then call setup, which is the step that
 * builds the displayed text from the key. Labels built with the (Context, AttributeSet)
 * constructor, which layout inflation uses, register two broadcast receivers: one reruns setup
 * when the language-changed action arrives, and the other unregisters both when a remove broadcast
 * names the owning activity. The static helpers give the same styling and placeholder substitution
 * to plain TextViews and strings.
 */
package com.selleto.costaintouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils.TruncateAt;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An instance has no text source until setLabelKey stores a key. setup reads the fields below
 * together on every refresh, so changing one of them has no visible effect until setup runs again.
 */
public class AppLabel extends TextView {
	/**
	 * Action heard by receiverChangeLanguages; a broadcast with this action makes each registered
	 * label with a non-empty key rerun setup.
	 */
	public static final String CHANGE_LANGUAGE_RECEIVER = "com.selleto.costaintouch.LanguageChanged";
	/**
	 * Action heard by receiverRemoveReceiver; the broadcast must carry an "activity" string extra
	 * equal to the toString of the activity whose labels should stop listening.
	 */
	public static final String REMOVE_BROADCAST_RECEIVER = "com.selleto.costaintouch.AppLabelRemoveRegister";
	/**
	 * Placeholder token that setup, replaceVariable and the static helpers replace with a value;
	 * String.replace swaps every occurrence, not just the first.
	 */
	private static final String VARIABLE_NAME = "<variabile>";
	/**
	 * Passed to tr when translatable, or shown as-is otherwise; a null or empty key makes the
	 * language receiver skip this label.
	 */
	private String labelKey;
	/**
	 * Applied at the start of every setup, so it must be set before setup runs, since a switch on
	 * a null enum throws NullPointerException.
	 */
	private AppLabelStyle style;
	/**
	 * When false, setup shows labelKey literally instead of looking it up.
	 */
	private boolean translatable = true;
	/**
	 * Null means setup does no placeholder substitution; otherwise the value is inserted wherever
	 * the placeholder appears.
	 */
	private String variableValue = null;
	/**
	 * Read only in the non-underlined branch of setup, where it sends the text through
	 * Html.fromHtml.
	 */
	private boolean isHtmlText=false;
	/**
	 * Set directly or by the AppLabelBlackLinkText style; no style case clears it, so it stays on
	 * after restyling until setUnderline(false) is called.
	 */
	private boolean underline;
	/**
	 * Names passed to setTextViewStyle. Six values have no case there, so choosing one leaves the
	 * view's current look unchanged: AppLabelStyleProfileItemValue, AppLabelStyleDefault,
	 * AppLabelStyleFormValue, AppLabelStyleChatName, AppLabelStyleChatStatus and
	 * AppLabelStyleChatVoipFriendMessageBody.
	 */
	public enum AppLabelStyle {
		AppLabelStyleFormLabelCenter, AppLabelStylePadNumber, AppLabelStylePadNumberHalf, AppLabelStylePadTitle, AppLabelStyleProfileValue, AppLabelStyleProfileItemLabel,
		AppLabelStyleProfileItemValue,AppLabelStyleContactName,AppLabelStyleContactDescription, AppLabelStyleDefault, AppLabelStyleInformation, AppLabelStyleWarning, AppLabelStyleBtn,AppLabelStyleBtnYellow, AppLabelStyleBtnTitle, AppLabelStyleBtnTitleBlue, AppLabelStyleMessageTitle, AppLabelStyleMessageTitleBlue, 
		AppLabelStyleMessageBody,AppLabelStyleMessageBodyItalic, AppLabelStyleMessageExtra, AppLabelStyleFormLabel,AppLabelStyleFormValue, AppLabelStyleChatName, AppLabelStyleChatStatus, AppLabelStyleWhite,AppLabelStyleChatTime,
		AppLabelStyleChatDaySeparator,AppLabelStyleInformationAida,AppLabelStyleAddContactSearchEmpty,AppLabelStyleChatHeaderStatus,AppLabelStyleSettingsTitleBlue,AppLabelCruiseStateNumber,AppLabelCruiseStateValue,
		AppLabelStyleMenuCruiseTextBlack,AppLabelMenuTab,AppLabelHeaderTitle,AppLabelTabbarOn,AppLabelTabbarOff,AppLabelConversationTitleNormal,AppLabelConversationTitleBold
		,AppLabelConversationDescNormal,AppLabelConversationDescBold,AppLabelChatVoipBlackNormal, AppLabelChatVoipAzureLight
		,AppLabelChatVoipWhiteNormal,AppLabelChatVoipBlackBold,AppLabelChatVoipGreenNormal,AppLabelChatVoipRedNormal,AppLabelAlertRedText
		,AppLabelCallName,AppLabelCallStatus,AppLabelChatVoipBlueNormal,AppLabelChatVoipBlueBold,AppLabelChatVoipHeaderChatBlackTitle,AppLabelStyleChatVoipDaySeparator,AppLabelStyleChatVoipFriendMessageBody
		,AppLabelStyleAppLaucherBtnText,AppLabelStyleLanguagesBlueText,AppLabelStyleLanguagesWhiteText,AppLabelIntroTitleText,AppLabelIntroFooterText,AppLabelDialogErrorTitle,AppLabelIntroDescText
		,AppLabelChatVoipBlackLight,AppLabelChatVoipBlueLight,AppLabelChatVoipWhiteLight,AppLabelSettingsFooter,AppLabelChatWarningMenu,AppLabelChatVoipWhiteBold
		,AppLabelChatVoipAzureNormal,AppLabelStyleMessageTitleWhite,AppLabelDialogErrorTitleWhite,AppLabelSpinnerText,AppLabelBlackLinkText,AppLabelAlertDialogBody,AppLabelAlertDialogTitle
	};

	/**
	 * Refreshes style and text in place when the language changes, so a visible screen picks up
	 * the new translation without being rebuilt. The received context is cast to CostaActivity, so
	 * the label is expected to be registered from that activity type. A label whose key is null or
	 * empty is skipped because there is nothing to look up.
	 */
	private BroadcastReceiver receiverChangeLanguages = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (labelKey != null && labelKey.equals("") == false) {
				setup((CostaActivity) context);
			}
		}
	};
	/**
	 * Every AppLabel registers on the same remove action, so one broadcast reaches the labels of
	 * all live activities. Comparing the "activity" extra with context.toString() limits
	 * unregistration to labels registered with the named activity. A missing extras bundle or a
	 * missing "activity" value throws inside the try, and the exception goes to the activity's
	 * error method.
	 */
	private BroadcastReceiver receiverRemoveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		try {
				String actSender=intent.getExtras().getString("activity");
				if (actSender.equals(context.toString())) {
					// Both receivers are removed together, so the label stops reacting to language
					// changes and stops being reachable from the registration.
					context.unregisterReceiver(receiverChangeLanguages);
					context.unregisterReceiver(receiverRemoveReceiver);
				}
		} catch(Exception ex) {
			((CostaActivity)context).error(ex);
		}
		}
	};

	/**
	 * Registers both receivers on the given context, so that context must later get the matching
	 * remove broadcast to undo the registration.
	 */
	public AppLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		context.registerReceiver(receiverChangeLanguages, new IntentFilter(CHANGE_LANGUAGE_RECEIVER));
		context.registerReceiver(receiverRemoveReceiver, new IntentFilter(REMOVE_BROADCAST_RECEIVER));
	}
	

	
	/**
	 * Registers no receivers, so a label made this way does not refresh on language broadcasts;
	 * its owner must call setup again.
	 */
	public AppLabel(Context context) {
		super(context);
	}
	
	public String getVariableValue() {
		return variableValue;
	}
	/**
	 * Only stores the value; the shown text changes at the next setup. replaceVariable patches
	 * text that is already shown.
	 */
	public void setVariableValue(String variableValue) {
		this.variableValue = variableValue;
	}


	public boolean isUnderline() {
		return underline;
	}

	/**
	 * Takes effect at the next setup, where it switches rendering to an underlined span and
	 * bypasses HTML.
	 */
	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	/**
	 * Turn this off before setup when labelKey already holds display text, so that text is shown
	 * instead of being looked up.
	 */
	public void setTranslatable(boolean isTranslatable) {
		this.translatable = isTranslatable;
	}

	/**
	 * Stores key and style only; nothing is displayed until setup is called with the activity that
	 * supplies fonts and translations.
	 */
	public void setLabelKey(CostaActivity activity, String labelKey, AppLabelStyle style) {
		this.labelKey = labelKey;
		this.style = style;
	}

	/**
	 * Styles this label with its stored style through the shared static styler.
	 */
	private void setStyle(CostaActivity activity) {
		AppLabel.setTextViewStyle(activity, this, this.style);
	}

	/**
	 * Sets font, size, colour, gravity and, for some styles, shadow, line limits, ellipsizing or
	 * padding on any TextView. Each case sets only the properties it names, so restyling a view
	 * keeps leftovers. Moving from AppLabelStyleBtn to AppLabelStyleMessageTitle keeps the black
	 * shadow, and cases that call no font setter keep whatever typeface the view already had.
	 */
	public static void setTextViewStyle(CostaActivity activity, TextView tv, AppLabelStyle style) {
		switch (style) {
		case AppLabelStyleChatDaySeparator:
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(Color.parseColor("#365da8"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleChatTime:
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			tv.setTextColor(Color.parseColor("#365da8"));
			tv.setGravity(Gravity.RIGHT);
			break;
		case AppLabelStyleWhite:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// Shadow radius and vertical offset both use pixel640(2) with no horizontal offset, so
			// the shadow sits straight below the glyphs.
			tv.setShadowLayer(activity.pixel640(2), 0, activity.pixel640(2), Color.BLACK);
			break;
		case AppLabelStyleBtnYellow:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(Color.parseColor("#365da8"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv.setShadowLayer(activity.pixel640(2), 0, activity.pixel640(2), Color.WHITE);
			break;
		case AppLabelStyleMessageBodyItalic:
			activity.getApp().setItalicFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleSettingsTitleBlue:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			tv.setTextColor(Color.parseColor("#365da8"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv.setShadowLayer(activity.pixel640(2), 0, activity.pixel640(2), Color.WHITE);
			break;
		case AppLabelStyleProfileItemLabel:
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(Color.parseColor("#999999"));
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleProfileValue:
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStylePadNumber:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
			tv.setTextColor(activity.getResources().getColor(R.color.bg_header_blue));
			tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			// Single-line mode keeps the number on one row; no later style case undoes it except
			// the ones that call setSingleLine(false).
			tv.setSingleLine(true);
			break;
		case AppLabelStylePadNumberHalf:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			tv.setTextColor(activity.getResources().getColor(R.color.bg_header_blue));
			tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			tv.setSingleLine(true);
			break;
		case AppLabelStylePadTitle:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// Up to two lines, with an ellipsis at the end of the second line when the title is
			// longer.
			tv.setMaxLines(2);
			tv.setEllipsize(TruncateAt.END);
			break;
		case AppLabelStyleMessageTitleBlue:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#365da8"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleMessageTitleWhite:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleInformation:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setShadowLayer(activity.pixel640(2), 0, activity.pixel640(2), Color.WHITE);
			tv.setTextColor(Color.parseColor("#365da8"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelMenuTab:
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setShadowLayer(activity.pixel640(1), 0, activity.pixel640(1), Color.WHITE);
			tv.setTextColor(Color.parseColor("#365da8"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelCruiseStateValue:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#365da8"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelCruiseStateNumber:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			tv.setTextColor(Color.parseColor("#365da8"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleInformationAida:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setShadowLayer(activity.pixel640(2), 0, activity.pixel640(2), Color.parseColor("#365da8"));
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleWarning:
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(Color.parseColor("#365da8"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleBtn:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		    tv.setTextColor(Color.parseColor("#ffffff"));
		    tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv.setShadowLayer(activity.pixel640(2), 0, activity.pixel640(2), Color.BLACK);
			break;
		case AppLabelStyleBtnTitle:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv.setShadowLayer(activity.pixel640(2), 0, activity.pixel640(2), Color.BLACK);
			break;
		case AppLabelStyleBtnTitleBlue:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			tv.setTextColor(Color.parseColor("#365da8"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv.setShadowLayer(activity.pixel640(2), 0, activity.pixel640(2), Color.WHITE);
			break;
		case AppLabelStyleMessageTitle:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleMessageBody:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleMessageExtra:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// Turns single-line mode off, undoing a setSingleLine(true) that an earlier style may
			// have left on a reused view.
			tv.setSingleLine(false);
			break;
		case AppLabelStyleMenuCruiseTextBlack:
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.LEFT);
			tv.setSingleLine(false);
			break;
		case AppLabelStyleFormLabel:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleFormLabelCenter:
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleContactName:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.LEFT);
			break;
		case AppLabelStyleContactDescription:
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.LEFT);
			break;
		case AppLabelStyleAddContactSearchEmpty:
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleChatHeaderStatus:
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(Color.parseColor("#365da8"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelHeaderTitle:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelTabbarOn:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelTabbarOff:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelConversationTitleNormal:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			tv.setTextColor(activity.getResources().getColor(R.color.font_color_azure));
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tv.setSingleLine(true);
			tv.setEllipsize(TruncateAt.END);
			break;
		case AppLabelConversationTitleBold:
			// Unlike AppLabelConversationTitleNormal, this case sets no single-line or ellipsize,
			// so the view keeps whatever line settings it already has.
			activity.getApp().setBoldFontBold(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			tv.setTextColor(activity.getResources().getColor(R.color.font_color_azure));
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelConversationDescNormal:
			activity.getApp().setLightFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tv.setSingleLine(true);
			tv.setEllipsize(TruncateAt.END);
			break;
		case AppLabelConversationDescBold:
			activity.getApp().setBoldFontBold(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tv.setSingleLine(true);
			tv.setEllipsize(TruncateAt.END);
			break;
		case AppLabelChatVoipBlackBold:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatVoipBlackNormal:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatVoipBlackLight:
			activity.getApp().setLightFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatVoipAzureLight:
			activity.getApp().setLightFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(activity.getResources().getColor(R.color.bg_header_azure));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatVoipAzureNormal:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(activity.getResources().getColor(R.color.bg_header_azure));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatVoipWhiteBold:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatVoipWhiteNormal:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatVoipWhiteLight:
			activity.getApp().setLightFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatVoipGreenNormal:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(activity.getResources().getColor(R.color.bg_btn_green));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatVoipBlueNormal:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(activity.getResources().getColor(R.color.bg_header_blue));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatVoipBlueBold:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(activity.getResources().getColor(R.color.bg_header_blue));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatVoipBlueLight:
			activity.getApp().setLightFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(activity.getResources().getColor(R.color.bg_header_blue));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatVoipRedNormal:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(activity.getResources().getColor(R.color.bg_btn_red));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelAlertRedText:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(activity.getResources().getColor(R.color.red));
			tv.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
			break;
		case AppLabelCallName:
			activity.getApp().setLightFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			tv.setTextColor(activity.getResources().getColor(R.color.bg_header_blue));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelCallStatus:
			activity.getApp().setLightFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatVoipHeaderChatBlackTitle:
			activity.getApp().setLightFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setSingleLine(true);
			tv.setEllipsize(TruncateAt.END);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelStyleChatVoipDaySeparator:
			activity.getApp().setNormalFont(tv);
			tv .setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			tv .setTextColor(Color.parseColor("#000000"));
			tv .setGravity(Gravity.CENTER);
			break;
		case AppLabelStyleAppLaucherBtnText:
			activity.getApp().setBoldFont(tv);
			tv .setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		    tv .setTextColor(Color.parseColor("#ffffff"));
		    tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
	    
		case AppLabelStyleLanguagesWhiteText:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			break;
			
		case AppLabelStyleLanguagesBlueText:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setTextColor(activity.getResources().getColor(R.color.bg_header_blue));
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			break;
			
		case AppLabelIntroTitleText:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelIntroFooterText:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			tv.setTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelDialogErrorTitle:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelDialogErrorTitleWhite:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelIntroDescText:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelSettingsFooter:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
			break;
		case AppLabelChatWarningMenu:
			activity.getApp().setBoldFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
			tv.setTextColor(Color.WHITE);
			tv .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case AppLabelSpinnerText:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			tv.setTextColor(Color.BLACK);
			tv .setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
			tv.setSingleLine(true);
			tv.setEllipsize(TruncateAt.END);
			break;
		case AppLabelBlackLinkText:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			tv.setTextColor(Color.BLACK);
			tv .setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
			tv.setSingleLine(true);
			tv.setEllipsize(TruncateAt.END);
			// Only AppLabel has the underline flag, so a plain TextView given this style gets no
			// underline. setup runs setStyle before it checks isUnderline, so the flag set here
			// affects the same setup call.
			if(tv instanceof AppLabel){
				((AppLabel)tv).setUnderline(true);
			}
			break;
		case AppLabelAlertDialogBody:
			activity.getApp().setNormalFont(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setGravity(Gravity.LEFT);
			break;
			case AppLabelAlertDialogTitle:
				activity.getApp().setBoldFont(tv);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				tv.setTextColor(Color.parseColor("#000000"));
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				// Padding of pixel640(10) on all four sides, scaled through the same helper as the
				// shadows above.
				int pad = activity.pixel640(10);
				tv.setPadding(pad, pad, pad, pad);
				break;
		}
	}

	/**
	 * Rebuilds the shown text from the stored fields in this order: style, translation,
	 * placeholder substitution, rendering. Style must come first because AppLabelBlackLinkText
	 * turns on underline, which the rendering step reads. The language receiver calls this again
	 * on each change, so it must stay repeatable from the key alone.
	 */
	public void setup(CostaActivity activity) {
		setStyle(activity);

		String buffer = this.labelKey;

		// Example: key "msg_count" translated to "You have <variabile> messages" with
		// variableValue "3" becomes "You have 3 messages". With translatable false, the key itself
		// is the text.
		if (translatable) {
			buffer = activity.getApp().tr(this.labelKey);
		}
		// Substitution runs after translation, so the placeholder can sit anywhere in each
		// language's text. A null buffer throws NullPointerException here when a value is set.
		if (this.variableValue != null) {
			buffer=buffer.replace(VARIABLE_NAME, this.variableValue);
		}
			
		// The underlined path ignores isHtmlText and covers the whole string with one
		// UnderlineSpan. When the text is null or empty it sets nothing, leaving the previous text
		// on screen.
		if(isUnderline()){
			if (buffer!=null && buffer.length()>0) {
				SpannableString content = new SpannableString(buffer);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				super.setText(content);
			}
		} else {
			// Html.fromHtml turns tags into styled spans; otherwise the string is shown as typed,
			// tags included.
			super.setText(isHtmlText ? Html.fromHtml(buffer) : buffer);
		}
	}

	/**
	 * Patches the text already on screen instead of rebuilding from the key. Once the placeholder
	 * has been replaced it is gone, so a second call with another value changes nothing visible,
	 * though variableValue is updated and the next setup uses it. toString drops spans, so
	 * underline or HTML styling is lost from the shown text.
	 */
	public void replaceVariable(String newVal) {
		this.variableValue = newVal;
		String newTxt = this.getText().toString();
		newTxt = newTxt.replace(VARIABLE_NAME, newVal);
		super.setText(newTxt);

	}
	
	/**
	 * Same substitution for callers holding plain strings, such as text for a TextView that is not
	 * an AppLabel.
	 */
	public static String replaceVariableToText(String text,String newVal) {
		String newTxt = text.replace(VARIABLE_NAME, newVal);
		return newTxt;
	}


	/**
	 * Translates the key through tr, then fills in the placeholder; it matches setup with
	 * translatable on, but returns the string instead of showing it.
	 */
	public static String replaceVariableToKeyText(CostaActivity ctx,String key,String newVal) {
		String translated =ctx.getApp().tr(key);
		String newTxt = translated.replace(VARIABLE_NAME, newVal);
		
		return newTxt;
	}
	
	/**
	 * Stores the style without applying it; setup applies it.
	 */
	public void setAppLabelStyle(AppLabelStyle appLabelStyle) {
		style = appLabelStyle;
	}

	/**
	 * Consulted by setup only when underline is off.
	 */
	public void setHtmlText(boolean isHtmlText) {
		this.isHtmlText = isHtmlText;
	}
	
}
