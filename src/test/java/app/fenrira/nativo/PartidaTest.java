/*
 * Covers the match path. A /jogo link goes through lancaPartida, which asks the page for its
 * storage, writes partida.json, sessao.json and the preferences, and starts JogoActivity. Coming
 * back clears the match state and runs a script that either returns to the saved page or reloads
 * it. A new MainActivity after a process death restores from those preferences. Logs in java.log
 * and jogo.log reach the page 8 s after relata. A renderer death recreates the screen unless
 * deaths come too fast.
 */
package app.fenrira.nativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

// Jobs 8 to 14: link routing, the match launch, the game screen, coming back, restoring after a
// process death, the logs sent to the site and renderer death.
@RunWith(RobolectricTestRunner.class)
public class PartidaTest {
    static final String JOGO = "https://fenrira.app/jogo?mode=dm&back=/lobby%23room";
    ActivityController<MainActivity> c;
    MainActivity a;

    @Before public void abre() {
        // The death counters are static, so they are reset here so that deaths from earlier tests
        // do not count toward the close limit.
        MainActivity.mortes = 0; MainActivity.mortesT0 = 0;
        c = Abre.tela(Abre.lancador());
        a = c.get();
    }

    ShadowWebView web() { return shadowOf(a.web); }
    WebViewClient cliente() { return web().getWebViewClient(); }
    File arq(String n) { return new File(a.getFilesDir(), n); }

