/*
 * Gathers diagnostic files into a ".cslog" tar.gz archive and can upload it. saveLogs fills a
 * working "tmp" directory through backupFiles and adds a "version" file. It then packs that
 * directory with ArchiveHelper into the parent of the working directory, moves the result into
 * "debuginfo" and deletes "tmp". sendLog chains saveLog, an upload-data request to the hub bridge
 * and LogPublisher.publish. It reports progress through tray notifications and the outcome in a
 * dialog. The single enum constant shares its tmp path, formatter and printer bean across calls.
 */
package ru.cynelin.agent.server.data_transfer.logging;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.awt.TrayIcon;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.server.hub.HubServerBridge;
import ru.cynelin.agent.server.hub.domain.upload.UploadResponseData;
import ru.cynelin.agent.settings.Constants;
import ru.cynelin.agent.utils.Pattern;
import ru.cynelin.utils.time.Now;

public enum LogSaver {
    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(LogSaver.class);
    private static final String REGISTRY_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders";

    private static final String LOG_SENT_SUCCESSFULLY = "Лог с идентификатором %s отправлен.\nНазовите этот номер сотруднику поддержки";
    private static final String SENDING_LOGS_ERROR = "Ошибка отправки логов";
    private static final String COLLECTING_LOGS_ERROR = "Ошибка сбора логов";

    private final Pattern dateTimeFormatter = Pattern.YYMMDDHHMM;
    private final Path tempLogsDirPath = Paths.get("tmp");
    /**
     * Looked up when the enum constant is initialized, so the application context must be ready
     * before LogSaver is first used.
     */
    private final FiscalPrinter fp = ApplicationContextProvider.getBean(FiscalPrinter.class);

