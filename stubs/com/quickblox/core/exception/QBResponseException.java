// Stand-in for QuickBlox's QBResponseException (the real library is not served here): the error
// a request answers with.
package com.quickblox.core.exception;

public class QBResponseException extends Exception {
    public QBResponseException(String message) {
        super(message);
    }
}
