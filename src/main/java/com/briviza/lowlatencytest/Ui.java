/*
 * Static styling helpers shared by the screens: a palette, dp conversion, rounded
 * GradientDrawables, and button styling chosen by Kind. It also provides a press-scale animator, a
 * staggered entry animation, a repeating pulse, and small view builders for cards, numbered steps,
 * badges and a logo. The helpers build on each other: most call dp(), most backgrounds come from
 * rounded(), label() is reused by step() and badge(), and style() installs pressFeedback(). The
 * class holds no state, and the private constructor leaves only static use.
 */
package com.briviza.lowlatencytest;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One place for the look: colors, rounded shapes, and the small animation
 * vocabulary.
 */
final class Ui {
    private Ui() {}

    // Palette — dark surfaces with a single warm accent.
    static final int BG = 0xFF090807;
    static final int SURFACE = 0xFF15120E;
    static final int SURFACE_2 = 0xFF1E1A14;
    static final int LINE = 0xFF2C2720;
    static final int STROKE = 0xFF4A4133;
    static final int TEXT = 0xFFF2ECE1;
    static final int TEXT_DIM = 0xFFA79E90;
    static final int ACCENT = 0xFFC9A96A;
    static final int ACCENT_SOFT = 0xFFE3CB9B;
    static final int ACCENT_TOP = 0xFFE9D4A8;
    static final int GOOD = 0xFF8FC9A4;
    /**
     * WARN has the same value as ACCENT_SOFT.
     */
    static final int WARN = 0xFFE3CB9B;
    static final int BAD = 0xFFE58A7B;
    static final int OVERLAY = 0xD9090807;

    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Passing 0 as strokeColor means no outline; any other value draws a 1dp stroke in that color.
     */
    static GradientDrawable rounded(Context c, int color, float radiusDp, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(c, radiusDp));
        if (strokeColor != 0) shape.setStroke(dp(c, 1), strokeColor);
        return shape;
    }

    enum Kind { PRIMARY, SECONDARY, CHIP, TEXT_ONLY, DANGER }

    /** One button base everywhere: rounded capsule drawn in code + a press ripple. */
    static void style(Button b, Kind kind) {
        // The Kind picks the fill and outline: PRIMARY's 0 fill is replaced by a two-color
        // vertical gradient, SECONDARY is transparent with a STROKE outline, and TEXT_ONLY falls
        // to default, transparent with no outline.
        Context c = b.getContext();
        int fill;
        int stroke = 0;
        switch (kind) {
            case PRIMARY: fill = 0; break; // gradient set below
            case SECONDARY:
                fill = 0;
                stroke = STROKE;
                break;
            case CHIP:
                fill = SURFACE_2;
                break;
            case DANGER:
                fill = 0xFF2A1512;
                break;
            default:
                fill = 0x00000000;
        }
        // The body and the ripple mask share this radius, so the ripple stays inside the same
        // rounded shape: 18dp for CHIP and 26dp otherwise.
        float radius = (kind == Kind.CHIP) ? 18 : 26;
        GradientDrawable body = rounded(c, fill, radius, stroke);
        if (kind == Kind.PRIMARY) {
            body.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            body.setColors(new int[]{ACCENT_TOP, ACCENT});
        }
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(kind == Kind.PRIMARY ? 0x33000000 : 0x33E3CB9B),
                body, rounded(c, 0xFFFFFFFF, radius, 0));
        b.setBackground(ripple);
        b.setTextColor(kind == Kind.PRIMARY ? BG
                : kind == Kind.TEXT_ONLY ? ACCENT_SOFT
                : kind == Kind.DANGER ? BAD : TEXT);
        b.setAllCaps(false);
        // Replaces the Button's default state animator with the scale animation.
        pressFeedback(b);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        if (kind == Kind.CHIP) {
            b.setTextSize(13);
            // TextView's minimum height and View's minimum height are separate constraints;
            // setting both keeps a larger default in either from overriding the size chosen here.
            b.setMinHeight(dp(c, 36));
            b.setMinimumHeight(dp(c, 36));
            b.setPadding(dp(c, 12), 0, dp(c, 12), 0);
        } else if (kind == Kind.PRIMARY) {
            b.setTextSize(17);
            b.setMinHeight(dp(c, 52));
            b.setMinimumHeight(dp(c, 52));
            b.setPadding(dp(c, 18), 0, dp(c, 18), 0);
        } else {
            b.setTextSize(15);
            b.setMinHeight(dp(c, 46));
            b.setMinimumHeight(dp(c, 46));
            b.setPadding(dp(c, 16), 0, dp(c, 16), 0);
        }
        // Clearing both minimum widths lets short labels produce narrow buttons instead of
        // Button's default minimum width.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
    }

    /** Subtle press-down / release-up on touch. */
    static void pressFeedback(View v) {
        StateListAnimator anim = new StateListAnimator();
        // StateListAnimator uses the first state set that matches, so the pressed entry must come
        // before the empty set, which matches every state.
        anim.addState(new int[]{android.R.attr.state_pressed}, scaleTo(v, 0.96f, 70));
        anim.addState(new int[]{}, scaleTo(v, 1.0f, 150));
        v.setStateListAnimator(anim);
    }

    private static Animator scaleTo(View v, float s, long ms) {
        // Each ObjectAnimator has only an end value, so it starts from the current scale, and a
        // release during the press-down continues from wherever the scale is.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(v, View.SCALE_X, s),
                ObjectAnimator.ofFloat(v, View.SCALE_Y, s));
        set.setDuration(ms);
        return set;
    }

    /** Staggered arrival: children fade up in sequence when a screen appears. */
    static void arrive(ViewGroup group) {
        // Only visible children are animated and counted, so hidden ones do not delay the rest.
        // Each child starts 14dp lower and transparent, with a delay of index × 45 ms capped at
        // index 8; for example, the fifth visible child waits 180 ms, and the ninth and later all
        // wait 360 ms.
        float rise = dp(group.getContext(), 14);
        int index = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            child.setAlpha(0f);
            child.setTranslationY(rise);
            child.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(Math.min(index, 8) * 45L)
                    .setDuration(260)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            index++;
        }
    }

    /** Idle breathing pulse for a status dot. Cancels itself when the view detaches. */
    static ObjectAnimator breathe(View v) {
        // Runs 900 ms each way and reverses forever; the returned animator lets the caller stop it
        // early, and after a detach it is not restarted on reattach.
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.1f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.72f));
        a.setDuration(900);
        a.setRepeatCount(ObjectAnimator.INFINITE);
        a.setRepeatMode(ObjectAnimator.REVERSE);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View p) {}
            @Override public void onViewDetachedFromWindow(View p) { a.cancel(); }
        });
        a.start();
        return a;
    }

    // ---------------------------------------------------------------
    // Building blocks
    // ---------------------------------------------------------------

    /** The standard surface card. */
    static LinearLayout card(Context c) {
        // A vertical, rounded box with the SURFACE fill and a LINE outline.
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(rounded(c, SURFACE, 18, LINE));
        box.setPadding(dp(c, 18), dp(c, 16), dp(c, 18), dp(c, 18));
        return box;
    }

    /**
     * Full width and wrap-content height, with a top margin for vertical stacking.
     */
    static LinearLayout.LayoutParams spaced(Context c, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(c, topDp);
        return p;
    }

    /**
     * Wrap-sized with a start margin and vertical centering, for items placed side by side in a
     * horizontal row.
     */
    static LinearLayout.LayoutParams gap(Context c, int startDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMarginStart(dp(c, startDp));
        p.gravity = Gravity.CENTER_VERTICAL;
        return p;
    }

    static TextView label(Context c, String text, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(c);
        view.setText(Lang.t(text));
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return view;
    }

    /** The logo artwork drawn into a square view of the given size. */
    static View logo(Context c, int sizeDp) {
        // Always measures to the fixed square whatever the parent offers; if the drawable cannot
        // be loaded, the view draws nothing.
        final int size = dp(c, sizeDp);
        final Drawable art = c.getDrawable(R.drawable.sila_logo);
        return new View(c) {
            @Override protected void onMeasure(int ws, int hs) {
                setMeasuredDimension(size, size);
            }
            @Override protected void onDraw(Canvas canvas) {
                if (art != null) {
                    art.setBounds(0, 0, size, size);
                    art.draw(canvas);
                }
            }
        };
    }

    /** A numbered instruction row. */
    static LinearLayout step(Context c, int number, String text) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView num = label(c, String.valueOf(number), 13, ACCENT_SOFT, true);
        num.setGravity(Gravity.CENTER);
        // A 13dp radius on the 26dp square number box makes it a circle.
        num.setBackground(rounded(c, SURFACE_2, 13, STROKE));
        row.addView(num, new LinearLayout.LayoutParams(dp(c, 26), dp(c, 26)));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMarginStart(dp(c, 12));
        row.addView(label(c, text, 14, TEXT, false), textParams);
        return row;
    }

    /** A small colored tag. */
    static TextView badge(Context c, String text, int color) {
        TextView b = label(c, text, 11, color, true);
        b.setPadding(dp(c, 8), dp(c, 3), dp(c, 8), dp(c, 3));
        // Keeps the badge color's RGB but replaces its alpha with the fixed 0x26, giving a faint
        // tint of the text color behind the text.
        b.setBackground(rounded(c, 0x26000000 | (color & 0xFFFFFF), 10, 0));
        return b;
    }
}
