package com.gardevia.example;

import android.app.Activity;
import android.os.Bundle;

import com.gardevia.android.Gardevia;

import java.util.HashMap;
import java.util.Map;

/**
 * What an app does with the SDK, through its public API only.
 */
public class ExampleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Gardevia.init(this);
		Gardevia.startWithAppKey("example-key", "example-channel");
		Gardevia.onCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Gardevia.onResume(this);
	}

	/** A purchase, recorded as a custom event with its parameters. */
	public void buy(String item, int price) {
		Map<String, String> params = new HashMap<>();
		params.put("item", item);
		params.put("price", Integer.toString(price));
		Gardevia.onEvent("buy", params);
	}

	@Override
	protected void onPause() {
		Gardevia.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Gardevia.onDestroy(this);
		Gardevia.forcePost();
		super.onDestroy();
	}
}
