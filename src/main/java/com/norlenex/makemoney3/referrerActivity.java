/*
 * Shows the user's two-level referral network and lets them share a referral link. On create it
 * reads the user id from the "google" preferences and the last fetch time from "refdata". If more
 * than ten minutes have passed, FetchReferrersTask fetches the network over HTTP; if less, the
 * list is rebuilt from the JSON cached in "refdata". Both paths read the same shape (a TOPLEVEL
 * array of objects with name, earnings and a SUBLEVEL array) and inflate one row per entry into
 * referree_container. A successful fetch overwrites the cache and its timestamp, so a revisit
 * within ten minutes reads the cache instead of the network.
 */
package com.norlenex.makemoney3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.offers.UrlFetcher;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class referrerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the activity itself, set in the constructor, so the inner task and the dialog listener
     * can reach it.
     */
    Context context;
    String userId;
    Button growButton,backButton;
    LinearLayout container;
    public referrerActivity() {
        context = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referrer);
        // Below Jelly Bean the window fullscreen flag is used; from Jelly Bean on, the system UI
        // flag hides the status bar and the action bar is hidden too.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

        container = (LinearLayout) findViewById(R.id.referree_container);
        backButton = (Button) findViewById(R.id.backfromref);
        backButton.setOnClickListener(this);
        growButton = (Button) findViewById(R.id.growrefnetwork);
        growButton.setOnClickListener(this);
        // The id read here is used in both the fetch URL and the shared referral link.
        SharedPreferences googlePreferences = getSharedPreferences("google", Context.MODE_PRIVATE);
        userId = googlePreferences.getString("id", null);
        // getTimeInMillis returns epoch milliseconds whatever zone the Calendar has, so this value
        // can be compared directly with the one stored by displayReferrers.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-7:00"));
        long time = calendar.getTimeInMillis();
        SharedPreferences sharedPreferences = getSharedPreferences("refdata", Context.MODE_PRIVATE);
        // A default of 0 means no fetch was ever stored, so the difference below is huge and a
        // fetch runs.
        long lastFetchTime = sharedPreferences.getLong("time", 0);

        // 10 * 60 * 1000 is 600000 ms. On this path the cache is not shown, so the list stays
        // empty until the network reply arrives. A difference of exactly 600000 matches neither
        // test, and then nothing is loaded.
        if((time - lastFetchTime) > 10 * 60 * 1000) {
            FetchReferrersTask fetchReferrersTask = new FetchReferrersTask();
            // The String[] is passed as the varargs array itself, which is why doInBackground can
            // cast its argument back to String[].
            fetchReferrersTask.execute(new String[0]);
        }
        //show network from file system
        if((time - lastFetchTime) < 10 * 60 * 1000) {

            // This is the raw response text that displayReferrers saved on an earlier successful
            // fetch.
            String refs = sharedPreferences.getString("refs", "");

            // If the cache is missing or not valid JSON, or an entry lacks a key, the
            // JSONException ends the loop and is only logged; rows already added stay on screen.
            try {

                JSONObject networkJson = new JSONObject(refs);
                JSONArray jsonArray = networkJson.getJSONArray("TOPLEVEL");

                LayoutInflater inflater;
                String name;
                String earnings;
                String sublevel;
                TextView nameTextView;
                TextView earningsTextView;
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject object1 = jsonArray.getJSONObject(i);
                    // The entry is turned back into text and parsed again below, only to read its
                    // SUBLEVEL array.
                    sublevel = object1.toString();
                    name = object1.getString("name");
                    Log.d("jsomvali", name);
                    earnings = object1.getString("earnings");
                    //referree_container
                    //top lebel child xml
                    inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View topLevelView = inflater.inflate(R.layout.refeerrer_top_level, null);
                    nameTextView = (TextView) topLevelView.findViewById(R.id.name_top_level);
                    nameTextView.setText(name);
                    earningsTextView = (TextView) topLevelView.findViewById(R.id.chredits_top_level);
                    earningsTextView.setText(earnings);

                    ViewGroup insertPoint = (ViewGroup) findViewById(R.id.referree_container);

                    JSONObject sublevelJson = new JSONObject(sublevel);
                    JSONArray jsonArray2 = sublevelJson.getJSONArray("SUBLEVEL");
                    for (int i1 = 0; i1 < jsonArray2.length(); i1++) {

                        JSONObject object11 = jsonArray2.getJSONObject(i1);
                        name = object11.getString("name");
                        earnings = object11.getString("earnings");

                        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.refeerrer_sub_level, null);

                        nameTextView = (TextView) view.findViewById(R.id.name_sub_level);
                        nameTextView.setText(name);
                        earningsTextView = (TextView) view.findViewById(R.id.chredits_sub_level);
                        earningsTextView.setText(earnings);

                        // Every row is inserted at index 0, so the order ends up reversed. For A
                        // with subs a1 and a2, then B with b1, the container reads B, b1, A, a2,
                        // a1: each top-level row sits above its own sub-level rows.
                        insertPoint.addView(view, 0, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    insertPoint.addView(topLevelView, 0, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } catch (JSONException e) {
                String errHandle = String.valueOf(e);
                Log.d("jsomvali", errHandle);
            }

        }
    }

    /**
     * Raw AsyncTask: doInBackground runs fetchReferrers off the UI thread, and onPostExecute hands
     * the result to displayReferrers on the UI thread.
     */
    class FetchReferrersTask extends AsyncTask {
        LinearLayout container;
        public FetchReferrersTask(){
            container = (LinearLayout) findViewById(R.id.referree_container);
        }

        /**
         * Logs an analytics event on every fetch, then returns the body from UrlFetcher. A null
         * return is treated as a failed fetch by displayReferrers.
         */
        protected String fetchReferrers(String... params) {
            //firebase Event Tracking
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("internet_referreractivity",bundle);

            UrlFetcher urlFetcher = new UrlFetcher();
            String urlstring = "http://api.example/networklist.php?googleID="+userId;
            return urlFetcher.fetch(urlstring);
        }

        /**
         * Repeats the cache-rendering logic of onCreate, but on freshly fetched text. It does
         * nothing when the fetch returned null.
         */
        protected void displayReferrers(String networkList) {
            if (networkList != null) {
                try {

                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-7:00"));
                    long time = calendar.getTimeInMillis();
                    JSONObject networkJson = new JSONObject(networkList);
                    JSONArray jsonArray = networkJson.getJSONArray("TOPLEVEL");

                    Context context = referrerActivity.this.context;
                    // The cache is written only after the TOPLEVEL array parses, so a reply
                    // without it is never stored. A later error inside an entry still leaves the
                    // reply cached.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("refdata",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("refs",networkList);
                    editor.putLong("time",time);
                    editor.apply();

                    LayoutInflater inflater;
                    String name;
                    String earnings;
                    String sublevel;
                    TextView nameTextView;
                    TextView earningsTextView;
                    for(int i = 0; i<jsonArray.length(); i++){

                        JSONObject object1 = jsonArray.getJSONObject(i);
                        sublevel = object1.toString();
                        name = object1.getString("name");
                        Log.d("jsomvali",name);
                        earnings = object1.getString("earnings");
                        //referree_container
                        //top lebel child xml
                        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View topLevelView = inflater.inflate(R.layout.refeerrer_top_level, null);
                        nameTextView = (TextView) topLevelView.findViewById(R.id.name_top_level);
                        nameTextView.setText(name);
                        earningsTextView = (TextView) topLevelView.findViewById(R.id.chredits_top_level);
                        earningsTextView.setText(earnings);

                        ViewGroup insertPoint = (ViewGroup) findViewById(R.id.referree_container);

                        JSONObject sublevelJson = new JSONObject(sublevel);
                        JSONArray jsonArray2 = sublevelJson.getJSONArray("SUBLEVEL");
                        for (int i1 = 0; i1 < jsonArray2.length(); i1++) {

                            JSONObject object11 = jsonArray2.getJSONObject(i1);
                            name = object11.getString("name");
                            earnings = object11.getString("earnings");

                            inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = inflater.inflate(R.layout.refeerrer_sub_level, null);

                            nameTextView = (TextView) view.findViewById(R.id.name_sub_level);
                            nameTextView.setText(name);
                            earningsTextView = (TextView) view.findViewById(R.id.chredits_sub_level);
                            earningsTextView.setText(earnings);

                            insertPoint.addView(view, 0, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                        insertPoint.addView(topLevelView, 0, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                } catch (JSONException e) {
                    String errHandle = String.valueOf(e);
                    Log.d("jsomvali", errHandle);
                }
            }
        }
        protected void onPreExecute() {
        }
        /**
         * Passes progress values to the base AsyncTask implementation.
         */
        protected void reportProgress(Void... params) {
            super.onProgressUpdate(params);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Works because execute was given a String[], as noted in onCreate.
            return fetchReferrers((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            displayReferrers((String) o);
        }

        /**
         * Routes progress updates to reportProgress. The cast needs the values to be a Void[]
         * array.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            reportProgress((Void[]) values);
        }
    }

    @Override
    public void onClick(View view) {
        // The two checks are independent ifs, and a view id matches at most one of them.
        int id = view.getId();
        if(id == R.id.backfromref){
            // finish() takes this screen off the back stack, so Back from MainActivity does not
            // return here.
            startActivity(new Intent(referrerActivity.this,MainActivity.class));
            finish();
        }
        if(id == R.id.growrefnetwork){
            AlertDialog.Builder shareDialog = new AlertDialog.Builder(this);
            shareDialog.setTitle(R.string.share_your_link          );
            // The link is the site's ref page with the user's id appended. The dialog text and the
            // shared text use different string resources but the same link.
            shareDialog.setMessage(getString(R.string.reftexter)+"\n\nhttp://site.example/ref.html?ref="+userId);
            shareDialog.setPositiveButton("SEND",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Rebuilt when SEND is pressed, using the userId field as it stands at that
                    // moment.
                    String shareText = getString(R.string.earnmwmysmrtphne)+"\nhttp://site.example/ref.html?ref="+userId;
                    Intent intent=new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT,shareText);
                    intent.setType("text/plain");
                    // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
                    context.startActivity(Intent.createChooser(intent,"send link..."));
                }
            });
            shareDialog.setNegativeButton("NO ;(", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes the dialog without sharing anything.
                    dialog.cancel();
                }
            });
            shareDialog.show();
        }
    }
}
