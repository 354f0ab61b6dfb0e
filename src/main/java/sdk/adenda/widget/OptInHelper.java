/*
 * Runs the lock-screen opt-in and opt-out flows. showOptInDialog shows a confirmation whose
 * confirm button goes to OptInDialogRequest.onDismissed. That method prunes other apps' opt-in
 * rows and, when some remain, shows an opt-out list before continuing. The flow then reaches
 * optInInBackground, which stores an OptIn row built from the OptInCallback and starts
 * LockscreenService. showOptOutDialog leads to optOut, which deletes this app's rows and custom
 * content and stops the service. All of these share the AdDatabase singleton; getOptInStatus also
 * uses a first-launch preference flag.
 */
package sdk.adenda.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import sdk.adenda.database.OptInDao;
import sdk.adenda.database2.CustomContentDao;
import sdk.adenda.lockscreen.LockScreenHelper;
import sdk.adenda.lockscreen.LockscreenService;
import sdk.adenda.lockscreen.R;
import sdk.adenda.modules.AdUtils;
import sdk.adenda.modules.MultiprocessPreferences;

import unnamed.AdDatabase;
import unnamed.OptIn;
import de.greenrobot.dao.query.LazyList;
import unnamed.AppComponent;
import de.greenrobot.dao.query.CloseableListIterator;
import unnamed.CustomContent;

public class OptInHelper {
    /**
     * Can be called from any thread: the dialog is built and shown through runOnUiThread. The OK
     * button has no listener, so it only closes the dialog.
     */
    protected static void showNotSupportedDialog(final Activity activity) {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Feature not supported in this version of Android");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "OK",
                        null
                );

