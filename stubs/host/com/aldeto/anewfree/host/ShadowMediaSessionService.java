// Stand-in for Android's system media session service, which Robolectric leaves a no-op: it is
// part of the host, not of the app. As a shadow of MediaSessionManager it hands MediaSession a
// session that keeps its flags, metadata, state and queue, tells the controllers' callbacks of each
// change, and forwards each transport call X(pkg, args) of a controller to the session's callback
// onX(pkg, pid, uid, args), as the system service does. Listed in robolectric.properties.
package com.aldeto.anewfree.host;

import android.content.Context;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = MediaSessionManager.class, isInAndroidSdk = false)
public class ShadowMediaSessionService {

    @RealObject
    private MediaSessionManager realManager;

    @Implementation
    protected void __constructor__(Context context) {
        ReflectionHelpers.setField(realManager, "mContext", context);
        // Only createSession is answered here; every other ISessionManager call, such as
        // getSessions, gets null, false or 0 from proxy, whereas the system service answers them.
        ReflectionHelpers.setField(realManager, "mService", proxy(ISessionManager.class, (method, args) ->
                method.getName().equals("createSession")
                        ? new Session((String) args[0], (ISessionCallback) args[1], (String) args[2]).session
                        : null));
    }

    interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    /**
     * An implementation of a hidden binder interface; asBinder gives a Binder that holds it, so a
     * token that is parcelled finds the same object again.
     */
    static <T extends IInterface> T proxy(Class<T> type, Handler handler) {
        Binder binder = new Binder();
        T object = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (InvocationHandler) (self, method, args) -> {
                    if (method.getName().equals("asBinder"))
                        return binder;
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(binder, args);
                    Object result = handler.handle(method, args == null ? new Object[0] : args);
                    return result != null ? result : empty(method.getReturnType());
                }));
        binder.attachInterface(object, type.getName()); // an AIDL descriptor is the interface's name
        return object;
    }

    /**
     * Any call this stub does not handle returns this default, so a primitive return type gets
     * zero or false instead of failing.
     */
    private static Object empty(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        return null;
    }

    /** One media session as the system service keeps it. */
    static class Session {
        final String packageName;
        final String tag;
        final ISessionCallback callback;
        final List<ISessionControllerCallback> controllerCallbacks = new CopyOnWriteArrayList<>();
        final ISession session;
        final ISessionController controller;
        int flags;
        MediaMetadata metadata;
        PlaybackState state;
        List<MediaSession.QueueItem> queue;
        CharSequence queueTitle;
        Bundle extras;

        Session(String packageName, ISessionCallback callback, String tag) {
            this.packageName = packageName;
            this.callback = callback;
            this.tag = tag;
            controller = proxy(ISessionController.class, this::onController);
            session = proxy(ISession.class, this::onSession);
        }

        private Object onSession(Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "setFlags":
                    flags = (Integer) args[0];
                    return null;
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    for (ISessionControllerCallback c : controllerCallbacks) c.onMetadataChanged(metadata);
                    return null;
                case "setPlaybackState":
                    state = (PlaybackState) args[0];
                    for (ISessionControllerCallback c : controllerCallbacks) c.onPlaybackStateChanged(state);
                    return null;
                case "resetQueue":
                    queue = null;
                    return null;
                case "getBinderForSetQueue":
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class, list -> {
                        queue = list;
                        for (ISessionControllerCallback c : controllerCallbacks) {
                            try {
                                c.onQueueChanged(new ParceledListSlice<>(list));
                            } catch (Exception e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    });
                case "setQueueTitle":
                    queueTitle = (CharSequence) args[0];
                    for (ISessionControllerCallback c : controllerCallbacks) c.onQueueTitleChanged(queueTitle);
                    return null;
                case "setExtras":
                    extras = (Bundle) args[0];
                    for (ISessionControllerCallback c : controllerCallbacks) c.onExtrasChanged(extras);
                    return null;
                case "sendEvent":
                    for (ISessionControllerCallback c : controllerCallbacks) c.onEvent((String) args[0], (Bundle) args[1]);
                    return null;
                case "destroySession":
                    for (ISessionControllerCallback c : controllerCallbacks) c.onSessionDestroyed();
                    controllerCallbacks.clear();
                    return null;
                // Any other session call is ignored here, though the system service acts on it.
                default:
                    return null;
            }
        }

        private Object onController(Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "registerCallback":
                    controllerCallbacks.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    controllerCallbacks.removeIf(c -> c.asBinder() == ((IInterface) args[0]).asBinder());
                    return null;
                case "getFlags":
                    return (long) flags;
                case "getMetadata":
                    return metadata;
                case "getPlaybackState":
                    return state;
                case "getQueue":
                    return queue == null ? null : new ParceledListSlice<>(queue);
                case "getQueueTitle":
                    return queueTitle;
                case "getExtras":
                    return extras;
                case "getPackageName":
                    return packageName;
                case "getTag":
                    return tag;
                default:
                    return forward(method, args);
            }
        }

        /**
         * X(pkg, args...) of a controller reaches the session as onX(pkg, pid, uid, args...);
         * sendX as onX.
         */
        private Object forward(Method method, Object[] args) throws Exception {
            String x = method.getName().replaceFirst("^send", "");
            String name = "on" + Character.toUpperCase(x.charAt(0)) + x.substring(1);
            for (Method target : ISessionCallback.class.getMethods()) {
                if (target.getName().equals(name) && target.getParameterCount() == args.length + 2) {
                    Object[] forwarded = new Object[args.length + 2];
                    forwarded[0] = args[0];
                    // This passes the pid and uid of the host process itself, whereas the system
                    // service passes those of the calling process.
                    forwarded[1] = Process.myPid();
                    forwarded[2] = Process.myUid();
                    System.arraycopy(args, 1, forwarded, 3, args.length - 1);
                    try {
                        target.invoke(callback, forwarded);
                    } catch (InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                    return null;
                }
            }
            // A controller call with no matching callback method is dropped silently.
            return null;
        }
    }
}
