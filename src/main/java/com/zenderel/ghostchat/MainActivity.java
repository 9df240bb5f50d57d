/*
 * Runs a chat client in one activity: a PIN-derived AES key decrypts a JSON vault stored in
 * SharedPreferences, and that vault, held in state, holds identity keys, contacts, groups,
 * messages and settings. Unlocking goes through unlockWithPin or the biometric prompt, then
 * decryptVaultAndBoot and bootNativeApp, which load the private key, derive per-peer ECDH keys,
 * build the screens and open the WebSocket; lockVault undoes this. Relay packets are moved to the
 * main thread and dispatched by handleIncomingPacket, and each change to state is followed by
 * saveEncryptedState and a redraw. Calls stream encrypted microphone chunks from a background
 * thread.
 */
package com.zenderel.ghostchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home, chat and settings are not separate activities or fragments but sibling views in
 * rootContainer, and currentScreenMode plus setVisibility decide which one shows. Every handler
 * that changes screens therefore goes through showHomeScreen, openChat or showSettingsScreen,
 * which keeps the mode and the visible view in step.
 */
public class MainActivity extends Activity {
    /**
     * Default relay endpoint; connectWebSocket first reads the system property ghostchat.ws_url
     * and only falls back to this value when the property is unset.
     */
    private static final String WS_URL = "wss://chat.ghostrelay.example/ws/pro";
    /**
     * Default address of the version file; checkForOtaUpdates also lets the system property
     * ghostchat.version_url replace it, and appends a time parameter to every request.
     */
    private static final String VERSION_URL = "https://chat.ghostrelay.example/version.json";
    /**
     * Local version, split on dots and compared part by part as integers with the remote version
     * in checkForOtaUpdates, and also shown in settings and on the update button. Each part has to
     * stay numeric, or the comparison throws and the update check ends without a message.
     */
    private static final String APP_VERSION = "4.5.0";
    /**
     * Preferences file holding the encrypted vault (vault_ct and vault_iv), the PBKDF2 salt
     * (vault_salt), the optional raw vault key used for biometrics (bio_key) and the plain theme
     * name (ui_theme); the emergency reset clears all of them at once.
     */
    private static final String PREFS_NAME = "ghostchat_native_vault";
    /**
     * Request code passed with the image chooser and matched in onActivityResult; results carrying
     * any other code are ignored there.
     */
    private static final int REQ_PICK_AVATAR = 202;

    private SharedPreferences prefs;
    /**
     * Bound to the main looper, so work posted from OkHttp callbacks, the auto-lock timer and
     * reconnect retries runs on the UI thread, the only thread besides the audio loop that touches
     * state and views. onDestroy drops every task still pending on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One client serves both the relay WebSocket and the version check.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    
    // Cryptographie locale en RAM
    private SecretKey vaultKey = null;
    /**
     * Built from the PKCS#8 bytes in state by bootNativeApp and used only as the local half of
     * each ECDH agreement in derivePeerKey; it is null while locked, and derivation then fails
     * silently.
     */
    private PrivateKey myPrivateKey = null;
    /**
     * Decrypted vault contents: uid, name, avatarB64, privPkcs8, pubB64 and the peers, groups,
     * chats and settings objects. Many methods fetch these sub-objects without null checks, so
     * vault creation and decryptVaultAndBoot make sure they exist. Nested objects are edited in
     * place and the whole tree is written back by saveEncryptedState.
     */
    private JSONObject state = new JSONObject();
    /**
     * Peer uid to the AES key made from the raw ECDH secret. Senders and receivers look the key up
     * here and quietly drop the message when there is none, so a peer without a derived key can
     * neither send to nor receive from this device.
     */
    private final Map<String, SecretKey> sharedKeys = new HashMap<>();
    /**
     * Peer uid to a short display form of the shared secret's SHA-256, shown in the chat header
     * and the contact dialog; both ends compute the same value, so two users can compare the four
     * groups.
     */
    private final Map<String, String> fingerprints = new HashMap<>();
    /**
     * Latest users object from a directory packet, keyed by uid with name, pub, avatar and online.
     * It lives only in memory and is replaced wholesale on every directory packet; adding a
     * contact by ID and auto-adding an unknown sender both require the uid to be present here.
     */
    private JSONObject serverDirectory = new JSONObject();
    
    /**
     * Null while locked; every sender method returns early on null, so nothing is queued for later
     * sending.
     */
    private WebSocket ws;
    /**
     * Either a peer uid or an id starting with grp_; that prefix is the only way the code tells a
     * group chat from a direct chat.
     */
    private String activeChatId = null;

    // Audio VoIP Système
    private volatile boolean inCall = false;
    /**
     * Peer of the current or pending call. The audio thread reads it for every chunk to choose the
     * key and the recipient, and incoming audio is accepted only from this uid.
     */
    private String callPeerUid = null;
    /**
     * Created on the audio thread and released by stopEncryptedAudioLoop, which sets both back to
     * null; incoming audio is dropped while audioTrack is null.
     */
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;

    // Widgets de l'interface
    private FrameLayout rootContainer, chatAvatarHolder;
    private FrameLayout homeScreen;
    /**
     * Reassigned on each buildAllScreens; convListContainer receives the conversation rows and
     * settingsScreen is emptied and refilled by every showSettingsScreen call.
     */
    private LinearLayout convListContainer, chatScreen, settingsScreen;
    private LinearLayout messagesContainer;
    private ScrollView messagesScroll;
    private EditText msgInput;
    private TextView chatTitleTv, chatSubTv;
    private Button callHeaderBtn, optsHeaderBtn;
    /**
     * Kept apart from the dialogs made by showThemedDialog so that stopEncryptedAudioLoop can
     * close it whichever side ended the call.
     */
    private AlertDialog activeCallDialog;

    /**
     * Lock task posted by onStop when the delay is positive; onResume removes it, so coming back
     * before the delay keeps the vault open.
     */
    private Runnable autoLockRunnable;

    // Couleurs dynamiques par défaut (Thème Neon)
    private int colBg = Color.parseColor("#0A0C0E");
    /**
     * Palette values are copied into each view when it is created, so changing them later does
     * nothing to views already on screen; that is why a theme change rebuilds everything through
     * buildAllScreens. Only applyThemeColors writes these fields, and colDanger is the one colour
     * it never changes.
     */
    private int colPanel = Color.parseColor("#12161A");
    private int colCard = Color.parseColor("#1B2026");
    private int colBorder = Color.parseColor("#283038");
    private int colText = Color.parseColor("#F5F7FA");
    private int colMuted = Color.parseColor("#8A949E");
    private int colAccent = Color.parseColor("#00F782");
    private int colOnAccent = Color.parseColor("#05140C");
    private int colDanger = Color.parseColor("#FF453A");
    private int colBubblePeer = Color.parseColor("#1E242B");

    /**
     * Which of the three screens is showing; buildAllScreens reads it to restore the same screen
     * after a rebuild, and several handlers check it to decide whether the open chat must be
     * redrawn.
     */
    private int currentScreenMode = 0; // 0: home_list, 1: chat_view, 2: settings_panel

    /**
     * Sets up the window and an empty root before any unlock. The theme comes from the plain
     * ui_theme preference because the theme inside the encrypted settings cannot be read yet;
     * bootNativeApp applies that one after unlocking.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording of this window and blanks its
        // preview in the recent-apps list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Initialisation immédiate des couleurs AVANT la création de l'interface
        String savedTheme = prefs.getString("ui_theme", "neon");
        applyThemeColors(savedTheme);

        rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(colBg);
        setContentView(rootContainer);

        showLockScreen();
        // Passing false keeps the start-up check silent: no toast on network failure or when
        // already current, only a dialog when a newer version exists.
        checkForOtaUpdates(false);
    }

    /**
     * From chat or settings, back returns to the home list and forgets the open chat instead of
     * leaving the activity; only on the home list does the default behaviour run.
     */
    @Override
    public void onBackPressed() {
        if (currentScreenMode == 1 || currentScreenMode == 2) {
            activeChatId = null;
            currentScreenMode = 0;
            showHomeScreen();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Arms auto-lock when the activity leaves the foreground, and only while unlocked. autoLockSec
     * 0 locks at once, a positive value posts lockVault after that many seconds, and a negative
     * value such as the -1 behind the Never button schedules nothing. Example: 300 becomes 300 *
     * 1000L = 300000 ms; the long literal keeps the product out of int overflow. A missing
     * settings object means the 60-second default.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (vaultKey != null) {
            int lockSec = state.optJSONObject("settings") != null ? state.optJSONObject("settings").optInt("autoLockSec", 60) : 60;
            if (lockSec == 0) {
                lockVault();
            } else if (lockSec > 0) {
                autoLockRunnable = this::lockVault;
                mainHandler.postDelayed(autoLockRunnable, lockSec * 1000L);
            }
        }
    }

    /**
     * lockVault runs first, while the WebSocket still exists, so a running call still gets its
     * hangup signal; afterwards every pending reconnect or lock task is dropped from the handler.
     */
    @Override
    protected void onDestroy() {
        lockVault();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Cancels the lock armed in onStop if the user returns before it ran; a lock that already
     * fired has shown the lock screen and left nothing to cancel.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (autoLockRunnable != null) {
            mainHandler.removeCallbacks(autoLockRunnable);
            autoLockRunnable = null;
        }
    }

    /**
     * Handles the avatar picker result. It needs an unlocked vault because the photo is stored in
     * the encrypted state; a stream the decoder cannot read as an image makes it return without
     * changes, and other failures end in a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PICK_AVATAR && resultCode == RESULT_OK && data != null && data.getData() != null && vaultKey != null) {
            try {
                Uri uri = data.getData();
                InputStream is = getContentResolver().openInputStream(uri);
                Bitmap rawBmp = BitmapFactory.decodeStream(is);
                if (is != null) is.close();
                if (rawBmp == null) return;

                // Centre-crop to a square. Example: a 1200 x 800 image gives minDim 800, startX
                // 200 and startY 0, so the middle 800 x 800 region is kept before scaling down to
                // 140 x 140 pixels.
                int minDim = Math.min(rawBmp.getWidth(), rawBmp.getHeight());
                int startX = (rawBmp.getWidth() - minDim) / 2;
                int startY = (rawBmp.getHeight() - minDim) / 2;
                Bitmap squared = Bitmap.createBitmap(rawBmp, startX, startY, minDim, minDim);
                Bitmap scaled = Bitmap.createScaledBitmap(squared, 140, 140, true);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 80 keeps the Base64 string small, which matters because it is
                // stored in the vault and sent in every auth packet.
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                String b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

                state.put("avatarB64", b64);
                // Persist first, then resend the auth packet so the relay's directory hands the
                // new picture to other users.
                saveEncryptedState();
                sendAuthPacket(); 
                
                // A full rebuild is needed because the top-bar avatar is made only once, inside
                // buildAllScreens.
                buildAllScreens();
                if (currentScreenMode == 2) showSettingsScreen();
                Toast.makeText(this, "✅ Photo de profil mise à jour", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Impossible de charger l'image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Converts density-independent pixels to physical pixels and truncates: at density 2.75, 14 dp
     * is 38.5 and becomes 38 px.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * The stroke argument doubles as a switch where 0 means no border; since Color.TRANSPARENT is
     * also 0, a transparent stroke draws none either.
     */
    private GradientDrawable roundedBox(int fill, int stroke, int radiusDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fill);
        gd.setCornerRadius(dp(radiusDp));
        if (stroke != 0) gd.setStroke(dp(1), stroke);
        return gd;
    }

