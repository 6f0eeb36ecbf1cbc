package ru.cynelin.agent.server.update.domain.update_list;

import com.fasterxml.jackson.databind.JsonNode;

import ru.cynelin.agent.server.update.domain.UpdateBaseResponse;

public class UpdateListResponse extends UpdateBaseResponse {
    private JsonNode data;

    public JsonNode getData() {
        return data;
    }
}
