/*
 * Maps each kind of stored document to the file-name prefix used to save and match its files, and
 * to the class its JSON is read into.
 */
package ru.cynelin.agent.server.data_transfer;

import ru.cynelin.agent.server.hub.domain.documents.DocumentsRequestData;
import ru.cynelin.agent.server.hub.domain.documents.registration.RegistrationRequestData;

public enum DocumentType {

    /**
     * Declaration order matters because getUnsentDocuments walks values() in this order, and it
     * stops at the first type that has readable files.
     */
    REGISTRATION("registration", RegistrationRequestData.class);

    private final String fileName;

    private Class<? extends DocumentsRequestData> dataClass;

    DocumentType(String fileName, Class<RegistrationRequestData> dataClass) {
        this.fileName = fileName;
        this.dataClass = dataClass;
    }

    public String getFileName() {
        return fileName;
    }

    public Class<? extends DocumentsRequestData> getDataClass() {
        return dataClass;
    }

}
