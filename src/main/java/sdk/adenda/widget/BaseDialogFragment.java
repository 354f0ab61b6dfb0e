/*
 * Shows a platform dialog fragment whose content layout is chosen when it is created.
 * createWithLayout builds the requested subclass by reflection and stores the layout id in its
 * arguments. onCreateView later reads that id back, inflates the layout and wires its confirm and
 * cancel buttons to the optional TagCallback, then dismisses. onCreate picks the theme by API
 * level and retains top-level instances, and onCreateDialog titles the dialog with the app name.
 */
package sdk.adenda.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import sdk.adenda.lockscreen.R;
import sdk.adenda.modules.AdUtils;

@SuppressLint("NewApi")
public class BaseDialogFragment extends DialogFragment {
	
	/**
	 * Bundle key that createWithLayout writes and onCreateView reads, so both must use this same
	 * field.
	 */
	public static String ARG_RESOURCE_ID = "arg_resource_id";
	/**
	 * May stay null; both button handlers check it and dismiss the dialog either way.
	 */
	protected TagCallback listener;
	
	/**
	 * Returns null when the class cannot be instantiated, for example when it lacks an accessible
	 * no-argument constructor, so subclass factories that cast the result hand back null too.
	 */
	public static BaseDialogFragment createWithLayout(Class<? extends BaseDialogFragment> clazz, int layoutId) {
		BaseDialogFragment fragment = null;
		try {
			fragment = clazz.newInstance();
			if (fragment == null) {
				return null;
			}
		} catch (java.lang.InstantiationException e1) {
			e1.printStackTrace();
			return null;
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
			return null;
		}
		
		Bundle args = new Bundle();
		args.putInt(ARG_RESOURCE_ID, layoutId);
		fragment.setArguments(args);
		return fragment;
		
	}
	
	public void setListener(TagCallback listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// API 19 and 20 get the plain device-default dialog theme; every other level gets the
		// NoActionBar variant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog);
		else
			setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);

		// Retain top-level dialogs on API 17 and up
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Only a fragment with no parent fragment is retained, because Android does not allow
			// retaining fragments nested in other fragments.
			if (getParentFragment() == null) {
				setRetainInstance(true);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		d.setTitle(AdUtils.getAppName(getActivity()));
		return d;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// Needs the arguments bundle from createWithLayout, because getArguments() is dereferenced
		// directly. An id of 0 or less skips inflation and the method returns null. The inflated
		// layout must contain Buttons with the confirm_button and cancel_button ids.
		final int resId = getArguments().getInt(ARG_RESOURCE_ID);
		if(resId > 0) {
			v = inflater.inflate(resId, container, false);
			((Button)v.findViewById(R.id.confirm_button)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener != null) {
						// The confirm button reports onDismissed and the cancel button reports
						// onAction, each with this fragment's tag.
						listener.onDismissed(getTag());
					}
					BaseDialogFragment.this.dismiss();
				}
			});
			((Button)v.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener != null) {
						listener.onAction(getTag());
					}
					BaseDialogFragment.this.dismiss();
				}
			});
		}
		return v;
	}
}
