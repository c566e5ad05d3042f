/*
 * Exercises domain list handling. The Ed25519 verifier is checked against a fixed vector and
 * against JDK signatures. Signed lists are accepted or refused in the files folder. Hosts are
 * matched against listed domains, the sync falls back when nothing answers, and the update dialog
 * blocks the app when a list raises the minimum. The helpers build the list JSON, wrap it with
 * data and sig, and cut the JDK public key down to the raw 32 bytes Dominios takes.
 */
package app.fenrira.nativo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

// Jobs 2 (sync), 3 (signed list) and 4 (update block), with Ed25519 under them. Lists are signed
// by a key of the test's own and go only through the methods that take a key.
@RunWith(RobolectricTestRunner.class)
public class DominiosTest {
    /**
     * Static and created once, so every test in the JVM signs with the same key; pasta is the app
     * files folder holding lista.json and ativo.txt.
     */
    static KeyPair chave;
    File pasta;

    @Before public void prepara() throws Exception {
        if (chave == null) chave = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        pasta = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * The JDK's X.509 encoding of an Ed25519 key is a 12-byte header followed by the 32-byte raw
     * key (44 bytes in all), so the last 32 bytes are the raw key.
     */
    static byte[] pub(KeyPair k) {
        byte[] e = k.getPublic().getEncoded();
        return Arrays.copyOfRange(e, e.length - 32, e.length);
    }

    /**
     * Signs the UTF-8 bytes of data exactly as given and stores data as a JSON string next to the
     * base64 signature, so the verifier checks the same bytes.
     */
    static String assinada(KeyPair k, String data) throws Exception {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(k.getPrivate());
        s.update(data.getBytes("UTF-8"));
        return new JSONObject().put("data", data).put("sig", Base64.getEncoder().encodeToString(s.sign())).toString();
    }

    /**
     * dominios and espelhos are raw JSON fragments, e.g. lista(3, 0, "\"x.ch\"", "") gives
     * {"v":3,"min":0,"apk":"/baixar/novo.apk","d":["x.ch"],"m":[]}.
     */
    static String lista(long v, long min, String dominios, String espelhos) {
        return "{\"v\":" + v + ",\"min\":" + min + ",\"apk\":\"/baixar/novo.apk\",\"d\":[" + dominios + "],\"m\":[" + espelhos + "]}";
    }

    @Test public void ed25519() throws Exception {
        byte[] pub = Dominios.hex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a");
        byte[] sig = Dominios.hex("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b");
        // A fixed key and signature over the empty message must verify, and flipping one bit of
        // the signature must make it fail.
        assertTrue(Ed25519.verifica(pub, new byte[0], sig));
        sig[10] ^= 1;
        assertFalse(Ed25519.verifica(pub, new byte[0], sig));

        byte[] msg = "lista de dominios".getBytes("UTF-8");
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(chave.getPrivate());
        s.update(msg);
        byte[] jdk = s.sign();
        // The verifier must accept what the JDK signer produced, and must reject it after one
        // message bit is flipped.
        assertTrue(Ed25519.verifica(pub(chave), msg, jdk));
        msg[0] ^= 1;
        assertFalse(Ed25519.verifica(pub(chave), msg, jdk));
    }

    @Test public void listaAssinadaMaisNovaESalvaEUsada() throws Exception {
        // The accepted list is written, read back by le, becomes Dominios.atual, and its first
        // domain becomes the saved active one.
        assertTrue(Dominios.aceita(pasta, assinada(chave, lista(3, 0, "\"fenrira.ch\",\"fenrira.app\"", "\"https://espelho.example/d.json\"")), pub(chave)));
        assertArrayEquals(new String[]{"fenrira.ch", "fenrira.app"}, Dominios.le(pasta).d);
        assertEquals(3, Dominios.atual().v);
        assertEquals("fenrira.ch", Dominios.ativoGuardado());
        assertEquals("/baixar/novo.apk", Dominios.atual().apk);
    }

    @Test public void listasRecusadasNaoMudamNada() throws Exception {
        String d = "\"fenrira.app\"";
        assertTrue(Dominios.aceita(pasta, assinada(chave, lista(5, 0, d, "")), pub(chave)));
        String salva = Dominios.leTexto(new File(pasta, "lista.json"));
        // In order: same version, older version, uppercase domain, localhost, an http mirror, an
        // empty domain list, a different key, and a signature that is not base64.
        String[] recusadas = {
            assinada(chave, lista(5, 0, d, "")),
            assinada(chave, lista(4, 0, d, "")),
            assinada(chave, lista(6, 0, "\"Fenrira.app\"", "")),
            assinada(chave, lista(6, 0, "\"localhost\"", "")),
            assinada(chave, lista(6, 0, d, "\"http://espelho.example/d.json\"")),
            assinada(chave, lista(6, 0, "", "")),
            assinada(KeyPairGenerator.getInstance("Ed25519").generateKeyPair(), lista(6, 0, d, "")),
            "{\"data\":" + JSONObject.quote(lista(6, 0, d, "")) + ",\"sig\":\"não é base64\"}",
        };
        // Each refusal must leave lista.json byte-for-byte as saved and the current version at 5.
        for (String r : recusadas) {
            assertFalse(r, Dominios.aceita(pasta, r, pub(chave)));
            assertEquals(salva, Dominios.leTexto(new File(pasta, "lista.json")));
            assertEquals(5, Dominios.atual().v);
        }
        // The app's own key refuses a list signed by any other.
        assertFalse(Dominios.aceita(assinada(chave, lista(7, 0, d, ""))));
    }

    @Test public void hostDaListaOuSubdominio() {
        String[] d = {"fenrira.app", "pointblankmobile.ch"};
        // Matching ignores case and accepts subdomains only on a dot boundary, so "xfenrira.app"
        // and "fenrira.app.example.com" give null, as does a null host.
        assertEquals("fenrira.app", Dominios.dominioDe("fenrira.app", d));
        assertEquals("fenrira.app", Dominios.dominioDe("www.FENRIRA.app", d));
        assertEquals("pointblankmobile.ch", Dominios.dominioDe("a.b.pointblankmobile.ch", d));
        assertNull(Dominios.dominioDe("xfenrira.app", d));
        assertNull(Dominios.dominioDe("fenrira.app.example.com", d));
        assertNull(Dominios.dominioDe(null, d));
        // hostOk checks the app's own domains: fenrira.ch passes and fenrira.com does not.
        assertTrue(Dominios.hostOk("fenrira.ch"));
        assertFalse(Dominios.hostOk("fenrira.com"));
    }

    @Test public void semRespostaFicaODominioAtivoGuardado() throws Exception {
        Dominios.escreve(new File(pasta, "ativo.txt"), "pointblankmobile.es");
        long t0 = System.currentTimeMillis();
        // With no answer, the sync returns the saved domain within 8 s and leaves ativo.txt as it
        // was.
        assertEquals("pointblankmobile.es", Dominios.sincroniza());
        assertTrue(System.currentTimeMillis() - t0 < 8000);
        assertEquals("pointblankmobile.es", Dominios.leTexto(new File(pasta, "ativo.txt")));
        // A saved domain that left the list gives way to the list's first.
        Dominios.escreve(new File(pasta, "ativo.txt"), "example.com");
        // The sync returns the list's first domain but does not rewrite ativo.txt.
        assertEquals("fenrira.app", Dominios.sincroniza());
        assertEquals("example.com", Dominios.leTexto(new File(pasta, "ativo.txt")));
    }

    @Test public void textoDeAtualizarNoIdiomaDoAparelho() {
        Locale antes = Locale.getDefault();
        try {
            // "in" and "id" are the old and new codes for Indonesian and must give the same text;
            // "fr" has no entry and falls back to English.
            String[][] casos = {{"in", "Perbarui"}, {"id", "Perbarui"}, {"th", "อัปเดต"}, {"pt", "Atualizar"},
                {"vi", "Cập nhật"}, {"fr", "Update"}};
            for (String[] k : casos) {
                Locale.setDefault(new Locale(k[0]));
                assertEquals(k[0], k[1], MainActivity.textoAtualizar()[2]);
            }
        } finally {
            // Restores the JVM default so other tests do not run in the last locale set.
            Locale.setDefault(antes);
        }
    }

    @Test public void versaoAbaixoDoMinimoBloqueia() throws Exception {
        // A list with min 9 makes the next screen open blocked behind a dialog that cannot be
        // cancelled.
        assertTrue(Dominios.aceita(pasta, assinada(chave, lista(2, 9, "\"fenrira.app\"", "")), pub(chave)));
        MainActivity a = Abre.tela();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("Update PB Mobile", shadowOf(d).getTitle().toString());
        // The positive button opens the list's apk path joined to its domain, and the dialog stays
        // up so the app remains blocked.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://fenrira.app/baixar/novo.apk", it.getDataString());
        assertTrue(d.isShowing());
        // One dialog only, and no match starts after it.
        a.confereMin();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(d, ShadowDialog.getLatestDialog());
        assertTrue(a.trata(Uri.parse("https://fenrira.app/jogo?mode=dm")));
        assertFalse(a.lancando);
        assertNull(shadowOf(a.web).getLastEvaluatedJavascriptCallback());
    }
}
