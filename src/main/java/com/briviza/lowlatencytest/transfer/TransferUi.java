/*
 * Builds a full-screen transfer view entirely in code, with two panes that are swapped by
 * visibility: a main pane of transfer cards and a browser for the PC's folders. While started, a
 * 500 ms main-thread tick reads the service's static core and store, updates the status lines and
 * keeps one card per transfer in step with the core's list. The host activity must forward picker
 * and permission results to handleResult and handlePermission. An action that needs a destination
 * is parked in afterDest and runs once a folder is set. Network and storage work runs on
 * short-lived threads, and results are posted back to the main thread.
 */
package com.briviza.lowlatencytest.transfer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.briviza.lowlatencytest.Lang;
import com.briviza.lowlatencytest.transfer.TransferCore.State;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The file transfer screen: sending to the PC, browsing the PC and getting files,
 * and the list of running and finished transfers.
 */
public final class TransferUi {

    /**
     * Request codes for startActivityForResult and requestPermissions; handleResult and
     * handlePermission match on these values, so they must differ from any codes the host activity
     * uses for its own requests.
     */
    private static final int PICK_FILES = 7101;
    private static final int PICK_FOLDER = 7102;
    private static final int PICK_DEST = 7103;
    private static final int PERM_DEST = 7104;

    /**
     * ARGB colours for the whole screen; button() gives dark text only when the fill equals
     * ACCENT, so changing ACCENT also changes which buttons get dark text.
     */
    private static final int BG = 0xFF090807;
    private static final int SURFACE = 0xFF15120E;
    private static final int SURFACE2 = 0xFF1E1A14;
    private static final int TEXT = 0xFFF2ECE1;
    private static final int MUTED = 0xFFA79E90;
    private static final int ACCENT = 0xFFC9A96A;
    private static final int GOOD = 0xFF8FC9A4;
    private static final int WARN = 0xFFE3CB9B;
    private static final int BAD = 0xFFE58A7B;
    private static final String NO_PICKER =
            "This device has no file picker, so it cannot send files. Receiving files still works.";
    /**
     * Public so other code can show the same message; emptyNote returns it for an empty top-level
     * listing.
     */
    public static final String NO_SHARED_FOLDER =
            "No folder on the PC is shared with this phone yet.\n\n"
                    + "On the PC: open Sila Host, then Security, and press Share my main folders "
                    + "(or Add folder under this phone). Then press Save changes.";

    private final Activity activity;
    /**
     * True when shown over a running stream: adds the full-speed box, the picker warning and offer
     * toasts, and leaves out the manual address field.
     */
    private final boolean inStream;
    /**
     * May be null; then no Back button is added and back() on the main pane does nothing.
     */
    private final Runnable onClose;
    public final FrameLayout root;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Guards start and stop so the service's watcher count is raised once per start and lowered
     * once per stop.
     */
    private boolean running;

    private final View mainPane;
    private LinearLayout rows;
    private TextView status;
    /**
     * Transfer id to its card; refresh adds and removes entries here together with the card views
     * in rows.
     */
    private final Map<String, Row> shown = new HashMap<>();
    private TextView destText;

    private final LinearLayout browsePane;
    private TextView pathText;
    private TextView browseNote;
    private Button getButton;
    private BaseAdapter adapter;
    private final List<TransferCore.Entry> entries = new ArrayList<>();
    /**
     * Keyed by entry path, so ticking an item again keeps a single copy; the LinkedHashMap keeps
     * tick order, which is the order handed to pull.
     */
    private final Map<String, TransferCore.Entry> selected = new LinkedHashMap<>();
    /**
     * Stack of earlier paths: entering a folder pushes the current one, Up pops it; when empty,
     * the current listing is the first one opened.
     */
    private final Deque<String> trail = new ArrayDeque<>();
    /**
     * Current browse path; the empty string is the top level, where checkboxes are hidden and
     * folders are labelled Drive.
     */
    private String path = "";

    // The core whose offer callback this screen has set.
    private TransferCore hooked;
    /**
     * Work to resume once a destination is set, such as a get or an accept; dropped when the
     * picker is cancelled or the chosen folder cannot be used.
     */
    private Runnable afterDest;

