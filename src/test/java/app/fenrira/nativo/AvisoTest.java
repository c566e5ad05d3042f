/*
 * Drives AvisoService directly with RemoteMessages built as key/value data and checks what the
 * shadow NotificationManager holds. It also checks how MainActivity reacts to a new token, a
 * notice tap and the notification permission request made through the PBApp bridge. Each test gets
 * a fresh service from cria. Tests that touch the page first open the screen with Abre, because
 * the token, tap and permission paths act on that activity's WebView.
 */
package app.fenrira.nativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

// Jobs 5 (push notice), 6 (push token), 7 (notice tap into the open app) and 17 (notification
// permission), with messages built as FCM delivers them.
@RunWith(RobolectricTestRunner.class)
public class AvisoTest {
    /**
     * Exact script the tests expect in the page after a new token and after the permission answer.
     */
    static final String PBFCM = "window.dispatchEvent(new Event('pbfcm'))";
    AvisoService s;
    ShadowNotificationManager nm;
    NotificationManager gerente;

    /**
     * setupService creates the service and runs onCreate; nm is the shadow used to count and read
     * the notifications it posts.
     */
    @Before public void cria() {
        s = Robolectric.setupService(AvisoService.class);
        gerente = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        nm = shadowOf(gerente);
    }

    /**
     * Takes alternating keys and values, so msg("title", "A", "tag", "t") adds two data entries;
     * an odd count throws at kv[i + 1].
     */
    static RemoteMessage msg(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("x");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        return b.build();
    }

