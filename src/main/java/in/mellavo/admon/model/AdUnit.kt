/*
 * Holds the state the mediation layer tracks for one ad unit. Identity comes only from the
 * five-argument constructor, and load flags and price strings are open to any caller. Counters and
 * timestamps change only through the inc and set methods. Timestamps come from
 * MediationUtil.getCurrentTimestamp(), and each adTimeSince getter turns one into an elapsed time,
 * giving -1 while that stamp is still 0.
 */
package `in`.mellavo.admon.model

import `in`.mellavo.admon.util.MediationUtil

abstract class AdUnit {
    /**
     * name, trackAdType and mediationAdType have private setters, so only the five-argument
     * constructor fills them; the no-argument constructor leaves them at "" and 0.
     */
    var name = ""
        private set
    var adUnitId = ""
    var trackAdType = ""
        private set

    var mediationAdType = 0
        private set
    var interpretedAdType = 0

    var requestTimeStamp = 0L
        private set
    var loadTimeStamp = 0L
        private set
    var viewTimeStamp = 0L
        private set
    /**
     * Has no public getter; it can only be read through adTimeSinceGameViewRequest.
     */
    private var gameViewRequestTimeStamp = 0L

    /**
     * Prices are stored as decimal strings, and both start at "0.0".
     */
    var cpmCeil = "0.0"
    var cpmFloor = "0.0"

    var loadedNetwork = ""
    var revenue = 0.0

    var loadInProgress = false
    var loaded = false

    /**
     * retryCount is the only counter that can go back to zero, through resetRetryCount; the other
     * counters only grow.
     */
    var retryCount = 0
        private set
    var requestCount = 0
        private set
    var viewCount = 0
        private set
    var gameViewRequestCount = 0
        private set

    fun setRequestTimeStamp() {
        requestTimeStamp = MediationUtil.getCurrentTimestamp()
    }

    fun setLoadTimeStamp() {
        loadTimeStamp = MediationUtil.getCurrentTimestamp()
    }

    fun setViewTimeStamp() {
        viewTimeStamp = MediationUtil.getCurrentTimestamp()
    }

    fun setGameViewRequestTimeStamp() {
        gameViewRequestTimeStamp = MediationUtil.getCurrentTimestamp()
    }

    fun resetRetryCount() {
        retryCount = 0
    }

    fun incRetryCount() {
        retryCount++
    }

    fun incRequestCount() {
        requestCount++
    }

    fun incViewCount() {
        viewCount++
    }

    fun incGameViewRequestCount() {
        gameViewRequestCount++
    }

    /**
     * Returns -1 until setRequestTimeStamp runs, otherwise the elapsed time in
     * MediationUtil.getCurrentTimestamp() units. Stamped at 1000 and read at 1500, it gives 500.
     */
    val adTimeSinceRequest: Long
        get() = if (requestTimeStamp == 0L) -1L else MediationUtil.getCurrentTimestamp() - requestTimeStamp

    /**
     * Follows the same -1 rule as adTimeSinceRequest, but measures from setLoadTimeStamp.
     */
    val adTimeSinceLoad: Long
        get() = if (loadTimeStamp == 0L) -1L else MediationUtil.getCurrentTimestamp() - loadTimeStamp

    val adTimeSinceView: Long
        get() = if (viewTimeStamp == 0L) -1L else MediationUtil.getCurrentTimestamp() - viewTimeStamp

    val adTimeSinceGameViewRequest: Long
        get() = if (gameViewRequestTimeStamp == 0L) -1L else MediationUtil.getCurrentTimestamp() - gameViewRequestTimeStamp

    constructor()
    /**
     * Fills the identity fields that callers cannot set later. Counts, timestamps and load flags
     * keep their zero or false initial values.
     */
    constructor(name: String, mediationAdType: Int, interpretedAdType: Int, adUnitId: String, trackAdType: String) : super() {
        this.name = name
        this.mediationAdType = mediationAdType
        this.interpretedAdType = interpretedAdType
        this.adUnitId = adUnitId
        this.trackAdType = trackAdType
        this.cpmCeil = "0.0"
        this.cpmFloor = "0.0"
        this.loadedNetwork = ""
    }
}
