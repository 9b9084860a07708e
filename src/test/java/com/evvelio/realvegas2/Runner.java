/*
 * JUnit runner that every test class in this package names; it gives AppRunner the test class and
 * realvegas2.
 */
package com.evvelio.realvegas2;

import com.evvelio.testing.AppRunner;

import org.junit.runners.model.InitializationError;

public class Runner extends AppRunner {
    public Runner(Class<?> testClass) throws InitializationError {
        super(testClass, "realvegas2");
    }
}
