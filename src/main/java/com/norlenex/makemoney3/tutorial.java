/*
 * Runs a first-launch tutorial that loops an intro video streamed from a URL, fades in two hints
 * and a close button on timers, then asks for an optional referral code before opening
 * IntroActivity. onCreate prepares the player and schedules the three fades; the shared onClick
 * handles the close button and the referral dialog's two buttons. Both ways out clear the
 * "tutopener" flag and finish this screen. onPause and onResume stop the player and re-prepare it
 * at the saved position.
 */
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

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class tutorial extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Created in onCreate and used by onPause and onResume, so those callbacks depend on onCreate
	 * having run first.
	 */
	SimpleExoPlayer player;
	TextView firstHintText;
    TextView secondHintText;
    Button closeTutButton;
    Button closeTutSecondButton;
    LoopingMediaSource mediaSource;
    VideoView videoView;
    /**
     * Position saved in onPause and restored in onResume.
     */
    long playbackPosition;
    Button cancelRefCodeButton;
    Button saveRefCodeButton;
	EditText referralEditText;
    /**
     * Created on the second close button's tap; the cancel and save branches dismiss or read from
     * it, and they are only reachable through its own buttons.
     */
    Dialog refCodeDialog;

    @Override
	public void onClick(View view)
	{
			int id = view.getId();
			// The tap only has an effect once the 15.1-second timer has made the first close
			// button visible, so the tutorial cannot be skipped earlier.
			if (id == R.id.close_tut2)
			{
			if (closeTutButton.getVisibility() == View.VISIBLE)
            {
				// Clearing this flag here means that cancelling the referral dialog still counts
				// the tutorial as seen.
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
				// The dialog's buttons are routed back to this same onClick, where their ids
				// select the cancel and save branches.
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
				// "0" is the fallback value stored when the field's text is null; an empty field
				// stores an empty string.
				String rfr = "0";
				if (referralEditText.getText() != null )
				{
					rfr = referralEditText.getText().toString();
				}
				// The referral code is saved under "gid" in the "referrer" preferences.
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
		// Both hints start invisible so the delayed fade-ins below control when they first appear.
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
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
		// ExoPlayer shows the intro video, with adaptive track selection driven by the shared
		// bandwidth meter.
		player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(trackSelectionFactory));
		SimpleExoPlayerView playerView = (SimpleExoPlayerView) findViewById(R.id.videoView2);
		player.setPlayWhenReady(true);
		playerView.setResizeMode(3);
		playerView.setPlayer(player);
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
				this, Util.getUserAgent(this, "com.norlenex.makemoney"), bandwidthMeter);
		DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
		Uri videoUri = Uri.parse("http://media.example/intro.mp4");
		ExtractorMediaSource videoSource = new ExtractorMediaSource(videoUri, dataSourceFactory,
				extractorsFactory, null, null);
		// Wrapping the source makes the video repeat without end; onResume prepares this same
		// source again.
		mediaSource = new LoopingMediaSource(videoSource);
		player.prepare(mediaSource);
		closeTutButton = (Button)findViewById(R.id.close_tut);
		// Hidden at start; the close_tut2 handler checks this visibility, so it works as a gate
		// for leaving the tutorial.
		closeTutButton.setVisibility(View.INVISIBLE);
		closeTutButton.setOnClickListener(this);
        closeTutSecondButton = (Button)findViewById(R.id.close_tut2);
        closeTutSecondButton.setOnClickListener(this);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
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
		// Three timers fade in, in turn, the first hint at 5 s, the second at 10 s and the close
		// button at 15.1 s, each over 2 s.
		handle.postDelayed(new Runnable()
		{
			public void run() {

				firstHintText.setVisibility(View.INVISIBLE);
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(2000);
				// Fill-after keeps the view at full opacity once the fade ends, instead of
				// snapping back to transparent.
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

				// Unlike the hints, the button is made visible before its animation starts, which
				// unlocks the close_tut2 handler as soon as this timer fires.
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
        // Stopping leaves the player idle, which is why onResume has to call prepare again before
        // playback can resume.
        player.stop();
        playbackPosition = player.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-preparing the looping source, then seeking to the saved position, restarts playback
        // where the user left off; on first start the position is 0.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        player.seekTo(playbackPosition);
    }

}
