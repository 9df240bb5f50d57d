package com.zenderel.ghostchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
