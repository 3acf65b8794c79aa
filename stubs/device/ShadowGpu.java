// Stand-in for the device's GPU: a Robolectric shadow of GLES20 (Robolectric has no GL context)
// that answers the texture limits set on it. The rest of Robolectric's ShadowGLES20 stays.
package device;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGpu extends ShadowGLES20 {
	private static int maxTextureImageUnits;
	private static int maxTextureSize;

	public static void setTextureLimits(int imageUnits, int size) {
		maxTextureImageUnits = imageUnits;
		maxTextureSize = size;
	}

	@Implementation
	protected static void glGetIntegerv(int pname, int[] params, int offset) {
		// Other valid pnames are left unwritten, unlike real GL.
		if (pname == GLES20.GL_MAX_TEXTURE_IMAGE_UNITS)
			params[offset] = maxTextureImageUnits;
		else if (pname == GLES20.GL_MAX_TEXTURE_SIZE)
			params[offset] = maxTextureSize;
	}
}
