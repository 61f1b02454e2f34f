/*
 * Connects a MediaBrowserCompat to the given service and gives the client a controller for that
 * service's session. onStart creates the browser and connects it. When the connection completes,
 * ConnectionCallback builds a MediaControllerCompat from the session token, attaches the callbacks
 * registered so far, calls the onConnected hook and subscribes to the browser root, whose children
 * reach the onChildrenLoaded hook through SubscriptionCallback. onStop reverses this: it
 * unregisters the callbacks, drops the controller, unsubscribes and disconnects.
 */
package com.aldeto.anewfree.client;

import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects a MediaBrowserCompat to a media browser service between onStart and onStop, makes the
 * MediaControllerCompat of its session and keeps the registered callbacks on it.
 */
public class MediaBrowserHelper {

    private final Context mContext;
    private final Class<? extends MediaBrowserServiceCompat> mServiceClass;
    /**
     * Registered callbacks stay in this list across onStop and onStart, since nothing here removes
     * them, so each one is attached again on every new connection.
     */
    private final List<MediaControllerCompat.Callback> mCallbackList = new ArrayList<>();
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new ConnectionCallback();
    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback = new SubscriptionCallback();

    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;

    public MediaBrowserHelper(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
        mContext = context;
        mServiceClass = serviceClass;
    }

    public void onStart() {
        // Because of the null check, a second onStart without an onStop keeps the pending or open
        // connection instead of opening another.
        if (mMediaBrowser == null) {
            mMediaBrowser = new MediaBrowserCompat(mContext,
                    new ComponentName(mContext, mServiceClass), mConnectionCallback, null);
            mMediaBrowser.connect();
        }
    }

    public void onStop() {
        // The callbacks are unregistered before the controller is dropped; once it is null,
        // getMediaController throws until the next connection.
        if (mMediaController != null) {
            for (MediaControllerCompat.Callback callback : mCallbackList) {
                mMediaController.unregisterCallback(callback);
            }
            mMediaController = null;
        }
        if (mMediaBrowser != null) {
            // getRoot is valid only while connected, so a browser that is still connecting is only
            // disconnected.
            if (mMediaBrowser.isConnected()) {
                mMediaBrowser.unsubscribe(mMediaBrowser.getRoot());
            }
            mMediaBrowser.disconnect();
            mMediaBrowser = null;
        }
    }

    /**
     * Hook for subclasses, called after the controller exists and every registered callback has
     * been attached; it does nothing here.
     */
    protected void onConnected(@NonNull MediaControllerCompat mediaController) {
    }

    protected void onChildrenLoaded(@NonNull String parentId,
                                    @NonNull List<MediaBrowserCompat.MediaItem> children) {
    }

    /**
     * Throws IllegalStateException while not connected.
     */
    public MediaControllerCompat getMediaController() {
        if (mMediaController == null) {
            throw new IllegalStateException("MediaController is null: not connected");
        }
        return mMediaController;
    }

    public MediaControllerCompat.TransportControls getTransportControls() {
        return getMediaController().getTransportControls();
    }

    public void registerCallback(MediaControllerCompat.Callback callback) {
        mCallbackList.add(callback);
        // A callback registered before the connection is only stored here, and
        // ConnectionCallback.onConnected attaches it later.
        if (mMediaController != null) {
            attach(callback);
        }
    }

    /**
     * Registers the callback and hands it the current metadata and state at once, so a client that
     * comes back shows what plays.
     */
    private void attach(MediaControllerCompat.Callback callback) {
        mMediaController.registerCallback(callback);
        callback.onMetadataChanged(mMediaController.getMetadata());
        callback.onPlaybackStateChanged(mMediaController.getPlaybackState());
    }

    private class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            try {
                // A RemoteException is rethrown unchecked, so the connection fails loudly instead
                // of leaving a connected browser without a controller.
                mMediaController = new MediaControllerCompat(mContext, mMediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            for (MediaControllerCompat.Callback callback : mCallbackList) {
                attach(callback);
            }
            MediaBrowserHelper.this.onConnected(mMediaController);
            // Subscribing comes last, so the onConnected hook has already run when the root's
            // children are delivered.
            mMediaBrowser.subscribe(mMediaBrowser.getRoot(), mSubscriptionCallback);
        }
    }

    private class SubscriptionCallback extends MediaBrowserCompat.SubscriptionCallback {
        @Override
        public void onChildrenLoaded(@NonNull String parentId,
                                     @NonNull List<MediaBrowserCompat.MediaItem> children) {
            MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
        }
    }
}
