/*
 * Statistics request envelope: the base class receives the expected response type, the method
 * taken from the STATISTICS mapping, the request id and the payload, while this class adds version
 * and model strings.
 */
package ru.cynelin.agent.server.statistics.domain;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.statistics.StatisticsMethodMapping;

public class StatisticsRequest extends BaseRequest<StatisticsResponse> {
    private final String version;
    private final String model;
    private final String readableModel;
    private final String kktModel;
    private final String kktReadableModel;

    public StatisticsRequest(UUID uuid, String version, String model, String readableModel, String kktModel, String kktReadableModel, StatisticsRequestData data) {
        // The response type is fixed to StatisticsResponse, so a reply handled through the base
        // class is read as that type.
        super(StatisticsResponse.class, StatisticsMethodMapping.STATISTICS.getMethod(), uuid, data);
        this.version = version;
        this.model = model;
        this.readableModel = readableModel;
        this.kktModel = kktModel;
        this.kktReadableModel = kktReadableModel;
    }
}
