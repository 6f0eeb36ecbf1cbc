package ru.cynelin.agent.server.update.domain.notification;

import ru.cynelin.agent.server.update.domain.UpdateBaseResponse;
import ru.cynelin.agent.server.update.domain.UpdateResponseData;

public class UpdateNotificationResponse extends UpdateBaseResponse {
    private UpdateResponseData data;

    public UpdateResponseData getData() {
        return data;
    }
}
