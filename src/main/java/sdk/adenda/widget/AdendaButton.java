package sdk.adenda.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import sdk.adenda.database.DatabaseContext;
import sdk.adenda.lockscreen.R;
import sdk.adenda.modules.AdUtils;

/**
 * Button reflecting opt-in status (default) and allowing opt-in/opt-out cycling. 
 */
public class AdendaButton extends Button implements View.OnClickListener {
	
	// context
	private Context context;
	
	// adenda callback
	protected AdendaCallback callback;
	
	// support flags
	private boolean adendaSupported;
	private boolean permissionGranted;
	
	// user interaction flags
	private boolean clicked;
	private boolean optedIn;

	// custom label strings
	private String optInText;
	private String optOutText;
	private String statusMessage;
	
	// custom behavior flags
	private boolean confirmOptOut;
	private boolean confirmOptIn;
	
	/**
	 * Shared handler for normal clicks. Its false flag lets the success toasts show; runFlow
	 * builds a handler with true when called silent.
	 */
	private final OptInHelper.OptInCallback defaultCallback = new OptStateHandler(false);

	
	public AdendaButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		

		// Attributes are read before initContext. The single-argument constructor skips this, so
		// both confirm flags stay false and the labels fall back to the defaults.
		readAttributes(attrs);
		initContext(context);
	}

	
	public AdendaButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(attrs);
		initContext(context);
	}

	
	public AdendaButton(Context context) {
		super(context);
		
		initContext(context);
	}
	

	/**
	 * Reads user-supplied attributes from resources
	 * @param attrs XML attributes
	 */
	private void readAttributes(AttributeSet attrs) {
        TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.sdk_adenda_button);
        
        // Both confirmations default to true when the XML leaves them out.
        confirmOptOut = attr.getBoolean(R.styleable.sdk_adenda_button_confirm_opt_out, true);
        confirmOptIn = attr.getBoolean(R.styleable.sdk_adenda_button_confirm_opt_in, true);
        optInText = attr.getString(R.styleable.sdk_adenda_button_opt_in_text);
        optOutText = attr.getString(R.styleable.sdk_adenda_button_opt_out_text);

        // The TypedArray is recycled only after every value has been copied into fields.
        attr.recycle();
    }
	
	
	/**
	 * Handles opt-in process
	 */
	private void optIn(OptInHelper.OptInCallback callback) {
		// The cast throws ClassCastException unless the button was created with an Activity
		// context.
		OptInHelper.optInOnUiThread((Activity)context, callback);
	}
	
	
	/**
	 * Handles deactivation
	 * @param callback 
	 */	
	private void optOut(OptInHelper.OptInCallback callback) {
		OptInHelper.optOutOnUiThread((Activity)context, callback);
	}
	
	
	/**
	 * Routes button click to callback function
	 */
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {

		// Below Gingerbread only the message is shown, and clicked stays false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
			OptInHelper.showNotSupportedDialog((Activity)context);
		}
		else{
			// Marks a pending user action. The posted task in onWindowFocusChanged lets
			// onStateChanged act on it first and then clears it.
			clicked = true;
			
			permissionGranted = OptInHelper.checkPermissions((Activity)context);
		
			// Opting out goes ahead without the permission check. Opting in without permission
			// stops here, and the flow is picked up later by onStateChanged.
			if (optedIn || permissionGranted) {
				startFlow();
			}
		}
	}

	
	/**
	 * Registers the click listener and stores the context
	 * @param context
	 */
	private void initContext(Context context) {
		setOnClickListener(this);
		this.context = context;
	}

	
	/**
	 * Reads the opt-in status and updates label, flags and status message
	 */ 
	private void refreshState(){
		
		// Skipped in the layout editor, so the preview keeps the XML text and no storage or
		// database is queried.
		if (!isInEditMode()){
					
			adendaSupported = (DatabaseContext.isExternalStorageMounted() && DatabaseContext.hasStoragePermissions(context));
			
			int optInStatus = OptInHelper.getOptInStatus(context);
			
			// Codes -1 and -2 only set statusMessage and leave the label, optedIn and enabled
			// state as they were. Other negative codes disable the button, 1 means opted in, and 0
			// or other positive codes mean opted out.
			if (optInStatus == -1){
				statusMessage = "App Id not defined!";
				Log.e(this.getClass().getSimpleName(), statusMessage);
			}
			else if (optInStatus == -2){
				statusMessage = this.getResources().getString(R.string.error_no_external_storage);
				Log.e(this.getClass().getSimpleName(), statusMessage);
			}
			else if (optInStatus < 0){
				setText("Error!");
				setEnabled(false);
			}
			else if (optInStatus == 1){ 
				setText(getOptOutLabel());
				optedIn = true;
				statusMessage = null;
			}			
			else {
				setText(getOptInLabel());
				optedIn = false;
				statusMessage = null;
			}
		
		}
		
	}
	

	/**
	 * Scriptlet for interaction scenarios, manages dialog flow, and routes final response to callback 
	 * function
	 */
	private void runFlow(boolean optedIn, boolean confirmOptIn, boolean confirmOptOut, boolean silent) {
		
		OptInHelper.OptInCallback handler = defaultCallback;
		
		// Flows started by a state change get a handler whose set flag suppresses the toasts.
		if (silent)
			handler = new OptStateHandler(true);
		
		// The first argument is the current opt-in state, not the target. A pending status message
		// blocks opting in: it is shown with a Retry that only re-reads the state. Opting out
		// ignores it.
		if (!optedIn && statusMessage != null && !statusMessage.isEmpty()){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(statusMessage);
			builder.setCancelable(true);
			builder.setPositiveButton("OK", null);
			builder.setNegativeButton("Retry", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					refreshState();
				}
			});
			builder.show();
		}
		else if (!optedIn && confirmOptIn){
			OptInHelper.showOptInDialog((Activity)context, handler);
		}
		else if (!optedIn){
			optIn(handler);
		}
		else if (optedIn && confirmOptOut){
    		OptInHelper.showOptOutDialog((Activity)context, handler);
		}
		else if (optedIn){
			optOut(handler);
		}		
		
	}


	/**
	 * Re-reads the state and resumes a pending flow if support changed
	 */
	private void onStateChanged(){
		
		// Snapshot taken before refreshState overwrites adendaSupported. The comparison below is
		// true exactly when support flipped in either direction.
		boolean isSupported = adendaSupported;
		
		refreshState();
		
		// support changed after a click
		if (isSupported == !adendaSupported && clicked)
			runFlow(optedIn, false, false, true);
		
		// support changed without a click
		else if (isSupported == !adendaSupported && !clicked)
			runFlow(!optedIn, false, false, true);
		
		// still unsupported after a click
		else if (!isSupported && !adendaSupported && clicked)
			OptInHelper.showPermissionDialog(context);
		
	}
		

	/**
	 * Begins interaction dialogs
	 */
	private void startFlow(){
		// The click path uses the configured confirmations and the toast-showing handler.
		runFlow(optedIn, confirmOptIn, confirmOptOut, false);
	}

	
	/**
	 * Refreshes state once inflation has finished
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// First state read, done after inflation so that the XML attributes are already in place.
		refreshState();
	}
	
	
	/**
	 * Updates state of button when it becomes visible
	 */
	@Override
	public void onVisibilityChanged(View changedView, int visibility){
		super.onVisibilityChanged(changedView, visibility);
		
		if (visibility == View.VISIBLE){
			onStateChanged();
		}
		
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		if (hasWindowFocus) {
			// post defers the re-read until after the focus change. clicked is cleared only after
			// onStateChanged has used it, so one click is honoured across one focus regain.
			post(new Runnable() {
				public void run() {
					onStateChanged();
					
					clicked = false;
				}
			});
		}
	}
	
	
	/**
	 * Common interface for button display of opt-in and opt-out strings
	 */
	private String getOptOutLabel() {
		// Only a missing attribute (null) falls back to the default; an empty string is used as
		// is.
		return (optOutText == null) ? "Opt out" : optOutText;
	}
	
	
	private String getOptInLabel() {
		return (optInText == null) ? "Opt in" : optInText;
	}
	
	
	/**
	 * Encapsulates callbacks to app and total button state
	 */
	class OptStateHandler extends OptInHelper.OptInCallback {

		// when set, no toast is shown
		boolean silent;

		public OptStateHandler(boolean silent) {
			this.silent = silent;
		}
		
		
		/**
		 * Disables the button while opting in
		 */
		@Override
		protected void onOptInStarted() {
			setEnabled(false);
			
			if (callback != null)
				callback.onOptInStarted();
		}

		
		@Override
		protected void onOptInFinished() {
			setEnabled(true);			
						
			setText(getOptOutLabel());
			
			AdendaButton.this.optedIn = true;			
			
			String appName = AdUtils.getAppName(context);

			if (!silent) {			
				String optedInText = getResources().getString(R.string.adenda_opted_in_text);

				// The app name is appended only to the exact default text. Custom strings are
				// shown unchanged, and an empty one shows no toast.
				if (optedInText != null && optedInText.contentEquals("Successfully opted in"))
					optedInText += "to " + appName + " lock screen";
				
				if (optedInText != null && !optedInText.isEmpty())
					Toast.makeText(context, optedInText, Toast.LENGTH_SHORT).show();
			}
			
			if (callback != null)
				callback.onOptInFinished();
		}

		
		@Override
		protected void onOptOutStarted() {
			setEnabled(false);
			
			if (callback != null)
				callback.onOptOutStarted();
			
		}

		
		/**
		 * Re-enables the button and shows the opted-out state
		 */
		@Override
		protected void onOptOutFinished() {
			setEnabled(true);

			setText(getOptInLabel());
			
			AdendaButton.this.optedIn = false;						

			String appName = AdUtils.getAppName(context);
			
			if (!silent) {			
				String optedOutText = getResources().getString(R.string.adenda_opted_out_text);
			
				if (optedOutText != null && optedOutText.contentEquals("Successfully opted out"))
					optedOutText += " of " + appName + " lock screen";
				
				if (optedOutText != null && !optedOutText.isEmpty())
					Toast.makeText(context, optedOutText, Toast.LENGTH_SHORT).show();
			}
				
			if (callback != null)
				callback.onOptOutFinished();
			
		}

		
		@Override
		protected String getVendorId() {
			return (callback == null) ? null : callback.getVendorId();
		}

		
		@Override
		protected String getAudienceId() {
			return (callback == null) ? null : callback.getAudienceId();
		}

		
		@Override
		protected String getCategory() {
			return (callback == null) ? null : callback.getCategory();
		}

		
		@Override
		protected float getLatitude() {
			// Without a callback, a value outside both valid coordinate ranges is returned.
			return (callback == null) ? -360 : callback.getLatitude();
		}

		
		@Override
		protected float getLongitude() {
			return (callback == null) ? -360 : callback.getLongitude();
		}

	}
	
	
	/**
	 * Registers callback for application status change notifications
	 * @param adendaCallback: callback instance supplying demographic settings and generating
	 * interactive messages
	 */
	public void setAdendaCallback(AdendaCallback adendaCallback) {
		// Handler methods read this field on every event, so a callback set later also applies to
		// flows already running.
		callback = adendaCallback;		
	}

}
