package app.zenlaren;

/**
 * Receives the preview frames while detection runs. The runtime's caller hands an implementation in
 * through ZenlaRenWidget.setImageClassifier.
 */
public interface ImageClassifier {
    /**
     * Called only between startDetection and stopDetection, with the preview's width and height.
     */
    void classifyFrame(byte[] data, int imageFormat, int width, int height);
}
