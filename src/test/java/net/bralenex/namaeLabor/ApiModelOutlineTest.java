/*
 * Calls each static factory and setter of two helper classes with simple arguments. Each check is
 * either that a usable object comes back or that the value passed in returns unchanged, which
 * shows the call reaches the platform type it builds under Robolectric.
 */
package net.bralenex.namaeLabor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.view.WindowManager;

import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import com.google.firebase.ApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlineTest {

    @Test
    public void outlinesBuildTheirPlatformObjects() {
        Uri uri = Uri.parse("https://app-server.example/");
        assertNotNull(Trace$$ExternalSyntheticApiModelOutline0.newDeletionRequestBuilder());
        assertNotNull(Trace$$ExternalSyntheticApiModelOutline0.newWebSourceParamsBuilder(uri));
        assertNotNull(Trace$$ExternalSyntheticApiModelOutline0.newGetTopicsRequestBuilder());
        // The flags argument 7 is expected back unchanged from the built object.
        assertEquals(7, Trace$$ExternalSyntheticApiModelOutline0.newTriggerContentUri(uri, 7).getFlags());
        assertNotNull(Trace$$ExternalSyntheticApiModelOutline0.newTracingConfigBuilder().build());
        assertEquals("hello", Trace$$ExternalSyntheticApiModelOutline0.newWebMessage("hello", null).getData());

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        ApiModelOutline0.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        // The setter must write the mode onto the given params object itself.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
        assertNotNull(ApiModelOutline0.createPerformancePoint(1920, 1080, 30));
        // The dex path does not exist; only construction is checked, not loading.
        assertNotNull(ApiModelOutline0.createDelegateLastClassLoader("/nonexistent.dex", getClass().getClassLoader()));
        assertNotNull(ApiModelOutline0.createOpenParamsBuilder().build());
    }
}
