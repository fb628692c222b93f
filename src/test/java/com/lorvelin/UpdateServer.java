package com.lorvelin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/*
 * Stand-in for the update server, used by the tests and the example: serves one package file over
 * HTTPS on localhost (okhttp's MockWebServer), with a localhost certificate that this JVM's HTTPS
 * connections are set to trust. HEAD answers with the length, GET with the file and an ETag, and a
 * Range request whose If-Range matches the ETag with 206 and Content-Range.
 */
class UpdateServer extends Dispatcher {
    private static final HeldCertificate CERTIFICATE =
            new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();

    final MockWebServer server = new MockWebServer();
    private final byte[] body;
    /** The package's validator; a new value stands for a package replaced under the same address. */
    String etag;

    UpdateServer(File file) throws IOException {
        body = Files.readAllBytes(file.toPath());
        etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(CERTIFICATE.certificate()).build().sslSocketFactory());
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build()
                .sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start();
    }

    String url() {
        return server.url("/update.apk").toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (request.getMethod().equals("HEAD")) {
            return new MockResponse().setHeader("Content-Length", body.length);
        }
        String range = request.getHeader("Range");
        if (range != null && etag.equals(request.getHeader("If-Range"))) {
            int start = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            return new MockResponse().setResponseCode(206).setHeader("ETag", etag)
                    .setHeader("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length)
                    .setBody(new Buffer().write(body, start, body.length - start));
        }
        return new MockResponse().setHeader("ETag", etag).setBody(new Buffer().write(body));
    }
}
