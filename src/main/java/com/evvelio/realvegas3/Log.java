package com.evvelio.realvegas3;

public class Log {

    private String tag;

    public Log(String tag) {
        this.tag = tag;
    }

    public void d(String log) {
    }

    public void e(String log) {
    }

    public void method() {
    }
}
