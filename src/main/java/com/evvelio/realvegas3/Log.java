/*
 * Keeps a tag and accepts debug, error and method-entry calls whose bodies are empty, so nothing
 * is output.
 */
package com.evvelio.realvegas3;

public class Log {

    private String tag;

    public Log(String tag) {
        this.tag = tag;
    }

    public void d(String message) {
    }

    public void e(String message) {
    }

    public void method() {
    }
}
