/*
 * Runs the shared AdsTest cases for com.evvelio.realvegas3 under this package's Runner.
 */
package com.evvelio.realvegas3;

import com.evvelio.testing.AdsTest;

import org.junit.runner.RunWith;

@RunWith(Runner.class)
public class AdsTests extends AdsTest {
    public AdsTests() {
        super("com.evvelio.realvegas3");
    }
}
