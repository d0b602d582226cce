package com.briviza.lowlatencytest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The calm explanation shown when the stream stops showing the shared program.
 *
 * Priority is deliberate. A locked screen is the most informative fact, so it
 * is never hidden behind "using another program".
 */
final class StreamNotice {

    static final String MIN = "The shared program is minimized on your PC.";
    static final String MIN_SUB = "It comes back when it is opened again on the PC.";
    static final String AWAY = "Your PC is using another program right now.";
    static final String AWAY_SUB =
            "The shared program comes back when the PC returns to it. This is not lag.";
    static final String LOCKED = "Your PC's screen is locked or showing a Windows message.";
    static final String LOCKED_SUB = "The picture comes back when it closes.";

    /** Example: {"program":"away"} */
    private static final Pattern PROGRAM =
            Pattern.compile("^\\{\"program\":\"(front|away|min)\"\\}$");
    /** Example: {"screen":"lost"} */
    private static final Pattern SCREEN =
            Pattern.compile("^\\{\"screen\":\"(lost|ok)\"\\}$");

    /** How long a program state message stays on screen. */
    static final long PROGRAM_HOLD_MS = 3500L;
    /** How long a screen state message stays on screen. */
    static final long SCREEN_HOLD_MS = 12000L;

    private final TextView view;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * "front" means no program notice; any other value shows until programUntil.
     */
    private String program = "front";
    /**
     * All deadlines use SystemClock.uptimeMillis.
     */
    private long programUntil;
    private boolean screenLost;
    private long screenUntil;
    /** One-shot explanation with its own expiry. */
    private String note;
    private long noteUntil;
    /**
     * Kept in one field so removeCallbacks finds the same instance and only one tick is queued.
     */
    private final Runnable tick = this::render;

    StreamNotice(Context context, FrameLayout container) {
        view = Ui.label(context, "", 16f, Ui.TEXT, false);
        view.setGravity(Gravity.CENTER);
        view.setBackground(Ui.rounded(context, Ui.OVERLAY, 18f, Ui.STROKE));
        int padding = Ui.dp(context, 18f);
        view.setPadding(padding, Ui.dp(context, 14f), padding, Ui.dp(context, 14f));
        view.setMaxWidth(Ui.dp(context, 340f));
        view.setLineSpacing(0, 1.15f);
        // Never in the way of the controls underneath.
        view.setClickable(false);
        view.setFocusable(false);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        view.setVisibility(View.GONE);
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Returns the new state, or null if this was not a focus message. */
    static String programState(String message) {
        // Null is matched as an empty string, which never matches. The whole message must match
        // exactly, so extra spaces make it "not a message".
        Matcher m = PROGRAM.matcher(message == null ? "" : message);
        return m.matches() ? m.group(1) : null;
    }

    /** true = screen lost, false = screen back, null = not a screen message. */
    static Boolean screenLost(String message) {
        Matcher m = SCREEN.matcher(message == null ? "" : message);
        // Tri-state: "ok" gives false, "lost" gives true, anything else gives null.
        return m.matches() ? "lost".equals(m.group(1)) : null;
    }

    /** True if the message was a focus state and was consumed here. */
    boolean onPcMessage(String message) {
        long now = SystemClock.uptimeMillis();
        String newProgram = programState(message);
        if (newProgram != null) {
            program = newProgram;
            // Each message restarts the hold. "front" also sets a deadline, but choose() ignores
            // it.
            programUntil = now + PROGRAM_HOLD_MS;
            render();
            return true;
        }
        Boolean locked = screenLost(message);
        if (locked != null) {
            // "ok" turns the locked notice off at once instead of waiting for the hold.
            screenLost = locked;
            screenUntil = now + SCREEN_HOLD_MS;
            render();
            return true;
        }
        return false;
    }

    /** Shows a one-shot message for the given time. */
    void note(String message, long holdMs) {
        note = message;
        noteUntil = SystemClock.uptimeMillis() + holdMs;
        render();
    }

    /** Resets the state and hides the notice. */
    void clear() {
        // Deadlines are left as they are; with these values choose() returns null whatever they
        // hold.
        program = "front";
        screenLost = false;
        note = null;
        main.removeCallbacks(tick);
        view.setVisibility(View.GONE);
    }

    /**
     * Decides what to show and returns it as {first line, second line or null}.
     */
    static String[] choose(boolean screenLost, long screenUntil,
                           String program, long programUntil,
                           String note, long noteUntil, long now) {
        // Priority order is screen, then program, then note. A hidden note keeps ageing and may
        // expire before it is ever shown.
        if (screenLost && now < screenUntil) {
            return new String[]{LOCKED, LOCKED_SUB};
        }
        if (!"front".equals(program) && now < programUntil) {
            return "min".equals(program)
                    ? new String[]{MIN, MIN_SUB}
                    : new String[]{AWAY, AWAY_SUB};
        }
        if (note != null && now < noteUntil) {
            return new String[]{note, null};
        }
        return null;
    }

    private void render() {
        // Drops any queued tick so at most one re-evaluation is pending.
        main.removeCallbacks(tick);
        long now = SystemClock.uptimeMillis();
        String[] chosen = choose(screenLost, screenUntil, program, programUntil, note, noteUntil, now);
        if (chosen == null) {
            if (view.getVisibility() == View.VISIBLE) {
                view.animate().alpha(0f).setDuration(180L)
                        .withEndAction(() -> view.setVisibility(View.GONE)).start();
            }
        } else {
            StringBuilder text = new StringBuilder(Lang.t(chosen[0]));
            if (chosen[1] != null) text.append('\n').append(Lang.t(chosen[1]));
            // The text is replaced only when it differs, which avoids needless relayout on
            // repeated messages.
            if (!text.toString().contentEquals(view.getText())) {
                view.setText(text.toString());
            }
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            // Stops any earlier animation, a fade-out too, whose end action would hide this notice,
            // then fades in from where it is (0 when it was hidden).
            view.animate().cancel();
            view.animate().alpha(1f).setDuration(180L).start();
            // Re-evaluate at the nearest expiry so the notice disappears on its own.
            long next = Long.MAX_VALUE;
            // Deadlines already passed are skipped. Example: now 1000, programUntil 4500 and
            // screenUntil 13000 give a tick after 3520 ms.
            for (long u : new long[]{screenUntil, programUntil, noteUntil}) {
                if (u > now) next = Math.min(next, u);
            }
            if (next != Long.MAX_VALUE) {
                // The extra 20 ms makes sure the deadline has passed when render() runs, since
                // choose() tests now < until.
                main.postDelayed(tick, next - now + 20L);
            }
        }
    }

    /**
     * Explanation after permissions change: names what the phone may now do.
     */
    static String rightsText(boolean mouse, boolean keyboard, boolean controller, boolean files) {
        // With no input rights, only the "watch" line is shown and the files state is not
        // mentioned.
        if (!mouse && !keyboard && !controller) {
            return Lang.t("The PC owner changed what this phone may do.")
                    + "\n" + Lang.t("This phone can only watch now.");
        }
        StringBuilder s = new StringBuilder(Lang.t("The PC owner changed what this phone may do."));
        s.append('\n');
        s.append(Lang.t(mouse ? "Mouse: on" : "Mouse: off"));
        s.append("   ");
        s.append(Lang.t(keyboard ? "Keyboard: on" : "Keyboard: off"));
        s.append("   ");
        s.append(Lang.t(controller ? "Controller: on" : "Controller: off"));
        s.append('\n');
        s.append(Lang.t(files ? "Files: on" : "Files: off"));
        return s.toString();
    }
}
