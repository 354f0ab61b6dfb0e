/*
 * Hosts a two-tab pager, shops and analytics, and lays one-time ShowcaseView tutorials over it.
 * onCreate connects a TabsPagerAdapter to the ViewPager and TabLayout and hides the system bar. It
 * then starts a loop on the handler that reads the "SC_tutorials" preferences every 500 ms and
 * calls showTutorial for the selected tab while that tab's flag is still 0. showTutorial writes
 * the flag as it builds the showcase, which stops the loop from showing it again. tutorialStep and
 * tutorialPhase carry the two-screen shop tutorial across hide callbacks, and onDestroy removes
 * every pending runnable.
 */
package com.norlenex.makemoney3;

import app.offers.AnalyticsFragment;
import app.offers.ShopFragment;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;

public class Affilate_offers extends AppCompatActivity implements AnalyticsFragment.OnFragmentInteractionListener, ShopFragment.OnShopInteractionListener {
    /**
     * Kept as a field so the polling runnable can read which tab is selected.
     */
    TabLayout tabLayout;
    /**
     * Picks which shop-tutorial screen to build next: 0 for the first target, 1 for textView62.
     */
    int tutorialStep = 0;
    Handler handler = new Handler();
    /**
     * Stays 1 while the first shop screen may still lead to the second one; it is set to 2 once
     * the second screen has been built, so hiding that screen does not chain again.
     */
    int tutorialPhase = 1;

    /**
     * step is the tab position passed in by the polling loop: 0 builds a shop screen, 1 builds the
     * analytics screen, and any other value builds nothing.
     */
    public void showTutorial(int step){


        if(step==0){
            ShowcaseView.Builder showCase = new ShowcaseView.Builder(this);
            if(tutorialStep==0){
                showCase.setTarget(new ViewTarget(R.id.imageView19, this));
                showCase.setContentTitle(getString(R.string.shopssc));
                showCase.setContentText(getString(R.string.tellosc));

                // The flag is stored here, while the screen is being built, so the next 500 ms
                // pass in onCreate reads 1 and does not build the shop tutorial again.
                SharedPreferences.Editor e = getSharedPreferences("SC_tutorials", MODE_PRIVATE).edit();
                e.putInt("affiliate_shops", 1);
                e.apply();
            }
            // This is reached only through the delayed re-call in the hide listener, after tutorialStep has been
            // raised to 1.
            if(tutorialStep==1){
                showCase.setTarget(new ViewTarget(R.id.textView62, this));
                showCase.setContentTitle(getString(R.string.chacsc));
            }
            showCase.setStyle(R.style.CustomShowcaseTheme2);
            showCase.hideOnTouchOutside();
            showCase.setShowcaseEventListener(new SimpleShowcaseEventListener() {
                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    // Trace: hiding the first screen with tutorialStep 0 and phase 1 raises
                    // tutorialStep to 1 and schedules a rebuild 500 ms later. The rebuild shows
                    // the textView62 screen, then resets tutorialStep to 0 and sets phase to 2, so
                    // hiding the second screen fails this test and the chain ends.
                    if (tutorialStep < 1 && tutorialPhase == 1){
                        showcaseView.hide();
                        tutorialStep++;
                        // The rebuild is scheduled only when showcaseView.isShowing() returns false.
                        if(!showcaseView.isShowing()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showTutorial(0);
                                    // Reset only after showTutorial has already used the value 1
                                    // to pick the second target.
                                    tutorialStep = 0;
                                    tutorialPhase = 2;
                                }
                            }, 500);

                        }
                    }
                }
            });
            showCase.build();
        }
        if(step==1){
            ShowcaseView.Builder showCase = new ShowcaseView.Builder(this);
            showCase.setTarget(new ViewTarget(R.id.thashowcasetargetcbana, this));
            showCase.setContentTitle(getString(R.string.analsc));
            showCase.setContentText(getString(R.string.voewhesc));

            // Stored before build, so the polling loop reads 1 on its next pass and does not show
            // the analytics screen again.
            SharedPreferences.Editor e = getSharedPreferences("SC_tutorials", MODE_PRIVATE).edit();
            e.putInt("affiliate_analytics", 1);
            e.apply();
            showCase.setStyle(R.style.CustomShowcaseTheme2);
            showCase.hideOnTouchOutside();
            // The analytics tutorial is a single screen, so hiding it needs no follow-up.
            showCase.setShowcaseEventListener(new SimpleShowcaseEventListener() {
                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                }
            });
            showCase.build();
        }
    }

    /**
     * The adapter that provides a fragment for each tab.
     */
    private TabsPagerAdapter pagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_affilate_offers);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Create the adapter that will return a fragment for each of the two tabs.
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Below Jelly Bean a window flag gives fullscreen. From Jelly Bean on, the decor view's
        // system UI flag hides the status bar, and the action bar is hidden as well.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else{
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            getSupportActionBar().hide();
        }

        // First runs 1 s after creation, then posts itself again every 500 ms until onDestroy
        // clears the handler; because it checks the selected tab each time, moving to the other
        // tab later brings up that tab's tutorial.
        handler.postDelayed(new Runnable(){
            @Override public void run(){

                SharedPreferences showcase = getSharedPreferences("SC_tutorials", MODE_PRIVATE);
                int shop_affiliate = showcase.getInt("affiliate_shops", 0);
                int analytics_affiliate = showcase.getInt("affiliate_analytics", 0);

                // Positions match the adapter, 0 for shops and 1 for analytics, and the same value
                // is passed to showTutorial as its step.
                int tabPos = tabLayout.getSelectedTabPosition();

                if(tabPos == 0 && shop_affiliate == 0) {
                    showTutorial(tabPos);
                }
                if(tabPos == 1 && analytics_affiliate == 0) {
                    showTutorial(tabPos);
                }

                handler.postDelayed(this, 500);
            }
        }, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also drops any delayed tutorial rebuild that the hide listener has queued.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_affilate_offers, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter that returns the fragment for each tab.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Shops first, analytics second; anything else falls back to shops.

            switch (position) {
                case 0:
                    return new ShopFragment();

                case 1:
                    return new AnalyticsFragment();
            }
            return new ShopFragment();
        }

        @Override
        public int getCount() {
            // Two tabs.
            return 2;
        }

        /**
         * Titles follow the same order as getItem, and positions beyond 1 get no title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SHOPS";
                case 1:
                    return "ANALYTICS";
            }
            return null;
        }
    }

}
