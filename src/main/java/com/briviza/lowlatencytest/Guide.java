/*
 * Runs a one-time, full-screen walkthrough in a dialog over the five rows of PAGES, and records in
 * shared preferences that it has been shown. A single `render` runnable redraws everything from
 * the shared `page[0]` index: the illustration step, the title and body, the page dots and the
 * button labels. The Next, Skip and Back handlers only change that index, then call `render` or
 * close the dialog. `Art` draws one vector illustration per step in a fixed 300×160 design space
 * scaled to the view. A repeating animator drives it: it starts after the dialog shows and stops
 * when the dialog is dismissed.
 */
package com.briviza.lowlatencytest;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * First-use walkthrough: five pages with an animated illustration, drawn in code, on top.
 * Shown once.
 */
final class Guide {
    private Guide() {}

    /**
     * `seen` and `show` both use this file and the key "guideSeen", so they must stay in step.
     */
    private static final String PREFS = "briviza-first-use";

    /**
     * Returns false until `show` has run once on this install.
     */
    static boolean seen(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("guideSeen", false);
    }

    /**
     * Each row holds a title and a body, translated through `Lang.t` only when rendered. The
     * number of rows sets the dot count and `last`, and the row index is also the `Art.step`
     * value.
     */
    static final String[][] PAGES = {
        {"Your PC on your phone", "See and control your PC from this device, at home or away."},
        {"Add this phone to your PC", "On the PC, open Sila Host and press Add a phone. Then press Scan QR code here and point it at the PC."},
        {"Press Connect", "Type the password you created on the PC. It is asked each time you connect."},
        {"Touch to control", "Choose Touch on the stream and use your PC like a tablet: tap, scroll with one finger, hold to right-click, pinch to zoom. Press Keyboard to type."},
        {"For a smooth picture", "Turn off battery saver. Stay close to your Wi-Fi. Close other apps and stop downloads. Away from home, mobile data works too."},
    };

    static void show(Activity activity) {
        // The flag is written before the dialog appears, so leaving by Skip, by Back on the first
        // page or by closing the app still counts as seen.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("guideSeen", true).apply();

        Dialog dlg = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
        final int last = PAGES.length - 1;
        // This is a one-element array so the lambdas below can change the current page.
        final int[] page = {0};

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(Ui.dp(activity, 26), Ui.dp(activity, 30), Ui.dp(activity, 26), Ui.dp(activity, 26));
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        final Art art = new Art(activity);
        // With height 0 and weight 1, the illustration takes all the height left over by the text,
        // dots and buttons.
        root.addView(art, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        final TextView title = Ui.label(activity, "", 26, Ui.ACCENT_SOFT, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title, Ui.spaced(activity, 10));

        final TextView body = Ui.label(activity, "", 16, Ui.TEXT_DIM, false);
        body.setGravity(Gravity.CENTER);
        body.setMinLines(4); // every page then has the same height, so nothing under it jumps
        body.setLineSpacing(0, 1.15f);
        root.addView(body, Ui.spaced(activity, 10));

        final LinearLayout dots = new LinearLayout(activity);
        dots.setGravity(Gravity.CENTER);
        root.addView(dots, Ui.spaced(activity, 14));

        final Button skip = new Button(activity);
        Ui.style(skip, Ui.Kind.TEXT_ONLY);
        final Button next = new Button(activity);
        Ui.style(next, Ui.Kind.PRIMARY);
        // Weights 1.4 against 1 give Next about 58% of the row width (1.4 / 2.4).
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(skip, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(next, nextLp);
        root.addView(row, Ui.spaced(activity, 22));

        // Rebuilds every page-dependent view from `page[0]`, so it must run after each change to
        // that index.
        Runnable render = () -> {
            final int p = page[0];
            art.step = p;
            art.invalidate();

            String[] copy = PAGES[p];
            title.setText(Lang.t(copy[0]));
            body.setText(Lang.t(copy[1]));

            // The dots are rebuilt on each render. The current dot is a 22dp pill and the others
            // are 8dp circles, so with five pages the row is 4×8 + 22 + 5×8 of margin = 94dp wide.
            dots.removeAllViews();
            for (int i = 0; i <= last; i++) {
                View dot = new View(activity);
                dot.setBackground(Ui.rounded(activity, i == p ? Ui.ACCENT : Ui.LINE, 4, 0));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(activity, i == p ? 22 : 8), Ui.dp(activity, 8));
                lp.setMargins(Ui.dp(activity, 4), 0, Ui.dp(activity, 4), 0);
                dots.addView(dot, lp);
            }

            next.setText(Lang.t(p == last ? "Start" : "Next"));
            skip.setText(Lang.t("Skip"));
            // INVISIBLE rather than GONE keeps Skip's space in the row, so Next keeps its size and
            // place on the last page.
            skip.setVisibility(p == last ? View.INVISIBLE : View.VISIBLE);

            // Gentle entrance so consecutive pages do not pop between them.
            for (View v : new View[]{art, title, body}) {
                // Each render resets these views to transparent and 10dp lower, then animates them
                // back over 240 ms.
                v.setAlpha(0f);
                v.setTranslationY(Ui.dp(activity, 10));
                v.animate().alpha(1f).translationY(0f).setDuration(240).start();
            }
        };

        // The buttons advance in place; the dialog never shuts and reopens.
        next.setOnClickListener(v -> {
            // On the last page Next closes the dialog, and the dismiss listener then stops the
            // animation.
            if (page[0] == last) {
                dlg.dismiss();
            } else {
                page[0]++;
                render.run();
            }
        });
        skip.setOnClickListener(v -> dlg.dismiss());
        dlg.setOnKeyListener((d, keyCode, event) -> {
            // Only ACTION_UP is handled, so one press moves back one page rather than reacting to
            // both down and up. On the first page it returns false, leaving Back to the dialog's
            // default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && page[0] != 0) {
                page[0]--;
                render.run();
                return true;
            }
            return false;
        });

        dlg.setContentView(root);
        // Stopping on every kind of dismissal keeps the infinite animator from running after the
        // dialog is gone.
        dlg.setOnDismissListener(d -> art.stop());
        dlg.show();
        // `render` runs before `art.start()`, so the first animated frame already has the right
        // step.
        render.run();
        art.start();
    }