    /**
     * Takes the screen out and back, as when the game screen ends, then idles the main looper so
     * posted work runs.
     */
    void volta() { c.pause().stop().restart().resume(); shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void linkDeJogoAbreAPartidaNativa() throws Exception {
        // Once the page answers, the app must start JogoActivity and mark emJogo. It writes url
        // and sid to partida.json, with bat null because the answer has none, writes the sess
        // string verbatim to sessao.json, keeps emPartida and voltar, and logs one line with the
        // presence flags.
        Abre.lanca(a, JOGO, Abre.sessao());
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(JogoActivity.class.getName(), it.getComponent().getClassName());
        assertTrue(a.emJogo);
        JSONObject p = new JSONObject(MainActivity.le(arq("partida.json")));
        assertEquals(JOGO, p.getString("url"));
        assertEquals("s1", p.getString("sid"));
        assertTrue(p.isNull("bat"));
        assertEquals("{\"pbweb_sid\":\"s1\"}", MainActivity.le(arq("sessao.json")));
        assertTrue(a.getPreferences(Context.MODE_PRIVATE).getBoolean("emPartida", false));
        assertEquals("https://fenrira.app/lobby#room", a.getPreferences(Context.MODE_PRIVATE).getString("voltar", ""));
        assertEquals("java: interceptou " + JOGO + " sid=true tok=true bat=false\n", MainActivity.le(arq("java.log")));
    }

    @Test public void rotasDosLinks() {
        // A watch link, mode sniper, a non-/jogo page and non-web schemes return false so the
        // WebView keeps them, and nothing is started.
        assertFalse(a.trata(Uri.parse("https://fenrira.app/jogo?mode=dm&watch=1")));
        assertFalse(a.trata(Uri.parse("https://fenrira.app/jogo?mode=sniper")));
        assertFalse(a.trata(Uri.parse("https://fenrira.app/lobby")));
        assertFalse(a.trata(Uri.parse("about:blank")));
        assertFalse(a.trata(Uri.parse("data:text/html,x")));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Off-site links return true and are handed out as ACTION_VIEW.
        assertTrue(a.trata(Uri.parse("https://example.com/x")));
        Intent outro = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outro.getAction());
        assertEquals("https://example.com/x", outro.getDataString());
        // http on a listed host is not the site either.
        assertTrue(a.trata(Uri.parse("http://fenrira.app/jogo")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        // A www subdomain of a listed host counts as the site, so this starts a launch.
        assertTrue(a.trata(Uri.parse("https://www.fenrira.app/jogo?mode=natal")));
        assertTrue(a.lancando);
    }

    @Test public void enderecoDeVoltaRefeitoNaHome() {
        // Encoded, bare-relative, protocol-relative, off-site and http addresses fall back to the
        // home, while https on another listed host is kept.
        String[][] casos = {
            {"/lobby%23room", "https://fenrira.app/lobby#room"},
            {"lobby", "https://fenrira.app/lobby"},
            {"//example.com/x", "https://fenrira.app/"},
            {"https://example.com/x", "https://fenrira.app/"},
            {"http://fenrira.ch/x", "https://fenrira.app/"},
            {"https://fenrira.ch/sala", "https://fenrira.ch/sala"},
        };
        for (String[] k : casos) {
            a.lancaPartida(Uri.parse("https://fenrira.app/jogo?back=" + k[0]));
            assertEquals(k[0], k[1], a.voltarPara);
            // Answering "null" ends the pending launch so the next lancaPartida is not ignored as
            // a second one.
            web().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        }
        // With no back parameter the return address is the home.
        a.lancaPartida(Uri.parse("https://fenrira.app/jogo"));
        assertEquals("https://fenrira.app/", a.voltarPara);
    }

    @Test public void sessaoIlegivelRodaNaWebUmaVez() {
        // A "null" answer means the session is unreadable: the match URL loads in the WebView,
        // nothing starts and the log says so.
        Abre.lanca(a, JOGO, "null");
        assertEquals(JOGO, web().getLastLoadedUrl());
        assertFalse(a.emJogo);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(MainActivity.le(arq("java.log")).startsWith("java: sessao ilegivel"));
        // The same /jogo now loads in the web instead of launching again.
        ValueCallback<String> cb = web().getLastEvaluatedJavascriptCallback();
        // The same URL now returns false and evaluates no new storage script.
        assertFalse(a.trata(Uri.parse(JOGO)));
        assertSame(cb, web().getLastEvaluatedJavascriptCallback());
    }

    @Test public void segundoLancamentoIgnorado() throws Exception {
        // While the first launch waits for the page, a second /jogo evaluates no new script; after
        // the launch it is still ignored.
        cliente().onPageStarted(a.web, JOGO, null);
        ValueCallback<String> cb = web().getLastEvaluatedJavascriptCallback();
        cliente().onPageStarted(a.web, "https://fenrira.app/jogo?mode=bomb", null);
        assertSame(cb, web().getLastEvaluatedJavascriptCallback());
        cb.onReceiveValue(Abre.sessao());
        assertTrue(a.emJogo);
        cliente().onPageStarted(a.web, "https://fenrira.app/jogo?mode=bomb", null);
        assertSame(cb, web().getLastEvaluatedJavascriptCallback());
    }

    @Test public void telaDoJogo() throws Exception {
        Abre.lanca(a, JOGO, Abre.sessao());
        ActivityController<JogoActivity> jc = Robolectric.buildActivity(JogoActivity.class,
                shadowOf(a).getNextStartedActivity()).setup();
        JogoActivity j = jc.get();
        int f = j.getWindow().getAttributes().flags;
        assertTrue((f & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((f & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View d = j.getWindow().getDecorView();
        // Visibility is cleared, so the assertion proves that resume put immersive mode back.
        d.setSystemUiVisibility(0);
        jc.pause().resume();
        assertTrue((d.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // Cleared again, so that regaining window focus alone must hide the navigation bar.
        d.setSystemUiVisibility(0);
        j.onWindowFocusChanged(true);
        assertTrue((d.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // captura is called from another thread, and capturar changes only after the main looper
        // runs the posted work.
        Thread jogo = new Thread(() -> j.captura(true));
        jogo.start();
        jogo.join();
        // Applied on the UI thread, not on the game's.
        assertFalse(j.capturar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(j.capturar);
        j.captura(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(j.capturar);
        jc.pause().stop().destroy();
    }

    @Test public void voltaDaPartidaComPerifericoRecarregaERelataDepois() throws Exception {
        Abre.lanca(a, JOGO, Abre.sessao());
        // Markers left by the game. On return the touch layout is copied into localStorage,
        // pbweb_periph is set to 'kbm' and the page reloads at the return address through
        // RECARREGA. Both files are then deleted, while java.log waits for the report.
        Dominios.escreve(arq("toque_novo.json"), "{\"k\":1}");
        Dominios.escreve(arq("periph"), "");
        volta();
        assertFalse(a.emJogo);
        assertFalse(a.getPreferences(Context.MODE_PRIVATE).getBoolean("emPartida", true));
        assertEquals("try{localStorage.setItem('pbweb_touch_v1'," + JSONObject.quote("{\"k\":1}") + ")}catch(e){};"
                + "localStorage.setItem('pbweb_periph','kbm');" + MainActivity.RECARREGA
                + "(" + JSONObject.quote("https://fenrira.app/lobby#room") + ")", web().getLastEvaluatedJavascript());
        assertFalse(arq("periph").exists());
        assertFalse(arq("toque_novo.json").exists());
        assertTrue(arq("java.log").exists());
        // The page at the return address starts and finishes; 8 s later the report carries
        // java.log and the file is deleted.
        cliente().onPageStarted(a.web, "https://fenrira.app/lobby#room", null);
        cliente().onPageFinished(a.web, "https://fenrira.app/lobby#room");
        relatorio();
        assertTrue(web().getLastEvaluatedJavascript().contains("java: interceptou"));
        assertFalse(arq("java.log").exists());
    }

    @Test public void voltaDaPartidaSemPerifericoVoltaNoLugarERelataJa() throws Exception {
        Abre.lanca(a, JOGO, Abre.sessao());
        // With no periph marker the return uses VOLTA instead of a reload.
        arq("java.log").delete();
        volta();
        assertEquals(MainActivity.VOLTA + "(" + JSONObject.quote("https://fenrira.app/lobby#room") + ")",
                web().getLastEvaluatedJavascript());
        Abre.lanca(a, JOGO, Abre.sessao());
        // The second return sends its report with no page load. It holds jserr, the java line and
        // the game line, deletes java.log and keeps jogo.log.
        Dominios.escreve(arq("jogo.log"), "jogo: fim\n");
        volta();
        relatorio();
        String js = web().getLastEvaluatedJavascript();
        assertTrue(js.contains("jserr") && js.contains("java: interceptou") && js.contains("jogo: fim"));
        assertFalse(arq("java.log").exists());
        assertTrue(arq("jogo.log").exists());
    }

    @Test public void restauraDepoisQueOProcessoMorreuNaPartida() throws Exception {
        Abre.lanca(a, JOGO, Abre.sessao());
        Dominios.escreve(arq("periph"), "");
        Dominios.escreve(arq("jogo.log"), "jogo: caiu\n");
        // The process dies in the match: the next start is a new MainActivity.
        MainActivity b = Abre.tela();
        ShadowWebView w = shadowOf(b.web);
        assertEquals("https://fenrira.app/lobby#room", w.getLastLoadedUrl());
        assertFalse(b.getPreferences(Context.MODE_PRIVATE).getBoolean("emPartida", true));
        WebViewClient cl = w.getWebViewClient();
        // On page start the periph marker is removed and the saved session is put back into
        // sessionStorage from sessao.json.
        cl.onPageStarted(b.web, "https://fenrira.app/lobby#room", null);
        assertFalse(arq("periph").exists());
        assertEquals("(()=>{try{var s={\"pbweb_sid\":\"s1\"};for(var k in s)sessionStorage.setItem(k,s[k])}catch(e){}})()",
                w.getLastEvaluatedJavascript());
        // After the page finishes, the report includes the game log from before the death.
        cl.onPageFinished(b.web, "https://fenrira.app/lobby#room");
        relatorio();
        assertTrue(w.getLastEvaluatedJavascript().contains("jogo: caiu"));
        // A saved page that is not on the current home is not restored.
        b.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("emPartida", true)
                .putString("voltar", "https://fenrira.ch/sala").commit();
        assertEquals("https://fenrira.app/", shadowOf(Abre.tela().web).getLastLoadedUrl());
    }

    @Test public void anotaSaidasAnormaisNovasEMandaOFimDoLog() throws Exception {
        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        ShadowActivityManager sam = shadowOf(am);
        // One native crash and one user-requested exit. Only the crash is logged, with pss and rss
        // going from KB to MB (2048 to 2, 4096 to 4), and saidaVista records the newest timestamp,
        // 2000.
        sam.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("app.fenrira.nativo").setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setTimestamp(1000).setPss(2048).setRss(4096).setDescription("sinal 11").build());
        sam.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("app.fenrira.nativo").setReason(ApplicationExitInfo.REASON_USER_REQUESTED)
                .setTimestamp(2000).build());
        arq("java.log").delete();
        MainActivity b = Abre.tela();
        String log = MainActivity.le(arq("java.log"));
        assertEquals("saida: app.fenrira.nativo motivo " + ApplicationExitInfo.REASON_CRASH_NATIVE
                + " status 0 imp 0 pss 2 MB rss 4 MB sinal 11\n", log);
        assertEquals(2000, b.getPreferences(Context.MODE_PRIVATE).getLong("saidaVista", 0));
        // Exits already seen are not logged again.
        Abre.tela();
        assertEquals(log, MainActivity.le(arq("java.log")));

        StringBuilder longo = new StringBuilder();
        // 500 lines of 10 characters make 5000, and the report keeps only the last 4200, that is
        // substring(800); java.log is deleted after sending.
        for (int i = 0; i < 500; i++) longo.append(String.format("%09d\n", i));
        Dominios.escreve(arq("java.log"), longo.toString());
        b.relata(false);
        relatorio();
        String js = shadowOf(b.web).getLastEvaluatedJavascript();
        assertTrue(js.contains("var L=" + JSONObject.quote(longo.substring(5000 - 4200)) + ";"));
        assertFalse(arq("java.log").exists());
    }

    // The report goes to the page 8 s after relata.
    static void relatorio() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8)); }

    // The renderer of the screen that is open now dies.
    boolean morre(boolean crash) {
        MainActivity m = c.get();
        // didCrash follows the argument; the returned boolean is the client's own result from
        // onRenderProcessGone.
        boolean r = shadowOf(m.web).getWebViewClient().onRenderProcessGone(m.web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return crash; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        // Idles so the recreation the client posts has run before the caller checks c.get().
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    @Test public void rendererMorreuRecriaATela() {
        // The death is handled, the controller now holds a new activity, and one log line names
        // the lobby renderer with emJogo=false.
        assertTrue(morre(true));
        assertNotSame(a, c.get());
        assertEquals("java: renderer do lobby morreu (crash) emJogo=false\n", MainActivity.le(arq("java.log")));
    }

    @Test public void rendererMorreuNaPartidaRecriaNaVolta() throws Exception {
        Abre.lanca(a, JOGO, Abre.sessao());
        // During a match the screen is kept as it is and only recreated on return.
        morre(false);
        assertSame(a, c.get());
        volta();
        assertNotSame(a, c.get());
    }

    @Test public void maisDeTresMortesEm60sFecham() {
        // Three deaths 15 s apart each recreate the screen; the fourth comes 45 s after the first,
        // inside 60 s, so the activity finishes instead.
        for (int i = 0; i < 3; i++) {
            MainActivity m = c.get();
            morre(true);
            assertNotSame(m, c.get());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        }
        MainActivity m = c.get();
        morre(true);
        assertTrue(m.isFinishing());
    }

    @Test public void mortesEspacadasNaoFecham() {
        // With 61 s between deaths, no window holds more than one, so five deaths never finish the
        // screen.
        for (int i = 0; i < 5; i++) {
            MainActivity m = c.get();
            morre(true);
            assertFalse(m.isFinishing());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        }
    }
}
