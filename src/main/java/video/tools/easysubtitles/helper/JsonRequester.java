package video.tools.easysubtitles.helper;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONObject;

public class JsonRequester {
	private com.android.volley.RequestQueue requestQueue;
	/**
	 * Every request from this instance reports to this one responseSubject. Callers therefore see
	 * results of all requests, not only their own.
	 */
	private io.reactivex.subjects.PublishSubject<JSONObject> responseSubject = io.reactivex.subjects.PublishSubject.create();

	public JsonRequester(Context context) {
		// Instantiate the RequestQueue.
		requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);
	}

	public io.reactivex.subjects.Subject<JSONObject> getJson(String url) {
		com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest =
				new com.android.volley.toolbox.JsonObjectRequest(0,
						url,
						null,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								// Successes and errors both go to the same responseSubject.
								responseSubject.onNext(response);
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(com.android.volley.VolleyError error) {
								responseSubject.onError(error);
							}
						});
		jsonObjectRequest.setShouldCache(false);
		requestQueue.add(jsonObjectRequest);

		return responseSubject;
	}

	public io.reactivex.subjects.Subject<JSONObject> postJson(String url, JSONObject postJson) {
		com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest =
				new com.android.volley.toolbox.JsonObjectRequest(1,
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
