/*
 * Button that shows only when the lock screen content type is nonzero and opens a popup menu on
 * click. Choosing the report item asks for confirmation, then passes a report to the hosting
 * context's UnlockActionCallback.
 */
package sdk.adenda.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import sdk.adenda.lockscreen.R;
import sdk.adenda.lockscreen.LockScreenHelper;

/**
 * Modal button for manipulating lock screen functionality, launching menu for options such as
 * user-reporting
 */
public class AdendaContextButton extends Button implements View.OnClickListener {
	
	// content type
	private int contentType;
	
	public AdendaContextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initButton(context);
	}
	

	public AdendaContextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initButton(context);
	}
	
	
	public AdendaContextButton(Context context) {
		super(context);
		
		initButton(context);
	}
	

	private void initButton(Context context) {
		// The content type is read once, at construction, so visibility does not follow later
		// changes to it.
		contentType = LockScreenHelper.getContentType(context);
		if (contentType != 0) {
			setVisibility(View.VISIBLE);
		}	
		else {
			setVisibility(View.GONE);
		}		
		
		setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		final Context context = getContext();
		// No menu is shown when the view has no context.
		if (context != null) {
			PopupMenu popup = new PopupMenu(context, this);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.ls_context, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The report item only acts when the hosting context implements
					// UnlockActionCallback; other items, or other contexts, do nothing.
					if (item.getItemId() == R.id.report_ad && UnlockActionCallback.class.isInstance(context)) {
	                	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                	builder.setMessage("You are about to report the content displayed as inappropriate, spam, or otherwise unacceptable.");
	                	builder.setCancelable(true);
	                	builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
	    					@Override
							public void onClick(DialogInterface dialog, int which) {	
	    						((UnlockActionCallback)context).onAppSelected("New Adenda Content Report", "User-reported Ad", (contentType == 1));    						
	    					}
	                	});
	                	// Cancel only closes the dialog, as AlertDialog buttons dismiss it after
	                	// their listener runs.
	                	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                		@Override
							public void onClick(DialogInterface dialog, int which) {											
	    					}			
	                	});
	                	builder.show();					
					}
					// Every item, including ones that do nothing, is reported as handled.
					return true;
				}							
			});
			popup.show();				
		}
	}

}
