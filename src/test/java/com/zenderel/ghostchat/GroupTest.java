/*
 * Covers closed groups with one contact through the Peer relay. For groups the app creates, the
 * test reads the invite the app sends as an encrypted direct packet, then the group_msg packets
 * sealed with the invite's key. Groups the peer creates arrive as a direct invite. After that, the
 * peer's group_msg packets, including group_leave and group_delete, change what the app shows. The
 * helpers return the invite JSON so later steps can read its gid and keyB64.
 */
package com.zenderel.ghostchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Closed groups: creation and invites, messages, options, leave and delete. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    @Rule public Peer peer = new Peer();

    /** From the home list, creates "Équipe" with the contact through the app's dialog and returns the invite the peer decrypts. */
    private JSONObject createGroup(Ui ui) throws Exception {
        ui.click("+");
        ui.click("Créer un Groupe Fermé");
        ui.type("Nom du groupe", "Équipe");
        ui.click("Créer le groupe");
        // The invite travels inside a direct packet sealed with the pairwise key, so it is opened
        // with peer.key.
        return Peer.open(peer.key, peer.next(ui, "direct"));
    }

    /** The peer's group packet, sealed with the group's key. */
    private void groupMsg(Ui ui, JSONObject group, String msgId, JSONObject inner) throws Exception {
        // Only iv and ct are added by seal; gid, sender and msg_id stay in clear beside them.
        JSONObject pkt = new JSONObject().put("type", "group_msg").put("from", Peer.UID).put("gid", group.getString("gid")).put("msg_id", msgId).put("ts", "12:00");
        peer.send(ui, Peer.seal(Base64.getDecoder().decode(group.getString("keyB64")), pkt, inner));
    }

    /** The peer invites the app to its group "Club", the peer first (the creator). */
    private JSONObject invite(Ui ui, String gid) throws Exception {
        // The peer's UID comes first so the app treats the peer as creator; the app's own UID
        // comes from its auth packet.
        JSONArray members = new JSONArray().put(Peer.UID).put(peer.auth.getString("uid"));
        // The invite's keyB64 is the key the test later opens the app's group packets with, such
        // as the leave notice.
        JSONObject group = new JSONObject().put("kind", "group_invite").put("gid", gid).put("name", "Club").put("members", members)
                .put("memberNames", new JSONObject().put(Peer.UID, Peer.NAME)).put("keyB64", Peer.b64(new byte[32]));
        peer.direct(ui, null, group);
        // Waiting for the group's tile confirms the invite was decrypted and stored before
        // anything is sent to the group.
        ui.until(() -> ui.shows("👥 Club"));
        return group;
    }

    @Test
    public void createdGroupSendsEachMemberAnEncryptedInviteAndNeedsAName() throws Exception {
        Ui ui = peer.contact();
        ui.click("←");
        ui.click("+");
        ui.click("Créer un Groupe Fermé");
        // Without a name the create dialog stays open, its title still showing.
        ui.click("Créer le groupe");
        assertTrue(ui.shows("Nouveau Groupe Fermé"));
        ui.dismiss();
        JSONObject invite = createGroup(ui);
        assertEquals("group_invite", invite.getString("kind"));
        assertEquals("Équipe", invite.getString("name"));
        // The member list puts the creator's own UID before the invited contact.
        assertEquals(new JSONArray().put(peer.auth.getString("uid")).put(Peer.UID).toString(), invite.getJSONArray("members").toString());
        assertEquals(32, Base64.getDecoder().decode(invite.getString("keyB64")).length);
        assertTrue(ui.shows("👥 Équipe"));
    }

    @Test
    public void groupMessagesGoBothWaysWithTheSendersName() throws Exception {
        Ui ui = peer.contact();
        ui.click("←");
        JSONObject group = createGroup(ui);
        ui.type("Écrire un message", "Salut le groupe");
        ui.click("↑");
        JSONObject pkt = peer.next(ui, "group_msg");
        assertEquals(group.getString("gid"), pkt.getString("gid"));
        // targets repeats the whole member list, the sender included.
        assertEquals(group.getJSONArray("members").toString(), pkt.getJSONArray("targets").toString());
        assertEquals("Salut le groupe", Peer.open(Base64.getDecoder().decode(group.getString("keyB64")), pkt).getString("text"));

        groupMsg(ui, group, "g1", new JSONObject().put("kind", "text").put("text", "Bien reçu"));
        ui.until(() -> ui.shows("Bien reçu"));
        // Incoming group text is labelled with the sender's name taken from the directory.
        assertTrue(ui.shows(Peer.NAME));
    }

    @Test
    public void groupOptionsListMembersClearHistoryAndLeave() throws Exception {
        Ui ui = peer.contact();
        ui.click("←");
        JSONObject group = invite(ui, "grp_1");
        groupMsg(ui, group, "g1", new JSONObject().put("kind", "text").put("text", "Bienvenue"));
        ui.until(() -> ui.shows("Bienvenue"));
        ui.click("⋮");
        // The options list counts both members.
        assertTrue(ui.shows("Membres du groupe (2)"));
        // The crown marks the peer, listed first in the invite.
        assertTrue(ui.shows(Peer.NAME + " 👑"));
        assertTrue(ui.shows("Orion (Vous)"));
        // The directory listed the peer as online, so no offline label appears.
        assertFalse(ui.shows("○ Hors-ligne"));
        ui.click("🧹 Vider l'historique sur mon téléphone");
        assertFalse(ui.shows("Bienvenue"));

        ui.click("⋮");
        ui.click("🚪 Quitter ce groupe");
        assertEquals("🚪 Vous avez quitté le groupe", Ui.toast());
        assertFalse(ui.shows("👥 Club"));
        // The leave notice is sealed with the key the invite carried and names the app as leaver.
        JSONObject leave = Peer.open(new byte[32], peer.next(ui, "group_msg"));
        assertEquals("group_leave", leave.getString("kind"));
        assertEquals(peer.auth.getString("uid"), leave.getString("leaver_uid"));
    }

    @Test
    public void leavingAndDeletingReachTheOtherMembers() throws Exception {
        Ui ui = peer.contact();
        ui.click("←");
        JSONObject group = createGroup(ui);
        // A group_leave from the peer posts a notice with its name and drops it from the member
        // list.
        groupMsg(ui, group, "l1", new JSONObject().put("kind", "group_leave").put("leaver_uid", Peer.UID).put("leaver_name", Peer.NAME));
        ui.until(() -> ui.shows("🚪 Nova a quitté le groupe"));
        ui.click("⋮");
        assertTrue(ui.shows("Membres du groupe (1)"));
        ui.click("💣 Supprimer le groupe pour tous");
        // Deleting for everyone sends group_delete under the group key and removes the group
        // locally.
        assertEquals("group_delete", Peer.open(Base64.getDecoder().decode(group.getString("keyB64")), peer.next(ui, "group_msg")).getString("kind"));
        assertFalse(ui.shows("👥 Équipe"));

        JSONObject club = invite(ui, "grp_2");
        // A group_delete from a member removes the group on this side and reports it in a toast.
        groupMsg(ui, club, "x1", new JSONObject().put("kind", "group_delete").put("deleter_name", Peer.NAME));
        ui.until(() -> !ui.shows("👥 Club"));
        assertEquals("💣 Le groupe « Club » a été supprimé", Ui.toast());
    }
}
