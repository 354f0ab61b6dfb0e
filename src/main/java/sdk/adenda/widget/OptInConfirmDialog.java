/*
 * Shows the opt-in confirmation as a plain dialog built on AdendaAlertDialog with the
 * confirm_opt_in_layout layout. After the superclass onCreate it paints the root view black and
 * fills the message and image from LockScreenHelper.
 */
package sdk.adenda.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import sdk.adenda.lockscreen.LockScreenHelper;
import sdk.adenda.lockscreen.R;

public class OptInConfirmDialog extends AdendaAlertDialog {

	/**
	 * Kept so initViews can query LockScreenHelper.
	 */
	private Context context;
	protected OptInConfirmDialog(Context context) {
		super(context);
		this.context = context;
		setLayoutId(R.layout.confirm_opt_in_layout);
	}

	/**
	 * The message is replaced only when LockScreenHelper returns one, and the image only for a
	 * resource id above 0; otherwise the layout's own content stays.
	 */
	public void initViews() {
		findViewById(R.id.confirm_opt_in_root).setBackgroundColor(Color.BLACK);
		
		String message = LockScreenHelper.getConfirmationText(context);
		if(message != null) {
			TextView txt = (TextView)findViewById(R.id.adenda_confirmation_txt);
			txt.setText(message);
			txt.setGravity(Gravity.CENTER);
		}
		
		int resId = LockScreenHelper.getConfirmationImage(context);
		if(resId > 0) {
			((ImageView)findViewById(R.id.adenda_confirmation_img)).setImageResource(resId);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

}
