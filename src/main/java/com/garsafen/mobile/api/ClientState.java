/*
 * Transaction states from not started, through in progress, to success or failure.
 */
package com.garsafen.mobile.api;

/**
 * The state of a transaction as the progress answer's client-state reports it.
 */
public enum ClientState {
    NOTSTARTED,
    INPROGRESS,
    SUCCESS,
    FAILED
}
