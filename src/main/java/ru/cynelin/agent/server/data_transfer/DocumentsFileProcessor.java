/*
 * Stores outgoing documents as JSON files in the documents directory, returns them for sending,
 * and removes them once they are sent. Every method here is synchronized on the class, so saving,
 * listing and deleting never overlap within the process. A file name starts with its DocumentType
 * file name, and getUnsentDocuments uses that prefix to choose the class the file is parsed into.
 * The returned File keys let the caller pass each sent file to deleteDocument.
 */
package ru.cynelin.agent.server.data_transfer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.Charsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.hub.domain.documents.DocumentsRequestData;
import ru.cynelin.agent.settings.Constants;

public class DocumentsFileProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentsFileProcessor.class);

    /**
     * Names have one-second resolution: two documents of the same type saved within one second get
     * the same name, and the later write replaces the earlier one.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy_HH.mm.ss");


    public static synchronized void saveDocument(DocumentType type, DocumentsRequestData data) {

        Path filePath;

        try {

            if (!Files.exists(Constants.DOCUMENTS_PATH)) {
                Files.createDirectories(Constants.DOCUMENTS_PATH);
            }

            filePath = Constants.DOCUMENTS_PATH.resolve(type.getFileName() + '-' + FORMATTER.format(ZonedDateTime.now()) + ".document");
            String dataString = ServerMapper.INSTANCE.getMapper().writeValueAsString(data);
            Files.write(filePath, dataString.getBytes(Charsets.UTF_8));
            LOG.debug("Write document {} with data {}", filePath, dataString);

        } catch (Exception e){
            // Unlike the delete methods, this rethrows a save failure wrapped in a
            // RuntimeException, so the caller learns that the document was not stored.
            LOG.error("Error on write document {} with data {}", type, data);
            throw new RuntimeException(e);
        }

    }

    /**
     * Failures are only logged, and a file that is already gone counts as deleted.
     */
    public static synchronized void deleteDocument(File file) {

        Path path = file.toPath();

        try {
            Files.deleteIfExists(path);
            LOG.debug("Delete sent document {} with data", path);
        } catch (IOException e) {
            LOG.error("Error on delete document {}", path, e);
        }

    }

    public static synchronized void deleteAllDocuments() {

        try {
            // Каталог удаляется только пустым, поэтому сначала удаляем файлы
            File[] files = Constants.DOCUMENTS_PATH.toFile().listFiles();
            if (files != null) {
                for (File file : files) {
                    Files.deleteIfExists(file.toPath());
                }
            }
            Files.deleteIfExists(Constants.DOCUMENTS_PATH);
            // The directory is created again so that a later save or listing finds it in place.
            Files.createDirectories(Constants.DOCUMENTS_PATH);
        } catch (IOException e) {
            LOG.error("Error on delete all documents", e);
        }

    }

    /**
     * Returns the documents of the first type, in enum order, that has any matching file; files of
     * later types wait for a later call. A file that cannot be read or parsed is skipped.
     */
    public static synchronized Map<File, ? extends DocumentsRequestData> getUnsentDocuments() {

        try {

            File[] foundFiles = Constants.DOCUMENTS_PATH.toFile().listFiles();
            if(foundFiles == null) return Collections.emptyMap();

            Map<File, DocumentsRequestData> result = new HashMap<>();
            for (DocumentType type : DocumentType.values()) {
                boolean found = false;
                for (File file : foundFiles) {
                    if(!file.getName().startsWith(type.getFileName())) continue;
                    try {
                        result.put(file, readContent(type, file));
                        found = true;
                    } catch (Exception e) {
                        LOG.error("Error on read document {}", file, e);
                    }
                }
                // If every file of a type fails to read, found stays false and the loop moves on
                // to the next type.
                if(found) return result;
            }

        } catch (Exception e) {
            LOG.error("Error on get documents", e);
        }

        return Collections.emptyMap();
    }

    private static DocumentsRequestData readContent(DocumentType type, File file) throws IOException {

        String content = new String(Files.readAllBytes(file.toPath()), Charsets.UTF_8);
        LOG.info("Read result: {}", content);

        // Only REGISTRATION is handled here. Any other type throws, and getUnsentDocuments logs
        // that file and skips it.
        if(type == DocumentType.REGISTRATION) {
            return ServerMapper.INSTANCE.createAnyData(content, type.getDataClass());
        }

        throw new RuntimeException("Unknown data type " + type);
    }

}
