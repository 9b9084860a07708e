/*
 * Runs the shared FirebaseTest cases for com.evvelio.realvegas2 under this package's Runner.
 */
package com.evvelio.realvegas2;

import com.evvelio.testing.FirebaseTest;

import org.junit.runner.RunWith;

@RunWith(Runner.class)
public class FirebaseTests extends FirebaseTest {
    public FirebaseTests() {
        super("com.evvelio.realvegas2");
    }
}
