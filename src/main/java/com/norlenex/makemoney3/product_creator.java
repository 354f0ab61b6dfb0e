/*
 * Saves a user-shop product by posting it to the shop server. onCreate reads the stored Google id;
 * when extras are present, it prefills the form and takes the product and user ids from them. The
 * save button starts ProductUploader with the title, price and spinner index. The uploader adds
 * the stored latitude and longitude. On a reply it opens yourProducts and closes this screen; on a
 * failed request it shows a toast.
 */
package com.norlenex.makemoney3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Puts a product on sale in the user shop, at the place user_shop last found ("position"). Opened with
 * the extras Title, price, productID, userID, cat it edits that product (also after a renew).
 */
public class product_creator extends AppCompatActivity {
    EditText titleInput, priceInput;
    Spinner categoryChooser;
    String googleId;
    /**
     * Empty for a new product and set only from the productID extra, yet sent as prodId in both
     * cases.
     */
    String productId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_creator);
        titleInput = (EditText) findViewById(R.id.productcreator_title);
        priceInput = (EditText) findViewById(R.id.productcreator_price);
        categoryChooser = (Spinner) findViewById(R.id.productcreator_category);
        // Falls back to "0" when nothing is stored; in edit mode the userID extra replaces it.
        googleId = getSharedPreferences("google", MODE_PRIVATE).getString("id", "0");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            titleInput.setText(extras.getString("Title"));
            priceInput.setText(extras.getString("price"));
            productId = extras.getString("productID");
            googleId = extras.getString("userID");
            // The cat extra holds the spinner index as text, the same index that saving sends as
            // category.
            categoryChooser.setSelection(Integer.parseInt(extras.getString("cat")));
        }

        findViewById(R.id.productcreator_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order matters: doInBackground reads title, price and category index as
                // params[0], [1] and [2].
                new ProductUploader().execute(titleInput.getText().toString(), priceInput.getText().toString(),
                        String.valueOf(categoryChooser.getSelectedItemPosition()));
            }
        });
    }

    private class ProductUploader extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            SharedPreferences position = getSharedPreferences("position", MODE_PRIVATE);
            try {
                HttpURLConnection connect = (HttpURLConnection) new URL("http://shop.example/user_shop/upload_product.php").openConnection();
                connect.setRequestMethod("POST");
                connect.setDoOutput(true);
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(connect.getOutputStream(), "UTF-8"));
                // Each value is URL-encoded, so spaces or "&" in a title cannot split the form. A
                // missing "lat" or "longi" entry is sent as an empty string.
                bufferedWriter.write("googleID=" + URLEncoder.encode(googleId, "UTF-8")
                        + "&prodId=" + URLEncoder.encode(productId, "UTF-8")
                        + "&title=" + URLEncoder.encode(params[0], "UTF-8")
                        + "&price=" + URLEncoder.encode(params[1], "UTF-8")
                        + "&category=" + URLEncoder.encode(params[2], "UTF-8")
                        + "&lat=" + URLEncoder.encode(position.getString("lat", ""), "UTF-8")
                        + "&long=" + URLEncoder.encode(position.getString("longi", ""), "UTF-8"));
                bufferedWriter.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream(), "UTF-8"));
                // Only the first reply line is read. A null here (an empty body) or an IOException
                // above makes onPostExecute show the failure toast.
                String result = reader.readLine();
                reader.close();
                connect.disconnect();
                return result;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(product_creator.this, R.string.product_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(new Intent(product_creator.this, yourProducts.class));
            finish();
        }
    }
}
