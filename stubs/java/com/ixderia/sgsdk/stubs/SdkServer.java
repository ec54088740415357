package com.ixderia.sgsdk.stubs;

import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's own server, which cannot be had here. It speaks the request classes'
 * protocol over HTTPS on this machine: bodies encrypted with TGSDKUtil.encrypt under the app id
 * (the YoMob-App-ID header), "a" and "c" in the query string, replies encrypted the same way with
 * "optcode", counters answered in plain JSON, ThinkingData events in plain JSON both ways. It
 * registers users, stores counters, serves each app's ad configuration from
 * stubserver/adconfig.json, and hands out an adid per show report. What it received stays readable
 * in its lists.
 */
public class SdkServer {
    private static final String PASSWORD = "tgsdk-stub";
    private static HeldCertificate certificate;

    public final List<JSONObject> users = new ArrayList<JSONObject>();
    public final List<JSONObject> counters = new ArrayList<JSONObject>();
    public final List<JSONObject> shows = new ArrayList<JSONObject>();
    public final List<JSONObject> rewards = new ArrayList<JSONObject>();
    public final List<JSONObject> adTests = new ArrayList<JSONObject>();
    public final List<JSONObject> thinkingData = new ArrayList<JSONObject>();
    /** Fields added to every counter reply, e.g. batch_counter_size. */
    public final Map<String, String> counterReply = new HashMap<String, String>();
    /** An HTTP error status, e.g. 503, that it answers to every request while set; 0 answers. */
    public volatile int refuseStatus = 0;
    /** Each known app's ad configuration by app id; a run may change it or remove an app. */
    public final JSONObject adConfigs;

    private final Map<String, String> userIds = new HashMap<String, String>();
    private final MockWebServer server = new MockWebServer();
    private int nextId = 1;

    public SdkServer() throws Exception {
        InputStream in = SdkServer.class.getResourceAsStream("/stubserver/adconfig.json");
        adConfigs = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(certificate()).build();
        server.useHttps(tls.sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (refuseStatus != 0) {
                    return new MockResponse().setResponseCode(refuseStatus);
                }
                try {
                    return answer(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
        server.start();
    }

    /**
     * The certificate is made once per JVM and kept in a PKCS12 file that the JVM trusts through
     * the standard trust-store properties; a later server in the same JVM reads it back.
     */
    private static synchronized HeldCertificate certificate() throws Exception {
        if (certificate != null) {
            return certificate;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        String path = System.getProperty("tgsdk.stub.keystore");
        if (path != null) {
            try (FileInputStream in = new FileInputStream(path)) {
                store.load(in, PASSWORD.toCharArray());
            }
            X509Certificate cert = (X509Certificate) store.getCertificate("server");
            PrivateKey key = (PrivateKey) store.getKey("server", PASSWORD.toCharArray());
            certificate = new HeldCertificate(new KeyPair(cert.getPublicKey(), key), cert);
            return certificate;
        }
        certificate = new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
        store.load(null, null);
        store.setKeyEntry("server", certificate.keyPair().getPrivate(), PASSWORD.toCharArray(), new Certificate[]{certificate.certificate()});
        store.setCertificateEntry("trusted", certificate.certificate());
        File file = File.createTempFile("tgsdk-stub", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("tgsdk.stub.keystore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return certificate;
    }

    /** host:port of this server, for the SDK's host settings. */
    public String host() {
        return server.getHostName() + ":" + server.getPort();
    }

    /** The ad configuration served to an app; a run may change it. */
    public JSONObject adConfig(String appId) throws JSONException {
        return adConfigs.getJSONObject(appId);
    }

    public void shutdown() throws Exception {
        server.shutdown();
    }

    private synchronized MockResponse answer(RecordedRequest request) throws JSONException {
        String path = request.getRequestUrl().encodedPath();
        String body = request.getBody().readUtf8();
        if (path.equals("/sync_json")) {
            thinkingData.add(new JSONObject(body));
            return new MockResponse().setBody("{\"code\":0}");
        }
        String appId = request.getHeader("YoMob-App-ID");
        JSONObject params = new JSONObject(TGSDKUtil.decrypt(body, appId, null, null));
        if (path.startsWith("/api_client")) {
            JSONArray batch = params.optJSONArray("counters");
            if (batch == null) {
                counters.add(params);
            } else {
                for (int i = 0; i < batch.length(); i++) {
                    counters.add(batch.getJSONObject(i));
                }
            }
            return new MockResponse().setBody(new JSONObject(counterReply).put("code", 0).toString());
        }
        if (path.equals("/adtest")) {
            adTests.add(params);
            return reply(appId, new JSONObject());
        }
        String action = request.getRequestUrl().queryParameter("a");
        if ("register".equals(action)) {
            users.add(params);
            String key = params.optString("p_parter") + "/" + params.optString("p_uid");
            JSONObject user = new JSONObject().put("is_new", userIds.containsKey(key) ? 0 : 1);
            if (!userIds.containsKey(key)) {
                userIds.put(key, "u" + (nextId++) + "|" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            }
            String[] idAndDate = userIds.get(key).split("\\|");
            return reply(appId, new JSONObject().put("user", user.put("id", idAndDate[0]).put("join_date", idAndDate[1])));
        }
        if ("config".equals(action)) {
            if (!adConfigs.has(appId)) {
                return reply(appId, new JSONObject().put("optcode", false).put("errcode", 404).put("info", "unknown app"));
            }
            return reply(appId, new JSONObject(adConfig(appId).toString()));
        }
        if ("show".equals(action)) {
            String adid = "ad" + (nextId++);
            shows.add(params.put("adid", adid));
            return reply(appId, new JSONObject().put("data", new JSONObject().put("adid", adid)));
        }
        if ("reward".equals(action)) {
            rewards.add(params);
            return reply(appId, new JSONObject());
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse reply(String appId, JSONObject json) throws JSONException {
        if (!json.has("optcode")) {
            json.put("optcode", true);
        }
        return new MockResponse().setBody(TGSDKUtil.encrypt(json.toString(), appId, null, null));
    }
}
