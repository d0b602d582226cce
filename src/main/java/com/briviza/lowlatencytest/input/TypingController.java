package com.briviza.lowlatencytest.input;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "type text" mode: the phone's own keyboard types into a hidden {@link EditText}, and every
 * edit is sent to the PC as a {@code customUpstreamEvent} carrying a {@code {back, text}} delta
 * (see {@link TypingMessages}).
 *
 * <p>The field's content is never shown anywhere. It is discarded after a newline or once it grows
 * long, so the IME starts a fresh context instead of keeping a whole draft.
 *
 * <p>Everything here is main-thread. Edits and keys share one sequence counter; an edit that does
 * not fit one message is split into several, each with its own sequence number.
 */
public final class TypingController {

    /** The small part of the Activity this controller touches. */
    public interface Link {
        /** Whether the connection to the PC is open. */
        boolean open();

        /** Sends one text message to the PC; false if it was not sent. */
        boolean send(String message);

        /** Writes a diagnostic record. */
        void log(String category, Map<String, Object> fields);
    }

    /** What the Activity must do visibly when typing state changes. */
    public interface Listener {
        void onOpen(boolean open);

        /** Modifiers held on this phone, as {@link TypingMessages#SHIFT} and friends. The Activity
         *  paints the sticky-modifier row from it. */
        void onMods(int mods);

        /** Something the user should understand. Already rate-limited where needed. */
        void problem(String text);
    }

    /** Shortest time between two "PC refused typing" messages. */
    public static final long REFUSED_TOAST_MS = 10_000L;

    public final int mods() { return mods; }

    private final EditText field;
    private final Link link;
    private final Listener listener;
    private final InputMethodManager imm;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The last sequence number used; shared by edits and keys. */
    private final long[] seq = {0L};

    private boolean open;
    private boolean suppress;     // ignore TextWatcher while we write the field ourselves
    private int mods;
    private String shadow = "";   // the field's content after the last edit. We diff against it.

    private int messages;
    private int keys;
    private int notSent;
    /**
     * Starts one interval in the past so that a refusal right after boot still shows its message.
     */
    private long lastRefusedToastMs = -REFUSED_TOAST_MS;

