package ru.cynelin.agent.utils.scheduler.objects;

/**
 * Constant name is written as-is as the RunLevel element text.
 */
public enum RunLevel {HighestAvailable}
