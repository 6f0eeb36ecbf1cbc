/*
 * Controls the ComProxy Windows service through shell commands and updates its files in place.
 * Start, stop and state queries run net and wmic commands, and the key=value output is parsed into
 * ServiceState and ServiceStartMode. The installed version is read from the ComProxy.jar manifest
 * and cached, and it is refreshed after each start command that does not throw. An update stops
 * the service and backs up the jar, exe, ini and libs folder into a backup subfolder. It then
 * extracts the update archive, copies the new files over the install directory and restarts. When
 * extraction, copying or a one-minute startup fails, it falls back to the backup.
 */
package ru.cynelin.agent.server.comproxy;

import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.jar.JarInputStream;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.cynelin.agent.server.comproxy.domain.ComProxyInfoData;
import ru.cynelin.agent.server.data_transfer.UpdateType;
import ru.cynelin.agent.settings.Constants;
import ru.cynelin.agent.utils.ZipUtils;
import ru.cynelin.agent.utils.commandline.CommandLineException;
import ru.cynelin.agent.utils.commandline.CommandLineUtils;
import ru.cynelin.agent.utils.thread.ThreadUtils;
import ru.cynelin.utils.time.StopTimer;
import ru.cynelin.utils.time.Timer;

@Service
public class ComProxyBridgeImpl implements ComProxyBridge {

    private static final Logger log = LoggerFactory.getLogger(ComProxyBridgeImpl.class);
    private static final String COM_PROXY_START = "net start ComProxy";
    private static final String COM_PROXY_STOP = "net stop ComProxy";
    /**
     * With /value, wmic prints one Key=Value pair per line, and findstr keeps the lines that
     * contain either of the two words.
     */
    private static final String GET_ENABLED_COMMAND = "wmic service where (name=\"ComProxy\") get State,StartMode /value | findstr \"StartMode= State=\"";

    private final ComProxySettings config;
    /**
     * The install directory is fixed at construction, and every file operation below resolves
     * against it.
     */
    private final Path path;

    /**
     * Holds the cached version info; it stays null until the first getInfo call or the first
     * start.
     */
    private final AtomicReference<ComProxyInfoData> comProxyInfoData = new AtomicReference<>();

    /**
     * Uses the process-wide settings instance, so the install directory is the one resolved when
     * the settings were first loaded.
     */
    @Autowired
    public ComProxyBridgeImpl() {
        config = ComProxySettings.getSettings();
        path = config.getComproxyPath();
    }

    @Override
    @NotNull
    public Path getPath() {
        return config.getComproxyPath();
    }

    @Override
    public int getTcpPort() {
        return config.getAgentPortData();
    }

    @Override
    public String getPhysicalPort() {
        return config.getPhysicalPort();
    }

    @Override
    public String getPosPort() {
        return config.getVirtualPortOut();
    }

    @Override
    public ComProxyInfoData getInfo() {
        // The jar is read only on the first call; later calls return the cached value until a
        // start replaces it.
        if (comProxyInfoData.get() == null) {
            return comProxyInfoData.updateAndGet(e -> getFromJar());
        }
        return comProxyInfoData.get();
    }

    @Override
    public boolean startComProxy() {
        try {
            CommandLineUtils.execCommand(COM_PROXY_START);
            // Re-read after starting so the cached version follows a jar replaced by an update.
            comProxyInfoData.set(getFromJar());
            return true;
        } catch (Exception e) {
            log.error("Can't start ComProxy", e);
            return false;
        }
    }

    @Override
    public boolean stopComProxy() {
        try {
            CommandLineUtils.execCommand(COM_PROXY_STOP);
            // Polls once a second for up to a minute, and the catch below turns a timeout into
            // false. A failed state query yields NOT_INSTALLED, which never equals STOPPED, so in
            // that case the loop also waits out the full minute.
            Timer timer = Timer.of(Duration.ofMinutes(1));
            while (getComProxyState().getServiceState() != ServiceState.STOPPED) {
                ThreadUtils.sleep(Duration.ofSeconds(1));
                if (timer.isExpired()) {
                    throw new TimeoutException();
                }
            }
            return true;
        } catch (Exception e) {
            log.error("Can't stop ComProxy", e);
            return false;
        }
    }

    @Override
    public ComProxyState getComProxyState() {
        ComProxyState result = new ComProxyState();
        try {
            // The query gets a 60 s timeout. Lines look like StartMode=Auto or State=Running, and
            // the text after the first equals sign is parsed. A missing StartMode line gives
            // UNKNOWN and a missing State line gives NOT_INSTALLED.
            List<String> strings = CommandLineUtils.execCommand(GET_ENABLED_COMMAND, 60000L);
            result.setServiceStartMode(strings.stream().filter(s -> StringUtils.containsIgnoreCase(s, "StartMode=")).map(s -> ServiceStartMode.ofString(StringUtils.substringAfter(s, "="))).findFirst().orElse(ServiceStartMode.UNKNOWN));
            result.setServiceState(strings.stream().filter(s -> StringUtils.containsIgnoreCase(s, "State=")).findFirst().map(s -> ServiceState.ofString(StringUtils.substringAfter(s, "="))).orElse(ServiceState.NOT_INSTALLED));
        } catch (CommandLineException e) {
            log.warn("Can't get state of ComProxy, use default STOPPED", e);
        }
        return result;
    }

