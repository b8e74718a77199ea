/*
 * Screen for one character head that can make it the active head or remove it from the account,
 * each through a server request. "activateHead" stores and saves the head as active locally,
 * optionally asks to go online, and then "ahsb" queues setUserActiveHead. "fhsb" checks the typed
 * password and queues removeUserHead. onResponse, under the shared lock, tells the two replies
 * apart by token, and a confirmed removal drops the head from the account's heads map. The
 * inherited dirty flag blocks a new request while one is pending.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kalmeo.kuix.core.f;

public final class HeadController extends SyncedScreen {
    private CharacterHead head;
    private PlayerState context;
    /**
     * Separate tokens let onResponse know which request a reply belongs to.
     */
    private Object activateToken;
    private Object removeToken;

    public HeadController(CharacterHead head, PlayerState context) {
        this.head = head;
        this.context = context;
    }

    public final void onResponse(Object token, HttpResponse response) throws IOException {
        synchronized (lock) {
            String error = null;
            try {
                // A reply arriving while dirty is false is ignored, though its body is still
                // closed in finally.
                if (!dirty) {
                    return;
                }

                Exception exception = response.getError();
                if (exception != null) {
                    error = exception.getMessage();
                } else if (token.equals(activateToken)) {
                    XmlReader parser = new XmlReader();
                    parser.setInput((InputStream) response.getBody(), "UTF-8");
                    error = HttpUtil.parseResponse(parser);
                    // Nothing local changes on success, because the active head was already saved
                    // before the request.
                    if (error == null) {
                        clearState();
                    }
                } else if (token.equals(removeToken)) {
                    XmlReader parser = new XmlReader();
                    parser.setInput((InputStream) response.getBody(), "UTF-8");
                    error = HttpUtil.parseResponse(parser);
                    if (error == null) {
                        User account = context.loadAccount();
                        // The head leaves the local map only after the server confirms the
                        // removal.
                        account.getHeadsMap().remove(head);
                        clearState();
                    }
                }
            } catch (Exception e) {
                error = f.a_14("E_UNEXPECTED");
            } finally {
                Object bodyStream = response.getBody();
                if (bodyStream instanceof InputStream) {
                    ((InputStream) bodyStream).close();
                }
            }
            // Errors are shown but, unlike a cancel via back, the screen stays open.
            if (error != null) {
                clearState();
                f.a(error, 72);
            }
        }
    }

    /**
     * Returns false when the event was handled and true for unknown targets or after an exception
     * has been reported through f.a(e).
     */
    public final boolean handleEvent(Object target, Object[] params) {
        try {
            if ("activateHead".equals(target)) {
                User account = context.loadAccount();
                // The local change and save happen before any request, so they stay even if the
                // user declines or the request fails.
                account.setActiveHead(head);
                account.save();
                if (context.isAskConnection()) {
                    // The dialog joins the formatted HEAD_ACTIVE text and ASK_UOA with a space;
                    // its button dispatches "ahsb".
                    f.a(f.a("HEAD_ACTIVE", new String[]{ head.getCharacterName() }) + ' ' + f.a_14("ASK_UOA"), 784, "ahsb", null);
                    return false;
                }
                handleEvent("ahsb", (Object[])null);
                return false;
            }
            if ("fh".equals(target)) {
                f.a("/free_head_pp.xml", (ComponentNode)null);
                return false;
            }
            if ("back".equals(target)) {
                f.a().remove(this);
                return false;
            }
            if ("ahsb".equals(target)) {
                if (dirty) {
                    return false;
                }
                ProgressOverlay.showActivity(f.a_14("LOADING"));
                dirty = true;
                QueryParam[] qp = new QueryParam[]{
                    new QueryParam("head_id", String.valueOf(head.getEntityId())),
                };
                QueryParam[] headers = new QueryParam[]{
                    new QueryParam("authorization", context.getUserHash()),
                };
                activateToken = new Object();
                HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/setUserActiveHead.xml"), qp, null, headers, false, true, this, activateToken);
                TaskQueue.getInstance().enqueue(request);
                return false;
            }
            if ("fhsb".equals(target)) {
                if (dirty) {
                    return false;
                }
                // params[0] carries the typed password.
                String password = TreeNode2.asTrimmedString(params[0]);
                String verificationError = null;
                // The match is checked before the length, so a correctly typed 5-character stored
                // password still gets the too-short message.
                if (!context.loadAccount().getPassword().equals(password)) {
                    verificationError = f.a_14("E_PW");
                } else if (password.length() < 6) {
                    verificationError = f.a_14("INV_PASSWORD") + ": " + f.a("FIELD_TOO_SHORT", new Object[]{ String.valueOf(6) });
                }
                if (verificationError != null) {
                    // On failure no request is queued and dirty stays unset.
                    f.a(verificationError, 68);
                    return false;
                }
                ProgressOverlay.showActivity(f.a_14("LOADING"));
                dirty = true;
                QueryParam[] qp = new QueryParam[]{
                    new QueryParam("head_id", String.valueOf(head.getEntityId())),
                };
                QueryParam[] headers = new QueryParam[]{
                    new QueryParam("authorization", context.getUserHash()),
                };
                removeToken = new Object();
                HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/removeUserHead.xml"), qp, null, headers, false, true, this, removeToken);
                TaskQueue.getInstance().enqueue(request);
                return false;
            }
            if (!"cancel".equals(target)) {
                return true;
            }
            // "cancel" clears the state but leaves the screen open.
            clearState();
            return false;
        } catch (Exception e) {
            f.a(e);
            return true;
        }
    }

    public final void onFinish() {
        content = f.a_8("/edit_head_s.xml", head);
        setState(Alignment.CENTER);
        HelpManager.getInstance().show((byte) 2);
    }

    public final void onPause() {
        // The layout must hold a HeadWidget with id headDetailWidget; its refresh task is stopped
        // before the base pause runs.
        HeadWidget detailWidget = (HeadWidget) content.findComponent("headDetailWidget");
        detailWidget.cancelRefreshTask();
        super.onPause();
    }
}
