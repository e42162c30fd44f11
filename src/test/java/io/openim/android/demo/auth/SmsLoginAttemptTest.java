package io.openim.android.demo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

/** One SMS login attempt: four sends, 2/5/15 s retries, 110 s lifetime, cancellation. */
public class SmsLoginAttemptTest {
    private final AtomicLong now = new AtomicLong(1_000L);
    private final SmsLoginAttempt attempt =
            new SmsLoginAttempt("138", "+86", "1234", "dev", now::get);

    private static SmsLoginAttempt.Failure failure(int status, int businessCode) {
        return new SmsLoginAttempt.Failure(status, businessCode, null, "");
    }

    @Test
    public void atMostFourSendsAndRetryDelaysFollowSendCount() {
        IOException network = new IOException("reset");
        assertEquals(-1, attempt.retryDelaySeconds(network)); // nothing sent yet
        int[] expected = {2, 5, 15, -1};
        for (int delay : expected) {
            assertTrue(attempt.beginSend());
            assertEquals(delay, attempt.retryDelaySeconds(network));
        }
        assertFalse(attempt.beginSend());
    }

    @Test
    public void onlyTransientFailuresAreRetried() {
        attempt.beginSend();
        assertEquals(2, attempt.retryDelaySeconds(new TimeoutException()));
        assertEquals(2, attempt.retryDelaySeconds(failure(503, 0)));
        assertEquals(2, attempt.retryDelaySeconds(failure(409, 10001)));
        // TLS failures, client errors, business codes 20000-20999 and other errors are final.
        assertEquals(-1, attempt.retryDelaySeconds(new SSLException("bad cert")));
        assertEquals(-1, attempt.retryDelaySeconds(failure(400, 0)));
        assertEquals(-1, attempt.retryDelaySeconds(failure(500, 20000)));
        assertEquals(-1, attempt.retryDelaySeconds(failure(500, 20999)));
        assertEquals(2, attempt.retryDelaySeconds(failure(500, 21000)));
        assertEquals(-1, attempt.retryDelaySeconds(new IllegalStateException()));
    }

    @Test
    public void retryIsOfferedOnlyIfTheAttemptOutlivesTheWait() {
        attempt.beginSend();
        attempt.beginSend();
        attempt.beginSend();
        now.addAndGet(110_000L - 15_001L);
        assertEquals(15, attempt.retryDelaySeconds(new IOException()));
        now.incrementAndGet(); // exactly 15 000 ms left
        assertEquals(-1, attempt.retryDelaySeconds(new IOException()));
    }

    @Test
    public void expiryAndCancelEndTheAttempt() {
        assertTrue(attempt.matches("138", "+86", "1234", "dev"));
        assertFalse(attempt.matches("138", "+86", "9999", "dev"));
        now.addAndGet(109_999L);
        assertTrue(attempt.active());
        now.incrementAndGet();
        assertFalse(attempt.matches("138", "+86", "1234", "dev"));
        assertFalse(attempt.beginSend());
        assertEquals(0L, attempt.remainingMillis());

        SmsLoginAttempt other = new SmsLoginAttempt("138", "+86", "1234", "dev", now::get);
        other.beginSend();
        other.cancel();
        assertFalse(other.matches("138", "+86", "1234", "dev"));
        assertFalse(other.beginSend());
        assertEquals(-1, other.retryDelaySeconds(new IOException()));
    }

    @Test
    public void idsAreThirtyTwoLowercaseHexAndForeignRequestIdsAreDropped() {
        assertTrue(attempt.id.matches("[0-9a-f]{32}"));
        assertEquals(attempt.id,
                new SmsLoginAttempt.Failure(500, 0, attempt.id, "").requestID);
        assertNull(new SmsLoginAttempt.Failure(500, 0, attempt.id.toUpperCase(), "").requestID);
        assertNull(new SmsLoginAttempt.Failure(500, 0, "req-1", "").requestID);
    }
}
