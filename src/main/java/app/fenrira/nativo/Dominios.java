package app.fenrira.nativo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A lista de domínios é assinada com Ed25519: o app só aceita o que a chave assinou. O mesmo JSON
// é buscado em /static/dominios.json de cada domínio e nas URLs de espelho que a própria lista traz.
final class Dominios {

    static final String CAMINHO = "/static/dominios.json";
    // Chave pública Ed25519 que confere a lista.
    static final String PUB = "6c3481a803444ae329eb52209449ad6f7aa5f2e9f75e04528e4bfaacb852afb2";

    // Domínios fixos, usados enquanto não há lista guardada.
    static final String[] BASE = { "fenrira.app", "fenrira.ch", "pointblankmobile.ch", "pointblankmobile.es" };

    // Uma lista: versão, mínimo, o caminho do APK e os domínios, em ordem de preferência.
    static final class Lista {
        /**
         * A list is accepted only when its v is greater than that of the saved one, so equal
         * versions and older ones are ignored.
         */
        long v;                  // versão: só vale se for mais recente que a já guardada
        long min;                // versão mínima do app
        String apk;              // caminho do APK nos domínios ("/baixar/FenriRa.apk")
        String[] d;              // domínios
        String[] m;              // URLs do mesmo JSON assinado ("https://...")
    }

    /**
     * Volatile because the push service thread writes this while other threads read it through
     * atual().
     */
    private static volatile Lista cur;
    private static File dir;
    private static final Object trava = new Object();

    private Dominios() {}

    static void init(File pasta) { dir = pasta; cur = le(pasta); }

    /**
     * Never returns null: until a valid list has been saved, the fixed BASE domains are used.
     */
    static Lista atual() { Lista a = cur; return a != null ? a : padrao(); }

    static Lista padrao() {
        Lista l = new Lista();
        l.d = BASE.clone();
        l.m = new String[0];
        l.apk = "/baixar/FenriRa.apk";
        return l;
    }