    @Override
    public boolean doUpdate(BiConsumer<String, TrayIcon.MessageType> notifier) {
        // A stop is attempted only when the service runs. The else branch is also reached when it
        // was not running at all, and then nothing was stopped.
        if (getComProxyState().getServiceState() == ServiceState.RUNNING && !stopComProxy()) {
            notifier.accept(Constants.CANT_STOP_COMPROXY, TrayIcon.MessageType.ERROR);
            return false;
        } else {
            log.debug("Comproxy stopped while updating");
            notifier.accept(Constants.COM_PROXY_STOPPED, TrayIcon.MessageType.WARNING);
        }
        // A failed backup is only logged, and the update carries on.
        doBackup(notifier);
        // Captured before any file changes. Each value falls back to the current virtual port when
        // its own key is unset: with no cash_virtual_port and virtual_port COM10, the value
        // written back later is COM10.
        String cashVirtualPort = config.getCashVirtualPort();
        String cashVirtualPortOut = config.getCashVirtualPortOut();
        Path pathToZipUpdate = UpdateType.UPDATE_COMPROXY.getPathToUpdate();
        // Extraction goes to an update folder beside the archive.
        Path pathToUnzipUpdate = pathToZipUpdate.getParent().resolve("update");
        // Short-circuit: files are copied only when extraction returns true.
        boolean installed = ZipUtils.unZip(pathToZipUpdate, pathToUnzipUpdate, "libs.zip") && moveNewFiles(pathToUnzipUpdate);
        // The archive and the extracted folder are removed whatever the outcome.
        FileUtils.deleteQuietly(pathToZipUpdate.toFile());
        FileUtils.deleteQuietly(pathToUnzipUpdate.toFile());
        // A failed extraction or copy is not started half installed: the backup goes back first.
        if (!installed) {
            doRestore(notifier);
            startComProxy();
            return false;
        }
        // Only after a good install are the captured ports written into ComProxy.ini and the cash
        // keys set to null. Each setter saves the file itself.
        config.setVirtualPort(cashVirtualPort);
        config.setVirtualPortOut(cashVirtualPortOut);
        config.setCashVirtualPort(null);
        config.setCashVirtualPortOut(null);
        startComProxy();
        // Waits up to one minute, polling each second, for RUNNING.
        Timer timer = Timer.of(Duration.ofMinutes(1));
        while (timer.isNotExpired() && getComProxyState().getServiceState() != ServiceState.RUNNING) {
            ThreadUtils.sleep(Duration.ofSeconds(1));
        }
        // The full minute passed, so the old files come back from the backup and start is tried
        // once more, without another wait loop.
        if (timer.isExpired()) {
            log.warn("COM Proxy not started in {}. Try to restore", timer.getElapsedTimeAsString());
            doRestore(notifier);
            notifier.accept("Запуск службы маршрутизации COM Proxy", TrayIcon.MessageType.INFO);
            startComProxy();
        }
        // The result depends only on the state queried now, so it is also true when the service
        // runs from restored files.
        if (getComProxyState().getServiceState() != ServiceState.RUNNING) {
            log.error("Comproxy not started after update");
            notifier.accept(Constants.CANT_START_COMPROXY, TrayIcon.MessageType.ERROR);
            return false;
        } else {
            log.debug("Comproxy started after update");
            notifier.accept(Constants.COM_PROXY_STARTED_AND_UPDATED, TrayIcon.MessageType.INFO);
            return true;
        }
    }

    /**
     * Reads the ComProxyVersion attribute from the jar manifest's main section. A missing jar, a
     * missing manifest or any read error gives an empty ComProxyInfoData.
     */
    private ComProxyInfoData getFromJar() {
        StopTimer timer = new StopTimer();
        Path jarFile = path.resolve("ComProxy.jar");
        if (!Files.exists(jarFile)) {
            log.warn("Can't detect ComProxy version because {} no found in {}", jarFile.getFileName(), path.toAbsolutePath().normalize());
            return new ComProxyInfoData();
        }
        // Assigned inside the return expression so the finally log shows the value read, or
        // undefined when reading failed; the early return above skips that log.
        String version = "undefined";
        try (InputStream fileStream = new FileInputStream(jarFile.toFile());
             JarInputStream jarStream = new JarInputStream(fileStream)) {
            return new ComProxyInfoData(version = jarStream.getManifest().getMainAttributes().getValue("ComProxyVersion"));
        } catch (Exception e) {
            log.warn("Can't detect ComProxy version from {} in {}. Exception is {}", jarFile.toAbsolutePath().normalize(), timer.getElapsedTimeAsString(), e.getMessage());
            return new ComProxyInfoData();
        } finally {
            log.debug("Detect ComProxy version '{}' from {} in {}", version, jarFile.toAbsolutePath().normalize(), timer.getElapsedTimeAsString());
        }
    }

