package ru.cynelin.agent.utils.scheduler.objects;

/**
 * Constant name is written as-is as the MultipleInstancesPolicy element text.
 */
public enum MultipleInstancesPolicy {IgnoreNew}
