/*
 * Checked IOException subtype that carries only a detail message.
 */
package com.weltenia.commons.http;

import java.io.IOException;

public class WelteniaBase64DataException extends IOException {

    public WelteniaBase64DataException(String detailMessage) {
        super(detailMessage);
    }
}
