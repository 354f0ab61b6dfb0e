/*
 * Shows a post-call ad full screen from the ad passed in the intent: the creative, loaded from
 * local storage, above the title on black. Tapping anywhere opens the ad's click target, if one
 * resolves, and closes the screen.
 */
package sdk.adenda.calls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import sdk.adenda.modules.AdUtils;
import unnamed.AdRequest;

/**
 * The ad shown when a call ends: its cached creative and title. A tap opens the ad; back closes it.
 */
public class CallAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getIntent().getBundleExtra("adenda_call_ad_params");
        // The ad sits inside a bundle extra under the same key; without it the activity closes at
        // once.
        final AdRequest ad = params != null ? params.getParcelable("adenda_call_ad_params") : null;
        if (ad == null) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.BLACK);
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        // With no image URL the image view stays empty; a failed load hides it, so only the title
        // shows.
        if (ad.getFallbackImageUrl() != null) {
            try {
                Bitmap bitmap = new AdUtils(this).loadStoredBitmap(ad.getFallbackImageUrl());
                image.setImageBitmap(bitmap);
            } catch (IOException e) {
                image.setVisibility(View.GONE);
            }
        }
        layout.addView(image);
        TextView title = new TextView(this);
        title.setTextColor(Color.WHITE);
        title.setText(ad.getTitle());
        layout.addView(title);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no intent resolves for the click URL nothing opens, but the screen still
                // closes.
                Intent intent = AdUtils.resolveIntent(CallAdActivity.this, ad.getClickUrl());
                if (intent != null) {
                    startActivity(intent);
                }
                finish();
            }
        });
        setContentView(layout);
    }
}
