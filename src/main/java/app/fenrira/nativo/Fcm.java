package app.fenrira.nativo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

// Guarda o token do aparelho (FCM) para o site mandar aviso.
final class Fcm {

    static SharedPreferences sp(Context c) { return c.getSharedPreferences("fcm", Context.MODE_PRIVATE); }

    // Grava o token se mudou e, com o app aberto, avisa o site.
    static void guarda(Context ctx, String t) {
        // An unchanged token returns right away, so a repeated onNewToken does not notify the site
        // again.
        if (t == null || t.equals(sp(ctx).getString("token", ""))) return;
        // apply() saves in the background, so the value read back within the same process is
        // already the new one.
        sp(ctx).edit().putString("token", t).apply();
        MainActivity a = MainActivity.vivo;
        if (a != null) a.avisaSite();
    }

    // Pede o token sem travar a thread: o resultado chega pelo listener. Só se o Firebase abriu.
    static void busca(Context ctx) {
        // Asking for the token without FirebaseApp set up would throw, so this is skipped when the
        // start-up failed.
        if (!App.fcmOk) return;
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> guarda(ctx, t));
        } catch (Throwable ignore) {}
    }
}
