package ru.valberen.resident;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The site https://cur-resident.example in tests: HTTPS on 127.0.0.1:443, answers set by path. */
final class Site extends ExternalResource {
    /**
     * Keyed by encoded path alone, so a query string does not change which answer is chosen.
     */
    final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list, because the server thread adds here while the test thread reads in
     * count.
     */
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();

    @Override protected void before() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("cur-resident.example").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory());
        // Sets the static default, so only connections that use the default socket factory accept
        // this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                MockResponse answer = routes.get(request.getUrl().encodedPath());
                // Any path without a route gets a 404 with no body.
                return answer != null ? answer : new MockResponse.Builder().code(404).build();
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @Override protected void after() { server.close(); }

    void answer(String path, String body) {
        routes.put(path, new MockResponse.Builder().body(body).build());
    }

    long count(String path) {
        // Counts every request to the path, including those answered with 404.
        return requests.stream().filter(r -> r.getUrl().encodedPath().equals(path)).count();
    }

    /** The main screen started from the manifest, with its first update check and poll done. */
    static ActivityController<ResidentActivity> start() throws InterruptedException {
        ActivityController<ResidentActivity> controller =
                Robolectric.buildActivity(ResidentActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until the app's worker threads have ended and their results are in. */
    static void settle() throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, so roughly ten seconds plus looper time
        // before giving up.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Thread.getAllStackTraces().keySet().stream().map(Thread::getName).noneMatch(
                    name -> List.of("Обновление ЦУР", "cur-archive-download", "RSChS").contains(name))) {
                // One more idle after the workers end, so results they posted to the main looper
                // are handled before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the app's workers did not end");
    }
}
