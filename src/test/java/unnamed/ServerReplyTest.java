/*
 * Checks how server replies are read along two paths: fixed XML strings fed through XmlReader into
 * HttpUtil.parseResponse and the User and CharacterHead parsers, and real requests queued on
 * TaskQueue to the local test server, whose results arrive on a ResponseListener. The request
 * helper turns that asynchronous callback into a plain return value by waiting until a one-element
 * array is filled. The app is started once for the class because the request tests use
 * AppDriver.server and the task queue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server replies that the start, a new account, a sign-in and a refused password read, through
 * the project's parser and HTTP layer.
 */
public class ServerReplyTest {

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(true);
    }

    /**
     * The bytes are taken as UTF-8 and the reader is told the same encoding, so the text decodes
     * the same way whatever the platform default is.
     */
    static XmlReader reader(String xml) throws Exception {
        XmlReader r = new XmlReader();
        r.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
        return r;
    }

    @Test
    public void envelopesGiveNullOrTheServerMessage() throws Exception {
        XmlReader ok = reader("<?xml version=\"1.0\"?>\n<rsp stat=\"ok\">\n  <time_diff>3</time_diff></rsp>");
        // For stat="ok" parseResponse returns null and leaves the reader inside rsp, so the next
        // tag is time_diff and its text is "3".
        assertNull(HttpUtil.parseResponse(ok));
        ok.nextTag();
        assertEquals("3", ok.nextText());
        // A failing envelope yields the msg attribute of its err element instead of null.
        assertEquals("Nickname taken",
                HttpUtil.parseResponse(reader("<rsp stat=\"fail\"> <err code=\"1\" msg=\"Nickname taken\"/></rsp>")));
    }

    @Test
    public void userWithActiveHead() throws Exception {
        // The user element mixes known fields with an unknown extra element holding its own child,
        // an entity-escaped status and a nested active_head, so the parser has to skip and descend
        // correctly.
        XmlReader r = reader("<rsp stat=\"ok\"><user><id>7</id><nickname>ann</nickname><active_head_id>12</active_head_id>"
                + "<extra><a>x</a></extra><rp>34.9</rp><userrank>2</userrank><is_facebook_enabled>1</is_facebook_enabled>"
                + "<status>hi &amp; bye</status><map_position>120 45</map_position>"
                + "<active_head><id>12</id><user_id>7</user_id><character_id>5</character_id><dog_tag_code>AB</dog_tag_code>"
                + "<condition>11</condition><level>3</level><level_progress>40</level_progress><rp>20.0</rp></active_head>"
                + "</user></rsp>");
        assertNull(HttpUtil.parseResponse(r));
        // nextTag moves from rsp onto the user element, where parseFrom must begin.
        r.nextTag();
        User u = new User();
        u.parseFrom(r);
        // parseFrom returns with the reader on an event named user, so a caller can read on after
        // the element.
        assertEquals(3, r.getEventType());
        assertEquals("user", r.getName());
        assertEquals(7, u.getEntityId());
        assertEquals("ann", u.getNickname());
        // The rp value 34.9 is read as 34, so the fraction is dropped.
        assertEquals(34, u.getRespectPoints());
        assertEquals(2, u.getUserRank().getEntityId());
        assertTrue(u.isFacebookEnabled());
        assertEquals("hi & bye", u.getStatus());
        // map_position "120 45" is split at the space, and its first part is found under the key
        // mapX.
        assertEquals("120", u.lookup("mapX"));
        CharacterHead head = u.getActiveHead();
        assertEquals(12, head.getEntityId());
        // Both active_head_id and the nested head's own id give 12.
        assertEquals(12, u.getActiveHeadId());
        assertEquals(5, head.getCharacterId());
        assertEquals(3, head.getLevel());
        assertTrue(head.isActive());
        assertEquals(head, u.getValue("activeHead"));
    }

    /** Sends a request to the stand-in and waits for what reaches its listener. */
    static HttpResponse request(String path, QueryParam[] params, QueryParam[] headers, boolean buffered,
            final ResponseListener inner) throws Exception {
        // A fresh token per call lets the listener check that the callback carries the token this
        // request was queued with.
        final Object token = new Object();
        final HttpResponse[] result = new HttpResponse[1];
        ResponseListener listener = new ResponseListener() {
            public void onResponse(Object t, HttpResponse response) throws java.io.IOException {
                assertEquals(token, t);
                if (inner != null) {
                    inner.onResponse(t, response);
                }
                // The result is set only after the inner listener has run, so the wait below
                // cannot end before the inner listener's work is done.
                result[0] = response;
            }
        };
        TaskQueue.getInstance().enqueue(HttpRequest.get("http://127.0.0.1:" + AppDriver.server.getHttpPort() + path,
                params, null, headers, buffered, false, listener, token));
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    @Test
    public void refusedPasswordGivesTheAuthorizationError() throws Exception {
        // A basic-auth header for an unknown user with a wrong password makes the server refuse
        // the request.
        QueryParam[] headers = {new QueryParam("authorization", HttpUtil.basicAuthHeader("nobody", "wrong"))};
        HttpResponse response = request("/getUser.xml", null, headers, true, null);
        // A refused request carries no body; the refusal comes only through getError.
        assertNull(response.getBody());
        assertEquals(org.kalmeo.kuix.core.f.a_14("E_HTTP_3"), response.getError().getMessage());
    }

    /** The config reply of the stand-in, streamed to its listener as the start-up request is. */
    @Test
    public void configReplyIsStreamedToTheListener() throws Exception {
        // The listener stores either loadConfig's result or whatever it threw, so a failure inside
        // the callback is still seen by the test through result[0].
        final Object[] result = new Object[1];
        ResponseListener listener = new ResponseListener() {
            public void onResponse(Object t, HttpResponse response) {
                try {
                    // With buffering off the body arrives as an open InputStream, which the
                    // listener closes once loadConfig has read it.
                    assertTrue(response.getBody() instanceof InputStream);
                    result[0] = HttpUtil.loadConfig(response);
                    ((InputStream) response.getBody()).close();
                } catch (Throwable e) {
                    result[0] = e;
                }
            }
        };
        QueryParam[] params = {new QueryParam("rev", "0"), new QueryParam("sid", "34")};
        request("/getNotification.xml", params, null, false, listener);
        // Null here means loadConfig returned null and threw nothing, since any exception would
        // have been stored in its place.
        assertNull(result[0]);
        // The config that loadConfig read is then checked as stored in the record store under the
        // name Config.
        GameConfig stored = (GameConfig) RecordStoreHelper.loadRecord("Config", GameConfig.class);
        assertEquals("http", stored.getServerType());
        assertTrue(stored.getGameVariable(108) >= 0);
        assertEquals(-1, stored.getGameVariable(104));
    }
}