    /**
     * Expects an even-length hex string; an odd final character is ignored.
     */
    static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return r;
    }

    // Base64 padrão (com "+" "/" e "=") -> bytes. Devolve null se houver lixo.
    static byte[] b64(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') break;
            int n;
            if (c >= 'A' && c <= 'Z') n = c - 'A';
            else if (c >= 'a' && c <= 'z') n = c - 'a' + 26;
            else if (c >= '0' && c <= '9') n = c - '0' + 52;
            else if (c == '+') n = 62;
            else if (c == '/') n = 63;
            else return null;
            buf = (buf << 6) | n;
            bits += 6;
            if (bits >= 8) { bits -= 8; out.write((buf >> bits) & 0xFF); }
        }
        return out.toByteArray();
    }

    // Domínio (ex.: pointblankmobile.ch): a-z 0-9 e hífen, em rótulos separados por ponto.
    static boolean dominioValido(String s) {
        // Only lowercase is accepted and at least one dot is required, so "localhost" and
        // "Fenrira.app" both fail.
        return s != null && s.length() <= 100 && s.matches("[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+");
    }

    // Confere a assinatura e lê a lista. Devolve null se a assinatura não bater ou a lista estiver
    // vazia: um JSON adulterado não passa.
    static Lista verifica(String json, byte[] pub) {
        try {
            JSONObject env = new JSONObject(json);
            String data = env.getString("data");
            byte[] sig = b64(env.getString("sig"));
            if (sig == null || !Ed25519.verifica(pub, data.getBytes("UTF-8"), sig)) return null;
            Lista l = parse(new JSONObject(data));
            // Todos os domínios têm que ser válidos e toda URL de espelho tem que ser HTTPS.
            for (String x : l.d) if (!dominioValido(x)) return null;
            for (String u : l.m) if (!u.startsWith("https://")) return null;
            return l.v > 0 && l.d.length > 0 ? l : null;
        } catch (Exception e) {
            return null;
        }
    }

    static Lista verifica(String json) { return verifica(json, hex(PUB)); }

    static Lista parse(JSONObject o) throws JSONException {
        Lista l = new Lista();
        l.v = o.getLong("v");
        l.min = o.optLong("min", 0);
        l.apk = o.optString("apk", "/baixar/FenriRa.apk");
        JSONArray d = o.getJSONArray("d");
        JSONArray m = o.optJSONArray("m");
        l.d = new String[d.length()];
        for (int i = 0; i < l.d.length; i++) l.d[i] = d.getString(i);
        l.m = new String[m == null ? 0 : m.length()];
        for (int i = 0; i < l.m.length; i++) l.m[i] = m.getString(i);
        return l;
    }

    // Confere a assinatura, grava em lista.json e ativa, se a versão for mais recente.
    static boolean aceita(File pasta, String json, byte[] pub) {
        Lista l = verifica(json, pub);
        if (l == null) return false;
        synchronized (trava) {
            Lista guardada = le(pasta);
            // Equal versions are rejected too, so sending the same list again does nothing.
            if (guardada != null && l.v <= guardada.v) return false;
            try {
                // Only the inner data is saved, without the signature, so le() later reads it
                // without verifying it again.
                JSONObject j = new JSONObject()
                        .put("v", l.v).put("min", l.min).put("apk", l.apk)
                        .put("d", new JSONArray(Arrays.asList(l.d)))
                        .put("m", new JSONArray(Arrays.asList(l.m)));
                escreve(new File(pasta, "lista.json"), j.toString());
            } catch (Exception e) {
                return false;
            }
            // cur changes only after the file has been written, so memory never holds a list that
            // would be lost on the next start.
            cur = l;
        }
        return true;
    }

    static boolean aceita(String json) { return dir != null && aceita(dir, json, hex(PUB)); }

    /**
     * Returns null when the file is missing, cannot be read, or has no domains, so atual() falls
     * back to the defaults.
     */
    static Lista le(File pasta) {
        try {
            Lista l = parse(new JSONObject(leTexto(new File(pasta, "lista.json"))));
            return l.d.length > 0 ? l : null;
        } catch (Exception e) {
            return null;
        }
    }

    // O host do link está na lista (ele próprio ou um subdomínio)?
    static boolean hostOk(String host, String[] d) {
        return dominioDe(host, d) != null;
    }

    static boolean hostOk(String host) {
        return hostOk(host, atual().d);
    }

    // Domínio da lista a que o host pertence (ele próprio ou um subdomínio); null se não está na lista.
    static String dominioDe(String host, String[] d) {
        if (host == null) return null;
        host = host.toLowerCase(Locale.ROOT);
        // The "." prefix keeps "xfenrira.app" from matching "fenrira.app".
        for (String dom : d) if (host.equals(dom) || host.endsWith("." + dom)) return dom;
        return null;
    }

    static String ativoGuardado() {
        // A saved value that is no longer in the current list is discarded, and the first domain
        // is used instead.
        String a = dir == null ? "" : leTexto(new File(dir, "ativo.txt")).trim();
        for (String x : atual().d) if (x.equals(a)) return a;
        return atual().d[0];
    }

    // ===== atualização =====

    private static String baixa(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() != 200) { c.disconnect(); return null; }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[2048];
                int n;
                while ((n = in.read(b)) > 0 && out.size() < 16384) out.write(b, 0, n);
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String espera(Future<String> f, long fim) {
        try {
            // Passing the shared deadline means the total wait stays near 3.5 s however many
            // futures there are; the minimum of 1 ms avoids a zero or negative timeout.
            return f.get(Math.max(1, fim - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    // Bate nos candidatos em paralelo com prazo de 3,5 s. O primeiro domínio, na ordem de preferência
    // (ativo, depois o resto da lista), que responde com lista válida é gravado como ativo. As demais
    // respostas e as URLs de espelho só atualizam a lista. Faz no máximo duas rodadas.
    static String sincroniza() {
        File pasta = dir;
        String ativo0 = ativoGuardado();
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            // Daemon threads keep downloads that are still stuck from holding the process open
            // after shutdownNow.
            public Thread newThread(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); return t; }
        });
        String escolhido = null;
        try {
            for (int rodada = 0; rodada < 2 && escolhido == null; rodada++) {
                // Round two uses whatever list round one accepted, so new domains and mirrors are
                // tried in it.
                Lista l = atual();
                // Ativo primeiro, depois o resto da lista.
                List<String> doms = new ArrayList<>();
                doms.add(ativo0);
                for (String d : l.d) if (!d.equals(ativo0)) doms.add(d);
                // O ativo guardado sai se não estiver na lista atual.
                if (!hostOk(ativo0, l.d)) doms.remove(0);
                List<Future<String>> httpsF = new ArrayList<>();
                List<Future<String>> urlsF = new ArrayList<>();
                for (String d : doms) httpsF.add(pool.submit(new Callable<String>() { public String call() { return baixa("https://" + d + CAMINHO); } }));
                for (String u : l.m) urlsF.add(pool.submit(new Callable<String>() { public String call() { return baixa(u); } }));
                long fim = System.currentTimeMillis() + 3500;
                // Decide o ativo na ordem de preferência.
                for (int i = 0; i < doms.size() && escolhido == null; i++) {
                    // Even if a later domain answers first, the wait is for the earlier ones, so
                    // preference order wins over speed.
                    String resp = espera(httpsF.get(i), fim);
                    if (resp != null && verifica(resp) != null) {
                        // The return value is ignored because an older or equal version is still a
                        // valid answer and proves the domain is reachable.
                        aceita(pasta, resp, hex(PUB));
                        escolhido = doms.get(i);
                    }
                }
                // Atualiza a lista com os domínios que já responderam, sem trocar o ativo.
                long v0 = atual().v;
                for (Future<String> f : httpsF) {
                    if (!f.isDone()) continue;
                    // With a deadline of 0 this only collects answers that have already arrived,
                    // because isDone() was checked.
                    String resp = espera(f, 0);
                    if (resp != null) aceita(pasta, resp, hex(PUB));
                }
                // Espera os espelhos por mais 3,5 s só se nenhum domínio foi escolhido.
                long fim2 = System.currentTimeMillis() + (escolhido == null ? 3500 : 0);
                for (Future<String> f : urlsF) {
                    String resp = espera(f, fim2);
                    if (resp != null) aceita(pasta, resp, hex(PUB));
                }
                // Sem domínio escolhido e sem lista nova, outra rodada não mudaria nada.
                if (escolhido == null && atual().v == v0) break;
                // O escolhido tem que continuar na lista atual.
                if (escolhido != null && !hostOk(escolhido, atual().d)) escolhido = null;
            }
        } finally {
            pool.shutdownNow();
        }

        if (escolhido == null) {
            // When nothing answers, ativo.txt is left as it was.
            escolhido = !hostOk(ativo0, atual().d) ? atual().d[0] : ativo0;
        } else {
            try { escreve(new File(pasta, "ativo.txt"), escolhido); } catch (Exception e) { /* não gravado: segue com o escolhido */ }
        }
        return escolhido;
    }

    // "" se o arquivo não existe ou não pode ser lido.
    static String leTexto(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static void escreve(File f, String texto) throws IOException {
        // Writing to .tmp and then renaming means a reader never sees a half-written file.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(texto.getBytes("UTF-8"));
        }
        if (!tmp.renameTo(f)) {
            // Some file systems will not rename over an existing file, so the target is deleted
            // and the rename tried again; a crash between these two steps leaves only the .tmp
            // file.
            f.delete();
            if (!tmp.renameTo(f)) throw new IOException("rename");
        }
    }

}
