package sdk.adenda.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdEntry;

/**
 * The apps holding the lock screen, by name, each checked or unchecked by a tap. A null list shows
 * nothing.
 */
public class AppListAdapter extends BaseAdapter {
    private final Context context;
    private final List<AdEntry> apps;
    private final List<AdEntry> selected = new ArrayList<>();

    public AppListAdapter(Context context, ArrayList<AdEntry> apps) {
        this.context = context;
        this.apps = apps != null ? apps : new ArrayList<AdEntry>();
    }

    /**
     * The checked apps, in the order they were checked.
     */
    public List<AdEntry> getSelectedApps() {
        return new ArrayList<>(selected);
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public AdEntry getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        final AdEntry app = apps.get(position);
        row.setText(app.getAppName());
        row.setChecked(selected.contains(app));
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
