/*
 * HTTP plumbing for the update server built on Unirest: the base address is read once from
 * AgentSettings as host:port, POST requests carry a JSON content type, and both request kinds send
 * the default locale's language. ping issues a HEAD request and turns any Unirest failure into
 * BaseServerException.
 */
package ru.cynelin.agent.server.update;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.server.AbstractServerHelper;
import ru.cynelin.agent.server.BaseServerException;
import ru.cynelin.agent.server.MediaType;
import ru.cynelin.agent.settings.AgentSettings;

public class UpdateServerHelper extends AbstractServerHelper {

    private final static Logger log = LoggerFactory.getLogger(UpdateServerHelper.class);

    private final String url;

    /**
     * Package-private, so only classes in this package create a helper; with host h and port 8080
     * the url becomes "h:8080".
     */
    UpdateServerHelper() {
        AgentSettings settings = AgentSettings.getSettings();
        url = String.format("%s:%s", settings.getUpdateHost(), settings.getUpdatePort());
        log.debug("Will use update server on {}", url);
    }

    @Override
    protected final HttpRequestWithBody httpPostRequest(String url) {
        return Unirest.post(url).header("Content-Type", MediaType.JSON_UTF_8.toString())
            .header("Accept-Language", Locale.getDefault().getLanguage());
    }

    @Override
    protected HttpRequest httpGetRequest(String url) {
        return Unirest.get(url)
            .header("Accept-Language", Locale.getDefault().getLanguage());
    }

    /**
     * Pings the configured update server address rather than an arbitrary URL.
     */
    final void ping() throws BaseServerException {
        ping(getUrlToHost());
    }

    final void ping(String url) throws BaseServerException {
        try {
            // The response status is not inspected, so any reply, even an error status, counts as
            // success.
            Unirest.head(url).asString();
            log.debug("Head request to URL {} successful", url);
        } catch (UnirestException e) {
            log.error("Head request to URL {} failure. Reason: {}", url, e.getMessage());
            // The Unirest exception is passed along as the cause.
            throw new BaseServerException("Ping failed", e);
        }
    }

    @Override
    protected final String getUrlToHost() {
        return url;
    }
}
