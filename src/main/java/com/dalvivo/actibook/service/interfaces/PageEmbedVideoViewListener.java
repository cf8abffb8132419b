package com.dalvivo.actibook.service.interfaces;

/**
 * Events of an embedded page video: its file is loaded, or it failed to play.
 */
public interface PageEmbedVideoViewListener {

    void onLoadingComplete();

    void onPlayError();
}
