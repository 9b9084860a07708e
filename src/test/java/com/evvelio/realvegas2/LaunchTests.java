/*
 * Runs the shared LaunchTest cases for com.evvelio.realvegas2, passing three further values to its
 * constructor.
 */
package com.evvelio.realvegas2;

import com.evvelio.testing.LaunchTest;

import org.junit.runner.RunWith;

@RunWith(Runner.class)
public class LaunchTests extends LaunchTest {
    public LaunchTests() {
        super("com.evvelio.realvegas2", "5", "cash", "dailyBonus");
    }
}
