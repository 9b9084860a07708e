/*
 * Runs the shared PurchaseTest cases for com.evvelio.realvegas3 under this package's Runner.
 */
package com.evvelio.realvegas3;

import com.evvelio.testing.PurchaseTest;

import org.junit.runner.RunWith;

@RunWith(Runner.class)
public class PurchaseTests extends PurchaseTest {
    public PurchaseTests() {
        super("com.evvelio.realvegas3");
    }
}
