/*
 * Shows a dialog listing opted-in apps through an AppListAdapter and sends an opt-out broadcast to
 * each app the user selects. The confirm button either opens a confirmation AlertDialog naming the
 * selected apps or, with nothing selected, notifies the inherited listener and closes. OK in that
 * confirmation sends the broadcasts on a background thread, then notifies the listener with the
 * fixed tag "AdendaAlertDialog" and dismisses on the main thread; Cancel closes only the
 * confirmation.
 */
package sdk.adenda.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import sdk.adenda.lockscreen.R;
import unnamed.OptIn;

/**
 * Displays opted-in apps list in a dialog
 */

public class OptOutActivity extends AdendaAlertDialog {

    private AppListAdapter appAdapter;
    private ArrayList<OptIn> apps;
    /**
     * Context given at construction; it backs the adapter, the confirmation dialog and the
     * broadcasts.
     */
    private Context hostContext;

    protected OptOutActivity(Context context, ArrayList<OptIn> appList) {
        super(context);
        hostContext = context;
        apps = appList;
        setLayoutId(R.layout.opted_in_list_layout);
    }

    private void showOptOutConfirmDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(hostContext);
        // Selected app names follow the fixed text, each preceded by a space.
        String msg = "Your are about to opt out of the following apps:";
        for(OptIn entry : appAdapter.getSelectedApps()) {
            msg += " " + entry.getAppName();
        }
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Broadcasts run in doInBackground on the shared thread pool rather than
                        // AsyncTask's serial executor; onPostExecute runs back on the main thread,
                        // where the listener is told and the dialog dismissed.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                sendOptOutBroadcasts();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                if(listener != null) {
                                    listener.onDismissed("AdendaAlertDialog");
                                }
                                dismiss();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
        );
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.create().show();

    }

    private void sendOptOutBroadcasts() {
        for(OptIn selectedEntry : appAdapter.getSelectedApps()) {
            if(selectedEntry != null) {

                // One intent per selected app: setPackage limits delivery to that app and the
                // extra repeats its package name; null entries are skipped.
                Intent broadcastIntent = new Intent("com.adenda.OPT_OUT");
                broadcastIntent.putExtra(
                        "broadcast_app_package_param", selectedEntry.getAppPackage());
                broadcastIntent.setPackage(selectedEntry.getAppPackage());
                hostContext.sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root, list and button ids looked up here belong to the layout set in the
        // constructor.
        findViewById(R.id.opt_in_list_root).setBackgroundColor(Color.BLACK);

        ListView listView = (ListView)findViewById(R.id.opted_in_list);
        appAdapter = new AppListAdapter(hostContext, apps);
        listView.setAdapter(appAdapter);

        Button confirmButton = (Button)findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        // The selection is read at click time, so ticking or unticking apps before
                        // pressing changes which path runs.
                        if(appAdapter.getSelectedApps().size() > 0)
                        {
                            showOptOutConfirmDialog();
                        }
                        else
                        {
                            if(listener != null) {
                                listener.onDismissed("AdendaAlertDialog");
                            }
                            dismiss();
                        }

                    }
                }
        );
    }
}
