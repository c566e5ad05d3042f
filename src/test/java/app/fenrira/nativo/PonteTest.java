package app.fenrira.nativo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

// Jobs 15 (microphone), 16 (file picker), 18 (bridge reads), 19 (prefetch) and 20 (attestation),
// through the clients and the bridge that MainActivity registers.
@RunWith(RobolectricTestRunner.class)
public class PonteTest {
    MainActivity a;
    MainActivity.Ponte p;
    WebChromeClient chrome;
    HttpServer servidor;

    @Before public void abre() {
        a = Abre.tela();
        p = Abre.ponte(a);
        // The client comes from the WebView's shadow, so each test calls the very instance the
        // activity registered rather than a new one.
        chrome = shadowOf(a.web).getWebChromeClient();
        // The bridge reads and att below answer only while this page is current, as
        // leiturasSoNumaPaginaAceita and atestadoDaBibliotecaNativa show by switching away.
        Abre.pagina(a, "https://fenrira.app/");
    }

    /**
     * servidor stays null in tests that never call serve; stop(0) closes without waiting for open
     * exchanges.
     */
    @After public void fecha() { if (servidor != null) servidor.stop(0); }

    // The page's request, recording the answer.
    static class Pedido extends PermissionRequest {
        final String[] recursos;
        String[] dado;
        boolean negado;
        Pedido(String... r) { recursos = r; }
        @Override public Uri getOrigin() { return Uri.parse("https://fenrira.app"); }
        @Override public String[] getResources() { return recursos; }
        /**
         * Keeping the exact array lets the test see which of the asked resources were granted, not
         * just that a grant happened.
         */
        @Override public void grant(String[] r) { dado = r; }
        @Override public void deny() { negado = true; }
    }

    /**
     * Four cases. Audio plus video with no system permission asks for RECORD_AUDIO under REQ_MIC
     * and grants nothing yet, then grants only audio. A denied result denies the page. A
     * video-only request is denied at once. Once RECORD_AUDIO is held, audio is granted without
     * any system request.
     */
    @Test public void microfoneDepoisDaPermissaoDoSistema() {
        Pedido ok = new Pedido(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(ok);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(MainActivity.REQ_MIC, r.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, r.requestedPermissions);
        assertNull(ok.dado);
        // This result is what completes the pending page request; before it, ok.dado was still
        // null.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, ok.dado);

        Pedido nao = new Pedido(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(nao);
        // Answering under REQ_MIC ties this denial to the pending request nao, which must end
        // denied with nothing granted.
        a.onRequestPermissionsResult(MainActivity.REQ_MIC, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(nao.negado);
        assertNull(nao.dado);

        Pedido video = new Pedido(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(video);
        assertTrue(video.negado);

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Pedido direto = new Pedido(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(direto);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, direto.dado);
    }

    /**
     * Fixed parameters for a single image pick; createIntent supplies the GET_CONTENT intent that
     * the test expects the activity to launch.
     */
    static class Escolha extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /**
     * The page's callback must run exactly once per chooser. A second result for the same launch
     * is ignored, leaving one answer, and a cancel still answers, with null, as the second entry.
     */
    @Test public void seletorDeArquivoCompletaUmaVez() {
        List<Uri[]> respostas = new ArrayList<>();
        ValueCallback<Uri[]> cb = respostas::add;
        assertTrue(chrome.onShowFileChooser(a.web, cb, new Escolha()));
        Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.getAction());
        Uri foto = Uri.parse("content://fotos/1");
        shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(foto));
        shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(foto));
        assertEquals(1, respostas.size());
        assertArrayEquals(new Uri[]{foto}, respostas.get(0));

        assertTrue(chrome.onShowFileChooser(a.web, cb, new Escolha()));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, respostas.size());
        assertNull(respostas.get(1));
    }

    /**
     * The same calls give 1 and the stored token on the accepted page, but 0 and an empty string
     * on another host and on plain http, so both scheme and host decide.
     */
    @Test public void leiturasSoNumaPaginaAceita() {
        Fcm.guarda(a, "tok9");
        assertEquals(1, p.versionCode());
        assertEquals("tok9", p.fcmToken());
        for (String outra : new String[]{"https://example.com/", "http://fenrira.app/"}) {
            Abre.pagina(a, outra);
            assertEquals(0, p.versionCode());
            assertEquals("", p.fcmToken());
        }
    }

    /**
     * pfThread is null when no prefetch started; the timed join keeps a stuck download from
     * hanging the test.
     */
    void espera() throws InterruptedException {
        Thread t = a.pfThread;
        if (t != null) t.join(10000);
    }

    JSONObject estado() throws Exception { return new JSONObject(p.prefetchStatus()); }

