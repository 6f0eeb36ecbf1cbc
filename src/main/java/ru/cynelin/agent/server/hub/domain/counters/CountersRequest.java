/*
 * Builds the counters request for the hub: the constructor wraps the given totals and shift status
 * in CountersRequestData, targets the COUNTERS URL and expects a CountersResponse.
 */
package ru.cynelin.agent.server.hub.domain.counters;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;

public class CountersRequest extends BaseRequest<CountersResponse> {

    public CountersRequest(final UUID requestId, long cash, long cashless, long balance, Long unsentOfdDocumentsCount, ShiftStatus shiftStatus) {
        super(CountersResponse.class, HubMethodMapping.COUNTERS.getUrl(), requestId, new CountersRequestData(cash, cashless, balance, unsentOfdDocumentsCount, shiftStatus));
    }

}
