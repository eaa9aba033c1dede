/*
 * Exercises the app from launch through Remote. The launcher intent opens SplashActivity, which
 * hands over to HomeActivity, and home opens on a tab that depends on whether any add-on is
 * installed. Other tests walk the sidebar with directional keys. They check that it grows from 72
 * dp to 220 dp, that every tab shows its view, and that Back on home opens ExitConfirmDialog with
 * Stay focused.
 */
package com.priviria.streamtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.priviria.streamtv.R;
import com.priviria.streamtv.StandIns;
import com.priviria.streamtv.start.Remote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-3: launch through the splash, the sidebar's tabs, and the exit confirmation. */
@RunWith(RobolectricTestRunner.class)
public class StartAndNavigationTest {

    private final Remote remote = new Remote();

    @After
    public void close() {
        remote.close();
    }

    /**
     * Shared start for the tests that need home. It allows up to 8 s of run time for the splash to
     * finish, then returns the activity on top.
     */
    private Activity launchToHome() {
        assertTrue(remote.start(Remote.launcherIntent()) instanceof SplashActivity);
        assertTrue(remote.runUntil(() -> remote.top() instanceof HomeActivity, 8000));
        return remote.top();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void launchPlaysTheOpeningThenOpensTheAddonsTabWhenNothingIsInstalled() {
        Activity splash = remote.start(Remote.launcherIntent());
        // After 1 s the splash is still on top, so it does not jump straight to home.
        remote.run(1000);
        assertTrue("the opening still plays", remote.top() == splash);
        // The 2 s opening ends well before the 6 s deadline.
        assertTrue(remote.runUntil(() -> remote.top() instanceof HomeActivity, 4000));
        Activity home = remote.top();
        // With nothing installed, home opens on the add-ons view and not the home view.
        assertTrue(shown(home, R.id.view_addons));
        assertFalse(shown(home, R.id.view_home));
    }

    @Test
    public void launchOpensHomeWhenAddonsAreInstalled() throws Exception {
        StandIns.install("cinemeta");
        Activity home = launchToHome();
        assertTrue(shown(home, R.id.view_home));
        assertFalse(shown(home, R.id.view_addons));
    }

    @Test
    public void sidebarExpandsOnFocusSwitchesTabsAndEntersThem() {
        Activity home = launchToHome();
        View sidebar = home.findViewById(R.id.sidebar_container);
        assertTrue(home.findViewById(R.id.tab_home).isFocused());
        float density = home.getResources().getDisplayMetrics().density;
        // Widths are in pixels: 220 dp times the screen density, rounded. Waiting lets the expand
        // animation finish before the labels are checked.
        assertTrue(remote.runUntil(() -> sidebar.getWidth() == Math.round(220 * density), 2000));
        assertTrue(shown(home, R.id.label_tab_live));

        // Each row pairs a tab with the view it shows, and Movies and Series both show view_vod.
        // The rows follow the sidebar's order, because each DPAD_DOWN moves focus one tab further.
        int[][] tabs = {{R.id.tab_live, R.id.view_live}, {R.id.tab_movies, R.id.view_vod},
                {R.id.tab_series, R.id.view_vod}, {R.id.tab_favorites, R.id.view_favorites},
                {R.id.tab_addons, R.id.view_addons}};
        for (int[] tab : tabs) {
            remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(home.findViewById(tab[0]).isFocused());
            remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(shown(home, tab[1]));
            // isSelected marks the entered tab, which is separate from which tab has focus.
            assertTrue(home.findViewById(tab[0]).isSelected());
        }

        // Right from the add-ons tab moves focus into the content, onto the add-on URL field. The
        // sidebar then collapses back to 72 dp and hides its labels.
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.edit_addon_url, remote.focusedView().getId());
        assertTrue(remote.runUntil(() -> sidebar.getWidth() == Math.round(72 * density), 2000));
        assertFalse(shown(home, R.id.label_tab_live));
    }

    @Test
    public void backOnHomeAsksBeforeExiting() {
        Activity home = launchToHome();
        remote.press(KeyEvent.KEYCODE_BACK);
        assertTrue(remote.dialog() instanceof ExitConfirmDialog);
        // Stay gets the first focus, so a stray center press keeps the app open.
        assertEquals(R.id.btn_exit_stay, remote.focusedView().getId());
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(remote.dialog());
        assertFalse(home.isFinishing());

        remote.press(KeyEvent.KEYCODE_BACK);
        // Right moves focus from Stay to Exit. Confirming destroys home and leaves no activity on
        // top.
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.btn_exit_confirm, remote.focusedView().getId());
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(home.isDestroyed());
        assertNull(remote.top());
    }
}
