package ru.cynelin.agent.server.hub.domain.cash_info;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;
import ru.cynelin.agent.server.hub.domain.HubBaseResponse;

public class CashInfoRequest extends BaseRequest<HubBaseResponse>
{
  public CashInfoRequest(UUID uuid, CashInfoRequestData data)
  {
    super(HubBaseResponse.class, HubMethodMapping.CASH_INFO.getUrl(), uuid, data);
  }
}
