/*
 * Shows the detail screen for one cruise, chosen by the position passed in the intent. onCreate
 * loads the layout, takes the matching CruiseData from the application and fills the header,
 * itinerary image, state panel, description labels and one row per passenger, then wires the
 * launcher and header buttons. The state panel follows getCruiseStatus. After the cruise it shows
 * the end date. Before and during the cruise, one shared container shows a day figure on the left
 * and the total of four item counts on the right. The header button reopens CruisePlannerHome for
 * the same position.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.R;
import com.selleto.gtap.utils.IOUtils;
import com.selleto.gtap.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to display the details of a cruise, provided with position by intent extras
 */
public class CruiseDetailActivity extends CruiseActivity {

    /**
     * The position comes from the intent and is reused for the menu and when returning to
     * CruisePlannerHome.
     */
    private int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cruise_detail_activity);

        // The intent must carry extras. Bundle.getInt returns 0 when "position" is absent, which
        // would select the first cruise.
        pos = getIntent().getExtras().getInt("position");

        // This runs after setContentView because setupCruiseDetail looks up views from that
        // layout.
        setupCruiseDetail(getApp().getCruiseData(pos));
        findViewById(R.id.btn_app_launcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The launcher button only closes this screen, unlike onHeaderBtn1, which also
                // starts CruisePlannerHome.
                finish();
            }
        });

        getMenuHelper().setupMenu(pos);
    }

    /**
     * Populates all the views in the layout with information based on the CruiseData provided
     */
    private void setupCruiseDetail(CruiseData cruiseData) {

        setMargin(R.id.cruise_detail_activity_container, 0, 90, 0, 0);
        // The title is left empty here and filled from the cruise name just below.
        setHeader("", R.drawable.btn_arrow_previous_selector, 0);

        AppLabel headerTitle = (AppLabel) findViewById(R.id.header_title);
        headerTitle.setText(cruiseData.getCruiseName());

        // cruise images
        ImageView image = (ImageView) findViewById(R.id.cruise_detail_image);
        // The placeholder is set first and stays in place when there is no usable image URL.
        image.setImageResource(R.drawable.cruise_img_placeholder);

        String url = cruiseData.getUrlItineraryImage();

        // Both the empty fallback and the text "null" are treated as no image.
        if (!"".equals(url) && !"null".equals(url)) {
            getApp().imageLoader.displayImage(
                    getApp().plannerDevUrl(url), image, getMultimediaFolder());
        }



        // show the panel matching the cruise state
        CruisePlannerHome.CruiseState cruiseState = cruiseData.getCruiseStatus();

        // preCruise and onBoard fill the same pair of left and right labels with different values.
        // Only postCruise switches to the other container.
        switch (cruiseState) {
            case postCruise:
                findViewById(R.id.cruise_state_detail_board_precruise_container).setVisibility(View.GONE);
                findViewById(R.id.cruise_state_detail_postcruise_container).setVisibility(View.VISIBLE);

                AppLabel postcruise_title = (AppLabel) findViewById(R.id.cruise_state_detail_postcruise_container_title);
                postcruise_title.setLabelKey(this, "cruise_state_detail_postcruise_title", AppLabel.AppLabelStyle.AppLabelStyleMessageExtra);
                postcruise_title.setup(this);

                AppLabel postcruise_desc = (AppLabel) findViewById(R.id.cruise_state_detail_postcruise_container_desc);
                postcruise_desc.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelStyleMessageTitleBlue);
                postcruise_desc.setup(this);

                // The description label has an empty key, and its visible text is the end date set
                // after setup.
                postcruise_desc.setText(cruiseData.getEndDateStr());

                break;
            case preCruise:
                findViewById(R.id.cruise_state_detail_board_precruise_container).setVisibility(View.VISIBLE);
                findViewById(R.id.cruise_state_detail_postcruise_container).setVisibility(View.GONE);


                AppLabel precruise_sx_title = (AppLabel) findViewById(R.id.cruise_state_detail_board_precruise_sx_title);
                precruise_sx_title.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelCruiseStateNumber);
                precruise_sx_title.setup(this);
                // The days-remaining string gets a minus prefix, so "12" is shown as "-12".
                precruise_sx_title.setText("-" + cruiseData.getDepartureCruiseDaysRemaining());

                AppLabel precruise_sx_desc = (AppLabel) findViewById(R.id.cruise_state_detail_board_precruise_sx_desc);
                precruise_sx_desc.setLabelKey(this, "cruise_detail_precruise_departure", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
                precruise_sx_desc.setup(this);


                AppLabel precruise_dx_title = (AppLabel) findViewById(R.id.cruise_state_detail_board_precruise_dx_title);
                precruise_dx_title.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelCruiseStateNumber);
                precruise_dx_title.setup(this);
                // The right-hand number is the sum of the four statistics counts. With basket 2,
                // purchased 1, reservations 0 and wish list 3 it shows "6". Missing counts add 0.
                precruise_dx_title.setText(String.valueOf(cruiseData.getBasketCount() + cruiseData.getPurchasedCount() + cruiseData.getReservationCount() + cruiseData.getWishListCount()));

                AppLabel precruise_dx_desc = (AppLabel) findViewById(R.id.cruise_state_detail_board_precruise_dx_desc);
                precruise_dx_desc.setLabelKey(this, "cruise_detail_precruise_basket", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
                precruise_dx_desc.setup(this);
                break;
            case onBoard:
                findViewById(R.id.cruise_state_detail_board_precruise_container).setVisibility(View.VISIBLE);
                findViewById(R.id.cruise_state_detail_postcruise_container).setVisibility(View.GONE);


                AppLabel cruise_sx_title = (AppLabel) findViewById(R.id.cruise_state_detail_board_precruise_sx_title);
                cruise_sx_title.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelCruiseStateNumber);
                cruise_sx_title.setup(this);
                // Shows the day figure with a degree sign. If the start date can't be parsed,
                // getOnBoardDayDifference gives -1 and the label reads "-1°".
                cruise_sx_title.setText(cruiseData.getOnBoardDayDifference() + "°");

                AppLabel cruise_sx_desc = (AppLabel) findViewById(R.id.cruise_state_detail_board_precruise_sx_desc);
                cruise_sx_desc.setLabelKey(this, "cruise_detail_onboard_cruise_day_count", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
                cruise_sx_desc.setup(this);


                AppLabel cruise_dx_title = (AppLabel) findViewById(R.id.cruise_state_detail_board_precruise_dx_title);
                cruise_dx_title.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelCruiseStateNumber);
                cruise_dx_title.setup(this);
                cruise_dx_title.setText(String.valueOf(cruiseData.getBasketCount() + cruiseData.getPurchasedCount() + cruiseData.getReservationCount() + cruiseData.getWishListCount()));

                AppLabel cruise_dx_desc = (AppLabel) findViewById(R.id.cruise_state_detail_board_precruise_dx_desc);
                // The on-board panel reuses the pre-cruise basket caption key.
                cruise_dx_desc.setLabelKey(this, "cruise_detail_precruise_basket", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
                cruise_dx_desc.setup(this);

                break;
            // For any other state, neither container's visibility is changed and the layout's own
            // settings remain.
            default:
                break;

        }

        setupDescription(cruiseData);
        setupVoyager(cruiseData);

    }

    /**
     * Populates the voyager container with passengers
     */
    private void setupVoyager(CruiseData cruiseData) {

        // Rows are appended to this container without removing its existing children.
        ViewGroup container = (ViewGroup) findViewById(R.id.cruise_detail_voyager_container);
        LayoutInflater inflater = LayoutInflater.from(this);

        View view;
        try {
            JSONArray pax = cruiseData.getPaxArray();

            for (int i = 0; i < pax.length(); i++) {
                JSONObject singlePax = pax.getJSONObject(i);
                // Inflating with a null parent means the item's root layout parameters are not
                // applied until addView.
                view = inflater.inflate(R.layout.cruise_detail_voyager_item, null);
                // The icon asset path is built from SequenceId. A SequenceId of "1" gives
                // "fullcalendar/img/icona_passeggero_1.png". A missing SequenceId throws
                // JSONException and ends the loop.
                Bitmap b = IOUtils.getBitmapFromAsset(this, "fullcalendar/img/icona_passeggero_" + singlePax.getString("SequenceId") + ".png", 64, 64);
                ((ImageView) view.findViewById(R.id.cruise_detail_voyager_icon)).setImageBitmap(b);

                AppLabel label = (AppLabel) view.findViewById(R.id.cruise_detail_voyager_name);
                label.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelStyleFormLabel);
                label.setup(this);
                // An empty string is passed as the fallback for a passenger without a Description.
                label.setText(JSONUtils.getSafeString(singlePax, "Description", ""));

                container.addView(view);
            }


        } catch (JSONException e) {
            // Rows added before the failing passenger stay in the container.
            error(e);
        }
    }


    /**
     * Sets the relative {@link AppLabel} textviews for each value related to the cruise description
     */
    private void setupDescription(CruiseData cruiseData) {

        AppLabel title = (AppLabel) findViewById(R.id.cruise_detail_description_title);
        title.setLabelKey(this, "cruise_detail_description_title", AppLabel.AppLabelStyle.AppLabelStyleInformation);
        title.setup(this);

        AppLabel itinerary = (AppLabel) findViewById(R.id.cruise_detail_description_itinerary);
        itinerary.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
        itinerary.setup(this);
        // Each description line is a translated prefix, a space, and then the cruise value.
        itinerary.setText(getApp().tr("cruise_detail_description_itinerary") + " " + cruiseData.getItinerary());

        AppLabel ship = (AppLabel) findViewById(R.id.cruise_detail_description_ship);
        ship.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
        ship.setup(this);
        ship.setText(getApp().tr("cruise_detail_description_ship") + " " + cruiseData.getShipName());

        AppLabel total_days = (AppLabel) findViewById(R.id.cruise_detail_description_total_day);
        total_days.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
        total_days.setup(this);
        total_days.setText(getApp().tr("cruise_detail_description_total_day") + " " + cruiseData.getDuration());

        AppLabel start_port = (AppLabel) findViewById(R.id.cruise_detail_description_start_port);
        start_port.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
        start_port.setup(this);
        start_port.setText(getApp().tr("cruise_detail_description_start_port") + " " + cruiseData.getDeparturePort());

        AppLabel start_date_fly = (AppLabel) findViewById(R.id.cruise_detail_description_date_start_fly);
        start_date_fly.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
        start_date_fly.setup(this);
        start_date_fly.setText(getApp().tr("cruise_detail_description_date_start_fly") + " " + cruiseData.getFlightDepartureDateStr());

        AppLabel start_date_ship = (AppLabel) findViewById(R.id.cruise_detail_description_date_start_ship);
        start_date_ship.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
        start_date_ship.setup(this);
        start_date_ship.setText(getApp().tr("cruise_detail_description_date_start_ship") + " " + cruiseData.getCruiseDepartureDateStr());

        AppLabel transportation = (AppLabel) findViewById(R.id.cruise_detail_description_transportation);
        transportation.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
        transportation.setup(this);
        try {
            // Entries are joined with newlines and no trailing newline, so ["Bus","Flight"]
            // becomes "Bus\nFlight". Each entry is appended through string concatenation, so
            // non-string entries use their text form.
            String s = "";
            JSONArray trans = cruiseData.getTransportationArray();
            for (int i = 0; i < trans.length(); i++) {
                if (i > 0) s += "\n";
                s += trans.get(i);
            }
            transportation.setText(s);
        } catch (JSONException e) {
            // On failure, setText is skipped and the label keeps whatever setup gave it.
            error(e);
        }

        AppLabel cabin_number = (AppLabel) findViewById(R.id.cruise_detail_description_cabin_number);
        cabin_number.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
        cabin_number.setup(this);
        try {
            JSONArray cabins = cruiseData.getCabinArray();
            String s = "";
            for (int i = 0; i < cabins.length(); i++) {
                JSONObject cabin = cabins.getJSONObject(i);
                // Each cabin adds "number description\n", with the text "null" replaced by
                // nothing. For example, {CabinNumber:"8123", CabinDescription:"Balcony"} adds
                // "8123 Balcony\n". A missing key throws, and then no cabin text is set at all.
                s += (cabin.getString("CabinNumber").equals("null") ? "" : cabin.getString("CabinNumber")) + " ";
                s += (cabin.getString("CabinDescription").equals("null") ? "" : cabin.get("CabinDescription")) + "\n";
            }
            // The accumulated text keeps its trailing newline after the last cabin.
            cabin_number.setText(getApp().tr("cruise_detail_description_cabin_number") + " " + s
            );

        } catch (JSONException e) {
            error(e);
        }
    }

    @Override
    public void onHeaderBtn1(View v) {
        // The parent's handling runs first. This screen then opens CruisePlannerHome for the same
        // position and finishes itself.
        super.onHeaderBtn1(v);
        Intent main = new Intent(this, CruisePlannerHome.class);
        main.putExtra("position", pos);
        startActivity(main);
        finish();
    }
}