    /**
     * GradientDrawable radii go in x,y pairs for top-left, top-right, bottom-right and
     * bottom-left. Own bubbles get the small 3 dp corner at bottom-right and peer bubbles at
     * bottom-left, pointing each bubble toward its side of the screen.
     */
    private GradientDrawable bubbleShape(int fill, int stroke, boolean isMe) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fill);
        float r = dp(18), s = dp(3);
        if (isMe) {
            gd.setCornerRadii(new float[]{r, r, r, r, s, s, r, r});
        } else {
            gd.setCornerRadii(new float[]{r, r, r, r, r, r, s, s});
        }
        if (stroke != 0) gd.setStroke(dp(1), stroke);
        return gd;
    }

    /** Affiche un AlertDialog à fond transparent ; le dialogue est rangé dans le tag de la vue de contenu. */
    private AlertDialog showThemedDialog(View contentView) {
        AlertDialog dialog = new AlertDialog.Builder(this).setView(contentView).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Every dialog button handler gets the dialog back by casting card.getTag() to
        // AlertDialog, so each card built with makeDialogCard must pass through here before the
        // user can tap anything in it.
        contentView.setTag(dialog);
        dialog.show();
        return dialog;
    }

    /**
     * Returns null for an empty string, bad Base64 or bytes that are not an image, which lets
     * makeAvatarWidget fall back to initials. The picture is stretched to a square, then painted
     * through a clamped BitmapShader into a circle of radius sizePx / 2 on a transparent bitmap.
     */
    private Bitmap decodeCircularBitmap(String b64, int sizePx) {
        if (b64 == null || b64.isEmpty()) return null;
        try {
            byte[] bytes = Base64.decode(b64, Base64.NO_WRAP);
            Bitmap src = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (src == null) return null;
            Bitmap scaled = Bitmap.createScaledBitmap(src, sizePx, sizePx, true);
            Bitmap out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            float r = sizePx / 2f;
            canvas.drawCircle(r, r, r, paint);
            return out;
        } catch (Exception e) { return null; }
    }

    /**
     * Shows the circular photo when it decodes, otherwise up to two initials on a disc. The group
     * marker emoji is stripped first: orion gives OR, X gives X, and a null or blank label gives a
     * question mark. A corner radius of half the size turns the box into a circle, and the text
     * size sizeDp / 2.8 is about 13.6 sp for the 38 dp header avatar.
     */
    private View makeAvatarWidget(String label, String avatarB64, int bgColor, int txtColor, int sizeDp) {
        int px = dp(sizeDp);
        Bitmap bmp = decodeCircularBitmap(avatarB64, px);
        if (bmp != null) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(bmp);
            iv.setBackground(roundedBox(Color.TRANSPARENT, colBorder, sizeDp / 2));
            iv.setLayoutParams(new LinearLayout.LayoutParams(px, px));
            return iv;
        } else {
            TextView tv = new TextView(this);
            String ini = "?";
            if (label != null && !label.trim().isEmpty()) {
                String clean = label.replace("👥", "").trim();
                ini = (clean.length() >= 2 ? clean.substring(0, 2) : clean.substring(0, 1)).toUpperCase();
            }
            tv.setText(ini);
            tv.setTextColor(txtColor);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextSize(sizeDp / 2.8f);
            tv.setGravity(Gravity.CENTER);
            tv.setBackground(roundedBox(bgColor, colBorder, sizeDp / 2));
            tv.setLayoutParams(new LinearLayout.LayoutParams(px, px));
            return tv;
        }
    }

    /**
     * Sets every palette field for the named theme and records the name in the plain ui_theme
     * preference, which onCreate reads on the next launch before unlocking. dark, matrix and
     * session are stored as neon; any other unknown name is stored as given but takes the neon
     * colours through the default branch. Views already built keep their old colours until
     * rebuilt.
     */
    private void applyThemeColors(String theme) {
        if ("dark".equals(theme) || "matrix".equals(theme) || "session".equals(theme)) {
            theme = "neon"; // These theme names fall back to neon
        }
        
        prefs.edit().putString("ui_theme", theme).apply();
        switch (theme) {
            case "ocean":
                colBg        = Color.parseColor("#070D17");
                colPanel     = Color.parseColor("#0E1726");
                colCard      = Color.parseColor("#162238");
                colBorder    = Color.parseColor("#233554");
                colText      = Color.parseColor("#F0F6FC");
                colMuted     = Color.parseColor("#7D94B5");
                colAccent    = Color.parseColor("#38BDF8");
                colOnAccent  = Color.parseColor("#04131D");
                colBubblePeer = Color.parseColor("#17243A");
                break;
            case "purple":
                colBg        = Color.parseColor("#0B0714");
                colPanel     = Color.parseColor("#140D24");
                colCard      = Color.parseColor("#1F1536");
                colBorder    = Color.parseColor("#332359");
                colText      = Color.parseColor("#F5EEFF");
                colMuted     = Color.parseColor("#9B86BD");
                colAccent    = Color.parseColor("#A855F7");
                colOnAccent  = Color.parseColor("#FFFFFF");
                colBubblePeer = Color.parseColor("#22173B");
                break;
            case "light":
                colBg        = Color.parseColor("#F4F6F8");
                colPanel     = Color.parseColor("#FFFFFF");
                colCard      = Color.parseColor("#FFFFFF");
                colBorder    = Color.parseColor("#E1E6EB");
                colText      = Color.parseColor("#0D1117");
                colMuted     = Color.parseColor("#656D76");
                colAccent    = Color.parseColor("#00B862");
                colOnAccent  = Color.parseColor("#FFFFFF");
                colBubblePeer = Color.parseColor("#E8ECEF");
                break;
            case "neon":
            default:
                colBg        = Color.parseColor("#0A0C0E");
                colPanel     = Color.parseColor("#12161A");
                colCard      = Color.parseColor("#1B2026");
                colBorder    = Color.parseColor("#283038");
                colText      = Color.parseColor("#F5F7FA");
                colMuted     = Color.parseColor("#8A949E");
                colAccent    = Color.parseColor("#00F782");
                colOnAccent  = Color.parseColor("#05140C");
                colBubblePeer = Color.parseColor("#1E242B");
                break;
        }
        
        // The status bar takes the panel colour so it blends with the top bars, and the navigation
        // bar the background colour.
        getWindow().setStatusBarColor(colPanel);
        getWindow().setNavigationBarColor(colBg);
    }

    /**
     * Builds the lock card. Whether a vault exists is judged only by the vault_ct preference: with
     * one, the card asks for the PIN; without one, it also asks for a display name and the button
     * creates a new vault.
     */
    private void showLockScreen() {
        rootContainer.removeAllViews();
        rootContainer.setBackgroundColor(colBg);
        
        LinearLayout outer = new LinearLayout(this); outer.setOrientation(LinearLayout.VERTICAL);
        outer.setGravity(Gravity.CENTER); outer.setPadding(dp(26), dp(26), dp(26), dp(26));
        
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(roundedBox(colPanel, colBorder, 24)); card.setPadding(dp(26), dp(34), dp(26), dp(28));
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        
        TextView logo = new TextView(this); logo.setText("🛡️"); logo.setTextSize(32); logo.setGravity(Gravity.CENTER);
        logo.setBackground(roundedBox(colCard, colAccent, 40));
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(72), dp(72)); logoLp.bottomMargin = dp(16);
        card.addView(logo, logoLp);
        
        boolean hasVault = prefs.contains("vault_ct");
        TextView title = new TextView(this);
        title.setText(hasVault ? "GhostChat Verrouillé" : "Initialiser GhostChat");
        title.setTextColor(colText); title.setTextSize(21); title.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(title);
        
        TextView sub = new TextView(this);
        sub.setText(hasVault ? "Chiffrement de bout en bout • Zéro trace sur disque" : "Aucun numéro ni e-mail requis.\nVos clés restent chiffrées en AES-256 sur cet appareil.");
        sub.setTextColor(colMuted); sub.setTextSize(12); sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(6), 0, dp(22)); card.addView(sub);
        
        // The name field is created even when it is not shown, so the button lambda can always
        // read it; for an existing vault it stays empty and unlockWithPin does not use it.
        EditText pseudoIn = new EditText(this);
        if (!hasVault) {
            pseudoIn.setHint("Votre Pseudo (ex: Orion)"); pseudoIn.setHintTextColor(colMuted); pseudoIn.setTextColor(colText);
            pseudoIn.setSingleLine(true); pseudoIn.setBackground(roundedBox(colBg, colBorder, 14));
            pseudoIn.setPadding(dp(16), dp(14), dp(16), dp(14));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(12);
            card.addView(pseudoIn, lp);
        }
        
        EditText pinIn = new EditText(this);
        pinIn.setHint("Code PIN (••••)"); pinIn.setHintTextColor(colMuted); pinIn.setTextColor(colText);
        pinIn.setTextSize(18); pinIn.setGravity(Gravity.CENTER);
        // Numeric keyboard with masked digits; the four-digit minimum is enforced in
        // unlockWithPin, not by the field.
        pinIn.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinIn.setBackground(roundedBox(colBg, colBorder, 14)); pinIn.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams pinLp = new LinearLayout.LayoutParams(-1, -2); pinLp.bottomMargin = dp(18);
        card.addView(pinIn, pinLp);
        
        Button unlockBtn = new Button(this);
        unlockBtn.setText(hasVault ? "Déverrouiller" : "Créer mon coffre");
        unlockBtn.setTextColor(colOnAccent); unlockBtn.setTextSize(15); unlockBtn.setTypeface(Typeface.DEFAULT_BOLD);
        unlockBtn.setAllCaps(false); unlockBtn.setBackground(roundedBox(colAccent, 0, 24));
        unlockBtn.setPadding(0, dp(13), 0, dp(13));
        unlockBtn.setOnClickListener(v -> unlockWithPin(pinIn.getText().toString().trim(), pseudoIn.getText().toString().trim()));
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-1, -2); btnLp.bottomMargin = dp(10);
        card.addView(unlockBtn, btnLp);
        
        // The biometric button appears only when a vault exists and a key was enrolled; the prompt
        // also opens by itself 250 ms after the screen is built, and cancelling it leaves the PIN
        // field usable.
        if (hasVault && prefs.contains("bio_key")) {
            Button bioBtn = new Button(this);
            bioBtn.setText("🔓 Utiliser la biométrie");
            bioBtn.setTextColor(colText); bioBtn.setAllCaps(false);
            bioBtn.setBackground(roundedBox(colCard, colBorder, 24));
            bioBtn.setPadding(0, dp(12), 0, dp(12));
            bioBtn.setOnClickListener(v -> triggerBiometricUnlock());
            card.addView(bioBtn, new LinearLayout.LayoutParams(-1, -2));
            mainHandler.postDelayed(this::triggerBiometricUnlock, 250);
        }
        
        outer.addView(card, new LinearLayout.LayoutParams(-1, -2));
        rootContainer.addView(outer, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * PBKDF2 with HMAC-SHA256, 100000 iterations and a 256-bit output, used directly as the
     * AES-256 vault key. The same PIN and salt always give the same key, which is how unlocking
     * reproduces the key that encrypted the vault; a new salt, as on a PIN change, gives a
     * different key.
     */
    private SecretKey derivePinKey(String pin, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 100_000, 256);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        return new SecretKeySpec(skf.generateSecret(spec).getEncoded(), "AES");
    }

    /**
     * Re-encrypts the whole state JSON with AES-GCM under a fresh random 12-byte IV and a 128-bit
     * tag, then stores IV and ciphertext as Base64. A new IV on every save matters because GCM
     * must not reuse an IV under the same key. It is a no-op while locked, swallows errors, and
     * apply() writes to disk in the background.
     */
    private void saveEncryptedState() {
        if (vaultKey == null) return;
        try {
            byte[] iv = new byte[12]; new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, vaultKey, new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(state.toString().getBytes(StandardCharsets.UTF_8));
            prefs.edit().putString("vault_iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                    .putString("vault_ct", Base64.encodeToString(ct, Base64.NO_WRAP)).apply();
        } catch (Exception ignored) {}
    }

    /**
     * With an existing vault, the PIN and the stored salt give a candidate key; a wrong PIN yields
     * a key whose GCM tag check fails inside decryptVaultAndBoot, and that exception reaches the
     * catch below as the wrong-PIN toast. Without a vault, a new identity is created and saved.
     * PINs shorter than 4 characters never reach key derivation.
     */
    private void unlockWithPin(String pin, String pseudo) {
        if (pin.length() < 4) { Toast.makeText(this, "Code PIN de 4 chiffres minimum", Toast.LENGTH_SHORT).show(); return; }
        try {
            if (prefs.contains("vault_ct")) {
                byte[] salt = Base64.decode(prefs.getString("vault_salt", ""), Base64.NO_WRAP);
                vaultKey = derivePinKey(pin, salt); decryptVaultAndBoot();
            } else {
                // New identity: a random 16-byte salt, a P-256 key pair and a 3-byte random uid.
                // bytesToHex turns the three bytes into six uppercase hex characters, for example
                // 9D C7 F8 becomes 9DC7F8, the six-character form that addContactById expects.
                byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
                vaultKey = derivePinKey(pin, salt);
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
                kpg.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair kp = kpg.generateKeyPair();

                byte[] rawPub = encodeRawECPublicKey((ECPublicKey) kp.getPublic());
                byte[] uidBytes = new byte[3]; new SecureRandom().nextBytes(uidBytes);
                String uid = bytesToHex(uidBytes);

                state = new JSONObject();
                state.put("uid", uid);
                // An empty display name becomes Membre.
                state.put("name", pseudo.isEmpty() ? "Membre" : pseudo);
                state.put("avatarB64", ""); 
                // The private key is kept as PKCS#8 bytes inside the encrypted state, and the
                // public key as the raw 65-byte point that sendAuthPacket sends to the relay.
                state.put("privPkcs8", Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.NO_WRAP));
                state.put("pubB64", Base64.encodeToString(rawPub, Base64.NO_WRAP));
                state.put("peers", new JSONObject());
                state.put("groups", new JSONObject());
                state.put("chats", new JSONObject());
                
                JSONObject settings = new JSONObject();
                settings.put("theme", "neon");
                settings.put("icon", "ghost");
                settings.put("autoLockSec", 60);
                settings.put("defaultReadReceipt", true);
                state.put("settings", settings);

                // The salt is written before the first save so the next unlock can derive the same
                // key; it is kept as plain Base64 outside the encrypted blob.
                prefs.edit().putString("vault_salt", Base64.encodeToString(salt, Base64.NO_WRAP)).apply();
                saveEncryptedState();
                bootNativeApp();
            }
        } catch (Exception e) { Toast.makeText(this, "❌ Code PIN incorrect", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Decrypts the stored vault with the current vaultKey. doFinal verifies the GCM tag, so a
     * wrong key or altered bytes throw here and nothing boots. A missing settings object is
     * created because the settings dialogs and theme handlers call methods on it without null
     * checks.
     */
    private void decryptVaultAndBoot() throws Exception {
        byte[] iv = Base64.decode(prefs.getString("vault_iv", ""), Base64.NO_WRAP);
        byte[] ct = Base64.decode(prefs.getString("vault_ct", ""), Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, vaultKey, new GCMParameterSpec(128, iv));
        byte[] pt = c.doFinal(ct);
        state = new JSONObject(new String(pt, StandardCharsets.UTF_8));
        if (state.optJSONObject("settings") == null) state.put("settings", new JSONObject());
        bootNativeApp();
    }

    /**
     * On success the AES key is rebuilt from the raw bytes saved in bio_key and boots through the
     * same decrypt path as the PIN. The negative button does nothing, leaving the PIN field on
     * screen, and any decrypt failure ends in a toast asking for the PIN instead.
     */
    private void triggerBiometricUnlock() {
        BiometricPrompt prompt = new BiometricPrompt.Builder(this).setTitle("Déverrouiller GhostChat")
                .setSubtitle("Authentification biométrique").setNegativeButton("Code PIN", getMainExecutor(), (dialog, which) -> {}).build();
        prompt.authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                try {
                    byte[] rawKey = Base64.decode(prefs.getString("bio_key", ""), Base64.NO_WRAP);
                    vaultKey = new SecretKeySpec(rawKey, "AES"); decryptVaultAndBoot();
                } catch (Exception e) { Toast.makeText(MainActivity.this, "Utilisez votre code PIN", Toast.LENGTH_SHORT).show(); }
            }
        });
    }

    /**
     * After a successful fingerprint check it saves the current vault key bytes as bio_key, which
     * the lock screen uses both to decide whether to show the biometric button and to rebuild the
     * key. It does nothing while locked, and a PIN change rewrites the value so it keeps matching
     * the vault.
     */
    private void enrollBiometrics() {
        if (vaultKey == null) return;
        BiometricPrompt prompt = new BiometricPrompt.Builder(this).setTitle("Activer la biométrie")
                .setSubtitle("Confirmez votre empreinte pour déverrouiller vos clés")
                .setNegativeButton("Annuler", getMainExecutor(), (dialog, which) -> {}).build();
        prompt.authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                prefs.edit().putString("bio_key", Base64.encodeToString(vaultKey.getEncoded(), Base64.NO_WRAP)).apply();
                Toast.makeText(MainActivity.this, "✅ Déverrouillage biométrique activé", Toast.LENGTH_SHORT).show();
                if (currentScreenMode == 2) showSettingsScreen();
            }
        });
    }

    /**
     * BigInteger.toByteArray is big-endian two's complement, so a 32-byte coordinate can come back
     * as 33 bytes with a leading zero sign byte, or shorter when its top bytes are zero. Longer
     * arrays keep their last 32 bytes, shorter ones are left-padded with zeros: a 31-byte array
     * lands at offsets 1 to 31 with out[0] left at 0.
     */
    private static byte[] to32Bytes(BigInteger b) {
        byte[] arr = b.toByteArray(); byte[] out = new byte[32];
        if (arr.length == 32) System.arraycopy(arr, 0, out, 0, 32);
        else if (arr.length > 32) System.arraycopy(arr, arr.length - 32, out, 0, 32);
        else System.arraycopy(arr, 0, out, 32 - arr.length, arr.length);
        return out;
    }

    /**
     * Encodes the public point in uncompressed SEC1 form: byte 0x04, then X and Y as fixed 32-byte
     * big-endian values, 65 bytes in all. The fixed width is what lets decodeRawECPublicKey split
     * the array at fixed offsets.
     */
    private static byte[] encodeRawECPublicKey(ECPublicKey pub) {
        ECPoint w = pub.getW(); byte[] x = to32Bytes(w.getAffineX()); byte[] y = to32Bytes(w.getAffineY());
        byte[] raw = new byte[65]; raw[0] = 0x04;
        System.arraycopy(x, 0, raw, 1, 32); System.arraycopy(y, 0, raw, 33, 32);
        return raw;
    }

    /**
     * Reverses encodeRawECPublicKey: X from bytes 1 to 32 and Y from bytes 33 to 64, both read as
     * unsigned, with the leading format byte not checked. The P-256 parameters come from
     * AlgorithmParameters because KeyFactory needs a full ECParameterSpec rather than a curve
     * name.
     */
    private static PublicKey decodeRawECPublicKey(byte[] raw) throws Exception {
        byte[] x = Arrays.copyOfRange(raw, 1, 33); byte[] y = Arrays.copyOfRange(raw, 33, 65);
        ECPoint point = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = params.getParameterSpec(ECParameterSpec.class);
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec));
    }

    /**
     * ECDH between the local private key and the peer's raw public key. Both sides reach the same
     * 32-byte secret, hence the same AES-256 key and the same fingerprint: the first 16 hex
     * characters of the secret's SHA-256 in four groups of four. Any failure, such as bad Base64,
     * an invalid point or a null private key while locked, is swallowed and leaves whatever key
     * was there before.
     */
    private void derivePeerKey(String peerUid, String peerPubB64) {
        try {
            byte[] raw = Base64.decode(peerPubB64, Base64.NO_WRAP);
            PublicKey peerPub = decodeRawECPublicKey(raw);
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(myPrivateKey); ka.doPhase(peerPub, true);
            byte[] secret = ka.generateSecret(); sharedKeys.put(peerUid, new SecretKeySpec(secret, "AES"));
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret); String hex = bytesToHex(hash);
            fingerprints.put(peerUid, hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16));
        } catch (Exception ignored) {}
    }

    /**
     * Two uppercase hex digits per byte, so n bytes give 2n characters.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b)); return sb.toString();
    }

    /**
     * Runs after a successful decrypt or a new vault. The private key must be parsed before peer
     * keys are derived, and peer keys exist before the screens are built because openChat shows
     * fingerprints. The theme stored in the encrypted settings overrides the one read from
     * ui_theme at start-up. The WebSocket opens last, so incoming packets always find keys and
     * views ready.
     */
    private void bootNativeApp() throws Exception {
        byte[] privBytes = Base64.decode(state.getString("privPkcs8"), Base64.NO_WRAP);
        myPrivateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privBytes));
        JSONObject settings = state.optJSONObject("settings");
        if (settings != null) applyThemeColors(settings.optString("theme", "neon"));
        JSONObject peers = state.optJSONObject("peers");
        if (peers != null) {
            Iterator<String> it = peers.keys();
            while (it.hasNext()) {
                String uid = it.next(); JSONObject p = peers.optJSONObject(uid);
                if (p != null && p.has("pubB64")) derivePeerKey(uid, p.optString("pubB64"));
            }
        }
        buildAllScreens();
        connectWebSocket();
    }

    /**
     * Throws away and recreates all three screens with the current palette, then shows whichever
     * screen currentScreenMode names. It runs after unlock, theme changes and profile changes,
     * since existing views keep the colours and texts they were made with. Fields such as
     * convListContainer and msgInput are reassigned, so any reference to an old view becomes
     * stale.
     */
    private void buildAllScreens() {
        rootContainer.removeAllViews();
        rootContainer.setBackgroundColor(colBg);
        
        // 1. LISTE DES CONVERSATIONS
        homeScreen = new FrameLayout(this);
        homeScreen.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        
        LinearLayout homeColumn = new LinearLayout(this); homeColumn.setOrientation(LinearLayout.VERTICAL);
        homeColumn.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        
        LinearLayout topBar = new LinearLayout(this); topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setBackgroundColor(colPanel); topBar.setPadding(dp(16), dp(12), dp(16), dp(12));
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        
        String myName = state.optString("name", "Moi");
        String myAvB64 = state.optString("avatarB64", "");
        View myTopAvatar = makeAvatarWidget(myName, myAvB64, colCard, colAccent, 38);
        // Tapping your own avatar in the top bar opens the profile and settings screen.
        myTopAvatar.setOnClickListener(v -> showSettingsScreen());
        topBar.addView(myTopAvatar);
        
        LinearLayout centerBrand = new LinearLayout(this); centerBrand.setOrientation(LinearLayout.VERTICAL);
        centerBrand.setGravity(Gravity.CENTER);
        TextView brandTitle = new TextView(this); brandTitle.setText("GhostChat Pro"); brandTitle.setTextColor(colText);
        brandTitle.setTypeface(Typeface.DEFAULT_BOLD); brandTitle.setTextSize(17);
        TextView brandSub = new TextView(this); brandSub.setText("● Relais RAM E2EE actif"); brandSub.setTextColor(colAccent); brandSub.setTextSize(11);
        centerBrand.addView(brandTitle); centerBrand.addView(brandSub);
        topBar.addView(centerBrand, new LinearLayout.LayoutParams(0, -2, 1));
        
        Button lockTopBtn = makeHeaderIconBtn("🔒");
        lockTopBtn.setOnClickListener(v -> lockVault());
        topBar.addView(lockTopBtn);
        homeColumn.addView(topBar);
        
        View divider = new View(this); divider.setBackgroundColor(colBorder);
        homeColumn.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        
        ScrollView convScroll = new ScrollView(this);
        convListContainer = new LinearLayout(this); convListContainer.setOrientation(LinearLayout.VERTICAL);
        // The 90 dp bottom padding keeps the last row reachable above the floating button, which
        // needs 58 dp plus a 22 dp margin, 80 dp in all.
        convListContainer.setPadding(0, dp(4), 0, dp(90));
        convScroll.addView(convListContainer);
        // Height 0 with weight 1 lets the list take all the space left under the top bar.
        homeColumn.addView(convScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        homeScreen.addView(homeColumn);
        
        Button fabPlus = new Button(this);
        fabPlus.setText("+"); fabPlus.setTextColor(colOnAccent); fabPlus.setTextSize(26); fabPlus.setTypeface(Typeface.DEFAULT_BOLD);
        fabPlus.setGravity(Gravity.CENTER); fabPlus.setPadding(0, 0, 0, dp(2));
        fabPlus.setBackground(roundedBox(colAccent, 0, 30));
        fabPlus.setElevation(dp(8));
        FrameLayout.LayoutParams fabLp = new FrameLayout.LayoutParams(dp(58), dp(58), Gravity.BOTTOM | Gravity.END);
        fabLp.rightMargin = dp(20); fabLp.bottomMargin = dp(22); fabPlus.setLayoutParams(fabLp);
        fabPlus.setOnClickListener(v -> showNewActionModal());
        homeScreen.addView(fabPlus);

        // 2. VUE DE CHAT EN PLEIN ÉCRAN
        chatScreen = new LinearLayout(this); chatScreen.setOrientation(LinearLayout.VERTICAL);
        chatScreen.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Chat and settings start hidden; switching screens only changes visibility, never re-adds
        // views.
        chatScreen.setVisibility(View.GONE);

        LinearLayout chatHeader = new LinearLayout(this); chatHeader.setOrientation(LinearLayout.HORIZONTAL);
        chatHeader.setBackgroundColor(colPanel); chatHeader.setPadding(dp(10), dp(10), dp(12), dp(10));
        chatHeader.setGravity(Gravity.CENTER_VERTICAL);
        
        Button backBtn = makeHeaderIconBtn("←");
        backBtn.setOnClickListener(v -> onBackPressed());
        chatHeader.addView(backBtn);
        
        // Only the holder is built here; openChat replaces the avatar inside it for each chat.
        chatAvatarHolder = new FrameLayout(this);
        LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams(dp(38), dp(38)); avLp.leftMargin = dp(8);
        chatAvatarHolder.setLayoutParams(avLp);
        chatHeader.addView(chatAvatarHolder);
        
        LinearLayout titlesBox = new LinearLayout(this); titlesBox.setOrientation(LinearLayout.VERTICAL);
        titlesBox.setPadding(dp(10), 0, dp(8), 0);
        chatTitleTv = new TextView(this); chatTitleTv.setTextColor(colText); chatTitleTv.setTypeface(Typeface.DEFAULT_BOLD);
        chatTitleTv.setTextSize(16); chatTitleTv.setSingleLine(true);
        chatSubTv = new TextView(this); chatSubTv.setTextColor(colAccent); chatSubTv.setTextSize(11); chatSubTv.setSingleLine(true);
        titlesBox.addView(chatTitleTv); titlesBox.addView(chatSubTv);
        
        // Un clic sur le nom ou l'avatar en haut ouvre aussi le menu des options détaillées
        View.OnClickListener headerInfoClick = v -> {
            if (activeChatId != null) {
                showInteractiveMenuForChat(activeChatId, false);
            }
        };
        titlesBox.setOnClickListener(headerInfoClick);
        chatAvatarHolder.setOnClickListener(headerInfoClick);
        
        chatHeader.addView(titlesBox, new LinearLayout.LayoutParams(0, -2, 1));
        
        callHeaderBtn = makeHeaderIconBtn("📞");
        // Calls are for direct chats only: openChat hides this button in groups, and
        // startNativeEncryptedCall rejects grp_ ids as well.
        callHeaderBtn.setOnClickListener(v -> {
            if (activeChatId != null) startNativeEncryptedCall(activeChatId);
        });
        chatHeader.addView(callHeaderBtn);
        
        optsHeaderBtn = makeHeaderIconBtn("⋮");
        optsHeaderBtn.setOnClickListener(headerInfoClick);
        chatHeader.addView(optsHeaderBtn);
        chatScreen.addView(chatHeader);
        
        View chatDiv = new View(this); chatDiv.setBackgroundColor(colBorder);
        chatScreen.addView(chatDiv, new LinearLayout.LayoutParams(-1, dp(1)));
        
        messagesScroll = new ScrollView(this);
        messagesContainer = new LinearLayout(this); messagesContainer.setOrientation(LinearLayout.VERTICAL);
        messagesContainer.setPadding(dp(14), dp(14), dp(14), dp(14));
        messagesScroll.addView(messagesContainer);
        chatScreen.addView(messagesScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        
        LinearLayout footer = new LinearLayout(this); footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setBackgroundColor(colPanel); footer.setPadding(dp(12), dp(10), dp(12), dp(10));
        footer.setGravity(Gravity.CENTER_VERTICAL);
        
        msgInput = new EditText(this); msgInput.setHint("Écrire un message chiffré...");
        msgInput.setHintTextColor(colMuted); msgInput.setTextColor(colText); msgInput.setTextSize(15);
        msgInput.setMaxLines(4); msgInput.setBackground(roundedBox(colCard, colBorder, 24));
        msgInput.setPadding(dp(18), dp(11), dp(18), dp(11));
        footer.addView(msgInput, new LinearLayout.LayoutParams(0, -2, 1));
        
        Button sendBtn = new Button(this); sendBtn.setText("↑"); sendBtn.setTextColor(colOnAccent);
        sendBtn.setTextSize(19); sendBtn.setTypeface(Typeface.DEFAULT_BOLD);
        sendBtn.setBackground(roundedBox(colAccent, 0, 24));
        sendBtn.setOnClickListener(v -> sendActiveMessage());
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(dp(44), dp(44)); sLp.leftMargin = dp(8);
        footer.addView(sendBtn, sLp);
        chatScreen.addView(footer);

        // 3. PANNEAU DE RÉGLAGES INTÉGRAL
        settingsScreen = new LinearLayout(this); settingsScreen.setOrientation(LinearLayout.VERTICAL);
        settingsScreen.setBackgroundColor(colBg);
        settingsScreen.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        settingsScreen.setVisibility(View.GONE);

        rootContainer.addView(homeScreen);
        rootContainer.addView(chatScreen);
        rootContainer.addView(settingsScreen);

        // Restores the screen the user was on before the rebuild: the same chat, the settings
        // panel, or the home list. Only mode 1 with a known chat id reopens a chat.
        if (currentScreenMode == 1 && activeChatId != null) {
            openChat(activeChatId);
        } else if (currentScreenMode == 2) {
            showSettingsScreen();
        } else {
            showHomeScreen();
        }
    }

    /**
     * Every visit re-renders the list from state, so previews, unread counts and online dots
     * follow the latest changes.
     */
    private void showHomeScreen() {
        currentScreenMode = 0;
        homeScreen.setVisibility(View.VISIBLE);
        chatScreen.setVisibility(View.GONE);
        settingsScreen.setVisibility(View.GONE);
        renderConversationList();
    }

    /**
     * The card reaches showThemedDialog at the end; the row lambdas only run on later taps, by
     * which time the card's tag holds the dialog they dismiss.
     */
    private void showNewActionModal() {
        LinearLayout card = makeDialogCard("⚡ Nouvelle conversation");
        card.addView(makeMenuCategoryItem("💬", "Nouveau Message", "Démarrer une conversation chiffrée via l'ID d'un contact", () -> {
            ((AlertDialog) card.getTag()).dismiss();
            showNewDirectMessageDialog();
        }));
        card.addView(makeMenuCategoryItem("👥", "Créer un Groupe Fermé", "Groupe chiffré de bout en bout (AES-256-GCM)", () -> {
            ((AlertDialog) card.getTag()).dismiss();
            showCreateGroupDialog();
        }));
        String myUid = state.optString("uid", "---");
        card.addView(makeMenuCategoryItem("📋", "Copier mon ID (" + myUid + ")", "Partagez cet identifiant avec votre contact", () -> {
            ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cb.setPrimaryClip(ClipData.newPlainText("ID", myUid));
            Toast.makeText(this, "✅ ID " + myUid + " copié", Toast.LENGTH_SHORT).show();
            ((AlertDialog) card.getTag()).dismiss();
        }));
        Button closeBtn = makeDialogButton("Fermer", colCard, colText);
        closeBtn.setOnClickListener(v -> ((AlertDialog) card.getTag()).dismiss());
        card.addView(closeBtn);
        showThemedDialog(card);
    }

    /**
     * Input is trimmed and uppercased so it matches the uppercase hex uids; length and self checks
     * happen in addContactById, which ignores a wrong length without a message.
     */
    private void showNewDirectMessageDialog() {
        LinearLayout card = makeDialogCard("💬 Nouveau Message");
        TextView desc = new TextView(this); desc.setText("Entrez l'identifiant GhostChat à 6 caractères de votre contact :");
        desc.setTextColor(colMuted); desc.setTextSize(12); desc.setPadding(0, 0, 0, dp(12));
        card.addView(desc);
        EditText idIn = new EditText(this); idIn.setHint("Ex: 9DC7F8"); idIn.setHintTextColor(colMuted);
        idIn.setTextColor(colAccent); idIn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        idIn.setGravity(Gravity.CENTER); idIn.setSingleLine(true);
        idIn.setBackground(roundedBox(colBg, colBorder, 12)); idIn.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.addView(idIn);
        Button startBtn = makeDialogButton("Démarrer la discussion", colAccent, colOnAccent);
        startBtn.setOnClickListener(v -> {
            String targetId = idIn.getText().toString().trim().toUpperCase();
            ((AlertDialog) card.getTag()).dismiss();
            addContactById(targetId);
        });
        card.addView(startBtn);
        showThemedDialog(card);
    }

    /**
     * Clears and rebuilds the settings content on every call, so name, avatar and uid always
     * reflect current state; this is also how changes made in its dialogs become visible.
     */
    private void showSettingsScreen() {
        currentScreenMode = 2;
        homeScreen.setVisibility(View.GONE);
        chatScreen.setVisibility(View.GONE);
        settingsScreen.setVisibility(View.VISIBLE);
        settingsScreen.removeAllViews();
        
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL);
        header.setBackgroundColor(colPanel); header.setPadding(dp(12), dp(12), dp(16), dp(12));
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button backBtn = makeHeaderIconBtn("←");
        backBtn.setOnClickListener(v -> showHomeScreen());
        header.addView(backBtn);
        TextView titleTv = new TextView(this); titleTv.setText("Profil & Paramètres");
        titleTv.setTextColor(colText); titleTv.setTypeface(Typeface.DEFAULT_BOLD); titleTv.setTextSize(18);
        titleTv.setPadding(dp(14), 0, 0, 0);
        header.addView(titleTv, new LinearLayout.LayoutParams(0, -2, 1));
        settingsScreen.addView(header);
        View div = new View(this); div.setBackgroundColor(colBorder);
        settingsScreen.addView(div, new LinearLayout.LayoutParams(-1, dp(1)));
        
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(22), dp(18), dp(36)); content.setGravity(Gravity.CENTER_HORIZONTAL);
        
        // Grand avatar cliquable
        FrameLayout avatarWrap = new FrameLayout(this);
        // Both the avatar and the camera badge over its bottom-right corner open the profile
        // modal, since the click listener sits on the wrapping frame.
        View bigAv = makeAvatarWidget(state.optString("name", "Moi"), state.optString("avatarB64", ""), colCard, colAccent, 92);
        avatarWrap.addView(bigAv);
        TextView camBadge = new TextView(this); camBadge.setText("📸"); camBadge.setTextSize(13);
        camBadge.setGravity(Gravity.CENTER); camBadge.setBackground(roundedBox(colAccent, colBg, 16));
        FrameLayout.LayoutParams cbLp = new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.BOTTOM | Gravity.END);
        avatarWrap.addView(camBadge, cbLp);
        avatarWrap.setOnClickListener(v -> showProfileEditModal());
        content.addView(avatarWrap, new LinearLayout.LayoutParams(dp(92), dp(92)));
        
        TextView nameTv = new TextView(this); nameTv.setText(state.optString("name", "Moi") + "  ✏️");
        nameTv.setTextColor(colText); nameTv.setTypeface(Typeface.DEFAULT_BOLD); nameTv.setTextSize(21);
        nameTv.setPadding(0, dp(12), 0, dp(14)); nameTv.setOnClickListener(v -> showProfileEditModal());
        content.addView(nameTv);
        
        // Carte de l'identifiant
        String myUid = state.optString("uid", "---");
        LinearLayout idBox = new LinearLayout(this); idBox.setOrientation(LinearLayout.VERTICAL);
        idBox.setGravity(Gravity.CENTER); idBox.setBackground(roundedBox(colPanel, colBorder, 16));
        idBox.setPadding(dp(18), dp(14), dp(18), dp(14));
        LinearLayout.LayoutParams idLp = new LinearLayout.LayoutParams(-1, -2); idLp.bottomMargin = dp(18);
        idBox.setLayoutParams(idLp);
        
        TextView idLabel = new TextView(this); idLabel.setText("VOTRE IDENTIFIANT GHOSTCHAT");
        idLabel.setTextColor(colMuted); idLabel.setTextSize(10); idLabel.setTypeface(Typeface.DEFAULT_BOLD);
        idBox.addView(idLabel);
        TextView idValue = new TextView(this); idValue.setText(myUid);
        idValue.setTextColor(colAccent); idValue.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); idValue.setTextSize(22);
        idValue.setPadding(0, dp(6), 0, dp(10)); idBox.addView(idValue);
        
        LinearLayout idActions = new LinearLayout(this); idActions.setOrientation(LinearLayout.HORIZONTAL);
        Button copyIdBtn = new Button(this); copyIdBtn.setText("📋 Copier l'ID");
        copyIdBtn.setTextColor(colOnAccent); copyIdBtn.setAllCaps(false); copyIdBtn.setTypeface(Typeface.DEFAULT_BOLD);
        copyIdBtn.setTextSize(13); copyIdBtn.setBackground(roundedBox(colAccent, 0, 20));
        copyIdBtn.setOnClickListener(v -> {
            ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cb.setPrimaryClip(ClipData.newPlainText("ID", myUid));
            Toast.makeText(this, "✅ ID copié", Toast.LENGTH_SHORT).show();
        });
        LinearLayout.LayoutParams cBtnLp = new LinearLayout.LayoutParams(0, dp(38), 1); cBtnLp.rightMargin = dp(8);
        idActions.addView(copyIdBtn, cBtnLp);
        
        Button photoBtn = new Button(this); photoBtn.setText("📸 Changer Photo");
        photoBtn.setTextColor(colText); photoBtn.setAllCaps(false); photoBtn.setTextSize(13);
        photoBtn.setBackground(roundedBox(colCard, colBorder, 20));
        photoBtn.setOnClickListener(v -> {
            // The chooser result comes back through onActivityResult under REQ_PICK_AVATAR.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT); intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Photo de profil"), REQ_PICK_AVATAR);
        });
        idActions.addView(photoBtn, new LinearLayout.LayoutParams(0, dp(38), 1));
        idBox.addView(idActions, new LinearLayout.LayoutParams(-1, -2));
        content.addView(idBox);
        
        // Each category row opens its own dialog, and the choices made there are saved to the
        // vault as soon as they are made.
        content.addView(makeMenuCategoryItem("🎨", "Général & Apparence", "Thèmes de couleurs, icône de camouflage Android et mises à jour", this::showGeneralSettingsDialog));
        content.addView(makeMenuCategoryItem("🕵️", "Confidentialité", "Confirmations de lecture « Vu ✓✓ » et contacts bloqués", this::showPrivacySettingsDialog));
        content.addView(makeMenuCategoryItem("🔒", "Verrouillage & Sécurité", "Biométrie, délai d'auto-verrouillage et code PIN maître", this::showSecuritySettingsDialog));
        content.addView(makeMenuCategoryItem("💬", "Conversations & Données", "Nettoyage des messages locaux et réinitialisation d'urgence", this::showConversationsDataDialog));
        
        TextView footVer = new TextView(this); footVer.setText("GhostChat Pro v" + APP_VERSION + "\nECDH P-256 • AES-256-GCM • Zéro trace serveur");
        footVer.setTextColor(colMuted); footVer.setTextSize(11); footVer.setGravity(Gravity.CENTER);
        footVer.setPadding(0, dp(18), 0, 0); content.addView(footVer);
        
        scroll.addView(content);
        settingsScreen.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * Picking a photo hands off to the chooser; removing it clears avatarB64, saves, tells the
     * relay and rebuilds. Saving the name ignores an empty entry but still closes the dialog.
     */
    private void showProfileEditModal() {
        LinearLayout card = makeDialogCard("👤 Modifier mon profil");
        Button pickBtn = makeDialogButton("📸 Choisir une nouvelle photo", colAccent, colOnAccent);
        pickBtn.setOnClickListener(v -> {
            ((AlertDialog) card.getTag()).dismiss();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT); intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Photo de profil"), REQ_PICK_AVATAR);
        });
        card.addView(pickBtn);
        
        if (!state.optString("avatarB64", "").isEmpty()) {
            Button delPhotoBtn = makeDialogButton("🗑️ Supprimer ma photo actuelle", colCard, colDanger);
            delPhotoBtn.setOnClickListener(v -> {
                try {
                    state.put("avatarB64", ""); saveEncryptedState(); sendAuthPacket();
                    ((AlertDialog) card.getTag()).dismiss(); buildAllScreens();
                } catch (Exception ignored) {}
            });
            card.addView(delPhotoBtn);
        }
        
        TextView lbl = new TextView(this); lbl.setText("Nom d'affichage :");
        lbl.setTextColor(colMuted); lbl.setTextSize(12); lbl.setPadding(0, dp(14), 0, dp(6));
        card.addView(lbl);
        EditText nameIn = new EditText(this); nameIn.setText(state.optString("name", ""));
        nameIn.setTextColor(colText); nameIn.setSingleLine(true);
        nameIn.setBackground(roundedBox(colBg, colBorder, 12)); nameIn.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.addView(nameIn);
        Button saveBtn = makeDialogButton("Enregistrer", colCard, colText);
        saveBtn.setOnClickListener(v -> {
            String nn = nameIn.getText().toString().trim();
            if (!nn.isEmpty()) {
                try { state.put("name", nn); saveEncryptedState(); sendAuthPacket(); buildAllScreens(); } catch (Exception ignored) {}
            }
            ((AlertDialog) card.getTag()).dismiss();
        });
        card.addView(saveBtn);
        showThemedDialog(card);
    }

    /**
     * A 38 dp square with a 19 dp corner radius, half its side, so the button draws as a circle.
     */
    private Button makeHeaderIconBtn(String icon) {
        Button b = new Button(this); b.setText(icon); b.setTextColor(colText); b.setTextSize(15); b.setAllCaps(false);
        b.setPadding(0, 0, 0, 0); b.setBackground(roundedBox(colCard, colBorder, 19));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(38), dp(38));
        lp.leftMargin = dp(6); b.setLayoutParams(lp); return b;
    }

    /**
     * Redraws the home list from state: groups first, then direct contacts, each row built by
     * addConvRow. A group without a members array is shown as one member. It returns early if
     * screens were never built and shows a hint box when no rows were added.
     */
    private void renderConversationList() {
        if (convListContainer == null) return;
        convListContainer.removeAllViews();
        JSONObject groups = state.optJSONObject("groups");
        if (groups != null) {
            Iterator<String> it = groups.keys();
            while (it.hasNext()) {
                String gid = it.next(); JSONObject g = groups.optJSONObject(gid);
                if (g == null) continue;
                int count = g.optJSONArray("members") != null ? g.optJSONArray("members").length() : 1;
                addConvRow(gid, g.optString("name", "Groupe"), "", count + " membres • Groupe fermé", true, false, false);
            }
        }
        JSONObject peers = state.optJSONObject("peers");
        if (peers != null) {
            Iterator<String> it = peers.keys();
            while (it.hasNext()) {
                String uid = it.next(); JSONObject p = peers.optJSONObject(uid);
                if (p == null) continue;
                boolean online = p.optBoolean("online", false), blocked = p.optBoolean("blocked", false);
                String avB64 = p.optString("avatarB64", "");
                String fallbackSub = (online ? "En ligne" : "Relais RAM actif") + " • ID: " + uid;
                addConvRow(uid, p.optString("name", uid), avB64, fallbackSub, false, online, blocked);
            }
        }
        if (convListContainer.getChildCount() == 0) {
            LinearLayout emptyBox = new LinearLayout(this);
            emptyBox.setOrientation(LinearLayout.VERTICAL);
            emptyBox.setGravity(Gravity.CENTER);
            emptyBox.setPadding(dp(32), dp(80), dp(32), dp(32));
            
            TextView iconTv = new TextView(this);
            iconTv.setText("🛡️");
            iconTv.setTextSize(38);
            iconTv.setGravity(Gravity.CENTER);
            emptyBox.addView(iconTv);
            
            TextView emptyTitle = new TextView(this);
            emptyTitle.setText("Aucune conversation");
            emptyTitle.setTextColor(colText);
            emptyTitle.setTypeface(Typeface.DEFAULT_BOLD);
            emptyTitle.setTextSize(17);
            emptyTitle.setPadding(0, dp(12), 0, dp(6));
            emptyBox.addView(emptyTitle);
            
            TextView emptySub = new TextView(this);
            emptySub.setText("Appuyez sur le bouton  +  en bas à droite pour démarrer un nouveau message ou créer un groupe fermé.");
            emptySub.setTextColor(colMuted);
            emptySub.setTextSize(13);
            emptySub.setGravity(Gravity.CENTER);
            emptyBox.addView(emptySub);
            
            convListContainer.addView(emptyBox);
        }
    }

    /**
     * Preview and time come from the last stored message, with the own-message prefix when it was
     * sent from this device; a chat without messages shows defaultSub. Unread counts only incoming
     * messages still flagged unread: with three incoming messages of which two are unread, the
     * badge reads 2 and the preview turns bold.
     */
    private void addConvRow(String chatId, String name, String avatarB64, String defaultSub, boolean isGroup, boolean online, boolean blocked) {
        String preview = defaultSub, lastTime = ""; int unreadCount = 0;
        JSONArray msgs = state.optJSONObject("chats") != null ? state.optJSONObject("chats").optJSONArray(chatId) : null;
        if (msgs != null && msgs.length() > 0) {
            JSONObject last = msgs.optJSONObject(msgs.length() - 1);
            if (last != null) { 
                preview = (last.optBoolean("me") ? "Vous : " : "") + last.optString("text", "");
                lastTime = last.optString("ts", ""); 
            }
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.optJSONObject(i);
                if (m != null && !m.optBoolean("me") && m.optBoolean("unread", false)) unreadCount++;
            }
        }
        
        LinearLayout rowWrap = new LinearLayout(this); rowWrap.setOrientation(LinearLayout.VERTICAL);
        rowWrap.setBackgroundColor(colBg);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(16), dp(12), dp(12), dp(12));
        
        FrameLayout avatarFrame = new FrameLayout(this);
        View av = makeAvatarWidget(name, avatarB64, colCard, colAccent, 52);
        avatarFrame.addView(av);
        if (!isGroup) {
            // The online dot uses a fixed colour rather than colAccent, so it looks the same in
            // every theme; offline contacts get the muted colour and groups get no dot.
            View dot = new View(this); dot.setBackground(roundedBox(online ? Color.parseColor("#00F782") : colMuted, colBg, 7));
            FrameLayout.LayoutParams dLp = new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.BOTTOM | Gravity.END);
            avatarFrame.addView(dot, dLp);
        }
        avatarFrame.setOnClickListener(v -> showInteractiveMenuForChat(chatId, true));
        row.addView(avatarFrame);
        
        LinearLayout center = new LinearLayout(this); center.setOrientation(LinearLayout.VERTICAL);
        center.setPadding(dp(14), 0, dp(8), 0);
        TextView titleTv = new TextView(this); titleTv.setText((isGroup ? "👥 " : "") + name + (blocked ? " 🚫" : ""));
        titleTv.setTextColor(colText); titleTv.setTypeface(Typeface.DEFAULT_BOLD); titleTv.setTextSize(16);
        titleTv.setSingleLine(true); titleTv.setEllipsize(TextUtils.TruncateAt.END);
        TextView subTv = new TextView(this); subTv.setText(preview);
        subTv.setTextColor(unreadCount > 0 ? colText : colMuted);
        if (unreadCount > 0) subTv.setTypeface(Typeface.DEFAULT_BOLD);
        subTv.setTextSize(13); subTv.setSingleLine(true); subTv.setEllipsize(TextUtils.TruncateAt.END);
        subTv.setPadding(0, dp(3), 0, 0);
        center.addView(titleTv); center.addView(subTv); row.addView(center, new LinearLayout.LayoutParams(0, -2, 1));
        
        LinearLayout right = new LinearLayout(this); right.setOrientation(LinearLayout.HORIZONTAL);
        right.setGravity(Gravity.CENTER_VERTICAL);
        
        LinearLayout metaCol = new LinearLayout(this); metaCol.setOrientation(LinearLayout.VERTICAL);
        metaCol.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); metaCol.setPadding(0, 0, dp(8), 0);
        if (!lastTime.isEmpty()) {
            TextView timeTv = new TextView(this); timeTv.setText(lastTime);
            timeTv.setTextColor(unreadCount > 0 ? colAccent : colMuted); timeTv.setTextSize(11);
            metaCol.addView(timeTv);
        }
        if (unreadCount > 0) {
            TextView badge = new TextView(this); badge.setText(String.valueOf(unreadCount));
            badge.setTextColor(colOnAccent); badge.setTextSize(11); badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setGravity(Gravity.CENTER); badge.setBackground(roundedBox(colAccent, 0, 10));
            badge.setPadding(dp(7), dp(2), dp(7), dp(2));
            LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(-2, -2); bLp.topMargin = dp(4);
            metaCol.addView(badge, bLp);
        }
        right.addView(metaCol);
        
        // Bouton d'options directement à droite de la ligne
        Button quickMenuBtn = new Button(this);
        quickMenuBtn.setText("⋮");
        quickMenuBtn.setTextColor(colText);
        quickMenuBtn.setTextSize(18);
        quickMenuBtn.setTypeface(Typeface.DEFAULT_BOLD);
        quickMenuBtn.setPadding(0, 0, 0, 0);
        quickMenuBtn.setBackground(roundedBox(colCard, colBorder, 18));
        quickMenuBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(36), dp(36)));
        quickMenuBtn.setOnClickListener(v -> showInteractiveMenuForChat(chatId, true));
        right.addView(quickMenuBtn);
        
        row.addView(right);
        rowWrap.addView(row);
        View sep = new View(this); sep.setBackgroundColor(colPanel);
        // The separator starts 82 dp in, the 16 dp row padding plus the 52 dp avatar plus the 14
        // dp text padding, so it lines up with the text column.
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(-1, dp(1)); sLp.leftMargin = dp(82); rowWrap.addView(sep, sLp);
        // A tap opens the chat; a long press, the avatar and the side button all open the same
        // options menu.
        rowWrap.setOnClickListener(v -> openChat(chatId));
        rowWrap.setOnLongClickListener(v -> { showInteractiveMenuForChat(chatId, true); return true; });
        convListContainer.addView(rowWrap);
    }

    /**
     * Routes on the grp_ prefix; fromHomeList adds the open button, and for contacts the call
     * button, which would be pointless inside the chat itself.
     */
    private void showInteractiveMenuForChat(String chatId, boolean fromHomeList) {
        if (chatId == null) return;
        if (chatId.startsWith("grp_")) showGroupOptionsDialog(chatId, fromHomeList);
        else showContactOptionsDialog(chatId, fromHomeList);
    }

    /**
     * Switches to the chat screen, fills the header for a group or a contact, then marks the
     * history as read before drawing it.
     */
    private void openChat(String chatId) {
        activeChatId = chatId; currentScreenMode = 1;
        homeScreen.setVisibility(View.GONE);
        settingsScreen.setVisibility(View.GONE);
        chatScreen.setVisibility(View.VISIBLE);
        
        chatAvatarHolder.removeAllViews();
        boolean isGroup = chatId.startsWith("grp_");
        
        if (isGroup) {
            JSONObject g = state.optJSONObject("groups").optJSONObject(chatId);
            String gName = g != null ? g.optString("name", chatId) : chatId;
            int count = g != null && g.optJSONArray("members") != null ? g.optJSONArray("members").length() : 1;
            chatTitleTv.setText("👥 " + gName);
            chatSubTv.setText(count + " membres • Toucher pour gérer le groupe");
            chatAvatarHolder.addView(makeAvatarWidget(gName, "", colCard, colAccent, 38));
            callHeaderBtn.setVisibility(View.GONE);
            optsHeaderBtn.setText("⋮");
            optsHeaderBtn.setVisibility(View.VISIBLE);
        } else {
            JSONObject p = state.optJSONObject("peers").optJSONObject(chatId);
            String pName = p != null ? p.optString("name", chatId) : chatId;
            String pAv = p != null ? p.optString("avatarB64", "") : "";
            boolean online = p != null && p.optBoolean("online", false);
            chatTitleTv.setText(pName);
            // The subtitle shows the fingerprint from derivePeerKey, or dashes while no key has
            // been derived.
            chatSubTv.setText((online ? "● En ligne" : "● Relais RAM") + " • Clé: " + fingerprints.getOrDefault(chatId, "---"));
            chatAvatarHolder.addView(makeAvatarWidget(pName, pAv, colCard, colAccent, 38));
            callHeaderBtn.setVisibility(View.VISIBLE);
            optsHeaderBtn.setText("⋮");
            optsHeaderBtn.setVisibility(View.VISIBLE);
        }

        // Validation E2EE de lecture directe spécifique au pair avec respect du défaut global
        JSONArray msgs = state.optJSONObject("chats") != null ? state.optJSONObject("chats").optJSONArray(chatId) : null;
        // Every stored message loses its unread flag. In direct chats each incoming message not
        // yet acked gets one read ack, since acked is set before sending. The contact's
        // sendReadReceipt wins over the global default, which applies only when the contact has no
        // stored value or no record. With receipts off, messages stay unacked, so enabling
        // receipts later sends those acks on the next opening. Groups never send read acks.
        if (msgs != null) {
            JSONObject p = state.optJSONObject("peers").optJSONObject(chatId);
            boolean globalDefaultRead = state.optJSONObject("settings") == null || state.optJSONObject("settings").optBoolean("defaultReadReceipt", true);
            boolean allowRead = true;
            if (!isGroup) {
                allowRead = p == null ? globalDefaultRead : p.optBoolean("sendReadReceipt", globalDefaultRead);
            }
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.optJSONObject(i);
                if (m != null) {
                    try { m.put("unread", false); } catch (Exception ignored) {}
                    if (!isGroup && !m.optBoolean("me") && !m.optBoolean("acked")) {
                        if (allowRead) {
                            try { m.put("acked", true); } catch (Exception ignored) {}
                            sendAck(chatId, m.optString("id"), "read");
                        }
                    }
                }
            }
            saveEncryptedState();
        }
        renderMessages();
    }

    /**
     * Rebuilds the whole message list for activeChatId: banner, then system lines and bubbles in
     * stored order, then a scroll to the bottom. It does nothing before the screens exist or when
     * no chat is open.
     */
    private void renderMessages() {
        if (messagesContainer == null || activeChatId == null) return;
        messagesContainer.removeAllViews();
        
        TextView secBanner = new TextView(this);
        secBanner.setText("🔒 Chiffrement E2EE AES-256-GCM.\nAppui long sur un message pour le modifier ou le supprimer.");
        secBanner.setTextColor(colMuted); secBanner.setTextSize(11); secBanner.setGravity(Gravity.CENTER);
        secBanner.setBackground(roundedBox(colPanel, colBorder, 16)); secBanner.setPadding(dp(14), dp(8), dp(14), dp(8));
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(-1, -2); bLp.bottomMargin = dp(14);
        messagesContainer.addView(secBanner, bLp);
        
        JSONArray msgs = state.optJSONObject("chats") != null ? state.optJSONObject("chats").optJSONArray(activeChatId) : null;
        if (msgs != null) {
            // Bubble text is capped at 78% of screen width: on a screen 1080 pixels wide that is
            // 842 pixels.
            int maxBubbleWidth = (int)(getResources().getDisplayMetrics().widthPixels * 0.78f);
            for (int i = 0; i < msgs.length(); i++) {
                // The index is fixed when the list is drawn, and the delete actions remove by this
                // index, so it points at the right message only while the array is unchanged;
                // every change to the array is followed by renderMessages, which refreshes the
                // indexes.
                final int msgIndex = i;
                JSONObject m = msgs.optJSONObject(i);
                if (m == null) continue;
                // System entries, such as the notice written when a member leaves a group, have no
                // sender or status and are drawn as centred muted text.
                if (m.optBoolean("sys", false)) {
                    TextView sysTv = new TextView(this); sysTv.setText(m.optString("text"));
                    sysTv.setTextColor(colMuted); sysTv.setTextSize(11); sysTv.setGravity(Gravity.CENTER);
                    sysTv.setPadding(dp(10), dp(6), dp(10), dp(6)); messagesContainer.addView(sysTv); continue;
                }
                boolean isMe = m.optBoolean("me");
                LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
                wrap.setGravity(isMe ? Gravity.END : Gravity.START);
                LinearLayout.LayoutParams wLp = new LinearLayout.LayoutParams(-1, -2); wLp.bottomMargin = dp(8);
                wrap.setLayoutParams(wLp);
                
                LinearLayout bubble = new LinearLayout(this); bubble.setOrientation(LinearLayout.VERTICAL);
                bubble.setBackground(bubbleShape(isMe ? colAccent : colBubblePeer, isMe ? 0 : colBorder, isMe));
                bubble.setPadding(dp(14), dp(10), dp(14), dp(8));
                
                // In groups, incoming bubbles show the sender's stored name, or the sender uid
                // when no name was saved.
                if (activeChatId.startsWith("grp_") && !isMe) {
                    TextView senderTv = new TextView(this); senderTv.setText(m.optString("senderName", m.optString("from")));
                    senderTv.setTextColor(colAccent); senderTv.setTypeface(Typeface.DEFAULT_BOLD); senderTv.setTextSize(12);
                    senderTv.setPadding(0, 0, 0, dp(2)); bubble.addView(senderTv);
                }
                
                TextView body = new TextView(this); body.setText(m.optString("text"));
                body.setTextColor(isMe ? colOnAccent : colText); body.setTextSize(15);
                body.setMaxWidth(maxBubbleWidth); bubble.addView(body);
                
                TextView meta = new TextView(this);
                String editedTag = m.optBoolean("edited", false) ? " • modifié" : "";
                // Own messages show their delivery status, which starts as a single tick and is
                // replaced when an ack packet arrives.
                String statusTxt = isMe ? "  " + m.optString("status", "✓") : "";
                meta.setText(m.optString("ts") + editedTag + statusTxt);
                meta.setTextColor(isMe ? colOnAccent : colMuted); meta.setAlpha(0.75f); meta.setTextSize(10);
                meta.setGravity(Gravity.END); meta.setPadding(dp(8), dp(3), 0, 0); bubble.addView(meta);
                
                // Menu contextuel au clic long, lié à l'index du message
                bubble.setOnLongClickListener(v -> {
                    showMessageActionsModal(m, msgIndex);
                    return true;
                });
                
                wrap.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
                messagesContainer.addView(wrap);
            }
        }
        // Posted so the scroll runs after the new children have been laid out; scrolling at once
        // would stop short of the last message.
        messagesScroll.post(() -> messagesScroll.fullScroll(View.FOCUS_DOWN));
    }

    // ========== MODIFICATION ET SUPPRESSION DES MESSAGES ==========
    
    private void showMessageActionsModal(JSONObject msgObj, int msgIndex) {
        // Copying and deleting for yourself work on any message; editing and deleting for everyone
        // appear only for own messages, and receivers apply those changes only when the target's
        // stored sender matches the packet's sender.
        String text = msgObj.optString("text", "");
        String msgId = msgObj.optString("id", "");
        boolean isMe = msgObj.optBoolean("me", false);

        LinearLayout card = makeDialogCard("💬 Options du message");
        
        // 1. Copier
        Button copyBtn = makeDialogButton("📋 Copier le texte", colCard, colText);
        copyBtn.setOnClickListener(v -> {
            ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cb.setPrimaryClip(ClipData.newPlainText("Message", text));
            Toast.makeText(this, "Message copié", Toast.LENGTH_SHORT).show();
            ((AlertDialog) card.getTag()).dismiss();
        });
        card.addView(copyBtn);

        // 2. Modifier (Uniquement si c'est mon message)
        if (isMe) {
            Button editBtn = makeDialogButton("✏️ Modifier le message", colAccent, colOnAccent);
            editBtn.setOnClickListener(v -> {
                ((AlertDialog) card.getTag()).dismiss();
                showEditMessageModal(msgObj);
            });
            card.addView(editBtn);
        }

        // 3. Supprimer pour moi uniquement (Local)
        Button delMeBtn = makeDialogButton("🗑️ Supprimer pour moi uniquement", colCard, colText);
        delMeBtn.setOnClickListener(v -> {
            // Local removal only: no packet is sent, so the other side keeps its copy. The bounds
            // check keeps a stale index from throwing.
            JSONArray arr = state.optJSONObject("chats").optJSONArray(activeChatId);
            if (arr != null && msgIndex >= 0 && msgIndex < arr.length()) {
                arr.remove(msgIndex);
                saveEncryptedState();
                renderMessages();
                renderConversationList();
            }
            ((AlertDialog) card.getTag()).dismiss();
        });
        card.addView(delMeBtn);

        // 4. Supprimer pour tous (Si c'est mon message)
        if (isMe) {
            Button delAllBtn = makeDialogButton("💥 Supprimer pour tous", colDanger, Color.WHITE);
            delAllBtn.setOnClickListener(v -> {
                ((AlertDialog) card.getTag()).dismiss();
                deleteMessageForEveryone(msgId, msgIndex);
            });
            card.addView(delAllBtn);
        }

        showThemedDialog(card);
    }

    /**
     * The new text is written into the same JSONObject that sits in the chat array, so saving the
     * state persists it without a search. An empty edit is ignored and leaves the dialog open. The
     * edit packet carries only the message id and the new text; the receiver finds the message by
     * id and sender.
     */
    private void showEditMessageModal(JSONObject msgObj) {
        LinearLayout card = makeDialogCard("✏️ Modifier le message");
        EditText editIn = new EditText(this);
        editIn.setText(msgObj.optString("text", ""));
        editIn.setTextColor(colText);
        editIn.setBackground(roundedBox(colBg, colBorder, 12));
        editIn.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.addView(editIn);

        Button saveBtn = makeDialogButton("Valider la modification", colAccent, colOnAccent);
        saveBtn.setOnClickListener(v -> {
            String newText = editIn.getText().toString().trim();
            if (!newText.isEmpty() && activeChatId != null) {
                try {
                    // 1. Appliquer la modification dans le coffre-fort local immédiatement
                    msgObj.put("text", newText);
                    msgObj.put("edited", true);
                    saveEncryptedState();
                    renderMessages();
                    renderConversationList();

                    // 2. Propager la modification au destinataire via le tunnel
                    JSONObject inner = new JSONObject();
                    inner.put("kind", "edit");
                    inner.put("target_msg_id", msgObj.optString("id"));
                    inner.put("new_text", newText);
                    dispatchEncryptedControlPacket(activeChatId, inner);
                } catch (Exception ignored) {}
                ((AlertDialog) card.getTag()).dismiss();
            }
        });
        card.addView(saveBtn);
        
        Button cancelBtn = makeDialogButton("Annuler", colCard, colText);
        cancelBtn.setOnClickListener(v -> ((AlertDialog) card.getTag()).dismiss());
        card.addView(cancelBtn);
        
        showThemedDialog(card);
    }

    /**
     * Removes the message here by index, then sends a delete_all control packet naming its id,
     * which other devices act on in applyRemoteDelete. The toast appears even when no packet went
     * out, because dispatchEncryptedControlPacket returns quietly without a socket or key.
     */
    private void deleteMessageForEveryone(String msgId, int msgIndex) {
        if (activeChatId == null) return;
        try {
            // 1. Supprimer localement immédiatement par index
            JSONArray arr = state.optJSONObject("chats").optJSONArray(activeChatId);
            if (arr != null && msgIndex >= 0 && msgIndex < arr.length()) {
                arr.remove(msgIndex);
                saveEncryptedState();
                renderMessages();
                renderConversationList();
            }

            // 2. Propager la suppression globale au destinataire
            JSONObject inner = new JSONObject();
            inner.put("kind", "delete_all");
            inner.put("target_msg_id", msgId);
            dispatchEncryptedControlPacket(activeChatId, inner);
            
            Toast.makeText(this, "💥 Message supprimé pour tous", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {}
    }

    // Envoie de paquets techniques de contrôle via le tunnel direct ou de groupe
    private void dispatchEncryptedControlPacket(String chatId, JSONObject innerPayload) {
        // Control packets reuse the chat encryption: group packets use the group key and carry the
        // member list as targets, direct packets use the pairwise key. Unlike text messages they
        // carry no msg_id or ts. Without a socket, a group record or a pairwise key, nothing is
        // sent and no error is shown.
        if (ws == null || chatId == null) return;
        try {
            byte[] iv = new byte[12]; new SecureRandom().nextBytes(iv);
            if (chatId.startsWith("grp_")) {
                JSONObject grp = state.optJSONObject("groups").optJSONObject(chatId);
                if (grp == null) return;
                // The group key is stored as Base64 in the group record and rebuilt as an AES key
                // for every packet.
                SecretKey grpKey = new SecretKeySpec(Base64.decode(grp.optString("keyB64"), Base64.NO_WRAP), "AES");
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, grpKey, new GCMParameterSpec(128, iv));
                byte[] ct = c.doFinal(innerPayload.toString().getBytes(StandardCharsets.UTF_8));
                
                JSONObject pkt = new JSONObject(); pkt.put("type", "group_msg"); pkt.put("gid", chatId);
                pkt.put("targets", grp.optJSONArray("members"));
                pkt.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP)); pkt.put("ct", Base64.encodeToString(ct, Base64.NO_WRAP));
                ws.send(pkt.toString());
            } else {
                SecretKey key = sharedKeys.get(chatId); if (key == null) return;
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                byte[] ct = c.doFinal(innerPayload.toString().getBytes(StandardCharsets.UTF_8));
                
                JSONObject pkt = new JSONObject(); pkt.put("type", "direct"); pkt.put("to", chatId);
                pkt.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP)); pkt.put("ct", Base64.encodeToString(ct, Base64.NO_WRAP));
                ws.send(pkt.toString());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Name lookup order: yourself with a you-suffix, then saved contacts, then the live server
     * directory, then the names stored in the group at creation or invite, and finally Membre
     * followed by the uid.
     */
    private String resolveMemberName(String uid, JSONObject grp) {
        if (uid.equals(state.optString("uid"))) return state.optString("name", "Moi") + " (Vous)";
        JSONObject peers = state.optJSONObject("peers");
        if (peers != null && peers.has(uid)) return peers.optJSONObject(uid).optString("name", uid);
        if (serverDirectory != null && serverDirectory.has(uid)) return serverDirectory.optJSONObject(uid).optString("name", uid);
        if (grp != null && grp.optJSONObject("memberNames") != null && grp.optJSONObject("memberNames").has(uid)) {
            return grp.optJSONObject("memberNames").optString(uid, uid);
        }
        return "Membre " + uid;
    }

    /**
     * Lists members with names from resolveMemberName, presence from the server directory (always
     * online for yourself) and avatars from the directory entry.
     */
    private void showGroupOptionsDialog(String groupId, boolean fromHomeList) {
        if (groupId == null || !groupId.startsWith("grp_")) return;
        JSONObject grp = state.optJSONObject("groups").optJSONObject(groupId); if (grp == null) return;
        LinearLayout card = makeDialogCard("👥 " + grp.optString("name", "Groupe Fermé"));
        
        if (fromHomeList) {
            Button openBtn = makeDialogButton("💬 Ouvrir la discussion de groupe", colAccent, colOnAccent);
            openBtn.setOnClickListener(v -> { ((AlertDialog) card.getTag()).dismiss(); openChat(groupId); });
            card.addView(openBtn);
        }

        JSONArray members = grp.optJSONArray("members");
        int count = members != null ? members.length() : 0;
        TextView sub = new TextView(this); sub.setText("Membres du groupe (" + count + ") • Chiffré AES-256-GCM :");
        sub.setTextColor(colMuted); sub.setTextSize(12); sub.setPadding(0, dp(10), 0, dp(8)); card.addView(sub);
        
        ScrollView memScroll = new ScrollView(this); LinearLayout memList = new LinearLayout(this);
        memList.setOrientation(LinearLayout.VERTICAL);
        if (members != null) {
            for (int i = 0; i < members.length(); i++) {
                String mUid = members.optString(i);
                String mName = resolveMemberName(mUid, grp);
                boolean isMe = mUid.equals(state.optString("uid"));
                boolean isOnline = isMe;
                if (!isOnline && serverDirectory.has(mUid)) isOnline = serverDirectory.optJSONObject(mUid).optBoolean("online", false);
                
                String avB64 = isMe ? state.optString("avatarB64", "") : (serverDirectory.has(mUid) ? serverDirectory.optJSONObject(mUid).optString("avatar", "") : "");
                LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(roundedBox(colBg, colBorder, 12));
                row.setPadding(dp(10), dp(8), dp(12), dp(8));
                LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(-1, -2); rLp.bottomMargin = dp(6); row.setLayoutParams(rLp);
                row.addView(makeAvatarWidget(mName, avB64, colCard, colAccent, 36));
                
                LinearLayout infoCol = new LinearLayout(this); infoCol.setOrientation(LinearLayout.VERTICAL);
                infoCol.setPadding(dp(10), 0, dp(8), 0);
                // The crown marks index 0, which showCreateGroupDialog fills with the creator's
                // uid.
                TextView nTv = new TextView(this); nTv.setText(mName + (i == 0 ? " 👑" : ""));
                nTv.setTextColor(colText); nTv.setTypeface(Typeface.DEFAULT_BOLD); nTv.setTextSize(14);
                TextView idTv = new TextView(this); idTv.setText("ID: " + mUid);
                idTv.setTextColor(colMuted); idTv.setTypeface(Typeface.MONOSPACE); idTv.setTextSize(11);
                infoCol.addView(nTv); infoCol.addView(idTv);
                row.addView(infoCol, new LinearLayout.LayoutParams(0, -2, 1));
                
                TextView stTv = new TextView(this); stTv.setText(isOnline ? "● En ligne" : "○ Hors-ligne");
                stTv.setTextColor(isOnline ? colAccent : colMuted); stTv.setTextSize(11);
                row.addView(stTv); memList.addView(row);
            }
        }
        memScroll.addView(memList);
        LinearLayout.LayoutParams scLp = new LinearLayout.LayoutParams(-1, -2);
        // Only the height assignment belongs to the if: past four members the list is capped at
        // 190 dp and scrolls, while the bottom margin and the addView apply in every case.
        if (count > 4) scLp.height = dp(190); scLp.bottomMargin = dp(8); card.addView(memScroll, scLp);
        
        // History is cleared only on this device; the group and its key stay, and other members
        // are not told.
        Button clearBtn = makeDialogButton("🧹 Vider l'historique sur mon téléphone", colCard, colText);
        clearBtn.setOnClickListener(v -> {
            state.optJSONObject("chats").remove(groupId); saveEncryptedState(); renderConversationList();
            if (groupId.equals(activeChatId)) renderMessages();
            ((AlertDialog) card.getTag()).dismiss();
        });
        card.addView(clearBtn);
        
        Button leaveBtn = makeDialogButton("🚪 Quitter ce groupe", colCard, colDanger);
        leaveBtn.setOnClickListener(v -> { ((AlertDialog) card.getTag()).dismiss(); leaveGroup(groupId); });
        card.addView(leaveBtn);
        
        Button destroyBtn = makeDialogButton("💣 Supprimer le groupe pour tous", colDanger, Color.WHITE);
        destroyBtn.setOnClickListener(v -> { ((AlertDialog) card.getTag()).dismiss(); deleteGroupForEveryone(groupId); });
        card.addView(destroyBtn);
        
        Button closeBtn = makeDialogButton("Fermer", colCard, colText);
        closeBtn.setOnClickListener(v -> ((AlertDialog) card.getTag()).dismiss());
        card.addView(closeBtn); showThemedDialog(card);
    }

    /**
     * The leave notice is sent before the group is removed locally, because
     * dispatchEncryptedControlPacket reads the group key and member list from state; in the
     * reverse order it would return without sending. Other members drop the leaver from their list
     * and log a system line.
     */
    private void leaveGroup(String groupId) {
        if (groupId == null) return;
        try {
            JSONObject inner = new JSONObject();
            inner.put("kind", "group_leave");
            inner.put("leaver_uid", state.optString("uid"));
            inner.put("leaver_name", state.optString("name", "Membre"));
            
            dispatchEncryptedControlPacket(groupId, inner);
            
            state.optJSONObject("groups").remove(groupId); state.optJSONObject("chats").remove(groupId);
            saveEncryptedState();
            Toast.makeText(this, "🚪 Vous avez quitté le groupe", Toast.LENGTH_SHORT).show();
            
            if (currentScreenMode == 1 && groupId.equals(activeChatId)) {
                activeChatId = null; showHomeScreen();
            } else renderConversationList();
        } catch (Exception ignored) {}
    }

    /**
     * Same order as leaveGroup: the notice must go out while the group key is still in state.
     * Receivers remove the group and its history and show a toast naming the group.
     */
    private void deleteGroupForEveryone(String groupId) {
        if (groupId == null) return;
        try {
            JSONObject inner = new JSONObject();
            inner.put("kind", "group_delete");
            inner.put("deleter_name", state.optString("name", "Membre"));
            dispatchEncryptedControlPacket(groupId, inner);
            state.optJSONObject("groups").remove(groupId); state.optJSONObject("chats").remove(groupId);
            saveEncryptedState();
            
            Toast.makeText(this, "💣 Groupe supprimé pour tous les membres", Toast.LENGTH_SHORT).show();
            if (currentScreenMode == 1 && groupId.equals(activeChatId)) {
                activeChatId = null; showHomeScreen();
            } else renderConversationList();
        } catch (Exception ignored) {}
    }

    /**
     * The switches write directly into the contact's JSONObject inside state and save at once, so
     * changes take effect without a rebuild. Deleting removes the contact and its history from the
     * vault.
     */
    private void showContactOptionsDialog(String peerUid, boolean fromHomeList) {
        if (peerUid == null || peerUid.startsWith("grp_")) return;
        JSONObject p = state.optJSONObject("peers").optJSONObject(peerUid); if (p == null) return;
        LinearLayout card = makeDialogCard("🛡️ " + p.optString("name", peerUid));
        
        TextView fpTv = new TextView(this);
        fpTv.setText("ID: " + peerUid + " • Empreinte: " + fingerprints.getOrDefault(peerUid, "---"));
        fpTv.setTextColor(colAccent); fpTv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        fpTv.setBackground(roundedBox(colBg, colBorder, 10)); fpTv.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.addView(fpTv);
        
        if (fromHomeList) {
            Button openBtn = makeDialogButton("💬 Ouvrir la conversation", colAccent, colOnAccent);
            openBtn.setOnClickListener(v -> { ((AlertDialog) card.getTag()).dismiss(); openChat(peerUid); });
            card.addView(openBtn);
            
            Button callBtn = makeDialogButton("📞 Appeler en Audio Chiffré", colCard, colText);
            callBtn.setOnClickListener(v -> { ((AlertDialog) card.getTag()).dismiss(); startNativeEncryptedCall(peerUid); });
            card.addView(callBtn);
        }
        
        Switch readSw = new Switch(this);
        readSw.setText("Envoyer la confirmation « Vu ✓✓ »"); readSw.setTextColor(colText);
        readSw.setChecked(p.optBoolean("sendReadReceipt", true)); readSw.setPadding(0, dp(14), 0, dp(10));
        // Read by openChat and by incoming text handling to decide whether to send read acks; the
        // global switch in the privacy dialog overwrites this value for every contact.
        readSw.setOnCheckedChangeListener((sw, checked) -> {
            try { p.put("sendReadReceipt", checked); saveEncryptedState(); } catch (Exception ignored) {}
        });
        card.addView(readSw);
        
        Switch blockSw = new Switch(this);
        blockSw.setText("Bloquer ce contact"); blockSw.setTextColor(colText);
        blockSw.setChecked(p.optBoolean("blocked", false)); blockSw.setPadding(0, dp(6), 0, dp(12));
        // Direct packets from a blocked contact are dropped in handleIncomingPacket and their call
        // offers are not shown; group messages do not consult this flag.
        blockSw.setOnCheckedChangeListener((sw, checked) -> {
            try { p.put("blocked", checked); saveEncryptedState(); renderConversationList(); } catch (Exception ignored) {}
        });
        card.addView(blockSw);
        
        Button clearBtn = makeDialogButton("🧹 Vider l'historique des messages", colCard, colText);
        clearBtn.setOnClickListener(v -> {
            state.optJSONObject("chats").remove(peerUid); saveEncryptedState(); renderConversationList();
            if (peerUid.equals(activeChatId)) renderMessages();
            ((AlertDialog) card.getTag()).dismiss();
        });
        card.addView(clearBtn);
        
        Button delBtn = makeDialogButton("🗑️ Supprimer ce contact", colDanger, Color.WHITE);
        delBtn.setOnClickListener(v -> {
            state.optJSONObject("peers").remove(peerUid); state.optJSONObject("chats").remove(peerUid);
            saveEncryptedState(); ((AlertDialog) card.getTag()).dismiss();
            if (currentScreenMode == 1 && peerUid.equals(activeChatId)) {
                activeChatId = null; showHomeScreen();
            } else renderConversationList();
            Toast.makeText(this, "🗑️ Contact supprimé", Toast.LENGTH_SHORT).show();
        });
        card.addView(delBtn);
        
        Button closeBtn = makeDialogButton("Fermer", colCard, colText);
        closeBtn.setOnClickListener(v -> ((AlertDialog) card.getTag()).dismiss());
        card.addView(closeBtn); showThemedDialog(card);
    }

    /**
     * Theme buttons store the choice in the encrypted settings, apply the palette and rebuild
     * every screen; icon buttons store the choice and switch the launcher alias. A stored session
     * theme shows neon as selected, matching how applyThemeColors treats it.
     */
    private void showGeneralSettingsDialog() {
        LinearLayout card = makeDialogCard("🎨 Général & Apparence");
        
        TextView thLbl = new TextView(this); thLbl.setText("Thème de couleurs :");
        thLbl.setTextColor(colMuted); thLbl.setTextSize(12); card.addView(thLbl);
        
        String[][] themes = {{"neon", "🟢 Néon"}, {"ocean", "🔵 Océan"}, {"purple", "🟣 Cyber"}, {"light", "☀️ Clair"}};
        LinearLayout themeRow = new LinearLayout(this); themeRow.setOrientation(LinearLayout.HORIZONTAL);
        themeRow.setPadding(0, dp(6), 0, dp(14));
        String curTheme = state.optJSONObject("settings").optString("theme", "neon");
        
        // Le thème "session" est affiché comme neon
        if ("session".equals(curTheme)) curTheme = "neon";
        
        for (String[] th : themes) {
            boolean sel = th[0].equals(curTheme);
            Button b = new Button(this); b.setText(th[1]); b.setTextSize(11); b.setAllCaps(false);
            b.setTextColor(sel ? colOnAccent : colText);
            b.setBackground(roundedBox(sel ? colAccent : colCard, colBorder, 10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(38), 1); lp.rightMargin = dp(4);
            b.setLayoutParams(lp);
            b.setOnClickListener(v -> {
                // applyThemeColors must run before buildAllScreens, since the rebuilt views copy
                // the palette fields when they are created.
                try { state.optJSONObject("settings").put("theme", th[0]); saveEncryptedState(); applyThemeColors(th[0]); ((AlertDialog) card.getTag()).dismiss(); buildAllScreens(); } catch (Exception ignored) {}
            });
            themeRow.addView(b);
        }
        card.addView(themeRow);

        // Camouflage de l'icône d'accueil Android
        TextView icLbl = new TextView(this); icLbl.setText("Camouflage de l'icône Android :");
        icLbl.setTextColor(colMuted); icLbl.setTextSize(12); card.addView(icLbl);
        String[][] icons = {{"ghost", "🛡️ Ghost"}, {"calc", "🧮 Calcul"}, {"notes", "📝 Notes"}, {"weather", "⛅ Météo"}};
        LinearLayout iconRow = new LinearLayout(this); iconRow.setOrientation(LinearLayout.HORIZONTAL); iconRow.setPadding(0, dp(6), 0, dp(14));
        String curIcon = state.optJSONObject("settings").optString("icon", "ghost");
        for (String[] icon : icons) {
            boolean sel = icon[0].equals(curIcon);
            Button b = new Button(this); b.setText(icon[1]); b.setTextSize(11); b.setAllCaps(false);
            b.setTextColor(sel ? colOnAccent : colText);
            b.setBackground(roundedBox(sel ? colAccent : colCard, colBorder, 10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(38), 1); lp.rightMargin = dp(4);
            b.setLayoutParams(lp);
            b.setOnClickListener(v -> {
                try {
                    state.optJSONObject("settings").put("icon", icon[0]); saveEncryptedState();
                    switchLauncherAlias(icon[0]); ((AlertDialog) card.getTag()).dismiss();
                } catch (Exception ignored) {}
            });
            iconRow.addView(b);
        }
        card.addView(iconRow);

        // Mise à jour
        Button updBtn = makeDialogButton("🔄 Rechercher une mise à jour (v" + APP_VERSION + ")", colAccent, colOnAccent);
        updBtn.setOnClickListener(v -> {
            ((AlertDialog) card.getTag()).dismiss();
            checkForOtaUpdates(true);
        });
        card.addView(updBtn);
        
        Button closeBtn = makeDialogButton("Fermer", colCard, colText);
        closeBtn.setOnClickListener(v -> ((AlertDialog) card.getTag()).dismiss());
        card.addView(closeBtn); showThemedDialog(card);
    }

    /**
     * Turning the global receipt switch on or off also overwrites sendReadReceipt on every saved
     * contact, so earlier per-contact choices are replaced. Unblocking reopens this dialog so the
     * list reflects the change.
     */
    private void showPrivacySettingsDialog() {
        LinearLayout card = makeDialogCard("🕵️ Confidentialité");
        JSONObject settings = state.optJSONObject("settings");
        
        Switch defReadSw = new Switch(this);
        defReadSw.setText("Confirmations de lecture (« Vu ✓✓ »)");
        defReadSw.setTextColor(colText);
        defReadSw.setChecked(settings.optBoolean("defaultReadReceipt", true));
        defReadSw.setPadding(0, dp(8), 0, dp(12));
        defReadSw.setOnCheckedChangeListener((btn, checked) -> {
            try { 
                settings.put("defaultReadReceipt", checked); 
                // Synchroniser en cascade avec tous les contacts existants par défaut
                JSONObject allPeers = state.optJSONObject("peers");
                if (allPeers != null) {
                    Iterator<String> peerIt = allPeers.keys();
                    while (peerIt.hasNext()) {
                        JSONObject p = allPeers.getJSONObject(peerIt.next());
                        p.put("sendReadReceipt", checked);
                    }
                }
                saveEncryptedState(); 
            } catch (Exception ignored) {}
        });
        card.addView(defReadSw);
        
        // Liste des bloqués
        TextView blkTitle = new TextView(this); blkTitle.setText("Contacts bloqués :");
        blkTitle.setTextColor(colMuted); blkTitle.setTextSize(12); blkTitle.setPadding(0, dp(4), 0, dp(6));
        card.addView(blkTitle);
        
        boolean hasBlocked = false;
        JSONObject peers = state.optJSONObject("peers");
        if (peers != null) {
            Iterator<String> it = peers.keys();
            while (it.hasNext()) {
                String uid = it.next();
                JSONObject p = peers.optJSONObject(uid);
                if (p != null && p.optBoolean("blocked", false)) {
                    hasBlocked = true;
                    Button unblkBtn = makeDialogButton("🚫 " + p.optString("name", uid) + " — Toucher pour débloquer", colCard, colText);
                    unblkBtn.setOnClickListener(v -> {
                        try { p.put("blocked", false); saveEncryptedState(); ((AlertDialog) card.getTag()).dismiss(); showPrivacySettingsDialog(); } catch (Exception ignored) {}
                    });
                    card.addView(unblkBtn);
                }
            }
        }
        if (!hasBlocked) {
            TextView noneTv = new TextView(this); noneTv.setText("Aucun contact bloqué.");
            noneTv.setTextColor(colMuted); noneTv.setTextSize(12); noneTv.setPadding(0, 0, 0, dp(10));
            card.addView(noneTv);
        }
        
        Button closeBtn = makeDialogButton("Fermer", colCard, colText);
        closeBtn.setOnClickListener(v -> ((AlertDialog) card.getTag()).dismiss());
        card.addView(closeBtn); showThemedDialog(card);
    }

    /**
     * The lock delays 0, 60, 300 and -1 match what onStop expects: immediate, one minute, five
     * minutes and never. Each choice reopens the dialog so the highlight moves.
     */
    private void showSecuritySettingsDialog() {
        LinearLayout card = makeDialogCard("🔒 Verrouillage & Sécurité");
        Button bioBtn = makeDialogButton(prefs.contains("bio_key") ? "✅ Biométrie active (Reconfigurer)" : "🔓 Activer le déverrouillage biométrique", colAccent, colOnAccent);
        bioBtn.setOnClickListener(v -> { ((AlertDialog) card.getTag()).dismiss(); enrollBiometrics(); });
        card.addView(bioBtn);
        
        TextView lockLbl = new TextView(this); lockLbl.setText("Verrouillage automatique en arrière-plan :");
        lockLbl.setTextColor(colMuted); lockLbl.setTextSize(12); lockLbl.setPadding(0, dp(14), 0, dp(6));
        card.addView(lockLbl);
        
        int[] secs = {0, 60, 300, -1}; String[] labels = {"Immédiat", "1 min", "5 min", "Jamais"};
        int curSec = state.optJSONObject("settings").optInt("autoLockSec", 60);
        LinearLayout lockRow = new LinearLayout(this); lockRow.setOrientation(LinearLayout.HORIZONTAL); lockRow.setPadding(0, 0, 0, dp(12));
        for (int i = 0; i < secs.length; i++) {
            final int val = secs[i]; boolean sel = (val == curSec);
            Button b = new Button(this); b.setText(labels[i]); b.setTextSize(11); b.setAllCaps(false);
            b.setTextColor(sel ? colOnAccent : colText);
            b.setBackground(roundedBox(sel ? colAccent : colCard, colBorder, 10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(38), 1); lp.rightMargin = dp(4);
            b.setLayoutParams(lp);
            b.setOnClickListener(v -> {
                try { state.optJSONObject("settings").put("autoLockSec", val); saveEncryptedState(); ((AlertDialog) card.getTag()).dismiss(); showSecuritySettingsDialog(); } catch (Exception ignored) {}
            });
            lockRow.addView(b);
        }
        card.addView(lockRow);
        EditText newPinIn = new EditText(this); newPinIn.setHint("Nouveau Code PIN (4+ chiffres)");
        newPinIn.setHintTextColor(colMuted); newPinIn.setTextColor(colText); newPinIn.setGravity(Gravity.CENTER);
        newPinIn.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        newPinIn.setBackground(roundedBox(colBg, colBorder, 12)); newPinIn.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.addView(newPinIn);
        Button changePinBtn = makeDialogButton("🔑 Modifier le Code PIN", colCard, colText);
        // A new random salt and key are made, the salt is saved, bio_key is rewritten if enrolled,
        // and saveEncryptedState re-encrypts the whole state under the new key. The old PIN is not
        // asked for, since the vault is already open.
        changePinBtn.setOnClickListener(v -> {
            String np = newPinIn.getText().toString().trim();
            if (np.length() < 4) { Toast.makeText(this, "4 chiffres minimum requis", Toast.LENGTH_SHORT).show(); return; }
            try {
                byte[] newSalt = new byte[16]; new SecureRandom().nextBytes(newSalt);
                vaultKey = derivePinKey(np, newSalt); prefs.edit().putString("vault_salt", Base64.encodeToString(newSalt, Base64.NO_WRAP)).apply();
                if (prefs.contains("bio_key")) prefs.edit().putString("bio_key", Base64.encodeToString(vaultKey.getEncoded(), Base64.NO_WRAP)).apply();
                saveEncryptedState(); Toast.makeText(this, "✅ Code PIN mis à jour", Toast.LENGTH_SHORT).show();
                ((AlertDialog) card.getTag()).dismiss();
            } catch (Exception ignored) {}
        });
        card.addView(changePinBtn); showThemedDialog(card);
    }

    /**
     * Clearing messages replaces the chats object with an empty one while contacts and groups
     * stay. The reset locks, wipes every preference including vault, salt, biometric key and
     * theme, and recreates the activity, which then shows the create-vault screen because vault_ct
     * is gone.
     */
    private void showConversationsDataDialog() {
        LinearLayout card = makeDialogCard("💬 Conversations & Données");
        Button clearMsgsBtn = makeDialogButton("🧹 Effacer tous les messages locaux", colCard, colText);
        clearMsgsBtn.setOnClickListener(v -> {
            try { state.put("chats", new JSONObject()); saveEncryptedState(); Toast.makeText(this, "✅ Historiques effacés", Toast.LENGTH_SHORT).show(); ((AlertDialog) card.getTag()).dismiss(); } catch (Exception ignored) {}
        });
        card.addView(clearMsgsBtn);
        
        Button nukeBtn = makeDialogButton("💣 Réinitialiser définitivement mon coffre local", colDanger, Color.WHITE);
        nukeBtn.setOnClickListener(v -> {
            lockVault(); prefs.edit().clear().apply(); ((AlertDialog) card.getTag()).dismiss(); recreate();
        });
        card.addView(nukeBtn);
        
        Button closeBtn = makeDialogButton("Fermer", colCard, colText);
        closeBtn.setOnClickListener(v -> ((AlertDialog) card.getTag()).dismiss());
        card.addView(closeBtn); showThemedDialog(card);
    }

    /**
     * Announces this device to the relay with uid, raw public key, name and avatar. It is sent on
     * every connection and again after each profile change, so the directory other users receive
     * stays current.
     */
    private void sendAuthPacket() {
        if (ws == null) return;
        try {
            JSONObject auth = new JSONObject(); auth.put("type", "auth");
            auth.put("uid", state.optString("uid")); auth.put("pub", state.optString("pubB64"));
            auth.put("name", state.optString("name")); auth.put("avatar", state.optString("avatarB64", ""));
            ws.send(auth.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Opens a new socket and cancels any previous one. Callbacks arrive on OkHttp threads, so auth
     * and packet handling are posted to the main thread, keeping access to state on one thread. On
     * failure it retries after 3 seconds, but only while the vault is unlocked; lockVault sets
     * vaultKey to null, which ends the retries.
     */
    private void connectWebSocket() {
        if (ws != null) ws.cancel();
        Request req = new Request.Builder().url(System.getProperty("ghostchat.ws_url", WS_URL)).build();
        ws = httpClient.newWebSocket(req, new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) { mainHandler.post(MainActivity.this::sendAuthPacket); }
            @Override public void onMessage(WebSocket webSocket, String text) {
                mainHandler.post(() -> handleIncomingPacket(text));
            }
            @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (vaultKey != null) mainHandler.postDelayed(MainActivity.this::connectWebSocket, 3000);
            }
        });
    }

    // Application des modifications distantes dans l'historique chiffré
    private void applyRemoteEdit(String chatId, String fromUid, String targetMsgId, String newText) {
        // Only a message whose id and stored sender both match is changed, so a packet can edit
        // only messages its own sender wrote. In direct chats chatId and fromUid are the same peer
        // uid. The search stops at the first match; no match changes nothing.
        JSONArray arr = state.optJSONObject("chats") != null ? state.optJSONObject("chats").optJSONArray(chatId) : null;
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m != null && targetMsgId.equals(m.optString("id")) && fromUid.equals(m.optString("from"))) {
                try {
                    m.put("text", newText);
                    m.put("edited", true);
                    saveEncryptedState();
                    renderConversationList();
                    if (currentScreenMode == 1 && chatId.equals(activeChatId)) renderMessages();
                } catch (Exception ignored) {}
                break;
            }
        }
    }

    /**
     * Same matching rule as applyRemoteEdit, but the matched entry is removed from the array, and
     * the open chat is redrawn so the indexes captured by renderMessages stay correct.
     */
    private void applyRemoteDelete(String chatId, String fromUid, String targetMsgId) {
        JSONArray arr = state.optJSONObject("chats") != null ? state.optJSONObject("chats").optJSONArray(chatId) : null;
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m != null && targetMsgId.equals(m.optString("id")) && fromUid.equals(m.optString("from"))) {
                arr.remove(i);
                saveEncryptedState();
                renderConversationList();
                if (currentScreenMode == 1 && chatId.equals(activeChatId)) renderMessages();
                break;
            }
        }
    }

    /**
     * Dispatches one relay packet by its type field on the main thread. Any exception, including a
     * GCM tag failure on a packet that does not decrypt under the expected key, ends handling of
     * that packet silently, leaving state as it was at that point.
     */
    private void handleIncomingPacket(String raw) {
        try {
            JSONObject data = new JSONObject(raw); String type = data.optString("type");
            switch (type) {
                // The directory replaces serverDirectory wholesale. Saved contacts get name,
                // avatar and online status refreshed and their key re-derived from the stored
                // public key; other users only get a derived key and no contact record, so adding
                // them or receiving from them works at once.
                case "directory":
                    serverDirectory = data.optJSONObject("users") != null ? data.optJSONObject("users") : new JSONObject();
                    JSONObject peers = state.optJSONObject("peers"); Iterator<String> it = serverDirectory.keys();
                    while (it.hasNext()) {
                        String uid = it.next(); if (uid.equals(state.optString("uid"))) continue;
                        JSONObject info = serverDirectory.optJSONObject(uid); if (info != null) {
                            if (peers != null && peers.has(uid)) {
                                JSONObject p = peers.getJSONObject(uid);
                                // La clé publique enregistrée d'un contact connu reste celle de la première rencontre
                                String pinnedPub = p.optString("pubB64", "");
                                if (pinnedPub.isEmpty()) {
                                    pinnedPub = info.optString("pub");
                                    p.put("pubB64", pinnedPub);
                                }
                                derivePeerKey(uid, pinnedPub);
                                p.put("name", info.optString("name", uid));
                                p.put("avatarB64", info.optString("avatar", "")); p.put("online", info.optBoolean("online"));
                            } else {
                                derivePeerKey(uid, info.optString("pub"));
                            }
                        }
                    }
                    saveEncryptedState(); renderConversationList();
                    // Reopening the open direct chat refreshes its header status and fingerprint,
                    // and sends any read acks still owed.
                    if (currentScreenMode == 1 && activeChatId != null && !activeChatId.startsWith("grp_")) openChat(activeChatId);
                    break;
                // Packets from blocked contacts are dropped before decryption. An unknown sender
                // that appears in the directory is added as a contact with the global receipt
                // default; a sender absent from both has no key and is dropped.
                case "direct":
                    String from = data.optString("from"); JSONObject peersMap = state.optJSONObject("peers");
                    if (peersMap != null && peersMap.has(from)) {
                        JSONObject existingPeer = peersMap.getJSONObject(from);
                        if (existingPeer.optBoolean("blocked")) return;
                    }
                    
                    // Hériter de la politique de lecture par défaut globale
                    boolean globalDefaultRead = true;
                    if (state.optJSONObject("settings") != null) {
                        globalDefaultRead = state.optJSONObject("settings").optBoolean("defaultReadReceipt", true);
                    }

                    if (peersMap != null && !peersMap.has(from) && serverDirectory.has(from)) {
                        JSONObject info = serverDirectory.getJSONObject(from); JSONObject newPeer = new JSONObject();
                        newPeer.put("name", info.optString("name", from)); newPeer.put("pubB64", info.optString("pub"));
                        newPeer.put("avatarB64", info.optString("avatar", "")); newPeer.put("online", info.optBoolean("online"));
                        newPeer.put("sendReadReceipt", globalDefaultRead); newPeer.put("blocked", false); 
                        peersMap.put(from, newPeer); derivePeerKey(from, info.optString("pub"));
                    }
                    SecretKey key = sharedKeys.get(from); if (key == null) return;
                    // Decryption verifies the GCM tag, so a packet not made with this pair's key
                    // throws here and is dropped.
                    byte[] iv = Base64.decode(data.optString("iv"), Base64.NO_WRAP); byte[] ct = Base64.decode(data.optString("ct"), Base64.NO_WRAP);
                    Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                    JSONObject payload = new JSONObject(new String(c.doFinal(ct), StandardCharsets.UTF_8));
                    String kind = payload.optString("kind");

                    // An invite stores the group under its id with the members, names and key from
                    // the payload, replacing any group already stored under that id.
                    if ("group_invite".equals(kind)) {
                        String gid = payload.optString("gid"); JSONObject grp = new JSONObject();
                        grp.put("id", gid); grp.put("name", payload.optString("name"));
                        grp.put("members", payload.optJSONArray("members")); grp.put("memberNames", payload.optJSONObject("memberNames"));
                        grp.put("keyB64", payload.optString("keyB64")); state.optJSONObject("groups").put(gid, grp);
                        saveEncryptedState(); renderConversationList();
                    } else if ("text".equals(kind)) {
                        String senderName = from;
                        if (peersMap != null && peersMap.has(from)) senderName = peersMap.getJSONObject(from).optString("name", from);
                        // A message counts as read on arrival only when that very chat is open;
                        // appendMessage then marks it acked, and an ack goes back only when
                        // receipts are allowed for this contact.
                        boolean isCurrent = (currentScreenMode == 1) && from.equals(activeChatId);
                        
                        boolean allowRead = true;
                        if (peersMap != null && peersMap.has(from)) {
                            allowRead = peersMap.getJSONObject(from).optBoolean("sendReadReceipt", globalDefaultRead);
                        }
                        appendMessage(from, data.optString("msg_id"), from, senderName, payload.optString("text"), data.optString("ts"), false, isCurrent);
                        if (isCurrent && allowRead) sendAck(from, data.optString("msg_id"), "read");
                    } else if ("edit".equals(kind)) {
                        applyRemoteEdit(from, from, payload.optString("target_msg_id"), payload.optString("new_text"));
                    } else if ("delete_all".equals(kind)) {
                        applyRemoteDelete(from, from, payload.optString("target_msg_id"));
                    }
                    break;
                // Group packets for an unknown group id are dropped. The stored group key decrypts
                // the payload, whose kind defaults to text when absent.
                case "group_msg":
                    String fromG = data.optString("from"); String gidMsg = data.optString("gid");
                    JSONObject grpMsgObj = state.optJSONObject("groups").optJSONObject(gidMsg); if (grpMsgObj == null) return;
                    
                    byte[] rawGrpKey = Base64.decode(grpMsgObj.optString("keyB64"), Base64.NO_WRAP);
                    SecretKey grpKey = new SecretKeySpec(rawGrpKey, "AES");
                    byte[] iv_grp = Base64.decode(data.optString("iv"), Base64.NO_WRAP), ct_grp = Base64.decode(data.optString("ct"), Base64.NO_WRAP);
                    Cipher cGrp = Cipher.getInstance("AES/GCM/NoPadding"); cGrp.init(Cipher.DECRYPT_MODE, grpKey, new GCMParameterSpec(128, iv_grp));
                    JSONObject grpPayload = new JSONObject(new String(cGrp.doFinal(ct_grp), StandardCharsets.UTF_8));
                    String grpKind = grpPayload.optString("kind", "text");

                    if ("text".equals(grpKind)) {
                        String senderNameG = resolveMemberName(fromG, grpMsgObj);
                        appendMessage(gidMsg, data.optString("msg_id"), fromG, senderNameG, grpPayload.optString("text"), data.optString("ts"), false, (currentScreenMode == 1) && gidMsg.equals(activeChatId));
                    } else if ("edit".equals(grpKind)) {
                        applyRemoteEdit(gidMsg, fromG, grpPayload.optString("target_msg_id"), grpPayload.optString("new_text"));
                    } else if ("delete_all".equals(grpKind)) {
                        applyRemoteDelete(gidMsg, fromG, grpPayload.optString("target_msg_id"));
                    } else if ("group_leave".equals(grpKind)) {
                        // The leaver is removed by rebuilding the member array without that uid; a
                        // system line with a sys_ id from the current time is added, and the open
                        // chat is reopened so its header shows the new member count.
                        String lUid = grpPayload.optString("leaver_uid", fromG), lName = grpPayload.optString("leaver_name", lUid);
                        JSONArray members = grpMsgObj.optJSONArray("members");
                        if (members != null) {
                            JSONArray updated = new JSONArray();
                            for (int i = 0; i < members.length(); i++) {
                                String m = members.optString(i);
                                if (!m.equals(lUid)) updated.put(m);
                            }
                            grpMsgObj.put("members", updated);
                        }
                        JSONArray arr = state.optJSONObject("chats").optJSONArray(gidMsg);
                        if (arr == null) { arr = new JSONArray(); state.optJSONObject("chats").put(gidMsg, arr); }
                        JSONObject sysMsg = new JSONObject();
                        sysMsg.put("id", "sys_" + System.currentTimeMillis()); sysMsg.put("sys", true);
                        sysMsg.put("text", "🚪 " + lName + " a quitté le groupe");
                        arr.put(sysMsg); saveEncryptedState(); renderConversationList();
                        if (currentScreenMode == 1 && gidMsg.equals(activeChatId)) openChat(gidMsg);
                    } else if ("group_delete".equals(grpKind)) {
                        String gName = grpMsgObj.optString("name", "Groupe");
                        state.optJSONObject("groups").remove(gidMsg); state.optJSONObject("chats").remove(gidMsg);
                        saveEncryptedState();
                        Toast.makeText(this, "💣 Le groupe « " + gName + " » a été supprimé", Toast.LENGTH_LONG).show();
                        if (currentScreenMode == 1 && gidMsg.equals(activeChatId)) { activeChatId = null; showHomeScreen(); }
                        else renderConversationList();
                    }
                    break;
                // Acks are matched by message id in the chat keyed by the acker's uid, so they
                // only update direct chats. A read status shows the seen label, any other status
                // the double tick.
                case "ack":
                    String ackChat = data.optString("from"), ackMid = data.optString("msg_id");
                    JSONArray msgs = state.optJSONObject("chats").optJSONArray(ackChat);
                    if (msgs != null) {
                        for (int i = 0; i < msgs.length(); i++) {
                            JSONObject m = msgs.optJSONObject(i);
                            if (m != null && ackMid.equals(m.optString("id"))) m.put("status", "read".equals(data.optString("status")) ? "✓✓ Vu" : "✓✓");
                        }
                        saveEncryptedState(); if (currentScreenMode == 1 && ackChat.equals(activeChatId)) renderMessages();
                    } break;
                case "call_signal": handleEncryptedCallSignal(data); break;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Appends to the chat's array, creating it on first use. A msgId already present makes it
     * return unchanged, so a message delivered twice is stored once. Incoming messages are unread
     * unless their chat is open, and acked is set only when the chat is open. Exceptions go to the
     * caller.
     */
    private void appendMessage(String chatId, String msgId, String from, String senderName, String text, String ts, boolean me, boolean isCurrentChat) throws Exception {
        JSONObject chats = state.optJSONObject("chats"); JSONArray arr = chats.optJSONArray(chatId);
        if (arr == null) { arr = new JSONArray(); chats.put(chatId, arr); }
        for (int i = 0; i < arr.length(); i++) if (msgId.equals(arr.getJSONObject(i).optString("id"))) return;
        JSONObject m = new JSONObject(); m.put("id", msgId); m.put("from", from); m.put("senderName", senderName);
        m.put("text", text); m.put("ts", ts); m.put("me", me); m.put("acked", isCurrentChat);
        m.put("unread", !me && !isCurrentChat); m.put("status", "✓"); arr.put(m);
        saveEncryptedState(); renderConversationList(); if (isCurrentChat) renderMessages();
    }

    /**
     * Ack packets are sent unencrypted and carry only the recipient, the message id and the
     * status.
     */
    private void sendAck(String to, String msgId, String status) {
        if (ws == null) return;
        try {
            JSONObject pkt = new JSONObject(); pkt.put("type", "ack"); pkt.put("to", to);
            pkt.put("msg_id", msgId); pkt.put("status", status); ws.send(pkt.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Needs text, an open chat and a live socket; otherwise nothing happens and the text stays in
     * the input. The id is six random bytes in Base64, always eight characters, and the timestamp
     * is local HH:mm only. A direct chat without a derived key returns without sending or storing.
     */
    private void sendActiveMessage() {
        String text = msgInput.getText().toString().trim(); if (text.isEmpty() || activeChatId == null || ws == null) return;
        try {
            byte[] idBytes = new byte[6]; new SecureRandom().nextBytes(idBytes);
            String msgId = Base64.encodeToString(idBytes, Base64.NO_WRAP);
            String ts = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
            JSONObject inner = new JSONObject(); inner.put("kind", "text"); inner.put("text", text);
            byte[] iv = new byte[12]; new SecureRandom().nextBytes(iv);
            
            if (activeChatId.startsWith("grp_")) {
                JSONObject grp = state.optJSONObject("groups").optJSONObject(activeChatId);
                SecretKey grpKey = new SecretKeySpec(Base64.decode(grp.optString("keyB64"), Base64.NO_WRAP), "AES");
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, grpKey, new GCMParameterSpec(128, iv));
                byte[] ct = c.doFinal(inner.toString().getBytes(StandardCharsets.UTF_8));
                
                JSONObject pkt = new JSONObject(); pkt.put("type", "group_msg"); pkt.put("gid", activeChatId);
                pkt.put("targets", grp.optJSONArray("members")); pkt.put("msg_id", msgId); pkt.put("ts", ts);
                pkt.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP)); pkt.put("ct", Base64.encodeToString(ct, Base64.NO_WRAP));
                ws.send(pkt.toString());
            } else {
                SecretKey key = sharedKeys.get(activeChatId); if (key == null) return;
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                byte[] ct = c.doFinal(inner.toString().getBytes(StandardCharsets.UTF_8));
                
                JSONObject pkt = new JSONObject(); pkt.put("type", "direct"); pkt.put("to", activeChatId);
                pkt.put("msg_id", msgId); pkt.put("ts", ts); pkt.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
                pkt.put("ct", Base64.encodeToString(ct, Base64.NO_WRAP)); ws.send(pkt.toString());
            }
            // Stored as an own message with the chat counted as open, so it is never flagged
            // unread; the input is cleared only when nothing above threw, keeping the text for
            // another try.
            appendMessage(activeChatId, msgId, state.optString("uid"), state.optString("name"), text, ts, true, true);
            msgInput.setText("");
        } catch (Exception ignored) {}
    }

    /**
     * Accepts only six-character ids other than your own and ignores the rest silently. A saved
     * contact just opens; an id present in the live directory becomes a new contact with the
     * global receipt default and a derived key; any other id shows a toast and nothing is stored.
     */
    private void addContactById(String id) {
        if (id.length() != 6 || id.equals(state.optString("uid"))) return;
        try {
            JSONObject peers = state.optJSONObject("peers");
            if (peers.has(id)) { openChat(id); return; }
            if (serverDirectory.has(id)) {
                JSONObject info = serverDirectory.getJSONObject(id);
                boolean globalDefaultRead = true;
                if (state.optJSONObject("settings") != null) {
                    globalDefaultRead = state.optJSONObject("settings").optBoolean("defaultReadReceipt", true);
                }

                JSONObject p = new JSONObject(); p.put("name", info.optString("name", id)); p.put("pubB64", info.optString("pub"));
                p.put("avatarB64", info.optString("avatar", "")); p.put("online", info.optBoolean("online"));
                p.put("sendReadReceipt", globalDefaultRead); p.put("blocked", false);
                peers.put(id, p); derivePeerKey(id, info.optString("pub")); 
                saveEncryptedState(); renderConversationList(); openChat(id);
            } else Toast.makeText(this, "ID non détecté en RAM. Demandez à votre ami d'ouvrir son application.", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {}
    }

    /**
     * The card becomes the content view on which showThemedDialog stores the dialog, so buttons
     * added to it can dismiss it through its tag.
     */
    private LinearLayout makeDialogCard(String titleText) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(roundedBox(colPanel, colBorder, 22));
        card.setPadding(dp(22), dp(22), dp(22), dp(18));
        TextView title = new TextView(this);
        title.setText(titleText);
        title.setTextColor(colText);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 0, 0, dp(14));
        card.addView(title);
        return card;
    }

    /**
     * Full width, 44 dp high with an 8 dp top gap. A border is drawn only when the background
     * equals colCard, so accent and danger buttons have none.
     */
    private Button makeDialogButton(String label, int bgCol, int txtCol) {
        Button b = new Button(this);
        b.setText(label); b.setTextColor(txtCol); b.setAllCaps(false); b.setTextSize(14);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setBackground(roundedBox(bgCol, (bgCol == colCard) ? colBorder : 0, 22));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(44));
        lp.topMargin = dp(8); b.setLayoutParams(lp); return b;
    }

    /**
     * The whole row is the tap target and onClick runs on every tap; the settings rows pass method
     * references that open their dialogs.
     */
    private LinearLayout makeMenuCategoryItem(String icon, String title, String subtitle, Runnable onClick) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(roundedBox(colPanel, colBorder, 16));
        row.setPadding(dp(14), dp(13), dp(14), dp(13));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(10);
        row.setLayoutParams(lp);
        TextView iconTv = new TextView(this); iconTv.setText(icon); iconTv.setTextSize(19); iconTv.setGravity(Gravity.CENTER);
        iconTv.setBackground(roundedBox(colCard, colBorder, 12)); iconTv.setLayoutParams(new LinearLayout.LayoutParams(dp(42), dp(42)));
        row.addView(iconTv);
        LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(14), 0, dp(8), 0);
        TextView titleTv = new TextView(this); titleTv.setText(title); titleTv.setTextColor(colText); titleTv.setTypeface(Typeface.DEFAULT_BOLD); titleTv.setTextSize(15);
        TextView subTv = new TextView(this); subTv.setText(subtitle); subTv.setTextColor(colMuted); subTv.setTextSize(12); subTv.setPadding(0, dp(2), 0, 0);
        texts.addView(titleTv); texts.addView(subTv); row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        TextView chev = new TextView(this); chev.setText("›"); chev.setTextColor(colAccent); chev.setTextSize(22); chev.setTypeface(Typeface.DEFAULT_BOLD); row.addView(chev);
        row.setOnClickListener(v -> onClick.run()); return row;
    }

    /**
     * Lists every saved contact, all checked by default. Creating needs a non-empty name; it makes
     * a random 32-byte AES key and a grp_ id from the current time in milliseconds, puts the
     * creator first in the member list, stores the group, and sends each checked member an invite
     * over the direct channel encrypted with that member's pairwise key.
     */
    private void showCreateGroupDialog() {
        LinearLayout card = makeDialogCard("👥 Nouveau Groupe Fermé");
        EditText nameIn = new EditText(this); nameIn.setHint("Nom du groupe"); nameIn.setHintTextColor(colMuted);
        nameIn.setTextColor(colText); nameIn.setBackground(roundedBox(colBg, colBorder, 12)); nameIn.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.addView(nameIn);
        TextView lbl = new TextView(this); lbl.setText("Membres à inclure :"); lbl.setTextColor(colMuted); lbl.setTextSize(12); lbl.setPadding(0, dp(12), 0, dp(6)); card.addView(lbl);
        List<CheckBox> checks = new ArrayList<>(); JSONObject peers = state.optJSONObject("peers");
        if (peers != null) {
            Iterator<String> it = peers.keys();
            while (it.hasNext()) {
                String uid = it.next(); CheckBox cb = new CheckBox(this);
                cb.setText(peers.optJSONObject(uid).optString("name", uid) + " (" + uid + ")");
                cb.setTextColor(colText); cb.setTag(uid); cb.setChecked(true);
                checks.add(cb); card.addView(cb);
            }
        }
        Button createBtn = makeDialogButton("Créer le groupe", colAccent, colOnAccent);
        createBtn.setOnClickListener(v -> {
            String gName = nameIn.getText().toString().trim(); if (gName.isEmpty()) return;
            try {
                byte[] rawKey = new byte[32]; new SecureRandom().nextBytes(rawKey);
                String keyB64 = Base64.encodeToString(rawKey, Base64.NO_WRAP);
                String gid = "grp_" + System.currentTimeMillis();
                JSONArray members = new JSONArray(); JSONObject memberNames = new JSONObject();
                String myUid = state.optString("uid"); members.put(myUid);
                memberNames.put(myUid, state.optString("name", "Membre"));
                for (CheckBox cb : checks) if (cb.isChecked()) {
                    String u = cb.getTag().toString(); members.put(u);
                    if (peers != null && peers.has(u)) memberNames.put(u, peers.getJSONObject(u).optString("name", u));
                }
                JSONObject grp = new JSONObject(); grp.put("id", gid); grp.put("name", gName);
                grp.put("members", members); grp.put("memberNames", memberNames); grp.put("keyB64", keyB64);
                state.optJSONObject("groups").put(gid, grp); saveEncryptedState();
                
                for (CheckBox cb : checks) {
                    if (!cb.isChecked()) continue; String target = cb.getTag().toString();
                    // A checked member without a derived key is skipped here but stays in the
                    // member list, so group packets still name them as a target.
                    SecretKey k = sharedKeys.get(target); if (k == null) continue;
                    JSONObject inv = new JSONObject(); inv.put("kind", "group_invite"); inv.put("gid", gid);
                    inv.put("name", gName); inv.put("members", members); inv.put("memberNames", memberNames);
                    inv.put("keyB64", keyB64); byte[] iv = new byte[12]; new SecureRandom().nextBytes(iv);
                    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                    c.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(128, iv));
                    byte[] ct = c.doFinal(inv.toString().getBytes(StandardCharsets.UTF_8));
                    JSONObject pkt = new JSONObject(); pkt.put("type", "direct"); pkt.put("to", target);
                    pkt.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
                    pkt.put("ct", Base64.encodeToString(ct, Base64.NO_WRAP));
                    ws.send(pkt.toString());
                }
                ((AlertDialog) card.getTag()).dismiss(); renderConversationList(); openChat(gid);
            } catch (Exception ignored) {}
        });
        card.addView(createBtn); showThemedDialog(card);
    }

    /**
     * Enables the alias for the chosen mode and disables the other three; a mode not in the map
     * disables all four. DONT_KILL_APP keeps the process running while the launcher entry changes.
     */
    private void switchLauncherAlias(String mode) {
        PackageManager pm = getPackageManager(); String pkg = getPackageName();
        Map<String, String> map = new HashMap<>(); map.put("ghost", pkg + ".AliasGhost"); map.put("calc", pkg + ".AliasCalc");
        map.put("notes", pkg + ".AliasNotes"); map.put("weather", pkg + ".AliasWeather");
        for (Map.Entry<String, String> e : map.entrySet()) {
            pm.setComponentEnabledSetting(new ComponentName(pkg, e.getValue()),
                e.getKey().equals(mode) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        }
        Toast.makeText(this, "✅ Icône d'accueil Android modifiée", Toast.LENGTH_LONG).show();
    }

    /**
     * Direct contacts only. Without microphone permission it requests it with code 101 and
     * returns. Otherwise it sends the offer, shows the call dialog and starts streaming at once,
     * without waiting for an answer.
     */
    private void startNativeEncryptedCall(String targetUid) {
        if (targetUid == null || targetUid.startsWith("grp_")) return;
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 101); return;
        }
        callPeerUid = targetUid; sendCallSignal(targetUid, "offer", null, null);
        showActiveCallDialog("Appel chiffré AES-256 en cours..."); startEncryptedAudioLoop();
    }
    /**
     * Only audio chunks carry an encrypted payload; offer, answer and hangup hold just the signal
     * name and recipient, and iv and ct are added only when given.
     */
    private void sendCallSignal(String to, String sig, String ivB64, String ctB64) {
        if (ws == null) return;
        try {
            JSONObject pkt = new JSONObject(); pkt.put("type", "call_signal"); pkt.put("to", to); pkt.put("sig", sig);
            if (ivB64 != null) pkt.put("iv", ivB64); if (ctB64 != null) pkt.put("ct", ctB64);
            ws.send(pkt.toString());
        } catch (Exception ignored) {}
    }
    /**
     * An offer is shown only when no call is running and the caller is not a blocked contact;
     * callers who are not saved contacts can ring too. Audio is accepted only during a call and
     * only from callPeerUid, decrypted with that peer's key and written straight to the track. A
     * hangup stops the local call without sending one back.
     */
    private void handleEncryptedCallSignal(JSONObject data) {
        String sig = data.optString("sig"), from = data.optString("from");
        JSONObject caller = state.optJSONObject("peers") != null ? state.optJSONObject("peers").optJSONObject(from) : null;
        if ("offer".equals(sig) && !inCall && (caller == null || !caller.optBoolean("blocked"))) {
            // callPeerUid is set as soon as the offer arrives, before the user answers or refuses.
            callPeerUid = from; LinearLayout card = makeDialogCard("📞 Appel Chiffré Entrant");
            TextView msg = new TextView(this); msg.setText(from + " vous appelle sur un canal vocal chiffré AES-256-GCM.");
            msg.setTextColor(colMuted); msg.setPadding(0, 0, 0, dp(12)); card.addView(msg);
            Button accBtn = makeDialogButton("📞 Décrocher", colAccent, colOnAccent);
            accBtn.setOnClickListener(v -> {
                ((AlertDialog) card.getTag()).dismiss();
                if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 101); return;
                }
                // Answering sends only the answer signal; from then on both sides stream
                // independently on their own audio threads.
                sendCallSignal(callPeerUid, "answer", null, null); showActiveCallDialog("En communication chiffrée AES-256"); startEncryptedAudioLoop();
            });
            card.addView(accBtn); Button refBtn = makeDialogButton("⏹️ Refuser", colDanger, Color.WHITE);
            refBtn.setOnClickListener(v -> { ((AlertDialog) card.getTag()).dismiss(); sendCallSignal(from, "hangup", null, null); });
            card.addView(refBtn); showThemedDialog(card);
        } else if ("audio".equals(sig) && inCall && from.equals(callPeerUid)) {
            try {
                SecretKey k = sharedKeys.get(callPeerUid); if (k == null || audioTrack == null) return;
                byte[] iv = Base64.decode(data.optString("iv"), Base64.NO_WRAP), ct = Base64.decode(data.optString("ct"), Base64.NO_WRAP);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, iv));
                byte[] pcm = c.doFinal(ct); audioTrack.write(pcm, 0, pcm.length);
            } catch (Exception ignored) {}
        } else if ("hangup".equals(sig)) stopEncryptedAudioLoop(false);
    }
    /**
     * Built directly rather than through showThemedDialog and made non-cancellable, so back
     * presses and outside taps cannot hide it; hang-up or stopEncryptedAudioLoop closes it. An
     * older call dialog still showing is dismissed first.
     */
    private void showActiveCallDialog(String status) {
        if (activeCallDialog != null && activeCallDialog.isShowing()) activeCallDialog.dismiss();
        LinearLayout card = makeDialogCard("🎙️ Appel Audio Chiffré");
        TextView st = new TextView(this); st.setText(status); st.setTextColor(colMuted); st.setPadding(0, 0, 0, dp(14)); card.addView(st);
        Button hangBtn = makeDialogButton("⏹️ Raccrocher", colDanger, Color.WHITE);
        hangBtn.setOnClickListener(v -> stopEncryptedAudioLoop(true)); card.addView(hangBtn);
        activeCallDialog = new AlertDialog.Builder(this).setView(card).setCancelable(false).create();
        
        // Fond transparent sur la fenêtre d'appel actif
        if (activeCallDialog.getWindow() != null) {
            activeCallDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        activeCallDialog.show();
    }
    /**
     * The inCall guard keeps a second thread from starting. At 8000 samples per second, mono and
     * 16-bit, audio is 16000 bytes per second, so each 1600-byte read is 800 samples, about 100
     * ms, giving roughly ten encrypted packets per second, each with its own random IV. The loop
     * ends when inCall turns false, and any exception ends the thread silently.
     */
    private void startEncryptedAudioLoop() {
        if (inCall) return; inCall = true;
        new Thread(() -> {
            try {
                int sampleRate = 8000; int bufSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1600);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
                audioRecord.startRecording(); audioTrack.play(); byte[] buf = new byte[1600]; SecureRandom rng = new SecureRandom();
                while (inCall) {
                    int read = audioRecord.read(buf, 0, buf.length);
                    if (read > 0 && callPeerUid != null) {
                        SecretKey k = sharedKeys.get(callPeerUid); if (k == null) continue;
                        byte[] iv = new byte[12]; rng.nextBytes(iv);
                        Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(128, iv));
                        // Only the bytes actually read are encrypted, so a short read sends a
                        // shorter packet.
                        byte[] ct = c.doFinal(buf, 0, read); sendCallSignal(callPeerUid, "audio", Base64.encodeToString(iv, Base64.NO_WRAP), Base64.encodeToString(ct, Base64.NO_WRAP));
                    }
                }
            } catch (Exception ignored) {}
        }).start();
    }
    /**
     * Clearing inCall first lets the audio thread leave its loop; then the peer is told if asked,
     * and recorder and track are stopped, released and cleared. The dialog is dismissed through
     * the main handler, so this method can be called from any thread.
     */
    private void stopEncryptedAudioLoop(boolean notify) {
        inCall = false; if (notify && callPeerUid != null) sendCallSignal(callPeerUid, "hangup", null, null);
        try { if (audioRecord != null) { audioRecord.stop(); audioRecord.release(); audioRecord = null; } } catch (Exception ignored) {}
        try { if (audioTrack != null) { audioTrack.stop(); audioTrack.release(); audioTrack = null; } } catch (Exception ignored) {}
        mainHandler.post(() -> { if (activeCallDialog != null && activeCallDialog.isShowing()) activeCallDialog.dismiss(); });
    }

    // Vérification des mises à jour (fichier JSON de version)
    private void checkForOtaUpdates(boolean manual) {
        // Jeton temporel ajouté à l'URL d'appel
        Request req = new Request.Builder()
                .url(System.getProperty("ghostchat.version_url", VERSION_URL) + "?t=" + System.currentTimeMillis())
                .build();
                
        // The request runs on an OkHttp thread, so results are posted to the main handler before
        // touching views; manual decides whether the failure and already-current cases show a
        // toast.
        httpClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (manual) mainHandler.post(() -> Toast.makeText(MainActivity.this, "Serveur de mise à jour injoignable", Toast.LENGTH_SHORT).show());
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A failed or empty response is closed and ignored without telling the user.
                if (!response.isSuccessful() || response.body() == null) { response.close(); return; }
                try {
                    JSONObject verData = new JSONObject(response.body().string());
                    String remoteVer = verData.optString("version", APP_VERSION);
                    String notes = verData.optString("notes", "");
                    String apkUrl = verData.optString("apk_url", "https://chat.ghostrelay.example/ghostchat.apk");
                    // Versions are compared part by part as integers, with missing parts read as
                    // 0. Example: remote 4.5.1 against 4.5.0 differs at the third part and gives
                    // 1, so an update is offered; 4.5 against 4.5.0 compares equal. A non-numeric
                    // part throws, and the catch ends the check without a message.
                    String[] rv = remoteVer.split("\\."), lv = APP_VERSION.split("\\."); int order = 0;
                    for (int i = 0; order == 0 && i < Math.max(rv.length, lv.length); i++)
                        order = Integer.compare(i < rv.length ? Integer.parseInt(rv[i]) : 0, i < lv.length ? Integer.parseInt(lv[i]) : 0);
                    // Déclenchement de la mise à jour uniquement si la version distante est strictement supérieure
                    final boolean isNewerVersion = order > 0;
                    
                    mainHandler.post(() -> {
                        if (isNewerVersion) {
                            LinearLayout card = makeDialogCard("🚀 Mise à jour v" + remoteVer);
                            
                            TextView desc = new TextView(MainActivity.this);
                            desc.setText("Version installée : v" + APP_VERSION + "\n\nNouveautés :\n" + notes);
                            desc.setTextColor(colMuted);
                            desc.setTextSize(13);
                            desc.setPadding(0, 0, 0, dp(12));
                            card.addView(desc);
                            
                            Button dlBtn = makeDialogButton("⚡ Télécharger & Installer", colAccent, colOnAccent);
                            dlBtn.setOnClickListener(v -> {
                                ((AlertDialog) card.getTag()).dismiss();
                                // The download URL, with a time parameter appended, opens in
                                // whatever app handles ACTION_VIEW for it; a missing apk_url field
                                // falls back to the built-in default.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl + "?t=" + System.currentTimeMillis()));
                                startActivity(intent);
                            });
                            card.addView(dlBtn);
                            
                            showThemedDialog(card);
                        } else if (manual) {
                            Toast.makeText(MainActivity.this, "✅ Vous êtes à jour (v" + APP_VERSION + ")", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Ends any call first, while the socket can still carry the hangup, then drops the vault key,
     * private key, pairwise keys and open chat, cancels the socket and shows the lock screen. With
     * vaultKey null, later saves do nothing and socket failures no longer trigger reconnects.
     */
    private void lockVault() {
        stopEncryptedAudioLoop(true);
        vaultKey = null; myPrivateKey = null; sharedKeys.clear(); activeChatId = null; currentScreenMode = 0;
        if (ws != null) { ws.cancel(); ws = null; }
        showLockScreen();
    }
}
