/*
 * GuideImage: files it cannot use, and how the animation clock picks and composites GIF frames.
 */
package com.cyralix.welcome.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.jupiter.api.Test;

class GuideImageTest {

    private static final String GIF = "media/build-progress.gif";

    private static RGB pixel(ImageData data) {
        return data.palette.getRGB(data.getPixel(data.width / 2, data.height / 2));
    }

    @Test
    void missingAndUndecodableFilesGiveNoImage() throws Exception {
        assertNull(GuideImage.load(GuideTestSupport.display(), null));
        assertNull(GuideImage.load(GuideTestSupport.display(), new File("/nonexistent/guide.gif")));
        File junk = File.createTempFile("guide", ".gif");
        try {
            Files.write(junk.toPath(), new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 2, 3});
            assertNull(GuideImage.load(GuideTestSupport.display(), junk));
        } finally {
            junk.delete();
        }
    }

    @Test
    void theClockPicksEachGifFrameByItsDelayAndWrapsAround() {
        File file = GuideResources.resolve(GIF);
        ImageData[] frames = new ImageLoader().load(file.getAbsolutePath());
        GuideImage image = GuideImage.load(GuideTestSupport.display(), file);
        assertNotNull(image);
        try {
            long start = 0;
            for (ImageData frame : frames) {
                int delay = frame.delayTime > 0 ? frame.delayTime * 10 : 100;
                Image shown = image.frame(start + delay / 2, 0, 0);
                assertEquals(pixel(frame), pixel(shown.getImageData()));
                start += delay;
            }
            // One whole loop later the first frame shows again.
            assertEquals(pixel(frames[0]), pixel(image.frame(start + 1, 0, 0).getImageData()));

            Rectangle size = image.bounds();
            Rectangle scaled = image.frame(0, size.width / 2, size.height / 2).getBounds();
            assertEquals(new Rectangle(0, 0, size.width / 2, size.height / 2), scaled);
        } finally {
            image.dispose();
        }
    }
}
