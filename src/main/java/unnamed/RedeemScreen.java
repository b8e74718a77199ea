/*
 * Shop screen that marks which characters the account owns and handles redeeming a code. A
 * "redeem" event checks the code's length, sets `dirty` and sends a GET request tagged with a
 * fresh token. onResponse, holding `lock`, parses the XML reply, adds a redeemed head to the
 * account and clears the state. `dirty` blocks a second request while one is pending, and
 * clearState is the path the code uses to end that pending state.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.nordetec.MainMidlet;

public final class RedeemScreen extends SyncedScreen {

    /**
     * One model shared by every instance and passed to the shop layout.
     */
    private static ClanList clans = new ClanList();
    private PlayerState owner;
    /**
     * Identifies the request in flight. A response carrying another token is not parsed.
     */
    private Object pendingToken;

    public RedeemScreen(PlayerState owner) {
        this.owner = owner;
    }

    public final void onFinish() {
        int i = 0;
        // Clears the owned flag for ids 0 through 42 inclusive, then sets it for every head in the
        // account's heads map.
        for (int len = 42; i <= len; i++) {
            Character.setOwned(i, false);
        }

        for (FilteredIterator it = owner.loadAccount().getHeadsMap().resolveValue("headsMap", false); it.hasNext();) {
            CharacterHead ch = (CharacterHead) it.next();
            Character.setOwned(ch.getCharacterId(), true);
        }
        content = org.kalmeo.kuix.core.f.a_8("/shop_s.xml", clans);
        setState(Alignment.FILL);
        HelpManager.getInstance().show((byte) 8);
    }

    public final boolean handleEvent(Object event, Object[] args) {
        if ("select".equals(event)) {
            org.kalmeo.kuix.core.f.a().push(new BuyHeadScreen(owner, (Character) args[0]));
            return false;
        }

        if ("askredeem".equals(event)) {
            org.kalmeo.kuix.core.f.a("/redeem_code_pp.xml", (ComponentNode) null);
            return false;
        }

        if("showPopup".equals(event)) {
        	HelpManager.getInstance().show((byte) 7);
        	return false;
        }

        if ("redeem".equals(event)) {
            if (MainMidlet.OFFLINE_MODE) {
                org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("E_OFFLINE_MODE"), 8);
                return false;
            }

            // A request is already pending, so this redeem is ignored.
            if (dirty) {
                return false;
            }
            String code = TreeNode2.asTrimmedString(args[0]);
            String error = null;
            // The trimmed code must be 12 to 14 characters long. An 11-character code gives the
            // range error; 13 characters passes.
            if (code.length() < 12 || code.length() > 14) {
                error = (new StringBuffer()).append(org.kalmeo.kuix.core.f.a_14("INV_CODE")).append(": ").append(org.kalmeo.kuix.core.f.a("FIELD_INV_RNG", new Object[]{String.valueOf(12), String.valueOf(14)})).toString();
            }

            if (error == null) {
                ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_REDEEM_CODE"));
                dirty = true;
                QueryParam codeParams[] = new QueryParam[1];
                codeParams[0] = new QueryParam("code", code);
                QueryParam qp[] = new QueryParam[1];
                qp[0] = new QueryParam("authorization", owner.getUserHash());
                // A new token for each request, so a late reply to an earlier request does not
                // match.
                pendingToken = new Object();
                HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/redeemCode.xml"), codeParams, null, qp, false, true, this, pendingToken);
                TaskQueue.getInstance().enqueue(request);
            } else {
                org.kalmeo.kuix.core.f.a(error, 0x44);
            }
            return false;
        }

        if ("cancel".equals(event)) {
            clearState();
            return false;
        }

        if ("back".equals(event)) {
            org.kalmeo.kuix.core.f.a().remove(this);
            return false;
        }
        return true;
    }

    /**
     * Does nothing when no request is pending. Transport errors, error replies and exceptions all
     * end in clearState and a message. A reply with a stale token ends without either.
     */
    public final void onResponse(Object token, HttpResponse response) throws IOException {
        synchronized (lock) {
            String error = null;
            try {
                if (!dirty) {
                    return;
                }
                Exception failure;
                if ((failure = response.getError()) != null) {
                    error = failure.getMessage();
                } else if (token.equals(pendingToken)) {
                    String error2;
                    XmlReader reader;
                    (reader = new XmlReader()).setInput((InputStream) response.getBody(), "UTF-8");
                    if ((error2 = HttpUtil.parseResponse(reader)) == null) {
                        reader.nextTag();
                        // 2 is the XmlPull START_TAG. The reply must hold a <type> text element
                        // followed by an element named after that type, and only "head" is
                        // handled.
                        reader.require(2, null, "type");
                        String resourceType = reader.nextText();
                        reader.nextTag();
                        if (resourceType.equals("head")) {
                            reader.require(2, null, resourceType);
                            CharacterHead ch;
                            (ch = new CharacterHead()).readFields(reader);
                            owner.loadAccount().getHeadsMap().put(ch);
                            org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a("HEAD_ADDED", new String[]{ch.getCharacter().getName()}), 0x42, "showPopup", null);
                        }
                    }
                    error = error2;
                    if (error == null) {
                        clearState();
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(e);
                error = org.kalmeo.kuix.core.f.a_14("E_UNEXPECTED");
            } finally {
                // Closes the body stream on every path, including the early return.
                Object body;
                if ((body = response.getBody()) instanceof InputStream) {
                    ((InputStream) body).close();
                }
            }

            if (error != null) {
                clearState();
                org.kalmeo.kuix.core.f.a(error, 0x48);
            }
            return;
        }
    }
}
