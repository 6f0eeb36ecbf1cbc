package ru.cynelin.agent.server.domain;

/**
 * Marker interface for request payloads
 */
public interface BaseRequestData
{
}
