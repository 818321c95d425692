/*
 * Three availability outcomes, with ERROR kept apart from a plain unavailable.
 */
package com.garsafen.mobile.api;

/**
 * Billing availability as the availability answer's status reports it.
 */
public enum BokuAvailability {
    AVAILABLE,
    UNAVAILABLE,
    ERROR
}
