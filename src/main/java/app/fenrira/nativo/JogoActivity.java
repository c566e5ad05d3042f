/*
 * Runs the native game in an immersive window that keeps the screen on, and lets native code
 * switch pointer capture. The capturar flag is written only on the UI thread and reapplied
 * whenever the window regains focus, because the system drops capture when focus is lost.
 */
package app.fenrira.nativo;

import android.app.NativeActivity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

// O jogo nativo: tela cheia imersiva e captura do ponteiro pedida pelo código nativo.
public class JogoActivity extends NativeActivity {

    // Captura do ponteiro ligada?
    boolean capturar = false;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The cutout field exists only from Android P, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        imersivo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        imersivo();
    }

    @Override
    public void onWindowFocusChanged(boolean tem) {
        super.onWindowFocusChanged(tem);
        if (tem) {
            imersivo();
            aplicaCaptura();
        }
    }

    // Chamado pelo jogo para ligar ou desligar a captura; aplica na thread da interface.
    public void captura(boolean ligar) {
        // Writing the flag on the UI thread keeps it in step with the reapply in
        // onWindowFocusChanged.
        runOnUiThread(() -> {
            this.capturar = ligar;
            aplicaCaptura();
        });
    }

    void aplicaCaptura() {
        // Pointer capture needs Android O; below that the flag is kept but has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        View v = getWindow().getDecorView();
        if (capturar) v.requestPointerCapture(); else v.releasePointerCapture();
    }

    void imersivo() {
        // These flags are set again on create, resume and focus gain.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
