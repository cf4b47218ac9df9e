package com.syvirex.dmp.ui;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test of the running app in a sandbox of its own, as a new process would start: the app
 * keeps its state in static singletons, and its background work of one test must not reach the next.
 */
public class DMPAppTestRunner extends RobolectricTestRunner {

    public DMPAppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The package name is unique per test method, so no two tests share a configuration and
        // each gets a new class loader with fresh statics.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("sandbox." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }
}
