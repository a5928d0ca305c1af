/*
 * Error a request's parser can raise, built either from the reply or from the exception that
 * stopped parsing.
 */
package com.android.ycl.volley;

/**
 * The reply arrived but could not be parsed into the request's result type.
 */
public class ParseError extends VolleyError {
    public ParseError(NetworkResponse response) {
        super(response);
    }

    public ParseError(Throwable cause) {
        super(cause);
    }
}
