/*
 * Builds a draggable vertical pill with a keyboard button and a menu button that floats over a
 * parent view and dims to IDLE_ALPHA when left alone. Its position is stored as fractions anchorX
 * and anchorY of the free space inside a 6 dp margin, and these are read from and written to the
 * shared preferences. Every layout change of the bubble calls place, which turns the fractions
 * into translations. A drag moves the bubble through move, and on release remember turns the
 * translation back into fractions. A touch that stays within the touch slop runs that button's
 * action instead of dragging.
 */
package com.briviza.lowlatencytest;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The floating stream control: a small keyboard button above the menu button.
 */
final class StreamBubble extends LinearLayout {

    /**
     * Delay after the last touch before the bubble dims again.
     */
    private static final long FADE_AFTER_MS = 2500L;
    static final float IDLE_ALPHA = 0.55f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by wake and removed whenever a new touch arrives, so it runs only after a quiet
     * period.
     */
    private final Runnable fade = () -> animate().alpha(IDLE_ALPHA).setDuration(300L).start();
    private final SharedPreferences prefs;
    /**
     * Fractions from 0 to 1 of the free range; the defaults put the bubble at the far end of the
     * horizontal range, halfway down.
     */
    private float anchorX = 1f;
    private float anchorY = .5f;

    StreamBubble(Context context, SharedPreferences prefs,
                 Runnable keyboard, Runnable menu) {
        super(context);
        this.prefs = prefs;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackground(Ui.rounded(context, 0xCC090807, 26f, Ui.STROKE));
        int padding = Ui.dp(context, 5f);
        setPadding(padding, padding, padding, padding);
        addView(button(context, Icon.KEYBOARD, keyboard), new LayoutParams(
                Ui.dp(context, 44f), Ui.dp(context, 44f)));
        LayoutParams menuParams = new LayoutParams(
                Ui.dp(context, 44f), Ui.dp(context, 44f));
        menuParams.topMargin = Ui.dp(context, 6f);
        addView(button(context, Icon.MENU, menu), menuParams);
        // Restores the position saved by remember, falling back to the defaults above.
        anchorX = prefs.getFloat("bubbleX", 1f);
        anchorY = prefs.getFloat("bubbleY", .5f);
        setElevation(Ui.dp(context, 6f));
        setAlpha(IDLE_ALPHA);
        // The fractions are reapplied after every layout, because the usable range depends on the
        // sizes of both the parent and the bubble, which are known only after layout.
        addOnLayoutChangeListener((v, left, top, right, bottom,
                                   oldLeft, oldTop, oldRight, oldBottom) -> place());
    }

