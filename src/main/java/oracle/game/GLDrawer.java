/*
 * Maps game coordinates (origin top-left, y growing downward, in pixels) onto the GL world plane
 * and draws filled circles and lines through GL10 client vertex arrays. initDisplay must run
 * before any drawing to fix scale and offsets, and setDisplayGL must supply the GL instance. Each
 * draw call builds a fresh direct vertex buffer.
 */
package oracle.game;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLDrawer
{
	private GL10 displayGL;

	FloatBuffer verticesBuff;

	private float scale = 0.0f;
	private float left = 0.0f;
	private float top = 0.0f;
	private float viewSize = 0.0f;
	private int mWidth = 0;
	private int mHeight = 0;

	public void setDisplayGL(GL10 _displayGL)
	{
		displayGL = _displayGL;
	}

	public void initDisplay(int width, int height, float displaySizeY)
	{
		viewSize = displaySizeY;
		// With height 800 and displaySizeY 36, scale is 0.09. Pixel y 0 then maps to +36 and y 800
		// maps to -36.
		scale = 2 * displaySizeY / height;

		top = viewSize;
		// width/2 is integer division before scaling. Width 480 gives -240*0.09 = -21.6 as the
		// left edge.
		left = (-width / 2) * scale;
		mWidth = width;
		mHeight = height;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public void drawCircle(float x, float y, float radius, float colorR, float colorG, float colorB, float displayLevelZ)
	{
		float xx = left + scale * x;
		float yy = top - scale * y;
		float R = radius * scale;

		// A circle gets about 16 rim points per world unit of radius, with at least 15. For
		// example, R = 1.5 gives 24 rim points.
		int iterations = (int) (R * 16f);
		if (iterations < 15)
			iterations = 15;

		float[] pntList = new float[(iterations + 1) * 3];
		// Set the central point of the triangle fan

		pntList[0] = xx;
		pntList[1] = yy;
		pntList[2] = displayLevelZ;

		// Entry i is rim point k = (i-3)/3 at angle 2π·k/(iterations-1). The last point lands on
		// 2π, so it repeats the first and closes the fan.
		for (int i = 3; i < (iterations + 1) * 3; i += 3)
		{
			double angleRad = 2 * Math.PI; // 360 deg.
			angleRad *= (i - 3);
			angleRad /= iterations * 3 - 3; // divide 360 deg. into equal steps

			pntList[i] = (float) Math.cos(angleRad) * R + xx;
			pntList[i + 1] = (float) Math.sin(angleRad) * R + yy;
			pntList[i + 2] = displayLevelZ;
		}

		// float to buffer;
		ByteBuffer bBuff = ByteBuffer.allocateDirect(pntList.length * 4);
		bBuff.order(ByteOrder.nativeOrder());
		verticesBuff = bBuff.asFloatBuffer();
		verticesBuff.put(pntList);
		verticesBuff.position(0);

		displayGL.glPushMatrix();

		displayGL.glTranslatef(0.0f, 0.0f, 0.0f);
		displayGL.glColor4f(colorR, colorG, colorB, 1.0f);

		displayGL.glVertexPointer(3, GL10.GL_FLOAT, 0, verticesBuff);
		displayGL.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		displayGL.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, iterations + 1);
		displayGL.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		displayGL.glPopMatrix();
	}

	public void drawLine(float fromX, float fromY, float toX,	float toY, float width, float colorR, float colorG, float colorB, float displayLevelZ)
	{
		// These use the same pixel-to-world mapping as drawCircle: x is offset from the left edge
		// and y is flipped from the top.
		float x1 = left + scale * fromX;
		float y1 = top - scale * fromY;
		float x2 = left + scale * toX;
		float y2 = top - scale * toY;

		float[] pntList = new float[] { x1, y1, displayLevelZ, x2, y2, displayLevelZ };

		// float to buffer;
		ByteBuffer bBuff = ByteBuffer.allocateDirect(pntList.length * 4);
		bBuff.order(ByteOrder.nativeOrder());
		verticesBuff = bBuff.asFloatBuffer();
		verticesBuff.put(pntList);
		verticesBuff.position(0);

		displayGL.glPushMatrix();

		displayGL.glTranslatef(0.0f, 0.0f, 0.0f);
		displayGL.glLineWidth(width);
		displayGL.glColor4f(colorR, colorG, colorB, 1.0f);

		displayGL.glVertexPointer(3, GL10.GL_FLOAT, 0, verticesBuff);
		displayGL.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		displayGL.glDrawArrays(GL10.GL_LINE_LOOP, 0, 2);
		displayGL.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		displayGL.glPopMatrix();
	}
}
