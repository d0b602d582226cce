package com.briviza.lowlatencytest.session;

import static org.junit.Assert.assertNotEquals;

import com.briviza.lowlatencytest.Lang;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session's own rules. */
@RunWith(RobolectricTestRunner.class)
public class NativeStreamSessionTest {
    @Test
    public void refusedSignInsSayWhatTheAppTranslates() {
        Lang.set(RuntimeEnvironment.getApplication(), true);
        for (String text : new String[]{NativeStreamSession.denied("wrong", 0L),
                NativeStreamSession.denied("wrong", 30L), NativeStreamSession.denied("wait", 12L),
                NativeStreamSession.denied("blocked", null), NativeStreamSession.denied("no-password", null),
                NativeStreamSession.denied("changed", null), NativeStreamSession.denied("internet-off", null)}) {
            assertNotEquals(text, text, Lang.t(text));
        }
        Lang.set(RuntimeEnvironment.getApplication(), false);
    }
}
