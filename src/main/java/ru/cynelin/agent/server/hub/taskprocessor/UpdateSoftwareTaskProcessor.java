/*
 * Handles hub tasks that ask to update software. For each task it maps the software type to an
 * update product and the current version, then asks the update server for patches. If there are
 * none it records a warning; otherwise it downloads the patches and writes task files. The
 * collaborators arrive through context listeners, so process must not run before the fiscal
 * printer, update bridge and updater helper are supplied. Tasks that succeed add nothing to the
 * returned list, which holds only warnings and errors.
 */
package ru.cynelin.agent.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.fiscalprinter.device_info.LiteFiscalPrinterInfo;
import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.server.data_transfer.TaskFileCreator;
import ru.cynelin.agent.server.data_transfer.UpdateType;
import ru.cynelin.agent.server.data_transfer.UpdaterHelper;
import ru.cynelin.agent.server.hub.task.SoftwareType;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.task.UpdateTaskData;
import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.agent.server.update.UpdateServerBridge;
import ru.cynelin.agent.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.semver.Version;

public class UpdateSoftwareTaskProcessor implements TaskProcessor {
  private static final Logger log = LoggerFactory.getLogger(UpdateSoftwareTaskProcessor.class);

  /**
   * The fields below start as null and are filled by the listeners in the constructor; the code
   * reads them at call time.
   */
  private FiscalPrinter fp;

  private UpdateServerBridge update;

  private ComProxyBridge comProxyBridge;

  private UpdaterHelper updaterHelper;

  private AgentNotifierService notifierService;

  /**
   * Keyed by software type. The lambdas read fp and comProxyBridge only when invoked, so this map
   * can be built during field initialisation, before the listeners have set those fields. The KKT
   * product depends on the connected printer's firmware type.
   */
  private final Map<SoftwareType, UpdateData> UPDATE_DATA = Stream.of(
    new UpdateData(
      SoftwareType.COMPROXY,
      UpdateProduct.COMPROXY,
      () -> comProxyBridge.getInfo().getVersion()
    ),
    new UpdateData(
      SoftwareType.KKT,
      () -> fp.getLiteInfo().getFirmware().getType().getUpdateProduct(),
      () -> fp.getLiteInfo().getFirmware().getVersion()
    ),
    new UpdateData(
      SoftwareType.WIFI_MODULE,
      UpdateProduct.WIFI_FIRMWARE,
      () -> fp.getInfo().getWiFiHardwareVersion()
    ),
    new UpdateData(SoftwareType.AGENT, UpdateProduct.AGENT, AgentServiceVersion.VERSION)
  )
  .collect(Collectors.toMap(UpdateData::getSoftwareType, Function.identity()));

  /**
   * Each listener assigns one field when the context provides that type; the constructor does not
   * wait for any of them.
   */
  public UpdateSoftwareTaskProcessor() {
    ApplicationContextProvider.addListener(FiscalPrinter.class, it -> fp = it);
    ApplicationContextProvider.addListener(UpdateServerBridge.class, it -> update = it);
    ApplicationContextProvider.addListener(ComProxyBridge.class, it -> comProxyBridge = it);
    ApplicationContextProvider.addListener(UpdaterHelper.class, it -> updaterHelper = it);
    ApplicationContextProvider.addListener(AgentNotifierService.class, it -> notifierService = it);
  }

  @Override
  public final List<TaskResult> process(List<Task> tasks) {
    List<TaskResult> result = new ArrayList<>();
    // Holds the last task that received patches. It is an AtomicReference because the lambda below
    // cannot reassign a local.
    AtomicReference<Task> needUpdate = new AtomicReference<>();
    LiteFiscalPrinterInfo liteInfo = fp.getLiteInfo();
    // The subscription license decides whether paid patches are requested and whether the
    // no-free-update notice fires; a missing key makes later isActive calls throw.
    LicenseInfo licenseInfo = liteInfo.getLicenses().get(LicenseInfo.RENEW_SUBSCRIPTION);

    tasks.forEach(task -> {
      try {
        UpdateTaskData data = ServerMapper.INSTANCE.createAnyData(task.getData(), UpdateTaskData.class);

        log.debug("Take task update_software from HUB task");
        SoftwareType dataType = data.getType();
        // A type with no entry gives null here, and the next line throws; the catch turns that
        // into an error result for this task alone.
        UpdateData updateData = UPDATE_DATA.get(dataType);
        Version version = updateData.getVersion();
        UpdateProduct product = updateData.getProduct();

        // Each task makes its own server request, even when several tasks name the same product.
        PatchResponseData patches = update.requestUpdatesList(product, version,
            AgentSettings.getSettings().getUuid(), licenseInfo.isActive());

        if (patches.getPatches().isEmpty()) {
          String message = handleNoUpdatesAndGetMessage(
            licenseInfo, patches, product, version);
          result.add(TaskResult.warning(task, message));
        } else {
          UpdateType type = dataType.getUpdateType();
          // Patches are loaded before the task files are written; a failure in either step goes to
          // the catch and leaves needUpdate unchanged.
          updaterHelper.loadSoftware(type, patches);
          log.debug("Start make task files for update {} from HUB task", updateData.getSoftwareType());
          TaskFileCreator.create(type, task);
          log.debug("Make task files for update {} from HUB task {} - successful",
              updateData.getSoftwareType(), task.getTaskId());
          // Overwrites any earlier task, so with several successful tasks only the last one
          // reaches processUpdate, though every one of them already had its files created.
          needUpdate.set(task);
        }
      } catch (Exception e) {
        // The error is recorded for this task and the loop moves on to the next one.
        result.add(TaskResult.error(task, e));
      }
    });

    Optional.ofNullable(needUpdate.get())
      .ifPresent(task -> updaterHelper.processUpdate(task));

    return result;
  }

  private String handleNoUpdatesAndGetMessage(LicenseInfo licenseInfo, PatchResponseData responseData,
      UpdateProduct product, Version version) {
    // With an inactive licence and hasForbidden true, the no-free-updates text is used and the
    // notifier fires; an active licence always yields the plain no-updates text.
    boolean hasForbiddenUpdates = !licenseInfo.isActive() && responseData.isHasForbidden();
    String message = String.format(hasForbiddenUpdates
        ? "No free updates for %s available. Current version is %s"
      : "No updates for %s with version %s",
      product.getProduct(), version);
    log.warn(message);
    if (hasForbiddenUpdates) {
      notifierService.fireNoFreeUpdateAvailable(
          licenseInfo.getForbiddenText());
    }
    return message;
  }
}
