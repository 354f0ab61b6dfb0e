package com.veldavex.sdk.model;

/**
 * The server's reply to submitted answers: the reward credited and a message for the user.
 */
public class SubmitResponse {
    private String amount;
    private String message;

    public SubmitResponse(String amount, String message) {
        this.amount = amount;
        this.message = message;
    }

    public String getAmount() {
        return amount;
    }

    public String getMessage() {
        return message;
    }
}
