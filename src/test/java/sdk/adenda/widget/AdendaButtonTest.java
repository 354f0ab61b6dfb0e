/*
 * Tests the lock screen opt-in button on the offers screen, whose text switches between "Opt in"
 * and "Opt out" as its state changes. The button first requests the runtime permissions, then
 * shows a confirm dialog. Confirming stores an entry for this app and user in the app's own
 * database and starts LockscreenService. Opting out through an alert removes the entry and stops
 * the service. When other apps are opted in, a list dialog sends them an opt-out broadcast, and
 * the service answers the same broadcast by opting this app out. Opt-in work runs on background
 * threads, so the tests poll the button text.
 */
package sdk.adenda.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.norlenex.makemoney3.specialoffer_activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

import sdk.adenda.database.DatabaseContext;
import sdk.adenda.database.OptInDao;
import sdk.adenda.lockscreen.LockscreenService;
import sdk.adenda.lockscreen.R;
import unnamed.AdDatabase;
import unnamed.OptIn;

/** The lock screen opt-in button on the special offers screen. */
@RunWith(RobolectricTestRunner.class)
public class AdendaButtonTest {
    /**
     * The permissions test expects the button to request exactly these, in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // External storage is mounted so that writing there is possible, which lets the storage
        // assertion show the database went to app storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stored entry's user id is checked against this value.
        app.getSharedPreferences("google", 0).edit().putString("id", "108000000000000000001").apply();
    }

    private AdendaButton openButton() {
        // Idling the main looper lets work the screen posted during setup finish before the button
        // is used.
        specialoffer_activity screen = Robolectric.buildActivity(specialoffer_activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (AdendaButton) screen.findViewById(com.norlenex.makemoney3.R.id.lock_in_button);
    }

    /**
     * Finds the button inside the dialog's own view, then idles so work posted by the click
     * handler runs before the caller checks results.
     */
    private static void press(DialogFragment dialog, int button) {
        dialog.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment dialog(AdendaButton button, String tag) {
        // The dialogs are fragments found by tag in the activity the button belongs to.
        return (DialogFragment) ((specialoffer_activity) button.getContext()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private List<OptIn> entries(String appId) {
        // Queries the opt-in table through the DAO for the rows with one app id.
        return AdDatabase.getInstance(app).optInDao.queryBuilder().where(OptInDao.Properties.appIdProperty.eq(appId)).list();
    }

    /**
     * Runs the full confirmed opt-in. waitFor gives up after 200 polls about 25 ms apart, so a
     * later assertion reports a failed opt-in.
     */
    private AdendaButton optIn() throws InterruptedException {
        shadowOf(app).grantPermissions(PERMISSIONS);
        AdendaButton button = openButton();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(dialog(button, "dialog"), R.id.confirm_button);
        LockscreenOptIn.waitFor(() -> "Opt out".contentEquals(button.getText()));
        return button;
    }

    @Test
    public void confirmedOptInStoresEntryAndStartsService_refusedStaysOut() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        AdendaButton button = openButton();
        assertEquals("Opt in", button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling must leave both the text and the table unchanged.
        press(dialog(button, "dialog"), R.id.cancel_button);
        assertEquals("Opt in", button.getText().toString());
        assertTrue(entries("YOUR_ADENDA_APP_ID").isEmpty());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(dialog(button, "dialog"), R.id.confirm_button);
        // The stored entry and the text change come from background work, so this polls until the
        // text reads "Opt out".
        LockscreenOptIn.waitFor(() -> "Opt out".contentEquals(button.getText()));
        assertEquals("Opt out", button.getText().toString());
        List<OptIn> stored = entries("YOUR_ADENDA_APP_ID");
        // Exactly one row, and it holds this package and the user id from setUp.
        assertEquals(1, stored.size());
        assertEquals(app.getPackageName(), stored.get(0).getAppPackage());
        assertEquals("108000000000000000001", stored.get(0).getUserId());
        // the user's data stays in the app's own storage, none of it on shared storage
        assertTrue("in the app's databases", app.getDatabasePath("adenda_ads.db").exists());
        // The shared external data directory must have no databases folder.
        assertFalse("on shared storage", new File(DatabaseContext.getExternalDataDirectory(), "databases").exists());
        // The opt-in queued a start of LockscreenService.
        assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void permissionsAskedFirst_grantingGoesOnToOptIn() throws Exception {
        // No permissions are granted here, so the click must request them instead of showing the
        // dialog.
        AdendaButton button = openButton();
        assertEquals("Opt in", button.getText().toString());
        button.performClick();
        String[] asked = shadowOf((specialoffer_activity) button.getContext()).getLastRequestedPermission().requestedPermissions;
        assertEquals(java.util.Arrays.asList(PERMISSIONS), java.util.Arrays.asList(asked));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // No confirm press follows, so once the window regains focus with the permissions granted,
        // the button continues the opt-in by itself.
        button.onWindowFocusChanged(true);
        LockscreenOptIn.waitFor(() -> "Opt out".contentEquals(button.getText()));
        assertEquals(1, entries("YOUR_ADENDA_APP_ID").size());
    }

    @Test
    public void optOutFromButtonRemovesEntryAndStopsService() throws Exception {
        AdendaButton button = optIn();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On an opted-in button the click shows an alert, and its positive button opts out.
        AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
        restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LockscreenOptIn.waitFor(() -> "Opt in".contentEquals(button.getText()));
        assertEquals("Opt in", button.getText().toString());
        assertTrue(entries("YOUR_ADENDA_APP_ID").isEmpty());
        // Opting out both empties the table and stops the service.
        assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void optOutListAsksOtherAppToOptOut_andTheirRequestOptsThisAppOut() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.otherapp";
        shadowOf(app.getPackageManager()).installPackage(other);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Another installed app with its own entry makes the opt-out list appear after the
        // confirm, holding one row.
        AdDatabase.getInstance(app).optInDao.insert(new OptIn(null, "OTHER_ID", other.packageName, "Other app", "u1", "", ""));

        AdendaButton button = openButton();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(dialog(button, "dialog"), R.id.confirm_button);
        DialogFragment list = dialog(button, "opt_in_dialog");
        ListView apps = (ListView) list.getDialog().findViewById(R.id.opted_in_list);
        assertEquals(1, apps.getAdapter().getCount());
        // Clicking the row's view selects that app, and the list's confirm and then the alert's
        // positive button send its opt-out request.
        apps.getAdapter().getView(0, null, apps).performClick();
        press(list, R.id.confirm_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LockscreenOptIn.waitFor(() -> "Opt out".contentEquals(button.getText()));
        Intent asked = null;
        // Keeps the last opt-out broadcast sent, so any earlier ones are ignored.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            asked = "com.adenda.OPT_OUT".equals(sent.getAction()) ? sent : asked;
        }
        assertNotNull(asked);
        assertEquals(other.packageName, asked.getPackage());
        // Asking the other app to opt out leaves this app's own entry in place.
        assertEquals(1, entries("YOUR_ADENDA_APP_ID").size());

        // The other app's list sends the same request to this app: its running service opts it out
        Robolectric.buildService(LockscreenService.class).create().startCommand(0, 1);
        LockscreenOptIn.waitFor(() -> LockscreenOptIn.listens(app, "com.adenda.OPT_OUT"));
        // The extra names this app as the one to opt out, and the broadcast is sent to this
        // package only.
        Intent request = new Intent("com.adenda.OPT_OUT").putExtra("broadcast_app_package_param", app.getPackageName());
        app.sendBroadcast(request.setPackage(app.getPackageName()));
        // Removal runs in the background, so this polls until the table has no rows for this app
        // id.
        LockscreenOptIn.waitFor(() -> entries("YOUR_ADENDA_APP_ID").isEmpty());
        assertTrue(entries("YOUR_ADENDA_APP_ID").isEmpty());
        assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