    /**
     * The backup folder is emptied and recreated first because the copy helpers do not replace
     * existing targets. An IOException there skips copying; single copy failures are logged by
     * copyFile and do not stop the rest.
     */
    private void doBackup(BiConsumer<String, TrayIcon.MessageType> messageListener) {
        messageListener.accept("Резервное копирование службы маршрутизации COM Proxy", TrayIcon.MessageType.INFO);
        Path backupFolder = path.resolve("backup");
        try {
            FileUtils.deleteDirectory(backupFolder.toFile());
            Files.createDirectories(backupFolder);
            copyWhatWeNeed(path, backupFolder);
        } catch (IOException e) {
            log.error("Can't do backup. Exception is {}", e.getMessage());
        }
    }

    /**
     * Returns false when a file or folder could not be copied.
     */
    private boolean moveNewFiles(Path pathToUnzipUpdate) {
        // Stays true when no copy failed. This includes a missing or empty extracted folder,
        // because listFiles then returns null and the loop gets an empty array.
        boolean moved = true;
        // Only the top level is scanned. Files other than CP.jar and CPsrv.exe, matched in any
        // case, are skipped; those two are renamed to ComProxy.jar and ComProxySrv.exe on copy.
        for (File file : ObjectUtils.defaultIfNull(pathToUnzipUpdate.toFile().listFiles(), new File[]{})) {
            String fileName = file.getName();
            if (file.isFile()) {
                if (fileName.equalsIgnoreCase("CP.jar")) {
                    fileName = "ComProxy.jar";
                } else if (fileName.equalsIgnoreCase("CPsrv.exe")) {
                    fileName = "ComProxySrv.exe";
                } else {
                    continue;
                }
                File dest = path.resolve(fileName).toFile();
                try {
                    FileUtils.copyFile(file, dest);
                } catch (IOException e) {
                    e.printStackTrace();
                    moved = false;
                }
            } else {
                // Each directory replaces the same-named directory in the install folder: that one
                // is deleted first, then the new one is copied whole. A failed copy marks the
                // result false, but the loop goes on.
                Path dir = pathToUnzipUpdate.resolve(fileName);
                if (Files.exists(dir)) {
                    FileUtils.deleteQuietly(path.resolve(fileName).toFile());
                    try {
                        FileUtils.copyDirectory(dir.toFile(), path.resolve(fileName).toFile());
                    } catch (IOException e) {
                        e.printStackTrace();
                        moved = false;
                    }
                }
            }
        }
        return moved;
    }

    /**
     * Stops a running service first, because its files are deleted next; if stopping fails, the
     * thrown IOException skips the whole restore. The four targets are removed so the no-replace
     * copy from the backup can recreate them, and missing backup entries are only logged.
     */
    private void doRestore(BiConsumer<String, TrayIcon.MessageType> messageListener) {
        messageListener.accept("Ошибка обновления. Восстановление службы маршрутизации COM Proxy", TrayIcon.MessageType.WARNING);
        Path backupFolder = path.resolve("backup");
        try {
            if (getComProxyState().getServiceState() == ServiceState.RUNNING && !stopComProxy()) {
                throw new IOException(Constants.CANT_STOP_COMPROXY);
            }
            Files.deleteIfExists(path.resolve("ComProxy.jar"));
            Files.deleteIfExists(path.resolve("ComProxy.ini"));
            Files.deleteIfExists(path.resolve("ComProxySrv.exe"));
            FileUtils.deleteDirectory(path.resolve("libs").toFile());
            copyWhatWeNeed(backupFolder, path);
        } catch (IOException e) {
            log.error("Can't do restore. Exception is {}", e.getMessage());
        }
    }

    /**
     * Files.walk yields src itself first and then its entries depth-first, so src maps to dest and
     * each directory is created before its contents. A missing src or a walk error is logged and
     * ends the copy.
     */
    private void copyFolder(Path src, Path dest, CopyOption... options) {
        try (Stream<Path> stream = Files.walk(src)) {
            stream.forEach(source -> copyFile(source, dest.resolve(src.relativize(source)), options));
        } catch (IOException e) {
            log.warn("Can't copyFolder {} to {}", src.toAbsolutePath().normalize(), dest.toAbsolutePath().normalize());
        }
    }

    /**
     * Without options, Files.copy fails when dest already exists; this, like a missing src, is
     * only logged.
     */
    private void copyFile(Path src, Path dest, CopyOption... options) {
        try {
            Files.copy(src, dest, options);
        } catch (IOException ignored) {
            log.warn("Can't copyFile {} to {}", src.toAbsolutePath().normalize(), dest.toAbsolutePath().normalize());
        }
    }

    /**
     * Covers the same four items for backup and restore, which call it with the arguments swapped.
     */
    private void copyWhatWeNeed(Path source, Path destination) {
        copyFile(source.resolve("ComProxy.jar"), destination.resolve("ComProxy.jar"));
        copyFile(source.resolve("ComProxySrv.exe"), destination.resolve("ComProxySrv.exe"));
        copyFile(source.resolve("ComProxy.ini"), destination.resolve("ComProxy.ini"));
        copyFolder(source.resolve("libs"), destination.resolve("libs"));
    }

}
