/*
 * Plays a video from a URL passed in the intent in a full VideoView with standard playback
 * controls. onCreate reads the URL, connects the view to a MediaController, installs an error
 * listener and starts playback. Any playback error shows a dialog that can only be dismissed with
 * OK, which also closes the activity, and playback pauses whenever the activity is paused.
 */
package com.dalvivo.actibook.viewer.movie;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.global.AppInfo;

/**
 * Plays a linked video.
 */
public class LinkMoveActivity extends ActiBookBaseActivity {

    /**
     * Video view.
     */
    private VideoView vv_video;

    /**
     * Media controller.
     */
    private MediaController mController;

    /**
     * Key for link.
     */
    public static final String LINK_VIDEO_URL = "link_video_url";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Video URL
        setContentView(AppInfo.getLayoutIdentifier("link_video_view"));
        String movieUrl =getIntent().getStringExtra(LINK_VIDEO_URL);
        // A missing extra becomes an empty string, so Uri.parse is never handed null.
        if (movieUrl == null) {
            movieUrl = "";
        }

        // Video View
        vv_video = (VideoView)findViewById(AppInfo.getIdIdentifier("videoView"));
        // Media Controller
        mController = new MediaController(this);
        vv_video.setVideoURI(Uri.parse(movieUrl));
        vv_video.setMediaController(mController);
        // The controller and the view are linked both ways, so its buttons drive this VideoView.
        mController.setMediaPlayer(vv_video);
        vv_video.setOnErrorListener(new MediaPlayer.OnErrorListener(){

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showVideoPlayErrorMessage();
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog.
                return true;
            }});

        // VideoView holds this start request until the media is prepared, so it can be called
        // right after setting the URI.
        vv_video.start();
    }

    /**
     * Show the video play error message.
     */
    private void showVideoPlayErrorMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(AppInfo
                .getStringIdentifier("util_viewer_alert_download_now_contents_not_use_message"));

        // Back and outside taps cannot close the dialog, so OK is the only way out, and it ends
        // the activity.
        builder.setCancelable(false);
        builder.setPositiveButton(AppInfo.getStringIdentifier("util_ok"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        LinkMoveActivity.this.finish();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing keeps the video from playing on behind another screen.
        vv_video.pause();
    }
}
