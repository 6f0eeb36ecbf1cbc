/*
 * Sends requests described by BaseRequest objects to a remote HTTP server and turns the replies
 * into typed objects. Subclasses supply the host URL and build the raw Unirest POST and GET
 * requests. The entry points add headers, query parameters or a JSON body, send the request, log
 * it with its timing, then map the reply text. Construction puts one configured HTTP client into
 * Unirest's static settings, so the most recently built helper's client serves every Unirest call
 * in the process. Any status other than 200 is thrown as ServerUnsuccessfulResponseException
 * before any mapping.
 */
package ru.cynelin.agent.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.mashape.unirest.request.body.MultipartBody;
import com.mashape.unirest.request.body.RequestBodyEntity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.utils.time.StopTimer;

public abstract class AbstractServerHelper {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Seven placeholders: request class name, URL, header block, request body, elapsed time, HTTP
     * status and pretty-printed response body.
     */
    private static final String LOG_FORMAT = "{} ({}) {}{}\nprocessed in {}: http status = {}{}";
    /**
     * Five placeholders; the exception passed after them as an extra argument is logged by SLF4J
     * as the throwable, with its stack trace.
     */
    private static final String ERROR_FORMAT = "Unable to send {} ({}) {}{}\nprocessed in {}";

    /**
     * Each construction replaces the static Unirest client, so creating a helper affects requests
     * already being made through other helpers.
     */
    public AbstractServerHelper() {
        createSSLClient();
    }

    private void createSSLClient() {
        try {
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // No trust managers given: the JVM's default trust store checks the server certificate.
            sslContext.init(null, null, new java.security.SecureRandom());

            final SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            // Values are in milliseconds: 5 s to connect, 30 s of socket inactivity, 30 s to
            // obtain a pooled connection.
            final RequestConfig clientConfig =
                    RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(30000).setConnectionRequestTimeout(30000).build();

            final CloseableHttpClient httpClient =
                    HttpClients.custom().setDefaultRequestConfig(clientConfig).setSSLSocketFactory(socketFactory).build();

            Unirest.setHttpClient(httpClient);

        } catch (final Exception e) {
            log.warn("Create SSLClient Error", e);
        }
    }

    /**
     * Hooks for subclasses: build a POST or GET for the full URL, and give the host prefix that
     * makeUrl joins to each request path.
     */
    protected abstract HttpRequestWithBody httpPostRequest(String url);

    protected abstract HttpRequest httpGetRequest(String url);

    protected abstract String getUrlToHost();

    /**
     * Mapping errors become BaseServerException with the cause attached, while BaseServerException
     * is rethrown unchanged. Transport and status errors are thrown by postRequestForString before
     * the try and pass straight through.
     */
    protected final <T, R extends BaseRequest<T>> T postRequestForObject(final R request) throws BaseServerException {
        final String response = postRequestForString(request);
        try {
            return createResponseObject(response, request.getResponseType());
        } catch (BaseServerException e) {
            throw e;
        } catch (Exception e) {
            log.error("Unable to send request", e);
            throw new BaseServerException("Unable to send request", e);
        }
    }

    /**
     * An empty or null reply yields a fresh instance from the response type's no-argument
     * constructor instead of being parsed.
     */
    protected <T> T createResponseObject(final String response, Class<T> responseClass)
            throws InstantiationException, IllegalAccessException, IOException {
        if (StringUtils.isEmpty(response)) {
            return responseClass.newInstance();
        }
        return ServerMapper.INSTANCE.createAnyData(response, responseClass);
    }

