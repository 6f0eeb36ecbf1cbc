/*
 * HTTP helper for the statistics server, built on Unirest. At construction it fixes the target as
 * host:port from settings and gives the base class the POST and GET request builders. POSTs
 * declare a JSON body and send the default locale's language; GETs send only the language.
 * postRequestWrapper makes the inherited postRequestForObject available to the package.
 */
package ru.cynelin.agent.server.statistics;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import ru.cynelin.agent.server.AbstractServerHelper;
import ru.cynelin.agent.server.BaseServerException;
import ru.cynelin.agent.server.MediaType;
import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.settings.AgentSettings;

@Component
public class StatisticsServerHelper extends AbstractServerHelper {

  private static final Logger log = LoggerFactory.getLogger(StatisticsServerHelper.class);

  private final String url;

  public StatisticsServerHelper() {
    AgentSettings serverSettings = AgentSettings.getSettings();
    // Only a colon and the port are appended, so any scheme must already be part of the configured
    // host value.
    url = String.format("%s:%s", serverSettings.getStatisticsHost(), serverSettings.getStatisticsPort());
    log.debug("Will use statistics server on {}", url);
  }

  @Override
  protected final HttpRequestWithBody httpPostRequest(String url) {
    // The url parameter hides the field of the same name; the request goes to whatever address the
    // caller passes in.
    return Unirest.post(url)
      .header("Content-Type", MediaType.JSON_UTF_8.toString())
      .header("Accept-Language", Locale.getDefault().getLanguage());
  }

  @Override
  protected HttpRequest httpGetRequest(String url) {
    return Unirest.get(url)
        .header("Accept-Language", Locale.getDefault().getLanguage());
  }

  @Override
  protected final String getUrlToHost() {
    return url;
  }

  final <T, R extends BaseRequest<T>> T postRequestWrapper(R request) throws BaseServerException {
    return postRequestForObject(request);
  }
}
