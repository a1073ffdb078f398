package video.tools.easysubtitles.helper;

import android.content.Context;

import com.a.b.j;

import org.json.JSONObject;

public class JsonRequester {
	private com.a.b.i requestQueue;
	/**
	 * Every request from this instance reports to this one responseSubject. Callers therefore see
	 * results of all requests, not only their own.
	 */
	private a.a.g.b<JSONObject> responseSubject = a.a.g.b.b();

	public JsonRequester(Context context) {
		// Instantiate the RequestQueue.
		requestQueue = com.a.b.e.h.a(context);
	}

	public a.a.g.c<JSONObject> getJson(String url) {
		com.a.b.d.a_2 jsonObjectRequest =
				new com.a.b.d.a_2(0,
						url,
						null,
						new j.b<JSONObject>() {
							@Override
							public void a(JSONObject response) {
								// Successes and errors both go to the same responseSubject.
								responseSubject.a(response);
							}
						},
						new j.a_2() {
							@Override
							public void a(com.a.b.b.g error) {
								responseSubject.a(error);
							}
						});
		jsonObjectRequest.a(false);
		requestQueue.a(jsonObjectRequest);

		return responseSubject;
	}

	public a.a.g.c<JSONObject> postJson(String url, JSONObject postJson) {
		com.a.b.d.a_2 jsonObjectRequest =
				new com.a.b.d.a_2(1,
						url,
						postJson,
						new j.b<JSONObject>() {
							@Override
							public void a(JSONObject response) {
								responseSubject.a(response);
							}
						},
						new j.a_2() {
							@Override
							public void a(com.a.b.b.g error) {
								responseSubject.a(error);
							}
						});
		requestQueue.a(jsonObjectRequest);

		return responseSubject;
	}

}
