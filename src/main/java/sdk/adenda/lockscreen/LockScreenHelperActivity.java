/*
 * Reads launch extras and then, by mode, either dismisses the keyguard and finishes after the
 * unlock or after launching a follow-up activity, finishes after a short pause, or finishes at
 * once. Background tasks poll the keyguard and screen state and return to the main thread to call
 * finish. The static launcher also works with any context and a finish callback.
 */
package sdk.adenda.lockscreen;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public class LockScreenHelperActivity extends Activity {

    /**
     * Called on the main thread once launchActionThenCallback has started the intent or decided
     * not to.
     */
    public interface OnFinishCallback {
        void onFinish();
    }

    Intent actionIntent;
    boolean followAction;
    int helperMode;

    /**
     * Posting to the content view defers the work to the main thread queue until after onCreate
     * returns. The result is set on this activity and on any parent, using the launching intent.
     * Then either the follow-up intent is launched and the activity finishes without animation in
     * the callback, or it waits for the unlock and finishes.
     */
    private void finishWithResult() {
        final View view = findViewById(android.R.id.content);
        if (view != null) {
            view.post(new Runnable() {
                public void run() {
                    if (getParent() != null) {
                        getParent().setResult(RESULT_OK, getIntent());
                    }
                    setResult(RESULT_OK, getIntent());
                    if (followAction && actionIntent != null) {
                        LockScreenHelperActivity.launchActionThenCallback(
                                getApplicationContext(), actionIntent, new OnFinishCallback() {
                                    public void onFinish() {
                                        finish();
                                        overridePendingTransition(0,0);
                                    }
                                }
                        );
                    }
                    else {
                        waitForUnlockAndFinish();
                    }
                }
            });
        }
    }

    /**
     * Sleeps off the main thread and finishes from onPostExecute; an interrupt shortens the pause
     * but does not cancel the finish.
     */
    private void finishAfterDelay(final int delay) {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                sleepQuietly(delay);
                return null;
            }

            protected void onPostExecute(Void result) {
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Polls every 10 ms until the keyguard stops restricting input, stopping early when the
     * receiver reports the screen off or the thread is interrupted. On the main thread the intent
     * is started only if it names a component or a non-empty action, and the callback runs either
     * way. A null intent does nothing, and the callback is not called.
     */
    protected static void launchActionThenCallback(final Context context, final Intent intent,
                                                   final OnFinishCallback callback) {
        if (intent != null) {
            new AsyncTask<Intent, Void, Void>() {
                protected Void doInBackground(Intent... intents) {
                    KeyguardManager keyguardManager =
                            (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    // keep waiting while the keyguard is up and the screen stays on
                    while (keyguardManager.inKeyguardRestrictedInputMode()) {
                        try {
                            Thread.sleep(10);
                            if (!AdendaReceiver.isScreenOn()) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            Log.e(LockScreenHelperActivity.class.getSimpleName(), e.getLocalizedMessage());
                            e.printStackTrace();
                            break;
                        }
                    }
                    return null;
                }

                protected void onPostExecute(Void unused) {
                    boolean actionExists = intent.getComponent() != null || (intent.getAction() != null &&
                            !intent.getAction().isEmpty());
                    if (intent != null && actionExists) {
                        context.startActivity(intent);
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                    else if (callback != null) {
                        callback.onFinish();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same wait as launchActionThenCallback but polling every 100 ms; finish still runs when the
     * wait ended because the screen went off, with the transition animation suppressed.
     */
    private void waitForUnlockAndFinish() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                KeyguardManager keyguardManager =
                        (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // keep waiting while the keyguard is up and the screen stays on
                while (keyguardManager.inKeyguardRestrictedInputMode()) {
                    try {
                        Thread.sleep(100);
                        if (!AdendaReceiver.isScreenOn()) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        Log.e(LockScreenHelperActivity.class.getSimpleName(), e.getLocalizedMessage());
                        e.printStackTrace();
                        break;
                    }
                }
                return null;
            }

            protected void onPostExecute(Void unused) {
                finish();
                overridePendingTransition(0,0);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Swallows the interrupt, so the caller carries on after a shorter pause.
     */
    private void sleepQuietly(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The class loader is set so the nested Intent extra can be unparcelled. Missing extras
        // leave helperMode at -1, which ends in the immediate finish below.
        if (getIntent() != null) {
            getIntent().setExtrasClassLoader(Intent.class.getClassLoader());
            actionIntent = getIntent().getParcelableExtra(
                    "action_uri_param");
            followAction = getIntent().getBooleanExtra(
                    "follow_action_param", false);
            helperMode = getIntent().getIntExtra("helper_mode_param", -1);
        }

        // A recreated activity in mode 0 (non-null saved state) skips the unlock flow and finishes
        // at once through the last branch.
        if (helperMode == 0
                && savedInstanceState == null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            finishWithResult();
        }
        else if (helperMode == 1) {
            finishAfterDelay(200);
        }
        else {
            finish();
        }
    }
}
