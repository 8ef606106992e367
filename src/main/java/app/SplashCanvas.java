/*
 * Full-screen startup canvas that shows one image and then hands control back to the app. The
 * constructor finds the screen centre, builds the image from a byte array held by the app, starts
 * a thread on itself and makes itself the current display. paint clears to black and draws the
 * image centred, or ends the app when no image could be built. run waits a delay read from the
 * second static string, then calls two app methods in order. Any failure along the way ends the
 * app.
 */
package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

    private App app;
    /**
     * The static array is filled when the class loads, so it is ready before this instance field
     * reads it.
     */
    private String cipherKey = encodedStrings[0];
    private int centerX;
    private int centerY;
    private Image splashImage;

    public SplashCanvas(App app) {
        setFullScreenMode(true);
        this.app = app;

        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        splashImage = loadSplashImage();
        // The thread only sleeps at first, so it can start before the canvas becomes current.
        new Thread(this).start();
        Display.getDisplay(this.app).setCurrent(this);
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        if (splashImage != null) {
            graphics.drawImage(splashImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            // A null image means decoding failed, so there is nothing to show.
            exitApp();
        }
    }

    private Image loadSplashImage() {
        Image image = null;

        try {
            byte[] encrypted = app.xBbt;
            byte[] decrypted = new byte[encrypted.length];

            // Key digits: [1] is subtracted from every byte, [0] and [2] pick the bytes that get +1
            for (int i = 0; i < decrypted.length; i++) {
                // The byte is complemented, then the digit is subtracted, and the cast wraps the
                // result into byte range. A key digit of zero in position 0 makes the modulo
                // throw, which the catch turns into an app exit.
                byte value = (byte) ((~encrypted[i]) - digitValue(cipherKey.charAt(1)));
                if (i % digitValue(cipherKey.charAt(0)) == digitValue(cipherKey.charAt(2))) {
                    value++;
                }
                decrypted[i] = value;
            }

            // The transformed bytes must form a complete encoded image file; if they do not,
            // createImage throws and the app exits.
            image = Image.createImage(decrypted, 0, decrypted.length);
        } catch (Exception e) {
            exitApp();
        }

        return image;
    }

    private int digitValue(char digit) {
        return Integer.parseInt(String.valueOf(digit));
    }

    private void exitApp() {
        app.notifyDestroyed();
    }

    public void run() {
        try {
            // The delay is in milliseconds. A string that is not a number throws, which ends the
            // app.
            Thread.sleep(Long.parseLong(encodedStrings[1]));
            app.xConst();
            app.xCont();
        } catch (Exception e) {
            // Exceção ao aguardar a tela de splash
            exitApp();
        }
    }

private static final String[] encodedStrings = {
        decryptString(toCharArray("")),
        decryptString(toCharArray(""))
};

    private static char[] toCharArray(String encoded) {
	char[] array = encoded.toCharArray();

	if (array.length < 2) {
		// Only arrays shorter than two chars get this extra XOR on their first char.
		array[0] = (char) (array[0] ^ 33);
	}
	return array;
}

private static String decryptString(char[] data) {
	int length = data.length;
	for (int i = 0; length > i; i++) {
		// Each char is XORed with one of five constants picked by index mod 5. Applying the same
		// table twice restores the input.
		data[i] = (char) (data[i] ^ switch (i % 5) {
			case 0 -> 126;
			case 1 -> 58;
			case 2 -> 92;
			case 3 -> 106;
			default -> 33;
		});
	}
	return new String(data);
}

}
