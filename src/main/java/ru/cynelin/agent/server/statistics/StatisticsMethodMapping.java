/*
 * Binds the single STATISTICS constant to a server method path, read through getMethod.
 */
package ru.cynelin.agent.server.statistics;

public enum StatisticsMethodMapping {
  STATISTICS("viki/stats");

  private String method;

  StatisticsMethodMapping(String method) {
    this.method = method;
  }

  public String getMethod() {
    return method;
  }
}
