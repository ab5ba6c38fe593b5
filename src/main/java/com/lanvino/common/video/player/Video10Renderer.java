package com.lanvino.common.video.player;

public class Video10Renderer {
}