    @Test public void avisoNaBandejaAbreOAppNoLink() {
        ActivityController<MainActivity> c = Abre.tela(Abre.lancador());
        s.onMessageReceived(msg("title", "Sala aberta", "body", "Entre já", "url", "/sala?id=3", "tag", "sala"));
        // The notice is posted under the message's tag with id 1, on a channel that must already
        // exist.
        assertEquals(1, nm.size());
        assertNotNull(gerente.getNotificationChannel(AvisoService.CANAL));
        Notification n = nm.getNotification("sala", 1);
        assertEquals(AvisoService.CANAL, n.getChannelId());
        // The small icon must be the drawable ic_stat; the non-zero check guards against
        // getIdentifier returning 0 when the name is not found.
        assertEquals(s.getResources().getIdentifier("ic_stat", "drawable", s.getPackageName()), n.getSmallIcon().getResId());
        assertTrue(n.getSmallIcon().getResId() != 0);
        assertEquals("Sala aberta", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Entre já", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent of the PendingIntent targets MainActivity and carries the url extra
        // that newIntent then hands to the open screen.
        Intent it = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        // The tap reaches the open screen, which loads the notice's page.
        c.newIntent(it);
        assertEquals("https://fenrira.app/sala?id=3", shadowOf(c.get().web).getLastLoadedUrl());
    }

    @Test public void mesmaEtiquetaSubstituiESemTextoNadaAparece() {
        // A second message with the same tag "t" replaces the first, so the count stays 1, and
        // having no title falls back to "PB Mobile".
        s.onMessageReceived(msg("title", "Um", "tag", "t"));
        s.onMessageReceived(msg("body", "Dois", "tag", "t"));
        assertEquals(1, nm.size());
        assertEquals("PB Mobile", nm.getNotification("t", 1).extras.getString(Notification.EXTRA_TITLE));
        // An untagged body-only message is a new entry (2), while an empty title with no body
        // posts nothing even with a url and tag.
        s.onMessageReceived(msg("body", "Três"));
        assertEquals(2, nm.size());
        s.onMessageReceived(msg("title", "", "url", "/x", "tag", "u"));
        assertEquals(2, nm.size());
    }

    /**
     * Untagged notices must not overwrite each other, and the older PendingIntent must keep its
     * own "/um" extra rather than the later "/dois".
     */
    @Test public void avisosSemEtiquetaGuardamCadaUmSeuLink() throws Exception {
        s.onMessageReceived(msg("title", "Um", "url", "/um"));
        Notification velho = nm.getAllNotifications().get(0);
        Thread.sleep(5);   // the next notice comes later, as a push does
        s.onMessageReceived(msg("title", "Dois", "url", "/dois"));
        assertEquals(2, nm.size());
        assertEquals("/um", shadowOf(velho.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    /**
     * The list is signed by a fresh key the app does not hold, so the dominios payload is refused.
     * The title and body in the same message are not shown either, nothing is saved, the version
     * stays 0 and the screen is not blocked despite min 99.
     */
    @Test public void listaDeDominiosNaoAssinadaNaoMostraNemMudaNada() throws Exception {
        MainActivity a = Abre.tela();
        String lista = DominiosTest.assinada(java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair(),
                DominiosTest.lista(9, 99, "\"example.com\"", ""));
        s.onMessageReceived(msg("dominios", lista, "title", "Oi", "body", "x"));
        assertEquals(0, nm.size());
        assertFalse(new File(s.getFilesDir(), "lista.json").exists());
        assertEquals(0, Dominios.atual().v);
        assertFalse(a.bloqueado);
    }

    @Test public void tokenGuardadoUmaVezEAvisaOSite() {
        MainActivity a = Abre.tela();
        // The first token is stored in the Fcm preferences and fires PBFCM in the page.
        s.onNewToken("tok1");
        assertEquals("tok1", Fcm.sp(a).getString("token", ""));
        assertEquals(PBFCM, shadowOf(a.web).getLastEvaluatedJavascript());
        // Marker script: if it is still the last one evaluated, a repeated identical token made
        // the page evaluate nothing.
        a.web.evaluateJavascript("marca", null);
        s.onNewToken("tok1");
        assertEquals("marca", shadowOf(a.web).getLastEvaluatedJavascript());
        MainActivity.Ponte p = Abre.ponte(a);
        // A site page is started before the token is read back through the bridge.
        Abre.pagina(a, "https://fenrira.app/");
        assertEquals("tok1", p.fcmToken());
    }

    @Test public void toqueNoAvisoComOAppAberto() throws Exception {
        ActivityController<MainActivity> c = Abre.tela(Abre.lancador());
        MainActivity a = c.get();
        String[][] casos = {{"/loja", "https://fenrira.app/loja"}, {"//example.com/x", "https://fenrira.app/"},
            {"https://example.com/x", "https://fenrira.app/"}};
        for (String[] k : casos) {
            c.newIntent(new Intent(a, MainActivity.class).putExtra("url", k[0]));
            assertEquals(k[0], k[1], shadowOf(a.web).getLastLoadedUrl());
        }
        // During a match nothing loads under the game.
        Abre.lanca(a, "https://fenrira.app/jogo", Abre.sessao());
        // Once the match has launched, the /loja tap leaves the last loaded URL at the home.
        c.newIntent(new Intent(a, MainActivity.class).putExtra("url", "/loja"));
        assertEquals("https://fenrira.app/", shadowOf(a.web).getLastLoadedUrl());
    }

    @Test public void permissaoDeAvisoPedidaUmaVez() {
        MainActivity a = Abre.tela();
        MainActivity.Ponte p = Abre.ponte(a);
        ShadowActivity sa = shadowOf(a);
        // Before any site page has started, askNotif requests nothing.
        p.askNotif();
        assertNull(sa.getLastRequestedPermission());
        Abre.pagina(a, "https://fenrira.app/");
        p.askNotif();
        ShadowActivity.PermissionsRequest r = sa.getLastRequestedPermission();
        assertEquals(MainActivity.REQ_NOTIF, r.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, r.requestedPermissions[0]);
        // Marker, so the next assertion proves PBFCM came from the permission result.
        a.web.evaluateJavascript("marca", null);
        // Even a denial fires PBFCM.
        a.onRequestPermissionsResult(MainActivity.REQ_NOTIF, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PBFCM, shadowOf(a.web).getLastEvaluatedJavascript());
        p.askNotif();
        // Identity check: a third askNotif makes no new request, so the permission is asked only
        // once.
        assertTrue(r == sa.getLastRequestedPermission());
    }
}