    /**
     * Both panes are built once here; the browser starts hidden and the two are only toggled by
     * visibility afterwards, never rebuilt.
     */
    public TransferUi(Activity activity, boolean inStream, Runnable onClose) {
        this.activity = activity;
        this.inStream = inStream;
        this.onClose = onClose;
        root = new FrameLayout(activity);
        root.setBackgroundColor(BG);
        root.setClickable(true); // eat taps so they do not reach the views behind
        // Elevation raises the root above sibling views of its parent, so it draws on top of them.
        root.setElevation(dp(24));

        mainPane = buildMain();
        browsePane = buildBrowse();
        browsePane.setVisibility(View.GONE);
        root.addView(mainPane, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(browsePane, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // drawing helpers

    private int dp(float v) {
        // Converts dp to pixels, rounded; for example, 16 dp at density 2.75 gives 44 px.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable round(int color, float r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(r));
        return d;
    }

    /**
     * Every label passes through Lang.t, so callers give the English text and translation happens
     * here.
     */
    private TextView text(String s, float sp, int color, boolean bold) {
        TextView v = new TextView(activity);
        v.setText(Lang.t(s));
        v.setTextSize(sp);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return v;
    }

    /**
     * A 23 dp radius on a button at least 46 dp high makes both ends fully round.
     */
    private Button button(String label, int bg, View.OnClickListener click) {
        Button b = new Button(activity);
        b.setText(Lang.t(label));
        b.setAllCaps(false);
        b.setTextColor(bg == ACCENT ? BG : TEXT);
        b.setBackground(round(bg, 23));
        // Removes the default press elevation animation so the flat rounded buttons stay flat when
        // tapped.
        b.setStateListAnimator(null);
        b.setMinHeight(dp(46));
        b.setMinimumHeight(dp(46));
        b.setPadding(dp(14), 0, dp(14), 0);
        b.setOnClickListener(click);
        return b;
    }

    /**
     * Zero width with weight 1 makes siblings split the row evenly; the start margin spaces the
     * second button from the first.
     */
    private LinearLayout.LayoutParams grow(int startMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMarginStart(dp(startMargin));
        return lp;
    }

    private LinearLayout.LayoutParams below(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(topDp);
        return lp;
    }

    // layout

    private View buildMain() {
        // One scrolling column; the transfer cards are appended last, inside rows.
        ScrollView sv = new ScrollView(activity);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(16), dp(16), dp(24));
        sv.addView(col);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text(inStream ? "Files" : "Sila Files", 22, TEXT, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (onClose != null)
            header.addView(button("Back to stream", SURFACE2, v -> onClose.run()));
        col.addView(header);

        status = text("Starting", 14, MUTED, false);
        col.addView(status, below(4));

        col.addView(button("Browse PC and get files", ACCENT, v -> openBrowse()), below(16));

        LinearLayout send = new LinearLayout(activity);
        col.addView(send, below(10));
        // The warning comes first because the picker pauses the stream; if no app takes the
        // intent, launch returns false and a toast explains instead.
        send.addView(button("Send files", SURFACE2, v -> {
            warnPicker();
            // With EXTRA_ALLOW_MULTIPLE the picker may return several items as ClipData or one as
            // getData; handleResult reads both forms.
            if (!launch(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_FILES))
                toast(NO_PICKER);
        }), grow(0));
        send.addView(button("Send folder", SURFACE2, v -> {
            warnPicker();
            if (!launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER))
                toast(NO_PICKER);
        }), grow(10));

        if (inStream) {
            CheckBox full = new CheckBox(activity);
            full.setText(Lang.t("Full speed when sending from the phone during the stream "
                    + "(the picture may suffer)"));
            full.setTextColor(MUTED);
            full.setTextSize(13);
            // A static flag on the service, also saved under "fullSpeed" in the service's
            // preferences so it outlives the process.
            full.setChecked(TransferService.fullSpeed);
            full.setOnCheckedChangeListener((b, on) -> {
                TransferService.fullSpeed = on;
                TransferService.prefs(activity).edit().putBoolean("fullSpeed", on).apply();
            });
            col.addView(full, below(10));
            col.addView(text("Getting files from the PC follows the limit set on the PC. "
                    + "Auto is 5 MB/s during a stream.", 13, MUTED, false), below(4));
        }

        destText = text("", 13, MUTED, false);
        col.addView(destText, below(16));
        col.addView(button("Choose where received files go", SURFACE2, v -> pickDest()), below(8));

        if (!inStream) {
            // Manual PC address, used only when the PC is not found.
            EditText addr = new EditText(activity);
            addr.setHint(Lang.t("PC address (only if it is not found)"));
            addr.setHintTextColor(MUTED);
            addr.setTextColor(TEXT);
            addr.setTextSize(14);
            addr.setSingleLine(true);
            addr.setBackground(round(SURFACE2, 10));
            addr.setPadding(dp(12), dp(10), dp(12), dp(10));
            // Each change is stored at once: in touch mode a tap on a button leaves the focus in
            // the field, so it may never lose it.
            addr.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable s) {
                    // Stored trimmed on the service, so a field holding only spaces becomes an
                    // empty string.
                    TransferService.manualAddress = s.toString().trim();
                }
            });
            col.addView(addr, below(10));
        }

        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        col.addView(rows, below(16));
        return sv;
    }

    private LinearLayout buildBrowse() {
        LinearLayout pane = new LinearLayout(activity);
        pane.setOrientation(LinearLayout.VERTICAL);
        pane.setPadding(dp(16), dp(12), dp(16), dp(12));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(button("Up", SURFACE2, v -> up()));
        pathText = text("This PC", 14, TEXT, true);
        pathText.setSingleLine(true);
        pathText.setEllipsize(TextUtils.TruncateAt.START);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        pl.setMarginStart(dp(10));
        top.addView(pathText, pl);
        top.addView(button("Close", SURFACE2, v -> closeBrowse()));
        pane.addView(top);

        browseNote = text("", 14, MUTED, false);
        pane.addView(browseNote, below(8));

        ListView list = new ListView(activity);
        list.setDivider(null);
        // The adapter reads entries and path directly, so any change to them must be followed by
        // notifyDataSetChanged, as load does.
        adapter = new BaseAdapter() {
            public int getCount() { return entries.size(); }
            public Object getItem(int i) { return entries.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View v, ViewGroup parent) {
                // A recycled row keeps the layout built below: child 0 is the checkbox and child 1
                // is the info column, with the name first and the detail second; the lookups below
                // depend on that order.
                LinearLayout row = (LinearLayout) v;
                if (row == null) {
                    row = new LinearLayout(activity);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setMinimumHeight(dp(52));
                    row.addView(new CheckBox(activity));
                    LinearLayout info = new LinearLayout(activity);
                    info.setOrientation(LinearLayout.VERTICAL);
                    info.addView(text("", 15, TEXT, false));
                    info.addView(text("", 12, MUTED, false));
                    LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    il.setMarginStart(dp(6));
                    row.addView(info, il);
                }
                TransferCore.Entry e = entries.get(i);
                CheckBox box = (CheckBox) row.getChildAt(0);
                LinearLayout info = (LinearLayout) row.getChildAt(1);
                ((TextView) info.getChildAt(0)).setText(Lang.t(e.name));
                ((TextView) info.getChildAt(1)).setText(Lang.t(
                        e.dir ? (path.isEmpty() ? "Drive" : "Folder") : size(e.size)));
                // The old listener is removed before setChecked, so restoring the tick on a
                // recycled row cannot fire the previous entry's listener and change selected.
                box.setOnCheckedChangeListener(null);
                box.setChecked(selected.containsKey(e.path));
                // The drive list has nothing to select; a folder does, as a whole.
                box.setVisibility(path.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                // Ticking adds the entry under its path and unticking removes it; the Get button
                // is refreshed each time.
                box.setOnCheckedChangeListener((b, on) -> {
                    if (on) selected.put(e.path, e); else selected.remove(e.path);
                    updateGet();
                });
                // A tap on a folder saves the current path for Up and descends into the folder; a
                // tap on a file toggles its box, which runs the listener above.
                row.setOnClickListener(x -> {
                    if (e.dir) { trail.push(path); load(e.path); }
                    else box.toggle();
                });
                return row;
            }
        };
        list.setAdapter(adapter);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        ll.topMargin = dp(8);
        pane.addView(list, ll);

        getButton = button("Get selected", ACCENT, v -> getSelected());
        pane.addView(getButton, below(8));
        return pane;
    }

    // the chooser

    private void warnPicker() {
        if (inStream) toast("The stream pauses while the phone's file picker is open, "
                + "then reconnects by itself.");
    }

    /**
     * Returns false instead of throwing when no app handles the intent or the system refuses it,
     * so callers can fall back.
     */
    private boolean launch(Intent intent, int request) {
        try { activity.startActivityForResult(intent, request); return true; }
        catch (ActivityNotFoundException | SecurityException e) { return false; }
    }

    /**
     * Tries a folder picker first; only when it cannot launch does the code fall back to a fixed
     * folder in storage.
     */
    private void pickDest() {
        if (launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_DEST)) {
            warnPicker();
            return;
        }
        useFolder();
    }

    /**
     * On Android 9 and lower, writing to public Downloads needs WRITE_EXTERNAL_STORAGE; if that
     * permission is missing it is requested and handlePermission continues. On newer versions
     * setFolder runs at once and uses the app-specific directory.
     */
    private void useFolder() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_DEST);
            return;
        }
        setFolder(true);
    }

    /** The activity hands back the outcome of the request that asked it. */
    public boolean handlePermission(int request, int[] grants) {
        if (request != PERM_DEST) return false;
        setFolder(grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED);
        return true;
    }

    /**
     * Base is public Downloads when allowed on Android 9 or lower, otherwise the app-specific
     * Downloads, and internal files/Download when that is null. The first subfolder name is kept
     * only if it already exists as a directory; otherwise the second name is used.
     */
    private void setFolder(boolean allowed) {
        SafStore store = TransferService.store;
        // Without a store nothing can be set, and the pending action is dropped with it.
        if (store == null) { afterDest = null; return; }
        File base = (allowed && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                : activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (base == null) base = new File(activity.getFilesDir(), "Download");
        File dest = new File(base, "PC Stream");
        if (!dest.isDirectory()) dest = new File(base, "Sila");
        store.setFolder(dest);
        // Removes the tree Uri key and saves the path, so only one kind of destination is stored;
        // the picker branch in handleResult does the reverse.
        TransferService.prefs(activity).edit()
                .remove("dest").putString("destFolder", dest.getAbsolutePath()).apply();
        toast("Received files go to " + dest.getAbsolutePath());
        // Read and cleared before running, so an action that again finds no destination can park
        // itself anew without being wiped.
        Runnable next = afterDest;
        if (next != null) { afterDest = null; next.run(); }
    }

    // lifecycle

    public void start() {
        // A second start adds no extra watcher and no second tick loop.
        if (running) return;
        running = true;
        TransferService.watchers++;
        ui.post(tick);
    }

    public void stop() {
        // Decrements only after a real start, and never below zero.
        if (running) TransferService.watchers = Math.max(0, TransferService.watchers - 1);
        running = false;
        ui.removeCallbacks(tick);
        // A no-op callback stops offer toasts once the screen is stopped; refresh hooks the core
        // again after the next start because hooked is reset.
        if (hooked != null) hooked.onOffer = o -> { };
        hooked = null;
    }

    /**
     * Runs on the main thread; the running check after refresh ends the loop if stop was called
     * meanwhile.
     */
    private final Runnable tick = new Runnable() {
        public void run() { refresh(); if (running) ui.postDelayed(this, 500); }
    };

    /**
     * In the browser, Back goes up one level until the trail is empty and then closes the browser;
     * on the main pane it runs onClose if one was given.
     */
    public void back() {
        if (browsePane.getVisibility() == View.VISIBLE) {
            if (trail.isEmpty()) closeBrowse(); else up(); // Up first, then out
        } else if (onClose != null) onClose.run();
    }

    // the browser

    private void openBrowse() {
        TransferCore core = TransferService.core;
        // The browser needs a live link; without one it shows a toast and stays on the main pane.
        if (core == null || !core.connected()) {
            toast("Not connected to your PC yet. Sila Host must be open on the PC; "
                    + "wait a moment and try again.");
            return;
        }
        // Ticks and trail from an earlier visit are cleared, so each browse starts at the top
        // level with nothing selected.
        selected.clear();
        trail.clear();
        mainPane.setVisibility(View.GONE);
        browsePane.setVisibility(View.VISIBLE);
        updateGet();
        load("");
    }

    private void closeBrowse() {
        browsePane.setVisibility(View.GONE);
        mainPane.setVisibility(View.VISIBLE);
    }

    private void up() { if (!trail.isEmpty()) load(trail.pop()); }

    /** The note for an empty listing; at the top level it means nothing is shared yet. */
    public static String emptyNote(String at, boolean empty) {
        if (!empty) return "";
        return at == null || at.isEmpty() ? NO_SHARED_FOLDER : "This folder is empty";
    }

    /**
     * Disabled and dimmed to half opacity while nothing is ticked; with three ticks the label
     * reads "Get selected (3)".
     */
    private void updateGet() {
        getButton.setEnabled(!selected.isEmpty());
        getButton.setAlpha(selected.isEmpty() ? 0.5f : 1f);
        getButton.setText(Lang.t(selected.isEmpty() ? "Tick files or folders to get them"
                : "Get selected (" + selected.size() + ")"));
    }

    /**
     * Shows a loading note, then asks the core on a background thread; the reply is posted to the
     * main thread, where entries, path and the note change together. Until the reply arrives, the
     * old listing and path stay on screen.
     */
    private void load(String at) {
        TransferCore core = TransferService.core;
        if (core == null) return;
        browseNote.setText(Lang.t("Loading"));
        browseNote.setVisibility(View.VISIBLE);
        bg(() -> {
            core.browse(at, (p, list, denied, err) -> ui.post(() -> {
                entries.clear();
                path = at;
                pathText.setText(Lang.t(at.isEmpty() ? "This PC" : at));
                // Denied and error replies leave entries empty, and the note stays visible because
                // it was shown when loading began.
                if (denied) browseNote.setText(Lang.t("The PC owner has not allowed this. "
                        + "On the PC: Sila Host, Security, choose what this phone may do."));
                else if (err != null && !err.isEmpty()) browseNote.setText(Lang.t(err));
                else {
                    entries.addAll(list);
                    browseNote.setText(Lang.t(emptyNote(at, list.isEmpty())));
                    // The note is hidden only when the listing has items.
                    browseNote.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                }
                adapter.notifyDataSetChanged();
            }));
            return null;
        });
    }

    /**
     * Without a destination, parks itself in afterDest and opens the picker; the selection is
     * kept, so the rerun after a folder is set gets the same items.
     */
    private void getSelected() {
        SafStore store = TransferService.store;
        if (store == null) return;
        if (!store.ready()) {
            afterDest = this::getSelected;
            toast("Choose where received files go");
            pickDest();
            return;
        }
        TransferCore core = TransferService.core;
        if (core == null) return;
        // The keys are copied before clearing, so the background pull gets a fixed list in tick
        // order.
        List<String> picked = new ArrayList<>(selected.keySet());
        selected.clear();
        updateGet();
        adapter.notifyDataSetChanged();
        closeBrowse();
        bg(() -> {
            // The reply may arrive off the main thread; toast moves itself onto the UI thread.
            core.pull(picked, (denied, err) -> {
                if (denied) toast("The PC owner has not allowed this.");
                else if (err != null && !err.isEmpty()) toast(err);
            });
            return null;
        });
    }

    // picker results

    /** The activity forwards each result; this takes the ones aimed at this screen. */
    public boolean handleResult(int req, int res, Intent data) {
        if (req != PICK_FILES && req != PICK_FOLDER && req != PICK_DEST) return false;
        // A cancelled picker or a result without data (for a folder, without its Uri) drops any
        // pending action.
        if (res != Activity.RESULT_OK || data == null || (req != PICK_FILES && data.getData() == null)) {
            afterDest = null;
            return true;
        }
        SafStore store = TransferService.store;
        TransferCore core = TransferService.core;
        if (store == null || core == null) return true;

        if (req == PICK_DEST) {
            Uri tree = data.getData();
            // A persistable read and write grant lets the destination be used after a restart; the
            // Uri is then saved under "dest".
            try { activity.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
            catch (SecurityException e) {
                afterDest = null;
                toast("That folder cannot be used. Choose another one.");
                return true;
            }
            store.setDestination(tree);
            TransferService.prefs(activity).edit()
                    .putString("dest", tree.toString()).remove("destFolder").apply();
            Runnable next = afterDest;
            if (next != null) { afterDest = null; next.run(); }
            return true;
        }

        // Parallel lists: index i holds a source Uri string and the name it is sent under.
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (req == PICK_FILES) {
            List<Uri> picked = new ArrayList<>();
            if (data.getClipData() != null)
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    picked.add(data.getClipData().getItemAt(i).getUri());
            else if (data.getData() != null) picked.add(data.getData());
            for (Uri u : picked) {
                // If the grant cannot be persisted, the error is ignored and the temporary grant
                // from the picker is used for reading.
                try { activity.getContentResolver().takePersistableUriPermission(u,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) { }
                // Duplicate display names get a counter prefix; picking three files named a.txt
                // gives a.txt, 1-a.txt and 2-a.txt.
                String name = store.displayName(u), unique = name; int n = 1;
                while (names.contains(unique)) unique = (n++) + "-" + name;
                paths.add(u.toString());
                names.add(unique);
            }
            // The label is the only file's name, or a count such as "4 files".
            String label = picked.size() == 1 ? names.get(0) : picked.size() + " files";
            bg(() -> { core.send(label, paths, names); return null; });
        } else {
            Uri tree = data.getData();
            // A folder whose grant cannot be persisted is still sent, as files are.
            try { activity.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) { }
            // The tree walk reads the content provider, so it runs in the background; the label is
            // the first path segment of the first name, so "Photos/a.jpg" gives "Photos", or
            // "folder" when the walk found nothing.
            bg(() -> {
                store.walkTree(tree, paths, names);
                core.send(names.isEmpty() ? "folder" : names.get(0).split("/")[0], paths, names);
                return null;
            });
        }
        return true;
    }

    // transfer rows

    private void toast(String s) {
        // Can be called from background threads because the toast is always made on the UI thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, Lang.t(s), Toast.LENGTH_LONG).show());
    }

    /**
     * Same deferral as getSelected: a missing destination parks a retry for this id and opens the
     * picker.
     */
    private void doAccept(String id) {
        SafStore store = TransferService.store;
        TransferCore core = TransferService.core;
        if (core == null || store == null) return;
        if (!store.ready()) {
            afterDest = () -> doAccept(id);
            toast("Choose where received files go");
            pickDest();
            return;
        }
        bg(() -> { core.accept(id); return null; });
    }

    /**
     * Collects up to 200 openable files in the background. Sent files use the source Uris kept on
     * the transfer by index, and received files are looked up by the id's first 8 characters and
     * their path. One file opens directly, several bring up a chooser, and none gives a toast.
     */
    private void open(TransferCore.Transfer t) {
        SafStore store = TransferService.store;
        if (store == null) return;
        String id8 = t.id.substring(0, 8);
        bg(() -> {
            List<Uri> uris = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<String> mimes = new ArrayList<>();
            for (int i = 0; i < t.m.files.size() && uris.size() < 200; i++) {
                String path = t.m.files.get(i).path;
                Uri u = t.outgoing
                        ? (t.sources != null && i < t.sources.size() ? Uri.parse(t.sources.get(i)) : null)
                        : store.received(id8, path);
                if (u != null) { uris.add(u); names.add(path); mimes.add(store.typeOf(u, path)); }
            }
            activity.runOnUiThread(() -> {
                if (uris.isEmpty()) { toast("The file was moved or deleted"); return; }
                if (uris.size() == 1) { view(uris.get(0), mimes.get(0)); return; }
                new AlertDialog.Builder(activity)
                        .setTitle(Lang.t("Choose a file to open"))
                        .setItems(names.toArray(new String[0]),
                                (d, i) -> view(uris.get(i), mimes.get(i)))
                        .show();
            });
            return null;
        });
    }

    private void view(Uri u, String mime) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(u, mime);
        // Passes read access on to the viewer app for a content Uri this app holds.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { activity.startActivity(i); }
        catch (ActivityNotFoundException | SecurityException e) {
            toast("No app on this phone can open this file");
        }
    }

    /**
     * Each call starts a new thread; any exception becomes a toast of its message, shown as "null"
     * when there is no message.
     */
    private void bg(Callable<?> job) {
        new Thread(() -> {
            try { job.call(); }
            catch (Exception e) { toast(String.valueOf(e.getMessage())); }
        }).start();
    }

    /**
     * Divides by 1024 until the value is below 1024 or reaches TB; bytes show no decimals, other
     * units one: 1536 gives "1.5 KB" and 1000 gives "1000 B".
     */
    private static String size(long b) {
        double n = b; String[] u = {"B", "KB", "MB", "GB", "TB"}; int i = 0;
        while (n >= 1024 && i < u.length - 1) { n /= 1024; i++; }
        return String.format(Locale.ROOT, i == 0 ? "%.0f %s" : "%.1f %s", n, u[i]);
    }

    /**
     * Under a minute, rounds up to whole seconds (12.2 gives "13 s"); under an hour, truncates to
     * minutes; otherwise gives hours and minutes, so 3725 gives "1 h 2 min".
     */
    private static String time(double s) {
        if (s < 60) return (int) Math.ceil(s) + " s";
        if (s < 3600) return (int) (s / 60) + " min";
        return (int) (s / 3600) + " h " + (int) ((s % 3600) / 60) + " min";
    }

    /**
     * Each tick re-hooks the offer toast when the core object changes (stream mode only), then
     * updates the status and destination lines and syncs the cards with core.list().
     */
    private void refresh() {
        TransferCore core = TransferService.core;
        SafStore store = TransferService.store;
        if (core == null) return;
        if (core != hooked) {
            hooked = core;
            if (inStream) core.onOffer = o -> toast(
                    o.m.sender + " wants to send files. Open Files to accept.");
        }
        boolean up = core.connected();
        // Shows how the PC is reached: cable, internet or local link.
        status.setText(Lang.t(up
                ? (TransferService.viaCable ? "Connected by USB cable: "
                : TransferService.viaInternetNow ? "Connected through the internet: " : "Connected: ")
                + core.peerName : TransferService.status));
        status.setTextColor(up ? GOOD : WARN);
        destText.setText(Lang.t(store != null && store.label() != null
                ? "Received files go to: " + store.label()
                : "Choose a folder for received files"));

        List<TransferCore.Transfer> list = core.list();
        List<String> ids = new ArrayList<>();
        for (TransferCore.Transfer t : list) ids.add(t.id);
        // Loops over a copy of the keys because entries are removed from shown during the loop;
        // each removed transfer's card view goes with it.
        for (String id : new ArrayList<>(shown.keySet()))
            if (!ids.contains(id)) rows.removeView(shown.remove(id).box);
        // New transfers get a card appended at the end of rows and existing cards update in place,
        // so the screen shows cards in order of first appearance.
        for (TransferCore.Transfer t : list) {
            Row row = shown.get(t.id);
            if (row == null) { row = new Row(t); shown.put(t.id, row); }
            row.update();
        }
    }

    /**
     * One card per transfer; update chooses the two button labels, and act runs the action that
     * matches the label that was tapped.
     */
    private final class Row {
        final LinearLayout box = new LinearLayout(activity);
        final TextView name = text("", 16, TEXT, true);
        final TextView line = text("", 13, MUTED, false);
        final ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        /**
         * Listeners are set in the constructor to read primaryAct and secondaryAct at click time,
         * so a label change takes effect at once.
         */
        final Button primary = button("", ACCENT, null), secondary = button("", SURFACE2, null);
        String primaryAct = "", secondaryAct = "";
        final TransferCore.Transfer t;
        final SpeedMeter meter = new SpeedMeter();
        double speed;

        Row(TransferCore.Transfer transfer) {
            t = transfer;
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackground(round(SURFACE, 14));
            box.setPadding(dp(14), dp(12), dp(14), dp(12));
            // Progress counts in tenths of a percent, which gives a smoother bar than 0 to 100.
            bar.setMax(1000);
            box.addView(name);
            box.addView(line, below(4));
            box.addView(bar, below(8));
            LinearLayout bb = new LinearLayout(activity);
            bb.addView(primary, grow(0));
            bb.addView(secondary, grow(10));
            box.addView(bb, below(10));
            primary.setOnClickListener(v -> act(primaryAct));
            secondary.setOnClickListener(v -> act(secondaryAct));
            rows.addView(box, below(10));
            // A tap on the card opens files only for a finished transfer.
            box.setOnClickListener(v -> { if (t.state == State.DONE) open(t); });
        }

        /**
         * Labels match those chosen in update; an empty or unknown label does nothing. Resume and
         * Retry both call resume, and Clear runs on the main thread.
         */
        void act(String what) {
            TransferCore core = TransferService.core; if (core == null) return;
            switch (what) {
                case "Accept": doAccept(t.id); break;
                case "Pause": bg(() -> { core.pause(t.id); return null; }); break;
                case "Resume": case "Retry": bg(() -> { core.resume(t.id); return null; }); break;
                case "Cancel": bg(() -> { core.cancel(t.id); return null; }); break;
                case "Reject": bg(() -> { core.reject(t.id); return null; }); break;
                case "Open": open(t); break;
                case "Clear": core.forget(t.id); break;
            }
        }

        /**
         * An empty label makes the button INVISIBLE rather than GONE, so it keeps its space and
         * the other button keeps its width.
         */
        void set(Button b, String text, boolean isPrimary) {
            b.setVisibility(text.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            b.setText(Lang.t(text));
            if (isPrimary) primaryAct = text; else secondaryAct = text;
        }

        /**
         * Shown bytes are clamped to the total. Speed is measured only while running; in any other
         * state the meter is reset so a resume starts a fresh rate. With a total of 2000 and 500
         * shown: "25% · " and a bar of 250.
         */
        void update() {
            long total = t.m.total(), shownBytes = Math.min(t.shown(), total);
            if (t.state == State.RUNNING) speed = meter.rate(shownBytes, SystemClock.elapsedRealtime());
            else meter.reset();
            String pct = (total == 0 ? 100 : 100 * shownBytes / total) + "% · ";

            name.setText(Lang.t(t.m.name == null ? "Files" : t.m.name));
            bar.setProgress(total == 0 ? 1000 : (int) Math.min(1000, shownBytes * 1000 / total));

            // Defaults hold where a case leaves them: PAUSED keeps Resume as the main action, DONE
            // keeps Clear as the other.
            String text, main = "Resume", other = "Clear";
            String count = t.m.files.size() + (t.m.files.size() == 1 ? " file" : " files");
            switch (t.state) {
                case WAITING:
                    if (t.outgoing) { text = "Waiting for the PC to accept"; main = ""; other = "Cancel"; }
                    else { text = "Request from " + t.m.sender + " · " + count + ", " + size(total);
                           main = "Accept"; other = "Reject"; }
                    break;
                case RUNNING:
                    text = (t.outgoing ? "To the PC · " : "From the PC · ")
                            + pct + size(shownBytes) + " of " + size(total)
                            + " · " + size((long) speed) + "/s"
                            + (speed > 1024 ? " · " + time((total - shownBytes) / speed) + " left" : "");
                    main = "Pause"; other = "Cancel";
                    break;
                case PAUSED:
                    text = "Paused · " + pct + size(shownBytes) + " of " + size(total); other = "Cancel"; break;
                case INTERRUPTED:
                    text = "Interrupted; continues when the PC is back · "
                            + pct + size(shownBytes) + " of " + size(total);
                    // An outgoing interrupted transfer offers Resume and Cancel; an incoming one
                    // offers only Cancel.
                    if (t.outgoing) other = "Cancel"; else { main = ""; other = "Cancel"; }
                    break;
                case DONE:
                    text = "Done · " + count + ", " + size(total) + " · SHA-256 verified"; main = "Open"; break;
                case FAILED:
                    text = t.filesFailed.get() + " failed, " + t.filesOk.get() + " kept · " + t.error;
                    if (t.outgoing) main = "Retry"; else { main = ""; other = "Clear"; }
                    break;
                case REJECTED:
                    text = "Declined" + (t.error.isEmpty() ? "" : ": " + t.error); main = ""; other = "Clear"; break;
                default:
                    text = "Cancelled; finished files were kept"; main = ""; other = "Clear"; break;
            }
            line.setText(Lang.t(text));
            set(primary, main, true);
            set(secondary, other, false);
            // Failed, done, and paused or interrupted states each get their own colour; all other
            // states stay muted.
            line.setTextColor(t.state == State.FAILED ? BAD
                    : t.state == State.DONE ? GOOD
                    : t.state == State.PAUSED || t.state == State.INTERRUPTED ? WARN : MUTED);
        }
    }

    /** Starts the transfer service, or asks to pair first when there is no pairing. */
    public static boolean ensureService(Context c) {
        if (TransferService.pairing(c) == null) {
            Toast.makeText(c, Lang.t("Pair first: scan the QR code shown by Sila Host."),
                    Toast.LENGTH_LONG).show();
            return false;
        }
        c.startForegroundService(new Intent(c, TransferService.class));
        return true;
    }

    /** Stops the transfer service when it has nothing left to do. */
    public static void stopServiceIfIdle(Context c) {
        if (TransferService.idle()) c.stopService(new Intent(c, TransferService.class));
    }
}
