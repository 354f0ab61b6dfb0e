/*
 * Fragment-based dialog that lists opted-in apps and broadcasts an opt-out to each app the user
 * selects. newInstance builds it through createWithLayout with the list layout and stores the app
 * list in its arguments; onCreateView reads the list back, binds it to an AppListAdapter and wires
 * the confirm button. With a selection, the button opens a confirmation AlertDialog whose OK sends
 * the broadcasts off the main thread, then reports the fragment's tag to the inherited listener
 * and dismisses; with no selection it reports and dismisses at once.
 */
package sdk.adenda.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import sdk.adenda.lockscreen.R;
import unnamed.OptIn;

/**
 * Displays opted-in apps list in a dialog fragment.
 */

@SuppressLint("NewApi")
public class OptOutDialogFragment extends BaseDialogFragment {

    private AppListAdapter adapter;
    private ArrayList<OptIn> apps;

    /** Creates an instance holding the given apps list.
     * @param appList the opted-in apps to show
     * @return the new instance, or null if it could not be created
     */
    public static OptOutDialogFragment newInstance(ArrayList<OptIn> appList) {
        // createWithLayout may return null, which is passed on to the caller.
        OptOutDialogFragment fragment = (OptOutDialogFragment)createWithLayout(
                OptOutDialogFragment.class, R.layout.opted_in_list_layout);
        if(fragment == null){
            return null;
        }
        Bundle args = fragment.getArguments();
        if(args == null){
            args = new Bundle();
        }
        // Stored under the same key that onCreateView reads.
        args.putParcelableArrayList("opted_in_apps_list", appList);
        return fragment;
    }

    private void showOptOutConfirmDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // Selected app names follow the fixed text, separated by spaces.
        String msg = "Your are about to opt out of the following apps:";
        for(OptIn entry : adapter.getSelectedApps()) {
            msg += " " + entry.getAppName();
        }
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The broadcasts run on the shared thread pool; onPostExecute returns to
                        // the main thread to report the tag and dismiss.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                sendOptOutBroadcasts();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                if(listener != null) {
                                    listener.onDismissed(getTag());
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
        for(OptIn selectedEntry : adapter.getSelectedApps()) {
            if(selectedEntry != null) {

                // One intent per selected app, restricted to that package by setPackage, with the
                // package name also as an extra; null entries are skipped.
                Intent broadcastIntent = new Intent("com.adenda.OPT_OUT");
                broadcastIntent.putExtra(
                        "broadcast_app_package_param", selectedEntry.getAppPackage());
                broadcastIntent.setPackage(selectedEntry.getAppPackage());
                getActivity().sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view comes from the base class, and the lookups below expect the list layout's
        // ids in it.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        ListView listView = (ListView)root.findViewById(R.id.opted_in_list);
        Bundle args = getArguments();
        if (args != null) {
            // apps stays null when there are no arguments, and the adapter receives it as is.
            apps = args.getParcelableArrayList("opted_in_apps_list");
        }

        adapter = new AppListAdapter(getActivity(), apps);
        listView.setAdapter(adapter);

        Button confirmButton = (Button)root.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        // The selection is checked at click time: empty closes straight away,
                        // otherwise confirmation is asked first.
                        if(adapter.getSelectedApps().size() > 0)
                        {
                            showOptOutConfirmDialog();
                        }
                        else
                        {
                            if(listener != null) {
                                listener.onDismissed(getTag());
                            }
                            dismiss();
                        }

                    }
                }
        );
        return root;
    }
}
