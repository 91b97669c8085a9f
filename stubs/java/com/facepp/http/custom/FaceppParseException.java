// Stand-in for the Face++ client error.
package com.facepp.http.custom;

public class FaceppParseException extends Exception {
    public FaceppParseException(String message) {
        super(message);
    }
}