    public void sendLog(AgentNotifierService notifierService, HubServerBridge hubServerBridge) {
        Path logsPath = null;
        try {
            // The consumer turns each progress step of saveLogs into a tray notification.
            logsPath = saveLog(s -> notifierService.fireFNNotify(s, TrayIcon.MessageType.INFO));

            UploadResponseData uploadData = hubServerBridge.requestUploadData();

            LogPublisher.publish(logsPath, uploadData.getUrl(), uploadData.getHeaders(), uploadData.getParameters());

            notifierService.fireFNNotify("Идентификатор лога " + uploadData.getId(), TrayIcon.MessageType.INFO);
            JOptionPane.showMessageDialog(null, String.format(LOG_SENT_SUCCESSFULLY, uploadData.getId()), Constants.AGENT_READABLE_NAME,
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception exception) {
            log.error("SendLogsButtonListener error", exception);
            // A non-null logsPath means the archive was built and only the upload failed, so the
            // dialog points the user at the saved file. Otherwise collection itself failed, and
            // its message is shown.
            if (logsPath != null) {
                String sendingErrorDescription = String.format(
                        "Во время отправки логов произошла ошибка\n" +
                        "Лог сохранен по пути: %s\n" +
                        "Вы можете отправить его самостоятельно в поддержку Дримкас",
                        logsPath.toAbsolutePath()
                );
                JOptionPane.showMessageDialog(null, sendingErrorDescription , SENDING_LOGS_ERROR, JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null, exception.getMessage() , COLLECTING_LOGS_ERROR, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public Path saveLog(Consumer<String> message) throws Exception {
        try {
            return saveLogs(generateFileName(), message);
        } catch (Exception e) {
            log.error("Error on save logs", e);
            // Wraps any failure and keeps its message, so callers see a plain Exception with the
            // original as its cause.
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * E.g. a printer UUID ending in "-1234567890ab" gives the serial "7890ab" and a name such as
     * "<date-time>_7890ab.cslog", with the date-time written by the YYMMDDHHMM pattern. With no
     * UUID the serial is "000000".
     */
    private String generateFileName() {
        String dateTime = Now.localDateTime().format(dateTimeFormatter.formatter());
        UUID uuid = fp.getUuid();
        String serialNumber = uuid != null ? StringUtils.right(uuid.toString(), 6): "000000";
        return dateTime + '_' + serialNumber + ".cslog";
    }

    private Path saveLogs(String logsName, final Consumer<String> message) throws Exception {
        message.accept("Копирование данных");

        final Path folderForLogs = Paths.get("debuginfo");
        if (!Files.exists(folderForLogs)) Files.createDirectories(folderForLogs);

        // The working directory is created if needed and then emptied, so leftovers from an
        // earlier run don't end up in the archive.
        Files.createDirectories(tempLogsDirPath);
        FileUtils.cleanDirectory(tempLogsDirPath.toFile());

        backupFiles();

        String version;
        try {
            version = AgentServiceVersion.VERSION.toComparableString();
        } catch (Exception e) {
            log.error("Error on save version", e);
            // The error text takes the version's place so that the archive is still produced.
            version = "Error on save version: " + e.getMessage();
        }

        Files.write(tempLogsDirPath.resolve("version"), Collections.singletonList(version));

        // The archive is built one level above the working directory, outside the "tmp" tree being
        // packed, and moved into "debuginfo" only once it is complete.
        Path tempBackup = Paths.get("..", logsName);
        Path resultBackup = folderForLogs.resolve(logsName);

        try {
            // A null directory filter limits the search to "debuginfo" itself. Every older
            // ".cslog" there is deleted, and a failure here is only logged.
            Collection<File> files = FileUtils.listFiles(folderForLogs.toFile(), FileFilterUtils.suffixFileFilter(".cslog"), null);
            for (File file: files) FileUtils.forceDelete(file);
        } catch (Exception e) {
            log.error("Exception on force delete old logs", e);
        }

        try {
            message.accept("Подготовка данных");
            ArchiveHelper.tarGzipPath(tempLogsDirPath.toString(), tempBackup.toString());

            // Files.move without REPLACE_EXISTING fails on an existing target, so any file with
            // the same name is removed first.
            Files.deleteIfExists(resultBackup);
            Files.move(tempBackup, resultBackup);
            return resultBackup;
        } catch(Exception e) {
            // Removes the finished archive when moving it failed, then rethrows.
            Files.deleteIfExists(tempBackup);
            throw e;
        } finally {
            try {
                // Runs on success and failure alike; a failure to delete is only logged.
                FileUtils.deleteDirectory(tempLogsDirPath.toFile());
            } catch (Exception e) {
                log.error("Error on deleting directory " + tempLogsDirPath, e);
            }
        }
    }

    /**
     * Copies two .ini files to the archive root, the "logs" directory as "logs" and a "1C" folder
     * from under the user's Documents folder as "1C". Each source is optional: a missing one is
     * skipped and copy errors are only logged, so collection succeeds with whatever exists.
     */
    private void backupFiles() {
        backupFile(Paths.get("ComProxy.ini"));
        backupFile(Paths.get("agent.ini"));
        backupCatalog(Paths.get("logs"));
        backupCatalogFrom(Paths.get(getMyDocumentsFolder(), "Cynelin"), Paths.get("1C"));
    }

    /**
     * Expands %NAME% references with environment variables, e.g. "%USERPROFILE%\Documents" becomes
     * the value of USERPROFILE followed by "\Documents". A path without a % pair comes back
     * unchanged. Repeated references collapse into one map key, and every occurrence is replaced.
     */
    private static String parsePath(final String path) {
        String[] constants = StringUtils.substringsBetween(path, "%", "%");
        if (constants == null) return path;

        String ret = path;
        Map<String, String> values = Stream.of(constants)
                .collect(Collectors.toMap(v -> "%" + v + "%", System::getenv, (v1, v2) -> v1));

        for (Map.Entry<String, String> entry: values.entrySet()) ret = StringUtils.replace(ret, entry.getKey(), entry.getValue());

        return ret;
    }

    /**
     * Reads the "Personal" value under the current user's shell-folder key in the Windows registry
     * and expands its variables. If the value is missing or the lookup throws any Exception or
     * Error, the Swing file system view's default directory is used instead.
     */
    private String getMyDocumentsFolder() {
        String paramName = "Personal";

        try {
            if (Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, REGISTRY_KEY) && Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, REGISTRY_KEY, paramName))
                return parsePath(Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, REGISTRY_KEY, paramName));
        } catch (Exception | Error e) {
            log.warn("Can't readRegistry({}). Exception is {}", paramName, e.getMessage());
        }

        return FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath();
    }

    private void backupFile(Path source) {
        // A missing file is skipped; a failed copy is logged and collection goes on.
        if (!Files.exists(source)) return;

        try {
            // Single files land at the archive root.
            Files.createDirectories(tempLogsDirPath);
            Files.copy(source, tempLogsDirPath.resolve(source.getFileName()));
        } catch (Exception e) {
            log.error("Unable to backup path {} {}", source, e.getMessage());
        }
    }

    /**
     * Copies a directory under the same relative name, e.g. "logs" into "tmp/logs".
     */
    private void backupCatalog(Path path) {
        backupCatalogTo(path, path);
    }

    /**
     * Copies parentCatalog/relSource under relSource alone, so the Documents-based folder ends up
     * as "tmp/1C".
     */
    private void backupCatalogFrom(Path parentCatalog, Path relSource) {
        backupCatalogTo(parentCatalog.resolve(relSource), relSource);
    }

    private void backupCatalogTo(Path source, Path relatedTarget) {
        if (!Files.exists(source)) return;

        Path target = tempLogsDirPath.resolve(relatedTarget);
        try {
            // Creates the target with any missing parents first; the visitor then creates only the
            // missing subdirectories.
            Files.createDirectories(target);
            BackupFileVisitor bfv = new BackupFileVisitor(source, target);
            Files.walkFileTree(source, bfv);
        } catch (CancellationException e) {
            throw e;
        } catch (DirectoryWalker.CancelException e) {
            throw new CancellationException("Операция прервана");
        } catch (Exception e) {
            log.error("Unable to backup path {} {}", source, e.getMessage());
        }
    }
}
