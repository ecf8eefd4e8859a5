// Plain stand-in for the game platform's SDK: an answer, successful or with an error message.
package com.johren.game.sdk.osapi;

public abstract class JohrenResponse<TRequest> {

    private final String errorMessage;

    /** errorMessage is null for a successful answer. */
    protected JohrenResponse(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return errorMessage == null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
