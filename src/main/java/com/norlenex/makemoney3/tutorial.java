package com.norlenex.makemoney3;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.exoplayer2.c.s;
import com.google.android.exoplayer2.extractor.c_2;
import com.google.android.exoplayer2.f;
import com.google.android.exoplayer2.q;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.g;
import com.google.android.exoplayer2.upstream.i;

public class tutorial extends AppCompatActivity implements View.OnClickListener
{
	q player;
	TextView firstHintText;
    TextView secondHintText;
    Button closeTutButton;
    Button closeTutSecondButton;
    com.google.android.exoplayer2.source.c mediaSource;
    VideoView videoView;
    long playbackPosition;
    Button cancelRefCodeButton;
    Button saveRefCodeButton;
	EditText referralEditText;
    Dialog refCodeDialog;

    @Override
	public void onClick(View view)
	{
			int id = view.getId();
			if (id == R.id.close_tut2)
			{
			if (closeTutButton.getVisibility() == View.VISIBLE)
            {
				getSharedPreferences("tutopener", Context.MODE_PRIVATE).edit().putBoolean("tutopener", false).apply();
				View dialogView = View.inflate(this, R.layout.got_a_code_mate, null);

				/**
				 * Setting custom view to dialog
				 */
				refCodeDialog = new Dialog(view.getContext());
				refCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				refCodeDialog.setContentView(dialogView);
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(refCodeDialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				saveRefCodeButton = (Button) refCodeDialog.findViewById(R.id.saverefcode);
				saveRefCodeButton.setOnClickListener(this);
				cancelRefCodeButton = (Button) refCodeDialog.findViewById(R.id.cancelrefcode);
				cancelRefCodeButton.setOnClickListener(this);
				referralEditText = (EditText) refCodeDialog.findViewById(R.id.referraledittext);
				refCodeDialog.show();
			}
			}
			if (id == R.id.cancelrefcode)
			{
				refCodeDialog.dismiss();
				startActivity(new Intent(tutorial.this, IntroActivity.class));
				finish();
			}
			if (id == R.id.saverefcode)
			{
				String rfr = "0";
				if (referralEditText.getText() != null )
				{
					rfr = referralEditText.getText().toString();
				}
				getSharedPreferences("referrer", Context.MODE_PRIVATE).edit().putString("gid", rfr).apply();
				getSharedPreferences("tutopener", Context.MODE_PRIVATE).edit().putBoolean("tutopener", false).apply();

				Intent mIntent = new Intent(tutorial.this, IntroActivity.class);
				startActivity(mIntent);
				finish();
			}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		firstHintText = (TextView) findViewById(R.id.tut_1);
		firstHintText.setVisibility(View.INVISIBLE);
        secondHintText = (TextView) findViewById(R.id.tut_2);
		secondHintText.setVisibility(View.INVISIBLE);

        Handler handler;
			videoView = (VideoView) findViewById(R.id.videoView1);
			MediaController mc = new MediaController(tutorial.this);
			mc.setAnchorView(videoView);
			videoView.setMediaController(mc);
			videoView.requestFocus();
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				// Loop the video
				public void onPrepared(MediaPlayer mp)
				{
					mp.setLooping(true);
				}
			});

		handler = new Handler();
		g bandwidthMeter = new g();
		com.google.android.exoplayer2.b.a_2.a_3 trackSelectionFactory = new com.google.android.exoplayer2.b.a_2.a_3(bandwidthMeter);
		player = f.a(this, new com.google.android.exoplayer2.b.c(trackSelectionFactory));
		SimpleExoPlayerView playerView = (SimpleExoPlayerView) findViewById(R.id.videoView2);
		player.a(true);
		playerView.setResizeMode(3);
		playerView.setPlayer(player);
		i dataSourceFactory = new i(
				this, s.a(this, "com.norlenex.makemoney"), bandwidthMeter);
		c_2 extractorsFactory = new c_2();
		Uri ur = Uri.parse("http://media.example/intro.mp4");
		com.google.android.exoplayer2.source.b_2 videoSource = new com.google.android.exoplayer2.source.b_2(ur, dataSourceFactory,
				extractorsFactory, null, null);
		mediaSource = new com.google.android.exoplayer2.source.c(videoSource);
		player.a(mediaSource);
		closeTutButton = (Button)findViewById(R.id.close_tut);
		closeTutButton.setVisibility(View.INVISIBLE);
		closeTutButton.setOnClickListener(this);
        closeTutSecondButton = (Button)findViewById(R.id.close_tut2);
        closeTutSecondButton.setOnClickListener(this);
		if (Build.VERSION.SDK_INT < 16)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			View decorView = getWindow().getDecorView();
// Hide the status bar.
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
// Remember that you should never show the action bar if the
// status bar is hidden, so hide that too if necessary.
			ActionBar actionBar = getSupportActionBar();
			actionBar.hide();
		}
		Handler handle = new Handler();
		handle.postDelayed(new Runnable()
		{
			public void run() {

				firstHintText.setVisibility(View.INVISIBLE);
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(2000);
				anim.setFillAfter(true);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						//animation started event
						firstHintText.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});
				firstHintText.requestLayout();
				firstHintText.setAnimation(anim);
				firstHintText.startAnimation(anim);
			}
		}, 5000);
        Handler handle2 = new Handler();
        handle2.postDelayed(new Runnable()
        {
            public void run() {

                secondHintText.setVisibility(View.INVISIBLE);
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(2000);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        //animation started event
                        secondHintText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                secondHintText.requestLayout();
                secondHintText.setAnimation(anim);
                secondHintText.startAnimation(anim);
            }
        }, 10000);
		Handler handlernew = new Handler();
		handlernew.postDelayed(new Runnable()
		{
			public void run() {

				closeTutButton.setVisibility(View.VISIBLE);
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(2000);
				anim.setFillAfter(true);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						//animation started event
						closeTutButton.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});
				closeTutButton.requestLayout();
				closeTutButton.setAnimation(anim);
				closeTutButton.startAnimation(anim);
			}
		}, 15100);
	}

    @Override
    protected void onPause() {
        super.onPause();
        player.c();
        playbackPosition = player.i();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.a(mediaSource);
        player.a(true);
        player.a(playbackPosition);
    }

}
