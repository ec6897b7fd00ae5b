/*
 * Runs Robolectric tests as usual but with one class left out of its sandbox loading.
 */
package com.telrizo.tape;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Leaves android.media.AudioSystem to the device stand-in in stubs/ instead of android-all's class. */
public class DeviceAudioRunner extends RobolectricTestRunner {
    public DeviceAudioRunner(Class<?> c) throws InitializationError {
        super(c);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
        // doNotAcquireClass stops the sandbox loader from loading and instrumenting that class, so
        // it comes from the ordinary classpath instead.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
                .doNotAcquireClass("android.media.AudioSystem").build();
    }
}
