/*
 * Response type for document requests such as registration; adds no fields.
 */
package ru.cynelin.agent.server.hub.domain.documents;

import ru.cynelin.agent.server.hub.domain.HubBaseResponse;

public class DocumentResponse extends HubBaseResponse {
}
