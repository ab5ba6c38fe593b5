// Plain stand-in for the v7 app support library's route button (not served as a jar): called members only.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.view.View;

/**
 * Button that lets the user pick a media route of its selector.
 */
public class MediaRouteButton extends View {

    private MediaRouteSelector mSelector;

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }
}
