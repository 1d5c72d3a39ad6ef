package com.torsaVex.android.start;

import static org.junit.Assert.assertEquals;

import com.torsaVex.android.Phone;
import com.torsaVex.android.ui.guide.GuideActivity;
import com.torsaVex.android.ui.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLeadsFromSplashToGuideWhenNothingIsKept() {
        assertEquals(SplashActivity.class, Phone.launch().getClass());
        Phone.pass(3000);
        assertEquals(GuideActivity.class, Phone.next().getClass());
    }
}
