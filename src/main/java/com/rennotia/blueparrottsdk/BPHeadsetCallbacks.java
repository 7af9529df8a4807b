/*
 * Fans out every headset event to all registered listeners by posting one Runnable per event to a
 * Handler, so listeners run on that Handler's thread in posting order and not on the thread that
 * reported the event. Each event argument is captured as a final local, so listeners get the value
 * that was current when the event arrived. The listener set is backed by a ConcurrentHashMap, so
 * registering or unregistering while a posted Runnable is iterating raises no
 * ConcurrentModificationException. A listener added twice is held once.
 */
package com.rennotia.blueparrottsdk;

import android.os.Handler;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BPHeadsetCallbacks implements IBPHeadsetListener {
    /**
     * ConcurrentHashMap rejects null keys, so registering null throws NullPointerException.
     * Iteration is weakly consistent: a listener removed before a posted Runnable runs is skipped,
     * and one added in time may be included.
     */
    private final Set<IBPHeadsetListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<IBPHeadsetListener, Boolean>());
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object and
     * throws if that thread has none. It is protected, so subclasses can swap in a Handler for
     * another thread.
     */
    protected Handler callbacksHandler = new Handler();

    @Override
    public void onButtonDown(final int button) {
        // Posting defers delivery. An event reported from a worker thread reaches listeners only
        // after the Handler's thread processes its queue, and events queued earlier are delivered
        // first.
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                // The set is read when the Runnable runs, not when the event is posted, so
                // membership changes in between are seen.
                for (IBPHeadsetListener listener : listeners) {
                    listener.onButtonDown(button);
                }
            }
        });
    }

    @Override
    public void onButtonUp(final int button) {
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBPHeadsetListener listener : listeners) {
                    listener.onButtonUp(button);
                }
            }
        });
    }

    @Override
    public void onConnect() {
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBPHeadsetListener listener : listeners) {
                    listener.onConnect();
                }
            }
        });
    }

    @Override
    public void onConnectFailure(final int errorCode) {
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBPHeadsetListener listener : listeners) {
                    listener.onConnectFailure(errorCode);
                }
            }
        });
    }

    @Override
    public void onConnectProgress(final int status) {
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBPHeadsetListener listener : listeners) {
                    listener.onConnectProgress(status);
                }
            }
        });
    }

    @Override
    public void onDisconnect() {
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBPHeadsetListener listener : listeners) {
                    listener.onDisconnect();
                }
            }
        });
    }

    @Override
    public void onDoubleTap(final int button) {
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBPHeadsetListener listener : listeners) {
                    listener.onDoubleTap(button);
                }
            }
        });
    }

    @Override
    public void onEnterpriseValuesRead() {
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBPHeadsetListener listener : listeners) {
                    listener.onEnterpriseValuesRead();
                }
            }
        });
    }

    @Override
    public void onLongPress(final int button) {
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBPHeadsetListener listener : listeners) {
                    listener.onLongPress(button);
                }
            }
        });
    }

    @Override
    public void onModeUpdate() {
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBPHeadsetListener listener : listeners) {
                    listener.onModeUpdate();
                }
            }
        });
    }

    @Override
    public void onModeUpdateFailure(final int status) {
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBPHeadsetListener listener : listeners) {
                    listener.onModeUpdateFailure(status);
                }
            }
        });
    }

    @Override
    public void onProximityChange(final int proximity) {
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBPHeadsetListener listener : listeners) {
                    listener.onProximityChange(proximity);
                }
            }
        });
    }

    @Override
    public void onTap(final int button) {
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBPHeadsetListener listener : listeners) {
                    listener.onTap(button);
                }
            }
        });
    }

    @Override
    public void onValuesRead() {
        callbacksHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBPHeadsetListener listener : listeners) {
                    listener.onValuesRead();
                }
            }
        });
    }

    /**
     * Adding a listener that is already present leaves the set unchanged.
     */
    public void registerListener(IBPHeadsetListener listener) {
        listeners.add(listener);
    }

    /**
     * Removing a listener that was never registered does nothing. Runnables already posted will
     * not reach it once it is gone.
     */
    public void unregisterListener(IBPHeadsetListener listener) {
        listeners.remove(listener);
    }
}
