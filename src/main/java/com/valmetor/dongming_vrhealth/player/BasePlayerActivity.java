/*
 * Plays one video in a full-screen VideoView built in code, with the standard media controller for
 * pausing and seeking.
 */
package com.valmetor.dongming_vrhealth.player;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * 播放器: plays VideoPath full screen; back closes it
 */
public class BasePlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView so that the first layout already hides
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("VideoPath"));
        // start() is called right after the path is set; VideoView begins playback once the media
        // is prepared.
        videoView.start();
    }
}
