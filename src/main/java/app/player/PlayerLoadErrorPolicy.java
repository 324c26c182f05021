/*
 * Turns any HTTP response whose code is in HttpStatusCodes.CODES into an immediate failure by
 * returning C.TIME_UNSET, which media3 reads as "do not retry". Every other error gets the
 * parent's delay.
 */
package app.player;

import androidx.media3.common.C;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

/** media3's default policy, but HTTP 401, 403 and 406 are not retried. */
public final class PlayerLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        if (loadErrorInfo.exception instanceof HttpDataSource.InvalidResponseCodeException
                && HttpStatusCodes.CODES.contains(
                        ((HttpDataSource.InvalidResponseCodeException) loadErrorInfo.exception)
                                .responseCode)) {
            return C.TIME_UNSET;
        }
        // Everything else, for example HTTP 500 or a connection failure, keeps media3's default
        // backoff.
        return super.getRetryDelayMsFor(loadErrorInfo);
    }
}
