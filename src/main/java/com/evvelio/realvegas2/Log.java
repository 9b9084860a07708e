/*
 * Logging facade whose methods have empty bodies, so calls to d, e and method record nothing, and
 * the tag is only stored.
 */
package com.evvelio.realvegas2;

public class Log {

    private String tag;

    public Log(String tag) {
        this.tag = tag;
    }

    public void method() {
    }

    public void d(String message) {
    }

    public void e(String message) {
    }
}
