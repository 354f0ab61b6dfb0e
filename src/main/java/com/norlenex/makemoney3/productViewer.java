/*
 * Displays one user-shop product from its intent extras and lets the user block it. onCreate fills
 * the title and price, and takes the category name by using the numeric category extra as an index
 * into the productcategories array. Glide loads the product's first picture from a path built from
 * the userID and productID extras. The block button adds the id to a stored comma-separated list
 * and closes the screen.
 */
package com.norlenex.makemoney3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Shows one product of the user shop (extras Title, price, productID, userID, category). The user
 * can block it: its id joins "blockproductlist"/"blockstring", which user_shop leaves out of the list.
 */
public class productViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_viewer);
        Bundle extras = getIntent().getExtras();
        // Declared final so the click listener below can still read it after onCreate returns.
        final String productId = extras.getString("productID");
        ((TextView) findViewById(R.id.productviewer_title)).setText(extras.getString("Title"));
        ((TextView) findViewById(R.id.productviewer_price)).setText(extras.getString("price"));
        ((TextView) findViewById(R.id.productviewer_category)).setText(
                getResources().getStringArray(R.array.productcategories)[Integer.parseInt(extras.getString("category"))]);
        Glide.with(this)
                .load("http://api.example/user_shop/user_products/" + extras.getString("userID") + "/" + productId + "/pictures/1.jpg")
                .into((ImageView) findViewById(R.id.productviewer_picture));

        findViewById(R.id.productviewer_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences blockList = getSharedPreferences("blockproductlist", MODE_PRIVATE);
                String blockstring = blockList.getString("blockstring", "");
                // An empty list gets the bare id, and each later id follows a comma, so the string
                // never starts with a comma; e.g. "" then 7 then 9 gives "7", then "7,9". Blocking
                // the same product again appends its id a second time.
                blockList.edit().putString("blockstring", blockstring.isEmpty() ? productId : blockstring + "," + productId).apply();
                finish();
            }
        });
    }
}
