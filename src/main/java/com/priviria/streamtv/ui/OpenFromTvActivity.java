/*
 * Relays a content reference string from the launching intent to the details screen with autoplay
 * turned on, then closes itself.
 */
package com.priviria.streamtv.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Forwards the passed content reference to {@link VodDetailsActivity} with autoplay, then finishes.
 */
public class OpenFromTvActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent incoming = getIntent();
        String refJson = incoming != null
                ? incoming.getStringExtra("extra_content_ref_json")
                : null;
        // A missing intent, an absent extra or an empty string starts nothing, but finish still
        // runs, so the activity closes either way.
        if (refJson != null && !refJson.isEmpty()) {
            Intent details = new Intent(this, VodDetailsActivity.class);
            details.putExtra("extra_content_ref_json", refJson);
            details.putExtra("extra_autoplay", true);
            startActivity(details);
        }
        finish();
    }
}
