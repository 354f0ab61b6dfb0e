/*
 * Shows a full-screen activity over the keyguard with one piece of lock-screen content, then
 * unlocks or opens the content's click-through when the unlock widget reports an action. The
 * content is a custom fragment described by customContentParams, a call-to-action ad fragment, an
 * HTML ad, or a stored or asset background image. refreshContent picks what to show and either
 * ends loading at once or waits for a fragment to call onFragmentReady or onFragmentError.
 * ContentLoadTask fetches new ad parameters in the background and feeds them back through
 * refreshContent. adParams, customContentParams, stopgapMode, finishing and the contentLoadTask
 * slot are shared by the activity, its tasks and ScreenEventReceiver, and the slot is read and
 * written under stateLock. The activity binds to LockscreenService and tells it through a
 * Messenger whether the screen is shown, and it finishes itself on an off-hook call, low memory,
 * or a stop after being reported hidden.
 */
package sdk.adenda.lockscreen;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import sdk.adenda.lockscreen.content.AdFragment;
import sdk.adenda.lockscreen.content.BaseFragment;
import sdk.adenda.lockscreen.content.HtmlFragment;
import sdk.adenda.lockscreen.content.ImageTextFragment;
import sdk.adenda.lockscreen.content.PageHost;
import sdk.adenda.lockscreen.content.VideoFragment;
import sdk.adenda.lockscreen.content.WebPageFragment;
import sdk.adenda.modules.AdUtils;
import sdk.adenda.widget.AdendaUnlockWidget;
import sdk.adenda.widget.DateTimeFragment;
import sdk.adenda.widget.GestureUnlockWidget;
import sdk.adenda.widget.UnlockActionCallback;

import unnamed.AdDatabase;
import unnamed.AdRequest;
import unnamed.AppComponent;