    /** A small, quiet illustration per page. Nothing flashes; motion is slow and decorative. */
    static final class Art extends View {
        /**
         * Set by `render`. Values 0 to 3 pick a drawing, and any other value draws the signal
         * arcs.
         */
        int step = 0;
        private float t; // 0..1, animation phase
        /**
         * Null whenever no animation is running.
         */
        private ValueAnimator clock;

        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final Path path = new Path();

        Art(Context c) {
            super(c);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(2.5f);
            line.setColor(Ui.ACCENT_SOFT);
            line.setStrokeCap(Paint.Cap.ROUND);
            fill.setColor(Ui.ACCENT);
            white.setColor(0xFFFFFFFF);
            ink.setColor(Ui.BG);
            // The artwork describes the real screen: the PC is on the left, this phone on the right.
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        void start() {
            // With animations turned off in system settings, no clock runs, `t` stays at 0 and
            // each page draws its first frame still.
            if (!ValueAnimator.areAnimatorsEnabled()) return; // reduced motion: draw still
            clock = ValueAnimator.ofFloat(0f, 1f);
            clock.setDuration(1800);
            clock.setRepeatCount(ValueAnimator.INFINITE);
            clock.setInterpolator(new LinearInterpolator());
            // Each frame stores the phase and asks for a redraw.
            clock.addUpdateListener(a -> { t = (Float) a.getAnimatedValue(); invalidate(); });
            clock.start();
        }

        void stop() {
            if (clock != null) { clock.cancel(); clock = null; }
        }

        /**
         * Maps a phase of 0..1 onto 0..1..0 along half a sine wave: 0 gives 0, 0.25 gives about
         * 0.71, and 0.5 gives the peak of 1.
         */
        private static float wave(float phase) {
            return (float) Math.sin(phase * Math.PI);
        }

        /**
         * Reuses the `box` field so drawing does not allocate a rectangle per shape.
         */
        private void rr(Canvas c, float l, float t, float r, float b, float rad, Paint p) {
            box.set(l, t, r, b);
            c.drawRoundRect(box, rad, rad, p);
        }

        @Override
        protected void onDraw(Canvas c) {
            final float cw = 300f, ch = 160f; // design space of the art
            final float w = getWidth(), h = getHeight();
            // The scale fits the design space inside the view. For example, a 600×400 view gives
            // min(2, 2.5) = 2, so the art is drawn at 600×320.
            float s = Math.min(w / cw, h / ch);
            // Before layout the view has zero size, so nothing is drawn.
            if (s <= 0f) return;
            c.save();
            // Centres the scaled art. In the 600×400 example this leaves a 40-pixel margin above
            // and below.
            c.translate((w - cw * s) / 2f, (h - ch * s) / 2f);
            c.scale(s, s);
            // Earlier frames and pages leave changed alphas on the shared paints, so each draw
            // starts from fully opaque.
            line.setAlpha(255);
            fill.setAlpha(255);

            if (step == 0) {
                // PC -> phone, joined by three dots that travel.
                rr(c, 24, 26, 144, 104, 8, line);
                c.drawLine(84, 104, 84, 114, line);
                c.drawLine(62, 116, 106, 116, line);
                rr(c, 228, 30, 274, 116, 9, line);
                for (int i = 0; i < 3; i++) {
                    // The three dots are a third of a cycle apart and travel from x 154 to 218,
                    // fading in and out at the ends. At t = 0 the phases are 0, 0.33 and 0.67,
                    // giving x 154, 175 and 197 and alphas 0, 221 and 221.
                    float ph = (t + i / 3f) % 1f;
                    float a = wave(ph);
                    fill.setAlpha((int) (255 * a));
                    c.drawCircle(154 + 64 * ph, 68, 4.5f, fill);
                }
            } else if (step == 1) {
                // A QR code and a camera: scanning is the whole pairing step.
                rr(c, 36, 32, 120, 116, 10, white);
                // Each entry is {x, y, size} of a dark square drawn on the white card.
                float[][] mods = {{44,40,22},{90,40,22},{44,86,22},{74,70,10},{92,88,14},{72,48,8}};
                for (float[] m : mods) rr(c, m[0], m[1], m[0] + m[2], m[1] + m[2], 3, ink);
                // a scan line that moves across the code
                float sy = 38 + (1f - Math.abs(t * 2f - 1f)) * 72f;
                fill.setAlpha(255);
                rr(c, 30, sy, 126, sy + 3, 1.5f, fill);
                // camera on the right
                rr(c, 214, 31, 260, 117, 9, line);
                c.drawCircle(237, 51, 7, line);
                // The dashes between the code and the camera pulse between alpha 60 and 240.
                line.setAlpha((int) (60f + 180f * wave(t)));
                // Nine dashes, starting at x 132 and then every 9 units up to 204.
                for (float x = 132; x < 210; x += 9) c.drawLine(x, 74, x + 4, 74, line);
                line.setAlpha(255);
            } else if (step == 2) {
                // Padlock with moving dots: a password, typed every time.
                path.rewind();
                // The shackle starts at the left leg, rises, and follows a half circle from 180°
                // over the top to the right leg at x 168.
                path.moveTo(132, 66);
                path.lineTo(132, 52);
                box.set(132, 34, 168, 70);
                path.arcTo(box, 180, 180);
                path.lineTo(168, 66);
                c.drawPath(path, line);
                rr(c, 118, 64, 182, 110, 10, line);
                fill.setAlpha(255);
                c.drawCircle(150, 87, 5, fill);
                for (int i = 0; i < 4; i++) {
                    // The dots run two cycles per loop, each trailing the one before by 0.18.
                    // Adding 2 keeps the value positive before `%`, because Java's `%` keeps the
                    // sign of the dividend. For example, i = 3 at t = 0 gives 1.46 % 1 = 0.46.
                    float ph = (t * 2f - i * 0.18f + 2f) % 1f;
                    float a = wave(ph);
                    // Alpha never drops below 25%, so all four dots stay visible.
                    fill.setAlpha((int) (255 * (0.25f + 0.75f * a)));
                    c.drawCircle(114 + i * 24, 134, 5.5f, fill);
                }
            } else if (step == 3) {
                // A screen with a touch bloom expanding from the middle: touching is control.
                rr(c, 66, 34, 234, 126, 10, line);
                // The ring grows from radius 9 to 35 while fading out.
                float bloom = (t * 1.5f) % 1f;
                line.setAlpha((int) (255 * (1f - bloom)));
                c.drawCircle(150, 80, 9 + 26 * bloom, line);
                line.setAlpha(255);
                fill.setAlpha(255);
                c.drawCircle(150, 80, 8f, fill);
            } else {
                // Signal arcs rising from a point.
                fill.setAlpha(255);
                c.drawCircle(150, 122, 6f, fill);
                for (int i = 0; i < 3; i++) {
                    // The radii are 22, 42 and 62. The phases are staggered by 0.22 and offset by
                    // 2 for the same sign reason as the padlock dots.
                    float rad = 22 + i * 20;
                    float ph = (t * 1.2f - i * 0.22f + 2f) % 1f;
                    float a = wave(ph);
                    line.setAlpha((int) (255 * (0.3f + 0.7f * a)));
                    box.set(150 - rad, 122 - rad, 150 + rad, 122 + rad);
                    // Drawn from 225° with a 90° sweep, each arc is the quarter circle centred on
                    // straight up.
                    c.drawArc(box, 225, 90, false, line);
                }
                line.setAlpha(255);
            }
            // Matches the `save` above, undoing the translate and scale for the next draw.
            c.restore();
        }
    }
}
