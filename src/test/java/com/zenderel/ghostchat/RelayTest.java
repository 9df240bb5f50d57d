/*
 * Exercises one-contact use of the relay through Peer. Peer reads what the app sends and replies
 * with directory, direct, ack and call_signal packets. Each test starts from a vault created on
 * the lock screen, usually with the peer already added as a contact. It then checks both the
 * packets the app emits, decrypted with the shared key, and what the screen shows after the peer's
 * packets arrive.
 */
package com.zenderel.ghostchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs over the relay with one contact: directory, new message, direct messages and receipts, edits, deletes, contact options. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    @Rule public Peer peer = new Peer();

    @Test
    public void authCarriesTheVaultAndTheDirectoryUpdatesContacts() throws Exception {
        Ui ui = peer.contact();
        ui.click("←");
        ui.click("+");
        // The add menu shows the app's own ID, the same UID the auth packet carried.
        assertTrue(ui.shows("Copier mon ID (" + peer.auth.getString("uid") + ")"));
        assertEquals("Orion", peer.auth.getString("name"));
        ui.dismiss();
        assertTrue(ui.shows("En ligne • ID: " + Peer.UID));
        // A second directory with a new name and online false renames the contact and changes the
        // status line to the relay-only text.
        peer.directory(ui, "Nova Prime", false);
        ui.until(() -> ui.shows("Nova Prime"));
        assertTrue(ui.shows("Relais RAM actif • ID: " + Peer.UID));
    }

    @Test
    public void newMessageNeedsASixCharacterIdFromTheDirectory() throws Exception {
        Ui ui = peer.listed();
        ui.click("+");
        ui.click("Nouveau Message");
        // A four-character ID is refused without any toast, unlike the unknown six-character one
        // below.
        ui.type("Ex: 9DC7F8", "A1B2");
        ui.click("Démarrer la discussion");
        assertNull(Ui.toast());
        ui.click("+");
        ui.click("Nouveau Message");
        ui.type("Ex: 9DC7F8", "ffffff");
        ui.click("Démarrer la discussion");
        assertTrue(Ui.toast().startsWith("ID non détecté en RAM"));
        // A lowercase ID still matches the uppercase UID in the directory.
        ui.newChat("a1b2c3");
        assertTrue(ui.shows(Peer.NAME));
        // The fingerprint is the first 16 upper-case hex digits of SHA-256 of the shared secret,
        // in groups of four.
        assertTrue(ui.shows("Clé: " + Peer.fingerprint(peer.key)));
    }

    @Test
    public void directMessagesAreEncryptedBothWays() throws Exception {
        Ui ui = peer.contact();
        ui.type("Écrire un message", "Salut Nova");
        ui.click("↑");
        JSONObject pkt = peer.next(ui, "direct");
        assertEquals(Peer.UID, pkt.getString("to"));
        JSONObject inner = Peer.open(peer.key, pkt);
        assertEquals("text", inner.getString("kind"));
        assertEquals("Salut Nova", inner.getString("text"));

        // This packet is sealed with a key other than the shared one, so it fails to decrypt and
        // must not show.
        JSONObject forged = Peer.seal(new byte[32], new JSONObject().put("type", "direct").put("from", Peer.UID).put("msg_id", "x"),
                new JSONObject().put("kind", "text").put("text", "Faux"));
        peer.send(ui, forged);
        peer.text(ui, "m1", "Bonjour Orion");
        ui.until(() -> ui.shows("Bonjour Orion"));
        assertFalse(ui.shows("Faux"));
        // Receiving m1 makes the app answer with an ack carrying that msg_id.
        assertEquals("m1", peer.next(ui, "ack").getString("msg_id"));

        // A delivered ack and then a read ack for the sent message change its mark first to ✓✓,
        // then to ✓✓ Vu.
        peer.send(ui, new JSONObject().put("type", "ack").put("from", Peer.UID).put("msg_id", pkt.getString("msg_id")).put("status", "delivered"));
        ui.until(() -> ui.shows("✓✓"));
        peer.send(ui, new JSONObject().put("type", "ack").put("from", Peer.UID).put("msg_id", pkt.getString("msg_id")).put("status", "read"));
        ui.until(() -> ui.shows("✓✓ Vu"));
    }

    @Test
    public void aSenderFromTheDirectoryBecomesAContact() throws Exception {
        Ui ui = peer.listed();
        // The sender is in the directory but not yet a contact; its message alone creates the
        // chat.
        peer.text(ui, "m1", "Coucou");
        ui.until(() -> ui.shows(Peer.NAME));
        assertTrue(ui.shows("Coucou"));
    }

    @Test
    public void openingAChatSendsReadUnlessReceiptsAreOffForThatContact() throws Exception {
        Ui ui = peer.contact();
        ui.click("←");
        peer.text(ui, "m1", "Un");
        ui.until(() -> ui.shows("Un"));
        // Opening the chat acknowledges the unread m1 as read.
        ui.click(Peer.NAME);
        JSONObject ack = peer.next(ui, "ack");
        assertEquals("m1", ack.getString("msg_id"));
        assertEquals("read", ack.getString("status"));

        ui.click("⋮");
        // Turns off read receipts for this contact only.
        ui.click("Envoyer la confirmation");
        ui.click("Fermer");
        ui.click("←");
        peer.text(ui, "m2", "Deux");
        ui.until(() -> ui.shows("Deux"));
        ui.click(Peer.NAME);
        ui.type("Écrire un message", "fin");
        ui.click("↑");
        // Waits for the app's own message so any packet sent before it, such as a read ack for m2,
        // would already be in the received list.
        peer.next(ui, "direct");
        assertFalse(peer.got("ack"));
    }

    @Test
    public void editsChangeTheMessageHereAndAtThePeer() throws Exception {
        Ui ui = peer.contact();
        ui.type("Écrire un message", "Salut");
        ui.click("↑");
        String id = peer.next(ui, "direct").getString("msg_id");
        ui.longClick("Salut");
        ui.click("✏️ Modifier le message");
        // The edit field is found by its current text and replaced.
        ui.type("Salut", "Salut à toi");
        ui.click("Valider la modification");
        assertTrue(ui.shows("modifié"));
        JSONObject edit = Peer.open(peer.key, peer.next(ui, "direct"));
        assertEquals("edit", edit.getString("kind"));
        // The edit names the original message by the msg_id it was first sent with.
        assertEquals(id, edit.getString("target_msg_id"));
        assertEquals("Salut à toi", edit.getString("new_text"));

        peer.text(ui, "m1", "Bonjour");
        ui.until(() -> ui.shows("Bonjour"));
        // The peer's edit replaces m1's text in place.
        peer.direct(ui, "e1", new JSONObject().put("kind", "edit").put("target_msg_id", "m1").put("new_text", "Bonsoir"));
        ui.until(() -> ui.shows("Bonsoir"));
        assertFalse(ui.shows("Bonjour"));
    }

    @Test
    public void deletesForMeAndForEveryone() throws Exception {
        Ui ui = peer.contact();
        for (String text : new String[] {"Un", "Deux"}) {
            ui.type("Écrire un message", text);
            ui.click("↑");
        }
        // The first direct packet carries "Un" and is discarded here.
        peer.next(ui, "direct");
        String id = peer.next(ui, "direct").getString("msg_id");
        ui.longClick("Un");
        // Deleting only for oneself sends nothing, so the next direct packet is the delete for
        // "Deux".
        ui.click("🗑️ Supprimer pour moi uniquement");
        assertFalse(ui.shows("Un"));
        ui.longClick("Deux");
        ui.click("💥 Supprimer pour tous");
        assertFalse(ui.shows("Deux"));
        JSONObject del = Peer.open(peer.key, peer.next(ui, "direct"));
        assertEquals("delete_all", del.getString("kind"));
        assertEquals(id, del.getString("target_msg_id"));

        peer.text(ui, "m1", "Oups");
        ui.until(() -> ui.shows("Oups"));
        // A delete_all from the peer removes its earlier message m1.
        peer.direct(ui, "d1", new JSONObject().put("kind", "delete_all").put("target_msg_id", "m1"));
        ui.until(() -> !ui.shows("Oups"));
    }

    @Test
    public void contactOptionsShowTheKeyAndBlockClearAndDelete() throws Exception {
        Ui ui = peer.contact();
        peer.text(ui, "m1", "Premier");
        ui.until(() -> ui.shows("Premier"));
        ui.click("⋮");
        // The options header gives the contact's ID and the same fingerprint as the chat header.
        assertTrue(ui.shows("ID: " + Peer.UID + " • Empreinte: " + Peer.fingerprint(peer.key)));
        ui.click("🧹 Vider l'historique des messages");
        assertFalse(ui.shows("Premier"));

        ui.click("⋮");
        ui.click("Bloquer ce contact");
        assertTrue(((CompoundButton) ui.get("Bloquer ce contact")).isChecked());
        ui.click("Fermer");
        // Both of these packets arrive while the contact is blocked: a message and a call offer.
        peer.text(ui, "m2", "Bloqué");
        peer.send(ui, new JSONObject().put("type", "call_signal").put("from", Peer.UID).put("sig", "offer"));
        // Packets arrive in order, so once the renamed directory entry shows, the message and
        // offer have been handled and must not show.
        peer.directory(ui, "Nova Bis", true);
        ui.until(() -> ui.shows("Nova Bis"));
        assertFalse(ui.shows("Bloqué"));
        assertFalse(ui.shows("📞 Décrocher"));

        ui.click("⋮");
        ui.click("🗑️ Supprimer ce contact");
        assertEquals("🗑️ Contact supprimé", Ui.toast());
        // Deleting the only contact empties the home list.
        assertTrue(ui.shows("Aucune conversation"));
    }

    @Test
    public void closingTheAppClosesItsSocketEvenWithoutAutoLock() throws Exception {
        Ui ui = peer.listed();
        ui.settings("Verrouillage & Sécurité");
        // Auto-lock is set to never, so only closing the app can end the socket.
        ui.click("Jamais");
        ui.dismiss();
        ui.controller.pause().stop().destroy();
        // Peer sets closed from its socket's failure callback, which the wait needs after destroy.
        ui.until(() -> peer.closed);
    }
}
