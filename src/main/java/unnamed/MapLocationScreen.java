/*
 * Shows the player's surroundings on a map with nearby users. onFinish builds a MapView and the
 * content, then queues a retry-location action; refreshMap either queues a share-location question
 * or starts a LocationFetcher. Helper tasks report back through the static accessors, and
 * updateLocation reaches showLocation, which stores the coordinates and asks the server for a map.
 * onResponse then parses the image URL, the users and the zoom level and asks for the image, which
 * it decodes into the map. A fresh token object per request tells the two replies apart.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class MapLocationScreen extends SyncedScreen {

	private PlayerState playerState;
	private MapView mapView;
	/**
	 * Built once in the static block and shared by every instance: 1000 m horizontal and vertical
	 * accuracy, a preferred response time of 30000 ms, high power use allowed, and no address,
	 * altitude, speed or course needed.
	 */
	private static final Criteria criteria;
	private LocationProvider provider;
	private Element userPanel;
	private PopupBox locationRequest;
	private Location lastLocation;
	/**
	 * Static, so once the slok action sets it, later screens skip the share question as well.
	 */
	private static boolean locationAllowed = false;

	/**
	 * Each request gets a new Object; a reply whose origin matches neither current token is
	 * ignored apart from closing its body.
	 */
	private Object mapRequestToken;
	private Object imageRequestToken;

	private Vector users;
	private String imageUrl;

	static {
		criteria = new Criteria();
		criteria.setHorizontalAccuracy(1000);
		criteria.setVerticalAccuracy(1000);
		criteria.setPreferredResponseTime(30000);
		criteria.setPreferredPowerConsumption(Criteria.POWER_USAGE_HIGH);
		criteria.setCostAllowed(true);
		criteria.setAddressInfoRequired(false);
		criteria.setAltitudeRequired(false);
		criteria.setSpeedAndCourseRequired(false);
	}

	public MapLocationScreen(PlayerState controller) {
		playerState = controller;
	}

	public final void refreshMap() {
		Element mapContainer = content.findComponent("mc");
		// The map is sized to the mc container before any request, so the width and height sent
		// match the view.
		mapView.setMapSize(mapContainer.getWidth(), mapContainer.getHeight());
		// The question is asked only when sharing was neither allowed in this process nor made
		// public in the player's state.
		if (!locationAllowed
				&& !playerState.isLocationPublic()) {

			AskShareLocationAction askAction = new AskShareLocationAction(
					MapLocationScreen.this);
			WorkerQueue.INSTANCE.addTask(askAction);
			return;
		}
		if (locationRequest != null) {
			// dispose of locationRequest
			locationRequest.dispose();
			locationRequest = null;
		}
		ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("LOC_WAIT"));
		LocationFetcher fetcher = new LocationFetcher(MapLocationScreen.this);
		fetcher.start();
	}

	/**
	 * Called on each new fix and on zoom changes; a fix of 52.5 and 13.4 is stored as the account
	 * location "52.5 13.4".
	 */
	private void showLocation(final Location l) {
		QualifiedCoordinates qc = l.getQualifiedCoordinates();
		playerState.loadAccount().setLocation(qc.getLatitude() + " " + qc.getLongitude());
		mapView.setLocation(l);
		try {
			// A failure while listing friends is only logged, so the map request still goes out.
			playerState.listP2pFriends();
		} catch (Exception e) {
			DebugLog.logError(e);
		}
		// A map request is sent only while dirty is false; setting it here keeps a second fix from
		// sending another request.
		if (!dirty) {
			ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_GET_MAP"));
			dirty = true;
			String location = playerState.loadAccount().getLocation();
			QueryParam[] params = new QueryParam[] {
					new QueryParam("width", String.valueOf(mapView
							.getMapWidth())),
					new QueryParam("height", String.valueOf(mapView
							.getMapHeight())),
					new QueryParam("maptype", "mobile"),
					new QueryParam("location", location),
					new QueryParam("zoom", String.valueOf(mapView
							.getZoomLevel())) };
			QueryParam[] authParam = new QueryParam[] { new QueryParam(
					"authorization", playerState.getUserHash()), };
			mapRequestToken = new Object();
			HttpRequest req = HttpRequest.get(HttpUtil
					.buildUrl("/getMap.xml"), params, null, authParam, false,
					true, MapLocationScreen.this, mapRequestToken);
			TaskQueue.getInstance().enqueue(req);
		}
	}

	/**
	 * Runs under the shared lock; replies that arrive while dirty is false are not parsed.
	 */
	public final void onResponse(Object originId, HttpResponse response) {
		synchronized (lock) {
			String errorMsg = null;
			try {
				if (dirty) {
					if (originId.equals(mapRequestToken)) {
						InputStream is = (InputStream) response.getBody();
						XmlReader xr = new XmlReader();
						xr.setInput(is, "UTF-8");
						errorMsg = HttpUtil.parseResponse(xr);
						if (errorMsg == null) {
							xr.nextTag();
							xr.require(2, null, "map");
							xr.nextTag();
							xr.require(2, null,
									"image_url");
							imageUrl = xr.nextText();
							xr.nextTag();
							xr.require(2, null, "users");
							xr.nextTag();
							users = new Vector();
							// read user entries until the closing tag
							while (xr.getEventType() != 3) {
								if ("user".equals(xr.getName())) {
									User user = new User();
									user.parseFrom(xr);
									// Each parsed user's active head gets condition 127 before
									// being added.
									user.getActiveHead().setCondition(
											(byte) 127);
									users.addElement(user);
								} else {
									xr.skipSubTree();
								}
								xr.nextTag();
							}
						}
						// The zoom element is read whether or not the server reported an error, so
						// the server's zoom level is applied in both cases.
						xr.nextTag();
						xr.require(2, null, "zoom");
						mapView.setZoomLevel(Integer.parseInt(xr.nextText()));
						xr.nextTag();
						if (errorMsg == null) {
							mapView.setUsers(users);
							ProgressOverlay
									.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_GET_MAP_IMAGE"));
							// dirty stays true through the image stage, so new fixes still send no
							// map request until it finishes.
							dirty = true;
							imageRequestToken = new Object();
							HttpRequest imgRequest = HttpRequest.get(imageUrl,
									null, null, null, true, true,
									MapLocationScreen.this, imageRequestToken);
							TaskQueue.getInstance().enqueue(imgRequest);
						}
					} else if (originId.equals(imageRequestToken)) {
						byte[] mapImg = (byte[]) response.getBody();
						if (mapImg != null) {
							Image img = Image.createImage(mapImg, 0,
									mapImg.length);
							mapView.setMapImage(img);
						}
						// The image stage ends the fetch even when the body is null and no image
						// is set.
						clearState();
					}
				}
			} catch (Exception e) {
				// Any failure in parsing, number conversion or image decoding replaces the message
				// with the generic unexpected-error text.
				errorMsg = org.kalmeo.kuix.core.f.a_14("E_UNEXPECTED");
			} finally {
				// A stream body is closed on every path, including ignored and failed replies.
				Object body = response.getBody();
				if (body instanceof InputStream) {
					try {
						((InputStream) body).close();
					} catch (IOException ignored) {
					}
				}
			}
			if (errorMsg != null) {
				// On error the state is cleared before the message is shown, so the screen does
				// not stay busy behind it.
				clearState();
				org.kalmeo.kuix.core.f.a(errorMsg, 72);
			}
		}
	}

	public final boolean handleEvent(Object action, Object[] parameters) {
		if ("cancel".equals(action)) {
			if (provider != null) {
				// LocationProvider.reset aborts any pending location request on that provider.
				provider.reset();
			}
			clearState();
			return false;
		} else if ("update".equals(action)) {
			refreshMap();
			return false;
		} else if ("zoomIn".equals(action) && mapView.canZoomIn() && lastLocation != null) {
			// Zooming re-requests the map for lastLocation; a fetch that is running has cleared it.
			mapView.setZoomLevel(mapView.getZoomLevel() + 1);
			Element mapContainer = content.findComponent("mc");
			mapView.setMapSize(mapContainer.getWidth(), mapContainer.getHeight());
			showLocation(lastLocation);
			return false;
		} else if ("zoomOut".equals(action) && mapView.canZoomOut() && lastLocation != null) {
			mapView.setZoomLevel(mapView.getZoomLevel() - 1);
			Element mapContainer = content.findComponent("mc");
			mapView.setMapSize(mapContainer.getWidth(), mapContainer.getHeight());
			showLocation(lastLocation);
			return false;
		} else if ("back".equals(action)) {
			org.kalmeo.kuix.core.f.a().remove(this);
			return false;
		} else if ("slok".equals(action)) {
			// Sets the static flag before refreshing, so refreshMap now passes its sharing check.
			locationAllowed = true;
			refreshMap();
			return false;
		} else if ("mif".equals(action)) {
			// The mif action must carry a User as its first parameter; it is bound to the user
			// panel.
			User info = (User) parameters[0];
			ProgressOverlay.bindButtons(userPanel, info);
			return false;
		} else if ("auok".equals(action)) {
			refreshMap();
			return false;
		}
		// Unknown actions return true, and handled ones return false.
		return true;
	}

	public void onFinish() {
		mapView = new MapView(playerState);
		content = org.kalmeo.kuix.core.f.a_8("/show_hood_s.xml", mapView);
		userPanel = org.kalmeo.kuix.core.f.a_9("/user_w.xml", playerState.loadAccount());
		content.findComponent("uc").addChild(userPanel);
		show();
		RetryLocationAction retryAction = new RetryLocationAction(
				MapLocationScreen.this);
		WorkerQueue.INSTANCE.addTask(retryAction);
	}

	/**
	 * Static accessors through which the location helper tasks read and update this screen's
	 * private state.
	 */
	static PopupBox setLocationRequest(MapLocationScreen screen, PopupBox request) {
		screen.locationRequest = request;
		return request;
	}

	static Location setLastLocation(MapLocationScreen screen, Location location) {
		screen.lastLocation = location;
		return location;
	}

	static LocationProvider getProvider(MapLocationScreen screen) {
		return screen.provider;
	}

	static LocationProvider setProvider(MapLocationScreen screen, LocationProvider provider) {
		screen.provider = provider;
		return provider;
	}

	static Criteria getCriteria() {
		return criteria;
	}

	static Location getLastLocation(MapLocationScreen screen) {
		return screen.lastLocation;
	}

	static void updateLocation(MapLocationScreen screen, Location location) {
		screen.showLocation(location);
	}

}
