/*
 * Checks that the generated dialog registers with the NativeScript runtime when it is built and
 * forwards back presses and detaching to JavaScript. It reads the lines the Runtime stub logs
 * under its tag.
 */
package com.tns.gen.android.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    @Test
    public void dialogLinksToTheRuntimeAndHandsBackPressAndDetach() {
        Dialog_vendor_1_468971_n dialog = new Dialog_vendor_1_468971_n(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.onBackPressed();
        dialog.onDetachedFromWindow();

        String name = Dialog_vendor_1_468971_n.class.getName();
        // Neither call passes arguments, so Arrays.toString in the stub prints each one as [].
        assertEquals(Arrays.asList("initInstance " + name, "callJSMethod " + name + ".onBackPressed[]", "callJSMethod " + name + ".onDetachedFromWindow[]"),
                ShadowLog.getLogsForTag("Runtime").stream().map(entry -> entry.msg).collect(Collectors.toList()));
    }
}
