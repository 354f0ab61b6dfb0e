/*
 * Builds an ad view from the values stored by create: a white label above a call-to-action button,
 * centred in a vertical layout. The label shows the config string when there is one, otherwise the
 * network name. Tapping the button asks the hosting activity to dismiss the lock screen, if the
 * activity implements UnlockActionCallback. Once the view exists, the fragment reports ready to
 * its listener, or reports an error when no call-to-action text was given.
 */
package sdk.adenda.lockscreen.content;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import sdk.adenda.widget.UnlockActionCallback;

/**
 * An ad served through an ad network's SDK: the network's name and its call to action. The call
 * to action opens the ad like a click-through of the lock screen.
 */
public class AdFragment extends BaseFragment {
    private static final String NETWORK = "network";
    private static final String CTA_TEXT = "cta_text";
    private static final String CONFIG = "config";
    private static final String CLICK_URL = "click_url";
    private static final String IMPRESSION_URLS = "impression_urls";

    /**
     * Each value goes into the fragment's arguments bundle, so the values survive when the
     * framework recreates the fragment. Any of them may be null.
     */
    public static AdFragment create(Context context, String network, String ctaText, String config, String clickUrl, ArrayList<String> impressionUrls) {
        Bundle args = new Bundle();
        args.putString(NETWORK, network);
        args.putString(CTA_TEXT, ctaText);
        args.putString(CONFIG, config);
        args.putString(CLICK_URL, clickUrl);
        args.putStringArrayList(IMPRESSION_URLS, impressionUrls);
        AdFragment fragment = new AdFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The ad network's name.
     */
    public String getLabel() {
        // Null for a fragment made without arguments, for example by the bare constructor instead
        // of create.
        return getArguments() != null ? getArguments().getString(NETWORK) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView label = new TextView(getActivity());
        label.setTextColor(Color.WHITE);
        // Example: config "banner" with network "X" shows "banner", while a null config shows "X".
        label.setText(args.getString(CONFIG) != null ? args.getString(CONFIG) : args.getString(NETWORK));
        layout.addView(label);
        Button cta = new Button(getActivity());
        cta.setText(args.getString(CTA_TEXT));
        cta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the host activity does not implement the callback, the tap does nothing.
                if (getActivity() instanceof UnlockActionCallback) {
                    ((UnlockActionCallback) getActivity()).onDismiss();
                }
            }
        });
        layout.addView(cta);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calling super first means the listener hears onFragmentCreated before it hears ready or
        // the error.
        if (getArguments().getString(CTA_TEXT) == null) {
            notifyError("No call to action");
        } else {
            notifyReady();
        }
    }
}
