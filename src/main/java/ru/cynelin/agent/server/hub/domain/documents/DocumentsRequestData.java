/*
 * Marker interface grouping document request payloads; declares no methods of its own.
 */
package ru.cynelin.agent.server.hub.domain.documents;

import ru.cynelin.agent.server.domain.BaseRequestData;

public interface DocumentsRequestData extends BaseRequestData {
}