public class LockScreenAppActivity extends FragmentActivity implements
		BaseFragment.ContentListener, UnlockActionCallback {

	/**
	 * Finishes the activity as soon as a call goes off hook, so the lock screen does not stay over
	 * an active call; idle and ringing states leave it alone. onCreate registers it with the
	 * telephony service and onDestroy unregisters it.
	 */
	class CallStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
		  super.onCallStateChanged(state, incomingNumber);
  	 
		  switch (state)
		  {
		    case TelephonyManager.CALL_STATE_IDLE:
		    {
		      break;
		    }
		      
		    case TelephonyManager.CALL_STATE_OFFHOOK:
		    {
		      System.out.println("call Activity off hook");
		      finish();
		      break;
		    }
		      
		    case TelephonyManager.CALL_STATE_RINGING:
		    {
		      break;
		    }
		      
		    default:     
		      break;
		  }
		}
		
	};
	
	/**
	 * Fetches the next ad in the background and redraws the content with it. The first two
	 * constructors read the shown-ad set from LockScreenHelper and differ only in the limit index.
	 * The third takes the shown and failed sets that onFragmentError keeps across retries.
	 */
	private class ContentLoadTask extends AsyncTask<Void, Void, Boolean> {

		Context context;
		private Set<String> shownAdIds;
		private Set<String> failedAdIds;
		private boolean adendaSource;
		private LockscreenAdManager loader;
		/**
		 * The value is -1 from the first and third constructors; advanceDataLimit passes 0 after a
		 * data-limit report. It is handed unchanged to requestAd.
		 */
		private int limitIndex;
		/**
		 * Read in onPreExecute. When it is false, only a pending impression can succeed, because
		 * requestAd is not called.
		 */
		private boolean useDataMonitor;

		private ContentLoadTask(Context context) {
			this.context = context;
			// Taken at construction, before the loader callbacks can replace adParams, so
			// onLoadResult judges the source of the ad that was on screen when the task was built.
			adendaSource = isAdendaSource();
			Map<String, ?> shownAds = LockScreenHelper.getShownAds(context);
			shownAdIds = shownAds.keySet();
			limitIndex = -1;
		}
		
		private ContentLoadTask(Context context, int limitIndex) {
			this.context = context;
			adendaSource = isAdendaSource();
			Map<String, ?> shownAds = LockScreenHelper.getShownAds(context);
			shownAdIds = shownAds.keySet();
			this.limitIndex = limitIndex;
		}
		
		private ContentLoadTask(Context context, Set<String> shownAds, Set<String> failedAds) {
			this.context = context;
			adendaSource = isAdendaSource();
			shownAdIds = shownAds;
			failedAdIds = failedAds;
			limitIndex = -1;
		}
		
		/**
		 * A pending impression takes priority: when processPendingImpression succeeds, no new ad
		 * is requested. The result is true if either step succeeded. The isCancelled checks skip
		 * both steps for a task that cancelLoad has already cancelled.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean processedPending = false;
			boolean processed = false;
			if (!isCancelled() && loader.processPendingImpression(shownAdIds, failedAdIds)) {
				processedPending = true;
			} else if (!isCancelled() && useDataMonitor && loader.requestAd(shownAdIds, failedAdIds, limitIndex)) {
				processed = true;
			}
			
			return processedPending || processed;
		}
		
		/**
		 * Failure with a non-network source and no skip-reload flag, or failure while already in
		 * stopgap mode, leaves the current content as it is and releases the wake lock. Otherwise
		 * stopgapMode follows the result, and the content is refreshed unless the activity is
		 * finishing or the task was cancelled. Every path clears the task slot.
		 */
		protected void onLoadResult(Boolean result) {

			boolean skipReload = LockScreenHelper.isSkipReload(getApplicationContext());
			// reloadPending counts as a skip-reload flag. Worked case: result false, adendaSource
			// false and skipReload true fails the first test, and with stopgapMode false it also
			// fails the second, so control reaches the last branch and switches to stopgap
			// content.
			skipReload = reloadPending | skipReload; 
			
			if (!result && !adendaSource && !skipReload) {
				
				setContentLoadTask(null);
				releaseWakeLock();
				
			} else if (!result && stopgapMode) {
				
				setContentLoadTask(null);
				releaseWakeLock();
				
			} else {
				
				stopgapMode = !result;
				if (stopgapMode) {
					// createAdParams with a null message builds the stopgap parameters. This must
					// happen before refreshContent, which reads adParams for the default image and
					// its click tracker.
					adParams = AdendaReceiver.createAdParams(getApplicationContext(), null);
				}
				
				if (finishing) {
					setContentLoadTask(null);
				} else if (this.isCancelled()) {
					setContentLoadTask(null);
				} else {
					// Monitoring restarts with the new parameters before the content is drawn.
					// Impressions are queued after refreshContent has shown the content, and
					// reloadPending is cleared only on this path.
					DataMonitorService.startMonitoring(context, adParams);
					refreshContent();
					RecordImprService.queueImpressions(context, null);
					setContentLoadTask(null);
					reloadPending = false;
				}
				
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			onLoadResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			// The wake lock is held from here until a failed load, finishLoading or onDestroy
			// releases it.
			acquireWakeLock();
			useDataMonitor = LockScreenHelper.isDataMonitorEnabled(getApplicationContext());
			// The loader callbacks write straight into the activity's adParams and
			// customContentParams. onAdRequestFinished clears both, onAdReceived keeps a non-null
			// ad and drops the custom params, and onCustomAdReady sets both only when both
			// arguments are non-null. refreshContent in onLoadResult then reads whatever these
			// left.
			loader = new LockscreenAdManager(context) {
				@Override
				protected void onAdRequestFinished() {
					adParams = null;
					customContentParams = null;
				}
				@Override
				protected void onAdReceived(AdRequest ad) {
					if (ad != null) {
						adParams = ad;
						customContentParams = null;
					}
				}
				@Override
				protected void onCustomAdReady(AdRequest ad, Bundle bundleParams) {
					if (ad != null && bundleParams != null) {
						adParams = ad;
						customContentParams = bundleParams;
					}
				}
			};
		}
		
		@Override
		protected void onCancelled() {
			// Frees the task slot so that screen events and data-limit reports may start a new
			// load after a cancel.
			setContentLoadTask(null);
		}
		
	};
	
	/**
	 * Sends an event report built from the current ad and custom content params off the main
	 * thread. When showToast is set, the result is shown as a short toast. onAppSelected uses it
	 * with a toast, and the data-limit path uses it with includeData true and no toast.
	 */
	class ReportTask extends AsyncTask<Void, Void, Boolean> {
		
		String title;
		String message;
		boolean includeData;
		boolean showToast;
		
		ReportTask(String title, String message, boolean includeData, boolean showToast) {
			this.title = title;
			this.message = message;
			this.includeData = includeData;
			this.showToast = showToast;
		}
		
		@Override
		protected Boolean doInBackground(Void...params) {
			// adParams and customContentParams are read when the background step runs, not when
			// the task is constructed.
			return LockscreenAdManager
					.trackAdEvent(LockScreenAppActivity.this, title, message, adParams, customContentParams, includeData);
		}
		
		protected void onReportSent(Boolean result) {
			if (showToast) {
				if (result) {
					Toast.makeText(LockScreenAppActivity.this, "Report successfully sent", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LockScreenAppActivity.this, "Report failed to send", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		protected void onPostExecute(Boolean result) {
			onReportSent(result);
		}
		
	}
	
	/**
	 * Handles screen-off and screen-on broadcasts from the system, plus user-present unless
	 * shouldIgnoreUserPresent is set. It also handles the two data-monitor actions delivered
	 * through LocalBroadcastManager. registerScreenReceivers registers it with both sources and
	 * onDestroy unregisters it from both. Once finishing is set, every broadcast is ignored.
	 */
	private class ScreenEventReceiver extends BroadcastReceiver {

		/**
		 * Counts data-limit reports since the last clear action. Worked case: the first report
		 * makes dataExceededCount 1, which is under 2, so a new load runs with limit index 0. The
		 * second report makes it 2, and the stopgap ad is loaded with the DATA_LIMIT_EXCEEDED
		 * message instead.
		 */
		private void advanceDataLimit(Context context) {
			dataExceededCount++;
			
			if (dataExceededCount < 2) {
				ContentLoadTask task = new ContentLoadTask(context, 0);
				setContentLoadTask(task);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
			} else {
				loadStopgapAd("DATA_LIMIT_EXCEEDED");
			}
			
			reloadPending = false;	
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {

			if (finishing) {
				
			} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) && !AdUtils.isDismissKeyguard(LockScreenAppActivity.this)) {
				
				// The user-present broadcast is acted on only when keyguard dismissing is off; it
				// then takes the same unlock path as the widget.
				onUnlock();
				
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) && 
					LockScreenHelper.isScreenEventsEnabled(context) && getContentLoadTask() == null && !customContentActive &&
					stopgapMode) {
				
				// Screen-on reloads only while stopgap content is shown, so a real ad is tried
				// again. It does not reload while a load is running or while a call-to-action ad
				// fragment is still loading.
				ContentLoadTask task = new ContentLoadTask(context);
				setContentLoadTask(task);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)  && 
					LockScreenHelper.isScreenEventsEnabled(context) && getContentLoadTask() == null && !customContentActive) {
				
				// Screen-off starts a reload whenever no load is running and no call-to-action ad
				// fragment is loading, whether or not stopgap content is shown.
				ContentLoadTask task = new ContentLoadTask(context);
				setContentLoadTask(task);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
			} else if (intent.getAction().equals("adenda_data_monitor_exceeded_action") 
					&& getContentLoadTask() == null) {
				
				String message = intent.getStringExtra("user_message_intent_param");
				
				// After the report is sent, the data limit is advanced only when no call-to-action
				// ad is shown and the activity is not finishing. The report is sent even in those
				// two cases.
				ReportTask task = new ReportTask("Lockly Excess Data Usage Report", message, true, false) {
					@Override
					protected void onReportSent(Boolean result) {
						super.onReportSent(result);
						if (!hasCtaText() && !finishing) {
							advanceDataLimit(context);
						}
					}
					protected void onPostExecute(Boolean result) {
						onReportSent(result);
					}
				};
				
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
			} else if (intent.getAction().equals("data_monitor_clear_action")) {
			
				// Resets the count, so the next exceeded report again gets one more load before
				// stopgap content takes over.
				dataExceededCount = 0;
				
			}
			
		}
	
	}

	/**
	 * Made visible while refreshContent waits for a load or fragment, and hidden in finishLoading.
	 */
	private ProgressBar progressBar;

	private PowerManager.WakeLock wakeLock;
	private ScreenEventReceiver screenReceiver;
	/**
	 * Fragment errors since the last resetState. When it exceeds 2, onFragmentError switches to
	 * stopgap content instead of retrying.
	 */
	private int failureCount;
	/**
	 * The current ad parameters. They come from the launching intent and are replaced by the
	 * loader callbacks, loadStopgapAd and onLoadResult. Nearly every content decision reads them.
	 */
	private AdRequest adParams;

	/**
	 * Ids already shown, taken from LockScreenHelper. onFragmentError removes a failed fragment's
	 * label so that ad may be requested again.
	 */
	private Set<String> shownAdIds;

	/**
	 * Set true in onCreate and onUserLeaveHint. onPause reports the screen hidden only while it is
	 * false.
	 */
	private boolean leaving;

	/**
	 * True while fallback content is shown. hasAdMedia and hasCtaText return false while it is
	 * set, and screen-on broadcasts retry a real load.
	 */
	private boolean stopgapMode;

	/**
	 * When non-null, refreshContent shows the custom content it describes instead of loading an
	 * ad.
	 */
	private Bundle customContentParams;

	/**
	 * Impression URL built for the content on screen. launchAd sends it as a click when the launch
	 * is a click.
	 */
	private String clickTracker;

	/**
	 * Treated as the skip-reload flag in onLoadResult, and cleared after a successful refresh or a
	 * data-limit advance.
	 */
	private boolean reloadPending;

	/**
	 * Receives gesture callbacks only in layout mode 3. It is also the listener behind
	 * gestureDetector.
	 */
	private GestureUnlockWidget gestureWidget;

	private GestureDetectorCompat gestureDetector;

	/**
	 * Footers of ads whose fragment failed, collected across retries and emptied by resetState.
	 */
	private Set<String> failedAdIds;

	private int dataExceededCount;

	/**
	 * True while an AdFragment is loading. It blocks screen-event reloads and is cleared when that
	 * fragment reports ready or an error.
	 */
	private boolean customContentActive;
	
	/**
	 * Set by cancelLoad. Once true, no new fragments are added, broadcasts are ignored, and
	 * onLoadResult does not refresh.
	 */
	private boolean finishing;

	private WeakReference<Bitmap> backgroundBitmap;

	// the shown bitmap, until recycled: the weak reference alone lets it go before it is shown
	private Bitmap heldBitmap;

	/**
	 * The custom root layout inflated by inflateCustomContent, or null. When it is set, the
	 * built-in date/time fragment is skipped, touch events are forwarded to it, and the custom
	 * container and date-time frame are looked up inside it.
	 */
	private View contentView;

	/**
	 * Chosen once in onCreate by getLayoutMode. It selects the layout resource and whether touches
	 * feed the gesture detector.
	 */
	private int layoutMode;

	private CallStateListener callStateListener;

	/**
	 * True from onCreate and onResume. onPause (when leaving is false), onUserLeaveHint and
	 * onDestroy set it false, and onStop dismisses the activity while it is false.
	 */
	private boolean visible;

	/**
	 * Guards only the contentLoadTask slot.
	 */
	final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
	
	/**
	 * The running load, or null. A non-null value blocks screen-event and data-limit reloads until
	 * the task clears it.
	 */
	private ContentLoadTask contentLoadTask;
	
	///////////////// Message passing /////////////////////////
	boolean serviceBound;
	/**
	 * Set when the service connects and cleared when it disconnects; sendServiceMessage uses it
	 * only while serviceBound is true.
	 */
	Messenger serviceMessenger = null;
	
	/**
	 * On connection the screen-on message is sent at once, because an earlier call from onResume
	 * returns without sending while the service is unbound.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceMessenger = new Messenger(service);
			serviceBound = true;
			sendServiceMessage(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceMessenger = null;
			serviceBound = false;
		}
		
	};
	
	/**
	 * Sends message what 1 with arg1 set to 1 for shown and 0 for hidden. Before the service
	 * connects or after it disconnects, nothing is sent. A RemoteException is logged and not
	 * rethrown.
	 */
	private void sendServiceMessage(boolean screenOn) {
		
		if (!serviceBound) {
			return;
		}
		
		Message msg = Message.obtain(null, 1, screenOn ? 1 : 0, 0);
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			Log.e(getClass().getSimpleName(), 
					e.getLocalizedMessage() != null ? 
							e.getLocalizedMessage() : "Could not send message to service!");
			e.printStackTrace();
		} 
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 415 comes from launchAd when forResult is set. Once the helper activity
		// returns, the custom content performs its auto-tap and the lock screen is dismissed; the
		// result code and data are not read.
		if (requestCode == 415) {
			
			PageHost customContentFrag = getCustomContentFragment();
			if (customContentFrag != null) {
				customContentFrag.performAutoTap();
			}
			dismissActivity();	
			
		}
		
	}

	/**
	 * Back is consumed without calling super, so it does not finish the lock screen.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		//reset content fragment size for landscape orientation
		super.onConfigurationChanged(newConfig);
		
		// In landscape, the slider, date/time and managed date/time holders are hidden and the
		// content holder fills the parent. The unlock widget stays visible when it is the first
		// child of the content root.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			View contentHolder = findViewById(R.id.custom_content_holder);
			View sliderView = findViewById(R.id.slider_image_layout_holder);
			View unlockWidgetView = findViewById(R.id.adenda_unlock_widget);
			View dateTimeView = findViewById(R.id.date_time_fragment_holder);
			View contentScreen = findViewById(android.R.id.content);
			View dateTimeManaged = null;
			
			// getIdentifier returns 0 when the hosting app declares no such id, so the managed
			// date/time holder is optional.
			int dateTimeId = getResources().getIdentifier("managed_custom_date_time_fragment_holder", "id", getPackageName());
			
			boolean hasBlankHolder = false;
			if (dateTimeId > 0) {
				dateTimeManaged = findViewById(dateTimeId);
			}
			
			if (contentScreen != null 
					&& ViewGroup.class.isInstance(contentScreen)
					&& ((ViewGroup)contentScreen).getChildCount() > 0) {
				
				// The widget counts as a blank holder when it sits directly at index 0 of the
				// content root; in that case hiding it is skipped.
				hasBlankHolder = ((ViewGroup)contentScreen).getChildAt(0) == unlockWidgetView;
			}
			
			if (sliderView != null) {
				sliderView.setVisibility(View.GONE);
			}
			
			if (dateTimeView != null) {
				dateTimeView.setVisibility(View.GONE);
			}
			
			if (dateTimeManaged != null) {
				dateTimeManaged.setVisibility(View.GONE);
			}
			
			if (unlockWidgetView != null && !hasBlankHolder) {
				unlockWidgetView.setVisibility(View.GONE);
			}
			
			// New params carry no above or below anchors, so the content holder covers the whole
			// parent while the other holders are gone.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.removeRule(RelativeLayout.ABOVE);
			params.removeRule(RelativeLayout.BELOW);
			contentHolder.setLayoutParams(params);
			
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			
			// Portrait restores every hidden holder and rebuilds the content holder's rules from
			// scratch.
			View contentHolder = findViewById(R.id.custom_content_holder);
			View sliderView = findViewById(R.id.slider_image_layout_holder);
			View unlockWidgetView = findViewById(R.id.adenda_unlock_widget);
			View dateTimeView = findViewById(R.id.date_time_fragment_holder);
			View dateTimeManaged = null;
			
			int dateTimeId = getResources().getIdentifier("managed_custom_date_time_fragment_holder", "id", getPackageName());
			if (dateTimeId > 0) {
				dateTimeManaged = findViewById(dateTimeId);
			}
			
			// The holder sits above the slider when there is one, otherwise at the parent's
			// bottom. It goes below the date/time holder when present and is stretched across the
			// width by aligning both sides.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (sliderView != null) {				
				sliderView.setVisibility(View.VISIBLE);
				params.addRule(RelativeLayout.ABOVE, R.id.slider_image_layout_holder);	
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			
			if (dateTimeView != null) {
				dateTimeView.setVisibility(View.VISIBLE);
				params.addRule(RelativeLayout.BELOW, R.id.date_time_fragment_holder);
			}
			
			if (dateTimeManaged != null) {
				dateTimeManaged.setVisibility(View.VISIBLE);
			}
			
			if (unlockWidgetView != null) {
				unlockWidgetView.setVisibility(View.VISIBLE);
			}
			
			if (contentHolder != null) {				
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				contentHolder.setLayoutParams(params);
			}
			
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The order of setup matters. Receivers are registered and window flags set first.
		// adParams, the custom params and the stopgap flag come from the intent before resetState
		// and refreshContent read them, and setupLayout must run before refreshContent so the
		// views it looks up exist.
		super.onCreate(savedInstanceState);
		
		///////// Bind to the LockscreenService ////////////////
		AsyncTask<Void, Void, Boolean> serviceBindTask = new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				// bindService only starts the bind; serviceConnection later receives the messenger
				// on the main thread.
				Intent serviceIntent = new Intent(LockScreenAppActivity.this, LockscreenService.class);
				return bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}

			protected void onBindResult(Boolean result) {
				if (!result) {
					
				}
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				onBindResult(result);
			}
			
		};
		
		serviceBindTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		registerScreenReceivers();
		
		// finishing false lets content fragments be added. leaving starts true, so an early
		// onPause does not report the screen hidden.
		finishing = false;
		leaving = true;
		
		visible = true;
		
		// Must be set before setupLayout, which picks the layout resource from it.
		layoutMode = getLayoutMode();
		
		// The keyguard is dismissed only when that setting is on. Show-when-locked is added in
		// every case so the activity appears above the keyguard.
		if (AdUtils.isDismissKeyguard(getApplicationContext())) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		gestureWidget = new GestureUnlockWidget(this);
		gestureDetector = new GestureDetectorCompat(this, gestureWidget);
		
		// The ad parcel is nested in a bundle stored under the same key as the parcel itself.
		Bundle params = getIntent().getBundleExtra("ad_params_param");
		if (params != null) {
			adParams = params.getParcelable("ad_params_param");
		}
		
		customContentParams = getIntent().getBundleExtra("custom_content_params");
		stopgapMode = getIntent().getBooleanExtra("stopgap_mode_param", false);
		
		resetState();
		
		// Monitoring starts with the intent's parameters, which may be null when the intent
		// carried none.
		DataMonitorService.startMonitoring(LockScreenAppActivity.this, adParams);
	
		setupLayout();	
		refreshContent();
		
		// Keeps LockscreenService running alongside the bind made above.
		Intent intent = new Intent(getApplicationContext(), LockscreenService.class);
		intent.putExtra("keep_alive_param", true);
		startService(intent);
		
		// A kill extra of 1 finishes right after setup. The rest of onCreate still runs, and
		// onDestroy undoes it.
		if (getIntent() != null 
				&& getIntent().hasExtra("kill") 
				&& getIntent().getExtras().getInt("kill") == 1) {
			finish();
		}
		
		// kill self if a call is going on
		try {
			callStateListener = new CallStateListener();
			TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		    telManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}  catch (Exception ex) {
			// A failure to reach the telephony service or to register the listener is only logged,
			// and the activity keeps running.
			Log.e(getClass().getSimpleName(), ex.getLocalizedMessage());
		}
	
	}

	@Override
	protected void onDestroy() {		

		// Teardown order: report hidden, cancel the data-monitor alarm, unregister from the system
		// and local broadcast managers, unbind, recycle the bitmap and detach view callbacks, stop
		// call listening, then post a GC request and release the wake lock.
		super.onDestroy();
		
		sendServiceMessage(false);
		
		visible = false;
		
		DataMonitorService.cancelPendingAlarm();
		
		unregisterReceiver(screenReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(screenReceiver);
		
		// A bind made but not yet connected is released too; unbinding one never made throws.
		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Log.e(getClass().getSimpleName(), "Service was not bound!");
		}
		serviceBound = false;
		
		recycleBackgroundBitmap();
		
		ImageView backgroundImage = findViewById(R.id.background_image_view);
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
		}
		
		View mainView = findViewById(R.id.main_background);
		recycleView(mainView);
		
		if (callStateListener != null) {
			TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		    telManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		    callStateListener = null;
		}
		
		// Posted to the main looper, so the collection request runs after onDestroy has returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				System.gc();
				Runtime.getRuntime().gc();
			}    		
		});
		
		releaseWakeLock();
		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		boolean result = false;
		int keyCode = event.getKeyCode();
		
		if (am.isMusicActive() && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			LocalBroadcastManager lbm = 
					LocalBroadcastManager.getInstance(getApplicationContext());
			lbm.sendBroadcast(new Intent("sdk.adenda.lockscreen.VOLUME_DOWN"));
			result = false;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			result = true;
		} else if (am.isMusicActive() && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			LocalBroadcastManager lbm = 
					LocalBroadcastManager.getInstance(getApplicationContext());
			lbm.sendBroadcast(new Intent("sdk.adenda.lockscreen.VOLUME_UP"));
			result = false;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_CAMERA) {
			result = true;
		} else {
			result = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keyCode == KeyEvent.KEYCODE_POWER
					|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_CAMERA;
		}
		
		return result;
		
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		boolean result = false;
		
		if (am.isMusicActive() && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			LocalBroadcastManager lbm = 
					LocalBroadcastManager.getInstance(getApplicationContext());
			lbm.sendBroadcast(new Intent("sdk.adenda.lockscreen.VOLUME_DOWN"));
			result = false;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			result = true;
		} else if (am.isMusicActive() && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			LocalBroadcastManager lbm = 
					LocalBroadcastManager.getInstance(getApplicationContext());
			lbm.sendBroadcast(new Intent("sdk.adenda.lockscreen.VOLUME_UP"));
			result = false;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_CAMERA) {
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			result = true;
		} else {
			result = false;
		}
		
		return result;
		
	}
	
	@Override
	public void	onLowMemory() {
		super.onLowMemory();
		// Under memory pressure the lock screen finishes itself rather than stay in memory.
		finish();
	}

	@Override
	protected void onPause() {
    	super.onPause();
		
		// While leaving is true, onPause does not report hidden here; onUserLeaveHint has already
		// reported it before setting leaving.
		if (!leaving) {
			sendServiceMessage(false);
			visible = false;
		}
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
			
		// Reports the screen shown again and re-attaches this activity as the unlock widget's
		// callback.
		sendServiceMessage(true);
		visible = true;
		
		bindUnlockWidget();

	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		// A stop after the activity was reported hidden, with no unlock path having run, cancels
		// the load and dismisses. Once cancelLoad has set finishing, a second dismissal is not
		// started here.
		if (!visible && !finishing) {			
			cancelLoad();
			dismissActivity();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Touches go first to the custom root layout, when one exists.
		if (contentView != null) {
			contentView.onTouchEvent(event);
		}

		// layout mode 3 is the gesture layout
		if (layoutMode == 3 && event != null && event.getAction() == MotionEvent.ACTION_UP) {
			// The widget sees only the finger-up event, while the detector below gets every event
			// in gesture mode.
			gestureWidget.onTouch(event);
		}
		
		if (layoutMode == 3) {
			gestureDetector.onTouchEvent(event);	
		}

		
		return super.onTouchEvent(event);
	}

	@Override
	protected void onUserLeaveHint() {
		// Pressing Home or switching away marks the activity hidden and leaving, so a following
		// onStop dismisses it.
		super.onUserLeaveHint();
		
		sendServiceMessage(false);
		visible = false;
		leaving = true;
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Immersive flags are applied again each time the window regains focus.
		if (hasFocus) {
			applyImmersiveMode();
		}
		
	}

	private ContentLoadTask getContentLoadTask() {
		
		// Read under the read lock of stateLock; setContentLoadTask takes the write lock.
		Lock lock = stateLock.readLock();
		lock.lock();
		try {
			return contentLoadTask;
		} finally {
			lock.unlock();
		}
		
	}
	
	private void setContentLoadTask(ContentLoadTask task) {
		
		Lock lock = stateLock.writeLock();
		lock.lock();
		try {
			contentLoadTask = task;
		} finally {
			lock.unlock();
		}
		
	}
	
	private void cancelLoad() {
	
		// finishing is set before cancelling, so a task that completes anyway skips its refresh in
		// onLoadResult. startIntent, onUnlock, onDismiss and onStop call this method.
		finishing = true;
		ContentLoadTask task = getContentLoadTask();
		if (task != null) {
			task.cancel(true);
		}
	
	}
	
	/**
	 * Types 0 and 1 are image and text, 3 a web page, 4 video, and 5 a fragment class named by
	 * custom_txt_param. Portrait is locked first and unlocked only for video with an image param,
	 * or for dismissible PageHost content.
	 */
	@SuppressLint("NewApi")
	private void showCustomContent(int contentType) {
		
		// Nothing is shown without custom params or once cancelLoad has run.
		if (customContentParams == null || finishing) {
			return;
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The nested extra bundle goes to types 0, 1 and 5 as fragment arguments. Types 3 and 4
		// read their URL from the outer bundle.
		Bundle ccParams = customContentParams.getBundle("custom_content_extra_param");
		if (contentType == 0 || contentType == 1) {
			
			ImageTextFragment imageTextFrag = ImageTextFragment.newInstance(ccParams);
			getSupportFragmentManager().beginTransaction().add(
					R.id.custom_content_holder, imageTextFrag).commit();

			
		} else if (contentType == 3) {
			
			String urlString = customContentParams.getString("custom_content_url");
			WebPageFragment webFrag = WebPageFragment.newInstanceWithUrl(urlString);
			
			getSupportFragmentManager().beginTransaction().add(
					R.id.custom_content_holder, webFrag).commit();
			
		} else if (contentType == 4) {
			
			String videoUrl = customContentParams.getString("custom_content_url");
			// A non-zero int under this key marks the video as having an image param, which also
			// lifts the portrait lock.
			boolean hasImgParam = customContentParams.getInt("custom_img_parma", 0) != 0;
			
			VideoFragment videoFrag = VideoFragment.create(videoUrl, hasImgParam);
			getSupportFragmentManager().beginTransaction().replace(
					R.id.custom_content_holder, videoFrag, "custom_fragment_tag").commit();
			
			if (hasImgParam) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		
		} else if (contentType == 5) {
			
			String contentClass = customContentParams.getString("custom_txt_param");
			Object customFragment;
			
			try {
				// Type 5 instantiates the named class with its no-argument constructor. A platform
				// Fragment goes through the platform manager on Honeycomb and later, otherwise a
				// support Fragment goes through the support manager. An object of neither type is
				// not added but is still checked for PageHost below.
				customFragment = Class.forName(contentClass).newInstance();
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB 
						&& Fragment.class.isInstance(customFragment)) {
					
					((Fragment)customFragment).setArguments(ccParams);
					
					
					// This commit allows state loss, so adding the fragment does not throw after
					// the activity state has been saved.
					this.getFragmentManager().beginTransaction().
						replace(R.id.custom_content_holder, 
								(Fragment)customFragment, 
								"custom_fragment_tag")
								.commitAllowingStateLoss();
					
				} else if (android.support.v4.app.Fragment.class.isInstance(customFragment)) {
					
					((android.support.v4.app.Fragment)customFragment).setArguments(ccParams);
					getSupportFragmentManager().beginTransaction().replace(R.id.custom_content_holder, (android.support.v4.app.Fragment)customFragment, "custom_fragment_tag").commit();
					
				}
				
				if (PageHost.class.isInstance(customFragment)) {
					
					if (((PageHost)customFragment).isDismissible()) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
					
					// Full-screen content removes the built-in date/time fragment with its holder
					// view, and the custom layout's date-time frame, so the content can take that
					// space.
					if (((PageHost)customFragment).isFullScreen()) {
						
						// remove time and date
						View dateTimeView = findViewById(R.id.date_time_fragment_holder);
						
						if (dateTimeView != null) {
							
							android.support.v4.app.Fragment fragmentToRemove = getSupportFragmentManager().findFragmentById(R.id.date_time_fragment_holder);
							
							if (fragmentToRemove != null) {
								getSupportFragmentManager().beginTransaction().remove(fragmentToRemove).commit();
							}
							
							((ViewManager)dateTimeView.getParent()).removeView(dateTimeView);
							
						}
						
						View customDateTimeFrame = findCustomDateTimeFrame();
						if (customDateTimeFrame != null && customDateTimeFrame.getParent() != null) {
							((ViewManager)customDateTimeFrame.getParent()).removeView(customDateTimeFrame);
						}
						
					}

					
					Pair<Integer, Integer> preferredSize = ((PageHost)customFragment).getPreferredSize();
					
					if (preferredSize != null) {
						// The preferred size is applied by LockScreenHelper only when the content
						// returns a size.
						LockScreenHelper.applyPreferredSize(LockScreenAppActivity.this, preferredSize.first.intValue(), preferredSize.second.intValue());
					}

				} 
				
			} catch (ClassNotFoundException e) {
				// Class lookup and instantiation failures are logged, and the holder is left
				// without custom content.
				e.printStackTrace();
				Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ? 
						e.getLocalizedMessage() : "Type Fragment: Class Not Found Exception!");
			} catch (InstantiationException e) {
				
				e.printStackTrace();
				Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ? 
						e.getLocalizedMessage() : "Type Fragment: Instantiation Exception!");

			} catch (IllegalAccessException e) {

				e.printStackTrace();
				Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ? 
						e.getLocalizedMessage() : "Type Fragment: Illegal Access Exception!");

			}		
	
		}
		
	}

	private void showBackgroundImage(boolean value) {
		
		// When value is false, the image is hidden and the main background cleared. When true, any
		// custom fragment is removed and the bitmap is shown only if the weak reference still
		// holds it.
		ImageView backgroundImage = findViewById(R.id.background_image_view);
		if (backgroundImage == null) {
			return;
		}
		
		if (!value) {
			backgroundImage.setVisibility(View.GONE);
			setMainBackgroundColor(Color.TRANSPARENT);
		} else {
			
			removeCustomFragment();
			
			if (backgroundBitmap != null && backgroundBitmap.get() != null) {
				backgroundImage.setVisibility(View.VISIBLE);
				
				ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
				
				// Fit-center is used when the widget asks to keep the aspect ratio, or when the
				// bitmap is not taller than wide; otherwise portrait bitmaps are stretched.
				// Example: a 1080x1920 bitmap without the aspect flag gets FIT_XY, and a 1920x1080
				// bitmap gets FIT_CENTER.
				AdendaUnlockWidget unlockWidget = findUnlockWidget();
				if (unlockWidget != null && unlockWidget.getMaintainAspectRatio()) {
					scaleType = ImageView.ScaleType.FIT_CENTER;
				} else if (backgroundBitmap.get().getHeight() > backgroundBitmap.get().getWidth()) {
					scaleType = ImageView.ScaleType.FIT_XY;
				}
				
				backgroundImage.setScaleType(scaleType);
				
				// An ad is treated as third-party only when its campaign type is set.
				boolean isTpa = adParams != null && adParams.getCampaignType() != null ? adParams.isTpa() : false;
				
				RelativeLayout.LayoutParams params = 
						(RelativeLayout.LayoutParams)backgroundImage.getLayoutParams();
				
				// For third-party ads the ad's format value colours the main background and the
				// custom date-time frame, unless the widget disables autofill. The image is also
				// placed below the date/time holder. Otherwise an anchor of 0 clears that rule and
				// the custom layout is reset.
				if (isTpa) {		
					
					boolean disableAutoFill = unlockWidget != null && unlockWidget.getDisableBackgroundAutofill();
					int color = disableAutoFill ? Color.TRANSPARENT : adParams.getFormat();
					
					setMainBackgroundColor(color);
					
					params.addRule(RelativeLayout.BELOW, R.id.date_time_fragment_holder);
					setContentBackgroundColor(color);
					
				} else {
					setMainBackgroundColor(Color.TRANSPARENT);
					
					params.addRule(RelativeLayout.BELOW, 0);
					resetBackgroundLayout();
				}

				backgroundImage.setImageBitmap(backgroundBitmap.get());
				
			}
			
		}
		
	}

	private void setMainBackgroundColor(int color) {
		
		View view = findViewById(R.id.main_background);
		if (view != null) {
			view.setBackgroundColor(color);
		}
		
	}

	private void setContentBackgroundColor(int color) {
		
		// Applies only to a custom layout that has both the content container and the custom
		// date-time frame. It moves the container below the frame and drops its top alignment,
		// since a rule value of 0 removes the rule, then paints the frame. resetBackgroundLayout
		// undoes it.
		View contentContainer = findContentContainer();
		View customDateTime = findCustomDateTimeFrame();
		
		if (contentContainer == null || customDateTime == null) {
			return;
		}
		
		RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams)contentContainer.getLayoutParams();
		
		params.addRule(RelativeLayout.BELOW, customDateTime.getId());
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		
		customDateTime.setBackgroundColor(color);		
		
	}

	@SuppressLint("NewApi")
	private int getLayoutMode() {
		
		// Preference 1, and every preference below Honeycomb, give mode 1. Preference 0 gives 3
		// from Lollipop on and 2 below it. Other values are returned unchanged. Example:
		// preference 0 on API level 21 gives 3, and -1 stays -1.
		int mode = LockScreenHelper.getLayoutPreference(this);
		
		// a preference of 0 picks the layout that suits the platform version
		if (mode != 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mode == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mode = 3;
			} else if (mode == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				mode = 2;
			}
		} else {
			mode = 1;
		}
		
		return mode;
		
	}

	private void setupLayout() {
		
		// When a custom layout supplies a content container, the standard layout is inflated into
		// it and its context button hidden. Otherwise the standard layout becomes the content
		// view.
		LayoutInflater inflater = LayoutInflater.from(this);
		
		View customView = inflateCustomContent();
		ViewGroup container = null;
		if (customView != null) {
			
			if (ViewGroup.class.isInstance(customView)) {
				
				container = (ViewGroup)customView;
				
			}
			
		}
		
		// Mode 3 uses the gesture layout, 1 the basic layout and -1 the layout without a widget.
		// Mode 2 and any other value use the glowpad layout.
		int layoutId = R.layout.adenda_main_glowpad;
		switch (layoutMode) {
			case 3:
				layoutId = R.layout.adenda_main_gesture;
				break;
			case 1:
				layoutId = R.layout.adenda_main;
				break;
			case -1:
				layoutId = R.layout.adenda_main_none;
				break;
			default:
				break;
		}
		
		if (container != null) {
			
			container.addView(inflater.inflate(layoutId, container, false));
			
			View contextBtn = container.findViewById(
					R.id.adenda_lockscreen_context_btn);
			if (contextBtn != null) {
				contextBtn.setVisibility(View.GONE);
			}
				
		} else {
			setContentView(layoutId);
		}		

		progressBar = findViewById(
				R.id.content_progress);
		
		// The widget is bound here, and again in onResume.
		bindUnlockWidget();
		
	}

	private View inflateCustomContent() {
		
		// The custom layout becomes the content view and its container is returned only when the
		// layout declares an adenda_content_container id; otherwise null is returned.
		int layoutId = LockScreenHelper.getCustomLayoutId(this); 
		View result = null;
		
		if (layoutId > 0) {
			
			contentView = LayoutInflater.from(this).inflate(layoutId, null, false);
			
			if (contentView != null) {
				
				int containerId = contentView.getResources().getIdentifier("adenda_content_container", "id", getPackageName());
				
				if (containerId > 0) {
					
					setContentView(contentView);
					result = findViewById(containerId);
					
				}
				
			}
			
		}
		
		return result;
	}

	private void bindUnlockWidget() {
		
		AdendaUnlockWidget unlockWidget = findUnlockWidget();
		if (unlockWidget != null) {
			unlockWidget.setAdendaUnlockInterface(this);
		}
		
	}
	
	private AdendaUnlockWidget findUnlockWidget() {
	
		// Returns the custom root itself if it is an AdendaUnlockWidget. Otherwise returns the
		// view with the adenda_unlock_widget id if it has that type, and null in every other case.
		AdendaUnlockWidget result = null;
		
		if (contentView != null && AdendaUnlockWidget.class.isInstance(contentView)) {
			result = (AdendaUnlockWidget)contentView;
		} else {
	
			int resId = getResources().getIdentifier("adenda_unlock_widget", "id", getPackageName());
			
			if (resId <= 0) {			
				result = null;				
			} else {
				View view = findViewById(resId);
				if (view != null && AdendaUnlockWidget.class.isInstance(view)) {
					result = (AdendaUnlockWidget)view;
				} else {
					result = null;
				}
			}
		
		}
		
		return result;
		
	}
	
	private void addDateTimeHolder() {
		
		// Adds an empty FrameLayout with the date/time holder id to the main background when the
		// layout lacks one, because showDateTimeFragment and the third-party layout rules need
		// that id. Nothing is added when the background cannot hold children.
		View dateTimeHolder = findViewById(R.id.date_time_fragment_holder);
		if (dateTimeHolder != null) {
			return;
		}
		
		View backgroundView = findViewById(R.id.main_background);
		if (backgroundView == null) {
			return;
		}
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		if (!ViewManager.class.isInstance(backgroundView)) {
			return;
		} else {
			FrameLayout frameHolder = new FrameLayout(this);
			frameHolder.setId(R.id.date_time_fragment_holder);
			((ViewManager)backgroundView).addView(frameHolder, params);
		}
		
	}
	
	private void showDateTimeFragment() {
		
		// The built-in date/time fragment is skipped with a custom layout, and is added at most
		// once per holder.
		if (contentView != null) {
			return;
		}
		
		View fragmentHost = findViewById(R.id.date_time_fragment_holder);
		
		if (fragmentHost != null) {
			
			fragmentHost.setVisibility(View.VISIBLE);
			if (!finishing && getSupportFragmentManager().findFragmentById(R.id.date_time_fragment_holder) == null) {
				
				Float dateTimeTextSize = getDateTimeTextSize();
				
				getSupportFragmentManager().beginTransaction().add(
						R.id.date_time_fragment_holder, 
						DateTimeFragment.newInstance(null, dateTimeTextSize, null, true, LockScreenHelper.is12HourFormat(this))).commit();
			}
			
		}
		
	}
	
	private Float getDateTimeTextSize() {
		
		// A stored -1 means not computed yet, a stored 0 means a cached null, and a positive value
		// is a cached size.
		float storedSize = getSharedPreferences("adenda_lock_screen_prefs", MODE_PRIVATE).getFloat("adenda_date_time_text_size", -1.0f);
		if (storedSize == 0) {
			return null;
		} else if (storedSize > 0) {
			return Float.valueOf(storedSize);
		}
		
		Float textSize = null;
		View contentContainer = findViewById(R.id.custom_content_holder);
		Float height = getDisplayHeightDp();
		if (height != null && contentContainer != null) {
			
			// The size is a quarter of the display height in dp, minus the container's vertical
			// margins in dp and fixed 40 and 25 dp allowances, divided by 1.2667 and converted to
			// sp. Example: a 480 dp display gives 120, and with no margins 120 - 65 = 55, 55 /
			// 1.2667 ≈ 43.4 dp, which is 43.4 sp at font scale 1. Results above 60 or below 0 give
			// null.
			float dpSize = (float) (height.floatValue() * 0.25);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentContainer.getLayoutParams();
			float px = params.topMargin;
			px += params.bottomMargin;
			
			float dp = toDp(px);
			dp = dpSize - dp;
			dp = dp - 40;
			dp = dp - 25;
			
			float sizeSp = toSp(dp / 1.2667f);
			
			if (sizeSp > 60 || sizeSp < 0) {
				textSize = null;
			} else {
				textSize = sizeSp;
			}

		}
		
		// The result is cached, with null stored as 0, so the computation runs only until a value
		// is stored.
		getSharedPreferences("adenda_lock_screen_prefs", MODE_PRIVATE)
			.edit().putFloat("adenda_date_time_text_size", textSize != null ? textSize.floatValue() : 0.0f)
			.apply();
		
		return textSize;
	}

	private float toDp(float px) {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// Pixels divided by density give dp; for example, 40 px at density 2 is 20 dp.
		return px / metrics.density;
	}
	
	private Float getDisplayHeightDp() {
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		return metrics.heightPixels / metrics.density;
	}

	private float toSp(float dp) {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// dp times density gives pixels, and dividing by scaledDensity turns those into sp. The
		// two values match when the font scale is 1.
		return dp * metrics.density / metrics.scaledDensity;
	}

	private void hideUnlockWidget() {
		
		// Posted to the UI thread so the widget is touched there whichever thread calls this.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				AdendaUnlockWidget unlockWidget = findUnlockWidget();
				if (unlockWidget != null) {
					unlockWidget.onGrabEnd();
				}
			}
			
		});
		
	}
	
	private void showUnlockWidget() {
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				AdendaUnlockWidget unlockWidget = findUnlockWidget();
				if (unlockWidget != null) {
					unlockWidget.onReset();
				}
			}
			
		});
		
		
	}
	
	private void registerScreenReceivers() {
				
		screenReceiver = new ScreenEventReceiver();
		
	    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	    filter.addAction(Intent.ACTION_SCREEN_ON);
	    if (!LockScreenHelper.shouldIgnoreUserPresent(this)) {
	    	filter.addAction(Intent.ACTION_USER_PRESENT);
	    }
	    
    	// Screen broadcasts are only sent to receivers registered at runtime, so the receiver is
    	// registered here rather than in a manifest.
    	registerReceiver(screenReceiver, filter);
    	
    	LocalBroadcastManager
			.getInstance(this)
				.registerReceiver(screenReceiver, new IntentFilter("adenda_data_monitor_exceeded_action"));
    	
    	LocalBroadcastManager
			.getInstance(this)
				.registerReceiver(screenReceiver, new IntentFilter("data_monitor_clear_action"));
    	
	}
	
	private View findContentContainer() {
		
		// The container and the date-time frame are found by name and only inside a custom layout,
		// so a hosting layout may omit either; callers then skip their layout changes.
		View view = null;
		if (contentView != null) {
			int resId = contentView.getResources().getIdentifier("adenda_content_container", "id", getPackageName());
			if (resId > 0) {
				view = findViewById(resId);
			} 
		}
		
		return view;
	
	}
	
	private View findCustomDateTimeFrame() {
		
		View view = null;
		if (contentView != null) {
			
			int resId = contentView.getResources().getIdentifier("adenda_custom_date_time_frame", "id", getPackageName());
			if (resId > 0) {
				view = findViewById(resId);
			}
			
		}
		
		return view;

	}
	
	private void resetBackgroundLayout() {
		
		View contentContainer = findContentContainer();
		View customDateTime = findCustomDateTimeFrame();
				
		if (contentContainer == null || customDateTime == null) {
			return;
		}
		
		RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams)contentContainer.getLayoutParams();
		
		// Clears the below rule with anchor 0 and aligns the container to the top again, the
		// reverse of setContentBackgroundColor.
		params.addRule(RelativeLayout.BELOW, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		customDateTime.setBackgroundColor(Color.TRANSPARENT);
	}
	
	private void finishLoading() {
		
		// Ends a load: resets the unlock widget, flushes the current ad's impression URLs, hides
		// the progress bar and releases the wake lock. refreshContent calls it when no fragment
		// must load, and onFragmentReady calls it after a fragment has loaded.
		showUnlockWidget();
		
		ArrayList<String> pendingImpressions = AdRequest.decorateImpressionUrls(adParams);
		AppComponent.getInstance(this).flushPending(pendingImpressions);
		
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		
		releaseWakeLock();
		
	}

	private void resetState() {
		
		// Runs on create and after each ready fragment, so the failure count and failed set span
		// only one run of retries.
		failureCount = 0;
		shownAdIds = LockScreenHelper.getShownAds(this).keySet();
		failedAdIds = new HashSet<String>();
		
	}
	
	@SuppressWarnings("deprecation")
	private void acquireWakeLock() {
		
		// A new lock is made only when none is held, and it is not reference-counted, so repeated
		// acquires from onPreExecute and refreshContent are undone by one release.
		if (wakeLock == null || !wakeLock.isHeld()) {
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}
		
	}
	
	private void releaseWakeLock() {
		
		if (wakeLock != null) {
			wakeLock.release();
		}
	}
	
	private boolean loadCustomContent() {
		
		boolean result = false;
		
		// A network ad whose SDK network matches the value isAdendaSource tests starts a new
		// ContentLoadTask. A call-to-action ad adds an AdFragment and marks customContentActive.
		// Both return true, which stops refreshContent from loading the default image and
		// finishing at once.
		if (isAdendaSource()) {
			
			ContentLoadTask task = new ContentLoadTask(this);
			setContentLoadTask(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			result = true;
			
		} else if (hasCtaText() && adParams != null && !finishing) {
			
			customContentActive = true;
			
			AdFragment adFragment = AdFragment.create(this,
					adParams.getSdkInfo().getNetwork(),
					adParams.getSdkInfo().getCtaText(),
					adParams.getSdkInfo().getConfig(),
					adParams.getClickUrl(),
					adParams.getImpressionUrls());
			
			getSupportFragmentManager().beginTransaction().add(
					R.id.custom_content_holder,
					adFragment).commit();
			
			result = true;
			
		}
		
		return result;
	}

	
	private boolean showCustomFragment() {
		
		boolean result = false;
		
		// An HTML ad replaces whatever occupies the content holder. It is skipped in stopgap mode
		// because hasAdMedia is false there.
		if (hasAdMedia() && !finishing) {
			
			String clickUrl = adParams != null ? adParams.getClickUrl() : null;
			
			HtmlFragment mediaFragment = HtmlFragment.create(adParams.getAdHtml(), clickUrl);
			
			getSupportFragmentManager().beginTransaction().replace(
					R.id.custom_content_holder,
					mediaFragment).commit();
			
			result = true;
			
		}
		
		return result;
	}
	
	private void removeCustomFragment() {
		
		// Removal is skipped once finishing, which leaves the content on screen while the activity
		// closes.
		if (!finishing) {
			
			android.support.v4.app.Fragment adFragment = getSupportFragmentManager().findFragmentById(R.id.custom_content_holder);
			if (adFragment != null) {
				getSupportFragmentManager().beginTransaction().remove(adFragment).commit();
			}
			
		}
		
	}
	
	private void recycleView(View view) {
		
		// Depth first: drawable callbacks are detached from each child before its parent group is
		// emptied.
		if (view == null) {
			return;
		}
		
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		
		if (ViewGroup.class.isInstance(view)) {
			
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				
				recycleView(((ViewGroup)view).getChildAt(i));
				
			}
			
			((ViewGroup)view).removeAllViews();
			
		}
		
	}
	
	private void recycleBackgroundBitmap() {
		
		// The bitmap is recycled only while the weak reference still holds it. heldBitmap is
		// dropped in every case.
		if (backgroundBitmap != null && backgroundBitmap.get() != null) {
			backgroundBitmap.get().recycle();
			backgroundBitmap.clear();
			backgroundBitmap = null;
		}
		heldBitmap = null;
		
	}
	
	/**
	 * A null bitmap keeps the current one. The previous bitmap is recycled before the new one is
	 * stored, and it is also held strongly until recycled.
	 */
	private void setBackgroundBitmap(Bitmap bitmap) {

		
		if (bitmap == null) {
			return;
		}
		
		if (backgroundBitmap != null && backgroundBitmap.get() != null) {
			backgroundBitmap.get().recycle();
		}
		
		if (backgroundBitmap != null) {
			backgroundBitmap.clear();
		}
		
		backgroundBitmap = new WeakReference<Bitmap>(bitmap);
		heldBitmap = bitmap;
		
	}
	
	private void loadDefaultImage() {
		
		try {
			
			// In stopgap mode, a random asset bitmap is shown and the click tracker is tagged with
			// the campaign type. Otherwise the ad's fallback image file is shown, defaulting to
			// latest_ad.jpg, and a tracker tagged ASSETS is built only for that default file.
			if (stopgapMode) {
				setBackgroundBitmap(new AdUtils(this).loadRandomAssetBitmap());
				if (LockScreenHelper.isClickTrackingEnabled(getApplicationContext())) {
					clickTracker = LockscreenAdManager.buildImpressionUrl(
							this, 
							"https://api.lockly.example/api/v2/custom_content_click", 
							adParams.getCampaignType());
				}
			} else {
				
				String fileName = null;
				boolean isBackupImage = false;
				
				if (adParams != null) {
					fileName = adParams.getFallbackImageUrl();
				}
				
				if (fileName == null) {
					fileName = "latest_ad.jpg";
				}
				
				isBackupImage = fileName.contentEquals("latest_ad.jpg");
				
				setBackgroundBitmap(new AdUtils(this).loadStoredBitmap(fileName));
				if (isBackupImage && LockScreenHelper.isClickTrackingEnabled(getApplicationContext())) {
					clickTracker = LockscreenAdManager.buildImpressionUrl(
							this, 
							"https://api.lockly.example/api/v2/custom_content_click", 
							"ASSETS");
				}
			}
			
		} catch (IOException e) {
			// Load failures are only logged, so the caller goes on to show whatever bitmap state
			// is left.
			Log.e(getClass().getSimpleName(),
					e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "IO Exception retreiving image!");
			e.printStackTrace();
		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(),
					ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "Exception retreiving image!");
			ex.printStackTrace();
		}
		
	}
	
	@Override
	public void startIntent(Intent intent) {
		
		// Opens a requested intent without counting a click and without waiting for a result.
		cancelLoad();
		launchAd(intent, false, false);
		
	}
	
	@Override
	public void onUnlock() {		
		
		cancelLoad();

		// With keyguard dismissing off, a helper activity is started in mode 0 with no follow
		// action before the lock screen dismisses itself. With it on, the activity only dismisses.
		if (!AdUtils.isDismissKeyguard(getApplicationContext())) {
		
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					
					Intent helperIntent = new Intent(LockScreenAppActivity.this, LockScreenHelperActivity.class);
					helperIntent.putExtra("follow_action_param", false);
					helperIntent.putExtra("helper_mode_param", 0);
					startActivity(helperIntent);
					
					return null;
				}
				
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		}
		
		dismissActivity();
		
	}

	@Override
	public void onDismiss() {
		
		// Handles the widget's dismiss gesture. The launch counts as a click and waits for a
		// result when the custom content reports isOpaque; with no intent at all it falls back to
		// a plain unlock.
		hideUnlockWidget();
		
		cancelLoad();
		
		Intent clickThruIntent = getAdIntent();
		
		if (clickThruIntent != null) {
			launchAd(clickThruIntent, true, isCustomContentDismissable());
		} else {
			onUnlock();
		}

	}
	
	private boolean isCustomContentDismissable() {
		
		// True only when the custom content is a PageHost whose isOpaque returns true.
		boolean result = false;
		PageHost content = getCustomContentFragment();
		if (content != null) {
			result = content.isOpaque();
		}
		return result;
		
	}
	
    private Intent getCustomContentIntent() {
    	
    	Intent intent = null;
    	PageHost contentHost = getCustomContentFragment();
    	
    	if (contentHost != null) {
    		intent = contentHost.createIntent();
    	}

    	if (intent != null) {
    		// The new-task flag is added because the intent is later started from outside this
    		// activity's task.
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	}
    	
    	return intent;
    }

	@SuppressLint("NewApi")
	private PageHost getCustomContentFragment() {
		
		Object fragment = null;
		
		// The platform fragment manager is checked first on Honeycomb and later, then the support
		// manager; either fragment counts only when it implements PageHost.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fragment = getFragmentManager().findFragmentById(R.id.custom_content_holder);
		}
		
		if (fragment == null) {
			fragment = getSupportFragmentManager().findFragmentById(R.id.custom_content_holder);
		}
		
		PageHost result = null;
		if (fragment != null && PageHost.class.isInstance(fragment)) {
			result = (PageHost)fragment;
		}
		
		return result;
    	
    }

	private void dismissActivity() {
		
		// The pending count is read from the database off the main thread. finish and the fade-out
		// run afterwards on the main thread, so the activity closes only after the service has the
		// new count.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				AdDatabase database = AdDatabase.getInstance(getApplicationContext());
				if (database != null) {
					int pendingCount = database.getPendingCount();
					LockscreenService.updatePendingCount(getApplicationContext(), pendingCount);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				finish();
				overridePendingTransition(0, R.anim.fadeout);
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}

    @SuppressLint("NewApi")
	private void applyImmersiveMode() {
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		if (getWindow() == null || getWindow().getDecorView() == null) {
    			return;
    		}
        	
        	TypedValue typedValue = new TypedValue();
        	
        	// The theme attribute may be a boolean or the string true; any other type, or a
        	// missing attribute, leaves immersive mode off.
        	boolean resolved = getTheme().resolveAttribute(R.attr.immersive_sticky_fullscreen, typedValue, true);
        	boolean useImmersiveSticky = false;
        	
        	if (resolved && typedValue.type == TypedValue.TYPE_INT_BOOLEAN) {
        		useImmersiveSticky = typedValue.data > 0;
        	} else if (resolved && typedValue.type == TypedValue.TYPE_STRING) {
        		useImmersiveSticky = "true".contentEquals(typedValue.string);
        	}
        	
        	if (useImmersiveSticky) {
        		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN 
        																| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        																| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        	}
    	}
    	
	}
	
	private void updateAdFooter() {

		// The footer shows the ad title, and is hidden when there is no title or text view, or
		// when a call-to-action ad is shown.
		View footer = findViewById(R.id.ad_footer);
		if (footer == null) {
			return;
		}
		
		TextView tv = findViewById(R.id.ad_text);
		if (adParams == null || adParams.getTitle() == null
				|| tv == null || hasCtaText()) {
			footer.setVisibility(View.GONE);
		} else {
			footer.setVisibility(View.VISIBLE);
			tv.setText(adParams.getTitle());
			
		}
		
	}
	
	private boolean hasAdMedia() {
		
		// HTML media counts only outside stopgap mode and when the HTML is non-empty.
		return !stopgapMode && adParams != null && adParams.getAdHtml() != null
				&& !adParams.getAdHtml().isEmpty();
		
	}
	
	private boolean isAdendaSource() {
		
		return adParams != null && adParams.getSdkInfo() != null
				&& adParams.getSdkInfo().getNetwork() != null
				&& adParams.getSdkInfo().getNetwork().contentEquals("adenda");
		
	}
	
	private boolean hasCtaText() {
		
		// A call-to-action ad needs non-empty CTA text and is not recognised in stopgap mode.
		return !stopgapMode && adParams != null && adParams.getSdkInfo() != null
				&& adParams.getSdkInfo().getCtaText() != null
				&& !adParams.getSdkInfo().getCtaText().isEmpty();
		
	}

	private void loadStopgapAd(String failureMessage) {

		// The failure message is passed to createAdParams, which builds the stopgap parameters
		// that refreshContent then shows.
		stopgapMode = true;
		adParams = AdendaReceiver.createAdParams(getApplicationContext(), failureMessage);
		refreshContent();
	
	}
	
	protected void refreshContent() {
		
		// Clears the old background, then chooses the content. With custom params,
		// showCustomContent runs, and loading ends at once only for types 5 and 7. Otherwise a
		// forced load or an HTML fragment waits for a fragment callback, and with neither the
		// default image is loaded and loading ends here. Example: type 3 shows a web page and
		// leaves finishLoading to onFragmentReady.
		acquireWakeLock();
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		ImageView backgroundImage = findViewById(R.id.background_image_view);
		if (backgroundImage != null) {
			backgroundImage.setImageBitmap(null);
			backgroundImage.setVisibility(View.GONE);
			setMainBackgroundColor(Color.TRANSPARENT);
			recycleBackgroundBitmap();
		}
		
		boolean finishNow = true;
		
		if (customContentParams != null) {
			
			// A missing type gives -1, which shows nothing and still waits, because finishNow
			// becomes false.
			int contentType = customContentParams.getInt("custom_content_type", -1);
			
			if (contentType != -1) {
				
				showCustomContent(contentType);
				if (LockScreenHelper.isClickTrackingEnabled(getApplicationContext())) {
					clickTracker = LockscreenAdManager.buildImpressionUrl(this, 
							"https://api.lockly.example/api/v2/custom_content_click", 
							customContentParams.getString("custom_content_identifier"));
				}
				
			}
			
			if (contentType == 5 
					|| contentType == 7) {
				finishNow = true;
			} else {
				finishNow = false;
			}
	
		} else {
			
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			
			boolean forcedCustomContent = loadCustomContent();
			boolean showingFragment = false;
			
			if (!forcedCustomContent) {			
				showingFragment = showCustomFragment();
			}
			
			if (!forcedCustomContent && !showingFragment) {
				finishNow = true;
			} else {
				finishNow = false;
			}
			
			if (finishNow) {
				
				loadDefaultImage();
				
			}
			
			// The background image is shown unless the HTML fragment is on screen;
			// addDateTimeHolder then gives the date/time fragment a place to live.
			showBackgroundImage(!showingFragment);
			
			addDateTimeHolder();	
		}
		
		
		updateAdFooter();
		showDateTimeFragment();
		
		// The CTA is enabled after each refresh, whatever content was chosen.
		setCtaStatus(AdendaUnlockWidget.CTA_STATUS.ENABLED);
		
		if (finishNow) {
			finishLoading();
		}
		
	}
	
	private Intent getAdIntent() {
		
		// The custom content's own intent comes first, then the ad's click URL, then an intent
		// resolved from this app's package name.
		Intent clickThruIntent = getCustomContentIntent();
		
		if (clickThruIntent == null && adParams != null 
				&& adParams.getClickUrl() != null
				&& !adParams.getClickUrl().isEmpty()) {
			clickThruIntent = AdUtils.resolveIntent(this, adParams.getClickUrl());
		} else if (clickThruIntent == null) {
			clickThruIntent = AdUtils.resolveIntent(this, getPackageName());
		}
		
		return clickThruIntent;
		
	}
	
	private void launchAd(Intent adIntent, boolean isClick, final boolean forResult) {

		// A click sends the current click tracker before launching.
		if (isClick) {
			AppComponent
				.getInstance(LockScreenAppActivity.this)
				.sendClick(clickTracker, 1);
		}
		
		// With keyguard dismissing on, the activity dismisses and hands the intent to the helper.
		// Otherwise the helper is started in mode 0 with the intent to follow. For a result it
		// uses request code 415, and the activity stays until onActivityResult dismisses it.
		if (AdUtils.isDismissKeyguard(getApplicationContext())) {
			
			dismissActivity();
			LockScreenHelperActivity.launchActionThenCallback(this, adIntent, null);			
			
		} else {
			
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					
					Intent helperIntent = new Intent(LockScreenAppActivity.this, LockScreenHelperActivity.class);
					helperIntent.putExtra("follow_action_param", true);
					helperIntent.putExtra("action_uri_param", 
							adIntent);
					helperIntent.putExtra("helper_mode_param", 0);
					if (!forResult) {
						startActivity(helperIntent);
					} else {
						startActivityForResult(helperIntent, 415);
					}
					return null;
				}
				
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			if (!forResult) {
				dismissActivity();
			}
			
		}
		
	}
	
	public void setCtaStatus(AdendaUnlockWidget.CTA_STATUS status) {
		
		AdendaUnlockWidget unlockWidget = findUnlockWidget();
		if (unlockWidget != null) {
			unlockWidget.onCtaStatusChanged(status);
		}
		
	}

	@Override
	public void onAppSelected(String packageName, String label,
			boolean isShortcut) {
		
		// The package name, label and shortcut flag become the report's title, message and
		// include-data flag, and the result is shown as a toast.
		new ReportTask(packageName, label, isShortcut, true) {
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	@Override
	public void onFragmentCreated(BaseFragment fragment) {
		
		if (fragment == null || !BaseFragment.class.isInstance(fragment)) {
			return;
		}
		
		// The main background takes the colour the new fragment reports.
		setMainBackgroundColor(fragment.getBackgroundColor());
		
	}

	@Override
	public void onFragmentError(BaseFragment fragment, String message) {
		
		// Every error is counted, even one with a null fragment. For an AdFragment, its label
		// leaves the shown set so the ad may be requested again, and customContentActive is
		// cleared. The current ad's footer joins the failed set.
		failureCount++;
		
		if (fragment == null) {
			return;
		}

		String label = null;
		if (AdFragment.class.isInstance(fragment)) {
			
			label = ((AdFragment)fragment).getLabel();
			customContentActive = false;
		
		}
		
		if (label != null) {
			shownAdIds.remove(label); // if present
		}
		
		if (adParams != null && adParams.getFooter() != null) {
			failedAdIds.add(adParams.getFooter());
		}
		
		// Example: the first and second errors start a retry with the collected sets; the third
		// makes failureCount 3, which exceeds 2, and loads stopgap content with an EXT_ERROR
		// message naming the label when there is one.
		if (failureCount > 2) {
			
			loadStopgapAd("EXT_ERROR " + (label != null ? " ("+label+"): " : ": ") + message);
			
		} else {
		
			ContentLoadTask task = new ContentLoadTask(LockScreenAppActivity.this, shownAdIds, failedAdIds);
			setContentLoadTask(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
		}
		
	}

	@Override
	public void onFragmentReady(BaseFragment fragment) {
		
		// Ends loading first, then lifts the portrait lock for dismissible content. Unless
		// finishing, it resumes the lock screen through AdendaReceiver. An AdFragment is no longer
		// marked as loading, and the retry state is reset.
		finishLoading();
		
		boolean dismissible = PageHost.class.isInstance(fragment) && ((PageHost)fragment).isDismissible();
		
		if (dismissible) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		if (!finishing) {
			AdendaReceiver.resumeLockscreen(this);
		}
		
		if (AdFragment.class.isInstance(fragment)) {
			
			customContentActive = false;
			
		}
		
		resetState();
		
	}
	
}
