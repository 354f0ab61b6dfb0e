/*
 * Shows a country-specific list of shop offers in an expandable list, grouped by category, from a
 * JSON feed that is cached in shared preferences. When the view is created, it reuses the cached
 * feed if it was stored less than five minutes ago. Otherwise a ShopsLoadTask downloads the feed
 * for the current countryCode. Both paths group the products by category into a map and pass it to
 * OfferListAdapter. A single onClick handler drives the fading menu, navigation to other screens,
 * and a country chooser dialog whose radio buttons set countryCode and start a fresh download.
 */
package app.offers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlenex.makemoney3.R;
import com.norlenex.makemoney3.referrerActivity;
import com.norlenex.makemoney3.video_tutorial_overview;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener, so every button, menu layout and dialog radio button it
 * wires up is dispatched through onClick.
 */
public class ShopFragment extends Fragment implements View.OnClickListener{
    private OnShopInteractionListener listener;
    ExpandableListAdapter shopsAdapter;
    ExpandableListView shopsListView;
    Button changeCountryButton;
    TextView currentlyWatchingText;
    RelativeLayout openMenuLayout;
    RelativeLayout mainMenuLayout;
    RelativeLayout closeMenu2Layout;
    RelativeLayout closeMenu1Layout;
    TextView menuHeaderText;
    TextView closeMenuText;
    Button backButton;
    Button tutorialsButton;
    Button networkButton;
    /**
     * After a grouping pass this points to the list for the last product's category, not to a list
     * of all products. It is passed to the adapter together with the map.
     */
    List<List<String>> productsList;
    /**
     * Scratch row rebuilt for each product. It holds five strings in the order category, title,
     * desc, link1, linktype.
     */
    List<String> productRow;
    /**
     * Maps each category name to its rows, in feed order within the category. A new map replaces
     * it at the start of every parse.
     */
    Map<String, List<List<String>>> productsByCategory;
    /**
     * Captured in onCreate so that applyShops can open shared preferences when the download
     * finishes.
     */
    Context hostActivity;
    /**
     * A new dialog is created on each change_country click. The country radio branches dismiss it.
     */
    Dialog countryDialog;
    RadioGroup countryRadioGroup;
    RadioButton germanyRadio;
    RadioButton worldwideRadio;
    RadioButton usaRadio;
    RadioButton ukRadio;
    RadioButton indiaRadio;
    int checkedCountryId=0;
    /**
     * Suffix of the feed file name. It defaults to "ww" and is changed by the locale check in
     * onCreateView and by the country dialog.
     */
    String countryCode="ww";


