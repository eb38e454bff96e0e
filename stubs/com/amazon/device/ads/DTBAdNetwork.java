/* Stand-in for Amazon Publisher Services: the mediation network the bids go to. */
package com.amazon.device.ads;

public enum DTBAdNetwork { MAX, OTHER }
