/*
 * Stand-in for XCL-Charts' PlotLegendRender (org.xclcharts.renderer.plot): whether the radar
 * chart stand-in draws its legend (each series' key in its colour).
 */
package org.xclcharts.renderer.plot;

public class PlotLegendRender {

    private boolean mShow = true;

    public void hide() {
        mShow = false;
    }

    public boolean isShow() {
        return mShow;
    }
}
