/*
 * Holds what a progress answer adds to the common Response: the transaction's client state and the
 * suggested wait before the next poll. Both fields stay null until their setters run.
 */
package app.client;

import com.garsafen.mobile.api.ClientState;

import app.response.Response;

/**
 * A progress answer: the transaction's client state and the poll interval.
 */
public final class ClientConfig extends Response {

	private ClientState state;
	/**
	 * Boxed so that an answer without an interval reads as null, not 0.
	 */
	private Integer pollInterval;

	public final void setClientState(ClientState state) {
		this.state = state;
	}

	public final ClientState getState() {
		return state;
	}

	/**
	 * @param pollInterval The time to wait before the next poll, in ms.
	 */
	public final void setPollInterval(Integer pollInterval) {
		this.pollInterval = pollInterval;
	}

	/**
	 * @return The time to wait before the next poll in ms, or null when none was given.
	 */
	public final Integer getPollInterval() {
		return pollInterval;
	}
}
