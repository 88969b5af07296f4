package com.cyreno.advertising;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Full-screen internal ad started by MWAdNetController. Extra "demoad" 0 shows the creative image
 * named by "creative" from the assets, 1 asks for the gender and 2 for the age range; an answer is
 * stored in the "MWAds" preferences, where the controller's loadDemoData reads it. Every way out
 * finishes the activity and tells the controller through internalDismissed.
 */
public class MWInternalAdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// A missing extra gives 0, the creative image ad.
		int demoAd = getIntent().getIntExtra("demoad", 0);
		if (demoAd == 1) {
			root.addView(buildAsk("Gender", "MWGender", new String[] {"M", "F"}), fill);
		} else if (demoAd == 2) {
			root.addView(buildAsk("Age", "MWAgeRange", new String[] {"18-34", "35-44", "45-55", "56+"}), fill);
		} else {
			ImageView image = new ImageView(this);
			try {
				// A creative missing from the assets ends the activity before any content is set.
				InputStream in = getAssets().open(getIntent().getStringExtra("creative"));
				image.setImageBitmap(BitmapFactory.decodeStream(in));
				in.close();
			} catch (IOException e) {
				// no creative to show
				dismiss();
				return;
			}
			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					click();
				}
			});
			root.addView(image, fill);
		}
		// Added last, so the FrameLayout draws it on top of the ad.
		Button close = new Button(this);
		close.setText("X");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(root);
	} //onCreate

	/**
	 * A question and one button per answer; a button stores its answer under key and closes.
	 */
	private View buildAsk(String question, final String key, String[] answers) {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		TextView tv = new TextView(this);
		tv.setText(question);
		tv.setTextColor(Color.WHITE);
		ll.addView(tv);
		for (final String answer : answers) {
			Button b = new Button(this);
			b.setText(answer);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences.Editor editor = getSharedPreferences("MWAds", MODE_PRIVATE).edit();
					editor.putString(key, answer);
					// commit writes synchronously, so the answer is stored before the controller
					// learns of the dismiss.
					editor.commit();
					dismiss();
				}
			});
			ll.addView(b);
		}
		return ll;
	} //buildAsk

	/**
	 * Opens the Kochava URL when given, else the click URL; the alternate URL is used when nothing
	 * on the device handles that one.
	 */
	private void click() {
		// The controller hears of the click before the URL is opened.
		MWAdNetController.internalAdClicked();
		Intent extras = getIntent();
		String url = extras.getStringExtra("kochavaurl");
		// A missing or empty Kochava URL falls back to the click URL.
		if (url == null || url.length() == 0) {
			url = extras.getStringExtra("clickurl");
		}
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The alternate URL is not checked. If nothing opens it, the exception is dropped, and the
		// activity still closes.
		if (view.resolveActivity(getPackageManager()) == null) {
			view = new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getStringExtra("altclickurl")));
		}
		try {
			startActivity(view);
		} catch (ActivityNotFoundException e) {
		}
		dismiss();
	} //click

	@Override
	public void onBackPressed() {
		dismiss();
	} //onBackPressed

	private void dismiss() {
		// Both a click and a back press can arrive, so this guard makes internalDismissed run only
		// once.
		if (isFinishing()) {
			return;
		}
		finish();
		MWAdNetController.internalDismissed();
	} //dismiss

} //MWInternalAdActivity
