/*
 * Collects fiscal printer, licence, shop and host data and posts it to the statistics server. The
 * scheduler calls sendStatistics on a fixed ten-minute delay, and the interval from settings
 * decides whether a given call actually sends. lastSendStatistic carries that decision from one
 * call to the next. getStatisticsRequest builds the envelope with the agent and model identity and
 * fills the payload from getStatisticsRequestData; the helper then performs the POST.
 */
package ru.cynelin.agent.server.statistics;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.fiscalprinter.device_info.FiscalPrinterInfo;
import ru.cynelin.agent.fiscalprinter.device_info.KKTRegistrationInfo;
import ru.cynelin.agent.fiscalprinter.device_info.LiteFiscalPrinterInfo;
import ru.cynelin.agent.fiscalprinter.device_info.ShopInfo;
import ru.cynelin.agent.server.statistics.domain.StatisticsActivationInfo;
import ru.cynelin.agent.server.statistics.domain.StatisticsLicense;
import ru.cynelin.agent.server.statistics.domain.StatisticsRequest;
import ru.cynelin.agent.server.statistics.domain.StatisticsRequestData;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.settings.Constants;
import ru.cynelin.semver.Version;

@Service
public class StatisticsServerBridgeImpl implements StatisticsServerBridge {

  private static final Logger LOG = LoggerFactory.getLogger(StatisticsServerBridgeImpl.class);

  private final Version version = AgentServiceVersion.VERSION;

  private final StatisticsServerHelper statisticsHelper;

  /**
   * The minimum gap between sends, read from settings in minutes once at construction, so later
   * changes to the setting are not seen.
   */
  private final Duration sendStatisticsInterval;

  private final FiscalPrinter fiscalPrinter;

  /**
   * Null means nothing has been sent yet or the last attempt failed; either way the next tick
   * sends.
   */
  private LocalDateTime lastSendStatistic;

  @Autowired
  public StatisticsServerBridgeImpl(StatisticsServerHelper statisticsHelper, FiscalPrinter fiscalPrinter) {
    this.statisticsHelper = statisticsHelper;
    this.fiscalPrinter = fiscalPrinter;

    AgentSettings settings = AgentSettings.getSettings();
    sendStatisticsInterval = Duration.ofMinutes(settings.getSendStatisticsInterval());
  }

  @Override
  @Scheduled(fixedDelay = 10 * 60 * 1000) // каждые 10 минут в диспатчере запускаем методы, сами решаем с какой частотой их реально выполнять
  public void sendStatistics() {
    // Because && binds tighter than ||, this sends only when the printer is online and either
    // nothing was sent or last plus interval lies before now. With a 60-minute interval and a send
    // at time t, ticks up to t+60 return here, and the first tick after that sends.
    if (!fiscalPrinter.isOnline() || lastSendStatistic != null && !lastSendStatistic.plus(sendStatisticsInterval).isBefore(LocalDateTime.now()))
      return;

    try {
      LiteFiscalPrinterInfo liteInfo = fiscalPrinter.getLiteInfo();
      // Set before the request is built. Any later exception resets it to null, so the next
      // scheduled call retries instead of waiting a full interval.
      lastSendStatistic = LocalDateTime.now();
      statisticsHelper.postRequestWrapper(getStatisticsRequest(liteInfo));
    } catch (Exception e) {
      lastSendStatistic = null;
      LOG.error("Error on send cash info", e);
    }
  }

  private StatisticsRequest getStatisticsRequest(LiteFiscalPrinterInfo liteInfo) {
    return new StatisticsRequest(
      liteInfo.getUuid(),
      String.format("100.%s.%s.%s",
        version.getPatch(),
        version.getMajor() != 0 ? version.getMajor() : 100,
        version.getMinor()
      ),
      Constants.AGENT_NAME,
      Constants.AGENT_READABLE_NAME,
      liteInfo.getFiscalModel().name(),
      liteInfo.getFiscalModel().getModelName(),
      getStatisticsRequestData(liteInfo)
    );
  }

  private StatisticsRequestData getStatisticsRequestData(LiteFiscalPrinterInfo liteInfo) {
    // A second, fuller device read; if it fails, the exception reaches sendStatistics and resets
    // the send time.
    FiscalPrinterInfo fpInfo = fiscalPrinter.getInfo();

    // The FN number is sent only when the device uses an FN, and the owner only when the KKT is
    // registered; both factory-number fields carry the same value.
    StatisticsRequestData result = new StatisticsRequestData()
      .setFirmwareId(liteInfo.getFirmware().getId())
      .setUseFn(liteInfo.useFN())
      .setFnNumber(liteInfo.useFN() ? fpInfo.getKktInfo().getFnNumber() : null)
      .setDeviceFactoryNumber(liteInfo.getFactoryNumber())
      .setKktFactoryNumber(liteInfo.getFactoryNumber())
      .setFirmwareVersion(liteInfo.getFirmware().getVersion().toString())
      .setKktActivationDate(fpInfo.getRegistrationDateTime())
      .setKktExpireDate(fpInfo.getExpirationDate())
      .setKktRegistered(fpInfo.isFnRegistered())
      .setVersion(AgentServiceVersion.VERSION.toString())
      .setKabinetUser(fiscalPrinter.isKktRegistered() ? AgentSettings.getSettings().getOwner() : null);
    // Only activated licences are reported, each reduced to its description, code and expiry date.
    result.setLicense(new StatisticsLicense(liteInfo.getLicenses().values()
      .stream()
      .filter(LicenseInfo::isActivated)
      .map(e -> new StatisticsActivationInfo(e.getDescription(), e.getCode(), e.getExpireDate()))
      .collect(Collectors.toList())));

    // Registration and shop data may be null, and in that case their fields are left unset.
    KKTRegistrationInfo regInfo = fpInfo.getKktRegistrationInfo();
    if (regInfo != null) {
      result.setTaxMode(regInfo.getTaxModes())
        .setWorkMode(regInfo.getWorkMode())
        .setOfdAddress(regInfo.getOfdFullAddress());
    }

    ShopInfo shopInfo = fpInfo.getShopInfo();
    if (shopInfo != null) {
      result.setShopAddress(StringUtils.trim(shopInfo.getAddress()))
        .setShopOrganization(StringUtils.trim(shopInfo.getLegalName()))
        .setRealAddress(StringUtils.trim(shopInfo.getRealAddress()))
        .setInn(shopInfo.getInn());
    }

    // May be null when the free-space lookup fails.
    result.setFreeSpace(SystemInfoUtils.getFreeSpace());

    // System info comes from wmic commands, so it is gathered on Windows only.
    if (SystemUtils.IS_OS_WINDOWS) {
      result.setSystemInfo(SystemInfoUtils.getSystemInfo());
    }

    return result;
  }
}
