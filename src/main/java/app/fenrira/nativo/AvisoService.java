package app.fenrira.nativo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// Recebe os avisos enviados pelo site.
//
// Há dois tipos de aviso:
// - aviso comum: tem título, texto e link e aparece na bandeja. Formato {title, body, url, tag}
// - aviso de domínio: só traz a lista de domínios nova, e o app a aceita sem mostrar nada.
//   Formato {dominios: <json assinado>}.
public class AvisoService extends FirebaseMessagingService {

    static final String CANAL = "avisos";

    @Override public void onNewToken(String token) { Fcm.guarda(this, token); }

    /**
     * A message carrying "dominios" is never shown, even if it also has a title or body.
     */
    @Override public void onMessageReceived(RemoteMessage m) {
        Map<String, String> d = m.getData();

        // Aviso de domínio: não mostra nada na bandeja.
        String dom = d.get("dominios");
        if (dom != null) {
            if (Dominios.aceita(dom)) {
                MainActivity a = MainActivity.vivo;
                // Only a list that is newer and correctly signed reaches this point, so the open
                // screen rechecks the minimum version right away.
                if (a != null) a.confereMin();
            }
            return;
        }

        // Aviso comum.
        String title = d.get("title");
        String body = d.get("body");
        String url = d.get("url");
        String tag = d.get("tag");
        // A message with neither title nor body is dropped; a title alone or a body alone is
        // enough.
        if ((title == null || title.isEmpty()) && (body == null || body.isEmpty())) return;

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification without an existing channel is not shown, so the channel is
        // created on first use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CANAL) == null)
            nm.createNotificationChannel(new NotificationChannel(CANAL, "Avisos", NotificationManager.IMPORTANCE_HIGH));

        // Each notice gets its own request code, taken from the clock like an untagged notice's
        // id, so an older notice still in the tray keeps its own url.
        int id = (int) (System.currentTimeMillis() & 0x7fffffff);
        PendingIntent pi = PendingIntent.getActivity(this, id,
                new Intent(this, MainActivity.class).setAction("pbaviso")
                        .putExtra("url", url == null ? "/" : url)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Falls back to the app icon when the package has no "ic_stat" drawable, because a
        // notification cannot be built without a small icon.
        int ico = getResources().getIdentifier("ic_stat", "drawable", getPackageName());
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CANAL)
                : new Notification.Builder(this);
        b.setSmallIcon(ico != 0 ? ico : getApplicationInfo().icon)
                .setContentTitle(title == null || title.isEmpty() ? "PB Mobile" : title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true);
        // Before API 26 the priority set here is what makes the notice appear as heads-up, instead
        // of the channel importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH);

        // Notices with the same tag replace each other, while untagged ones get an id taken from
        // the clock, masked to stay non-negative, so each one stays separate.
        if (tag != null && !tag.isEmpty()) nm.notify(tag, 1, b.build());
        else nm.notify(id, b.build());
    }
}
