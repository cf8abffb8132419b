package com.dalvivo.actibook.entity;

/**
 * Link music of the viewer. Only the type of BaseViewerActivity.currentLinkMusic; it has no members.
 */
public class LinkMusic {

}
