/*
 * Adapts a map of offers to an ExpandableListView. Each map key is a group title, and each child
 * is a list of strings: field 1 is its title, field 2 its payout text, field 3 its base link and
 * field 4 its link type. Every position lookup copies the map's keys into a list and indexes it,
 * so group positions follow the map's iteration order and must not change between calls.
 * getChildView builds each row with a mode-dependent description, a WebView preview of the link, a
 * share button that sends the link with the stored user id appended, and a long press that opens
 * the link in another app.
 */
package app.offers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.norlenex.makemoney3.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OfferListAdapter extends BaseExpandableListAdapter {

    Context context;
    List<List<String>> groups;
    /**
     * Mode 1 and mode 2 choose the description wording; any other value leaves the description and
     * the button label as the inflated or recycled row had them.
     */
    int mode;

    public OfferListAdapter(Context context, List<List<String>> groups,
                               Map<String, List<List<String>>> childrenByGroup,int mode) {
        super();
        this.context = context;
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        this.mode=mode;
    }

    /**
     * Only fields 1 to 4 of each child list are read by this adapter.
     */
    Map<String, List<List<String>>> childrenByGroup;


    /**
     * Shared by all rows and reassigned on every getChildView call, so it only holds the suffix of
     * the child built most recently.
     */
    String trackingSuffix = "?tid=";

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // The key list is rebuilt on every call; positions stay consistent only while the map is
        // not modified.
        ArrayList<String> keys = new ArrayList<String>(childrenByGroup.keySet());
        List<List<String>> children =
                childrenByGroup.get(keys.get(groupPosition));

        return children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ArrayList<String> keys = new ArrayList<String>(childrenByGroup.keySet());
        final View row;
        // A new row is inflated only when no recycled view is offered.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row =  inflater.inflate(R.layout.list_child, null);

            View minflang = inflater.inflate(R.layout.fragment_offer1, null);
        }
        else
            row = convertView;
        Button shareButton = (Button) row.findViewById(R.id.buttoninchild);
        TextView item = (TextView) row.findViewById(R.id.textView22);
        final TextView itemDescription = (TextView) row.findViewById(R.id.textView4);


        String child = childrenByGroup.get(keys.get(groupPosition)).get(childPosition).get(1);
        item.setText(child);
        // For example, if field 2 is "5%", the text becomes we_pay_you + "5%" + when_you_sell.
        if (mode==1){
            itemDescription.setText("" +
                    context.getString(R.string.we_pay_you) +
                    childrenByGroup.get(keys.get(groupPosition)).get(childPosition).get(2) +
                    context.getString(R.string.when_you_sell));}

        // Mode 2 also relabels the share button.
        if (mode==2){
            itemDescription.setText("" +
                    context.getString(R.string.we_pay_you_shop) +
                    childrenByGroup.get(keys.get(groupPosition)).get(childPosition).get(2));
            shareButton.setText(R.string.promothisshop);}

        this.trackingSuffix="?tid="; // a link type none of the four below keeps the plain suffix, not the last row's
        // Field 4 decides how the user id is joined to the base link in field 3. An empty type
        // gives "?tid="; one named type uses the path form "/subId/"; the other two append a query
        // parameter starting with '&'.
        if  (childrenByGroup.get(keys.get(groupPosition)).get(childPosition).get(4).equals("")) this.trackingSuffix="?tid=";
        if  (childrenByGroup.get(keys.get(groupPosition)).get(childPosition).get(4).equals("adcell")) this.trackingSuffix="/subId/";
        if  (childrenByGroup.get(keys.get(groupPosition)).get(childPosition).get(4).equals("rakuten")) this.trackingSuffix="&U1=";
       if  (childrenByGroup.get(keys.get(groupPosition)).get(childPosition).get(4).equals("vcommission")) this.trackingSuffix="&aff_sub=";

        // suffix chosen for this child, kept for its share button
        final String childSuffix = trackingSuffix;

        itemDescription.setGravity(Gravity.CENTER);



        // setting up WEBVIEW START

        WebView  webView = (WebView)row.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // The preview uses the marker "inapp" in place of a user id. For example, a base link B
        // with an empty type loads "B?tid=inapp".
        webView.loadUrl(childrenByGroup.get(keys.get(groupPosition)).get(childPosition).get(3) + trackingSuffix + "inapp");

        // redirect to other links within app
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                // Links followed inside the preview load in the same WebView; returning false also
                // leaves the URL to the WebView's own loading.
                wv.clearView();
                wv.loadUrl(url);
                return false;
            }
        });

        final TextView itemLoading = (TextView) row.findViewById(R.id.textView39);


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                    itemLoading.setText(R.string.prev_loading);
                    webView.setBackgroundColor(0xBFE4FF);
                // Once loading reaches 100, the label switches to the long-press hint.
                if (progress == 100)
                    itemLoading.setText(R.string.longpress);
            }
        });

        // END
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences settings =  row.getContext().getSharedPreferences("google", Context.MODE_PRIVATE);
                // Falls back to "0" when no id is stored, so the shared link then ends in 0.
                String googleId = settings.getString("id","0");
                 // Example: a base link B with an empty type and id 12345 gives "B?tid=12345".
                 String markletUrl = childrenByGroup.get(keys.get(groupPosition)).get(childPosition).get(3) + childSuffix + googleId;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, markletUrl);
                sendIntent.setType("text/plain");
                row.getContext().startActivity(Intent.createChooser(sendIntent, "send link..."));
            }
        });

        WebView mWebView = (WebView)row.findViewById(R.id.webView);
        mWebView.setOnTouchListener (new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //requestDisallowInterceptTouchEvent true will make the parent not intercept this touch.
                Log.v("touchlistener", "CHILD TOUCH");
                Log.v("touchlistener", String.valueOf(v.getParent()));
                // Stops the parent list from intercepting the gesture, so the preview receives it.
                // Returning false leaves the event to the WebView's normal handling, which
                // includes the long-click below.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Always appends "?tid=view", whatever link type field 4 names.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(childrenByGroup.get(keys.get(groupPosition)).get(childPosition).get(3) + "?tid=view"));
                row.getContext().startActivity(intent);
                return true;
            }
        });


        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {


        ArrayList<String> keys = new ArrayList<String>(childrenByGroup.keySet());

        List<List<String>> children =
                childrenByGroup.get(keys.get(groupPosition));
        return children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        ArrayList<String> keys = new ArrayList<String>(childrenByGroup.keySet());
        return childrenByGroup.get(keys.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        // A null map yields zero groups; the other methods assume the map is non-null.
        return childrenByGroup != null ? childrenByGroup.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        ArrayList<String> keys = new ArrayList<String>(childrenByGroup.keySet());

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_parent, null);
        }

        TextView item = (TextView) convertView.findViewById(R.id.textView21);

        // The group's title is its map key.
        item.setText(keys.get(groupPosition));

        String.valueOf(childrenByGroup.keySet());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows cannot be selected; all interaction goes through the share button and the preview.
        return false;
    }
}
