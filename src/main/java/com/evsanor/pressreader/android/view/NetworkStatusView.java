package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NetworkMonitor;

/**
 * A bar that tells the user the device is offline; it shows while there is no connection. The
 * screen's listener hears of each change of the connection while the bar is on screen.
 */
public class NetworkStatusView extends TextView {
    private NetworkMonitor.NetworkConnectionListener listener;

    /**
     * The one listener registered with the monitor: it updates the bar, then passes the change to
     * the screen's listener.
     */
    private final NetworkMonitor.NetworkConnectionListener monitor = new NetworkMonitor.NetworkConnectionListener() {
        @Override
        public void onConnectionChanged(boolean online) {
            setVisibility(online ? GONE : VISIBLE);
            if (listener != null) {
                listener.onConnectionChanged(online);
            }
        }
    };

    public NetworkStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.network_offline);
        setGravity(Gravity.CENTER);
        // Starts in the current state, so the bar is right before it is attached.
        setVisibility(NetworkMonitor.isOnline() ? GONE : VISIBLE);
    }

    public void setNetworkConnectionListener(NetworkMonitor.NetworkConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        NetworkMonitor.addListener(monitor);
        // Read again on attach, since changes made while detached were not heard.
        setVisibility(NetworkMonitor.isOnline() ? GONE : VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed on detach so the monitor no longer calls this view once it has left the screen.
        NetworkMonitor.removeListener(monitor);
        super.onDetachedFromWindow();
    }
}
