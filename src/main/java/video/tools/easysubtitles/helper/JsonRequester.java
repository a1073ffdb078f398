/*
 * Wraps a Volley request queue so that a JSON GET or POST is sent at once and its reply, or its
 * failure, is handed to the caller as an RxJava subject. Each call creates its own subject, and
 * the success path emits one JSONObject without ever completing the stream.
 */
package video.tools.easysubtitles.helper;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

public class JsonRequester {
	/**
	 * One queue per instance, created and started by Volley.newRequestQueue in the constructor.
	 */
	private com.android.volley.RequestQueue requestQueue;

	public JsonRequester(Context context) {
		// Instantiate the RequestQueue.
		requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);
	}

	/**
	 * Each request reports to a responseSubject of its own, so an error ends only that request's
	 * stream and later requests on this instance still deliver.
	 */
	public io.reactivex.subjects.Subject<JSONObject> getJson(String url) {
		// A PublishSubject does not replay, so the caller must subscribe before Volley delivers
		// the reply, or the value is lost.
		final io.reactivex.subjects.PublishSubject<JSONObject> responseSubject = io.reactivex.subjects.PublishSubject.create();
		com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest =
				new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET,
						url,
						null,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								// Successes and errors both go to this request's responseSubject.
								responseSubject.onNext(response);
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(com.android.volley.VolleyError error) {
								responseSubject.onError(error);
							}
						});
		// Caching is turned off so each GET goes to the network.
		jsonObjectRequest.setShouldCache(false);
		requestQueue.add(jsonObjectRequest);

		return responseSubject;
	}

	/**
	 * Sends postJson as the request body; the reply or the error reaches the returned subject the
	 * same way as in getJson.
	 */
	public io.reactivex.subjects.Subject<JSONObject> postJson(String url, JSONObject postJson) {
		final io.reactivex.subjects.PublishSubject<JSONObject> responseSubject = io.reactivex.subjects.PublishSubject.create();
		com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest =
				new com.android.volley.toolbox.JsonObjectRequest(Request.Method.POST,
						url,
						postJson,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								responseSubject.onNext(response);
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(com.android.volley.VolleyError error) {
								responseSubject.onError(error);
							}
						});
		requestQueue.add(jsonObjectRequest);

		return responseSubject;
	}

}
