/*
 * Checks the home screen, the first-use guide and the language switch by building MainActivity
 * with Robolectric and finding views by their text. The two static helpers are shared with
 * PairingTest and InputTest. guideSeen stores the first-use flag so the next activity built starts
 * without the guide. click finds a view by text, clicks it and runs the main looper, so the
 * click's effects are on screen before the next check.
 */
package com.briviza.lowlatencytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static void guideSeen() {
        // commit writes the flag at once. It must run before the activity is built to have any
        // effect.
        RuntimeEnvironment.getApplication().getSharedPreferences("briviza-first-use", Context.MODE_PRIVATE)
                .edit().putBoolean("guideSeen", true).commit();
    }

    static void click(View root, String text) {
        View button = Views.find(root, text);
        assertNotNull("no " + text, button);
        button.performClick();
        // Runs posted main-looper work, so dialogs and screen changes from the click are in place
        // when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeShowsTitleButtonsAndLogo() {
        guideSeen();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // With the guide marked seen, no dialog opens on start.
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(Views.find(decor, "Your PC,\nwithout boundaries"));
        assertNotNull(Views.find(decor, "Work, watch and play on your PC from this device."));
        assertNotNull(Views.find(decor, "How to use"));
        assertNotNull(Views.find(decor, "العربية"));

        // The logo is the first child of the container that holds the How to use button.
        View logo = ((ViewGroup) Views.find(decor, "How to use").getParent()).getChildAt(0);
        Bitmap shot = Bitmap.createBitmap(logo.getWidth(), logo.getHeight(), Bitmap.Config.ARGB_8888);
        logo.draw(new Canvas(shot));
        // The drawn logo's centre pixel must be the accent colour.
        assertEquals(Ui.ACCENT, shot.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
    }

    @Test
    public void guideOpensOnFirstStartAndWalksForwardAndBack() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        // The guide counts as seen as soon as it shows, before any page is finished.
        assertTrue(Guide.seen(activity));
        click(guide.getWindow().getDecorView(), "Skip");
        assertFalse(guide.isShowing());

        click(activity.getWindow().getDecorView(), "How to use");
        guide = ShadowDialog.getLatestDialog();
        View page = guide.getWindow().getDecorView();
        assertNotNull(Views.find(page, "Your PC on your phone"));
        // Next is clicked once fewer times than there are pages. That ends on the last page, which
        // has no Skip.
        for (int i = 0; i < Guide.PAGES.length - 1; i++) click(page, "Next");
        assertNotNull(Views.find(page, "For a smooth picture"));
        assertNull(Views.find(page, "Skip"));

        // Back on the last page steps back one page instead of closing the guide.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNotNull(Views.find(page, "Touch to control"));
        assertTrue(guide.isShowing());
        click(page, "Next");
        click(page, "Start");
        assertFalse(guide.isShowing());
    }

    @Test
    public void arabicShowsHomeRightToLeft() {
        guideSeen();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get().getWindow().getDecorView(), "العربية");
        // The activity and its decor are read again from the controller after each switch, so the
        // checks see what is shown after it.
        Activity arabic = controller.get();
        View decor = arabic.getWindow().getDecorView();
        assertTrue(Lang.arabic());
        assertNotNull(Views.find(decor, "جهازك،\nبلا حدود"));
        assertNotNull(Views.find(decor, "طريقة الاستخدام"));
        // Arabic turns the whole window right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, decor.getLayoutDirection());

        click(decor, "English");
        decor = controller.get().getWindow().getDecorView();
        assertNotNull(Views.find(decor, "How to use"));
        assertEquals(View.LAYOUT_DIRECTION_LTR, decor.getLayoutDirection());
    }
}
