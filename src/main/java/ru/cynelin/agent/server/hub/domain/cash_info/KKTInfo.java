/*
 * Mutable record of a KKT's factory and registry identifiers, FN number and registry name, FFD
 * version, registration flags, license, days before expiry and FN fullness. It is filled by
 * setters that return this, so calls can be chained in one expression. Equality and hashing cover
 * only the first eight fields.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.util.Objects;

public class KKTInfo
{
  private String kktFactoryNumber;
  private String kktRegistryName;
  private String fnNumber;
  private String fnRegistryName;
  private String ffdVersion;
  /**
   * Boxed, so it stays null until set and setFnRegistered may also store null.
   */
  private Boolean fnRegistered;
  /**
   * Boxed but only settable from a primitive boolean, so once set through setKktRegistered it can
   * no longer be null, unlike fnRegistered.
   */
  private Boolean kktRegistered;
  private License license;
  /**
   * Left out of equals and hashCode, like fnFullness, so two instances differing only in these two
   * fields compare equal.
   */
  private Long daysBeforeExpire;
  private String fnFullness;

  public KKTInfo setLicense(License license)
  {
    this.license = license;
    return this;
  }

  public KKTInfo setKktFactoryNumber(String kktFactoryNumber)
  {
    this.kktFactoryNumber = kktFactoryNumber;
    return this;
  }

  public KKTInfo setKktRegistryName(String kktRegistryName)
  {
    this.kktRegistryName = kktRegistryName;
    return this;
  }

  public KKTInfo setFnNumber(String fnNumber)
  {
    this.fnNumber = fnNumber;
    return this;
  }

  public KKTInfo setFfdVersion(String ffdVersion)
  {
    this.ffdVersion = ffdVersion;
    return this;
  }

  public KKTInfo setFnRegistryName(String fnRegistryName)
  {
    this.fnRegistryName = fnRegistryName;
    return this;
  }

  public KKTInfo setFnRegistered(Boolean fnRegistered)
  {
    this.fnRegistered = fnRegistered;
    return this;
  }

  public KKTInfo setKktRegistered(boolean kktRegistered)
  {
    this.kktRegistered = kktRegistered;
    return this;
  }

  public KKTInfo setDaysBeforeExpire(Long daysBeforeExpire)
  {
    this.daysBeforeExpire = daysBeforeExpire;
    return this;
  }

  public KKTInfo setFnFullness(String fnFullness)
  {
    this.fnFullness = fnFullness;
    return this;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    KKTInfo kktInfo = (KKTInfo) o;
    return Objects.equals(kktFactoryNumber, kktInfo.kktFactoryNumber) &&
        Objects.equals(kktRegistryName, kktInfo.kktRegistryName) &&
        Objects.equals(fnNumber, kktInfo.fnNumber) &&
        Objects.equals(fnRegistryName, kktInfo.fnRegistryName) &&
        Objects.equals(ffdVersion, kktInfo.ffdVersion) &&
        Objects.equals(fnRegistered, kktInfo.fnRegistered) &&
        Objects.equals(kktRegistered, kktInfo.kktRegistered) &&
        Objects.equals(license, kktInfo.license);
  }

  @Override
  public int hashCode()
  {
    // Hashes exactly the eight fields equals compares, keeping equal objects on equal hash codes.
    return Objects.hash(kktFactoryNumber, kktRegistryName, fnNumber, fnRegistryName, ffdVersion, fnRegistered, kktRegistered, license);
  }
}
