/*
 * Unit tests that build each request object and check what it sets when constructed: HTTP type,
 * resource and method names, params and flags. One more test checks that LocalizedMessages falls
 * back from its override map to built-in text.
 */
package com.fenlania.internal.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlania.internal.UserSession;

import org.junit.Test;

import java.util.HashMap;

public class RequestsTest {

    @Test
    public void requestsCarryTheirMethodResourceParamsAndAuth() {
        // UserSession is a shared singleton, so its name is reset first. Each title is read from a
        // request built after the name is set: "Login" for null, "Login Ann" for Ann.
        UserSession.getInstance().setName(null);
        assertEquals("Login", new LoginRequest().title);
        UserSession.getInstance().setName("Ann");
        LoginRequest login = new LoginRequest();
        assertEquals("Login Ann", login.title);
        assertEquals(HttpType.TRRequestHTTPTypePOST, login.httpType);
        assertEquals("device_players/postPlayers", login.resourceKey + "/" + login.methodName);
        assertTrue(login.requiresAuth);

        RewardsRequest rewards = new RewardsRequest();
        assertEquals(HttpType.TRRequestHTTPTypeGET, rewards.httpType);
        assertEquals("campaign_completes/getRewardDelta", rewards.resourceKey + "/" + rewards.methodName);
        assertTrue(rewards.background && rewards.requiresAuth);

        TrackUrlRequest track = new TrackUrlRequest("cp1", "https://survey.example/s/1");
        assertEquals(HttpType.TRRequestHTTPTypePOST, track.httpType);
        assertEquals("campaign_survey_urls/postSurveyUrls", track.resourceKey + "/" + track.methodName);
        // Copying params into a TreeMap sorts the keys, so the string check does not depend on the
        // request map's own iteration order.
        assertEquals("{cp_identifier=cp1, survey_url=https://survey.example/s/1}",
                new java.util.TreeMap(track.params).toString());
        assertFalse(track.useCache);
    }

    @Test
    public void localizedMessageFallsBackToItsDefault() {
        LocalizedMessages messages = new LocalizedMessages();
        messages.overrides = new HashMap();
        messages.overrides.put("close_button_text", "Schliessen");
        assertEquals("Schliessen", messages.getMessage("close_button_text"));
        // offer_entry has no override, so its default text comes back.
        assertEquals("Take a survey", messages.getMessage("offer_entry"));
    }
}
