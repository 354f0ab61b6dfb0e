/*
 * Lists the signed-in user's own shop products and lets the user act on each one. onCreate reads
 * the user id from the "google" preferences and starts a ProductListTask, which posts the id and a
 * paging offset to the server and lays out each returned product as a card in two columns. Tapping
 * a card either opens product_creator for editing, or starts an AccessRequestTask that fetches a
 * buyer's address or asks the server to renew the product. Fields such as position, totalAmount,
 * productIdToRenew, title, price and category are shared between the activity, its tasks and its
 * click handlers, so a tap must copy its card's values into them before a task reads them. A
 * repeating Handler loop keeps the load-more button in step with position and totalAmount.
 */
package com.norlenex.makemoney3;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class yourProducts extends AppCompatActivity {
    /**
     * Runs the repeating fullscreen and load-more visibility loop on the UI thread; onDestroy
     * clears all of its pending callbacks.
     */
    Handler handler = new Handler();
    /**
     * title, price and category are overwritten by each parsed product and again by each card tap,
     * and AccessRequestTask reads whichever values were written last.
     */
    String googleId, title, price, views, sold, ownerId, category;
    /**
     * Set by a card tap so that AccessRequestTask knows which product to fetch or renew.
     */
    String productIdToRenew;
    Button newProductButton, loadMoreButton;
    /**
     * Offset sent with each list request; it grows by 10 per successful response, so the third
     * request sends 20.
     */
    int position;
    /**
     * Total product count reported by the server as AMOUNT; compared with position to decide
     * whether more pages exist.
     */
    int totalAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_products);

        // Starts one second after creation; on Jelly Bean and later it reposts itself every 100
        // ms, while on older versions it runs only once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    View decorView = getWindow().getDecorView();
                    // Hide the status bar.
                    int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                    decorView.setSystemUiVisibility(uiOptions);
                    // Remember that you should never show the action bar if the
                    // status bar is hidden, so hide that too if necessary.
                    ActionBar actionBar = getSupportActionBar();
                    assert actionBar != null;

                    actionBar.hide();
                    // Example: with AMOUNT 25, after the first page position is 10, so the button
                    // shows; after the third page position is 30, so it hides. While position is
                    // still 0 neither branch shows it.
                    if (position != 0 && position < totalAmount) {
                        loadMoreButton.setVisibility(View.VISIBLE);
                    }
                    if (position >= totalAmount) {
                        loadMoreButton.setVisibility(View.INVISIBLE);
                    }
                    handler.postDelayed(this, 100);
                }
            }
        }, 1000);

        newProductButton = (Button) findViewById(R.id.newprodurprod);
        newProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(yourProducts.this, product_creator.class);
                startActivity(intent);
                // The activity is finished, so returning from the creator does not land back on
                // this list.
                finish();
            }
        });

        SharedPreferences googlePrefs = getSharedPreferences("google", MODE_PRIVATE);
        // Falls back to "0" when no id has been stored; that value is sent to the server as is.
        googleId = googlePrefs.getString("id", "0");
        ProductListTask productListTask = new ProductListTask();
        // Loads the first page with position 0.
        productListTask.execute();

        loadMoreButton = (Button) findViewById(R.id.loadnextyourprd);
        // Hidden until the handler loop finds that more products remain.
        loadMoreButton.setVisibility(View.INVISIBLE);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh task is needed for each page because an AsyncTask instance can execute
                // only once; the request uses the current position.
                ProductListTask productListTask = new ProductListTask();
                productListTask.execute();
            }
        });

        Button goBack = (Button) findViewById(R.id.backyourProducts);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(yourProducts.this, user_shop.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending Runnable, which stops the 100 ms loop after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Fetches one page of the user's products in the background and builds their cards on the UI
     * thread; the page size is taken to be 10 by the position increment.
     */
    private class ProductListTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            BufferedReader reader;
            String line;
            // Stays null if any IOException occurs, which makes onPostExecute skip the page
            // entirely.
            String result = null;
            StringBuilder sb;
            OutputStream outputStream;

            try {

                java.net.URL address = new java.net.URL("http://shop.example/user_shop/get_your_products" +
                        ".php");
                java.net.HttpURLConnection connect = (java.net.HttpURLConnection) address.openConnection();
                connect.setRequestMethod("POST");
                connect.setDoOutput(true);
                connect.setDoInput(true);

                outputStream = connect.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // Form-encoded body with fields gid and position, for example gid=0&position=10
                // when the id default is in use.
                String dataOut = URLEncoder.encode("gid","UTF-8")+"="+URLEncoder.encode(googleId, "UTF-8")
                        + "&"+URLEncoder.encode("position", "UTF-8")+"="+URLEncoder.encode(String.valueOf
                        (position), "UTF-8");
                bufferedWriter.write(dataOut);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                java.io.InputStream jsonInputStream = connect.getInputStream();

                // The reply is decoded as ISO-8859-1, and line breaks are dropped by readLine, so
                // the JSON reaches the parser as one line.
                reader = new BufferedReader(new java.io.InputStreamReader(jsonInputStream, "iso-8859-1"));
                sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                jsonInputStream.close();
                connect.disconnect();

                result = sb.toString();
            } catch (java.io.IOException e) {
                e.printStackTrace();

            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String data) {
            if (data != null) {
                try {
                    // Incremented before parsing, so a reply that is not valid JSON still advances
                    // the offset by 10.
                    position = position + 10;
                    JSONObject jsonObject = new JSONObject(data);
                    // AMOUNT arrives as a string and is parsed to int; a non-numeric value throws
                    // NumberFormatException, which the JSONException catch does not handle.
                    totalAmount = Integer.parseInt(jsonObject.getString("AMOUNT"));
                    JSONArray productArray = jsonObject.getJSONArray("PRODUCTS");

                    for (int i = 0; i < productArray.length(); i++) {
                        final JSONObject jsonProduct = productArray.getJSONObject(i);
                        title = jsonProduct.getString("title");
                        price = jsonProduct.getString("price");
                        views = jsonProduct.getString("views");
                        sold = jsonProduct.getString("sold");
                        // Owner id of the product, used only to build the thumbnail path.
                        ownerId = jsonProduct.getString("googleID");
                        // Final copies are captured by the click listener, because the activity's
                        // title and price fields change with each later product.
                        final String title = jsonProduct.getString("title");
                        final String price = jsonProduct.getString("price");
                        category = jsonProduct.getString("category");
                        final String productCategory = category;
                        final String productId = jsonProduct.getString("productID");
                        final String expireTime = jsonProduct.getString("expiretime");
                        Log.d("jsomvali", category);
                        // expiretime is read as epoch milliseconds, and Calendar.getInstance
                        // splits it into fields in the device's default time zone.
                        long millis=Long.parseLong(expireTime);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(millis);
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minutes = calendar.get(Calendar.MINUTE);

                        ViewGroup productContainer1 = (ViewGroup) findViewById(R.id.container_your_products1);
                        ViewGroup productContainer2 = (ViewGroup) findViewById(R.id.container_your_products2);
                        LayoutInflater inflater = getLayoutInflater();
                        // Each product gets its own card view, which is filled in here and then
                        // added to one of the two columns.
                        final View productView = inflater.inflate(R.layout.user_products_showcase, null);

                        LinearLayout productContainer= (LinearLayout) productView.findViewById(R.id.yourprodcontainer);

                        TextView header =(TextView) productView.findViewById(R.id.titel_usershop);
                        header.setText(yourProducts.this.title);
                        TextView priceView=(TextView) productView.findViewById(R.id.preis_usershop);
                        // Only the price setter is guarded here; the title was already set on
                        // header one line earlier.
                        if (header!=null) {
                            priceView.setText(yourProducts.this.price);
                        }
                        TextView viewTextView = new TextView(yourProducts.this);
                        viewTextView.setText(getString(R.string.views) + yourProducts.this.views);
                        productContainer.addView(viewTextView);

                        // The sold flag is parsed as a number: 0 means unsold, 2 means banned, and
                        // any other positive value means sold.
                        final double soldCount = Double.valueOf(yourProducts.this.sold);

                        if (soldCount > 0){
                            TextView soldTextView = new TextView(yourProducts.this);
                            soldTextView.setText(R.string.sold);
                            // Sold cards get a lime green background; the banned case below
                            // replaces both the text and the colour.
                            productContainer.setBackgroundResource(R.color.limegreen);

                            if(soldCount == 2){
                                soldTextView.setText(R.string.banned);
                                productContainer.setBackgroundResource(R.color.colorPrimaryDark);
                            }

                            productContainer.addView(soldTextView);
                        }
                        Boolean hasExpired = false;
                        // The expiry line appears only when the raw sold string is exactly "0".
                        if(sold.equals("0")){
                            TextView expTextView = new TextView(yourProducts.this);
                            // Calendar.MONTH is zero-based
                            expTextView.setText(getString(R.string.expdat)+": "+hour+":"+minutes+" "+day+"."+(month + 1)+"."+year);
                            long timeNow = System.currentTimeMillis();
                            // Once the expiry moment has passed, the date text is replaced by the
                            // expired message and the card turns light red.
                            if (timeNow>millis){
                                productContainer.setBackgroundResource(R.color.lightred);
                                expTextView.setText(R.string.expir);
                                hasExpired = true;
                            }
                            productContainer.addView(expTextView);
                        }
                        // Final copy so the click listener can read the expiry state of this card.
                        final Boolean isExpired=hasExpired;

                        productView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Copies this card's data into the shared activity fields before
                                // any AccessRequestTask runs, since that task and its result
                                // handler read the fields rather than arguments.
                                productIdToRenew = productId;
                                yourProducts.this.title = title;
                                yourProducts.this.price = price;
                                category = productCategory;
                                if(soldCount > 0){
                                    if(soldCount == 2){
                                        // Banned products only show a toast; no request is made.
                                        Toast.makeText(yourProducts.this, R.string.thisband, Toast.LENGTH_SHORT).show();
                                    }else{
                                        AccessRequestTask accessRequestTask = new AccessRequestTask(yourProducts.this);
                                        // A sold product fetches the buyer's address text file.
                                        accessRequestTask.execute("dl");
                                    }
                                }else{
                                    if(isExpired){
                                        AlertDialog.Builder expiredDialog = new AlertDialog.Builder(yourProducts.this);
                                        expiredDialog.setMessage(R.string.thishasexpired);
                                        expiredDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AccessRequestTask accessRequestTask = new AccessRequestTask(yourProducts.this);
                                                // Renewal is requested only after the user confirms
                                                // the expired dialog; the negative button does
                                                // nothing.
                                                accessRequestTask.execute("renew");
                                            }
                                        });
                                        expiredDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        expiredDialog.show();

                                    }else{
                                        // An active, unsold product opens the editor with its data
                                        // passed as extras, and this list is finished.
                                        Intent intent = new Intent(getBaseContext(), product_creator.class);
                                        intent.putExtra("Title", title);
                                        intent.putExtra("price", price);
                                        intent.putExtra("productID",productId);
                                        intent.putExtra("userID",googleId);
                                        intent.putExtra("cat",category);
                                        startActivity(intent);
                                        finish();
                                    }

                                }

                            }
                        });
                        ImageView thumbnailView = (ImageView) productView.findViewById(R.id.titlebild_usershop);

                        ThumbnailTask thumbnailTask = new ThumbnailTask(thumbnailView);
                        // The thumbnail is always the first picture stored under the owner's
                        // folder and the product's folder.
                        thumbnailTask.execute("http://shop.example/user_shop/" +
                                "user_products/" + ownerId + "/" + productId + "/" + "pictures/1.jpg");

                        // Even indexes go to the first column and odd indexes to the second; i
                        // restarts at 0 on every page, so each page begins in the first column.
                        if((i%2)==0){
                            productContainer1.addView(productView);
                        }
                        else{
                            productContainer2.addView(productView);
                        }
             
                        // A half-second fade from fully transparent to opaque; fill-after keeps
                        // the final alpha until the end listener clears the animation.
                        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;

                        fadeIn.setDuration(500);
                        fadeIn.setFillAfter(true);

                        fadeIn.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                productView.setVisibility(View.VISIBLE);
                                productView.clearAnimation();
                            }
                            public void onAnimationRepeat(Animation animation) {
                            }
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        productView.setAnimation(fadeIn);
                        productView.startAnimation(fadeIn);
                    }

                } catch (org.json.JSONException e) {
                    Log.d("jsomvali", String.valueOf(e));
                }

            }
        }
        /**
         * Downloads one image per card and places it into the ImageView given to its constructor.
         */
        private class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
            private ImageView imageView;

            public ThumbnailTask(ImageView imageView) {
                this.imageView = imageView;
            }
            @Override
            protected Bitmap doInBackground(String... params) {
                // Bitmap Inhalte definieren

                Bitmap bitmap = null;
                String url = params[0];

                try {
                    // openStream performs a plain GET; any failure, including a decode failure,
                    // leaves bitmap null.
                    InputStream inputStream = new java.net.URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap clears the image, so a failed download leaves the card without a
                // thumbnail.
                imageView.setImageBitmap(bitmap);
            }
        }
    }
    /**
     * Runs one of two server actions chosen by its single execute argument: "dl" reads a sold
     * product's address text, and "renew" asks the server to renew the product. Both actions use
     * the shared googleId and productIdToRenew.
     */
    private class AccessRequestTask extends AsyncTask<String, Void, String > {
        AccessRequestTask(yourProducts yourProducts) {
            Dialog progressDialog;
            progressDialog = new Dialog(yourProducts);
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connect;
            String line;
            String result = null;
            BufferedReader bufferedReader;
            StringBuilder stringBuilder;

            // Set in the background thread and read later by handleResult on the UI thread; any
            // argument other than "dl" or "renew" leaves result null.
            mode = params[0];
            OutputStream out;

            if(mode.equals("dl")){
                try {
                    // The address is a text file under the seller's product folder, requested over
                    // HTTPS with a POST whose body is empty.
                    java.net.URL url = new java.net.URL("https://shop.example/user_shop/user_products/"+ googleId + "/" + productIdToRenew + "/address.txt");

                    connect = (java.net.HttpURLConnection) url.openConnection();
                    connect.setRequestMethod("POST");
                    connect.setDoOutput(true);
                    connect.setDoInput(true);

                    // The output stream is opened and closed without any data, so the POST is sent
                    // with an empty body.
                    out = connect.getOutputStream();

                    out.close();

                    InputStream inputStream = connect.getInputStream();

                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                    stringBuilder = new StringBuilder();
                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line is prefixed with a newline, so the result starts with a line
                        // break that separates it from the success text in the dialog.
                        stringBuilder.append("\n").append(line);
                    }
                    bufferedReader.close();
                    inputStream.close();
                    connect.disconnect();

                    result = stringBuilder.toString();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(mode.equals("renew")){
               try{
                   java.net.URL url = new java.net.URL("http://shop.example/user_shop/access_product.php");

                   connect = (java.net.HttpURLConnection) url.openConnection();
                   connect.setRequestMethod("POST");
                   connect.setDoOutput(true);
                   connect.setDoInput(true);

                   out = connect.getOutputStream();
                   BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                   // Form-encoded body with fields googleID, prodId and mode=renew.
                   String dataOut = URLEncoder.encode("googleID","UTF-8")+"="+URLEncoder.encode(googleId, "UTF-8") + "&"+URLEncoder.encode("prodId","UTF-8")+"="+URLEncoder.encode(productIdToRenew, "UTF-8")
                           +"&"+URLEncoder.encode("mode","UTF-8")+"="+URLEncoder.encode("renew", "UTF-8");
                   bufferedWriter.write(dataOut);
                   bufferedWriter.flush();
                   bufferedWriter.close();
                   out.close();

                   InputStream inputStream = connect.getInputStream();

                   bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                   stringBuilder = new StringBuilder();
                   // Lines are joined without separators, so a reply such as "5" followed by a
                   // newline becomes "5" and can be parsed as an integer.
                   while ((line = bufferedReader.readLine()) != null) {
                       stringBuilder.append(line);
                   }
                   bufferedReader.close();
                   inputStream.close();
                   connect.disconnect();

                   result = stringBuilder.toString();

               }catch (MalformedURLException e) {
                   e.printStackTrace();
               } catch (UnsupportedEncodingException e) {
                   e.printStackTrace();
               } catch (ProtocolException e) {
                   e.printStackTrace();
               } catch (IOException e){
                   e.printStackTrace();
               }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Either "dl" or "renew"; filled in by doInBackground from params[0].
         */
        String mode;
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String jsonString) {

            handleResult(jsonString);
        }

        /**
         * Aktionen mit den heruntergeladenen Daten
         * @param jsonString Antwort des Servers
         */
        protected void handleResult(String jsonString) {

            // A null result, which comes from a network failure, produces no dialog and no toast.
            if(jsonString != null) {
                if(mode.equals("dl")){
                    AlertDialog.Builder addressDialog = new AlertDialog.Builder(yourProducts.this);
                    // Shows the success text, then the address lines, then the buy text, separated
                    // by a blank line.
                    addressDialog.setMessage(getString(R.string.yousuccesstext) + jsonString + "\n\n"
                            + getString(R.string.thebuytext));
                    addressDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AccessRequestTask accessRequestTask = new AccessRequestTask(yourProducts.this);
                            // Pressing OK on the address dialog starts a renew request for the
                            // same stored product id.
                            accessRequestTask.execute("renew");
                        }
                    });
                    addressDialog.show();
                }
                if(mode.equals("renew")){
                    int renewAnswer;
                    try {
                        // Example: "3" opens the editor; "1" or "0" shows the toast; non-numeric
                        // text becomes 0 through the catch and also shows the toast.
                        renewAnswer = Integer.valueOf(jsonString);
                    } catch (NumberFormatException e) {
                        renewAnswer = 0; // an error text renews nothing
                    }
                    if(renewAnswer>1){
                       //renew product
                        Intent intent = new Intent(getBaseContext(), product_creator.class);
                        // Uses the values stored by the last card tap, not values from the server
                        // reply.
                        intent.putExtra("Title", yourProducts.this.title);
                        intent.putExtra("price", yourProducts.this.price);
                        intent.putExtra("productID", productIdToRenew);
                        intent.putExtra("userID",googleId);
                        intent.putExtra("cat",category);
                        startActivity(intent);
                        finish();
                    }else{
                        Toast.makeText(yourProducts.this, "Not enough credits or server error", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