    // A server on this machine, with home pointed at it.
    void serve(HttpHandler h) throws Exception {
        // Port 0 lets the system pick a free port, read back below to build home.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", h);
        servidor.start();
        MainActivity.home = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
    }

    /**
     * Of four entries, a1's file already sits in the cache as "guardado" (8 bytes) and is not
     * requested. "../fora" is neither fetched nor written outside the cache, and "c.txt" is
     * requested as "/c.txt". All four count as done, and bytes are 70000 + 8 + 3 = 70011. Files
     * are named api, underscore, last path segment, with the query dropped: a2_m1.bin.
     */
    @Test public void preDownloadParaOCache() throws Exception {
        byte[] m1 = new byte[70000];
        List<String> pedidos = new ArrayList<>();
        serve(x -> {
            pedidos.add(x.getRequestURI().toString());
            byte[] b = x.getRequestURI().getPath().equals("/mapas/m1.bin") ? m1 : "abc".getBytes();
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        File cache = new File(a.getFilesDir(), "cache");
        cache.mkdirs();
        Dominios.escreve(new File(cache, "a1_b.png"), "guardado");
        // A connected Wi-Fi network is what makes the status report wifi as true.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        p.prefetch("[{\"api\":\"a2\",\"u\":\"/mapas/m1.bin?v=3\"},{\"api\":\"a1\",\"u\":\"/s/b.png\"},"
                + "{\"api\":\"../fora\",\"u\":\"/x.bin\"},{\"api\":\"a3\",\"u\":\"c.txt\"}]");
        espera();
        JSONObject e = estado();
        assertFalse(e.getBoolean("run"));
        assertEquals(4, e.getInt("done"));
        assertEquals(4, e.getInt("total"));
        assertEquals(70000 + 8 + 3, e.getLong("bytes"));
        assertTrue(e.getBoolean("wifi"));
        assertEquals(List.of("/mapas/m1.bin?v=3", "/c.txt"), pedidos);
        assertEquals(70000, new File(cache, "a2_m1.bin").length());
        assertEquals("abc", Dominios.leTexto(new File(cache, "a3_c.txt")));
        assertFalse(new File(a.getFilesDir(), "fora_x.bin").exists());
    }

    @Test public void pausaRetomaECancela() throws Exception {
        // Each request is answered only when the test lets it through.
        Semaphore chegou = new Semaphore(0), solta = new Semaphore(0);
        serve(x -> {
            chegou.release();
            try { solta.tryAcquire(10, TimeUnit.SECONDS); } catch (InterruptedException ignore) {}
            x.sendResponseHeaders(200, 1);
            try (OutputStream o = x.getResponseBody()) { o.write('z'); }
        });
        p.prefetch("[{\"api\":\"a\",\"u\":\"/1\"},{\"api\":\"a\",\"u\":\"/2\"},{\"api\":\"a\",\"u\":\"/3\"}]");
        assertTrue(chegou.tryAcquire(10, TimeUnit.SECONDS));
        // Pausing during the first file still lets it finish to done 1. The 400 ms wait then shows
        // no second request arrived.
        p.prefetchPause();
        solta.release();
        long fim = System.currentTimeMillis() + 10000;
        while (a.pfDone < 1 && System.currentTimeMillis() < fim) Thread.sleep(20);
        Thread.sleep(400);
        JSONObject e = estado();
        assertTrue(e.getBoolean("run"));
        assertTrue(e.getBoolean("pause"));
        assertEquals(1, e.getInt("done"));
        assertEquals(0, chegou.availablePermits());
        // A second prefetch while it runs only resumes it; a cancel then drops the file under way.
        p.prefetch("[]");
        assertTrue(chegou.tryAcquire(10, TimeUnit.SECONDS));
        assertFalse(estado().getBoolean("pause"));
        // Cancelling while /2 is in flight counts it as done (2 of 3), yet its partial file a_2 is
        // not kept, while a_1 from before stays.
        p.prefetchCancel();
        solta.release();
        espera();
        e = estado();
        assertFalse(e.getBoolean("run"));
        assertEquals(2, e.getInt("done"));
        assertEquals(3, e.getInt("total"));
        assertTrue(new File(a.getFilesDir(), "cache/a_1").isFile());
        assertFalse(new File(a.getFilesDir(), "cache/a_2").exists());
    }

    /**
     * "sala" gives the fixed value from the library used in tests. A null or 129-character
     * argument gives an empty string, as does any call once the page is on another host.
     */
    @Test public void atestadoDaBibliotecaNativa() {
        assertEquals("stub-b50e630a", p.att("sala"));
        assertEquals("", p.att(null));
        assertEquals("", p.att("x".repeat(129)));
        Abre.pagina(a, "https://example.com/");
        assertEquals("", p.att("sala"));
    }
}
