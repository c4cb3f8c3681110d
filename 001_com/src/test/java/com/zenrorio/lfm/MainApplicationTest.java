package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void hiddenStringResolvesToItsOwnValue() {
        assertEquals("app_name", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
