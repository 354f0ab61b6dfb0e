package com.norlenex.makemoney3;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.exoplayer2.c.s;
import com.google.android.exoplayer2.extractor.c_2;
import com.google.android.exoplayer2.f;
import com.google.android.exoplayer2.q;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.g;
import com.google.android.exoplayer2.upstream.i;

/**
 * Plays video tutorial N (extra "whichvideo", 1-4). When it has played to its end it is marked
 * completed in "tutvideos" under "N" and the overview opens again.
 */
public class VideoTutorial extends AppCompatActivity {
    q player;
    int whichVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_tutorial);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        whichVideo = getIntent().getIntExtra("whichvideo", 1);

        g bandwidthMeter = new g();
        player = f.a(this, new com.google.android.exoplayer2.b.c(new com.google.android.exoplayer2.b.a_2.a_3(bandwidthMeter)));
        SimpleExoPlayerView playerView = (SimpleExoPlayerView) findViewById(R.id.videotutorialview);
        playerView.setResizeMode(3);
        playerView.setPlayer(player);
        i dataSourceFactory = new i(this, s.a(this, "com.norlenex.makemoney"), bandwidthMeter);
        Uri video = Uri.parse("http://media.example/tutorial" + whichVideo + ".mp4");
        player.a(new com.google.android.exoplayer2.source.b_2(video, dataSourceFactory, new c_2(), null, null));
        player.a(true);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (player.getPlaybackState() != q.STATE_ENDED) {
                    handler.postDelayed(this, 500);
                    return;
                }
                getSharedPreferences("tutvideos", 0).edit().putBoolean(String.valueOf(whichVideo), true).apply();
                startActivity(new Intent(VideoTutorial.this, video_tutorial_overview.class));
                finish();
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.a(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.a(true);
    }
}
