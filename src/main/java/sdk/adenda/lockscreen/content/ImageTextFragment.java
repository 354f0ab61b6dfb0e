/*
 * Shows an optional image above white, centred text, both taken from the arguments bundle, and can
 * take its background colour from the bundle as well. The image view is hidden when no source
 * gives an image or when the stored file cannot be read. The fragment reports ready as soon as its
 * view exists and has no error path.
 */
package sdk.adenda.lockscreen.content;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import sdk.adenda.modules.AdUtils;

/**
 * An image with a text (custom content types 0 and 1). The image is a stored file (custom_img_path), a
 * resource id (custom_img_id) or a drawable's name (custom_img_name), in that order.
 */
public class ImageTextFragment extends BaseFragment {

    public static ImageTextFragment newInstance(Bundle params) {
        ImageTextFragment fragment = new ImageTextFragment();
        // A null bundle becomes an empty one, so getArguments never returns null here and every
        // key falls back to its default.
        fragment.setArguments(params != null ? params : new Bundle());
        return fragment;
    }

    @Override
    public int getBackgroundColor() {
        // Black when the bundle holds no int under this key.
        return getArguments().getInt("custom_img_backround_color", Color.BLACK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(getActivity());
        image.setAdjustViewBounds(true);
        String path = args.getString("custom_img_path");
        int resId = args.getInt("custom_img_id", 0);
        String name = args.getString("custom_img_name");
        // Example: custom_img_id 0 with custom_img_name "logo" looks up a drawable called "logo"
        // in the activity's package. getIdentifier returns 0 when there is no such drawable, and
        // that hides the image.
        if (resId <= 0 && name != null) {
            resId = getResources().getIdentifier(name, "drawable", getActivity().getPackageName());
        }
        // A path is used even when a positive resource id is also set.
        if (path != null) {
            try {
                Bitmap bitmap = new AdUtils(getActivity()).loadStoredBitmap(path);
                image.setImageBitmap(bitmap);
            } catch (IOException e) {
                // loadStoredBitmap throws for a missing file; this hides the image but keeps the
                // text.
                image.setVisibility(View.GONE);
            }
        } else if (resId > 0) {
            image.setImageResource(resId);
        } else {
            image.setVisibility(View.GONE);
        }
        layout.addView(image);
        TextView text = new TextView(getActivity());
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setText(args.getString("custom_text_value"));
        layout.addView(text);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The content is built synchronously, so ready follows straight after super's created
        // callback.
        notifyReady();
    }
}
