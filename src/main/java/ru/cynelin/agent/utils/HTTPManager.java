/*
 * Downloads a file over HTTP or HTTPS with resume support. An existing partial target sets a Range
 * header, and the body is appended on 206 or written fresh on 200. Progress goes to the caller's
 * consumer as whole percentages. On other statuses, the message and path fields of a JSON error
 * body form the error text. Every failure reaches the caller as an IOException.
 */
package ru.cynelin.agent.utils;

import ch.qos.logback.classic.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.utils.thread.ThreadUtils;
import ru.cynelin.utils.time.StopTimer;

public class HTTPManager {
    /**
     * The cast requires Logback as the SLF4J binding at runtime, or class initialisation fails
     * with ClassCastException.
     */
    private final static Logger log = (Logger) LoggerFactory.getLogger(HTTPManager.class);
    /**
     * Captures the quoted name from a header such as attachment; filename="app.zip", giving
     * app.zip; the whole header must match.
     */
    private final static Pattern downloadFileNamePattern = Pattern.compile("attachment; filename=\"(.*)\"");
    private static final Gson gson = new Gson();
    /**
     * Runtime type of Map<String, String>, so Gson parses an error body into string keys and
     * values.
     */
    private static final Type typeToken = new TypeToken<Map<String, String>>() {
    }.getType();

    /**
     * Builds a new context for each download with no client keys; the host name is still checked
     * by the default hostname verifier it is paired with.
     */
    private static SSLContext getSslContext() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        // No trust managers given: the JVM's default trust store checks the server certificate.
        sslContext.init(new KeyManager[0], null, null);
        return sslContext;
    }

    /**
     * Load the file that located with URL link
     *
     * @param target          Path where to save a file
     *                        if target is a directory, the file name is taken from the Content-Disposition header
     * @param url             HTTP URL that point to the file.
     * @param percentConsumer Consumer to notify about downloading status
     * @param bufferSize      Size of the buffer for loading
     * @throws IOException Thrown if bad HTTP response or IO exception occurred
     */
    public static void downloadFileWindows(Path target, String url, Consumer<Integer> percentConsumer, int bufferSize) throws IOException {
        StopTimer timer = new StopTimer();
        // Bytes already on disk become the resume offset; a missing target starts from zero.
        long downloaded = Files.exists(target) ? Files.size(target) : 0;
        HttpGet request = new HttpGet(url);

        // Allows 1 second to connect, 30 seconds to get a pooled connection and 30 seconds of
        // silence between received packets.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(30 * 1000)
                .setSocketTimeout(30 * 1000)
                .setConnectTimeout(1000)
                .build();

        request.setConfig(requestConfig);
        // With 400 bytes on disk the header reads bytes=400-, asking for everything from offset
        // 400 on.
        if (downloaded > 0L) {
            request.addHeader("Range", "bytes=" + downloaded + '-');
        }

        // A client is built and closed on every call, so no connection is reused between
        // downloads.
        try (CloseableHttpClient httpclient =
                     HttpClients.custom().setSSLSocketFactory(
                             new SSLConnectionSocketFactory(getSslContext(), SSLConnectionSocketFactory.getDefaultHostnameVerifier())).build()) {

            HttpResponse resp = httpclient.execute(request, HttpClientContext.create());

            log.debug("Connected to {}", url);

            HttpEntity entity = resp.getEntity();
            if (entity != null) {
                int statusCode = resp.getStatusLine().getStatusCode();
                if (statusCode == 200 || statusCode == 206) {
                    // For a directory target the name comes from Content-Disposition, and the
                    // resolved file replaces target for the rest of the call, log lines included.
                    if (Files.isDirectory(target)) {
                        Matcher matcher = downloadFileNamePattern.matcher(resp.getFirstHeader("Content-Disposition").getValue());
                        // A name that would lead out of the target directory is refused like an unknown one.
                        if (!matcher.matches() || !target.resolve(matcher.group(1)).normalize().startsWith(target.normalize())) {
                            throw new ClientProtocolException("Unknown filename to download");
                        }
                        target = target.resolve(matcher.group(1));
                    }

                    // A 200 answer ignored the Range header and sends the whole file, which replaces the part.
                    if (statusCode == 200) {
                        downloaded = 0;
                    }
                    // Appends only when resuming; otherwise the file is truncated and rewritten.
                    try (OutputStream localFileStream = new FileOutputStream(target.toFile(), downloaded > 0)) {

                        // Content length covers only the sent range, so the offset is added: 400
                        // on disk plus 600 sent gives 1000.
                        long fileSize = entity.getContentLength() + downloaded;

                        // A length of -1 (a chunked answer) is unknown, and the body is read to its end.
                        if (downloaded < fileSize || entity.getContentLength() < 0) {
                            byte[] buffer = new byte[bufferSize];

                            int sizeOfChunk;
                            int percent = 0;
                            long amountComplete = downloaded;

                            log.debug("Start downloading from {} to {}. Starting from {} bytes. Buffer size is {} bytes", url, target, amountComplete, bufferSize);
                            percentConsumer.accept(percent);
                            while ((sizeOfChunk = entity.getContent().read(buffer)) != -1) {
                                localFileStream.write(buffer, 0, sizeOfChunk);
                                amountComplete += sizeOfChunk;
                                // With fileSize 1000 and 700 bytes done this gives 70; truncation
                                // means 100 appears only after the last byte.
                                int newPercent = (int) (((double) amountComplete / fileSize) * 100.);
                                // The consumer hears each new percentage once, only when it rises,
                                // while a trace line is logged at multiples of ten.
                                if (newPercent > percent) {
                                    percent = newPercent;
                                    if (percent % 10 == 0) {
                                        log.trace("{} {}% downloaded", target.getFileName(), org.apache.commons.lang3.StringUtils.leftPad(String.valueOf(percent), 3));
                                    }
                                    percentConsumer.accept(percent);
                                    // Pauses 10 ms per reported rise, at most about one second
                                    // over a download of known length.
                                    ThreadUtils.sleep(10L);
                                }
                            }
                        }
                    } finally {
                        // Runs even when reading fails, so partial downloads are timed too.
                        log.debug("Download from {} to {} in {}", url, target, timer.getElapsedTimeAsString());
                    }
                } else {
                    // A JSON message replaces the reason phrase and a path is appended, so message
                    // No file with path /a gives No file (path: /a).
                    String response = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                    Map<String, String> res = getResponseFromJSON(response);
                    String errorMessage = resp.getStatusLine().getReasonPhrase();
                    if (res != null) {
                        if (res.containsKey("message")) {
                            errorMessage = res.get("message");
                        }
                        if (res.containsKey("path")) {
                            errorMessage += " (path: " + res.get("path") + ')';
                        }
                    }
                    throw new ClientProtocolException(errorMessage);
                }
            } else {
                throw new ClientProtocolException("Wrong response. Entity is null");
            }
        } catch (Exception exception) {
            throw new IOException(exception);
        }
    }

    /**
     * Returns null for an empty body or text Gson cannot read as a string map, so the caller keeps
     * the reason phrase.
     */
    private static Map<String, String> getResponseFromJSON(String response) {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(response)) {
            try {
                return gson.fromJson(response, typeToken);
            } catch (Exception ignore) {
            }
        }
        return null;
    }

}
