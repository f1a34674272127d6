package com.mm.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mm.player.gcmhelper.GcmRegistrar;

/**
 * Entry screen. Both clickable areas open MovieFFAndMusic and finish this activity, so Back does
 * not return here.
 */
public class HomeFFScreenActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homescreen);
		
		RelativeLayout copyright_layout_1 = (RelativeLayout) findViewById(R.id.copyright_layout_1);
		copyright_layout_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeFFScreenActivity.this, MovieFFAndMusic.class);
				startActivity(intent);
				finish();
			}
		});
		
		ImageView to_show_startapp = (ImageView) findViewById(R.id.to_show_startapp);
		to_show_startapp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeFFScreenActivity.this, MovieFFAndMusic.class);
				startActivity(intent);
				finish();
			}
		});
		
		// Runs on every creation of this screen, not only the first.
		GcmRegistrar.register(this);
	}
}
