/*
 * Callback contract for cast events: domain error messages and changes in session state.
 */
package app.cast.player;

import app.model.CastSessionState;
import cast.error.CastError.CastDomainError;

public interface CastEventListener {
    public void onMessageEvent(CastDomainError castDomainError);

    public void onStatusEvent(CastSessionState castSessionState);
}
