/*
 * Walks Android view hierarchies depth-first. buildSnapshot turns a list of root views into a
 * ViewNode tree with screen position, measured size, visibility and masked text. hitTest finds the
 * deepest view under a screen point, and the find methods collect matching views into a fresh
 * list. Each recursive collector adds the current view before its children, so results come in
 * pre-order. It also hands out view ids, using a local atomic counter where View.generateViewId is
 * not available.
 */
package com.lanviza.viewtree;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

    /**
     * Below API 17 View.generateViewId does not exist, so ids come from the local counter. The
     * annotation silences lint for the branch that only runs on newer platforms.
     */
    @SuppressLint("NewApi")
    public static int generateViewId() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return generateViewIdCrudely();
        } else {
            return View.generateViewId();
        }
    }

    /**
     * Shared by every caller of generateViewIdCrudely. It starts at 1, so the first id handed out
     * is 1.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    /**
     * Lock-free: it reads the counter, computes the next value, and retries if another thread
     * changed the counter in between. Returned ids run from 1 to 0x00FFFFFF (16777215). After that
     * value is handed out, the counter wraps back to 1, so ids repeat after 16777215 calls.
     */
    private static int generateViewIdCrudely() {

        int id;
        int newValue;

        while (true) {

            id = nextId.get();
            newValue = id + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (nextId.compareAndSet(id, newValue)) {
                return id;
            }
        }
    }

    /**
     * Finds the child by reference comparison. If the view is not found, the result stays 0, the
     * same as for the first child. The cast needs a ViewGroup parent, and a view with a null
     * parent throws NullPointerException at getChildCount.
     */
    public static int indexInParent(View currentView) {
        int counter = 0;
        ViewGroup parent = (ViewGroup) currentView.getParent();
        int childrenCount = parent.getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            if (parent.getChildAt(i) == currentView) {
                counter = i;
                break;
            }
        }
        return counter;
    }

    /**
     * Returns null when the point is outside view. Otherwise it descends into the first child, in
     * index order, whose bounds hold the point, and returns that recursion's result; if no child
     * holds it, it returns view itself. Example: a point inside both child 0 and child 2 follows
     * child 0. Visibility is not consulted, only bounds.
     */
    public static View hitTest(View view, int x, int y) {

        if (!containsPoint(view, x, y)) {
            return null;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            View child;

            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                child = viewGroup.getChildAt(i);
                if (containsPoint(child, x, y)) {
                    return hitTest(child, x, y);
                }
            }
        }

        return view;
    }

    /**
     * Fills one node from the view, then recurses into each child in index order, so the node tree
     * mirrors the view tree. hiddenInputIds holds ids whose text must be masked. x and y are
     * screen coordinates; width and height are measured sizes.
     */
    private static ViewNode buildViewNode(View view, Set hiddenInputIds) {

        ViewNode viewNode = new ViewNode();

        viewNode.setName(view.getClass().toString());
        viewNode.setVisibility(view.getVisibility());
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        viewNode.setX(location[0]);
        viewNode.setY(location[1]);
        viewNode.setHeight(view.getMeasuredHeight());
        viewNode.setWidth(view.getMeasuredWidth());
        // An empty string instead of null keeps the "contentDescription" key present, since a null
        // put would remove it.
        viewNode.setContentDescription(view.getContentDescription() == null ? "" : view.getContentDescription().toString());
        viewNode.setId(view.getId());
        // Below ICE_CREAM_SANDWICH the alpha is not read and is reported as 1, fully opaque.
        viewNode.setAlpha(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? view.getAlpha() : 1f);
        viewNode.setFocusable(view.isFocusable());
        viewNode.setEnabled(view.isEnabled());

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // contains receives the boxed Integer id, so the set must hold Integer values to ever
            // match.
            final boolean isHidden = hiddenInputIds.contains(view.getId());
            final int passwordTextType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            final int numberPasswordType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            // This is a mask test that needs both the text class bit and the password variation
            // bits set. Any variation whose value contains those bits also counts. A numeric PIN
            // field needs the number class with exactly the number password variation.
            final boolean isInputTypePassword = (textView.getInputType() & passwordTextType) == passwordTextType
                    || (textView.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION)) == numberPasswordType;
            // Real text is recorded only when the id is not hidden and the input type is not a
            // password type. Otherwise a fixed five-asterisk mask is stored, which does not reveal
            // the text's length. Null text becomes an empty string.
            viewNode.setText(!isHidden && !isInputTypePassword ? (textView.getText() == null ? "" : textView.getText().toString()) : "*****");
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                viewNode.addChild(ViewUtils.buildViewNode(viewGroup.getChildAt(i), hiddenInputIds));
            }
        }
        return viewNode;
    }

    /**
     * The root node is named "app" and carries the given scaled size, not any view's size. Each
     * root becomes one child, in list order. A root whose build throws, for example an element
     * that fails the View cast, is skipped silently, so the tree can have fewer children than the
     * list.
     */
    public static ViewNode buildSnapshot(List rootViewGroups, Set hiddenInputIds, int scaledWidth, int scaledHeight) {
        ViewNode tree = new ViewNode();
        tree.setName("app");

        tree.setWidth(scaledWidth);
        tree.setHeight(scaledHeight);

        for (Object rootViewGroup : rootViewGroups) {
            try {
                tree.addChild(ViewUtils.buildViewNode((View) rootViewGroup, hiddenInputIds));
            } catch (Exception e) {
            }
        }
        return tree;
    }

    /**
     * Returns a new list of matches in pre-order, including view itself when its own id matches.
     * The list is empty if nothing matches.
     */
    public static List findViewsById(View view, int id) {
        final List collectedViews = new ArrayList();
        collectViewsById(view, id, collectedViews);
        return collectedViews;
    }

    private static List collectViewsById(View view, int id, List collectedViews) {
        if (view.getId() == id) {
            collectedViews.add(view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                collectViewsById(viewGroup.getChildAt(i), id, collectedViews);
            }
        }

        return collectedViews;
    }

    /**
     * isInstance also matches subclasses, so asking for TextView also collects EditText and Button
     * instances.
     */
    public static List findViewsByClass(View view, Class clazz) {
        final List collectedViews = new ArrayList();
        collectViewsByClass(view, clazz, collectedViews);
        return collectedViews;
    }

    private static List collectViewsByClass(View view, Class clazz, List collectedViews) {

        if (clazz.isInstance(view)) {
            collectedViews.add(view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                collectViewsByClass(viewGroup.getChildAt(i), clazz, collectedViews);
            }
        }

        return collectedViews;
    }

    /**
     * Matches by prefix of the fully qualified class name, so a package prefix such as
     * "android.widget." collects every view whose class lives in that package.
     */
    public static List findViewsByClassName(View view, String className) {
        final List collectedViews = new ArrayList();
        collectViewsByClassName(view, className, collectedViews);
        return collectedViews;
    }

    private static List collectViewsByClassName(View view, String className, List collectedViews) {
        if (view.getClass().getName().startsWith(className)) {
            collectedViews.add(view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                collectViewsByClassName(viewGroup.getChildAt(i), className, collectedViews);
            }
        }

        return collectedViews;
    }

    /**
     * Prefers a TextView's text, then falls back to the content description. Empty values count as
     * missing, so the result is either null or a non-empty string. Example: a Button with text ""
     * and description "Close" gives "Close".
     */
    public static String getViewText(View view) {

        if (view == null) {
            return null;
        }

        CharSequence result = null;

        if (view instanceof TextView) {
            result = ((TextView) view).getText();
            if (null != result && result.length() == 0) {
                result = null;
            }
        }

        if (result == null) {
            result = view.getContentDescription();
            if (null != result && result.length() == 0) {
                result = null;
            }
        }

        return (null == result) ? null : result.toString();
    }

    /**
     * Bounds are half-open. A view at screen x 100 with measured width 50 holds x from 100 to 149,
     * and x 150 falls outside. The position comes from getLocationOnScreen, so x and y must be raw
     * screen coordinates, not scaled ones.
     */
    private static boolean containsPoint(View view, int x, int y) {
        final int[] coordinates = new int[2];
        view.getLocationOnScreen(coordinates);

        if (x < coordinates[0] || y < coordinates[1])
            return false;

        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();

        return x < coordinates[0] + w && y < coordinates[1] + h;
    }
}
