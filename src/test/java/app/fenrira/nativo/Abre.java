package app.fenrira.nativo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Opens the app as the launcher does (App, then MainActivity to resumed) and waits for the domain
// sync to load the first page.
final class Abre {
    private Abre() {}

    static Intent lancador() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    static ActivityController<MainActivity> tela(Intent it) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, it).setup();
        esperaCarga(c.get());
        return c;
    }

    static MainActivity tela() { return tela(lancador()).get(); }

    // The sync runs on its own thread and posts the first loadUrl to the UI thread.
    static void esperaCarga(MainActivity a) {
        long fim = System.currentTimeMillis() + 20000;
        while (shadowOf(a.web).getLastLoadedUrl() == null && System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    // The page's answer to lancaPartida's storage script, JSON-encoded as evaluateJavascript hands
    // it back.
    static String sessao() throws Exception {
        return JSONObject.quote(new JSONObject().put("sid", "s1").put("tok", "t1").put("lang", "pt")
                .put("sess", "{\"pbweb_sid\":\"s1\"}").toString());
    }

    // The WebView starts loading url.
    static void pagina(MainActivity a, String url) {
        shadowOf(a.web).getWebViewClient().onPageStarted(a.web, url, null);
    }

    // The page starts loading url and answers the storage script with resposta.
    static void lanca(MainActivity a, String url, String resposta) {
        pagina(a, url);
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue(resposta);
    }

    static MainActivity.Ponte ponte(MainActivity a) {
        return (MainActivity.Ponte) shadowOf(a.web).getJavascriptInterface("PBApp");
    }
}
