/*
 * An IOException that keeps the HTTP status code of a rejected response, so callers can read the
 * code apart from the message.
 */
package nl.galtatia.iddoc.connector.http;

import java.io.IOException;

/**
 * A response whose status is neither 200 nor 201.
 */
public class HttpException extends IOException {
    private final int responseCode;

    public HttpException(int responseCode, String responseMessage) {
        // For example, 404 with "Not Found" gives the message "HTTP 404: Not Found".
        super("HTTP " + responseCode + ": " + responseMessage);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
