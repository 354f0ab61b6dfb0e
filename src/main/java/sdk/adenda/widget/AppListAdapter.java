/*
 * Turns a list of opted-in apps into multiple-choice rows. The adapter keeps the choice in its own
 * list instead of relying on the ListView's checked state. Each row shows an app name, and a tap
 * adds that app to the selection or removes it.
 */
package sdk.adenda.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.OptIn;

/**
 * The apps holding the lock screen, by name, each checked or unchecked by a tap. A null list shows
 * nothing.
 */
public class AppListAdapter extends BaseAdapter {
    private final Context context;
    private final List<OptIn> apps;
    private final List<OptIn> selected = new ArrayList<>();

    public AppListAdapter(Context context, ArrayList<OptIn> apps) {
        this.context = context;
        this.apps = apps != null ? apps : new ArrayList<OptIn>();
    }

    /**
     * The checked apps, in the order they were checked.
     */
    public List<OptIn> getSelectedApps() {
        // Returns a copy, so callers cannot change the selection behind the adapter's back.
        return new ArrayList<>(selected);
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public OptIn getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id is not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The cast holds only if every row came from
        // simple_list_item_multiple_choice, whose root is a CheckedTextView.
        final CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        final OptIn app = apps.get(position);
        row.setText(app.getAppName());
        // Membership uses OptIn equality. The check must be reset here because a recycled row may
        // still show the state of the app it held before.
        row.setChecked(selected.contains(app));
        // The listener is replaced on every bind, so a recycled row only toggles the app it
        // currently shows.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected.contains(app)) {
                    selected.remove(app);
                } else {
                    selected.add(app);
                }
                row.setChecked(selected.contains(app));
            }
        });
        return row;
    }
}