    /**
     * Header parameters are set first, then the whole request object is serialized by the shared
     * mapper and used as the body. A serialization failure stops the call before anything is sent.
     */
    private <T, R extends BaseRequest<T>> String postRequestForString(final R request) throws BaseServerException {
        final String url = makeUrl(getUrlToHost(), request.getUrl());
        final HttpRequestWithBody httpRequestWithBody = httpPostRequest(url);
        // Each header goes in as a one-element list, replacing any list already under that key.
        request.getHeaderParameters().forEach((k, v) ->
                httpRequestWithBody.getHeaders().put(k, Collections.singletonList(v)));
        final RequestBodyEntity body;
        try {
            body = httpRequestWithBody.body(ServerMapper.INSTANCE.getMapper().writeValueAsString(request));
        } catch (final JsonProcessingException e) {
            log.error("Unable to parse request", e);
            throw new BaseServerException("Unable to parse request", e);
        }
        return getResponseAsString(url, body, body.getBody(), request.getClass().getSimpleName());
    }

    /**
     * Unlike the POST path, the host is passed in, so a caller can target another server through
     * the two-argument getRequestForObject.
     */
    private <R extends BaseRequest<?>> String getRequestForString(final String urlToHost, final R request) {
        final String url = makeUrl(urlToHost, request.getUrl());
        final HttpRequest httpRequest = httpGetRequest(url);
        // Each query parameter is appended to the URL's query string.
        request.getQueryParameters().forEach(httpRequest::queryString);
        request.getHeaderParameters().forEach((k, v) ->
                httpRequest.getHeaders().put(k, Collections.singletonList(v)));
        return getResponseAsString(url, httpRequest, null, request.getClass().getSimpleName());
    }

    /**
     * requestBody is the POST body value or null for GET; it is used only for the log. The
     * response body is returned only when the status is 200.
     */
    private String getResponseAsString(final String url, final
                                       com.mashape.unirest.request.BaseRequest request, final Object requestBody, final String requestName) {
        final StopTimer timer = new StopTimer();
        // orElse computes formatRequestBody even when a body is present; that result is then
        // discarded. For a GET the request is not a RequestBodyEntity, so the body part is empty.
        final String logBody = Optional.ofNullable(requestBody).map(this::prettyJSON)
                .orElse(formatRequestBody(request));
        final String logHeader = getHeaderForLog(request);
        final HttpResponse<String> response;
        try {
            // Any failure to get a response, such as a timeout or refused connection, is logged
            // with the elapsed time and thrown as ServerUnavailableException.
            response = request.asString();
        } catch (final Exception e) {
            log.error(ERROR_FORMAT, requestName, url, logHeader, logBody + " ", timer.getElapsedTimeAsString(), e);
            throw new ServerUnavailableException(e.getMessage(), e);
        }

        final String responseBody = response.getBody();

        // A 200 reply is logged at debug level and any other status at warn level, before the
        // status check throws.
        if (response.getStatus() == 200) {
            log.debug(LOG_FORMAT, requestName, url, logHeader, logBody, timer.getElapsedTimeAsString(),
                    response.getStatus(), prettyJSON(responseBody));
        } else {
            log.warn(LOG_FORMAT, requestName, url, logHeader, logBody, timer.getElapsedTimeAsString(),
                    response.getStatus(), prettyJSON(responseBody));
        }
        checkHttpStatus(response.getStatus());
        return responseBody;
    }

    private String formatRequestBody(final com.mashape.unirest.request.BaseRequest request) {
        if (request instanceof RequestBodyEntity) {
            return prettyJSON(((RequestBodyEntity) request).getBody());
        }
        return "";
    }

