/*
 * Lists nearby products offered by other users in two columns, one page at a time, with an
 * optional category filter. A location is needed before anything loads. onCreate either asks for
 * the location permission or registers GPS and network listeners. The first fix
 * (onLocationChanged), or after a grant the last known GPS position, stores latitude and longitude
 * and starts a ProductLoader. The loader posts position, category and offset off the main thread,
 * and showProducts rebuilds both columns from the JSON reply and advances offset. A one-second
 * handler loop toggles the load-next button, and a fading menu offers category change, the user's
 * own products and selling.
 */
package com.norlenex.makemoney3;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import app.offers.UrlFetcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class user_shop extends AppCompatActivity implements LocationListener, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Latitude of the last fix as text; it stays null until a location arrives, and fetchProducts
     * sends no request while it is null.
     */
    String latitude;
    String longitude;
    Button changeCategoriesButton;
    LocationManager locationManager;
    TextView currentCategoryText;
    Button yourProductsButton;
    Button loadNextButton;
    Context context = this;
    GoogleApiClient googleApiClient;
    RelativeLayout mainMenuLayout;
    RelativeLayout openMenuLayout;
    RelativeLayout closeMenuLayout1;
    RelativeLayout closeMenuLayout2;
    Button sellNewProductButton;
    /**
     * Total number of products the server reports for the current category, read from AMOUNT;
     * compared with offset to decide whether another page exists.
     */
    int totalAmount;
    Button backButton;
    /**
     * Position sent with each request; reset to 0 on a category change and raised by 10 after each
     * non-null reply, so it reads 10 once the first page has arrived.
     */
    int offset = 0;
    /**
     * Main-thread handler shared by the delayed fullscreen call, the one-second button loop and
     * the tutorial delays; onDestroy clears everything posted to it.
     */
    Handler handler = new Handler();
    ProgressDialog progressDialog;
    TextView emptyText;
    /**
     * Category sent to the server: empty for no filter, otherwise the dialog position minus one as
     * a decimal string.
     */
    String category = "";
    /**
     * Index of the tutorial step shown next: 0 for the shop overview, 1 for the earning menu.
     */
    int tutorialStep = 0;
    Boolean hasLoaded = false;


    @Override
    public AssetManager getAssets() {
        // Returns the assets through the resources object rather than through the base context.
        return getResources().getAssets();
    }

    /**
     * Builds and shows one showcase for the current tutorialStep; the hide listener advances the
     * step and calls back here, so the two steps form a chain.
     */
    public void showTutorial() {
        ShowcaseView.Builder sequence = new ShowcaseView.Builder(this);
        if (tutorialStep == 0) {

            sequence.setTarget(new ViewTarget(R.id.middleinuss, this));
            sequence.setContentTitle(getString(R.string.WTOSHOP));
            sequence.setContentText(getString(R.string.dontwannawait));

        }
        // Reaching the second step records usershop = 1 in SC_tutorials, so the check that
        // onCreate posts skips the tutorial on later visits.
        if (tutorialStep == 1) {
            sequence.setTarget(new ViewTarget(R.id.textView62, this));
            sequence.setContentTitle(getString(R.string.oruerarn));
            sequence.setContentText(getString(R.string.howtoearnmenu));
            SharedPreferences.Editor editorTutorialShown = getSharedPreferences("SC_tutorials", MODE_PRIVATE).edit();
            editorTutorialShown.putInt("usershop", 1);
            editorTutorialShown.apply();

        }


        sequence.withMaterialShowcase();
        sequence.setStyle(R.style.CustomShowcaseTheme2);
        sequence.hideOnTouchOutside();
        // Only closing step 0 leads on: tutorialStep becomes 1 and showTutorial runs again 500 ms
        // later; closing step 1 ends the sequence.
        sequence.setShowcaseEventListener(new SimpleShowcaseEventListener() {
            @Override
            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                if (tutorialStep < 1) {

                    showcaseView.hide();
                    tutorialStep = tutorialStep + 1;
                    if (!showcaseView.isShowing()) {
                        // show the next tutorial step after a short delay
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showTutorial();
                            }
                        }, 500);

                    }

                }

            }
        });

        sequence.build();

    }

    /**
     * Fades the menu out over 250 ms; fill-after keeps it transparent until the end, when the
     * animation is cleared and the layout set to GONE so it no longer takes space or touches.
     */
    public void hideMenu() {
        AlphaAnimation hideMenuAnim = new AlphaAnimation(1, 0);
        hideMenuAnim.setDuration(250);
        hideMenuAnim.setFillAfter(true);
        hideMenuAnim.setAnimationListener(new Animation.AnimationListener() {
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
        mainMenuLayout.setAnimation(hideMenuAnim);
        mainMenuLayout.startAnimation(hideMenuAnim);
    }

    @Override
    public void onClick(View v) {
        // The checks below are independent ifs, so one view id can trigger more than one of them.
        int id = v.getId();
        // Both close areas and the sell button hide the menu; the sell button also matches the
        // last check below.
        if (id == R.id.closemeuofusershop1 || id == R.id.closemeuofusershop2 || id == R.id.sell_new_product) {
            hideMenu();
        }
        if (id == R.id.openmeuofusershop) {
            // Fades the menu in over 500 ms and sets it VISIBLE only when the fade ends.
            AlphaAnimation showMenuAnim = new AlphaAnimation(0, 1);
            showMenuAnim.setDuration(500);
            showMenuAnim.setFillAfter(true);
            showMenuAnim.setAnimationListener(new Animation.AnimationListener() {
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
            mainMenuLayout.startAnimation(showMenuAnim);
        }

        if (id == R.id.backusershops) {
            finish();
        }
        // Opens the product creator and finishes this screen, so it is removed from the back
        // stack.
        if (id == R.id.sell_new_product) {
            Intent sellerIntent = new Intent(this, product_creator.class);
            startActivity(sellerIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_user_shop);
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Shown at once while the location and the first page are awaited; showProducts dismisses
        // it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.seachingprod));
        if (!progressDialog.isShowing())
            progressDialog.show();


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Before Jelly Bean, fullscreen is set through window flags one second later; on later
        // versions the status bar is hidden through the decor view and the action bar is hidden.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }, 1000);


        } else {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ActionBar actionBar = getSupportActionBar();
            actionBar.hide();
        }
        // Polls every second for the activity's lifetime: the load-next button shows once a page
        // has loaded and offset is still below totalAmount, and hides when offset reaches it.
        // Example: offset 10 and totalAmount 25 show it, 20 still shows it, and 30 hides it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!(offset == 0) && !(offset >= totalAmount)) {
                    loadNextButton.setVisibility(View.VISIBLE);
                }
                if (offset >= totalAmount) {
                    loadNextButton.setVisibility(View.INVISIBLE);
                }
                // Posting itself again keeps the loop running until onDestroy removes it.
                handler.postDelayed(this, 1000);
            }
        }, 1000);

        // The empty-list text starts hidden and showProducts shows it when AMOUNT is 0.
        emptyText = (TextView) findViewById(R.id.textView67);
        emptyText.setVisibility(View.GONE);

        yourProductsButton = (Button) findViewById(R.id.openyourproducts);
        yourProductsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user's own products and finishes this screen.
                Intent yourProducts = new Intent(user_shop.this, yourProducts.class);
                startActivity(yourProducts);
                user_shop.this.finish();
            }
        });
        loadNextButton = (Button) findViewById(R.id.loadnextusrprd);
        // Starts hidden; the polling loop above decides its visibility from then on.
        loadNextButton.setVisibility(View.INVISIBLE);
        loadNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the page at the current offset; showProducts clears both columns first, so
                // the new page replaces the one shown.
                new ProductLoader().execute(new String[0]);
                progressDialog.show();
            }
        });
        changeCategoriesButton = (Button) findViewById(R.id.change_categories);
        changeCategoriesButton.setOnClickListener(this);
        currentCategoryText = (TextView) findViewById(R.id.currently_usershopwatching_text);


        openMenuLayout = (RelativeLayout) findViewById(R.id.openmeuofusershop);
        openMenuLayout.setOnClickListener(this);
        // The menu container that hideMenu and the open handler in onClick fade out and in.
        mainMenuLayout = (RelativeLayout) findViewById(R.id.mainmenuofusershops);
        closeMenuLayout2 = (RelativeLayout) findViewById(R.id.closemeuofusershop2);
        closeMenuLayout2.setOnClickListener(this);
        closeMenuLayout1 = (RelativeLayout) findViewById(R.id.closemeuofusershop1);
        closeMenuLayout1.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.backusershops);
        backButton.setOnClickListener(this);

        changeCategoriesButton = (Button) findViewById(R.id.change_categories);
        // This listener replaces the one set on the same button above, so a tap opens the category
        // dialog instead of reaching onClick(View).
        changeCategoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder categoryDialogBuilder = new AlertDialog.Builder(user_shop.this);
                categoryDialogBuilder.setTitle(R.string.chosecat);
                // A choice's position in this array decides the category: entry 0 means no filter,
                // and every later entry maps to its position minus one.
                final String[] categorys = new String[]{getString(R.string.nofilter), getString(R.string.antiques), getString(R.string.art), getString(R.string.baby), getString(R.string.booky), getString(R.string.bizz), getString(R.string.cams), getString(R.string.natel), getString(R.string.kleider), getString(R.string.papermon), getString(R.string.collect), getString(R.string.comps), getString(R.string.conse), getString(R.string.crafts), getString(R.string.dolls), getString(R.string.dvdmovs), getString(R.string.giftcards), getString(R.string.grocery), getString(R.string.heatly), getString(R.string.homegarden), getString(R.string.jew), getString(R.string.music), getString(R.string.musins), getString(R.string.petsup), getString(R.string.pottery), getString(R.string.realest), getString(R.string.specserv), getString(R.string.sportgoo), getString(R.string.spomem), getString(R.string.stamps), getString(R.string.tickets), getString(R.string.toys), getString(R.string.travel), getString(R.string.videogam), getString(R.string.everythingelse)};
                categoryDialogBuilder.setItems(categorys, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Example: tapping the fourth entry (which = 3) sends category "2", and
                        // tapping entry 0 sends an empty category; the label shows the chosen name
                        // in both cases.
                        if (which == 0) {
                            category = "";
                            currentCategoryText.setText(categorys[which]);
                        } else {
                            category = Integer.toString(which - 1);
                            currentCategoryText.setText(categorys[which]);

                        }


                        hideMenu();
                        // Restarting at offset 0 makes the new category load from its first page.
                        offset = 0;

                        new ProductLoader().execute(new String[0]);
                        progressDialog.show();
                    }
                });
                categoryDialogBuilder.show();

            }
        });

        sellNewProductButton = (Button) findViewById(R.id.sell_new_product);
        sellNewProductButton.setOnClickListener(this);

        // Fine location is requested, with request code 1 as matched in
        // onRequestPermissionsResult, only when neither fine nor coarse location is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        } else {

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Both providers report at most once a second with no minimum distance; whichever
            // fires first reaches onLocationChanged, which unregisters this listener from both.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
            // Only on this already-granted path does the tutorial start, one second later, and
            // only while SC_tutorials has no usershop flag set.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int cents = context.getSharedPreferences("cents", MODE_PRIVATE).getInt("cents", 0);
                    SharedPreferences tutEn = getSharedPreferences("SC_tutorials", MODE_PRIVATE);
                    if (tutEn.getInt("usershop", 0) == 0) {
                        showTutorial();
                    }

                }
            }, 1000);

        }

    }

    /**
     * Fetches one page: doInBackground runs fetchProducts off the main thread, and onPostExecute
     * passes the reply string, or null, to showProducts on the main thread.
     */
    public class ProductLoader extends AsyncTask {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * Posts the location, category and offset as form fields and returns the whole response
         * body. It returns null with no request while latitude is unknown, and also returns null
         * on an IOException.
         */
        protected String fetchProducts(String... args) {
            UrlFetcher urlFetcher = new UrlFetcher();

            if (latitude == null) {
                return null;
            }
            String returnString = "";
            try {

                URL url = new URL("https://api.example/user_shop/get_products.php");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // Field names are lat, long, category and position; every name and value is
                // URL-encoded, and position carries offset.
                String postData = URLEncoder.encode("lat", "UTF-8") + "=" + URLEncoder.encode(latitude, "UTF-8") +
                        "&" + URLEncoder.encode("long", "UTF-8") + "=" + URLEncoder.encode(longitude, "UTF-8") +
                        "&" + URLEncoder.encode("category", "UTF-8") + "=" + URLEncoder.encode(category, "UTF-8") + "&" + URLEncoder.encode("position", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(offset), "UTF-8");

                bufferedWriter.write(postData);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                InputStream inputStream = httpURLConnection.getInputStream();

                // The reply is decoded as ISO-8859-1, and its lines are joined with no separator
                // between them.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    returnString += line;
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                return returnString;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;

        }

        /**
         * Dismisses the progress dialog, then on a non-null reply clears both columns and fills
         * them with this page's products; a null reply leaves the current list in place.
         */
        protected void showProducts(final String jsonStringToShow) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });


            if (jsonStringToShow != null) {
                // Two containers form the two columns that rows alternate between.
                final ViewGroup tableLayout1 = (ViewGroup) findViewById(R.id.container_user_shop1);
                final ViewGroup tableLayout2 = (ViewGroup) findViewById(R.id.container_user_shop2);
                if (tableLayout1.getChildCount() > 0) {
                    tableLayout1.removeAllViews();
                }
                if (tableLayout2.getChildCount() > 0) {
                    tableLayout2.removeAllViews();
                }

                try {
                    // The offset advances before parsing, so it moves by 10 even when the JSON
                    // below fails to parse.
                    offset = offset + 10;
                    JSONObject productsInShop = new JSONObject(jsonStringToShow);
                    // AMOUNT arrives as a string and is parsed to an int; 0 shows the empty text
                    // and any other value hides it.
                    totalAmount = Integer.parseInt(productsInShop.getString("AMOUNT"));
                    Log.d("jsomvali", category + Integer.toString(totalAmount));
                    if (totalAmount == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }
                    JSONArray products = productsInShop.getJSONArray("PRODUCTS");
                    for (int i = 0; i < products.length(); i++) {

                        JSONObject product = products.getJSONObject(i);

                        // These locals are final so the row's click listener can capture them; the
                        // local category shadows the field, so the viewer gets the product's own
                        // category.
                        final String title = product.getString("title");
                        final String price = product.getString("price");
                        final String googleId = product.getString("googleID");
                        final String productId = product.getString("productID");
                        final String category = product.getString("category");


                        final View layoutRowView = getLayoutInflater().inflate(R.layout.user_products_showcase, null);

                        final TextView titleView = (TextView) layoutRowView.findViewById(R.id.titel_usershop);
                        titleView.setText(title);
                        TextView priceView = (TextView) layoutRowView.findViewById(R.id.preis_usershop);
                        if (titleView != null) {
                            priceView.setText(price);
                        }
                        // Tapping a row opens the product viewer with its title, price, product
                        // id, the seller's googleID under userID, and its category.
                        layoutRowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent prductviewer = new Intent(getBaseContext(), productViewer.class);
                                prductviewer.putExtra("Title", title);
                                prductviewer.putExtra("price", price);
                                prductviewer.putExtra("productID", productId);
                                prductviewer.putExtra("userID", googleId);
                                prductviewer.putExtra("category", category);
                                startActivity(prductviewer);
                            }
                        });

                        final ImageView prodImage = (ImageView) layoutRowView.findViewById(R.id.titlebild_usershop);


                        // Glide loads the first picture into the row without blocking, from a path
                        // built from the seller id and the product id, tied to this activity.
                        Glide
                                .with(user_shop.this)
                                .load("http://api.example/user_shop/user_products/" + googleId + "/" + productId + "/pictures/1.jpg")

                                .into(prodImage);
                        // The block list is read from the blockproductlist preferences again for
                        // each product.
                        String blockstring = getSharedPreferences("blockproductlist", MODE_PRIVATE).getString("blockstring", "");


                        // products listed in the comma separated block list are not shown
                        if (blockstring.contains(",")) {
                            // Example: a blockstring of "12,45" splits into 12 and 45, so product
                            // 45 is skipped and product 7 is shown.
                            String[] mySplitToProducts = blockstring.split(",");
                            boolean blocked = false;
                            for (int z = 0; z < mySplitToProducts.length; z++) {
                                if (mySplitToProducts[z].equals(productId)) {
                                    blocked = true;
                                }
                            }
                            if (!blocked) {

                                // The column follows the product's index in the reply, counting
                                // blocked products: even indexes go to the first container, odd
                                // ones to the second.
                                if (i % 2 == 0) {
                                    tableLayout1.addView(layoutRowView);
                                } else {
                                    tableLayout2.addView(layoutRowView);
                                }

                            }
                        } else {
                            // Without a comma, the whole stored string is compared as a single
                            // product id.
                            if (!blockstring.equals(productId))
                                if (i % 2 == 0) {
                                    tableLayout1.addView(layoutRowView);
                                } else {
                                    tableLayout2.addView(layoutRowView);
                                }
                        }

                        // Each row fades in over one second; the fade starts whether or not the
                        // row was added.
                        AlphaAnimation fadeInAnim = new AlphaAnimation(0, 1);
                        fadeInAnim.setDuration(1000);
                        fadeInAnim.setFillAfter(true);
                        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                layoutRowView.setVisibility(View.VISIBLE);
                                layoutRowView.clearAnimation();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        layoutRowView.setAnimation(fadeInAnim);
                        layoutRowView.startAnimation(fadeInAnim);

                    }
                } catch (JSONException e) {
                    Log.d("jsomvali", String.valueOf(e));
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchProducts((String[]) params);
        }

        @Override
        protected void onPostExecute(Object products) {
            showProducts((String) products);
        }
    }


    /**
     * Handles the answer to the request with code 1 made in onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }
                    Location mLocation;
                    // A last known GPS fix is used at once: it is saved under lat and longi in the
                    // position preferences and the first page is loaded; without one, both
                    // providers are registered and onLocationChanged does the same work.
                    mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (mLocation != null) {
                        Log.e("TAG", "GPS is on");
                        latitude = String.valueOf(mLocation.getLatitude());
                        longitude = String.valueOf(mLocation.getLongitude());

                        SharedPreferences.Editor latLngEd = user_shop.this.getSharedPreferences("position", MODE_PRIVATE).edit();

                        latLngEd.putString("lat", latitude).apply();
                        latLngEd.putString("longi", longitude).apply();
                        new ProductLoader().execute(new String[0]);
                        progressDialog.show();
                    } else {
                        // no last known GPS fix, request location updates
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
                    }
                } else {
                    // On denial no listener is registered, so latitude stays null and no page
                    // loads.
                    Toast.makeText(this, "Permission denied to access location for products", Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removing the updates first means only the first fix is acted on, so one load starts per
        // registration.
        locationManager.removeUpdates(this);
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
        Log.d("locationlog", latitude);
        // Saved as lat and longi in the position preferences, the same keys the permission path
        // writes.
        SharedPreferences.Editor latLngEd = user_shop.this.getSharedPreferences("position", MODE_PRIVATE).edit();

        latLngEd.putString("lat", latitude).apply();
        latLngEd.putString("longi", longitude).apply();
        new ProductLoader().execute(new String[0]);
        progressDialog.show();


    }

    @Override
    protected void onPause() {
        // Stops location updates while the screen is not in front; onResume registers them again
        // only if no fix has arrived yet.
        super.onPause();
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // still waiting for the first fix: ask again for the updates that onPause removed
        if (latitude == null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing every callback stops the one-second button loop and any pending tutorial step
        // once the activity is gone.
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // A change in provider status, and each provider being enabled or disabled below, shows a
        // toast with the provider's name.
        Toast.makeText(this, provider, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, provider, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, provider, Toast.LENGTH_SHORT).show();
    }

    /**
     * The Play Services connection callbacks do no work here.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
