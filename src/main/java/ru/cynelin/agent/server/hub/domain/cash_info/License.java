package ru.cynelin.agent.server.hub.domain.cash_info;

import java.util.List;
import java.util.Objects;

/**
 * The activated licences of the register.
 */
public class License
{
  private final List<Activation> activations;

  public License(List<Activation> activations)
  {
    this.activations = activations;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return Objects.equals(activations, ((License) o).activations);
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(activations);
  }
}
