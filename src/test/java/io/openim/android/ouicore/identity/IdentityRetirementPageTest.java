package io.openim.android.ouicore.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** A retirement page is read only from a well-typed success response. */
public class IdentityRetirementPageTest {
    private static final String OK = "{\"errCode\":0,\"data\":{\"hasMore\":false,"
            + "\"nextAfterID\":\"\",\"retirements\":[{\"retirementID\":\"1\","
            + "\"retiredUserID\":\"a\",\"replacementUserID\":\"b\",\"oldConversationID\":\"si_a\","
            + "\"newConversationID\":\"si_b\",\"retiredAt\":5}]}}";

    @Test
    public void successResponseGivesItsRetirements() {
        IdentityRetirementSync.Page page = IdentityRetirementSync.Page.parse(OK);
        assertEquals("si_b", page.retirements.get(0).newConversationID);
        assertEquals(5L, page.retirements.get(0).retiredAt);
    }

    @Test
    public void errorsAndLooseTypesAreRejected() {
        String[] bad = {
            "{\"errCode\":\"0\"}",                                  // code is not a number
            "{\"errCode\":1001}",                                   // server error
            OK.replace("\"hasMore\":false", "\"hasMore\":0"),       // flag is not a boolean
            OK.replace(",\"retiredAt\":5", ""),                     // timestamp missing
            OK.replace("\"retiredUserID\":\"a\"", "\"retiredUserID\":7"), // id is not a string
            OK.replace("\"b\"", "\"a\""),                           // user replaced by itself
            OK.replace(",\"nextAfterID\":\"\"", ""),                // cursor missing
        };
        for (String body : bad) {
            try {
                IdentityRetirementSync.Page.parse(body);
                fail(body);
            } catch (RuntimeException expected) {
                // rejected
            }
        }
    }
}