    /**
     * The bubble is placed only by translation, so it is laid out at the parent's top-start corner
     * and offset from there.
     */
    FrameLayout.LayoutParams params() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
    }

    /**
     * Cancels any pending fade and any running alpha animation before going opaque, so a fade
     * already in progress cannot continue past the reset.
     */
    void wake() {
        handler.removeCallbacks(fade);
        animate().cancel();
        setAlpha(1f);
        handler.postDelayed(fade, FADE_AFTER_MS);
    }

    void place() {
        View parent = (View) getParent();
        if (parent == null) return;
        int margin = Ui.dp(getContext(), 6f);
        // Example: with a margin of 18 px, a parent width of 1080 and a bubble width of 150,
        // usableWidth is 1080 - 150 - 36 = 894, so anchorX 1 gives a translation of 912, which
        // leaves 18 px on the right. A parent smaller than the bubble gives 0, which pins it at
        // the margin.
        float usableWidth = Math.max(0, parent.getWidth() - getWidth() - 2 * margin);
        float usableHeight = Math.max(0, parent.getHeight() - getHeight() - 2 * margin);
        setTranslationX(margin + anchorX * usableWidth);
        setTranslationY(margin + anchorY * usableHeight);
    }

    /**
     * Raw screen coordinates are used because the bubble moves under the finger during a drag; the
     * new translation is its start translation plus the finger's travel.
     */
    private View button(Context context, int kind, Runnable action) {
        Icon icon = new Icon(context, kind);
        float touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        icon.setOnTouchListener(new View.OnTouchListener() {
            // Kept per listener, so each button tracks its own gesture.
            float downX, downY, startTx, startTy;
            boolean dragging;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startTx = getTranslationX();
                        startTy = getTranslationY();
                        dragging = false;
                        wake();
                        view.setPressed(true);
                        // Returning true claims the gesture, so MOVE and UP are delivered here.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - downX;
                        float deltaY = event.getRawY() - downY;
                        // A drag starts only once the finger has moved farther than the system
                        // touch slop from the down point; the button then loses its pressed look,
                        // and releasing saves the position rather than running the action.
                        if (!dragging && Math.hypot(deltaX, deltaY) > touchSlop) {
                            dragging = true;
                            view.setPressed(false);
                        }
                        if (dragging) {
                            move(startTx + deltaX, startTy + deltaY);
                        }
                        // Keeps the bubble bright while the finger is down; wake restarts the
                        // timer on release.
                        handler.removeCallbacks(fade);
                        return true;
                    case MotionEvent.ACTION_UP:
                        view.setPressed(false);
                        wake();
                        if (dragging) {
                            remember();
                        } else {
                            action.run();
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        view.setPressed(false);
                        // A cancelled gesture never runs the action, but a drag still saves its
                        // position.
                        if (dragging) remember();
                        wake();
                        return true;
                    default:
                        return true;
                }
            }
        });
        return icon;
    }

    private void move(float x, float y) {
        View parent = (View) getParent();
        if (parent == null) return;
        int margin = Ui.dp(getContext(), 6f);
        float minX = margin;
        float minY = margin;
        // When the parent is too small, the maximum falls back to the margin, so the bubble sticks
        // at the top-start margin instead of going out of range.
        float maxX = Math.max(margin, parent.getWidth() - getWidth() - margin);
        float maxY = Math.max(margin, parent.getHeight() - getHeight() - margin);
        setTranslationX(Math.max(minX, Math.min(maxX, x)));
        setTranslationY(Math.max(minY, Math.min(maxY, y)));
    }

    private void remember() {
        View parent = (View) getParent();
        if (parent == null) return;
        int margin = Ui.dp(getContext(), 6f);
        // A floor of 1 avoids division by zero when the bubble fills the parent. Example: a
        // translation of 465 with a margin of 18 and a usable width of 894 gives anchorX (465 -
        // 18) / 894 = 0.5.
        float usableWidth = Math.max(1, parent.getWidth() - getWidth() - 2 * margin);
        float usableHeight = Math.max(1, parent.getHeight() - getHeight() - 2 * margin);
        anchorX = Math.max(0f, Math.min(1f, (getTranslationX() - margin) / usableWidth));
        anchorY = Math.max(0f, Math.min(1f, (getTranslationY() - margin) / usableHeight));
        // apply() writes in the background; the fractions are read back in the constructor.
        prefs.edit().putFloat("bubbleX", anchorX).putFloat("bubbleY", anchorY).apply();
    }

    /**
     * Draws either a three-bar menu glyph or a keyboard glyph inside a filled circle, sizing
     * everything from the shorter side so the icon stays round in any box.
     */
    private static final class Icon extends View {
        static final int KEYBOARD = 0;
        static final int MENU = 1;

        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final int kind;

        Icon(Context context, int kind) {
            super(context);
            this.kind = kind;
            fill.setColor(Ui.SURFACE_2);
            line.setColor(Ui.ACCENT_SOFT);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeCap(Paint.Cap.ROUND);
            setClickable(true);
            setContentDescription(Lang.t(kind == KEYBOARD ? "Keyboard" : "Menu"));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float size = Math.min(width, height);
            // The fill colour follows the pressed state, which is why setPressed below forces a
            // redraw.
            fill.setColor(isPressed() ? Ui.STROKE : Ui.SURFACE_2);
            canvas.drawCircle(width / 2f, height / 2f, size / 2f, fill);
            line.setStrokeWidth(size * .06f);
            float cx = width / 2f;
            float cy = height / 2f;
            if (kind == MENU) {
                // Three bars at -0.16, 0 and +0.16 of size from the centre, each 0.4 of size wide.
                for (int i = -1; i <= 1; i++) {
                    float y = cy + i * size * .16f;
                    canvas.drawLine(cx - size * .2f, y, cx + size * .2f, y, line);
                }
                return;
            }
            r.set(cx - size * .27f, cy - size * .17f, cx + size * .27f, cy + size * .17f);
            canvas.drawRoundRect(r, size * .05f, size * .05f, line);
            // A copy of fill recoloured to the accent, so the circle's fill paint is left
            // unchanged.
            Paint keys = new Paint(fill);
            keys.setColor(Ui.ACCENT_SOFT);
            // Two rows of four dots; x runs from -0.15 to +0.15 of size in steps of 0.1, and y is
            // -0.07 or +0.01.
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 4; col++) {
                    canvas.drawCircle(cx - size * .15f + col * size * .1f,
                            cy - size * .07f + row * size * .08f, size * .022f, keys);
                }
            }
            // Space bar below the dots.
            canvas.drawLine(cx - size * .1f, cy + size * .09f,
                    cx + size * .1f, cy + size * .09f, line);
        }

        @Override
        public void setPressed(boolean pressed) {
            // The pressed colour is chosen in onDraw, so the view must be redrawn whenever the
            // state changes.
            super.setPressed(pressed);
            invalidate();
        }
    }
}
