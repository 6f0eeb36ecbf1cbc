package ru.cynelin.agent.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.common.FFDVersion;
import ru.cynelin.agent.server.hub.domain.HubResponseResult;
import ru.cynelin.agent.server.hub.domain.cash_info.AgentVersion;
import ru.cynelin.agent.server.hub.domain.cash_info.CashInfoRequest;
import ru.cynelin.agent.server.hub.domain.cash_info.CashInfoRequestData;
import ru.cynelin.agent.server.hub.domain.poll.PollRequest;
import ru.cynelin.agent.server.hub.domain.poll.PollResponse;
import ru.cynelin.agent.server.hub.task.RegistrationTaskData;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.task.TaskResultType;
import ru.cynelin.agent.server.hub.task.TaskType;

class ServerMapperTest {

    private static final ServerMapper MAPPER = ServerMapper.INSTANCE;

    @Test
    void readsPollReplyWithTasksAndFfdVersion() throws Exception {
        PollResponse response = MAPPER.createAnyData("{\"result\":\"OK\",\"unknown\":1,\"data\":{\"tasks\":["
                + "{\"taskId\":7,\"type\":\"registration\",\"data\":{\"type\":\"REGISTRATION\",\"kktRegistrationInfo\":{\"ffdVersion\":\"1.2\"}}},"
                + "{\"taskId\":8,\"type\":\"key_activation\",\"data\":{\"key\":\"ABC\"}}]}}", PollResponse.class);

        assertEquals(HubResponseResult.OK, response.getResult());
        Task registration = response.getData().getTasks().get(0);
        assertEquals(7, registration.getTaskId());
        assertEquals(TaskType.REGISTRATION, registration.getType());
        RegistrationTaskData data = MAPPER.createAnyData(registration.getData(), RegistrationTaskData.class);
        assertEquals(FFDVersion.FFD_v1_2, data.getKktRegistrationInfo().getFfdVersion());
        Task key = response.getData().getTasks().get(1);
        assertEquals(TaskType.KEY_ACTIVATION, key.getType());
        assertEquals("ABC", key.getData().findValue("key").textValue());
    }

    @Test
    void writesRequestsWithoutGettersVersionsAndDatesAsText() throws Exception {
        UUID uuid = UUID.randomUUID();
        JsonNode poll = MAPPER.getMapper().readTree(MAPPER.getMapper().writeValueAsString(
                new PollRequest(uuid, Collections.singletonList(new TaskResult(3, TaskResultType.ERROR, "failed")))));
        assertEquals(uuid.toString(), poll.get("uuid").asText());
        assertEquals(3, poll.at("/data/taskResults/0/taskId").asLong());
        assertEquals("ERROR", poll.at("/data/taskResults/0/result").asText());

        JsonNode cashInfo = MAPPER.getMapper().readTree(MAPPER.getMapper().writeValueAsString(
                new CashInfoRequest(uuid, new CashInfoRequestData()
                        .setKktExpireDate(java.time.LocalDateTime.of(2027, 1, 2, 0, 0))
                        .addVersion(new AgentVersion()))));
        assertEquals("2027-01-02T00:00:00", cashInfo.at("/data/kktExpireDate").asText());
        assertTrue(cashInfo.at("/data/versions/0/version").isTextual());
    }
}
