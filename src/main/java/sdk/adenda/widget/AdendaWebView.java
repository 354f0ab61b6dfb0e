/*
 * WebView that reports load completion once. Each invalidate checks for content, full progress and
 * a listener, then marks itself loaded and calls the listener. If no listener is set yet, loaded
 * stays false, so completion can still be reported on a later invalidate after one is set.
 */
package sdk.adenda.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdendaWebView extends WebView {
	
	private boolean loaded = false;
	private LoadCompleteListener completeListener;

	public AdendaWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdendaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdendaWebView(Context context) {
		super(context);
	}
	
	@Override
	public void invalidate() {
		super.invalidate();
		
		if (getContentHeight() > 0 && getProgress() == 100 && !loaded && completeListener != null) {
			loaded = true;			
			completeListener.onLoadComplete();
		}
	}
	
	public void setOnCompleteListener(LoadCompleteListener listener) {
		completeListener = listener;
	}
	
	public interface LoadCompleteListener {
		public void onLoadComplete();
	}
}
