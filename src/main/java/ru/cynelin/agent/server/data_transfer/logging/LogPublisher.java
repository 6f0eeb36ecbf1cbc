/*
 * Uploads one file as the body of an HTTP PUT, with the MD5 of its bytes in the ETag header plus
 * headers and query parameters supplied by the caller. publish runs publishInner on a shared pool
 * and blocks until it ends, rethrowing whatever it failed with. Any response status other than 201
 * is treated as a failure.
 */
package ru.cynelin.agent.server.data_transfer.logging;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.DigestUtils;

import ru.cynelin.agent.server.BaseServerException;
import ru.cynelin.utils.time.StopTimer;

public class LogPublisher {
    private static final Logger log = LoggerFactory.getLogger(LogPublisher.class);
    private static final String MD5_HEADER = "ETag";
    /**
     * With a SynchronousQueue no task waits in a queue: each one goes to an idle thread or a new
     * one. Threads beyond the first 10 end after 60 idle seconds.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(10, Integer.MAX_VALUE, 60,
            TimeUnit.SECONDS, new SynchronousQueue<>());

    public static void publish(Path path, String url, Map<String, String> headers, Map<String, String> parameters) throws Exception {
        // The upload runs on a separate thread; its failure is returned and rethrown here
        Future<Exception> task = executor.submit(() -> {
            try {
                publishInner(path, url, headers, parameters);
            } catch (Exception e) {
                return e;
            }
            return null;
        });

        try {
            Exception publishResult = task.get();
            if (publishResult != null) throw publishResult;
        } catch (InterruptedException|CancellationException e) {
            throw new CancellationException("Операция прервана");
        }
    }

    private static void publishInner(Path path, String url, Map<String, String> headers, Map<String, String> parameters) throws Exception {
        StopTimer timer = new StopTimer();

        byte[] bytes;
        try {
            // The whole file is held in memory, both for the digest and as the request body.
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            log.error("Unable to read log", e);
            throw e;
        }

        // Gives 32 lowercase hex characters computed over exactly the bytes that are sent.
        String md5 = DigestUtils.md5DigestAsHex(bytes);

        HttpRequestWithBody request = Unirest.put(url).header(MD5_HEADER, md5);
        // Spring's isEmpty also returns true for null, so both maps may be null.
        if (!CollectionUtils.isEmpty(headers)) headers.forEach(request::header);
        if (!CollectionUtils.isEmpty(parameters)) parameters.forEach(request::queryString);

        try {
            HttpResponse<String> response = request.body(bytes).asString();

            // Even a 200 status counts as a failure here.
            if (response.getStatus() != 201)
                throw new BaseServerException("Unsuccessful response status " + response.getStatus());
            log.debug("log file exported to {} in {}, file size is {}", url, timer.getElapsedTimeAsString(), FileUtils.byteCountToDisplaySize(bytes.length));
        } catch (UnirestException e) {
            throw new BaseServerException("Unable to send request", e);
        }
    }
}
