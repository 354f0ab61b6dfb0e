/*
 * Shows an alert dialog whose content is the layout in layoutId and routes its two buttons to an
 * optional TagCallback, dismissing after either click. setLayoutId must be called before the
 * dialog is first shown, because onCreate inflates layoutId. That layout must contain both
 * confirm_button and cancel_button.
 */
package sdk.adenda.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import sdk.adenda.lockscreen.R;

/**
 * Simple alert dialog with listeners routed to supplied callbacks
 *
 */
public class AdendaAlertDialog extends AlertDialog {
	
	protected TagCallback listener;
	protected int layoutId;
	
	protected AdendaAlertDialog(Context context) {
		super(context);
	}
	
	public void setLayoutId(int layout) {
		layoutId = layout;
	}
	
	public void setListener(TagCallback callback) {
		listener = callback;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		
		((Button)findViewById(R.id.confirm_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The confirm button reports onDismissed and the cancel button reports onAction,
				// each tagged "AdendaAlertDialog".
				if (listener != null) listener.onDismissed("AdendaAlertDialog");
				
				dismiss();
			}
		});
		
		((Button)findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onAction("AdendaAlertDialog");
				
				dismiss();
			}
		});
	}
}