    /**
     * Returns an empty string for null, blank or unparsable input. For the text {"a":1} it returns
     * "\nbody:\n" followed by {, a line with two-space indent "a" : 1, and }.
     */
    @NotNull
    private String prettyJSON(final Object value) {
        if (value == null) {
            return "";
        }
        if (StringUtils.isBlank(value.toString())) {
            return "";
        }
        try {
            final ObjectMapper mapper = ServerMapper.INSTANCE.getMapper();
            final JsonNode jsonNode = mapper.readTree(value.toString());
            return "\nbody:\n" + mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode);
        } catch (final Exception e) {
            return "";
        }
    }

    /**
     * Builds the log text for headers and multipart form fields. With only the header X-Id = [7]
     * left after filtering, the result is "\nheader params:\n\tX-Id = [7]". Reflection errors
     * while reading fields are logged and leave the fields part empty.
     */
    @NotNull
    private String getHeaderForLog(final com.mashape.unirest.request.BaseRequest request) {
        final List<String> headers = request.getHttpRequest().getHeaders().entrySet().stream()
                .filter(this::filterHeader)
                .map(e -> e.getKey() + " = " + e.getValue()).collect(Collectors.toList());
        List<String> headersData = Collections.emptyList();
        List<String> fieldData = Collections.emptyList();
        StringBuilder result = new StringBuilder();
        if (!headers.isEmpty()) {
            headersData = Stream.concat(Stream.of("\nheader params:"), headers.stream())
                    .collect(Collectors.toList());
        }
        if (request.getHttpRequest() instanceof HttpRequestWithBody) {
            final HttpRequestWithBody httpRequest = (HttpRequestWithBody) request.getHttpRequest();
            if (httpRequest.getBody() instanceof MultipartBody) {
                final MultipartBody body = (MultipartBody) httpRequest.getBody();
                try {
                    // MultipartBody keeps its form fields in a private field
                    final Field parameters = body.getClass().getDeclaredField("parameters");
                    parameters.setAccessible(true);

                    // Values in each field's list are joined with ";", so a field holding a and b
                    // logs as "name = a;b".
                    final List<String> fields = ((Map<String, List>) parameters.get(body)).entrySet().stream()
                            .map(e -> e.getKey() + " = " + e.getValue().stream().map(Objects::toString).collect(Collectors.joining(";")))
                            .collect(Collectors.toList());

                    if (!fields.isEmpty()) {
                        fieldData = Stream.concat(Stream.of("\nfields:"), fields.stream())
                                .collect(Collectors.toList());
                    }
                } catch (final Exception e) {
                    log.warn("Can't get fields from {}. Exception is «{}»", request.getHttpRequest().getClass().getSimpleName(), e.getMessage());
                }
            }
        }

        // Each block is joined with newline and tab, so its heading and entries come out indented
        // under it; an empty block adds nothing.
        result.append(headersData.isEmpty() ? "" : String.join("\n\t", headersData))
                .append(fieldData.isEmpty() ? "" : String.join("\n\t", fieldData));
        return result.toString();
    }

    /**
     * Keeps a header in the log only if its name exactly matches none of these five, case
     * included, so "authorization" in lower case would still be logged.
     */
    private boolean filterHeader(final Map.Entry<String, List<String>> entry) {
        return Stream.of("accept-encoding", "Accept-Language", "Authorization", "Content-Type", "user-agent")
                .noneMatch(s -> s.equals(entry.getKey()));

    }

    public final <T, R extends BaseRequest<T>> T getRequestForObject(final R request)
            throws BaseServerException {
        return getRequestForObject(getUrlToHost(), request);
    }

    /**
     * Transport and status exceptions from getRequestForString pass through. Mapping failures are
     * logged with the raw reply and rethrown as BaseServerException carrying only the message.
     */
    public final <T, R extends BaseRequest<T>> T getRequestForObject(final String urlToHost, final R request)
            throws BaseServerException {
        final String response = getRequestForString(urlToHost, request);
        try {
            return createResponseObject(response, request.getResponseType());
        } catch (final Exception e) {
            log.error("Unable to send {} ({}) '{}'", request.getClass().getSimpleName(), urlToHost, response, e);
            throw new BaseServerException(e.getMessage());
        }
    }

    /**
     * Only 200 counts as success; 201 or 204 also throw.
     */
    private void checkHttpStatus(final int status) {
        if (status != 200) {
            throw new ServerUnsuccessfulResponseException(status);
        }
    }

    private String makeUrl(final String url, final String request) {
        return url + '/' + (request != null ? request : "");
    }

}
