/*
 * Calls zzgq on a zzf built from the application context and the main looper, then filters
 * Robolectric's captured log lines for the content and requires exactly one match, and that match
 * must also contain the app's package name.
 */
package com.google.android.gms.gass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZzfTest {
    @Test
    public void zzgqLogsThePackageNameAndTheContent() {
        Context context = RuntimeEnvironment.getApplication();

        new zzf(context, Looper.getMainLooper()).zzgq("some content");

        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("some content")) {
                lines.add(item.msg);
            }
        }
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains(context.getPackageName()));
    }
}
