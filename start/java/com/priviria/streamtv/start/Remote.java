package com.priviria.streamtv.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app under Robolectric as a TV does: it keeps the activity stack (starting what the
 * app starts, finishing what finishes), sends remote key presses and typed text to the window in
 * front, lets the main looper run in step with real time while the app's threads work, and shows
 * what is on screen as text and as a PNG.
 */
public final class Remote {

    private static final long STEP_MS = 20;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int toastsSeen;

    /**
     * Starts an intent as the system would and lets the app settle for a moment; returns the
     * activity the intent started.
     */
    public Activity start(Intent intent) {
        deliver(intent);
        Activity started = top();
        run(300);
        return started;
    }

    /** The launcher's intent for this app. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Lets the app run for ms of real time: the main looper's clock moves with it, so delayed
     * posts fire while background threads (network, players) work for real.
     */
    public void run(long ms) {
        long clock = System.nanoTime();
        long end = clock + TimeUnit.MILLISECONDS.toNanos(ms);
        do {
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // The clock moves by the real time that passed, which on a busy machine is more than
            // the step.
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(now - clock, TimeUnit.NANOSECONDS);
            clock = now;
            follow();
        } while (System.nanoTime() < end);
    }

    /** Runs until the condition holds or timeoutMs passes; returns whether it holds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            run(STEP_MS);
        }
        return true;
    }

    /** A short press of a remote key, then a moment for the app to react. */
    public void press(int keyCode) {
        dispatch(keyCode, false);
        run(250);
    }

    /** Holds a key for longer than the long-press timeout. */
    public void longPress(int keyCode) {
        dispatch(keyCode, true);
        run(250);
    }

    /** Types text into the focused field, as an on-screen keyboard does. */
    public void type(String text) {
        View focused = focusedView();
        if (!(focused instanceof EditText)) {
            throw new IllegalStateException("No text field has the focus: " + focused);
        }
        EditText field = (EditText) focused;
        field.getText().insert(Math.max(field.getSelectionEnd(), 0), text);
        run(250);
    }

    /** The keyboard's action key (search, done, go) on the focused field. */
    public void imeAction() {
        View focused = focusedView();
        if (focused instanceof TextView) {
            int action = ((TextView) focused).getImeOptions() & EditorInfo.IME_MASK_ACTION;
            ((TextView) focused).onEditorAction(action == 0 ? EditorInfo.IME_ACTION_DONE : action);
        }
        run(250);
    }

    public View focusedView() {
        return window().findFocus();
    }

    /** The dialog in front, if one is showing. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && ownerOf(shown.get(i)) == top()) return shown.get(i);
        }
        return null;
    }

    /** The activity a dialog was made for: a dialog of an activity behind the top one is hidden. */
    private static Context ownerOf(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** The view of a focusable popup window (PopupWindow) in front, if one is showing. */
    public View popup() {
        WindowManager manager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View view = views.get(i);
            if (view.isAttachedToWindow() && view.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
                if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                        && (params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                    return view;
                }
            }
        }
        return null;
    }

    /** The root view of the window in front: a popup's, else the dialog's, else the top activity's. */
    public View window() {
        View popup = popup();
        if (popup != null) return popup;
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private void dispatch(int keyCode, boolean hold) {
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
        boolean handled = send(down);
        if (hold) {
            run(ViewConfiguration.getLongPressTimeout() + 100);
            handled |= send(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN,
                    keyCode, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        }
        KeyEvent up = new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0);
        handled |= send(up);
        if (!handled) moveFocus(keyCode);
        follow();
    }

    private boolean send(KeyEvent event) {
        View popup = popup();
        if (popup != null) return popup.dispatchKeyEvent(event);
        Dialog dialog = dialog();
        if (dialog != null) return dialog.dispatchKeyEvent(event);
        Activity top = top();
        return top != null && top.dispatchKeyEvent(event);
    }

    /** What the window does with a D-pad key that no view or activity handled: move the focus. */
    private void moveFocus(int keyCode) {
        int direction;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            default: return;
        }
        View root = window();
        View focused = root.findFocus();
        if (focused == null) {
            root.restoreDefaultFocus();
            return;
        }
        View next = focused.focusSearch(direction);
        if (next != null && next != focused) {
            next.requestFocus(direction);
        }
    }

