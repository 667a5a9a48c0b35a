// Stand-in for the Facebook Android SDK 3 HttpMethod: the Graph request method.
package com.facebook;

public enum HttpMethod {
    GET
}
