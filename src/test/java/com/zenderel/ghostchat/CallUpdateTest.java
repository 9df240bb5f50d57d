/*
 * Drives the call and update screens against the Peer relay. The call test checks three things:
 * the microphone permission gate, an outgoing call whose microphone bytes reach the peer
 * encrypted, and an incoming call whose sealed audio is played back unchanged. The update tests
 * point the app at the fake version file. A newer version leads to the download intent, while the
 * current version and an unreachable address each give their own toast on a manual check.
 */
package com.zenderel.ghostchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The encrypted audio call and the update check. */
@RunWith(RobolectricTestRunner.class)
public class CallUpdateTest {
    @Rule public Peer peer = new Peer();

    /**
     * Builds an unencrypted call_signal packet as the relay would deliver it from the peer, with
     * the signal name in "sig".
     */
    private JSONObject signal(String sig) throws Exception {
        return new JSONObject().put("type", "call_signal").put("from", Peer.UID).put("sig", sig);
    }

    @Test
    public void encryptedCallBothWays() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Paces the fake microphone at one buffer per 50 ms; an interrupt ends the read
                // with zero bytes.
                try { Thread.sleep(50); } catch (InterruptedException e) { return 0; }
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        // The audio listener fills this list while the polling loop reads it, hence a thread-safe
        // list.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.add(pcm));
        Ui ui = peer.contact();
        ui.click("📞");
        // Without RECORD_AUDIO the first tap only asks for it, with request code 101, and sends no
        // signal.
        assertEquals(101, shadowOf(ui.activity).getLastRequestedPermission().requestCode);
        assertFalse(peer.got("call_signal"));

        shadowOf(ui.activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ui.click("📞");
        peer.next(ui, "offer");
        // The first byte of the decrypted audio packet is 7, the value the fake microphone wrote.
        assertEquals(7, Peer.openBytes(peer.key, peer.next(ui, "audio"))[0]);
        peer.send(ui, signal("hangup"));
        ui.until(() -> !ui.shows("⏹️ Raccrocher"));

        peer.send(ui, signal("offer"));
        ui.until(() -> ui.shows("📞 Décrocher"));
        assertTrue(ui.shows("⏹️ Refuser"));
        ui.click("📞 Décrocher");
        peer.next(ui, "answer");
        // The inner payload is "{}", so its UTF-8 bytes are exactly what playback must receive.
        peer.send(ui, Peer.seal(peer.key, signal("audio"), new JSONObject()));
        ui.until(() -> !played.isEmpty());
        assertEquals("{}", new String(played.get(0), "UTF-8"));
        ui.click("⏹️ Raccrocher");
        peer.next(ui, "hangup");
    }

    @Test
    public void newerVersionOffersTheDownload() {
        // Set before start so the served version.json reports 4.6.0, above the app's 4.5.0.
        peer.version = "4.6.0";
        Ui ui = Ui.start();
        ui.until(() -> ui.shows("🚀 Mise à jour v4.6.0"));
        ui.click("⚡ Télécharger & Installer");
        Intent view = shadowOf(ui.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The intent opens the apk_url from version.json with a "t=" query added.
        assertTrue(view.getDataString().startsWith("http://localhost/ghostchat.apk?t="));
    }

    @Test
    public void manualCheckSaysUpToDateOrUnreachable() {
        Ui ui = Ui.created("Orion", "1234");
        ui.settings("Général & Apparence");
        ui.click("🔄 Rechercher une mise à jour (v4.5.0)");
        ui.until(() -> "✅ Vous êtes à jour (v4.5.0)".equals(Ui.toast()));
        // Nothing listens on port 1 of the loopback address, so the second check fails to connect;
        // Peer clears this property after the test.
        System.setProperty("ghostchat.version_url", "http://127.0.0.1:1/version.json");
        ui.click("Général & Apparence");
        ui.click("🔄 Rechercher une mise à jour (v4.5.0)");
        ui.until(() -> "Serveur de mise à jour injoignable".equals(Ui.toast()));
    }
}
