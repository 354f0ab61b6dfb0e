/*
 * Provides the opt-in confirmation as a platform dialog fragment for activities that are not
 * FragmentActivity. It is created through BaseDialogFragment with the confirm_opt_in_layout
 * layout. After the base class inflates the layout and wires the buttons, it sets the message and
 * image from LockScreenHelper.
 */
package sdk.adenda.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import sdk.adenda.lockscreen.LockScreenHelper;
import sdk.adenda.lockscreen.R;

@SuppressLint("NewApi")
public class OptInConfirmFragment extends BaseDialogFragment {
	
	/**
	 * Null comes back if the base class cannot instantiate the class.
	 */
	public static OptInConfirmFragment create() {
		return (OptInConfirmFragment) BaseDialogFragment.createWithLayout(OptInConfirmFragment.class, R.layout.confirm_opt_in_layout);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null message or an image id of 0 or less keeps what the layout already shows.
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
