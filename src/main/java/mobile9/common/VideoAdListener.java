/*
 * Resumes playback after an interstitial: closing the ad opens the video of the VideoMenuListener
 * that requested it.
 */
package mobile9.common;

class VideoAdListener implements Ad.InterstitialListener {

    final VideoMenuListener outer;

    VideoAdListener(VideoMenuListener outer) {
        this.outer = outer;
    }

    @Override
    public void onAdClosed() {
        outer.handler.openVideo(outer.file);
    }

    @Override
    public void onRewarded() {
    }
}
