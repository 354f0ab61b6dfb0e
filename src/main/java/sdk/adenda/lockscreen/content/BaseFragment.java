package sdk.adenda.lockscreen.content;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Lock screen content. The activity hosting it, as a ContentListener, learns when its view is
 * made, when it is ready to be seen, and when it failed.
 */
public class BaseFragment extends Fragment {

    public interface ContentListener {
        void onFragmentCreated(BaseFragment fragment);

        void onFragmentError(BaseFragment fragment, String message);

        void onFragmentReady(BaseFragment fragment);
    }

    private ContentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ContentListener) {
            listener = (ContentListener) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null) {
            listener.onFragmentCreated(this);
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * The colour the lock screen's background takes behind this content.
     */
    public int getBackgroundColor() {
        return Color.BLACK;
    }

    protected void notifyReady() {
        if (listener != null) {
            listener.onFragmentReady(this);
        }
    }

    protected void notifyError(String message) {
        if (listener != null) {
            listener.onFragmentError(this, message);
        }
    }
}
