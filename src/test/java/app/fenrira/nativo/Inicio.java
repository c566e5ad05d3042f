package app.fenrira.nativo;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// The start (README): runs the app in Robolectric from the launcher and prints what the screen did.
// Not a test: its name keeps it out of the test run.
@RunWith(RobolectricTestRunner.class)
public class Inicio {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Inicio.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void abre() {
        MainActivity a = Abre.tela();
        ShadowWebView w = shadowOf(a.web);
        System.out.println("loaded:     " + w.getLastLoadedUrl());
        System.out.println("user agent: " + a.web.getSettings().getUserAgentString());
        System.out.println("bridge:     PBApp = " + w.getJavascriptInterface("PBApp").getClass().getName());
    }
}
