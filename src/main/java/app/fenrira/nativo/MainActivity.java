/*
 * Shows the site full screen in a WebView and hands supported matches to JogoActivity. When a
 * main-frame navigation reaches /jogo on an accepted host, lancaPartida reads the page's storage
 * through JavaScript and writes it to partida.json and sessao.json. It then sets emJogo and the
 * "emPartida"/"voltar" preferences before starting the game. The next onResume clears that state
 * and takes the lobby back to voltarPara, with or without a reload, and sends java.log to the
 * site. If the process died during a match, onCreate sees "emPartida" and Cliente.onPageStarted
 * restores the saved sessionStorage. Ponte exposes version, token, attestation and a background
 * prefetch to the page, and each method checks paginaOk first.
 */
package app.fenrira.nativo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
    WebView web;
    /**
     * emJogo is true from the game launch until the next onResume, and lancando blocks a second
     * launch while the storage callback is pending. deixaJogoWeb makes trata let /jogo load in the
     * web after the session could not be read; onResume clears it.
     */
    boolean emJogo = false, lancando = false, deixaJogoWeb = false;
    /**
     * restaurar is set when onCreate finds "emPartida" and is used once in onPageStarted.
     * relataDepois and relataJogo drive the deferred report in onPageFinished, and relataJogo
     * decides whether jogo.log is included.
     */
    boolean restaurar = false, relataDepois = false, relataJogo = true;
    /**
     * semRenderer stays true after a renderer death so onResume recreates the activity. bloqueado
     * is set while the update dialog is up, and it also stops lancaPartida.
     */
    boolean semRenderer = false, bloqueado = false;
    /**
     * Volatile because Ponte methods run on the WebView's JavaScript bridge thread, not the UI
     * thread. It is recomputed at every page start.
     */
    volatile boolean paginaOk = false;
    static final int REQ_MIC = 1, REQ_FILE = 2, REQ_NOTIF = 3;
    /**
     * Replaced by the validated "back" parameter in lancaPartida and saved as the "voltar"
     * preference so it survives a process death.
     */
    String voltarPara = home;  // onde a home deve voltar quando o jogo sai
    /**
     * Static so Ponte's download thread can build URLs from it. onCreate replaces it twice, and it
     * always ends in "/" so relative paths are appended without their leading slash.
     */
    static String home = "https://" + Dominios.BASE[0] + "/";
    /**
     * Implemented in the pbnativo library, which att loads on first use.
     */
    static native String attN(Context ctx, String nome);
    /**
     * 0 means not loaded yet, 1 means loaded, -1 means loading or calling failed; once -1, att
     * returns "" from then on.
     */
    static volatile int libAtt = 0;
    /**
     * Static so the renderer death count survives recreate(); mortesT0 marks the start of the
     * current 60 s window.
     */
    static long mortesT0 = 0; static int mortes = 0;
    /**
     * A WebView microphone request waiting for the system permission dialog, answered in
     * onRequestPermissionsResult.
     */
    PermissionRequest micPendente;
    /**
     * The page's file chooser callback, completed in onActivityResult or replaced by the next
     * chooser.
     */
    ValueCallback<Uri[]> arquivoCb;
    // estado do pré-download iniciado por Ponte.prefetch
    volatile Thread pfThread;
    /**
     * Volatile because the bridge thread writes these flags and the download thread polls them
     * between reads.
     */
    volatile boolean pfPause, pfCancel;
    /**
     * pfDone counts every entry handled, including entries skipped, already cached or failed, so
     * it reaches pfTotal unless the download is cancelled.
     */
    volatile int pfDone, pfTotal;
    volatile long pfBytes;

    // Vai para B: se é a mesma página (fora o #), troca a URL e recarrega; senão navega.
    static final String RECARREGA =
        "(B=>{const u=new URL(B,location.href);if(u.href.split('#')[0]===location.href.split('#')[0]){history.replaceState(null,'',u.href);location.reload()}else location.replace(B)})";
    // No site atual, reconecta por dentro e só recarrega a página como fallback.
    static final String VOLTA =
        "(async B=>{const t0=performance.now();try{const u=new URL(B,location.href);if(u.origin!==location.origin||u.pathname!==location.pathname||typeof connect!=='function'||typeof showRoom!=='function'||typeof NETC!=='object'||typeof S!=='object')throw 0;"
        + "history.replaceState(null,'',u.pathname+u.search+u.hash);NETC.close();ONLINE=false;const f=document.getElementById('fadeBlack');if(f)f.remove();if(typeof PHASE!=='undefined')PHASE=null;"
        + "if(S.nick)await connect();if(S.nick&&!ONLINE)throw 0;"
        + "if(NEED_LOGIN)await showHome({login:true});"
        + "else if(location.hash==='#room'&&S.room&&S.nick)await showRoom();"
        + "else if(S.nick){if(ONLINE&&S.room){NETC.send({t:'leave'});S.room=null;save()}await showLobby()}"
        + "else await showHome();"
        + "if(window.ipc)ipc.postMessage('v '+Math.round(performance.now()-t0))}"
        + "catch(e){const u=new URL(B,location.href);if(u.href.split('#')[0]===location.href.split('#')[0]){history.replaceState(null,'',u.href);location.reload()}else location.replace(B)}})";

    /**
     * Returns the app's own version code, or 0 if the lookup throws; on API 28+ the long code is
     * cast to int.
     */
    int versao() {
        try {
            PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
            return (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? i.getLongVersionCode() : i.versionCode);
        } catch (Exception e) { return 0; }
    }

    // Texto fixo, SEM depender do servidor ou do site estar no ar.
    // [titulo, corpo, botão] por idioma do aparelho.
    static String[] textoAtualizar() {
        // Both "id" and "in" go to Indonesian because Locale.getLanguage can report either code
        // for it.
        switch (Locale.getDefault().getLanguage()) {
            case "id": case "in": return new String[]{
              "Perbarui PB Mobile",
              "Versi PB Mobile ini tidak lagi didukung. Unduh versi terbaru untuk terus bermain.",
              "Perbarui"};
            case "th": return new String[]{
              "อัปเดต PB Mobile",
              "PB Mobile เวอร์ชันนี้ใช้งานไม่ได้แล้ว ดาวน์โหลดเวอร์ชันใหม่เพื่อเล่นต่อ",
              "อัปเดต"};
            case "pt": return new String[]{
              "Atualize o PB Mobile",
              "Esta versão do PB Mobile não é mais compatível. Baixe a versão nova para continuar jogando.",
              "Atualizar"};
            case "vi": return new String[]{
              "Cập nhật PB Mobile",
              "Phiên bản PB Mobile này không còn được hỗ trợ. Hãy tải phiên bản mới để tiếp tục chơi.",
              "Cập nhật"};
            // Any language not listed gets the English text.
            default: return new String[]{
              "Update PB Mobile",
              "This version of PB Mobile is no longer supported. Download the new version to keep playing.",
              "Update"};
        }
    }

    /**
     * Shows a blocking update dialog when Dominios.atual().min is above versao(). For example, min
     * 40 with version 38 shows it, and a failed lookup makes versao() 0, which is below any
     * positive min.
     */
    void confereMin() {
        runOnUiThread(() -> {
            Dominios.Lista l = Dominios.atual();
            if (bloqueado || l.min <= versao() || isFinishing()) return;
            // Set before the dialog is built so repeated calls never stack dialogs and no match
            // can be launched from now on.
            bloqueado = true;
            // link da versão nova: domínio atual + caminho do apk; sem caminho, a home
            final String url = (l.apk != null && l.apk.startsWith("/"))
                ? home + l.apk.substring(1) : home;
            try {
              String[] t = textoAtualizar();
              AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(t[0])
                .setMessage(t[1])
                .setCancelable(false)
                .setPositiveButton(t[2], null) // clique à mão, assim o diálogo não fecha
                .show();
              // getButton only returns the button after show(). Replacing its listener keeps the
              // non-cancellable dialog open after a tap, so the block stays.
              d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception e) {}
              });
            } catch (Exception e) { bloqueado = false; }
        });
    }

    /**
     * Only a single-slash relative "url" extra is kept: "/sala?id=3" becomes home + "sala?id=3",
     * while "//x/y", full URLs or a missing extra give the home page.
     */
    String destino(Intent it) {
        String u = (it == null) ? null : it.getStringExtra("url");
        return (u != null && u.startsWith("/") && !u.startsWith("//")) ? home + u.substring(1) : home;
    }
    @Override protected void onNewIntent(Intent it) {
        super.onNewIntent(it); setIntent(it);
        // During a match the intent is only stored; the lobby is not reloaded under the game.
        if (it.getStringExtra("url") != null && !emJogo) web.loadUrl(destino(it));
    }
    @Override public void onRequestPermissionsResult(int req, String[] p, int[] r) {
        // Whatever the answer, the token lookup runs again and the page is told through the pbfcm
        // event.
        if (req == REQ_NOTIF) { Fcm.busca(this); avisaSite(); return; }
        if (req != REQ_MIC) return;
        // The pending request is cleared before it is answered, so each request is granted or
        // denied once.
        PermissionRequest pr = micPendente; micPendente = null;
        if (pr == null) return;
        // An empty result array, as when the dialog is interrupted, counts as a denial.
        if (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED)
            pr.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        else pr.deny();
    }
    @Override protected void onActivityResult(int req, int res, Intent it) {
        if (req != REQ_FILE || arquivoCb == null) return;
        // parseResult gives null on cancel. The callback is always completed once and then
        // dropped.
        arquivoCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, it));
        arquivoCb = null;
    }

    void avisaSite() {
        // Lets the page know it can read fcmToken again after the notification permission answer.
        runOnUiThread(() -> web.evaluateJavascript("window.dispatchEvent(new Event('pbfcm'))", null));
    }

    /** true = a navegação foi tratada aqui (partida nativa ou app externo) */
    boolean trata(Uri uri) {
        // Called from shouldOverrideUrlLoading and again from onPageStarted. The return value only
        // matters in the first case.
        String scheme = uri.getScheme();
        boolean nosso = "https".equals(scheme) && Dominios.hostOk(uri.getHost());
        if (nosso && "/jogo".equals(uri.getPath())) {
            // After a failed session read the same URL is loaded in the web, and this lets it
            // through instead of looping.
            if (deixaJogoWeb) return false;
            String mode = uri.getQueryParameter("mode");
            // só modos que a partida nativa conhece; assistir fica na web
            if (uri.getQueryParameter("watch") == null && (mode == null || mode.equals("dm")
                    || mode.equals("elim") || mode.equals("bomb") || mode.equals("kconf")
                    || mode.equals("gungame") || mode.equals("dom")
                    || mode.equals("zombie") || mode.equals("royale")
                    || mode.equals("escape") || mode.equals("natal"))) {
                lancaPartida(uri);
                return true;
            }
            return false;
        }
        // Any other host, or schemes like tel or intent, go to the system. Returning true even
        // when no app takes the intent keeps the WebView from loading it.
        if (!nosso && !"about".equals(scheme) && !"blob".equals(scheme) && !"data".equals(scheme)) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception e) {}
            return true;
        }
        return false;
    }

    /** Guarda a sessão da página em partida.json/sessao.json e abre a JogoActivity;
     *  se a sessão não puder ser lida, deixa a partida rodar na própria web. */
    void lancaPartida(Uri uri) {
        // Ignored while a launch is pending, a match is open or the update dialog has blocked the
        // app.
        if (lancando || emJogo || bloqueado) return;
        lancando = true;
        final String url = uri.toString();
        String back = uri.getQueryParameter("back");
        Uri b = (back == null) ? null : Uri.parse(back);
        // A back URL counts only if it is https on an accepted host; otherwise it is rebuilt on
        // the home page.
        if (b == null || !"https".equals(b.getScheme()) || !Dominios.hostOk(b.getHost())) {
            // volta relativa vira caminho na home; qualquer outra coisa vira a home
            String resto = "";
            // "lobby#room" and "/lobby#room" both become home + "lobby#room". "//host/x" or any
            // URL with a scheme becomes plain home.
            if (back != null && !back.startsWith("//") && b.getScheme() == null)
                resto = back.startsWith("/") ? back.substring(1) : back;
            back = home + resto;
        }
        voltarPara = back;
        // Stops the /jogo page itself from loading in the lobby; when called from onPageStarted it
        // has already begun.
        web.stopLoading();
        // The script returns a JSON string of selected storage values plus all of sessionStorage,
        // and it closes the page's NETC connection. evaluateJavascript hands the result back
        // JSON-encoded, on the UI thread.
        web.evaluateJavascript("(()=>{const r=JSON.stringify({sid: sessionStorage.getItem('pbweb_sid'), tok: sessionStorage.getItem('pbweb_tok'), bat: sessionStorage.getItem('pbweb_battle'), dev: localStorage.getItem('pbweb_dev'), edge: localStorage.getItem('pbweb_edge'), cross: localStorage.getItem('pbweb_cross'), opts: localStorage.getItem('pbweb_opts'), touch: localStorage.getItem('pbweb_touch_v1'), lang: window.LANG||'', dir: (()=>{try{return ['Asia/Jakarta','Asia/Pontianak','Asia/Makassar','Asia/Jayapura'].includes(Intl.DateTimeFormat().resolvedOptions().timeZone)&&!(Date.now()<+localStorage.getItem('pbweb_nodir'))?'1':''}catch(e){return ''}})(), sess: JSON.stringify(sessionStorage)});try{NETC.close()}catch(e){}return r})()",
            res -> {
                try {
                    try {
                        // The result is a quoted JSON string, so it is decoded once into a String
                        // and parsed again. A "null" result yields JSONObject.NULL, the cast
                        // throws and the match runs in the web.
                        JSONObject o = new JSONObject((String) new JSONTokener(res).nextValue());
                        JSONObject p = new JSONObject();
                        p.put("url", url);
                        // Every key is written, with JSONObject.NULL for missing ones; the full
                        // sessionStorage "sess" goes to a separate file.
                        for (String k : new String[]{"sid", "tok", "bat", "dev", "edge", "cross", "opts",
                                "touch", "dir", "lang"})
                            p.put(k, o.isNull(k) ? JSONObject.NULL : o.get(k));
                        try (FileOutputStream f = new FileOutputStream(new File(getFilesDir(), "partida.json"))) {
                            f.write(p.toString().getBytes("UTF-8"));
                        }
                        // A failure writing sessao.json is ignored, so the match still starts
                        // without the data needed to restore it.
                        if (!o.isNull("sess")) {
                            try (FileOutputStream f = new FileOutputStream(new File(getFilesDir(), "sessao.json"))) {
                                f.write(o.getString("sess").getBytes("UTF-8"));
                            } catch (Exception e) {}
                        }
                        // Saved before the game starts so a process death during the match
                        // triggers restaurar in the next onCreate.
                        getPreferences(MODE_PRIVATE).edit().putBoolean("emPartida", true)
                            .putString("voltar", voltarPara).apply();
                        // Logs at most 160 characters of the URL and only whether each credential
                        // exists, never its value.
                        anota("java: interceptou " + url.substring(0, Math.min(160, url.length()))
                            + " sid=" + !o.isNull("sid") + " tok=" + !o.isNull("tok") + " bat=" + !o.isNull("bat"));
                        // Set before startActivity so the next onResume knows the match has ended.
                        emJogo = true;
                        startActivity(new Intent(this, JogoActivity.class));
                    } catch (Exception e) {
                        anota("java: sessao ilegivel " + e + " raw="
                            + (res == null ? "null" : res.substring(0, Math.min(120, res.length()))));
                        deixaJogoWeb = true;
                        web.loadUrl(url);
                    }
                } finally {
                    // In the finally block so both the success path and the web fallback release
                    // the guard.
                    lancando = false;
                }
            });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cleared at once so a crash right after startup does not trigger the restore on every
        // launch.
        if (getPreferences(MODE_PRIVATE).getBoolean("emPartida", false)) {
            restaurar = true;
            getPreferences(MODE_PRIVATE).edit().putBoolean("emPartida", false).apply();
        }
        // Runs before the report is armed so past abnormal exits are in java.log for the first
        // report.
        anotaSaidas();
        relataDepois = true;
        // On a normal start, only java.log goes in the first report; after a match ended by
        // process death, jogo.log is included too.
        relataJogo = restaurar;
        web = new WebView(this);
        setContentView(web);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);      // localStorage/sessionStorage
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);       // ninguém lê arquivo do aparelho pela página
        // Appends the app version so the site can tell it runs inside this app.
        s.setUserAgentString(s.getUserAgentString() + " FenriRaNativo/1.0 FenriRaApp/" + versao());
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setGeolocationEnabled(false);    // sem localização
        // conteúdo http numa página https é bloqueado
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) s.setOffscreenPreRaster(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            s.setSafeBrowsingEnabled(false);
            // renderer com prioridade IMPORTANT enquanto visível
            web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
        }

        // Static reference to the live instance; onDestroy clears it only if it still points here,
        // since recreate() may have set the new one first.
        vivo = this;
        // Bridge methods run off the UI thread and can be reached from any loaded page, which is
        // why each one checks paginaOk.
        web.addJavascriptInterface(new Ponte(this), "PBApp");   // ver class Ponte abaixo
        web.setWebViewClient(new Cliente(this));
        web.setWebChromeClient(new Chrome(this));
        immersive();
        Fcm.busca(this);

        // começa com o domínio guardado e troca pelo sincronizado antes de carregar
        home = "https://" + Dominios.ativoGuardado() + "/";
        voltarPara = home;
        new Thread(() -> {
            String dom = Dominios.sincroniza();
            runOnUiThread(() -> {
                // The sync can outlast the activity, and a finished activity must not load pages
                // or show dialogs.
                if (isFinishing() || isDestroyed()) return;
                home = "https://" + dom + "/";
                // During a match, voltarPara keeps the back URL chosen at launch.
                if (!emJogo) voltarPara = home;
                // restaurando uma partida, volta para a página guardada se ainda for do domínio atual
                String u;
                if (restaurar) {
                    String prev = getPreferences(MODE_PRIVATE).getString("voltar", "");
                    u = prev.startsWith(home) ? prev : destino(getIntent());
                } else {
                    u = destino(getIntent());
                }
                web.loadUrl(u);
                // Runs only after the sync has finished.
                confereMin();
            });
        }).start();
    }

    // A tela aberta agora, que AvisoService e Fcm avisam; null sem tela aberta.
    static MainActivity vivo;
    /**
     * Anota no java.log as saídas anormais do processo ainda não vistas (Android 11+).
     * Logs abnormal process exits newer than the "saidaVista" timestamp, from the latest eight
     * records.
     */
    void anotaSaidas() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            android.content.SharedPreferences sp = getPreferences(MODE_PRIVATE);
            long visto = sp.getLong("saidaVista", 0);
            long maxTs = visto;
            for (ApplicationExitInfo e : ((android.app.ActivityManager)
                    getSystemService(ACTIVITY_SERVICE)).getHistoricalProcessExitReasons(null, 0, 8)) {
                // With visto 1000 and exits at 900, 1200 and 1500, only 1200 and 1500 are handled,
                // and 1500 is stored.
                if (e.getTimestamp() <= visto) continue;
                // Skipped reasons still advance the stored mark, so they are never looked at
                // again.
                maxTs = Math.max(maxTs, e.getTimestamp());
                int r = e.getReason();
                // saída própria, pedida pelo usuário ou por atualização não vai pro log
                if (r == ApplicationExitInfo.REASON_EXIT_SELF
                        || r == ApplicationExitInfo.REASON_USER_REQUESTED
                        || r == ApplicationExitInfo.REASON_USER_STOPPED
                        || r == ApplicationExitInfo.REASON_PACKAGE_UPDATED) continue;
                String d = e.getDescription();
                // PSS and RSS are reported in kB, so dividing by 1024 gives MB.
                anota("saida: " + e.getProcessName() + " motivo " + r
                    + " status " + e.getStatus() + " imp " + e.getImportance()
                    + " pss " + (e.getPss()/1024) + " MB rss " + (e.getRss()/1024) + " MB"
                    + (d == null ? "" : " " + d.substring(0, Math.min(80, d.length()))));
            }
            if (maxTs != visto) sp.edit().putLong("saidaVista", maxTs).apply();
        } catch (Exception e) {}
    }

    /** Guarda uma linha no java.log */
    void anota(String s) {
        // Opened in append mode so each call adds one line; any error drops the line silently.
        try (FileOutputStream f = new FileOutputStream(new File(getFilesDir(), "java.log"), true)) {
            f.write((s + "\n").getBytes("UTF-8"));
        } catch (Exception e) {}
    }

    /**
     * Reads the whole file as UTF-8 and returns "" when the file is missing or unreadable, which
     * callers treat as "nothing".
     */
    static String le(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toString("UTF-8");
        } catch (Exception e) { return ""; }
    }

    /** Manda java.log (e, se pedido, jogo.log) ao site como jserr e apaga o java.log. */
    void relata() { relata(true); }

    void relata(boolean comJogo) {
        // java.log is deleted even if empty, while jogo.log is only read here.
        String n = le(new File(getFilesDir(), "java.log")) + (comJogo ? le(new File(getFilesDir(), "jogo.log")) : "");
        new File(getFilesDir(), "java.log").delete();
        if (n.isEmpty()) return;
        // Keeps the last 4200 characters as a JS string literal; a 5000-character log sends
        // characters 800 to 4999.
        String j = JSONObject.quote(n.length() > 4200 ? n.substring(n.length() - 4200) : n);
        // os últimos 4200 caracteres, em pedaços de 700, 8 s depois
        // The wait runs in the app and not in the page, so a report made just before the page
        // reloads, as VOLTA's fallback does, is still sent from the new page.
        web.postDelayed(() -> web.evaluateJavascript("try{var L=" + j
            + ";for(var i=0;i<L.length&&i<4200;i+=700)"
            + "NETC.send({t:'jserr',where:'nativo',msg:L.substr(i,200),stack:L.substr(i+200,500),"
            + "ua:navigator.userAgent.slice(0,120)})}catch(e){}", null), 8000);
    }

    @Override protected void onPause() { super.onPause(); web.onPause();
        // com o jogo aberto por cima, os timers do lobby param
        if (emJogo) web.pauseTimers();
    }
    @Override protected void onResume() { super.onResume();
        // The old WebView has no renderer after a crash, so the activity is rebuilt instead of
        // resumed.
        if (semRenderer) { recreate(); return; }
        immersive(); web.resumeTimers(); web.onResume();
        if (emJogo) {
            // a partida acabou
            emJogo = false; deixaJogoWeb = false;
            getPreferences(MODE_PRIVATE).edit().putBoolean("emPartida", false).apply();
            // Both markers are read and deleted here, so each result from the game is applied
            // once.
            String sensor = toqueNovo();
            String touch = periph() ? ("localStorage.setItem('pbweb_periph','kbm');") : "";
            // The peripheral case reloads the page and arms relataDepois, so the report waits for
            // onPageFinished.
            if (!touch.isEmpty()) {
                // com periférico, recarrega; o relatório sai no próximo onPageFinished
                relataDepois = true;
                web.evaluateJavascript(sensor + touch + RECARREGA
                    + "(" + JSONObject.quote(voltarPara) + ")", null);
            } else {
                // volta sem recarregar e relata já
                web.evaluateJavascript(sensor + VOLTA
                    + "(" + JSONObject.quote(voltarPara) + ")", null);
                // Without a reload the page stays loaded, so the report, including jogo.log, goes
                // now.
                relata();
            }
        }
    }

    /** Apaga o marcador "periph" deixado pelo jogo; true se ele existia. */
    boolean periph() {
        // delete() returns true only if the file existed and was removed, so the marker works as a
        // one-time flag.
        return new File(getFilesDir(), "periph").delete();
    }

    /** Lê e apaga toque_novo.json; devolve o JS que o grava em pbweb_touch_v1 */
    String toqueNovo() {
        File f = new File(getFilesDir(), "toque_novo.json");
        String j = le(f);
        f.delete();
        // Anything not starting with "{", including an empty or missing file, yields no script.
        return j.startsWith("{") ? "try{localStorage.setItem('pbweb_touch_v1'," + JSONObject.quote(j) + ")}catch(e){};" : "";
    }

    void immersive() {
        // Reapplied on resume and focus because the system can clear these flags, for example
        // after a dialog or a swipe.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) immersive(); }
    /**
     * Walks back through WebView history first; the activity closes only when there is none.
     */
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    @Override protected void onDestroy() {
        if (vivo == this) vivo = null;
        if (web != null) web.destroy();
        super.onDestroy();
    }

    static class Cliente extends WebViewClient {
        final MainActivity a;
        Cliente(MainActivity a) { this.a = a; }
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            // Only main-frame navigations are routed to trata; iframes and subresources load as
            // usual.
            if (!r.isForMainFrame()) return false;   // iframe/recurso nunca vira intent
            return a.trata(r.getUrl());
        }
        @Override public void onPageStarted(WebView v, String u, Bitmap i) {
            if (u == null) return;
            Uri uri = Uri.parse(u);
            // Every page start decides whether the Ponte methods answer, so leaving the accepted
            // hosts turns the bridge off.
            a.paginaOk = "https".equals(uri.getScheme()) && Dominios.hostOk(uri.getHost());
            // restaurando: devolve o periférico e o sessionStorage salvos antes da partida
            if (a.restaurar && a.paginaOk && !"/jogo".equals(uri.getPath())) {
                a.restaurar = false;
                if (a.periph())
                    v.evaluateJavascript("try{localStorage.setItem('pbweb_periph','kbm')}catch(e){}", null);
                String j = MainActivity.le(new File(a.getFilesDir(), "sessao.json"));
                if (j.startsWith("{") && j.length() > 2)
                    v.evaluateJavascript("(()=>{try{var s=" + j + ";for(var k in s)sessionStorage.setItem(k,s[k])}catch(e){}})()", null);
            }
            // loadUrl does not go through shouldOverrideUrlLoading, so /jogo URLs loaded directly
            // are caught here; the result is not needed.
            a.trata(uri);
        }
        @Override public void onPageFinished(WebView v, String u) {
            // Fires once per armed report and only on an accepted page, then rearms relataJogo so
            // later reports include jogo.log.
            if (a.relataDepois && a.paginaOk) { a.relataDepois = false; a.relata(a.relataJogo); a.relataJogo = true; }
        }
        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            // Returning true keeps the app process alive; rendererMorreu then rebuilds or closes
            // the activity.
            a.rendererMorreu(d.didCrash()); return true;   // true = não derrubar o app
        }
    }

    /**
     * Handles the first death per instance. Deaths at 0, 10, 20 and 30 s give a count of 4, which
     * finishes the activity, while a death more than 60 s after mortesT0 starts a new window at 1.
     */
    void rendererMorreu(boolean crashou) {
        anota("java: renderer do lobby morreu (" + (crashou ? "crash" : "sem memoria") + ") emJogo=" + emJogo);
        if (semRenderer) return;
        semRenderer = true;
        long agora = android.os.SystemClock.elapsedRealtime();
        if (agora - mortesT0 > 60000) { mortesT0 = agora; mortes = 0; }
        if (++mortes > 3) { finish(); return; }   // mais de 3 mortes em 60 s: fecha
        // dentro do jogo, o onResume recria
        if (!emJogo && !isFinishing()) recreate();
    }

    static class Chrome extends WebChromeClient {
        final MainActivity a;
        Chrome(MainActivity a) { this.a = a; }
        @Override public void onPermissionRequest(PermissionRequest r) {
            // Runs on the UI thread, which the permission dialog and micPendente use.
            a.runOnUiThread(() -> {
                boolean mic = false;
                for (String res : r.getResources())
                    if (res.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) mic = true;
                // The request is granted only for audio capture: a request without it is denied,
                // and only that resource is granted.
                if (!mic) { r.deny(); return; }   // só microfone; o resto é negado
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && a.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Held until onRequestPermissionsResult with REQ_MIC answers it.
                    a.micPendente = r;
                    a.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                } else r.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            });
        }
        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // An earlier chooser still waiting is completed with null, so no callback is left
            // open.
            if (a.arquivoCb != null) a.arquivoCb.onReceiveValue(null);
            a.arquivoCb = cb;
            // Returning false on failure tells the WebView that no chooser opened.
            try { a.startActivityForResult(p.createIntent(), REQ_FILE); return true; }
            catch (Exception e) { a.arquivoCb = null; return false; }
        }
    }

    /** Ponte JS (PBApp): token FCM, versão, permissão de notificação, pré-download
     *  para cache/<api>_<arquivo> e atestado nativo. */
    static class Ponte {
        final MainActivity a;
        Ponte(MainActivity atividade) { a = atividade; }
        /**
         * Returns "" to any page that is not on an accepted https host.
         */
        @JavascriptInterface public String fcmToken() {
            if (!a.paginaOk) return "";
            return Fcm.sp(a).getString("token", "");
        }

        @JavascriptInterface public int versionCode() { return a.paginaOk ? a.versao() : 0; }
        /** Pede POST_NOTIFICATIONS uma vez só (Android 13+). */
        @JavascriptInterface public void askNotif() {
            // "pediu" is saved before asking, so the prompt shows at most once even if the user
            // denies it.
            if (!a.paginaOk || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || Fcm.sp(a).getBoolean("pediu", false)) return;
            Fcm.sp(a).edit().putBoolean("pediu", true).apply();
            a.runOnUiThread(() -> {
                if (a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)
                    a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
            });
        }

        @JavascriptInterface public void prefetch(String json) {
            // A second call while the thread runs only unpauses it and ignores the new list.
            if (a.pfThread != null && a.pfThread.isAlive()) { a.pfPause = false; return; }
            // Counters are reset before the new thread starts, so prefetchStatus never mixes two
            // runs.
            a.pfPause = false; a.pfCancel = false; a.pfDone = 0; a.pfBytes = 0; a.pfTotal = 0;
            final File dir = new File(a.getFilesDir(), "cache");
            dir.mkdirs();
            a.pfThread = new Thread(() -> {
                try {
                    org.json.JSONArray arr = new org.json.JSONArray(json);
                    a.pfTotal = arr.length();
                    for (int i = 0; i < arr.length(); i++) {
                        if (a.pfCancel) break;
                        // Pausing polls every 300 ms; a cancel ends both the wait and the loop.
                        while (a.pfPause && !a.pfCancel) { try { Thread.sleep(300); } catch (InterruptedException e) {} }
                        if (a.pfCancel) break;
                        JSONObject o = arr.getJSONObject(i);
                        String api = o.getString("api"), u = o.getString("u");
                        // For example api "a2" with u "/maps/m1.bin?v=3" saves to cache/a2_m1.bin
                        // from home + "maps/m1.bin?v=3".
                        String n = u.split("\\?")[0]; n = n.substring(n.lastIndexOf('/') + 1);
                        File dest = new File(dir, api + "_" + n);
                        // Names that would resolve outside the cache folder are counted as done
                        // and not downloaded.
                        if (!dentro(dir, dest)) { a.pfDone++; continue; }
                        // A non-empty cached file is counted with its size, so an interrupted run
                        // skips what it already has.
                        if (dest.isFile() && dest.length() > 0) { a.pfDone++; a.pfBytes += dest.length(); continue; }
                        try {
                            String rel = u.startsWith("/") ? u.substring(1) : u;
                            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                                new java.net.URL(MainActivity.home + rel).openConnection();
                            c.setConnectTimeout(15000); c.setReadTimeout(40000);
                            // Non-200 answers and errors write nothing, but the entry still counts
                            // in pfDone.
                            if (c.getResponseCode() == 200) {
                                java.io.InputStream is = c.getInputStream();
                                // The download goes to a .tmp name first, so a partial file never
                                // looks finished to the check above.
                                File part = new File(dir, api + "_" + n + ".tmp");
                                FileOutputStream fos = new FileOutputStream(part);
                                byte[] buf = new byte[65536]; int r; long got = 0;
                                try { while ((r = is.read(buf)) > 0 && !a.pfCancel) { fos.write(buf, 0, r); got += r; } }
                                finally { fos.close(); is.close(); }
                                if (a.pfCancel) part.delete();
                                else { part.renameTo(dest); a.pfBytes += got; }   // só vira nome final sem cancelamento
                            }
                            c.disconnect();
                        } catch (Exception e) { }
                        a.pfDone++;
                    }
                } catch (Exception e) { }
                // Cleared at the end so prefetchStatus reports run false and a new prefetch can
                // start.
                a.pfThread = null;
            });
            a.pfThread.start();
        }
        /** true se f fica dentro da pasta dir. */
        private static boolean dentro(File dir, File f) {
            try {
                // The trailing separator matters: with dir /f/cache, /f/cache2/x does not match
                // the prefix "/f/cache/".
                String base = dir.getCanonicalPath() + File.separator;
                return f.getCanonicalPath().startsWith(base);
            } catch (java.io.IOException e) { return false; }
        }
        /** Atestado da lib nativa pbnativo para o nome dado. A lib carrega na primeira
         *  chamada; se falhar, devolve sempre vazio. */
        @JavascriptInterface public String att(String name) {
            // Null or names over 128 characters return "" before any native call.
            if (!a.paginaOk || name == null || name.length() > 128 || libAtt < 0) return "";
            try {
                // The lock keeps two bridge calls from loading the library at the same time.
                synchronized (Ponte.class) { if (libAtt == 0) { System.loadLibrary("pbnativo"); libAtt = 1; } }
                String r = attN(a.getApplicationContext(), name);
                return r == null ? "" : r;
            } catch (Throwable t) { libAtt = -1; return ""; }
        }
        @JavascriptInterface public void prefetchPause() { a.pfPause = true; }
        @JavascriptInterface public void prefetchCancel() { a.pfCancel = true; }
        /**
         * Returns, for example,
         * {"run":true,"pause":false,"done":3,"total":10,"bytes":52000,"wifi":true}, or "{}" if it
         * cannot be built.
         */
        @JavascriptInterface public String prefetchStatus() {
            boolean busy = a.pfThread != null && a.pfThread.isAlive();
            boolean wifi = false;
            try {
                android.net.NetworkInfo ni = ((android.net.ConnectivityManager)
                    a.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // Only a Wi-Fi active network counts as wifi; no network or a failed lookup gives
                // false.
                wifi = ni != null && ni.getType() == android.net.ConnectivityManager.TYPE_WIFI;
            } catch (Exception e) {}
            try {
                return new JSONObject()
                    .put("run", busy).put("pause", a.pfPause)
                    .put("done", a.pfDone).put("total", a.pfTotal).put("bytes", a.pfBytes)
                    .put("wifi", wifi).toString();
            } catch (Exception e) { return "{}"; }
        }
    }
}
