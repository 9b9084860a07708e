package com.evvelio.realvegas3;

import com.evvelio.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Starts the app as Android would: README's start command runs this. */
@RunWith(Runner.class)
public class Start {
    @Test
    public void start() {
        Host.start(AppActivity.class);
    }
}
