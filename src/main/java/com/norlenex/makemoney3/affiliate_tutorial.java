/*
 * Walks the user through a slide-style guide on a single screen: each tap on the next button
 * raises a step counter, and the click handler rewrites the caption and shows, hides or swaps the
 * images for that step. onCreate must run first, because it looks up every view and hides all
 * eight images so that the steps can reveal them one by one. From step 16 the images are clickable
 * too, and each opens an outside page through an ACTION_VIEW intent. At step 18 it stores a
 * preference flag, opens the offers screen and closes itself.
 */
package com.norlenex.makemoney3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Acts as the click listener for both the next button and the images, and tells them apart by view
 * id in onClick.
 */
public class affiliate_tutorial extends AppCompatActivity implements View.OnClickListener{

    TextView tutorialText;

    /**
     * The images share screen positions across the steps, so several are reused with other
     * pictures; facebookIcon, for example, shows a question mark at step 6, an ads picture at step
     * 7 and the Facebook picture again at step 10.
     */
    ImageView facebookIcon, entrepreneurIcon, youtubeIcon, commentsIcon, earningsIcon, emailIcon, instagramIcon, adwordsIcon;

    Button nextButton;
    /**
     * Counts next taps; it starts at 0 and each tap raises it before the checks, so the first tap
     * shows step 1, and values above 18 match no branch.
     */
    int step = 0;
    private final Handler handler = new Handler();