    public ShopFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop1, null);
        shopsListView = (ExpandableListView) rootView.findViewById(R.id.expandableListView);
        //Check content
        long currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT-7:00")).getTimeInMillis();

        // Same preferences file that applyShops writes, with the feed text under "shops" and its
        // save time under "time".
        SharedPreferences prefs = getContext().getSharedPreferences("shopdata", Context.MODE_PRIVATE);
        long lastTime = prefs.getLong("time",0);
        // getTimeInMillis counts milliseconds since the epoch, so the time zone passed to Calendar
        // does not change this difference.
        long diff = currentTime - lastTime;
        // The cache is younger than five minutes, so the stored feed is parsed instead of being
        // downloaded.
        if (diff<300000) {
            // If a time was stored but no feed, the default "" makes the JSONObject constructor
            // throw. The empty catch swallows this and leaves the maps as they were.
            String jsonText = prefs.getString("shops", "");
            if (jsonText != null) {

                try {
                    JSONObject jsonObject = new JSONObject(jsonText);
                    Log.e("jsonans", "Response from url: " + jsonObject);
                    //main containg of products
                    JSONArray jsonArray = jsonObject.getJSONArray("Products");
                    // Example of the grouping: products with categories "A", "B", "A" produce {A:
                    // [row0, row2], B: [row1]}.
                    productsByCategory = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject product = jsonArray.getJSONObject(i); //next product in product array
                        String category = product.getString("category"); //category of the product
                        String title = product.getString("title");
                        String desc = product.getString("desc");
                        String link1 = product.getString("link1");
                        String linkType = product.getString("linktype");


                        productRow = new ArrayList<>();
                        productRow.add(category);
                        productRow.add(title);
                        productRow.add(desc);
                        productRow.add(link1);
                        productRow.add(linkType);


                        // The two checks run in sequence. For a known category the first check
                        // appends the row, and the second get then returns non-null and does
                        // nothing. For a new category only the second check runs, and it creates
                        // the list.
                        productsList = productsByCategory.get(category);
                        //this line checks if that category exists
                        if (productsList != null) {
                            productsList = productsByCategory.get(category); //get list for the category of the product
                            productsList.add(productRow); //append new product to the list
                            productsByCategory.put(category, productsList); //put everything back in the dict

                        }


                        productsList = productsByCategory.get(category);
                        //this line checks if that category exists
                        if (productsList == null) {

                            productsList = new ArrayList<>();
                            productsList.add(productRow); //append new product to the list
                            productsByCategory.put(category, productsList); //put everything back in the dict

                        }


                    }
                } catch (JSONException e) {

                }
            }
            // Runs whether or not parsing succeeded. A JSONException part-way through leaves the
            // map holding only the products read before it.
            shopsAdapter = new OfferListAdapter(getContext(), productsList, productsByCategory, 2);

            shopsListView.setAdapter(shopsAdapter);
        }

        changeCountryButton = (Button) rootView.findViewById(R.id.change_country);
        changeCountryButton.setOnClickListener(this);
        currentlyWatchingText = (TextView) rootView.findViewById(R.id.currently_watching_text);
        openMenuLayout = (RelativeLayout) rootView.findViewById(R.id.openmeuofshop);
        openMenuLayout.setOnClickListener(this);
        mainMenuLayout = (RelativeLayout) rootView.findViewById(R.id.mainmenuofshops);
        closeMenu2Layout = (RelativeLayout)rootView.findViewById(R.id.closemeuofshop2);
        closeMenu2Layout.setOnClickListener(this);
        closeMenu1Layout = (RelativeLayout)rootView.findViewById(R.id.closemeuofshop1);
        closeMenu1Layout.setOnClickListener(this);
        menuHeaderText = (TextView)rootView.findViewById(R.id.textView62);
        menuHeaderText.setOnClickListener(this);
        closeMenuText = (TextView)rootView.findViewById(R.id.closemenuofshoptexxt);
        closeMenuText.setOnClickListener(this);
        backButton = (Button)rootView.findViewById(R.id.backshops);
        backButton.setOnClickListener(this);
        tutorialsButton = (Button)rootView.findViewById(R.id.opentutorialsfromshop);
        tutorialsButton.setOnClickListener(this);
        networkButton = (Button)rootView.findViewById(R.id.opennetworkinshops1);
        networkButton.setOnClickListener(this);
        // Language codes "de" and "in" preset countryCode and the label before any download. Every
        // other language keeps "ww".
        String current = Locale.getDefault().getLanguage();
        if (current.equals("de")){
            countryCode="DE";
            currentlyWatchingText.setText(R.string.DE_shops);
        }
        if (current.equals("in")){
            countryCode="IN";
            currentlyWatchingText.setText(R.string.in_shops);
        }
        // The download starts only now, once countryCode holds the locale's country.
        // 300000 ms is 5 * 60 * 1000. With no stored time, lastTime is 0, so the first run always
        // downloads.
        if (diff > 300000) { // 5 minutes passed
            //proceed to download
            new ShopsLoadTask().execute(new String[0]);
        }
        return rootView;
    }
    /**
     * Throws a RuntimeException at once if the host does not declare OnShopInteractionListener.
     * The reference is kept until onDetach clears it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnShopInteractionListener) {
            listener = (OnShopInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    /**
     * onCreate runs after onAttach, so getContext returns the host here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        hostActivity = getContext();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    /**
     * An empty interface: a host only needs to declare it to pass the check in onAttach.
     */
    public interface OnShopInteractionListener {
    }

    /**
     * Each branch compares the clicked view's id, so one click matches only the branch for that
     * id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.closemeuofshop1 || id == R.id.closemeuofshop2) {
            // Fades out over 200 ms. fillAfter keeps the menu transparent until onAnimationEnd
            // clears the animation and sets GONE, so the menu then takes no space or touches.
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(200);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mainMenuLayout.clearAnimation();
                    mainMenuLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mainMenuLayout.setAnimation(anim);
            mainMenuLayout.startAnimation(anim);
        }
        // Logs an analytics event with an empty bundle, opens the tutorial screen, and finishes
        // the host activity so that Back does not return here.
        if (id == R.id.opentutorialsfromshop) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("open_affiliate_tutorial", bundle);
            Intent intent = new Intent(getActivity(), video_tutorial_overview.class);
            startActivity(intent);
            getActivity().finish();
        }
        if (id == R.id.openmeuofshop) {
            // Fades in over 500 ms. Visibility becomes VISIBLE only in onAnimationEnd.
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mainMenuLayout.setVisibility(View.VISIBLE);
                    mainMenuLayout.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mainMenuLayout.startAnimation(anim);
        }
        // Finishes the whole host activity, not just this fragment.
        if (id == R.id.backshops) {
            getActivity().finish();
        }
        if (id == R.id.opennetworkinshops1) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("open_ref_net", bundle);
            Intent intent = new Intent(getActivity(), referrerActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
        if (id == R.id.change_country) {
            // Builds a title-less dialog from the country_chooser_dialogue layout.
            View singleItemRadio = View.inflate(getContext(), R.layout.country_chooser_dialogue, null);
            countryDialog = new Dialog(v.getContext());
            countryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            countryDialog.setContentView(singleItemRadio);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(countryDialog.getWindow().getAttributes());

            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

            worldwideRadio = (RadioButton) countryDialog.findViewById(R.id.choose_worldwide);
            // Registering this fragment on each radio button sends the chosen country back through
            // onClick to the choose_ branches below.
            worldwideRadio.setOnClickListener(this);
            ukRadio = (RadioButton) countryDialog.findViewById(R.id.choose_UK);
            ukRadio.setOnClickListener(this);
            usaRadio = (RadioButton) countryDialog.findViewById(R.id.choose_USA);
            usaRadio.setOnClickListener(this);
            indiaRadio = (RadioButton) countryDialog.findViewById(R.id.choose_IN);
            indiaRadio.setOnClickListener(this);
            germanyRadio = (RadioButton) countryDialog.findViewById(R.id.choose_DE);
            germanyRadio.setOnClickListener(this);
            countryRadioGroup = (RadioGroup) countryDialog.findViewById(R.id.radioGroup);
            checkedCountryId = countryRadioGroup.getCheckedRadioButtonId();
            countryDialog.show();

        }
        // Each country branch dismisses the dialog, sets countryCode and the label, and starts a
        // download straight away without consulting the five-minute cache. It then hides the menu
        // as INVISIBLE.
        if (id == R.id.choose_worldwide){
            countryDialog.dismiss();
            countryCode="ww";
            currentlyWatchingText.setText(R.string.wwshops);
            // The task reads countryCode when it builds its URL, so countryCode must be assigned
            // before execute.
            new ShopsLoadTask().execute(new String[0]);
            mainMenuLayout.setVisibility(View.INVISIBLE);
        }
        if (id == R.id.choose_UK){
            countryDialog.dismiss();
            countryCode="UK";
            currentlyWatchingText.setText(R.string.uk_shops);
            new ShopsLoadTask().execute(new String[0]);
            mainMenuLayout.setVisibility(View.INVISIBLE);
        }
        if (id == R.id.choose_IN){
            countryDialog.dismiss();
            countryCode="IN";
            currentlyWatchingText.setText(R.string.in_shops);
            new ShopsLoadTask().execute(new String[0]);
            mainMenuLayout.setVisibility(View.INVISIBLE);
        }
        if (id == R.id.choose_DE){
            countryDialog.dismiss();
            countryCode="DE";
            currentlyWatchingText.setText(R.string.DE_shops);
            new ShopsLoadTask().execute(new String[0]);
            mainMenuLayout.setVisibility(View.INVISIBLE);
        }
        if (id == R.id.choose_USA){
            countryDialog.dismiss();
            countryCode="USA";
            currentlyWatchingText.setText(R.string.USA_shops);
            new ShopsLoadTask().execute(new String[0]);
            mainMenuLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * onPreExecute shows progress on the UI thread. doInBackground calls fetchShops off that
     * thread. onPostExecute hands the result to applyShops back on the UI thread.
     */
    private class ShopsLoadTask extends AsyncTask {
        /**
         * Created in onPreExecute and dismissed in applyShops.
         */
        ProgressDialog progressDialog;

        /**
         * Returns the whole response body as one string, or null after an IOException. The params
         * are not used.
         */
        protected String fetchShops(String... data) {
            UrlFetcher urlFetcher=new UrlFetcher();
            // For example, countryCode "UK" requests shops_UK.json.
            String url = "https://api.example/shops_"+countryCode+".json";

            URL urlo;
            String response = "";
            try {
                urlo = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlo.openConnection();


                // Sends a POST with an empty body: the output stream is opened and closed without
                // anything being written.
                conn.setRequestMethod("POST");

                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                writer.flush();
                writer.close();
                os.close();

                // For an HTTP error status getInputStream throws an IOException, which lands in
                // the catch and makes the method return null.
                InputStream inputStream = conn.getInputStream();
                // Bytes are decoded as UTF-8, JSON's encoding. readLine drops line breaks,
                // which JSON tolerates between tokens.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String temp;
                while ((temp = bufferedReader.readLine()) != null) {
                    response += temp;
                }
                bufferedReader.close();
                inputStream.close();

                conn.disconnect();

                return response;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after an IOException. The null tells applyShops to skip parsing and
            // caching.
            return null;

        }

        /**
         * Runs on the UI thread. It closes the progress dialog, caches and parses the feed, then
         * rebuilds the list adapter.
         */
        protected void applyShops(String jsonText) {
            // The checks skip dismissal when there is no dialog or it is already closed.
            if (progressDialog != null) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();

                }
            }
            // A null result from a failed download skips parsing and caching. The adapter below is
            // then rebuilt from whatever map the fragment already holds.
            if(jsonText!=null){
                try {
                    // This becomes the cache age base that onCreateView compares against five
                    // minutes.
                    long currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT-7:00")).getTimeInMillis();
                    SharedPreferences shopPref = hostActivity.getSharedPreferences("shopdata", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = shopPref.edit();
                    // The raw text and its time are saved only once the whole response has parsed
                    // (apply at the end of this block), so a response that fails to parse is not cached.
                    editor.putString("shops",jsonText);
                    editor.putLong("time",currentTime);
                    JSONObject jsonObject = new JSONObject(jsonText);
                    Log.e("jsonans", "Response from url: " + jsonObject);
                    //main containg of products
                    JSONArray jsonArray = jsonObject.getJSONArray("Products");
                    // Same grouping as in onCreateView. For example, categories "A", "B", "A" give
                    // A two rows and B one.
                    productsByCategory = new HashMap<String, List<List<String>>>();
                    for (int i = 0; i<jsonArray.length();i++){
                        JSONObject product = jsonArray.getJSONObject(i); //next product in product array
                        String category = product.getString("category"); //category of the product
                        String title = product.getString("title");
                        String desc = product.getString("desc");
                        String link1 = product.getString("link1");
                        String linkType = product.getString("linktype");


                        productRow = new ArrayList<>();
                        productRow.add(category);
                        productRow.add(title);
                        productRow.add(desc);
                        productRow.add(link1);
                        productRow.add(linkType);


                        // Same two-step check as in onCreateView: it appends the row to an
                        // existing category, otherwise it creates the category's list.
                        productsList = productsByCategory.get(category);
                        //this line checks if that category exists
                        if (productsList != null){
                            productsList = productsByCategory.get(category); //get list for the category of the product
                            productsList.add(productRow); //append new product to the list
                            productsByCategory.put(category, productsList); //put everything back in the dict

                        }



                        productsList = productsByCategory.get(category);
                        //this line checks if that category exists
                        if (productsList == null){

                            productsList = new ArrayList<>();
                            productsList.add(productRow); //append new product to the list
                            productsByCategory.put(category, productsList); //put everything back in the dict

                        }



                    }
                    editor.apply();
                } catch (JSONException e) {

                }

            }

            // The adapter is rebuilt unconditionally. After a failed download it shows the
            // previous data; after a parse error it shows the products read before the failure.
            shopsAdapter = new OfferListAdapter(getContext(), productsList, productsByCategory, 2);

            shopsListView.setAdapter(shopsAdapter);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchShops((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result from fetchShops is passed through unchanged to applyShops.
            applyShops((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays up until applyShops dismisses it, whether the download succeeded or
            // failed.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.sthebestsfy));
            progressDialog.show();
        }
    }
}