    /** Starts what the app started and closes what it finished, as the system does. */
    private void follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                answerPermissionRequest();
            } else {
                deliver(next);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                if (wasTop) controller.pause();
                controller.stop().destroy();
                stack.remove(i);
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().start().resume().visible();
                }
            }
        }
    }

    /**
     * The system's permission prompt: the request is answered as the permission stands on the
     * device (granted, or denied through ShadowApplication as after the user's earlier choice).
     */
    private void answerPermissionRequest() {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = top.checkSelfPermission(request.requestedPermissions[i]);
        }
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void deliver(Intent intent) {
        Class<? extends Activity> type = resolve(intent);
        ActivityController<? extends Activity> current = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (current != null && current.get().getClass() == type && isSingleTop(intent)) {
            current.newIntent(intent);
            return;
        }
        if (current != null && !current.get().isFinishing()) current.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent)
                .create().start().postCreate(null).resume();
        layOutWindow(controller.get());
        controller.visible().topActivityResumed(true);
        followFocus(controller.get());
        stack.add(controller);
        if (current != null && !current.get().isFinishing()) current.stop();
    }

    /**
     * Adds the activity's window and lays it out before the main looper handles what the app
     * posted meanwhile (answers of its threads). Views outside a window count as in touch mode
     * under Robolectric, not on a TV, so a focus request made before the first layout would be
     * lost here only.
     */
    private static void layOutWindow(Activity activity) {
        try {
            activity.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            Field decor = Activity.class.getDeclaredField("mDecor");
            decor.setAccessible(true);
            decor.set(activity, activity.getWindow().getDecorView());
            Method makeVisible = Activity.class.getDeclaredMethod("makeVisible");
            makeVisible.setAccessible(true);
            makeVisible.invoke(activity);
            Object root = activity.getWindow().getDecorView().getParent();
            Method traversal = root.getClass().getDeclaredMethod("doTraversal");
            traversal.setAccessible(true);
            traversal.invoke(root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A device's Activity.getCurrentFocus() is its window's focused view; Robolectric's answers
     * only what was set on its shadow, so it is kept in step with the window here.
     */
    private static void followFocus(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        shadowOf(activity).setCurrentFocus(decor.findFocus());
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener(
                (oldFocus, newFocus) -> shadowOf(activity).setCurrentFocus(newFocus));
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> resolve(Intent intent) {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) throw new IllegalArgumentException("No activity for " + intent);
            name = info.activityInfo.name;
        }
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private boolean isSingleTop(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) return true;
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return info != null && info.activityInfo.launchMode != ActivityInfo.LAUNCH_MULTIPLE;
    }

    /** The text shown on screen: each visible TextView of the window(s), in drawing order. */
    public String screenText() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("activity: ").append(top == null ? "none" : top.getClass().getName()).append('\n');
        collect(top == null ? null : top.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog:\n");
            collect(dialog.getWindow().getDecorView(), out);
        }
        View popup = popup();
        if (popup != null) {
            out.append("popup:\n");
            collect(popup, out);
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            toastsSeen = ShadowToast.shownToastCount();
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || !view.isShown()) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (text != null && text.toString().trim().length() > 0) {
            out.append(view.isFocused() ? "> " : "  ").append(text.toString().replace('\n', ' ')).append('\n');
        } else if (view.isFocused()) {
            out.append("> [").append(view.getClass().getSimpleName()).append(' ')
                    .append(idName(view)).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Draws the screen (the activity, and a dialog over it) into a PNG file. */
    public void screenshot(File file) throws IOException {
        View decor = top().getWindow().getDecorView();
        int width = decor.getWidth();
        int height = decor.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View dialogDecor = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((width - dialogDecor.getWidth()) / 2f, (height - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        View popup = popup();
        if (popup != null) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
            canvas.save();
            canvas.translate(params.x, params.y);
            popup.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Finishes every activity, as when the process is closed. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (!controller.get().isDestroyed()) {
                if (i == stack.size() - 1) controller.pause();
                controller.stop().destroy();
            }
        }
        stack.clear();
    }
}