    @Override
    public void onClick(View view)
    {
        // Next-button taps and image taps all arrive here; the image cases can only fire after
        // step 16 has attached this listener to the images.
        switch(view.getId())
        {

            case R.id.next_tutorial:
            {
                // Raised before the checks, so each tap runs exactly the one block whose number
                // equals the new value.
                step++;
                if(step == 1) {
                    // Steps 1 to 5 each reveal one more image while the caption changes.
                    tutorialText.setText("In this section, you are the seller of digital products.");
                    facebookIcon.setVisibility(View.VISIBLE);
                }
                if(step == 2)
                {
                    tutorialText.setText("You can choose between many different product!");
                    entrepreneurIcon.setVisibility(View.VISIBLE);
                }
                if(step == 3)
                {
                    tutorialText.setText("Choose a product, of which you think you could sell the best!");
                    youtubeIcon.setVisibility(View.VISIBLE);
                }
                if(step == 4)
                {
                    tutorialText.setText("Because the better you can sell your product, the bigger is the amount of potential customer!");
                    commentsIcon.setVisibility(View.VISIBLE);
                }
                if(step == 5)
                {
                    tutorialText.setText("And the more you sell the more you EARN!");
                    earningsIcon.setVisibility(View.VISIBLE);
                }
                if(step == 6)
                {
                    tutorialText.setText("but where to find people to buy your product?");
                    // Hides the images shown in steps 2 to 5 and reuses the first image for a
                    // question picture, so the advertising part starts on a nearly empty screen.
                    earningsIcon.setVisibility(View.INVISIBLE);
                    commentsIcon.setVisibility(View.INVISIBLE);
                    youtubeIcon.setVisibility(View.INVISIBLE);
                    entrepreneurIcon.setVisibility(View.INVISIBLE);
                    facebookIcon.setImageResource(R.mipmap.question);
                }
                if(step == 7)
                {
                    tutorialText.setText("simple answer: advertising!");
                    facebookIcon.setImageResource(R.mipmap.ads);
                }
                if(step == 8)
                {
                    // Only the caption changes here; the ads picture from step 7 stays.
                    tutorialText.setText("there are thousands ways to promote your product! here are a few:");
                }
                if(step == 9)
                {
                    tutorialText.setText("email - marketing");
                    // Replaces the advertising picture with the email image; the first image comes
                    // back at step 10 with its Facebook picture.
                    facebookIcon.setVisibility(View.INVISIBLE);
                    emailIcon.setVisibility(View.VISIBLE);
                }
                if(step == 10)
                {
                    tutorialText.setText("facebook - audiences");
                    facebookIcon.setVisibility(View.VISIBLE);
                    facebookIcon.setImageResource(R.mipmap.facebook);
                }
                if(step == 11)
                {
                    tutorialText.setText("instagram promoting");
                    instagramIcon.setVisibility(View.VISIBLE);
                }
                if(step == 12)
                {
                    tutorialText.setText("google adWords");
                    adwordsIcon.setVisibility(View.VISIBLE);
                }
                if(step == 13)
                {
                    tutorialText.setText("refering to your friends");
                    // Images hidden at step 6 come back here and in the next two steps, each with
                    // a new picture matching the channel named in the caption.
                    entrepreneurIcon.setVisibility(View.VISIBLE);
                    entrepreneurIcon.setImageResource(R.mipmap.friends);
                }
                if(step == 14)
                {
                    tutorialText.setText("youtube video promoting");
                    youtubeIcon.setVisibility(View.VISIBLE);
                    youtubeIcon.setImageResource(R.mipmap.youtube);
                }
                if(step == 15)
                {
                    tutorialText.setText("comment in blogs, social media, under videos, make yourself heard!");
                    commentsIcon.setVisibility(View.VISIBLE);
                    commentsIcon.setImageResource(R.mipmap.comments);
                }

                if(step == 16)
                {
                    tutorialText.setText("you can click on a picture if you want more information about one!");
                    // Listeners are attached only now, so taps on the images before this step do
                    // nothing; earningsIcon never gets one, and no case below matches its id.
                    facebookIcon.setOnClickListener(this);
                    youtubeIcon.setOnClickListener(this);
                    commentsIcon.setOnClickListener(this);
                    entrepreneurIcon.setOnClickListener(this);
                    adwordsIcon.setOnClickListener(this);
                    instagramIcon.setOnClickListener(this);
                    emailIcon.setOnClickListener(this);
                }

                if(step == 17)
                {
                    // Only the caption changes; the next tap leaves the guide.
                    tutorialText.setText("Thats all! you've finished the guide. now go out and get rich!!");
                }
                if(step == 18)
                {
                    // apply() writes in the background, and finish() removes this screen so Back
                    // does not return to the tutorial.
                    SharedPreferences tutoOpener = getSharedPreferences("tutopener", MODE_PRIVATE);
                    SharedPreferences.Editor editor = tutoOpener.edit();
                    // Stores false under this key in the private preferences file before the
                    // screen is left.
                    editor.putBoolean("tutopeneraffi", false);
                    editor.apply();
                    startActivity(new Intent(this, Affilate_offers.class));
                    finish();
                }
                break;
            }

            // Each image case opens its page in whichever app handles ACTION_VIEW for a web
            // address, and the guide stays on its current step underneath.
            case R.id.imageView4:
            {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/business/products/ads")));
                break;
            }

            case R.id.imageView13:
            {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.digitalorganics.com.au/social-media-marketing/video-marketing/what-is-youtube-marketing/")));
                break;
            }

            case R.id.imageView14:
            {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://raventools.com/blog/complete-guide-comment-marketing/")));
                break;
            }
            case R.id.imageView12:
            {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.entrepreneur.com/article/179084")));
                break;
            }

            case R.id.imageView18:
            {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.google.com/adwords")));
                break;
            }

            case R.id.imageView16:
            {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://blog.kissmetrics.com/beginners-guide-email-marketing/")));
                break;
            }

            case R.id.imageView17:
            {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://blog.kissmetrics.com/drive-sales-with-instagram/")));
                break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, or findViewById has nothing to search.
        setContentView(R.layout.activity_affiliate_tutorial);

        //get Fullscreen
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before Jelly Bean the window fullscreen flag hides the status bar; later versions
            // set the decor view's system UI flag and also hide the support action bar.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            ActionBar actionBar = getSupportActionBar();
            assert actionBar != null;
            actionBar.hide();
        }



        // Every field used by onClick is assigned here, so a tap can only arrive after these
        // lookups.
        tutorialText = (TextView)findViewById(R.id.tutorial_text);

        nextButton = (Button)findViewById(R.id.next_tutorial);
        // Only the next button listens from the start; the images get the listener at step 16.
        nextButton.setOnClickListener(this);

        facebookIcon = (ImageView)findViewById(R.id.imageView4);
        // Each image starts invisible so that the steps can reveal it later.
        facebookIcon.setVisibility(View.INVISIBLE);

        entrepreneurIcon = (ImageView)findViewById(R.id.imageView12);
        entrepreneurIcon.setVisibility(View.INVISIBLE);

        youtubeIcon = (ImageView)findViewById(R.id.imageView13);
        youtubeIcon.setVisibility(View.INVISIBLE);

        commentsIcon = (ImageView)findViewById(R.id.imageView14);
        commentsIcon.setVisibility(View.INVISIBLE);

        earningsIcon = (ImageView)findViewById(R.id.imageView15);
        earningsIcon.setVisibility(View.INVISIBLE);

        emailIcon = (ImageView)findViewById(R.id.imageView16);
        emailIcon.setVisibility(View.INVISIBLE);

        instagramIcon = (ImageView)findViewById(R.id.imageView17);
        instagramIcon.setVisibility(View.INVISIBLE);

        adwordsIcon = (ImageView)findViewById(R.id.imageView18);
        adwordsIcon.setVisibility(View.INVISIBLE);




    }

}