    public TypingController(EditText field, Link link, Listener listener) {
        this.field = field;
        this.link = link;
        this.listener = listener;
        this.imm = (InputMethodManager) field.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Multi-line text, with no Enter action, no extract UI and no fullscreen keyboard.
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Unfocusable while closed, so the keyboard only appears once typing is opened.
        field.setFocusable(false);
        field.setFocusableInTouchMode(false);
        field.setCursorVisible(false);

        // Only afterTextChanged is used: it sees the whole content, which onEdited diffs against
        // shadow, so how the IME grouped the change does not matter.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int lengthBefore, int count) {}
            @Override public void afterTextChanged(Editable s) { onEdited(s); }
        });

        field.setOnKeyListener((v, keyCode, event) -> {
            if (!open || event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // An empty field means the IME has nothing left of its own to delete, so only then do
            // DEL and FORWARD_DEL reach the PC as keys.
            if (field.length() > 0) return false;   // the IME edits the field itself
            // Backspace on an empty field becomes a one-code-point deletion delta, not a key
            // message.
            if (keyCode == KeyEvent.KEYCODE_DEL) { sendEdit(1, ""); return true; }
            if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                // Forward-delete has no composition of its own and stays a real key.
                pressKey(TypingMessages.VK_DELETE);
                return true;
            }
            return false;
        });
    }

    public boolean isOpen() { return open; }

    public void toggle() {
        if (open) close();
        else open();
    }

    public void open() {
        if (open) return;
        open = true;
        clearField();
        field.setFocusable(true);
        field.setFocusableInTouchMode(true);
        field.requestFocus();
        handler.post(() -> {
            // Show the keyboard once focus has taken, unless typing was closed in the meantime.
            if (!open) return;
            field.requestFocus();
            imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        });
        listener.onOpen(true);
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("event", "typing-open");
        link.log("input", f);
    }

    public void close() {
        if (!open) return;
        open = false;
        setMods(0);
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        field.clearFocus();
        field.setFocusable(false);
        field.setFocusableInTouchMode(false);
        clearField();
        listener.onOpen(false);
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("event", "typing-close");
        f.put("messages", messages);
        f.put("keys", keys);
        link.log("input", f);
    }

    /** Discards the field's content and restarts the IME's input, if there is anything to discard.
     *  Nothing the user typed is lost — it was already sent as deltas. */
    public void resetContext() {
        if (!open) return;
        if (shadow.isEmpty()) return;               // nothing in context, nothing to reset
        clearField();
        // Makes the IME drop its composition and reread the now-empty field.
        imm.restartInput(field);
    }

    /** Sends one virtual key with the held modifiers, then clears the modifiers. */
    public void pressKey(int vk) {
        if (!open) return;
        sendKey(vk, mods);
        setMods(0);
        // The IME should start fresh rather than continue a context the PC has moved away from.
        resetContext();
    }

    public void toggleMod(int bit) {
        // XOR: toggling the same bit twice clears it.
        setMods(mods ^ bit);
    }

    /** The PC refused typing. The user must be told — but at most once per
     *  {@link #REFUSED_TOAST_MS}. */
    public void pcRefused() {
        long now = SystemClock.uptimeMillis();
        if (now - lastRefusedToastMs < REFUSED_TOAST_MS) return;
        lastRefusedToastMs = now;
        listener.problem("The PC does not allow typing from this phone. "
                + "On the PC, turn on Control for it.");
    }

    private void setMods(int next) {
        // The listener hears only real changes, so repeated setMods(0) does not repaint.
        if (next == mods) return;
        mods = next;
        listener.onMods(next);
    }

    private void clearField() {
        // Without suppress, setText("") would run onEdited and send the whole context to the PC as
        // a deletion.
        suppress = true;
        field.setText("");
        suppress = false;
        // Reset after the write, so the next diff starts from the empty field.
        shadow = "";
    }

    private void onEdited(Editable editable) {
        if (suppress || !open) return;
        String now = editable.toString();
        TypingDiff.Edit edit = TypingDiff.between(shadow, now);
        // Updated before any early return, so the next diff is always against what the field
        // holds.
        shadow = now;
        if (edit.empty()) return;

        // Only a single inserted letter or digit with no deletion qualifies; anything else is sent
        // as text even with modifiers held.
        if (mods != 0 && edit.back == 0 && edit.text.length() == 1
                && TypingMessages.vkOf(edit.text.charAt(0)) != 0) {
            // A modifier is active and the user typed one letter or digit. It travels as the key
            // with its modifiers, because Ctrl+C is a key press and not text.
            int vk = TypingMessages.vkOf(edit.text.charAt(0));
            sendKey(vk, mods);
            setMods(0);
            // Posted so the field is not rewritten from inside its own change callback.
            handler.post(this::resetContext);
            return;
        }

        sendEdit(edit.back, edit.text);

        // Keep the hidden draft short: start a new context after a newline or beyond 400 units,
        // but not while the IME is still composing.
        if ((now.indexOf('\n') >= 0 || now.length() > 400)
                && BaseInputConnection.getComposingSpanStart(editable) < 0) {
            handler.post(this::resetContext);
        }
    }

    private void sendEdit(int back, String text) {
        // A closed link counts the whole edit as one not-sent, however many messages it would have
        // needed.
        if (!link.open()) {
            // Never buffer keystrokes without a connection; they are only counted.
            notSent += 1;
            return;
        }
        long now = SystemClock.uptimeMillis();
        // edit() advances seq[0] itself, once per message it builds.
        for (String message : TypingMessages.edit(seq, now, back, text)) {
            if (link.send(message)) messages += 1; else notSent += 1;
        }
    }

    private void sendKey(int vk, int mods) {
        if (!link.open()) { notSent += 1; return; }
        // Keys take the next number of the same counter edits use, so the PC can order both.
        long s = seq[0] + 1;
        seq[0] = s;
        if (link.send(TypingMessages.key(s, SystemClock.uptimeMillis(), vk, mods))) keys += 1;
        else notSent += 1;
    }

    /** Counters for the stats overlay and the diagnostics file. */
    public Map<String, Object> counters() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("typingMessages", messages);
        c.put("typingKeys", keys);
        c.put("typingNotSent", notSent);
        return c;
    }
}
