/* Stand-in for Amazon Publisher Services: a bid request, answered on the main looper; it fails
 * unless the app is registered and each slot has an id. */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AdRegistration.current() == null) {
                callback.onFailure(new AdError("NETWORK_ERROR", "AdRegistration is not initialized"));
                return;
            }
            for (DTBAdSize size : sizes) {
                if (size.getSlotUUID() == null || size.getSlotUUID().isEmpty()) {
                    callback.onFailure(new AdError("REQUEST_ERROR", "slot id missing"));
                    return;
                }
            }
            if (sizes.isEmpty()) {
                callback.onFailure(new AdError("REQUEST_ERROR", "no size set"));
                return;
            }
            callback.onSuccess(new DTBAdResponse(new ArrayList<>(sizes), UUID.randomUUID().toString()));
        });
    }
}
