package com.priviria.streamtv.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

    /** Starts an intent as the system would and lets the app settle for a moment. */
    public Activity start(Intent intent) {
        deliver(intent);
        run(300);
        return top();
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
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
        do {
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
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
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The root view of the window in front: the dialog's, else the top activity's. */
    public View window() {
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
            deliver(next);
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

    private void deliver(Intent intent) {
        Class<? extends Activity> type = resolve(intent);
        ActivityController<? extends Activity> current = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (current != null && current.get().getClass() == type && isSingleTop(intent)) {
            current.newIntent(intent);
            return;
        }
        if (current != null && !current.get().isFinishing()) current.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        followFocus(controller.get());
        stack.add(controller);
        if (current != null && !current.get().isFinishing()) current.stop();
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
