package com.telrizo.tape.update;

import com.google.gson.Gson;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.rules.ExternalResource;

/**
 * Stands in for the update server https://updates.example: a MockWebServer that the app's OkHttp
 * reaches as its HTTPS proxy (CONNECT tunnel), with a certificate from a test CA that a PKCS12
 * trust store trusts; both set through JVM properties and restored afterwards. Paths not served
 * answer 404. It also runs RxJava's io stage on the calling thread, so a check has finished when
 * checkoutDownloadState returns and its callback fires when the main looper idles.
 */
public class UpdateServer extends ExternalResource {
    private static final String[] PROPS = {"https.proxyHost", "https.proxyPort",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
    private static final MockResponse UPGRADE =
            new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders();

    /** Paths of the requests received, in order. */
    public final List<String> paths = new CopyOnWriteArrayList<>();
    private final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    private final Map<String, String> saved = new HashMap<>();
    private final MockWebServer server = new MockWebServer();

    public void serve(String path, MockResponse response) {
        responses.put(path, response);
    }

    public void serve(String path, String body) {
        serve(path, new MockResponse().setBody(body));
    }

    /** An info list offering this app at versionCode, with an optional showCondition. */
    public static String infoList(int versionCode, String showCondition) {
        Map<String, Object> apk = new HashMap<>();
        apk.put("packageName", "com.telrizo.tape");
        apk.put("versionCode", versionCode);
        apk.put("versionName", "v" + versionCode);
        apk.put("downloadUrl", "https://updates.example/tape.apk");
        apk.put("updateLog", "Faster reels");
        apk.put("showCondition", showCondition);
        return new Gson().toJson(List.of(Map.of("categoryName", "apps", "apkList", List.of(apk))));
    }

    @Override
    protected void before() throws Throwable {
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName("updates.example").signedBy(ca).build();
        File store = File.createTempFile("update-ca", ".p12");
        store.deleteOnExit();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca.certificate());
        try (OutputStream out = new FileOutputStream(store)) {
            keyStore.store(out, "secret".toCharArray());
        }
        server.setProtocols(List.of(Protocol.HTTP_1_1)); // socket policies act on HTTP/1.1 only
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return UPGRADE;
                }
                paths.add(request.getPath());
                MockResponse response = responses.get(request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }

            @Override
            public MockResponse peek() {
                return UPGRADE; // read for each new connection's tunnel
            }
        });
        server.start();
        for (String p : PROPS) {
            saved.put(p, System.getProperty(p));
        }
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @Override
    protected void after() {
        RxJavaPlugins.reset();
        saved.forEach((p, v) -> {
            if (v == null) {
                System.clearProperty(p);
            } else {
                System.setProperty(p, v);
            }
        });
        try {
            server.shutdown();
        } catch (Exception ignored) {
        }
    }
}
