/*
 * Shows the news list. On finish it loads the layout bound to a NewsList, then either asks before
 * connecting or dispatches "yes" itself. "yes" sends one authorized GET for the news, and the
 * reply comes back through onResponse. onResponse parses the reply into the list, or shows the
 * error and closes the screen. The dirty flag marks a request as pending and blocks a second one.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.f;

public final class NewsScreen2 extends SyncedScreen {

	private PlayerState playerState;

	private Object requestTag;

	private NewsList newsStore = new NewsList();

	public NewsScreen2(PlayerState playerState) {
		this.playerState = playerState;
	}

	public void onFinish() {
		content = f.a_8("/news_s.xml", newsStore);
		if (MainMidlet.OFFLINE_MODE) {
			f.a(f.a_14("E_OFFLINE_MODE"), 72, "back", null);
		}
		else if (playerState.isAskConnection()) {
			f.a(f.a_14("ASK_NEWS"), 784, "yes", "back");
		}
		else {
			// Without the connection prompt, the request starts at once by sending the same "yes"
			// event the dialog would send.
			f.a().dispatch("yes", null);
		}
		setState(Alignment.CENTER);
	}

	public boolean handleEvent(Object ev, Object[] params) {
		if ("yes".equals(ev)) {
			if (!dirty) {
				request();
			}
			return false;
		}
		else if ("select".equals(ev)) {
			NewsItem news = (NewsItem) params[0];
			f.a().push(new NewsScreen(playerState, news));
			return false;
		}
		else if ("back".equals(ev)) {
			f.a().remove(this);
			return false;
		}
		return true;
	}

	private void request() {
		ProgressOverlay.showActivity(f.a_14("ACT_GET_NEWS"));
		dirty = true;
		QueryParam authorization = new QueryParam("authorization", playerState.getUserHash());
		// A new tag for each request lets onResponse ignore replies to any earlier request,
		// because Object equality is identity.
		requestTag = new Object();
		// The request is not buffered, so the body arrives as an InputStream, which onResponse
		// reads and then closes.
		HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/getNews.xml"), new QueryParam[0],
			null, new QueryParam[] { authorization }, false, true, this, requestTag);
		TaskQueue.getInstance().enqueue(request);
	}

	public void onResponse(Object tag, HttpResponse response) throws IOException {
		synchronized (lock) {
			String error = null;
			try {
				// With dirty unset the reply is dropped, though the finally block still closes its
				// stream.
				if (!dirty)
					return;

				Exception responseError = response.getError();
				if (responseError != null) {
					error = responseError.getMessage();
				}
				else if (tag.equals(requestTag)) {
					XmlReader xr = new XmlReader();
					xr.setInput((InputStream) response.getBody(), "UTF-8");
					if ((error = HttpUtil.parseResponse(xr)) == null) {
						// The reader moves on from the status element to the news element, whose
						// items are parsed below.
						xr.nextTag();
						xr.require(2, null, "news");

						newsStore.parse(xr);
					}
					if (error == null) {
						playerState.setLastOpTime(MainMidlet.currentTimeMillis());
						playerState.setNewNews(0);
						playerState.saveRecord();
						clearState();
					}
				}
			}
			catch (Exception e) {
				error = f.a_14("E_UNEXPECTED");
			}
			finally {
				Object body = response.getBody();
				if (body instanceof InputStream) {
					((InputStream) body).close();
				}
			}

			if (error != null) {
				clearState();
				f.a(error, 72);
				f.a().remove(this);
			}
		}
	}
}
