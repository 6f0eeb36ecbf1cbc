/*
 * Sends requests to the hub server and turns each response's result code into either the returned
 * response or a HubServerException. requestWrapper first makes sure a handshake has been done,
 * except for unregister requests. It then posts the request through the base class's
 * postRequestForObject and dispatches on the result. When the server asks for a handshake, it
 * forces a new one and retries the same request. The handshake state is one flag shared by all
 * callers and touched only inside the synchronized checkAndDoHandshake. The owner learns about
 * lost registration and required updates through the two Runnable callbacks given to the
 * constructor.
 */
package ru.cynelin.agent.server.hub;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.server.AbstractServerHelper;
import ru.cynelin.agent.server.BaseServerException;
import ru.cynelin.agent.server.MediaType;
import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.domain.HubBaseResponse;
import ru.cynelin.agent.server.hub.domain.HubResponseResult;
import ru.cynelin.agent.server.hub.domain.handshake.HandshakeRequest;
import ru.cynelin.agent.server.hub.domain.handshake.HandshakeResponse;
import ru.cynelin.agent.server.hub.domain.unregister.UnregisterRequest;
import ru.cynelin.agent.settings.AgentSettings;

public class HubServerHelper extends AbstractServerHelper {

    private final static Logger log = LoggerFactory.getLogger(HubServerHelper.class);

    private static final String USERNAME = "viki";

    private final String password;
    private final String url;

    private final Runnable onDisconnect;
    private final Runnable onNeedUpdate;
    /**
     * Set to true only after an OK handshake response, and reset to false before every handshake
     * result is checked, so a failed handshake makes the next request try again.
     */
    private boolean handshaked;

    HubServerHelper(Runnable onDisconnect, Runnable onNeedUpdate) {
        this.onDisconnect = onDisconnect;
        this.onNeedUpdate = onNeedUpdate;

        AgentSettings settings = AgentSettings.getSettings();
        url = String.format("%s:%s/%s", settings.getHubHost(), settings.getHubPort(), "viki/v1");
        password = settings.getHubPassword();

        log.debug("Will use hub server on {}", url);
    }

    final <T extends HubBaseResponse, R extends BaseRequest<T>> T requestWrapper(R request) throws HubServerException {
        try {
            // Unregister requests skip the upfront handshake; every other request triggers one if
            // none has succeeded yet.
            if(!(request instanceof UnregisterRequest)) {
                checkAndDoHandshake(request.getUuid(), false);
            }

            T response = requestForObject(request);

            // A null result makes this switch throw NullPointerException, which the generic catch
            // below reports as UNKNOWN.
            switch (response.getResult()) {
                case OK:
                    return response;

                case USER_FAILURE:
                    throw new HubServerException(HubResponseResult.USER_FAILURE, response.getMessage());

                case NEED_UPDATE:
                    throw needUpdateException();

                case NEED_HANDSHAKE:

                    // A handshake that is itself answered with NEED_HANDSHAKE cannot be resolved
                    // by handshaking again, so it fails as REQUEST_FAILURE instead of retrying.
                    if(request instanceof HandshakeRequest) {
                        throw invalidNeedHandshakeException();
                    }

                    // Forces a fresh handshake even if the flag says one was done, then resends
                    // the same request through the full result handling.
                    checkAndDoHandshake(request.getUuid(), true);
                    return requestWrapper(request);

                case NEED_REGISTERED:
                    log.warn("Cash was unregister");
                    // Runs the owner's disconnect callback before the exception reaches the
                    // caller.
                    onDisconnect.run();
                    throw new HubServerException(HubResponseResult.NEED_REGISTERED);

                default:
                    throw defaultFailureActionException(response);
            }
        } catch (HubServerException e) {
            // Hub exceptions pass through unchanged so that only unexpected exceptions are wrapped
            // as UNKNOWN below.
            throw e;
        } catch (Exception e) {
            log.error("Unhandled error on send", e);
            throw new HubServerException(HubResponseResult.UNKNOWN, e);
        }
    }

    /**
     * Notifies the owner as a side effect and returns the exception for the caller to throw.
     */
    private HubServerException needUpdateException() {
        onNeedUpdate.run();
        return new HubServerException(HubResponseResult.NEED_UPDATE);
    }

    /**
     * Keeps the server's own result code and message in the exception, so callers see results such
     * as REQUEST_FAILURE or CONNECTION_FAILURE as sent.
     */
    private <T extends HubBaseResponse> HubServerException defaultFailureActionException(T response) {
        log.error("Server sent bad response: result = {}, message = '{}'", response.getResult(), response.getMessage());
        return new HubServerException(response.getResult(), response.getMessage());
    }

    @Override
    protected final String getUrlToHost() {
        return url;
    }

    /**
     * Synchronized so that concurrent requests do not handshake at the same time and all read one
     * consistent flag; without force, it returns at once after a successful handshake.
     */
    private synchronized void checkAndDoHandshake(UUID uuid, boolean force) throws HubServerException {
        if (handshaked && !force) {
            return;
        }

        HandshakeResponse response = requestForObject(new HandshakeRequest(uuid));

        handshaked = false;

        switch (response.getResult()) {
            case OK:
                handshaked = true;
                return;

            case NEED_UPDATE:
                throw needUpdateException();

            case NEED_HANDSHAKE:
                throw invalidNeedHandshakeException();

            default:
                throw defaultFailureActionException(response);
        }
    }

    /**
     * Reports any transport-level BaseServerException as CONNECTION_FAILURE, keeping the original
     * as the cause.
     */
    private <T, R extends BaseRequest<T>> T requestForObject(R request) throws HubServerException {
        try {
            return postRequestForObject(request);
        } catch (BaseServerException e) {
            log.error("", e);
            throw new HubServerException(HubResponseResult.CONNECTION_FAILURE, e);
        }
    }

    private HubServerException invalidNeedHandshakeException() {
        log.error("{} get for {}", HubResponseResult.NEED_HANDSHAKE, HandshakeRequest.class);
        return new HubServerException(HubResponseResult.REQUEST_FAILURE);
    }

    @Override
    protected final HttpRequestWithBody httpPostRequest(String url) {
        // Every POST sends a JSON UTF-8 body type, the default locale's language (for example
        // "ru") as Accept-Language, and basic auth with the configured password.
        return Unirest.post(url)
                .header("Content-Type", MediaType.JSON_UTF_8.toString())
                .header("Accept-Language", Locale.getDefault().getLanguage())
                .basicAuth(USERNAME, password);
    }

    @Override
    protected HttpRequest httpGetRequest(String url) {
        // Same language and auth headers as POST, but without Content-Type because a GET has no
        // body.
        return Unirest.get(url)
                .header("Accept-Language", Locale.getDefault().getLanguage())
                .basicAuth(USERNAME, password);
    }
}
