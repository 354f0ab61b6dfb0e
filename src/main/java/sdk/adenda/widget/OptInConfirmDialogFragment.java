/*
 * Supplies the opt-in confirmation as a support-library dialog fragment. newInstance has
 * BaseSupportDialogFragment create it with the confirm_opt_in_layout layout. onCreateView lets the
 * base class inflate the layout and wire the buttons, then fills in the message and image from
 * LockScreenHelper.
 */
package sdk.adenda.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import sdk.adenda.lockscreen.LockScreenHelper;
import sdk.adenda.lockscreen.R;

public class OptInConfirmDialogFragment extends BaseSupportDialogFragment {

        public static OptInConfirmDialogFragment newInstance() {
                // Returns null if reflective creation in the base class fails.
                return (OptInConfirmDialogFragment) BaseSupportDialogFragment
                        .createWithLayout(OptInConfirmDialogFragment.class, R.layout.confirm_opt_in_layout);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // The base class inflates the layout and wires the confirm and cancel buttons
                // first. A null message, or an image id of 0 or less, leaves the layout's defaults
                // untouched.
                View v = super.onCreateView(inflater, container, savedInstanceState);
                String message = LockScreenHelper.getConfirmationText(getActivity());
                if (message != null) {
                        TextView txt = (TextView) v.findViewById(R.id.adenda_confirmation_txt);
                        txt.setText(message);
                        txt.setGravity(Gravity.CENTER);
                }

                int resId = LockScreenHelper.getConfirmationImage(getActivity());
                if (resId > 0) {
                        ((ImageView) v.findViewById(R.id.adenda_confirmation_img)).setImageResource(resId);
                }
                return v;
        }

}
