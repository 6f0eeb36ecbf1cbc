/*
 * Immutable value pairing an integer code with an expiry date; equality and hashCode both use the
 * two fields, with nulls compared through Objects.equals, so instances can key hash collections.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.time.LocalDate;
import java.util.Objects;

public class Activation
{
  private final Integer code;
  private final LocalDate expireDate;

  public Activation(Integer code, LocalDate expireDate)
  {
    this.code = code;
    this.expireDate = expireDate;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Activation that = (Activation) o;
    return Objects.equals(code, that.code) &&
        Objects.equals(expireDate, that.expireDate);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(code, expireDate);
  }
}
