/*
 * Shows three buttons that cycle or toggle playback preferences held in a shared store, each
 * labelled with its current value. A click changes the store and relabels the buttons at once.
 * While attached to a window, the view also listens to the store, so changes made elsewhere
 * repaint the labels. In the layout editor no store is obtained, so clicks are not wired and the
 * labels keep their inflated text.
 */
package com.priviria.streamtv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.priviria.streamtv.R;
import com.priviria.streamtv.playback.SourceRanker;
import com.priviria.streamtv.store.PlaybackPrefsStore;

/** Focusable playback preference buttons composed inside another view. */
public class PlaybackPrefsView extends LinearLayout implements PlaybackPrefsStore.Listener {

    private Button btnMaxQuality;
    private Button btnLanguage;
    private Button btnAutoSelect;
    private PlaybackPrefsStore prefsStore;

    public PlaybackPrefsView(Context context) { super(context); init(context); }
    public PlaybackPrefsView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
    public PlaybackPrefsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr); init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        // Inflating with this view as the attached parent is what lets the findViewById calls
        // below resolve to the inflated buttons.
        LayoutInflater.from(context).inflate(R.layout.view_playback_prefs, this, true);
        btnMaxQuality = findViewById(R.id.btn_pref_max_quality);
        btnLanguage = findViewById(R.id.btn_pref_language);
        btnAutoSelect = findViewById(R.id.btn_pref_auto_select);
        TvFocusHelper.attachFocusScale(btnMaxQuality);
        TvFocusHelper.attachFocusScale(btnLanguage);
        TvFocusHelper.attachFocusScale(btnAutoSelect);
        // In layout preview prefsStore stays null, and the null checks in the click handlers,
        // updateButtons and the attach hooks rely on that.
        if (!isInEditMode()) {
            prefsStore = PlaybackPrefsStore.getInstance(context);
            btnMaxQuality.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { if (prefsStore != null) { prefsStore.cycleMaxQuality(); updateButtons(); } }
            });
            btnLanguage.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { if (prefsStore != null) { prefsStore.cyclePreferredLanguage(); updateButtons(); } }
            });
            btnAutoSelect.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { if (prefsStore != null) { prefsStore.toggleAutoSelect(); updateButtons(); } }
            });
            // Fills the labels before attachment, and onAttachedToWindow refreshes them again in
            // case the values changed in between.
            updateButtons();
        }
    }

    public void updateButtons() {
        if (prefsStore == null) return;
        SourceRanker.MaxQuality maxQ = prefsStore.getMaxQuality();
        SourceRanker.PreferredLanguage lang = prefsStore.getPreferredLanguage();
        boolean auto = prefsStore.isAutoSelect();
        // Each label has two lines: a fixed Portuguese caption, a newline, then the value's
        // display name.
        if (btnMaxQuality != null) btnMaxQuality.setText("Qualidade máxima\n" + maxQ.getDisplayName());
        if (btnLanguage != null) btnLanguage.setText("Idioma preferido\n" + lang.getDisplayName());
        if (btnAutoSelect != null) btnAutoSelect.setText("Escolha automática de fonte\n" + (auto ? "Ativada" : "Desativada"));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here and removing in onDetachedFromWindow ties the listener to the attached
        // lifetime, so a detached view is no longer notified.
        if (prefsStore != null) { prefsStore.addListener(this); updateButtons(); }
    }

    @Override protected void onDetachedFromWindow() {
        if (prefsStore != null) prefsStore.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override public void onPrefsChanged(PlaybackPrefsStore store) {
        // Posting to the view's queue makes the label rewrite run on the UI thread, even if the
        // store notifies from another thread.
        post(new Runnable() { @Override public void run() { updateButtons(); } });
    }
}
