// Graph stand-in: the request methods.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
