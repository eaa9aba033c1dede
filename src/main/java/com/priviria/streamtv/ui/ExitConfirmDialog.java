/*
 * Asks for confirmation before leaving the app, using a dialog with stay and confirm buttons. Stay
 * only dismisses the dialog; confirm dismisses it and then calls the listener. Focus is moved to
 * the stay button at creation, after show and whenever the window regains focus, so a remote's
 * select press defaults to staying.
 */
package com.priviria.streamtv.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.priviria.streamtv.R;

public class ExitConfirmDialog extends Dialog {

    public interface Listener {
        void onConfirm();
    }

    private final Listener listener;

    public ExitConfirmDialog(@NonNull Context context, @NonNull Listener listener) {
        super(context, R.style.Theme_StreamTV_Dialog);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exit_app);

        Button btnStay = findViewById(R.id.btn_exit_stay);
        Button btnConfirm = findViewById(R.id.btn_exit_confirm);

        btnStay.setOnClickListener(v -> dismiss());
        btnConfirm.setOnClickListener(v -> {
            // The dialog closes before the listener runs.
            dismiss();
            listener.onConfirm();
        });

        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the layout's own drawing visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Converts 560 dp to pixels; for example, a density of 2.0 gives 1120 px.
            int width = Math.round(560 * getContext().getResources().getDisplayMetrics().density);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        setCanceledOnTouchOutside(true);
        btnStay.requestFocus();
    }

    @Override
    public void show() {
        super.show();
        View stay = findViewById(R.id.btn_exit_stay);
        if (stay != null) {
            stay.requestFocus();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View stay = findViewById(R.id.btn_exit_stay);
            if (stay != null && !stay.hasFocus()) {
                stay.requestFocus();
            }
        }
    }
}
