package com.elvenix.GeorgesWassouf;

/**
 * A cache action that Audio282540 would hold until AudioCacheService is bound; the screen drops
 * it when that service goes away.
 */
final class PendingAction {
}
