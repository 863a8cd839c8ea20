package com.obdevik.kidslevel1;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * startActivityIfNeeded as a device answers it: Robolectric's activity manager reports every
 * start as done, a device fails when no activity handles the intent.
 */
@Implements(Activity.class)
public class DeviceActivityShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            throw new ActivityNotFoundException("No Activity found to handle " + intent);
        }
        activity.startActivity(intent);
        return true;
    }
}
