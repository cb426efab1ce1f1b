/*
 * Checks GuardAgent's private parseConfig through reflection: agent argument text becomes a
 * settings map, whether it holds semicolon-separated key=value pairs, a bare URL or null.
 */
package com.valbelix.guard;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GuardAgentTest {

    @Test
    void agentArgumentsGiveKeyValuePairsOrABareUrl() throws Exception {
        Method parse = GuardAgent.class.getDeclaredMethod("parseConfig", String.class);
        parse.setAccessible(true);
        // The secret keeps its trailing '=' signs, so only a pair's first '=' splits key from
        // value, and spaces around a pair are dropped.
        assertEquals(Map.of("reportUrl", "http://localhost:8080/alert", "hmacSecret", "c2VjcmV0==", "sessionToken", "t"),
                parse.invoke(null, "reportUrl=http://localhost:8080/alert; hmacSecret=c2VjcmV0==;sessionToken=t"));
        assertEquals(Map.of("reportUrl", "http://localhost:8080/alert"), parse.invoke(null, " http://localhost:8080/alert "));
        assertEquals(Map.of(), parse.invoke(null, (Object) null));
    }
}
