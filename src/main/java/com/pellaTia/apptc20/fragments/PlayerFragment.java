/*
 * Plays, in a full-fragment VideoView with standard media controls, the video whose address comes
 * in the "indirizzo" argument. Playback is started as soon as the view is built.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the "indirizzo" argument.
 */
public class PlayerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VideoView video = new VideoView(getActivity());
        // MediaController adds the play, pause and seek bar over the video.
        video.setMediaController(new MediaController(getActivity()));
        video.setVideoURI(Uri.parse(getArguments().getString("indirizzo")));
        // Playback is requested immediately; VideoView starts it once the stream is prepared.
        video.start();
        return video;
    }
}
