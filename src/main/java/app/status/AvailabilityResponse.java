/*
 * Adds the availability status to the common Response fields; it is null until setStatus runs.
 */
package app.status;

import com.garsafen.mobile.api.BokuAvailability;

import app.response.Response;

/**
 * An availability answer.
 */
public final class AvailabilityResponse extends Response {

    private BokuAvailability status;

    public final void setStatus(BokuAvailability status) {
        this.status = status;
    }

    public final BokuAvailability getStatus() {
        return status;
    }
}
