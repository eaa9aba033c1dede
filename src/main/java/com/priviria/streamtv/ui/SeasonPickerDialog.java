/*
 * Shows a modal list with one button per season, marks the current season as selected, and reports
 * the chosen season to a listener after closing. The buttons are built in code when the dialog is
 * created. The list's height is capped after the first layout, and the window is set to 420 dp
 * wide. Initial focus is requested on create, on show and whenever the window gains focus, falling
 * back to the first button when the selected season is not in the list.
 */
package com.priviria.streamtv.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.priviria.streamtv.R;

import java.util.ArrayList;
import java.util.List;

/** Scrollable modal list of season buttons. */
public class SeasonPickerDialog extends Dialog {

    public interface Listener { void onSeasonSelected(int season); }

    private static final int LIST_MAX_HEIGHT_DP = 360;
    private final List<Integer> seasons;
    private final int selectedSeason;
    private final Listener listener;
    private Button selectedButton;

    public SeasonPickerDialog(Context context, List<Integer> seasons, int selectedSeason, Listener listener) {
        super(context, R.style.Theme_StreamTV_Dialog);
        // The list is copied, so later changes to the caller's list do not alter the buttons; null
        // becomes an empty list, which gives a dialog with no buttons.
        this.seasons = seasons != null ? new ArrayList<>(seasons) : new ArrayList<Integer>();
        this.selectedSeason = selectedSeason;
        this.listener = listener;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_season_picker);

        LinearLayout options = findViewById(R.id.layout_season_options);
        float density = getContext().getResources().getDisplayMetrics().density;
        // dp values are converted to pixels here, for example 48 dp at density 2 becomes 96 px.
        int buttonHeight = Math.round(48 * density);
        int gap = Math.round(8 * density);

        for (final int season : seasons) {
            Button btn = new Button(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
            params.bottomMargin = gap;
            btn.setLayoutParams(params);
            btn.setText(getContext().getString(R.string.season_selector, season));
            btn.setTextColor(getContext().getColor(R.color.text_primary));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            btn.setAllCaps(false);
            btn.setGravity(Gravity.CENTER);
            btn.setBackgroundResource(R.drawable.bg_button_selector);
            btn.setFocusable(true);
            btn.setClickable(true);
            btn.setSelected(season == selectedSeason);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The dialog is dismissed before the listener is notified, and a null listener
                    // would make the click throw.
                    dismiss();
                    listener.onSeasonSelected(season);
                }
            });
            // If a season appears more than once, the last matching button becomes the focus
            // target.
            if (season == selectedSeason) {
                selectedButton = btn;
            }
            options.addView(btn);
        }

        final ScrollView scroll = findViewById(R.id.scroll_season_options);
        final int maxHeight = Math.round(LIST_MAX_HEIGHT_DP * density);
        // Height is only known after layout, so the check is posted: content taller than 360 dp is
        // clipped to that height and scrolls, while shorter content keeps its natural height.
        scroll.post(new Runnable() {
            @Override public void run() {
                if (scroll.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams params = scroll.getLayoutParams();
                    params.height = maxHeight;
                    scroll.setLayoutParams(params);
                }
            }
        });

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(Math.round(420 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(true);
        // This focus request is repeated from show and on window focus gain, so whichever runs
        // last settles focus on the selected or first button.
        requestInitialFocus();
    }

    private void requestInitialFocus() {
        if (selectedButton != null) {
            selectedButton.requestFocus();
            return;
        }
        LinearLayout options = findViewById(R.id.layout_season_options);
        if (options != null && options.getChildCount() > 0) {
            options.getChildAt(0).requestFocus();
        }
    }

    @Override public void show() {
        super.show();
        requestInitialFocus();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            requestInitialFocus();
        }
    }
}