                builder.show();
            }
        });
    }

    @SuppressLint("NewApi")
    protected static void showOptInDialog(final Activity activity, final OptInCallback callback) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (FragmentActivity.class.isInstance(activity)) {
                    OptInConfirmDialogFragment frag = OptInConfirmDialogFragment.newInstance();
                    frag.setListener(new OptInDialogRequest(activity, callback));
                    frag.show(((FragmentActivity) activity).getSupportFragmentManager(), "dialog");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Activity.class.isInstance(activity)) {
                    OptInConfirmFragment frag = OptInConfirmFragment.create();
                    frag.setListener(new OptInDialogRequest(activity, callback));
                    frag.show(activity.getFragmentManager(), "dialog");
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Activity.class.isInstance(activity)) {
                    OptInConfirmDialog dialog = new OptInConfirmDialog(activity);
                    dialog.setListener(new OptInDialogRequest(activity, callback));
                    dialog.show();
                } else {
                    Log.e(OptInHelper.class.getSimpleName(), "No Fragment-compatible Activity Found!");
                }
            }
        });
    }

    /**
     * Bridges the confirmation dialog to the opt-in work. Confirming triggers onDismissed, which
     * may first show the opt-out list; cancelling triggers onAction, which does nothing.
     */
    public static class OptInDialogRequest implements TagCallback {
        Activity activity;
        OptInCallback callback;

        public OptInDialogRequest(Activity act, OptInCallback callback) {
            this.activity = act;
            this.callback = callback;
        }

        /**
         * Returns null only when the database is unavailable. Otherwise it returns the rows of
         * other apps whose packages are still installed, and deletes the rest while iterating. For
         * example, rows for installed app A, uninstalled app B and this app yield [A], delete B
         * and leave this app's row alone.
         */
        private ArrayList<OptIn> loadOptedInEntries() {
            ArrayList<OptIn> entries = null;
            final AdDatabase ad = AdDatabase.getInstance(activity);
            if(ad == null) {
                return null;
            }
            String appId = AdUtils.getAppId(activity);
            entries = new ArrayList<>();
            CloseableListIterator<OptIn> results = ad.optInDao.queryBuilder()
                    .where(OptInDao.Properties.appIdProperty.notEq(appId))
                    .listIterator();

            // Keep entries of installed apps, drop the rest
            while(results.hasNext()) {
                OptIn e = results.next();
                if(AdUtils.isPackageInstalled(activity, e.getAppPackage())) {
                    entries.add(e);
                } else {
                    ad.optInDao.delete(e);
                }
            }
            // A failure to close the iterator is only logged, and the collected entries are still
            // returned.
            try {
                results.close();
            } catch (IOException e1) {
                Log.e(getClass().getSimpleName(), e1.getLocalizedMessage() != null ? e1.getLocalizedMessage() : "Could not close iterator!");
                e1.printStackTrace();
            }
            return entries;
        }

        @Override
        @SuppressLint("NewApi")
        public void onDismissed(String tag) {
            // A null or empty list skips the opt-out step entirely and opts in directly in the
            // final branch.
            final ArrayList<OptIn> entries = loadOptedInEntries();
            if (entries != null && !entries.isEmpty() && FragmentActivity.class.isInstance(activity)) {
                // In each of the three opt-out variants, only its onDismissed continues with the
                // opt-in; its onAction is empty, so that path ends without opting in.
                final OptOutSupportFragment frag = OptOutSupportFragment.newInstance(entries);
                frag.setListener(new TagCallback() {
                    @Override
                    public void onDismissed(String tag) {
                        optInOnUiThread(activity, callback);
                    }

                    @Override
                    public void onAction(String tag) {

                    }
                });
                frag.show(((FragmentActivity) activity).getSupportFragmentManager(), "opt_in_dialog");
            } else if (entries != null && !entries.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Activity.class.isInstance(activity)) {
                final OptOutDialogFragment frag = OptOutDialogFragment.newInstance(entries);
                frag.setListener(new TagCallback() {
                    @Override
                    public void onDismissed(String tag) {
                        optInOnUiThread(activity, callback);
                    }

                    @Override
                    public void onAction(String tag) {

                    }
                });
                frag.show(activity.getFragmentManager(), "opt_in_dialog");
            } else if (entries != null && !entries.isEmpty() && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Activity.class.isInstance(activity)) {
                OptOutActivity opt = new OptOutActivity(activity, entries);
                opt.setListener(new TagCallback() {
                    @Override
                    public void onDismissed(String tag) {
                        optInOnUiThread(activity, callback);
                    }

                    @Override
                    public void onAction(String tag) {

                    }
                });
                opt.show();
            } else {
                optInOnUiThread(activity, callback);
            }
        }

        /**
         * The base fragments dismiss themselves after calling this, so cancelling there just
         * closes the dialog.
         */
        @Override
        public void onAction(String tag) {

        }

    }

    /**
     * Only Yes starts the opt-out; No and cancelling leave everything as it is, and the callback
     * is then never called.
     */
    protected static void showOptOutDialog(final Activity activity, final OptInCallback callback) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Restore original lock screen?");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                optOutOnUiThread(activity, callback);
                            }

                        }
                );
                builder.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                builder.show();
            }
        });
    }

    /**
     * The AsyncTask is created and executed on the main thread, as AsyncTask requires, so this can
     * be called from any thread.
     */
    protected static void optOutOnUiThread(final Activity activity, final OptInCallback callback) {
        activity
                .runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Execute this in the background
                        optOutInBackground(activity, callback);
                    }
                });
    }

    /**
     * Same hop to the main thread as the opt-out path, so the AsyncTask in optInInBackground
     * starts from the UI thread.
     */
    protected static void optInOnUiThread(final Activity activity, final OptInCallback callback) {
        activity
                .runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Execute this in the background
                        optInInBackground(activity, callback);
                    }
                });
    }

    /**
     * onOptOutStarted runs on the UI thread before the work, optOut runs on a pool thread, and
     * onOptOutFinished runs on the UI thread afterwards. THREAD_POOL_EXECUTOR keeps the task from
     * waiting behind other AsyncTasks on the default serial executor.
     */
    protected static void optOutInBackground(final Context context, final OptInCallback callback) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                if (callback != null) {
                    callback.onOptOutStarted();
                }
            }

            @Override
            protected Void doInBackground(Void... arg0) {

                optOut(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (callback != null) {
                    callback.onOptOutFinished();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected static void optInInBackground(final Context context, final OptInCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                if (callback != null) {
                    callback.onOptInStarted();
                }
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                // The lock screen is enabled before saveOptIn runs, and this happens whatever the
                // save returns.
                LockScreenHelper.setEnabled(context, true);
                boolean saved = saveOptIn(context, callback);
                if (saved) {
                    // The lock screen service is started only after the row is stored.
                    context.startService(new Intent(context, LockscreenService.class));
                }
                return saved;
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                if (callback != null) {
                    callback.onOptInFinished();
                }
                // onOptInFinished is called even on failure. The error toast follows it, and only
                // when the string resource is not empty.
                if (!saved) {
                    String errorText = context.getResources().getString(R.string.adenda_error_opting_in_text);
                    if (errorText != null && !errorText.isEmpty()) {
                        Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * All hooks default to doing nothing or returning null. Because saveOptIn rejects a null
     * vendor id, a callback that does not override getVendorId always makes the opt-in fail with
     * the error toast.
     */
    public static class OptInCallback {
        protected void onOptOutStarted() {

        }

        protected void onOptOutFinished() {

        }

        protected void onOptInStarted() {

        }

        protected void onOptInFinished() {

        }

        protected String getVendorId() {
            return null;
        }

        protected String getCategory() {
            return null;
        }

        protected String getAudienceId() {
            return null;
        }

        /**
         * The default of -360 for both coordinates is passed unchanged to AdUtils by saveOptIn.
         */
        protected float getLatitude() {
            return -360;
        }

        protected float getLongitude() {
            return -360;
        }

    }

    /**
     * Returns -1 when there is no app id and -2 when the database is unavailable. Otherwise it
     * returns 1 if rows for this app exist and 0 if not. On the first launch, while the flag is
     * still unset and so defaults to true, existing rows for this app are deleted and 0 is
     * returned. For example, two leftover rows on the first call give 0 and are removed; a later
     * call with a saved row gives 1.
     */
    protected static int getOptInStatus(Context context) {
        // Check if item is already opted in
        String appId = AdUtils.getAppId(context);
        if (appId == null || appId.isEmpty()) {
            return -1;
        }
        final AdDatabase ad = AdDatabase.getInstance(context);
        if (ad == null) {
            return -2;
        }
        MultiprocessPreferences.PreferencesReader reader = MultiprocessPreferences.reader(context);
        boolean firstLaunched = reader.getBoolean("first_time_app_launched", true);
        final LazyList<OptIn> entries = ad.optInDao.queryBuilder()
                .where(OptInDao.Properties.appIdProperty.eq(appId))
                .listLazy();
        boolean result = entries.size() != 0;
        if (firstLaunched && result) {
            ad.optInDao.deleteInTx(entries);
            ad.refresh();
            ad.notifyChanged();
            result = false;
        }
        // The flag is cleared on the first call whether or not rows were found; apply() writes it
        // asynchronously.
        if (firstLaunched) {
            // Clear the first launch flag
            reader.edit().putBoolean("first_time_app_launched", false).apply();
        }
        entries.close();
        return result ? 1 : 0;
    }

    /**
     * Runs off the main thread from optOutInBackground but is public and can be called directly.
     * Without a database it only stops the service. Otherwise it deletes this app's OptIn rows and
     * this app's custom content whose gtc flag is true, and stops the service last.
     */
    public static void optOut(final Context context) {
        // Delete only items from this app
        final AdDatabase ad = AdDatabase.getInstance(context);
        if(ad == null) {
            context.stopService(new Intent(context, LockscreenService.class));
            return;
        }
        String appId = AdUtils.getAppId(context);
        // Delete database items belonging to this app
        LazyList<OptIn> entries = ad.optInDao.queryBuilder()
                .where(OptInDao.Properties.appIdProperty.eq(appId))
                .listLazy();
        // Each row is deleted by its key while the lazy list is walked; the list is closed after
        // the loop.
        for (OptIn e : entries) {
            ad.optInDao.deleteByKey(e.getId());
        }
        if (entries.isEmpty()) {
            Log.e(OptInHelper.class.getSimpleName(), "Opt in list empty! THIS SHOULD NEVER HAPPEN!");
        }
        entries.close();
        // The database is refreshed and notified only after all of this app's rows are gone.
        ad.refresh();
        ad.notifyChanged();

        // Remove custom items too
        final AppComponent component = AppComponent.getInstance(context);
        LazyList<CustomContent> results = component.customContentDao.queryBuilder()
                .where(CustomContentDao.Properties.appId.eq(appId), CustomContentDao.Properties.gtc.eq(true))
                .listLazy();
        if (!results.isEmpty()) {
            component.customContentDao.deleteInTx(results);
        }
        results.close();
        context.stopService(new Intent(context, LockscreenService.class));
    }

    /**
     * Returns false when the callback is null, the database is unavailable or the vendor id is
     * null or empty; in that case nothing is inserted. The callback's coordinates are written to
     * AdUtils before the row is inserted.
     */
    private static boolean saveOptIn(Context context, OptInCallback callback) {
        if (callback == null) {
            return false;
        }

        final AdDatabase ad = AdDatabase.getInstance(context);
        if (ad == null) {
            return false;
        }
        String appId = AdUtils.getAppId(context);
        String packageName = context.getPackageName();
        String appName = AdUtils.getAppName(context);
        String vendorId = "";
        String audienceId = "";
        String category = "";
        if (context != null) {
            vendorId = callback.getVendorId();
            if(vendorId == null || vendorId.isEmpty()) {
                return false;
            }
            category = callback.getCategory();
            audienceId = callback.getAudienceId();
            // Set user's geo location
            AdUtils.setUserLatitude(context, callback.getLatitude());
            AdUtils.setUserLongitude(context, callback.getLongitude());
        }
        OptIn entry = new OptIn();
        // Callback values are stored in fields as named: vendorId in userId, category in
        // userGender and audienceId in userDob.
        entry.setAppId(appId);
        entry.setAppPackage(packageName);
        entry.setAppName(appName);
        entry.setUserId(vendorId);
        entry.setUserGender(category);
        entry.setUserDob(audienceId);
        long id = ad.optInDao.insert(entry);
        // Searches all rows from the last position backwards for the inserted id and makes its
        // position the current index. If the id is not found, no index is set but true is still
        // returned.
        final LazyList<OptIn> entries = ad.optInDao.queryBuilder().listLazyUncached();
        // Select the newly inserted entry
        for (int i = entries.size() - 1; i >= 0; --i) {
            if (entries.get(i).getId().longValue() == id) {
                ad.setCurrentIndex(i);
                ad.refresh();
                break;
            }
        }
        entries.close();

        return true;
    }

    /**
     * Checks the phone and storage permissions and asks for the missing ones.
     *
     * @param activity
     * @return true if all permissions are granted
     */
    @SuppressLint("InlinedApi")
    public static boolean checkPermissions(final Activity activity) {
        // READ_EXTERNAL_STORAGE is checked only on API 16 and up; on earlier levels it counts as
        // granted.
        int readPhoneStateResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        boolean phoneGranted = readPhoneStateResult == PackageManager.PERMISSION_GRANTED;

        int writeExtResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean writeGranted = writeExtResult == PackageManager.PERMISSION_GRANTED;

        boolean readGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int readExtResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            readGranted = readExtResult == PackageManager.PERMISSION_GRANTED;
        }

        // Returns false whenever any permission is missing. The grant, if it comes, arrives later
        // through the activity's permission result with request code 98.
        if (!phoneGranted || !writeGranted || !readGranted) {

            String explanation = "";
            final ArrayList<String> notGranted = new ArrayList<>();
            if (!phoneGranted) {
                notGranted.add(Manifest.permission.READ_PHONE_STATE);
            }
            // Only permissions that are missing and for which Android asks for a rationale are
            // named in the explanation. For example, a denied write permission with a rationale
            // plus a denied read permission without one gives notGranted [WRITE, READ] and the
            // explanation "Write External Storage".
            if (!phoneGranted && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                explanation += "Read Phone State";
            }
            if (!writeGranted) {
                notGranted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            }
            if (!writeGranted && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (!explanation.isEmpty()) {
                    explanation += ", ";
                }
                explanation += "Write External Storage";
            }
            if (!readGranted) {
                notGranted.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            }
            if (!readGranted && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (!explanation.isEmpty()) {
                    explanation += ", ";
                }
                explanation += "Read External Storage";
            }

            // With a rationale, the request waits until the user taps Continue; Cancel requests
            // nothing.
            if (!explanation.isEmpty() && !notGranted.isEmpty()) {


                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("This feature requires the following persmissions to continue: " + explanation);
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "Continue",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(activity, notGranted.toArray(new String[notGranted.size()]), 98);
                            }

                        }
                );
                builder.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );

                builder.show();

            } else if (!notGranted.isEmpty()) {
                ActivityCompat.requestPermissions(activity, notGranted.toArray(new String[notGranted.size()]), 98);
            } else {
                showPermissionDialog(activity);
            }

            return false;
        }
        return true;
    }

    /**
     * OK opens this package's app details settings screen. FLAG_ACTIVITY_NEW_TASK lets the start
     * work from a context that is not an Activity, and if no activity handles the intent, the
     * exception is swallowed.
     */
    protected static void showPermissionDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("This feature requires phone and external storage permissions to run. Please enable them from the system settings");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Do nothing
                        }
                    }
                }
        );
        builder.show();
    }
}
