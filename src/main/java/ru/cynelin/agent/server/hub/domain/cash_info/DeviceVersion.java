package ru.cynelin.agent.server.hub.domain.cash_info;

import java.util.Objects;

import ru.cynelin.semver.Version;

/**
 * Version of one piece of the cash desk, named by its update project and product.
 */
public class DeviceVersion
{
  private final DeviceType type;
  private final String project;
  private final String product;
  private final Version version;
  private final boolean updatable;

  public DeviceVersion(DeviceType type, String project, String product, Version version, boolean updatable)
  {
    this.type = type;
    this.project = project;
    this.product = product;
    this.version = version;
    this.updatable = updatable;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DeviceVersion that = (DeviceVersion) o;
    return updatable == that.updatable &&
        type == that.type &&
        Objects.equals(project, that.project) &&
        Objects.equals(product, that.product) &&
        Objects.equals(version, that.version);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(type, project, product, version, updatable);
  }
}
