package com.zenderel.ghostchat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Finds the app's views by their text or hint (the UI has no ids) and runs the main looper. */
class Ui {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Starts MainActivity as the launcher does. */
    static Ui start() {
        Ui ui = new Ui();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the activity through create, start and resume.
        ui.controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ui.activity = ui.controller.get();
        ui.idle();
        return ui;
    }

    /** Starts the app and creates the vault through the lock screen. */
    static Ui created(String pseudo, String pin) {
        Ui ui = start();
        ui.type("Votre Pseudo", pseudo);
        ui.type("Code PIN", pin);
        ui.click("Créer mon coffre");
        return ui;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Closes the dialog on top, as a tap outside it does. */
    void dismiss() {
        // cancel, not dismiss, so the dialog's cancel handling runs as for a tap outside.
        ShadowDialog.getLatestDialog().cancel();
        idle();
    }

    /** Types the PIN on the lock screen and presses its button. */
    void unlock(String pin) {
        type("Code PIN", pin);
        click("Déverrouiller");
    }

    /** Opens the settings from the home screen through my avatar, then the item if one is given. */
    void settings(String item) {
        // "OR" is the avatar's initials for "Orion", so this works only while the pseudo starts
        // with those letters.
        click("OR");
        if (item != null) click(item);
    }

    /** Runs the main looper until the condition holds, at most thirty seconds. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Advancing the looper clock runs delayed posts. The real sleep lets the socket and
            // audio threads move, so a condition waiting on either can come true.
            idleFor(20);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The view to search: the dialog on top if one shows, else the activity's window. */
    View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts; one that was dismissed falls back to the activity.
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    /** The first visible view whose text or hint is the given text, else the first that contains it, or null. */
    TextView find(String text) {
        // The exact pass compares text only; the second pass also looks in hints. So "Salut" finds
        // the exact bubble before "Salut à toi".
        TextView exact = find(root(), text, true);
        return exact != null ? exact : find(root(), text, false);
    }

    static TextView find(View v, String text, boolean exact) {
        // A hidden view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String s = tv.getText().toString(), hint = tv.getHint() == null ? "" : tv.getHint().toString();
            if (exact ? s.equals(text) : s.contains(text) || hint.contains(text)) return tv;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = find(g.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    boolean shows(String text) {
        return find(text) != null;
    }

    TextView get(String text) {
        TextView tv = find(text);
        assertNotNull("no view shows " + text, tv);
        return tv;
    }

    /** Clicks the view that shows the text, or the nearest clickable parent. */
    void click(String text) {
        View v = get(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Opens a chat through + and "Nouveau Message", again until the directory has reached the app. */
    void newChat(String id) {
        // The directory may reach the app after the first try. A failed try only toasts, so the
        // whole dialog is repeated until the chat opens.
        until(() -> {
            click("+");
            click("Nouveau Message");
            type("Ex: 9DC7F8", id);
            click("Démarrer la discussion");
            return shows("Écrire un message chiffré");
        });
    }

    void longClick(String text) {
        View v = get(text);
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        idle();
    }

    void type(String hint, String text) {
        get(hint).setText(text);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
