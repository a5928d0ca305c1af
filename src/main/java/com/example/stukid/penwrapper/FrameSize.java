/*
 * Holds the scene and frame sizes the caller sets; initWindowSize then derives the largest window
 * that fits the frame at the scene's aspect ratio.
 */
package com.example.stukid.penwrapper;

/**
 * Sizes for showing the pen's scene on screen: the scene (paper, in pen units), the frame given
 * to it on screen, and the window inside the frame that the strokes are drawn in
 */
public class FrameSize {

    public int sceneWidth;
    public int sceneHeight;
    public int frameWidth;
    public int frameHeight;
    public int windowWidth;
    public int windowHeight;

    /**
     * Fits the window into the frame with the scene's aspect ratio: a 1080x1600 frame for a
     * 2100x2970 scene gives a 1080x1527 window.
     */
    public void initWindowSize() {
        windowWidth = frameWidth;
        // Scene sizes must be non-zero, and integer division truncates. When width-first comes out
        // too tall, the height is fitted instead: a 1600 x 1080 frame with a 2100 x 2970 scene
        // gives 2262 > 1080, so the window is 763 x 1080.
        windowHeight = frameWidth * sceneHeight / sceneWidth;
        if (windowHeight > frameHeight) {
            windowHeight = frameHeight;
            windowWidth = frameHeight * sceneWidth / sceneHeight;
        }
    }
}
