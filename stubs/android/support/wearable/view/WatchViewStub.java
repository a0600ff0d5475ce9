/*
 * Stand-in for the wearable support library's WatchViewStub: a plain FrameLayout whose children
 * are the layout's content. The listener is called at once, since the content is already there.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        listener.onLayoutInflated(this);
    }
}
