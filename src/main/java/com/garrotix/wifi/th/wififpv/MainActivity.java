/*
 * Builds the screen in code: two picture surfaces side by side, the second hidden, above a bar
 * with the Photo and VR buttons and a status text. Both surfaces go to one UDPImageSocket, the
 * buttons call into it, and a UDPReciveSocket is made next to it. Two in-app broadcasts set the
 * status text. Both sockets are started on each onResume and stopped on each onPause, then
 * released in onDestroy, where the receiver registered in onCreate is also removed.
 */
package com.garrotix.wifi.th.wififpv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotix.wifi.th.wififpv.dev.SurfaceViews;
import com.garrotix.wifi.th.wififpv.dev.UDPImageSocket;
import com.garrotix.wifi.th.wififpv.dev.UDPReciveSocket;
import com.garrotix.wifi.th.wififpv.jutils.ComUtils;

/**
 * The app's start: the live picture, its two buttons and the link status.
 */
public class MainActivity extends Activity {

    private UDPImageSocket imageSocket;
    private UDPReciveSocket commandSocket;
    private SurfaceViews surfaceView2;
    private TextView statusView;
    /**
     * Starts false to match the hidden second surface; the VR button flips it and sets the
     * socket's split mode and that surface's visibility from the new value.
     */
    private boolean isSplite = false;

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the two actions, so anything but the connect action reads as
            // a disconnect.
            boolean connected = ComUtils.MSG_WIFI_CONNECT.equals(intent.getAction());
            statusView.setText(connected ? "connected" : "disconnected");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceViews surfaceView = new SurfaceViews(this);
        surfaceView2 = new SurfaceViews(this);
        surfaceView2.setVisibility(View.GONE);
        LinearLayout surfaces = new LinearLayout(this);
        // Both surfaces get width 0 and weight 1, so they split the row equally; while the second
        // is GONE it takes no space and the first fills the row.
        surfaces.addView(surfaceView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        surfaces.addView(surfaceView2, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        Button photoButton = new Button(this);
        photoButton.setText("Photo");
        Button vrButton = new Button(this);
        vrButton.setText("VR");
        statusView = new TextView(this);
        statusView.setText("disconnected");
        LinearLayout bar = new LinearLayout(this);
        bar.addView(photoButton);
        bar.addView(vrButton);
        bar.addView(statusView);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the surfaces all the height the button bar leaves.
        root.addView(surfaces, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);

        imageSocket = new UDPImageSocket(this);
        imageSocket.setSurface(surfaceView, surfaceView2);
        commandSocket = new UDPReciveSocket(this);
        photoButton.setOnClickListener(v -> imageSocket.takePhoto());
        vrButton.setOnClickListener(v -> {
            isSplite = !isSplite;
            imageSocket.setSpliteScreen(isSplite);
            surfaceView2.setVisibility(isSplite ? View.VISIBLE : View.GONE);
        });

        IntentFilter filter = new IntentFilter(ComUtils.MSG_WIFI_CONNECT);
        filter.addAction(ComUtils.MSG_WIFI_DISCONNECT);
        // Not exported, so broadcasts from other apps are not delivered to it.
        registerReceiver(wifiReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageSocket.start();
        commandSocket.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        imageSocket.stop();
        commandSocket.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wifiReceiver);
        imageSocket.release();
        commandSocket.release();
    }
}
