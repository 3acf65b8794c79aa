// Stand-in for the device's soft keyboard: a Robolectric shadow of Display whose visible size
// leaves out the rows that a shown keyboard covers. The rest of Robolectric's ShadowDisplay stays.
package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Display.class)
public class ShadowKeyboardDisplay extends ShadowDisplay {
	private static int keyboardHeight;

	@RealObject
	private Display display;

	/** Shows a keyboard of this height in pixels; 0 hides it. */
	public static void setKeyboardHeight(int heightPixels) {
		keyboardHeight = heightPixels;
	}

	@Implementation
	protected void getRectSize(Rect outSize) {
		reflector(DisplayReflector.class, display).getRectSize(outSize);
		// Real Display.getRectSize does not shrink when a soft keyboard shows.
		outSize.bottom -= keyboardHeight;
	}

	@ForType(Display.class)
	interface DisplayReflector {
		@Direct
		void getRectSize(Rect outSize);
	}
}
