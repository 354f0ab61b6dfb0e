/*
 * Shows four video tutorial buttons, marks the ones already completed, and opens the chosen video.
 * onCreate reads a completed flag for each tutorial from the tutvideos preferences, sets the
 * matching labels, and shows a dialog whose message depends on the highest-numbered completed
 * tutorial. A click passes the video number 1 to 4 to VideoTutorial in the whichvideo extra and
 * finishes this screen.
 */
package com.norlenex.makemoney3;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class video_tutorial_overview extends AppCompatActivity implements View.OnClickListener {
    Button tut1Button;
    Button tut2Button;
    Button tut3Button;
    Button tut4Button;
    TextView tut1Label;
    TextView tut2Label;
    TextView tut3Label;
    TextView tut4Label;
    Button backButton;
    Boolean resumeOnStart = true;
    /**
     * Decides whether onCreate shows the message dialog; it is set to false after the dialog
     * appears.
     */
    Boolean showFirstTip = true;

    @Override
    public View findViewById(int id) {
        // Passes the lookup to the activity unchanged.
        return super.findViewById(id);
    }

    /**
     * Each tutorial button starts VideoTutorial with its number in a bundle and finishes this
     * screen, removing it from the back stack; the back button only finishes.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backbtnvidoverview) {
            finish();
        }
        if (id == R.id.tut_1_btn) {
            Intent switchIntent = new Intent(this, VideoTutorial.class);
            Bundle choseVideo = new Bundle();
            choseVideo.putInt("whichvideo", 1);
            switchIntent.putExtras(choseVideo);
            startActivity(switchIntent);
            finish();
        }
        if (id == R.id.tut_2_btn) {
            Intent switchIntent = new Intent(this, VideoTutorial.class);
            Bundle choseVideo = new Bundle();
            choseVideo.putInt("whichvideo", 2);
            switchIntent.putExtras(choseVideo);
            startActivity(switchIntent);
            finish();
        }
        if (id == R.id.tut_3_btn) {
            Intent switchIntent = new Intent(this, VideoTutorial.class);
            Bundle choseVideo = new Bundle();
            choseVideo.putInt("whichvideo", 3);
            switchIntent.putExtras(choseVideo);
            startActivity(switchIntent);
            finish();
        }
        if (id == R.id.tut_4_btn) {
            Intent switchIntent = new Intent(this, VideoTutorial.class);
            Bundle choseVideo = new Bundle();
            choseVideo.putInt("whichvideo", 4);
            switchIntent.putExtras(choseVideo);
            startActivity(switchIntent);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_tutorial_overview);
        // Before Jelly Bean, fullscreen is set through a window flag; on later versions the status
        // bar is hidden through the decor view and the action bar is hidden.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } else {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ActionBar actionBar = getSupportActionBar();
            assert actionBar != null;
            actionBar.hide();
        }
        tut1Button = (Button) findViewById(R.id.tut_1_btn);
        tut1Button.setOnClickListener(this);

        tut2Button = (Button) findViewById(R.id.tut_2_btn);
        tut2Button.setOnClickListener(this);

        tut3Button = (Button) findViewById(R.id.tut_3_btn);
        tut3Button.setOnClickListener(this);

        tut4Button = (Button) findViewById(R.id.tut_4_btn);
        tut4Button.setOnClickListener(this);

        backButton = (Button) findViewById(R.id.backbtnvidoverview);
        backButton.setOnClickListener(this);


        tut1Label = (TextView) findViewById(R.id.textviewtutbtn1);
        tut2Label = (TextView) findViewById(R.id.textviewtutbtn2);
        tut3Label = (TextView) findViewById(R.id.textviewtutbtn3);
        tut4Label = (TextView) findViewById(R.id.textviewtutbtn4);

        // Keys "1" to "4" record whether each tutorial was completed; a missing key counts as not
        // completed.
        SharedPreferences pref = getSharedPreferences("tutvideos", MODE_PRIVATE);
        Boolean t1 = pref.getBoolean("1", false);
        Boolean t2 = pref.getBoolean("2", false);
        Boolean t3 = pref.getBoolean("3", false);
        Boolean t4 = pref.getBoolean("4", false);
        // The message starts as the no-progress text, and each completed tutorial, checked in
        // order, overwrites it, so the highest-numbered one decides. Example: with tutorials 1 and
        // 3 completed, the message is nojoke4.
        String jokes = getString(R.string.nojoke);
        showFirstTip = getSharedPreferences("vidoverdialog", MODE_PRIVATE).getBoolean("firsttip", true);
        showFirstTip = true;
        if (t1) {
            tut1Label.setText(R.string.completed);
            jokes = getString(R.string.nojoke2);
            showFirstTip = true;
        }
        if (t2) {
            tut2Label.setText(R.string.completed);
            jokes = getString(R.string.nojoke3);
            showFirstTip = true;

        }
        if (t3) {
            tut3Label.setText(R.string.completed);
            jokes = getString(R.string.nojoke4);
            showFirstTip = true;

        }
        if (t4) {
            tut4Label.setText(R.string.completed);
            jokes = getString(R.string.nojoke5);
            showFirstTip = true;

        }
        if (showFirstTip) {
            AlertDialog.Builder firstTip = new AlertDialog.Builder(this);
            firstTip.setTitle(R.string.ATTENTION);
            firstTip.setMessage(jokes);
            firstTip.setPositiveButton(R.string.great, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            firstTip.show();
            // Stores firsttip as false in the vidoverdialog preferences once the dialog is shown.
            getSharedPreferences("vidoverdialog", MODE_PRIVATE).edit().putBoolean("firsttip", false).apply();
            showFirstTip = false;


        }


    }

    /**
     * onStart and onStop only call through to the base class.
     */
    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onStop() {
        super.onStop();

    }
}
