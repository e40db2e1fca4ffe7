/*
 * Drives the sliding cruise menu inside a CostaActivity. setupMenu fills the menu's labels and
 * click handlers for one cruise position, and menuAnimation slides the container down so only its
 * flap shows, or back up. The open or closed state is read from the container's layout position on
 * each call. The isOpen flag only records the result of the last finished slide and is what the
 * flap toggle uses. Closing animates first and then moves the layout margin, while opening moves
 * the margin first and animates up from the old spot; destroy cancels a pending layout retry.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.CostaActivity;
import com.selleto.costaintouch.CostaApp;
import com.selleto.costaintouch.DialogActivity;
import com.selleto.costaintouch.R;

public class MenuHelper {
    private CostaActivity context;
    private CostaApp app;
    /**
     * Set only in onAnimationEnd, so it keeps its previous value while a slide is running; the
     * flap listener reads it to choose between opening and closing.
     */
    private boolean isOpen;
    /**
     * Hold the latest layout-retry callback posted by menuAnimation so destroy can cancel it; each
     * retry replaces both fields.
     */
    private Handler handler;
    private Runnable menuAnimationRunnable;

    public MenuHelper(CostaActivity context, CostaApp app) {
        this.context = context;
        this.app = app;
        this.isOpen = false;

    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setupMenu(int position) {
        // The container is made visible first so it gets laid out and measured before the delayed
        // close below reads its size.
        this.show();
        CruiseData cruise = app.getCruiseData(position);
        CruisePlannerHome.CruiseState state = cruise.getCruiseStatus();

        // Snaps the menu to its closed position with a zero-length animation once layout has had a
        // moment to run; if the size is still unknown, menuAnimation keeps retrying on its own.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeMenuAnimation(0);
            }
        }, 10);


        // A tap during an 800 ms slide still sees the old isOpen and repeats the same direction;
        // menuAnimation's geometry checks then turn that repeat into a no-op.
        context.findViewById(R.id.menu_flap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpen) {
                    closeMenuAnimation(800);
                } else {
                    openMenuAnimation(800);
                }
            }
        });

        // TAB
        AppLabel tab1Label = (AppLabel) context.findViewById(R.id.tab_1_text);
        tab1Label.setLabelKey(context, "cruise_planner_timesheet", AppLabel.AppLabelStyle.AppLabelMenuTab);
        tab1Label.setup(context);
        // Each tab opens its screen for the same cruise position and finishes the current
        // activity, so the new screen replaces this one rather than stacking on it.
        context.findViewById(R.id.tab_1_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent act = new Intent(context, TimesheetActivity.class);
                act.putExtra("position", position);
                context.startActivity(act);
                context.finish();
            }
        });

        AppLabel tab2Label = (AppLabel) context.findViewById(R.id.tab_2_text);
        tab2Label.setLabelKey(context, "cruise_planner_catalog", AppLabel.AppLabelStyle.AppLabelMenuTab);
        tab2Label.setup(context);
        context.findViewById(R.id.tab_2_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent act = new Intent(context, LocalWebView.class);
                act.putExtra("url", app.plannerDevUrl(cruise.getCatalogURL()));
                act.putExtra("position",position);
                context.startActivity(act);
                context.finish();
            }
        });

        AppLabel tab3Label = (AppLabel) context.findViewById(R.id.tab_3_text);
        tab3Label.setLabelKey(context, "cruise_planner_basket", AppLabel.AppLabelStyle.AppLabelMenuTab);
        tab3Label.setup(context);
        context.findViewById(R.id.tab_3_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent act = new Intent(context, LocalWebView.class);
                act.putExtra("url", app.plannerDevUrl(cruise.getBasketURL()));
                act.putExtra("position",position);
                context.startActivity(act);
                context.finish();
            }
        });

        // INFO CRUISE
        AppLabel cruiseNameLabel = (AppLabel) context.findViewById(R.id.menu_cruise_info_title);
        // An empty key leaves the text to the setText call that follows; the itinerary and
        // start-date labels work the same way, with a translated prefix, a space and then the
        // cruise value.
        cruiseNameLabel.setLabelKey(context, "", AppLabel.AppLabelStyle.AppLabelStyleInformation);
        cruiseNameLabel.setup(context);
        cruiseNameLabel.setText(cruise.getCruiseName());

        AppLabel itineraryLabel = (AppLabel) context.findViewById(R.id.menu_cruise_info_itinerary);
        itineraryLabel.setLabelKey(context, "", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
        itineraryLabel.setup(context);
        itineraryLabel.setText(app.tr("cruise_itinerary_text")+" "+cruise.getItinerary());

        AppLabel startDateLabel = (AppLabel) context.findViewById(R.id.menu_cruise_date_start);
        startDateLabel.setLabelKey(context, "", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
        startDateLabel.setup(context);
        startDateLabel.setText(app.tr("cruise_subtitle_text")+" "+cruise.getCruiseDepartureDateStr());

        AppLabel stateTitleLabel = (AppLabel) context.findViewById(R.id.menu_cruise_info_state_title);
        stateTitleLabel.setLabelKey(context, "cruise_state_title", AppLabel.AppLabelStyle.AppLabelStyleMenuCruiseTextBlack);
        stateTitleLabel.setup(context);

        AppLabel labelDay = (AppLabel) context.findViewById(R.id.menu_cruise_info_day_number);
        AppLabel labelDesc = (AppLabel) context.findViewById(R.id.menu_cruise_info_day_desc);

        AppLabel stateValueLabel;
        // The state picks the state-value key and whether the day counter shows: preCruise shows
        // days until departure with a minus sign (5 remaining gives "-5"), onBoard shows the
        // current day with a degree sign (day 3 gives "3°"), and postCruise hides the counter
        // container.
        switch (state) {
            case preCruise:
                context.findViewById(R.id.menu_cruise_info_day_container).setVisibility(View.VISIBLE);
                stateValueLabel = (AppLabel) context.findViewById(R.id.menu_cruise_info_state_value);
                stateValueLabel.setLabelKey(context, "cruise_state_precruise", AppLabel.AppLabelStyle.AppLabelStyleInformation);
                stateValueLabel.setup(context);

                labelDay.setLabelKey(context, "", AppLabel.AppLabelStyle.AppLabelCruiseStateNumber);
                labelDay.setup(context);
                labelDay.setText("-"+cruise.getDepartureCruiseDaysRemaining());

                labelDesc.setLabelKey(context, "menu_cruise_info_day_precruise_text", AppLabel.AppLabelStyle.AppLabelStyleMessageExtra);
                labelDesc.setup(context);
                break;
            case postCruise:
                context.findViewById(R.id.menu_cruise_info_day_container).setVisibility(View.GONE);
                stateValueLabel = (AppLabel) context.findViewById(R.id.menu_cruise_info_state_value);
                stateValueLabel.setLabelKey(context, "cruise_state_postcruise", AppLabel.AppLabelStyle.AppLabelStyleInformation);
                stateValueLabel.setup(context);
                break;
            case onBoard:
                context.findViewById(R.id.menu_cruise_info_day_container).setVisibility(View.VISIBLE);
                stateValueLabel = (AppLabel) context.findViewById(R.id.menu_cruise_info_state_value);
                stateValueLabel.setLabelKey(context, "cruise_state_onboard", AppLabel.AppLabelStyle.AppLabelStyleInformation);
                stateValueLabel.setup(context);

                labelDay.setLabelKey(context, "", AppLabel.AppLabelStyle.AppLabelCruiseStateNumber);
                labelDay.setup(context);
                labelDay.setText(cruise.getOnBoardDayDifference()+"°");

                labelDesc.setLabelKey(context, "menu_cruise_info_day_onboard_text", AppLabel.AppLabelStyle.AppLabelStyleMessageExtra);
                labelDesc.setup(context);
                break;
        }

        // CRUISE BUTTONS
        AppLabel deleteButton = (AppLabel) context.findViewById(R.id.menu_cruise_delete_btn);
        deleteButton.setLabelKey(context, "menu_cruise_btn_delete_text", AppLabel.AppLabelStyle.AppLabelStyleBtnTitle);
        deleteButton.setup(context);
        // Unlike the other buttons, delete opens the confirmation dialog on top without finishing
        // this activity, passing the dialog type and the cruise position.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(context, DialogActivity.class);
                intent.putExtra("activityContext", DialogActivity.DialogType.DialogMessageRemoveCruiseFromPlanner);
                intent.putExtra("position", position);
                context.startActivity(intent);
            }
        });

        AppLabel detailButton = (AppLabel) context.findViewById(R.id.menu_cruise_detail_btn);
        detailButton.setLabelKey(context, "menu_cruise_btn_detail_text", AppLabel.AppLabelStyle.AppLabelStyleBtnTitle);
        detailButton.setup(context);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent act = new Intent(context, CruiseDetailActivity.class);
                act.putExtra("position", position);
                context.startActivity(act);
                context.finish();
            }
        });

        AppLabel closeButton = (AppLabel) context.findViewById(R.id.menu_cruise_close_btn);
        closeButton.setLabelKey(context, "menu_cruise_btn_close_text", AppLabel.AppLabelStyle.AppLabelStyleBtnTitle);
        closeButton.setup(context);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof CruisePlannerHome) {
                    // se siamo nella lista pianifica, non cambiamo schermata, ma chiudiamo direttamente il menu
                    closeMenuAnimation(800);
                } else {
                    final Intent act = new Intent(context, CruisePlannerHome.class);
                    act.putExtra("position", position);
                    context.startActivity(act);
                    context.finish();
                }
            }
        });
    }

    /**
     * Durations are in milliseconds; setupMenu passes 0 to place the menu without visible motion
     * and 800 for taps.
     */
    public void openMenuAnimation(long duration) {
        menuAnimation(duration, true);
    }

    public void closeMenuAnimation(long duration) {
        menuAnimation(duration, false);
    }

    /**
     * Works out the slide distance from where the container sits. At top 0 the menu is open, and
     * deltaY is how far it must drop so only the flap area stays on screen; otherwise deltaY is
     * minus its current top, the way back up. With height 600, flap height 50 and flap top 0,
     * deltaY is 550 when open; after closing, the top is 550, so the next call gets -550.
     */
    private void menuAnimation(final long duration, final boolean toOpen) {
        final FrameLayout menuContainer = (FrameLayout) context.findViewById(R.id.menu_container);
        View flap = context.findViewById(R.id.menu_flap_container);
        final int deltaY;
        if (menuContainer.getTop() == 0) {
            deltaY = menuContainer.getHeight() - flap.getHeight() - flap.getTop();
        } else {
            deltaY = -menuContainer.getTop();
        }
        if (deltaY == 0) {
            // layout not measured yet: retry shortly
            handler = new Handler();
            // Each retry replaces handler and menuAnimationRunnable, so only the most recent post
            // is remembered for destroy.
            menuAnimationRunnable = new Runnable() {
                public void run() {
                    menuAnimation(duration, toOpen);
                }
            };
            handler.postDelayed(menuAnimationRunnable, 10);
        } else {
            // A negative distance means the menu is already down, so closing again does nothing.
            if (deltaY < 0 && !toOpen) return;
            // A positive distance means the menu is already up (an opening slide may still run),
            // so opening again is a no-op.
            if (deltaY > 0 && toOpen) return;

            Animation animation;
            if (toOpen) {
                // Opening: the margin is moved up by deltaY just before startAnimation, so the
                // slide starts -deltaY below the new layout position (550 px in the example) and
                // ends at 0.
                animation = new TranslateAnimation(0, 0, -deltaY, 0);
            } else {
                // Closing: the view is drawn sliding down by deltaY while its layout stays put;
                // the margin catches up in onAnimationEnd.
                animation = new TranslateAnimation(0, 0, 0, deltaY);
            }
            // Without fill-after, the drawn offset is dropped when the slide ends, which is why
            // the margin change is needed to hold the menu where the slide left it.
            animation.setFillAfter(false);
            animation.setDuration(duration);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The flap icon flips so it points the way the next tap will move the menu.
                    if (toOpen) {
                        ((ImageView) context.findViewById(R.id.menu_flap_icon)).setImageResource(R.drawable.btn_menu_down);
                    } else {
                        ((ImageView) context.findViewById(R.id.menu_flap_icon)).setImageResource(R.drawable.btn_menu_up);
                    }

                    // Applied only after a closing slide; moving the margin before it would shift
                    // the view before the translation runs and double the drop.
                    if (!toOpen) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuContainer.getLayoutParams();
                        lp.topMargin += deltaY;
                        menuContainer.setLayoutParams(lp);
                    }
                    isOpen = toOpen;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            if (toOpen) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuContainer.getLayoutParams();
                lp.topMargin += deltaY;
                menuContainer.setLayoutParams(lp);
            }
            menuContainer.startAnimation(animation);
        }
    }

    /**
     * INVISIBLE keeps the container in layout, so it keeps its measured size for menuAnimation.
     */
    public void hide() {
        context.findViewById(R.id.menu_container).setVisibility(View.INVISIBLE);
    }

    public void show() {
        context.findViewById(R.id.menu_container).setVisibility(View.VISIBLE);
    }

    /**
     * Cancels the pending layout retry and every other message on that handler, then drops both
     * references; it does nothing if no retry was ever scheduled.
     */
    public void destroy() {
        if (handler != null && menuAnimationRunnable != null) {
            handler.removeCallbacks(menuAnimationRunnable);
            handler.removeCallbacksAndMessages(null);
            handler = null;
            menuAnimationRunnable = null;
        }
    }
}
