package ru.cynelin.agent.server.hub.domain.cash_info;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.cynelin.agent.server.domain.BaseRequestData;

/**
 * State of the cash desk sent to the hub. The local time is left out of equals and hashCode, so
 * data that changed only in time is not sent again.
 */
public class CashInfoRequestData implements BaseRequestData
{
  private LocalDateTime kktExpireDate;
  private ZonedDateTime localTime;
  private ShopInfo shopInfo;
  private KKTInfo kktInfo;
  private Boolean isFN;
  private KKTRegistrationInfo kktRegistrationInfo;
  private final List<DeviceVersion> versions = new ArrayList<>();

  public CashInfoRequestData setKktExpireDate(LocalDateTime kktExpireDate)
  {
    this.kktExpireDate = kktExpireDate;
    return this;
  }

  public CashInfoRequestData setLocalTime(ZonedDateTime localTime)
  {
    this.localTime = localTime;
    return this;
  }

  public CashInfoRequestData setShopInfo(ShopInfo shopInfo)
  {
    this.shopInfo = shopInfo;
    return this;
  }

  public CashInfoRequestData setKktInfo(KKTInfo kktInfo)
  {
    this.kktInfo = kktInfo;
    return this;
  }

  public CashInfoRequestData setIsFN(Boolean isFN)
  {
    this.isFN = isFN;
    return this;
  }

  public CashInfoRequestData setKktRegistrationInfo(KKTRegistrationInfo kktRegistrationInfo)
  {
    this.kktRegistrationInfo = kktRegistrationInfo;
    return this;
  }

  public CashInfoRequestData addVersion(DeviceVersion version)
  {
    versions.add(version);
    return this;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CashInfoRequestData that = (CashInfoRequestData) o;
    return Objects.equals(kktExpireDate, that.kktExpireDate) &&
        Objects.equals(shopInfo, that.shopInfo) &&
        Objects.equals(kktInfo, that.kktInfo) &&
        Objects.equals(isFN, that.isFN) &&
        Objects.equals(kktRegistrationInfo, that.kktRegistrationInfo) &&
        Objects.equals(versions, that.versions);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(kktExpireDate, shopInfo, kktInfo, isFN, kktRegistrationInfo, versions);
  }
}
