/*
 * Runs the shared FacebookTest cases for com.evvelio.realvegas3 under this package's Runner.
 */
package com.evvelio.realvegas3;

import com.evvelio.testing.FacebookTest;

import org.junit.runner.RunWith;

@RunWith(Runner.class)
public class FacebookTests extends FacebookTest {
    public FacebookTests() {
        super("com.evvelio.realvegas3");
    }
}
