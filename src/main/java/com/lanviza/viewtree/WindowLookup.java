/*
 * Reaches the platform's window list, and a view's window, through reflection on framework
 * internals. The static block runs once per process and picks, by API level, the window manager
 * class and the name of its static singleton field. getRootViews reads that singleton's mViews and
 * returns it as an array. getWindow takes the window from the view's context: directly for an
 * Activity, through a private field otherwise. A failure in either lookup gives an empty result
 * instead of throwing.
 */
package com.lanviza.viewtree;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class WindowLookup {

    private static Class windowManagerClass;
    private static String windowManagerField;

    static {
        // From API 17 the root list lives in WindowManagerGlobal; earlier levels use
        // WindowManagerImpl, and the singleton field name changes again at HONEYCOMB_MR2. A
        // missing class becomes a RuntimeException here, which makes class initialization fail
        // with ExceptionInInitializerError, and later uses then fail with NoClassDefFoundError.
        try {
            windowManagerClass = Class.forName(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "android.view.WindowManagerGlobal" : "android.view.WindowManagerImpl");
            windowManagerField = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "sDefaultWindowManager" : Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? "sWindowManager" : "mWindowManager";
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null context or when the reflective read fails, so callers must handle
     * null; install does.
     */
    static public Window getWindow(View view) {
        Context context = view.getContext();

        if (null == context) {
            return null;
        }
        if (context instanceof Activity) {
            return ((Activity) context).getWindow();
        } else {
            // when the context is not an Activity, read its mPhoneWindow field reflectively
            try {
                Field window = context.getClass().getDeclaredField("mPhoneWindow");
                window.setAccessible(true);
                return (Window) window.get(context);
            } catch (Throwable t) {
                return null;
            }
        }
    }

    /**
     * @return a {@link View}[] of root views
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    static public View[] getRootViews() {
        // The singleton is read with get(null) because its field is static, and mViews is then
        // read from that instance. When mViews is an ArrayList, its elements are copied into a new
        // array; otherwise the field is cast straight to View[]. Any reflective failure returns an
        // empty array, so callers such as findViewAt simply loop zero times.
        try {
            Field viewsField = windowManagerClass.getDeclaredField("mViews");
            Field instanceField = windowManagerClass.getDeclaredField(windowManagerField);
            viewsField.setAccessible(true);
            instanceField.setAccessible(true);

            Object instance = instanceField.get(null);
            Object viewsObject = viewsField.get(instance);

            if (viewsObject instanceof ArrayList) {
                final ArrayList<View> views = (ArrayList<View>) viewsObject;
                View[] viewsArray = new View[views.size()];
                for (int i = 0; i < viewsArray.length; i++) {
                    viewsArray[i] = views.get(i);
                }

                return viewsArray;
            }

            return (View[]) viewsField.get(instance);

        } catch (Throwable t) {
            return new View[0];
        }
    }

}
