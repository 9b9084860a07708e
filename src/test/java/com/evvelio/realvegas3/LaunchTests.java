/*
 * Runs the shared LaunchTest cases for com.evvelio.realvegas3 with three further constructor
 * values.
 */
package com.evvelio.realvegas3;

import com.evvelio.testing.LaunchTest;

import org.junit.runner.RunWith;

@RunWith(Runner.class)
public class LaunchTests extends LaunchTest {
    public LaunchTests() {
        super("com.evvelio.realvegas3", "3", "credits", "vp");
    }
}
