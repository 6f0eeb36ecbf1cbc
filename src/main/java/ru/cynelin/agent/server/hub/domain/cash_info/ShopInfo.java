package ru.cynelin.agent.server.hub.domain.cash_info;

import java.util.Objects;

/**
 * Shop requisites sent to and received from the hub; setters chain.
 */
public class ShopInfo
{
  private String legalName;
  private String shopName;
  private String address;
  private String realAddress;
  private String inn;

  public String getLegalName()
  {
    return legalName;
  }

  public ShopInfo setLegalName(String legalName)
  {
    this.legalName = legalName;
    return this;
  }

  public String getShopName()
  {
    return shopName;
  }

  public ShopInfo setShopName(String shopName)
  {
    this.shopName = shopName;
    return this;
  }

  public String getAddress()
  {
    return address;
  }

  public ShopInfo setAddress(String address)
  {
    this.address = address;
    return this;
  }

  public String getRealAddress()
  {
    return realAddress;
  }

  public ShopInfo setRealAddress(String realAddress)
  {
    this.realAddress = realAddress;
    return this;
  }

  public String getInn()
  {
    return inn;
  }

  public ShopInfo setInn(String inn)
  {
    this.inn = inn;
    return this;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ShopInfo shopInfo = (ShopInfo) o;
    return Objects.equals(legalName, shopInfo.legalName) &&
        Objects.equals(shopName, shopInfo.shopName) &&
        Objects.equals(address, shopInfo.address) &&
        Objects.equals(realAddress, shopInfo.realAddress) &&
        Objects.equals(inn, shopInfo.inn);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(legalName, shopName, address, realAddress, inn);
  }
}
