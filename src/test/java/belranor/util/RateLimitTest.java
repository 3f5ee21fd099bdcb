/*
 * Serves an empty folder through a stub that reports 99 remaining calls, and checks that a search
 * logs the wait for the rate limit to reset.
 */
package belranor.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RateLimitTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fewerThanAHundredCallsLeftWaits() throws Exception {
        GithubSearchTest.startStub(folder.getRoot(), "99");
        GithubSearchTest.waitForLog(GithubSearchTest.search("secret"),
                "Analysis parsed [GitHub Rate Limit remaining <100] Waiting for Rate Limit to Reset");
    }
}
