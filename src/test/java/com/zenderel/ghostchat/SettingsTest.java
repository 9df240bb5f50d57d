/*
 * Drives the settings screens and checks their effects. Profile changes are resent in the app's
 * auth packet, and a photo picker is answered with a generated PNG. Other tests cover the
 * clipboard, the theme colour on the status bar across launches, launcher aliases in the package
 * manager, privacy toggles, blocked contacts and wiping data. Tests that need the relay use Peer;
 * the others only create a vault.
 */
package com.zenderel.ghostchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.widget.CompoundButton;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Profile, themes, launcher icon, privacy, data and back, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public Peer peer = new Peer();

    @Test
    public void profileNameAndPhotoReachTheRelay() throws Exception {
        Ui ui = peer.listed();
        // The profile row shows the name followed by two spaces and a pencil.
        ui.settings("Orion  ✏️");
        ui.type("Orion", "Vega");
        ui.click("Enregistrer");
        // A rename sends a fresh auth packet with the new name.
        assertEquals("Vega", peer.next(ui, "auth").getString("name"));
        assertTrue(ui.shows("Vega  ✏️"));

        ui.click("📸 Changer Photo");
        answerPicker(ui, shadowOf(ui.activity).getNextStartedActivityForResult().intent);
        // Lets the main looper handle the picker result before reading the toast.
        ui.idle();
        assertEquals("✅ Photo de profil mise à jour", Ui.toast());
        byte[] avatar = Base64.decode(peer.next(ui, "auth").getString("avatar"), Base64.NO_WRAP);
        Bitmap bmp = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        // The 300×200 picture is sent as a 140×140 avatar.
        assertEquals(140, bmp.getWidth());
        assertEquals(140, bmp.getHeight());
        // With a photo set, the initials of the name are no longer shown.
        assertFalse(ui.shows("VE"));

        ui.click("📸");
        ui.click("🗑️ Supprimer ma photo actuelle");
        // Removing the photo sends auth with an empty avatar, and the initials return.
        assertEquals("", peer.next(ui, "auth").getString("avatar"));
        assertTrue(ui.shows("VE"));
    }

    @Test
    public void photoPickedAfterTheVaultLockedLeavesItLocked() throws Exception {
        Ui ui = Ui.created("Orion", "1234");
        ui.settings("Verrouillage & Sécurité");
        // Immediate lock makes the pause and stop below lock the vault.
        ui.click("Immédiat");
        ui.dismiss();
        ui.click("📸 Changer Photo");
        Intent picker = shadowOf(ui.activity).getNextStartedActivityForResult().intent;
        ui.controller.pause().stop();
        // The picker result is delivered while the activity is stopped and locked.
        answerPicker(ui, picker);
        ui.controller.restart().resume();
        // After coming back, the lock screen shows and the profile stays hidden.
        assertTrue(ui.shows("GhostChat Verrouillé"));
        assertFalse(ui.shows("Orion"));
    }

    /** Answers the photo picker with a 300×200 PNG, as a gallery would. */
    private static void answerPicker(Ui ui, Intent picker) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 300×200 RGB image is written as PNG with the JDK's ImageIO.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://media/photo/1");
        // Backs the content URI with the PNG bytes so the app can open it through its content
        // resolver.
        shadowOf(ui.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(ui.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void copyMyIdPutsItOnTheClipboard() {
        Ui ui = Ui.created("Orion", "1234");
        ui.settings("📋 Copier l'ID");
        String id = ((ClipboardManager) ui.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The ID is six upper-case hexadecimal characters.
        assertTrue(id.matches("[0-9A-F]{6}"));
        assertTrue(ui.shows(id));
    }

    @Test
    public void themeIsKeptAndUsedByTheLockScreen() {
        Ui ui = Ui.created("Orion", "1234");
        ui.settings("Général & Apparence");
        ui.click("🔵 Océan");
        // The chosen theme sets the status bar colour at once.
        assertEquals(Color.parseColor("#0E1726"), ui.activity.getWindow().getStatusBarColor());
        // A new launch shows the lock screen, already in the stored theme's colour.
        ui = Ui.start();
        assertTrue(ui.shows("GhostChat Verrouillé"));
        assertEquals(Color.parseColor("#0E1726"), ui.activity.getWindow().getStatusBarColor());
    }

    @Test
    public void launcherIconSwitchesTheEnabledAlias() {
        Ui ui = Ui.created("Orion", "1234");
        ui.settings("Général & Apparence");
        ui.click("🧮 Calcul");
        PackageManager pm = ui.activity.getPackageManager();
        String pkg = ui.activity.getPackageName();
        // Choosing the calculator icon enables its alias and disables the two others.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(pkg, pkg + ".AliasCalc")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(pkg, pkg + ".AliasGhost")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(pkg, pkg + ".AliasNotes")));
    }

    @Test
    public void readReceiptDefaultAppliesToEveryContact() throws Exception {
        Ui ui = peer.contact();
        ui.click("←");
        ui.settings("Confidentialité");
        // Turns off read receipts as the default.
        ui.click("Confirmations de lecture");
        ui.click("Fermer");
        ui.click("←");
        ui.click("⋮");
        // The contact's own receipt switch follows the new default.
        assertFalse(((CompoundButton) ui.get("Envoyer la confirmation")).isChecked());
    }

    @Test
    public void blockedContactIsListedAndUnblocked() throws Exception {
        Ui ui = peer.contact();
        ui.click("⋮");
        ui.click("Bloquer ce contact");
        ui.click("Fermer");
        ui.click("←");
        // A blocked contact is marked with 🚫 on the home list.
        assertTrue(ui.shows(Peer.NAME + " 🚫"));
        ui.settings("Confidentialité");
        // Tapping the blocked entry unblocks it, leaving the list empty.
        ui.click("🚫 Nova — Toucher pour débloquer");
        assertTrue(ui.shows("Aucun contact bloqué."));
        ui.click("Fermer");
        ui.click("←");
        assertFalse(ui.shows(Peer.NAME + " 🚫"));
    }

    @Test
    public void dataClearsMessagesAndResetsTheVault() throws Exception {
        Ui ui = peer.contact();
        ui.type("Écrire un message", "Salut");
        ui.click("↑");
        ui.click("←");
        // The home list previews the last sent message.
        assertTrue(ui.shows("Vous : Salut"));
        ui.settings("Conversations & Données");
        ui.click("🧹 Effacer tous les messages locaux");
        assertEquals("✅ Historiques effacés", Ui.toast());
        ui.click("←");
        assertFalse(ui.shows("Vous : Salut"));

        ui.settings("Conversations & Données");
        ui.click("💣 Réinitialiser définitivement mon coffre local");
        // Takes the controller's current activity again before searching the screen after the
        // reset.
        ui.activity = ui.controller.get();
        assertTrue(ui.shows("Initialiser GhostChat"));
        // A directory packet arriving after the reset gets about 400 ms of looper time. A new
        // launch must then still show the setup screen, so the reset vault stays gone.
        peer.directory(ui, Peer.NAME, false);
        for (int i = 0; i < 20; i++) { Thread.sleep(20); ui.idle(); }
        assertTrue(Ui.start().shows("Initialiser GhostChat"));
    }

    @Test
    public void backLeavesTheChatAndTheSettingsForTheHomeList() throws Exception {
        Ui ui = peer.contact();
        ui.click("←");
        assertTrue(ui.shows("En ligne • ID: " + Peer.UID));
        // Opens the settings screen itself, with no section.
        ui.settings(null);
        assertTrue(ui.shows("Profil & Paramètres"));
        // Back from settings returns to the home list.
        ui.activity.onBackPressed();
        assertTrue(ui.shows("En ligne • ID: " + Peer.UID));
        assertFalse(ui.shows("Profil & Paramètres"));
    }
}
