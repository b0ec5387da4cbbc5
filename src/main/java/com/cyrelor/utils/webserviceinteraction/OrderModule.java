/*
 * Wraps the web service's order calls: finding geeks near a point, creating, accepting, rejecting,
 * starting, pausing, resuming, finishing, failing and cancelling orders, and reading pending,
 * scheduled and past orders. Each method builds a path, query or map body, sends it through
 * WebServiceInteraction, parses it with a ServerResponse subclass and returns the parsed object,
 * or null when parsing yields null. Methods declaring throws Exception let request failures reach
 * the caller, while geekNotFound, getTimeToNearestGeek, setOrderStatus and getTotalTime catch
 * every Exception, print it and return null. The class holds no mutable state; a few methods
 * adjust the parsed data before returning it.
 */
package com.cyrelor.utils.webserviceinteraction;

import android.annotation.SuppressLint;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.GeekOnMap;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.entities.OrderHistoryArray;
import com.cyrelor.utils.entities.Request;
import com.cyrelor.utils.entities.RequestStatus;
import com.cyrelor.utils.entities.TotalTime;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * SimpleDateFormat and String.format with %d both use the default locale; lint warns about both,
 * and those warnings are silenced here.
 */
@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class OrderModule {

	private static final String TAG = "OrderModule";

	// 15 * 60 = 900, in the same unit as Request.TimeToAccept, which getCurrentRequest clamps to
	// this value.
	public final static int TIME_TO_ACCEPT = 15 * 60;

	public static ServerResponse<ArrayList<MapPlace>> getRecentPlacesList() throws Exception {
		SWAGLogger.Log(TAG, "getRecentPlacesList <--");

		Response response = WebServiceInteraction.makeGetRequestWithToken("/api/order/recentplaces", null);

		ServerResponse.RecentPlacesServerResponce serverResponse =
				ServerResponse.RecentPlacesServerResponce.parseServerResponse(response, ServerResponse.RecentPlacesServerResponce.class, true);
		if (serverResponse != null) {
			SWAGLogger.Log(TAG, "getRecentPlacesList -->");
		} else {
			SWAGLogger.Log(TAG, "getRecentPlacesList --> (false)");
			serverResponse = null;
		}
		return serverResponse;
	}
	
	// Returns the geek list itself rather than the wrapper, or null when parsing gives null.
	public static ArrayList<GeekOnMap> getNearbyGeeks(LatLng latlng, float radiusInMeters, int maxPrice, Integer workPlace, 
						ArrayList<Long> GeekSkillIdList, ArrayList<Long> GeekCertIdList) throws Exception {
		
		SWAGLogger.Log(TAG, "getNearbyGeeks <--");
		SWAGLogger.Log(TAG, "getNearbyGeeks : " + String.valueOf(latlng.latitude) + " ; " + String.valueOf(latlng.longitude) + " radius (m) " + String.valueOf(radiusInMeters));

		// The cast applies to radiusInMeters before the division, so the kilometres are truncated
		// in integer arithmetic: 2500.7f becomes 2500, then 2, and any radius under 1000 m becomes
		// 0.
		int maxRadiusInKm = (int) radiusInMeters / 1000;

		SWAGLogger.LogDebug("OrderModule" + "filters geek " + maxPrice + " " + new GsonBuilder().create().toJson(GeekSkillIdList, ArrayList.class));
		
		Map<String, Object> map = new HashMap<String, Object>();
		// Both id lists must be non-null because toArray is called on them directly; they go out
		// as JSON arrays.
		map.put("SkillIds", GeekSkillIdList.toArray());
		map.put("CertIds", GeekCertIdList.toArray());
		map.put("Lat", latlng.latitude);
		map.put("Lng", latlng.longitude);
		// The lower price bound is always 0, so only maxPrice narrows the price range.
		map.put("MinPriceRate", 0);
		map.put("MaxPriceRate", maxPrice);
		map.put("WorkPlace", workPlace);
		map.put("MaxRadius", maxRadiusInKm);
		
		Response response = WebServiceInteraction.makePostRequestWithToken("/api/Action/FindGeeks", map);	
		
		ServerResponse.GeeksServerResponce serverResponse =
				ServerResponse.GeeksServerResponce.parseServerResponse(response, ServerResponse.GeeksServerResponce.class, false);
		
		if(serverResponse != null) {
			SWAGLogger.Log(TAG, "getNearbyGeeks -->");
			SWAGLogger.Log(TAG, String.format("getNearbyGeeks : %d geeks", serverResponse.Data.size()));

			// server reports arrival time in seconds, convert to minutes
			for (GeekOnMap geek : serverResponse.Data) {
				// Math.round on a double returns a long, hence the int cast; 150 s gives 2.5,
				// which rounds to 3 minutes, and 29 s gives 0.
				geek.TimeToArrive = (int) Math.round((double)geek.TimeToArrive / 60);
			}

			return serverResponse.Data;
		} else {
			SWAGLogger.Log(TAG, "getNearbyGeeks --> (false)");
			return null;
		}			
	}

	public static ServerResponse<Boolean> geekNotFound(Map requestFilters) {
		SWAGLogger.Log(TAG, "geekNotFound <--");

		Map<String, Object> map = new HashMap<String, Object>();
		// The caller's filter map is nested unchanged under this single key.
		map.put("GeekSearchFilter", requestFilters);

		try {
			Response response = WebServiceInteraction.makePostRequestWithToken("/api/ContactUs/GeekNotFound", map);

			ServerResponse.BooleanServerResponse serverResponse =
					ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);
			if (serverResponse != null) {
				SWAGLogger.Log(TAG, "geekNotFound -->");
				return serverResponse;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		SWAGLogger.Log(TAG, "geekNotFound --> (false)");
		return null;
	}

	public static ServerResponse<Request> getCurrentRequest() throws Exception {

		SWAGLogger.Log(TAG, "getCurrentRequest <--");

		Response response = WebServiceInteraction.makeGetRequestWithToken("/api/order/Pending", null);
		ServerResponse.RequestServerResponce serverResponse =
				ServerResponse.RequestServerResponce.parseServerResponse(response, ServerResponse.RequestServerResponce.class, true);
		// A parsed response whose Data is null is still returned; only the log line differs.
		if (serverResponse != null) {
			if (serverResponse.Data != null) {
				// shorten the accept countdown slightly and cap it at TIME_TO_ACCEPT
				serverResponse.Data.TimeToAccept -= 2;
				if(serverResponse.Data.TimeToAccept > TIME_TO_ACCEPT) {
					serverResponse.Data.TimeToAccept = TIME_TO_ACCEPT;
				}

				// The nested Geek gets its Id from the request's geekID and its TimeToArrive from
				// getArrivalTime, so callers can read both from Geek.
				if (serverResponse.Data.Geek != null) {
					serverResponse.Data.Geek.Id = serverResponse.Data.geekID;
					serverResponse.Data.Geek.TimeToArrive = serverResponse.Data.getArrivalTime();
				}

			} else {
				SWAGLogger.Log(TAG, "getCurrentRequest : null");
			}
			SWAGLogger.Log(TAG, "getCurrentRequest --> ");
		} else {
			SWAGLogger.Log(TAG, "getCurrentRequest --> (false)");
			serverResponse = null;
		}
		return serverResponse; 
	} 

	public static ServerResponse.OrdersHistoryServerResponce getOrdersHistory() throws Exception {
		SWAGLogger.Log(TAG, "getOrdersHistory <--");

		Response response = WebServiceInteraction.makeGetRequestWithToken("/api/Order/History", null);
		ServerResponse.OrdersHistoryServerResponce serverResponse =
				ServerResponse.OrdersHistoryServerResponce.parseServerResponse(response, ServerResponse.OrdersHistoryServerResponce.class, false);
		if(serverResponse != null) {
			SWAGLogger.Log(TAG, "getOrdersHistory -->");
			// Only the count log depends on Orders being non-null; the response is returned either
			// way.
			if(serverResponse.Data.Orders != null)
				SWAGLogger.Log(TAG, String.format("getOrdersHistory : %d orders", serverResponse.Data.Orders.size()));
		}
		else {
			SWAGLogger.Log(TAG, "getOrdersHistory --> (false)");
			serverResponse = null;
		}
		return serverResponse; 
	}

	public static ServerResponse<Long> requestGeek(Request data) throws Exception {

		SWAGLogger.Log(TAG, "requestARide <--");
		
		Map<String, Object> map = new HashMap<String, Object>();

		Calendar pickTimeValue;

		// Without a PickTime the order is stamped with the current time.
		if(data.PickTime != null)
			pickTimeValue = data.PickTime;
		else
			pickTimeValue = Calendar.getInstance();

		// No time zone is set on the formatter, so the instant is printed in the device's default
		// zone with a numeric offset such as +0100; the Calendar's own zone decides only which
		// instant is meant.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		String formatedPickupTime = sdf.format(pickTimeValue.getTime());
		
		//pass time as string
		map.put("PickupTime", formatedPickupTime);
		map.put("GeekId", data.geekID );
		map.put("PickupLocation", data.sourcePlace);
		map.put("MaxPriceRate", data.maxPriceRate);
		map.put("Description", data.description);
		map.put("WorkPlace", data.WorkPlace);
		// A null skill or certificate list leaves its key out of the body instead of sending an
		// empty array.
		if (data.skillIds != null)
			map.put("SkillIds", data.skillIds.toArray());

		if (data.certIds != null)
			map.put("CertificateIds", data.certIds.toArray());

		Response response = WebServiceInteraction.makePostRequestWithToken("/api/order/New", map);		
		ServerResponse.LongServerResponse serverResponse =
				ServerResponse.LongServerResponse.parseServerResponse(response, ServerResponse.LongServerResponse.class, true);
		
		if(serverResponse != null) {
			SWAGLogger.Log(TAG, "requestARide -->");
		} else {
			SWAGLogger.Log(TAG, "requestARide --> (false)");
			serverResponse = null;
		}
		return serverResponse;
	}

	public static ServerResponse<Boolean> cancelRequest(long requestID, String reason) throws Exception {

		SWAGLogger.Log(TAG, "cancelRequest <--");

		// The token and reason travel in the query string with an empty body; URLEncoder turns
		// spaces into '+' and throws on a null reason.
		Response response = WebServiceInteraction.makePostRequest(String.format("/api/order/cancel/%d", requestID) + "?token=" + WebServiceInteraction.getToken()+"&reason=" + URLEncoder.encode(reason, "utf-8"), "");
		ServerResponse.BooleanServerResponse serverResponse =
				ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);
		if(serverResponse != null) {
			SWAGLogger.Log(TAG, "cancelRequest -->");
		} else {
			SWAGLogger.Log(TAG, "cancelRequest --> (false)");
			serverResponse = null;
		}
		return serverResponse;
	}

	public static ServerResponse<ArrayList<Request>> getRequestsList() throws Exception {
		SWAGLogger.Log(TAG, "getRequestsList <--");

		Response response = WebServiceInteraction.makeGetRequestWithToken("/api/order/Scheduled", null);

		ServerResponse.RequestsServerResponce serverResponse =
				ServerResponse.RequestsServerResponce.parseServerResponse(response, ServerResponse.RequestsServerResponce.class, true);
		if(serverResponse != null) {
			SWAGLogger.Log(TAG, "getRequestsList -->");
		} else {
			SWAGLogger.Log(TAG, "getRequestsList --> (false)");
			serverResponse = null;
		}
		return serverResponse;
	}
		
	public static ServerResponse<Long> getTimeToNearestGeek(LatLng latLng, Long geekId) {
		SWAGLogger.Log(TAG, "getTimeToNearestGeek <--");

		// A null geekId picks the nearest-geek endpoint; with geekId 42 the query ends in
		// "&geekId=42" and goes to the concrete-geek endpoint.
		String requestPath = geekId == null ? "/api/Action/TimeToNearestGeek" : "/api/Action/TimeToConcreteGeek";

		try {
			Response response = WebServiceInteraction.makeGetRequestWithToken(requestPath, 
					"lat=" + String.valueOf(latLng.latitude) + "&lng=" + String.valueOf(latLng.longitude) + (geekId != null ? "&geekId=" + geekId : ""));
			ServerResponse.LongServerResponse serverResponse =
					ServerResponse.LongServerResponse.parseServerResponse(response, ServerResponse.LongServerResponse.class, true);
			if(serverResponse != null) {
				SWAGLogger.Log(TAG, "getTimeToNearestGeek -->");
				return serverResponse;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		SWAGLogger.Log(TAG, "getTimeToNearestGeek --> (false)");
		return null;
	}

	public static ServerResponse<Boolean> sendOrderCompletionParameters(long requestId, boolean pledgeFullfilled, int autoCalculatedSuggestedPrice) throws Exception {
		SWAGLogger.Log(TAG, "sendOrderCompletionParameters -->");
		SWAGLogger.LogDebug("OrderModule" + "requestId = " + requestId + "; isCompletedWithinoneIteration = " + pledgeFullfilled + "; hours = " + autoCalculatedSuggestedPrice);
		Map<String, Object> map = new HashMap<String, Object>();

		// The three keys match what the SetOrderCompletionParameters endpoint reads: the order id,
		// the flag and the price.
		map.put("Id", requestId );
		map.put("CompletedWithinoneIteration", pledgeFullfilled);
		map.put("Price", autoCalculatedSuggestedPrice);

		Response response = WebServiceInteraction.makePostRequestWithToken("/api/Order/SetOrderCompletionParameters", map);

		ServerResponse.BooleanServerResponse serverResponse =
				ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);

		if (serverResponse != null) {
			SWAGLogger.Log(TAG, "sendOrderCompletionParameters --> " + String.valueOf(serverResponse.Data));
		} else {
			SWAGLogger.Log(TAG, "sendOrderCompletionParameters --> response = null ");
			serverResponse = null;
		}

		return serverResponse;
	}

	public static ServerResponse<Boolean> accept(long requestId) throws Exception {
		SWAGLogger.Log(TAG, "accept <--");

		// The id is part of the path and the body is an empty string, so only the token identifies
		// the caller.
		Response response = WebServiceInteraction.makePostRequestWithToken(String.format("/api/Order/Accept/%d", requestId), "");
		ServerResponse.BooleanServerResponse serverResponse =
				ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);
		if(serverResponse != null) {
			SWAGLogger.Log(TAG, "accept -->");
		} else {
			SWAGLogger.Log(TAG, "accept --> (false)");
			serverResponse = null;
		}
		return serverResponse; 
	}


	public static ServerResponse<Boolean> reject(long requestId, String reason) throws Exception {
		SWAGLogger.Log(TAG, "reject <--");

		// Same query-string layout as cancelRequest: token and URL-encoded reason, empty body.
		Response response = WebServiceInteraction.makePostRequest(String.format("/api/Order/Reject/%d", requestId) + "?token=" + WebServiceInteraction.getToken()+"&reason=" + URLEncoder.encode(reason, "utf-8"), "");
		ServerResponse.BooleanServerResponse serverResponse =
				ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);
		if(serverResponse != null) {
			SWAGLogger.Log(TAG, "reject -->");
		} else {
			SWAGLogger.Log(TAG, "reject --> (false)");
			serverResponse = null;
		}
		return serverResponse; 
	}

	public static ServerResponse<Boolean> start(long requestId) throws Exception {
		SWAGLogger.Log(TAG, "start <--");

		// The order id is the only input; startV2 is the variant that also sends a position.
		Response response = WebServiceInteraction.makePostRequestWithToken(String.format("/api/Order/start/%d", requestId), "");
		ServerResponse.BooleanServerResponse serverResponse =
				ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);
		if(serverResponse != null) {
			SWAGLogger.Log(TAG, "start -->");
		} else {
			SWAGLogger.Log(TAG, "start --> (false)");
			serverResponse = null;
		}
		return serverResponse; 
	}

	public static ServerResponse<Boolean> startV2(long requestId, double lat, double lng) throws Exception {
		SWAGLogger.Log(TAG, "start v2 <--");

		Map<String, Object> map = new HashMap<String, Object>();
		// The caller's position goes as Lat and Lng in the JSON body of the start-v2 endpoint,
		// with the order id in the path.
		map.put("Lat", lat);
		map.put("Lng", lng);

		Response response = WebServiceInteraction.makePostRequestWithToken(String.format("/api/Order/start-v2/%d", requestId), map);
		ServerResponse.BooleanServerResponse serverResponse =
				ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);
		if(serverResponse != null) {
			SWAGLogger.Log(TAG, "start v2 -->");
		} else {
			SWAGLogger.Log(TAG, "start v2 --> (false)");
			serverResponse = null;
		}
		return serverResponse;
	}

	public static ServerResponse<Boolean> setOrderStatus(long requestId, RequestStatus status) {
		SWAGLogger.Log(TAG, "setOrderStatus <--");

		try {
			Response response = null;

			// Each of the four statuses maps to its own POST endpoint with an empty body; any
			// other status leaves response null before parsing.
			switch (status) {
				case Finished:
					response = WebServiceInteraction.makePostRequestWithToken(String.format("/api/Order/Finish/%d", requestId), "");
					break;
				case Paused:
					response = WebServiceInteraction.makePostRequestWithToken(String.format("/api/Order/Pause/%d", requestId), "");
					break;
				case Resumed:
					response = WebServiceInteraction.makePostRequestWithToken(String.format("/api/Order/Resume/%d", requestId), "");
					break;
				case Failed:
					response = WebServiceInteraction.makePostRequestWithToken(String.format("/api/Order/Fail/%d", requestId), "");
					break;
			}

			ServerResponse.BooleanServerResponse serverResponse =
					ServerResponse.BooleanServerResponse.parseServerResponse(response, ServerResponse.BooleanServerResponse.class, true);
			if (serverResponse != null) {
				SWAGLogger.Log(TAG, "setOrderStatus -->");
				return serverResponse;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		SWAGLogger.Log(TAG, "setOrderStatus --> (false)");
		return null;
	}

	public static ServerResponse<TotalTime> getTotalTime(long requestId) {
		SWAGLogger.Log(TAG, "TotalTime <--");

		try {
			Response response = WebServiceInteraction.makeGetRequestWithToken(String.format("/api/Order/TotalTimeSpentOrder/%d",requestId), "");
			// response.toString() describes the call's status and URL, not the body, so the body
			// is still unread when it is parsed next.
			SWAGLogger.LogDebug("OrderModule " + response.toString());
			ServerResponse.TotalTimeServerResponce serverResponse =
					ServerResponse.TotalTimeServerResponce.parseServerResponse(response, ServerResponse.TotalTimeServerResponce.class, true);

			if (serverResponse != null) {
				SWAGLogger.Log(TAG, "TotalTime -->");
				return serverResponse;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		SWAGLogger.Log(TAG, "TotalTime --> (false)");
		return null;
	}
}
