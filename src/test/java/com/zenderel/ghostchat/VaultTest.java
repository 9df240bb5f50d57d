/*
 * Exercises the vault screens under Robolectric by typing into fields, clicking labelled controls
 * and checking visible text and toasts. The tests cover first-time creation, wrong and right PIN
 * unlock, the lock button and auto-lock delays, biometric unlock, PIN change, and refusal of PINs
 * shorter than four digits. Most tests begin from Ui.created with the pseudonym Orion and PIN
 * 1234, and later unlock with that PIN.
 */
package com.zenderel.ghostchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The vault: create, unlock, lock and auto-lock, biometrics, PIN change. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    @Test
    public void firstStartCreatesTheVaultAndOpensHome() {
        Ui ui = Ui.start();
        assertTrue(ui.shows("Initialiser GhostChat"));
        ui.type("Votre Pseudo", "Orion");
        ui.type("Code PIN", "1234");
        ui.click("Créer mon coffre");
        assertTrue(ui.shows("Aucune conversation"));
        assertTrue(ui.shows("GhostChat Pro"));
    }

    @Test
    public void onlyTheRightPinReopensTheVaultInANewActivity() {
        Ui.created("Orion", "1234");
        Ui ui = Ui.start();
        assertTrue(ui.shows("GhostChat Verrouillé"));
        ui.unlock("4321");
        // The wrong PIN only raises this toast, and the lock screen stays in place for the next
        // attempt.
        assertEquals("❌ Code PIN incorrect", Ui.toast());
        assertTrue(ui.shows("GhostChat Verrouillé"));
        ui.unlock("1234");
        assertTrue(ui.shows("Aucune conversation"));
    }

    @Test
    public void lockButtonAndAutoLockAfterTheChosenDelay() {
        Ui ui = Ui.created("Orion", "1234");
        ui.click("🔒");
        assertTrue(ui.shows("GhostChat Verrouillé"));
        ui.unlock("1234");

        // With no delay chosen yet, the test expects the lock to fall between 59 and 61 seconds
        // after the activity is stopped.
        ui.controller.pause().stop();
        ui.idleFor(59_000);
        assertTrue(ui.shows("GhostChat Pro"));
        ui.idleFor(2_000);
        assertTrue(ui.shows("GhostChat Verrouillé"));

        // With Immédiat, the app is already locked on return, without any idle time.
        leaveWithAutoLock(ui, "Immédiat");
        assertTrue(ui.shows("GhostChat Verrouillé"));

        // With Jamais, an hour of idle time and a restart still land on the home screen.
        leaveWithAutoLock(ui, "Jamais");
        ui.idleFor(3_600_000);
        ui.controller.restart().resume();
        assertTrue(ui.shows("GhostChat Pro"));
    }

    /** Comes back to the locked app, unlocks it, chooses the auto-lock delay in Security and leaves the screen. */
    private static void leaveWithAutoLock(Ui ui, String delay) {
        // The previous step left the app locked, so the activity must be restarted and resumed
        // before the PIN can be typed.
        ui.controller.restart().resume();
        ui.unlock("1234");
        ui.settings("Verrouillage & Sécurité");
        ui.click(delay);
        ui.dismiss();
        // The caller's checks after this call rely on pausing and stopping here to start the
        // chosen auto-lock countdown.
        ui.controller.pause().stop();
    }

    @Test
    public void biometricsEnabledInSecurityUnlockTheLockScreen() {
        Ui ui = Ui.created("Orion", "1234");
        ui.settings("Verrouillage & Sécurité");
        ui.click("🔓 Activer le déverrouillage biométrique");
        // Turning biometrics on needs its own successful authentication before the confirmation
        // toast appears.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ui.idle();
        assertEquals("✅ Déverrouillage biométrique activé", Ui.toast());
        ui.click("←");
        ui.click("🔒");
        assertTrue(ui.shows("🔓 Utiliser la biométrie"));
        // The test lets 300 ms of idle time pass before it answers the prompt on the lock screen.
        ui.idleFor(300);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ui.idle();
        assertTrue(ui.shows("Aucune conversation"));
    }

    @Test
    public void changedPinOpensTheVaultAndTheOldOneNoLonger() {
        Ui ui = Ui.created("Orion", "1234");
        ui.settings("Verrouillage & Sécurité");
        // A five-digit PIN is accepted, so four digits is a minimum, not a fixed length.
        ui.type("Nouveau Code PIN", "98765");
        ui.click("🔑 Modifier le Code PIN");
        assertEquals("✅ Code PIN mis à jour", Ui.toast());
        ui.click("←");
        ui.click("🔒");
        ui.unlock("1234");
        assertEquals("❌ Code PIN incorrect", Ui.toast());
        ui.unlock("98765");
        assertTrue(ui.shows("Aucune conversation"));
    }

    @Test
    public void pinsOfFewerThanFourDigitsAreRefused() {
        Ui ui = Ui.start();
        // The pseudonym is left empty here, and only the short PIN's toast is checked.
        ui.type("Code PIN", "123");
        ui.click("Créer mon coffre");
        assertEquals("Code PIN de 4 chiffres minimum", Ui.toast());
        assertTrue(ui.shows("Initialiser GhostChat"));

        ui = Ui.created("Orion", "1234");
        ui.settings("Verrouillage & Sécurité");
        ui.type("Nouveau Code PIN", "987");
        ui.click("🔑 Modifier le Code PIN");
        assertEquals("4 chiffres minimum requis", Ui.toast());
        // The old PIN 1234 still unlocks after this, so the refused three-digit PIN did not
        // replace it.
        ui.dismiss();
        ui.click("←");
        ui.click("🔒");
        ui.unlock("1234");
        assertFalse(ui.shows("GhostChat Verrouillé"));
    }
}
