/*
 * JUnit runner that every test class in this package names; it gives AppRunner the test class and
 * realvegas3.
 */
package com.evvelio.realvegas3;

import com.evvelio.testing.AppRunner;

import org.junit.runners.model.InitializationError;

public class Runner extends AppRunner {
    public Runner(Class<?> testClass) throws InitializationError {
        super(testClass, "realvegas3");
    }
}
