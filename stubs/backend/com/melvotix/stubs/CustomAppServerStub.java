// A stand-in for a custom app's own server, used by the tests and the start command: the app
// (BackendWorker.pushCustomApp) posts the new client id and secret to redirect URL + "/setup" over
// https. It listens on 127.0.0.1 with the key in a PKCS12 keystore and keeps what it was sent.
package com.melvotix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomAppServerStub {
    private final String keystorePath;
    private final char[] password;
    private HttpsServer server;

    /** What the last POST /setup carried. */
    public volatile String clientId;
    public volatile String clientSecret;
    public volatile int setupCount;

    public CustomAppServerStub(String keystorePath, String password) {
        this.keystorePath = keystorePath;
        this.password = password.toCharArray();
    }

    public void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/setup", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException { setup(ex); }
        });
        server.start();
    }

    /** "https://127.0.0.1:PORT": the redirect URL to give the custom app. */
    public String url() { return "https://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void setup(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            InputStream in = ex.getRequestBody();
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            JSONObject req = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            if (!ex.getRequestMethod().equals("POST") || req.optString("client_id").isEmpty()
                    || req.optString("client_secret").isEmpty()) {
                answer.put("success", false).put("message", "client_id and client_secret are required");
            } else {
                synchronized (this) {
                    clientId = req.getString("client_id");
                    clientSecret = req.getString("client_secret");
                    setupCount++;
                }
                answer.put("success", true);
            }
        } catch (JSONException e) {
            code = 400;
            answer = new JSONObject();
            try { answer.put("detail", "Body is not JSON"); } catch (JSONException ignored) { }
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }
}
