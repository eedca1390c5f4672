/*
 * Plays a bundled teaser video and returns to the previous screen through the activity's
 * onBackPressed. That happens when the clip completes, or when a center, Enter or numpad Enter key
 * is released. Opening the view also records the first start in HarmonySharedPreferences. Media
 * keys pause or resume the video and abandon or request music-stream audio focus in step with it,
 * and onResume and onPause do the same around the fragment's lifecycle. The focus callback only
 * logs the change it receives.
 */
package com.jalnovia.harmony.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.HarmonySharedPreferences;

public class VideoFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener{

    private VideoView video;

    private AudioManager audioManager;

    public static final String TAG = VideoFragment.class.getName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_player_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Kept in a field because the key listener, onResume and onPause all request or abandon
        // focus through it.
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        video = (VideoView) view.findViewById(R.id.video_view);
        Uri urlVideo = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.jph_teaser1);
        video.setVideoURI(urlVideo);
        video.start();

        // Recorded as soon as the player is set up, before the clip finishes or is skipped.
        HarmonySharedPreferences.getInstance(view.getContext()).setFirstStart();

        video.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key releases act, so each press is handled once rather than on both its
                // down and up events.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            // Pausing gives up audio focus, and the play key below requests it
                            // again, so focus follows playback.
                            video.pause();
                            audioManager.abandonAudioFocus(VideoFragment.this);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            video.start();
                            audioManager.requestAudioFocus(VideoFragment.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            // The center and Enter keys skip the rest of the clip and leave the
                            // screen, as completion does.
                            getActivity().onBackPressed();
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so VideoView and the activity still
                // receive it.
                return false;
            }
        });

        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check covers a resume when onViewCreated has not assigned the view.
        if (video != null && !video.isPlaying()) {
            video.start();
        }
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (video != null && video.isPlaying()) {
            video.pause();
        }
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Stays empty for any other focus code, so the log then shows only the prefix.
        String event = "";
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                event = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                event = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                event = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                event = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
        }
        Log.d(TAG, " onAudioFocusChange: " + event);
    }

}
