/* Stand-in for Amazon Publisher Services: a bid for the requested slots. */
package com.amazon.device.ads;

import java.util.List;

public class DTBAdResponse {
    private final List<DTBAdSize> sizes;
    private final String bidId;

    DTBAdResponse(List<DTBAdSize> sizes, String bidId) {
        this.sizes = sizes;
        this.bidId = bidId;
    }

    public List<DTBAdSize> getDTBAds() { return sizes; }
    public String getBidId() { return bidId; }
}
