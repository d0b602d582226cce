/*
 * Builds a full-screen settings overlay entirely in code: a centered, scrollable column with a
 * title and a back button, followed by headed cards of rows that callers add. section() starts a
 * new card, and the row, action, info, toggle and choice builders append rows to that card, so
 * section() must be called before any of them. Rows that show a live value register an update
 * Runnable in a shared list. refresh() runs every update, once on open and then every 500 ms
 * through a main-thread Handler loop, until close() removes the loop and detaches the overlay.
 */
package com.briviza.lowlatencytest;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

final class StreamSettingsPanel {
    /**
     * Same values as Ui's BG, SURFACE, SURFACE_2, LINE, TEXT, TEXT_DIM, ACCENT and BAD, but kept
     * separately, so changing one palette does not change the other.
     */
    private static final int BG = 0xFF090807;
    private static final int CARD = 0xFF15120E;
    private static final int CONTROL = 0xFF1E1A14;
    private static final int LINE = 0xFF2C2720;
    private static final int TEXT = 0xFFF2ECE1;
    private static final int MUTED = 0xFFA79E90;
    private static final int ACCENT = 0xFFC9A96A;
    private static final int DANGER = 0xFFE58A7B;

    /**
     * Being attached to a parent is what counts as open; isOpen(), open() and close() all test
     * root.getParent().
     */
    final FrameLayout root;
    private final Context context;
    private final LinearLayout list;
    /**
     * The card most recently created by section(); line() adds rows to it and dereferences it, so
     * it is null until the first section() call.
     */
    private LinearLayout card;
    /**
     * One Runnable per row that shows a changing value; refresh() replays them all in the order
     * the rows were added.
     */
    private final List<Runnable> updates = new ArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after each refresh, giving a 500 ms polling loop that runs until close()
     * removes it with removeCallbacks.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            ui.postDelayed(this, 500);
        }
    };

    StreamSettingsPanel(Context activity) {
        context = activity;
        root = new FrameLayout(activity);
        root.setBackgroundColor(BG);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        // A clickable root consumes touches, so taps on empty overlay space do not reach the views
        // underneath it.
        root.setClickable(true);
        root.setElevation(dp(24));
        ScrollView scroll = new ScrollView(activity);
        // Caps the column at 680dp but never wider than the screen; for example, at density 2 with
        // a 720px-wide screen, dp(680) is 1360, so the width is 720.
        int width = Math.min(dp(680), activity.getResources().getDisplayMetrics().widthPixels);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        root.addView(scroll, scrollParams);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), dp(14), dp(16), dp(28));
        scroll.addView(list);
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label("Settings", 22, TEXT, true);
        // Zero width with weight 1 lets the title take all the leftover space, pushing the back
        // button to the end of the header.
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button back = new Button(activity);
        back.setText(Lang.t("Back to stream"));
        back.setAllCaps(false);
        back.setTextColor(TEXT);
        back.setBackground(round(CONTROL, 12));
        // Clears Button's default press animator so the flat rounded background does not lift on
        // touch.
        back.setStateListAnimator(null);
        back.setPadding(dp(16), 0, dp(16), 0);
        back.setOnClickListener(v -> close());
        head.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        list.addView(head);
    }

    private int dp(float value) {
        // Rounds to the nearest pixel; for example, 14dp at density 2.75 is 38.5, which rounds to
        // 39.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable round(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView label(String value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(Lang.t(value));
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return view;
    }

    void section(String value) {
        TextView title = label(value, 13, MUTED, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(20);
        titleParams.bottomMargin = dp(8);
        titleParams.setMarginStart(dp(4));
        list.addView(title, titleParams);
        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(round(CARD, 14));
        list.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inserts a 1px divider inset from the start only when the card already has a child, so the
     * first row of each card has no divider above it.
     */
    private LinearLayout line() {
        if (card.getChildCount() > 0) {
            View divider = new View(context);
            divider.setBackgroundColor(LINE);
            LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            d.setMarginStart(dp(16));
            card.addView(divider, d);
        }
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(56));
        row.setPadding(dp(16), dp(10), dp(16), dp(10));
        card.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * The weighted column takes the free width, so views added to the row afterwards sit at its
     * end; a null hint leaves only the name.
     */
    private LinearLayout words(LinearLayout row, String name, String hint) {
        LinearLayout left = new LinearLayout(context);
        left.setOrientation(LinearLayout.VERTICAL);
        left.addView(label(name, 15, TEXT, false));
        if (hint != null) left.addView(label(hint, 12, MUTED, false));
        row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return left;
    }

    void row(String name, String hint, Supplier<String> value, Runnable action) {
        LinearLayout row = line();
        words(row, name, hint);
        row.setBackgroundResource(ripple());
        // Refreshes every registered value after the action, not just this row's, because one
        // action may affect what other rows show.
        row.setOnClickListener(v -> {
            action.run();
            refresh();
        });
        TextView current = label("", 14, MUTED, false);
        row.addView(current);
        row.addView(label("  ›", 18, MUTED, false));
        // A null value supplier leaves the trailing text empty and registers no update.
        if (value != null) {
            Runnable update = () -> current.setText(Lang.t(value.get()));
            updates.add(update);
            update.run();
        }
    }

    /**
     * Unlike row(), a click here triggers no refresh; any value change becomes visible on the next
     * 500 ms tick.
     */
    void action(String name, boolean danger, Runnable run) {
        LinearLayout row = line();
        row.addView(label(name, 15, danger ? DANGER : ACCENT, false));
        row.setBackgroundResource(ripple());
        row.setOnClickListener(v -> run.run());
    }

    private int ripple() {
        TypedValue value = new TypedValue();
        // Resolves the theme's selectable-item background to a resource id for use as the row's
        // ripple background.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        return value.resourceId;
    }

    /**
     * Shows a read-only value under the name; the supplier is called right away, so it must not be
     * null.
     */
    void info(String name, Supplier<String> value) {
        LinearLayout row = line();
        LinearLayout left = words(row, name, null);
        TextView current = label("", 12, MUTED, false);
        left.addView(current);
        Runnable update = () -> current.setText(Lang.t(value.get()));
        updates.add(update);
        update.run();
    }

    void toggle(String name, String hint, BooleanSupplier value, Consumer<Boolean> change) {
        LinearLayout row = line();
        words(row, name, hint);
        Switch sw = new Switch(context);
        // The initial state is set before the listener is attached, so building the row does not
        // call change; the switch is never added to updates, so later outside changes are not
        // reflected.
        sw.setChecked(value.getAsBoolean());
        sw.setOnCheckedChangeListener((c, checked) -> change.accept(checked));
        row.addView(sw);
        // Tapping anywhere on the row flips the switch, which fires the listener and passes the
        // new state to change.
        row.setOnClickListener(v -> sw.toggle());
    }

    /**
     * A segmented control with one equal-width button per value. The selected index comes from
     * current, and an index outside 0..length-1 highlights nothing. For example, with three values
     * and current returning 1, only the middle button gets the accent background and BG-colored
     * text.
     */
    void choice(String name, String hint, String[] values, IntSupplier current, IntConsumer change) {
        LinearLayout row = line();
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.START);
        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.VERTICAL);
        top.addView(label(name, 15, TEXT, false));
        if (hint != null) top.addView(label(hint, 12, MUTED, false));
        row.addView(top);
        LinearLayout options = new LinearLayout(context);
        options.setBackground(round(CONTROL, 10));
        options.setPadding(dp(3), dp(3), dp(3), dp(3));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        p.topMargin = dp(10);
        row.addView(options, p);
        TextView[] buttons = new TextView[values.length];
        Runnable update = () -> {
            int selected = current.getAsInt();
            for (int i = 0; i < buttons.length; i++) {
                buttons[i].setBackground(i == selected ? round(ACCENT, 8) : null);
                buttons[i].setTextColor(i == selected ? BG : MUTED);
            }
        };
        for (int i = 0; i < values.length; i++) {
            TextView option = label(values[i], 14, MUTED, true);
            option.setGravity(Gravity.CENTER);
            // Each click lambda captures its own copy of the loop index as the value it reports.
            final int value = i;
            option.setOnClickListener(v -> {
                change.accept(value);
                // Repaints only this control immediately; other rows catch up on the next tick.
                update.run();
            });
            buttons[i] = option;
            options.addView(option, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        updates.add(update);
        update.run();
    }

    private void refresh() {
        for (Runnable update : updates) update.run();
    }

    void open(FrameLayout parent) {
        // Returns early when already attached, so repeated calls neither add the view twice nor
        // start a second tick loop.
        if (root.getParent() != null) return;
        parent.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refresh();
        // The first tick runs on the next main-loop pass and then repeats every 500 ms.
        ui.post(tick);
        root.setAlpha(0f);
        root.animate().alpha(1f).setDuration(160).start();
    }

    void close() {
        ui.removeCallbacks(tick);
        // Detaches only from a FrameLayout parent and does so immediately, with no fade-out to
        // match the 160 ms fade-in.
        if (root.getParent() instanceof FrameLayout) {
            ((FrameLayout) root.getParent()).removeView(root);
        }
    }

    boolean isOpen() {
        return root.getParent() != null;
    }
}
