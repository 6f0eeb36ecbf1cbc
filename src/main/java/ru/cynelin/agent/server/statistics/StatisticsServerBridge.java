/*
 * Single-operation contract for sending statistics, with no arguments or result.
 */
package ru.cynelin.agent.server.statistics;

public interface StatisticsServerBridge {
  void sendStatistics();
}
