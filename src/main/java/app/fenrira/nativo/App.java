package app.fenrira.nativo;

import android.app.Application;

import com.google.firebase.FirebaseApp;

// Carrega a lista de domínios guardada e inicializa o Firebase na abertura. Se o Firebase falhar,
// só não haverá aviso e o resto do app segue normal.
public class App extends Application {
    static boolean fcmOk;

    @Override
    public void onCreate() {
        super.onCreate();
        // Dominios must be loaded before any other component asks for the current list, so it runs
        // first and outside the try.
        Dominios.init(getFilesDir());
        try {
            // Catching Throwable keeps a missing or broken Firebase setup from stopping the app
            // from opening.
            fcmOk = FirebaseApp.initializeApp(this) != null;
        } catch (Throwable t) { fcmOk = false; }
    }
}
