package anywheresoftware.b4a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

/**
 * Stand-in for the B4A runtime's BA, which hosts this library inside a B4A app and can't be had
 * here. It holds the app's context and runs the app's event subs as B4A does: the event
 * "bp_message" runs the app's method "_bp_message" with the event's params, on the main thread.
 */
public class BA {
    public Context context;
    private final Object app;

    public BA(Context context, Object app) {
        this.context = context;
        this.app = app;
    }

    public void raiseEventFromDifferentThread(Object sender, Object container, int taskId, final String event,
                                              final boolean throwErrorIfMissingSub, final Object[] params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Method sub : app.getClass().getDeclaredMethods()) {
                    if (sub.getName().equals("_" + event.toLowerCase())) {
                        try {
                            sub.setAccessible(true);
                            sub.invoke(app, params);
                        } catch (ReflectiveOperationException e) {
                            throw new RuntimeException(e);
                        }
                        return;
                    }
                }
                if (throwErrorIfMissingSub) {
                    throw new RuntimeException("Sub " + event + " was not found.");
                }
            }
        });
    }

    /**
     * Writes to the app's log, which the B4A IDE shows.
     */
    public static void Log(String Message) {
        Log.i("B4A", Message);
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface ShortName {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Author {
        String value();
    }
}
