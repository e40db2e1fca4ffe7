/*
 * Builds a phone dial pad screen whose layout is computed in a 640-unit-wide design space, with
 * the height stretched to match the device's aspect ratio. The twelve keypad buttons append their
 * character to the number label, and the delete button removes the last one. Each of these edits
 * goes through setupUiNumberText, which picks the label style by length. Call sends the prefixed
 * number in an ordered broadcast and closes the screen, while cancel only closes it.
 */
package com.selleto.costaintouch;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PadActivity extends CostaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pad);

        final ViewGroup stage = (ViewGroup) findViewById(R.id.pad_bg_container);

        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m);

        final int W = 640;
        final int H = 854;

        // extra height in 640-wide design units
        int hPixel = m.widthPixels * H / W;
        // Extra design height is the device's spare pixels scaled back to 640 units. For
        // 1080x1920: hPixel = 1080*854/640 = 1441, deltaH = (1920-1441)*640/1080 = 283. A screen
        // squatter than 640:854 gives a negative deltaH.
        int deltaH = (m.heightPixels - hPixel) * W / m.widthPixels;

        setSize(R.id.pad_bg_container, W, H + deltaH);

        // dims of number screen peculiar items:
        int wAreaPad = deltaH / 4 + 400;

        setFrame(R.id.pad_label_container, 30, 0, 580, 80);

        @SuppressWarnings("ConstantConditions")
        final AppLabel label = (AppLabel) stage.findViewById(R.id.pad_label);
        label.setLabelKey(this, "call_page_label_1", AppLabel.AppLabelStyle.AppLabelStylePadTitle);
        label.setup(this);

        // The number field is centred over the pad but leaves its last 100 units for the delete
        // button. With wAreaPad 470 it starts at x 85 and is 370 wide.
        setFrame(R.id.pad_number_container, (W - wAreaPad) / 2, 70, wAreaPad - 100, 90);

        @SuppressWarnings("ConstantConditions")
        final AppLabel numberToCall = (AppLabel) stage.findViewById(R.id.pad_number_to_call);
        numberToCall.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelStylePadNumber);
        numberToCall.setup(this);

        // Starts where the number field ends, at 85 + 370 = 455 in the example.
        setFrame(R.id.pad_btn_delete_container, (W - wAreaPad) / 2 + wAreaPad - 100, 70, 100, 90);

        @SuppressWarnings("ConstantConditions")
        final ImageView btnDelete = (ImageView) stage.findViewById(R.id.pad_btn_delete);
        btnDelete.setImageResource(R.drawable.dial_arrow);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = numberToCall.getText().toString();
                // Deleting from an empty field leaves it empty rather than failing.
                if (value.length() > 0) {
                    value = value.substring(0, value.length() - 1);
                }
                setupUiNumberText(value);
            }
        });

        // pad setup:
        int[] resources = new int[] {
                R.drawable.dial_1,
                R.drawable.dial_2,
                R.drawable.dial_3,
                R.drawable.dial_4,
                R.drawable.dial_5,
                R.drawable.dial_6,
                R.drawable.dial_7,
                R.drawable.dial_8,
                R.drawable.dial_9,
                R.drawable.dial_asterisco,
                R.drawable.dial_0,
                R.drawable.dial_cancelletto
        };

        String[] values = new String[] {
                "1", "2", "3",
                "4", "5", "6",
                "7", "8", "9",
                "*", "0", "#",
        };

        // Integer division comes before multiplying, so the height equals exactly four rows of the
        // per-button width w. For 470 this is 156 * 4 = 624.
        setFrame(R.id.pad_buttons_container, (W - wAreaPad) / 2, 160, wAreaPad, wAreaPad / 3 * 4);

        final ViewGroup btnsContainer = (ViewGroup) findViewById(R.id.pad_buttons_container);

        final int w = wAreaPad / 3;
        for (int i = 0; i < 12; ++i) {
            final ViewGroup pad_button = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.pad_button, null);
            btnsContainer.addView(pad_button);

            // Buttons fill three columns row by row, so index 10 ("0") lands at column 1, row 3.
            // The order of resources and values must match this grid.
            int x = (i % 3) * w;
            int y = (i / 3) * w;
            setFrame(pad_button, x, y, w, w);
            setPadding(pad_button, 10, 10, 10, 10);

            ((ImageView) pad_button.getChildAt(0)).setImageResource(resources[i]);

            // The character rides on the view's tag, so each button's listener appends the right
            // character without capturing the loop index.
            pad_button.setTag(values[i]);
            pad_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    String value = numberToCall.getText().toString();
                    value += tag;

                    setupUiNumberText(value);
                }
            });
        }

        // call - cancel buttons:
        int wBtn = 110;
        // Call and cancel sit 140 units in from each edge, just below the grid at wAreaPad/3*4 +
        // 160.
        int wBtnPad = 420 / 3;

        ViewGroup callButton = UIUtils.addPadBtn(this, R.drawable.dial_call, stage, "call_page_btn_1", AppLabel.AppLabelStyle.AppLabelChatVoipGreenNormal, wBtnPad, wAreaPad/3*4 + 160, wBtn, wBtn);
        ViewGroup cancelButton = UIUtils.addPadBtn(this, R.drawable.dial_cancel, stage, "call_page_btn_2", AppLabel.AppLabelStyle.AppLabelChatVoipRedNormal, W - wBtn - wBtnPad, wAreaPad/3*4 + 160, wBtn, wBtn);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.selleto.costaintouch.CALL_REQUEST_INTENT");
                String number = numberToCall.getText().toString();
                // An empty or whitespace-only number does nothing and leaves the screen open.
                if (!number.trim().equals("")) {
                    String prefix = "ext";
                    // If the configuration lookup throws, the call still goes ahead with the "ext"
                    // default after the error is logged.
                    try {
                        prefix = getApp().getConfiguration().getString("externalCallPrefix");
                    } catch (Exception x) {
                        log("missing externalCallPrefix");
                        error(x);
                    }
                    number = prefix + number;
                    intent.putExtra("number", number);
                    PadActivity.this.sendOrderedBroadcast(intent, null);
                    PadActivity.this.finish();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PadActivity.this.finish();
            }
        });
    }

    private void setupUiNumberText(String text) {

        AppLabel numberToCall = (AppLabel)findViewById(R.id.pad_number_to_call);

        // The style is chosen again on every edit, so at 10 or more characters the label switches
        // to the half style. Deleting back below 10 restores the normal style.
        if (text.length() >= 10) {

            numberToCall.setLabelKey(PadActivity.this, "", AppLabel.AppLabelStyle.AppLabelStylePadNumberHalf);
            numberToCall.setup(PadActivity.this);

        } else {

            numberToCall.setLabelKey(PadActivity.this, "", AppLabel.AppLabelStyle.AppLabelStylePadNumber);
            numberToCall.setup(PadActivity.this);
        }

        numberToCall.setText(text);

    }

    //-----------------------------------------------------------
    // lifecycle

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
