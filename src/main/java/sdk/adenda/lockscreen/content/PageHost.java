package sdk.adenda.lockscreen.content;

import android.content.Intent;
import android.util.Pair;

/**
 * Implemented by a host app's fragment shown as lock screen content (custom content type 5), to
 * tell the lock screen how to show it and what a tap on it opens.
 */
public interface PageHost {
    void performAutoTap();

    boolean isDismissible();

    boolean isFullScreen();

    /**
     * Width and height for the lock screen window, or null to keep it.
     */
    Pair<Integer, Integer> getPreferredSize();

    boolean isOpaque();

    Intent createIntent();
}
