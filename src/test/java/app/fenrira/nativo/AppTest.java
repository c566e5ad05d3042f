/*
 * Checks the launcher path through Abre. After a launcher start the WebView must have JavaScript,
 * DOM storage, the app's user agent suffix and the PBApp bridge, and it must load the saved
 * domain. A notice's relative link must resolve against the home. The back key must step through
 * WebView history before it finishes the screen.
 */
package app.fenrira.nativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

// Jobs 1 (open the app) and 21 (back key).
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test public void abreOSiteDoDominioGuardadoEmTelaCheia() throws Exception {
        // App.onCreate gave Dominios its folder: the saved active domain is the one the sync keeps.
        Dominios.escreve(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ativo.txt"), "fenrira.ch");
        MainActivity a = Abre.tela();
        // Under this test run the push setup flag is expected to stay false.
        assertFalse(App.fcmOk);
        WebSettings s = a.web.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertTrue(s.getUserAgentString().endsWith("FenriRaApp/1"));
        ShadowWebView w = shadowOf(a.web);
        assertNotNull(w.getJavascriptInterface("PBApp"));
        assertEquals("https://fenrira.ch/", w.getLastLoadedUrl());
        assertEquals("https://fenrira.ch/", MainActivity.home);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test public void abreOLinkRelativoDeUmAviso() {
        MainActivity a = Abre.tela(Abre.lancador().putExtra("url", "/sala?id=3")).get();
        assertEquals("https://fenrira.app/sala?id=3", shadowOf(a.web).getLastLoadedUrl());
    }

    @Test public void voltarAndaNoHistoricoEDepoisFecha() {
        MainActivity a = Abre.tela();
        ShadowWebView w = shadowOf(a.web);
        w.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, w.getGoBackInvocations());
        assertFalse(a.isFinishing());
        // With no history left, back finishes the activity and the goBack count stays at 1.
        w.setCanGoBack(false);
        a.onBackPressed();
        assertEquals(1, w.getGoBackInvocations());
        assertTrue(a.isFinishing());
    }
}
