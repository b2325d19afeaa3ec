/*
 * Checks that AppStart.launch, with no stored login, returns a GuideLoginActivity.
 */
package com.jaltato.dayangek;

import com.jaltato.dayangek.activitys.GuideLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutLoginOpensLogin() throws Exception {
        assertEquals(GuideLoginActivity.class, AppStart.launch().getClass());
    }
}
