/*
 * Plays the video at the argument URL in a VideoView. Playback starts only once the player is
 * prepared, and that same moment is reported to the listener as ready. A player error is reported
 * instead, with its what code in the message.
 */
package sdk.adenda.lockscreen.content;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * A video as lock screen content (custom content type 4), played once it is prepared. With an
 * image it may also turn with the screen.
 */
public class VideoFragment extends BaseFragment {
    private static final String URL = "url";
    private static final String HAS_IMAGE = "has_image";

    public static VideoFragment create(String url, boolean hasImage) {
        Bundle args = new Bundle();
        args.putString(URL, url);
        args.putBoolean(HAS_IMAGE, hasImage);
        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final VideoView videoView = new VideoView(getActivity());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Ready is reported only after playback has been started.
                videoView.start();
                notifyReady();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                notifyError("Video error " + what);
                // Returning true marks the error as handled, so VideoView neither shows its own
                // error dialog nor calls a completion listener.
                return true;
            }
        });
        // Uri.parse needs a non-null string. Setting the URI starts preparation, which leads to
        // the callbacks above.
        videoView.setVideoURI(Uri.parse(getArguments().getString(URL)));
        return videoView;
    }
}
