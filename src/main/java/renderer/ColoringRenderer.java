package renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2.0 renderer of the colouring screen: the background over the whole view, then the
 * paint layer and the line art as one square picture under the zoom/pan transform.
 * <p>
 * Transform model, in view NDC (-1..1, +y up): the picture is centred at (panX, panY) with
 * half-extent zoom on the view's shorter axis and zoom / getZoom() on the longer one, so at zoom
 * 1 it exactly spans the shorter side. ColoringFragment.fillAt is the inverse of this mapping.
 * Only the three Renderer callbacks touch GL; everything else just stores state.
 */
public class ColoringRenderer implements GLSurfaceView.Renderer {

    private static final String VERTEX_SHADER =
            "attribute vec2 aPos;\n"
                    + "uniform vec4 uRect;\n" // centre xy, half-extent zw
                    + "varying vec2 vTex;\n"
                    + "void main() {\n"
                    + "    vTex = vec2(0.5 + 0.5 * aPos.x, 0.5 - 0.5 * aPos.y);\n"
                    + "    gl_Position = vec4(uRect.xy + aPos * uRect.zw, 0.0, 1.0);\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform sampler2D uTex;\n"
                    + "varying vec2 vTex;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(uTex, vTex);\n"
                    + "}\n";

    // Unit quad as a triangle strip, shared by all three layers.
    private final FloatBuffer quad;

    private volatile Bitmap paintBitmap, lineArtBitmap, backgroundBitmap;
    private volatile boolean paintDirty = true, lineArtDirty = true, backgroundDirty = true;
    private volatile boolean released = false;
    private int paintGeneration;

    // GL objects, valid only on the GL thread of the current context (0 = none)
    private int program, posHandle, rectHandle, texHandle;
    private final int[] textures = new int[3];    // background, paint, line art

    // view state, written on the GL thread and read on the UI thread
    private volatile int surfaceWidth, surfaceHeight;
    private volatile float zoom = 1.0f;
    private volatile float panX, panY;         // picture centre in NDC
    private volatile float scaleX, scaleY;     // finger movement summed since beginScale

    public ColoringRenderer(Context context) {
        float[] corners = {-1, -1, 1, -1, -1, 1, 1, 1};
        this.quad = ByteBuffer.allocateDirect(corners.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.quad.put(corners).position(0);
    }

    public void setPaintBitmap(Bitmap bitmap) {
        this.paintBitmap = bitmap;
        this.paintDirty = true;
    }

    public void setLineArtBitmap(Bitmap bitmap) {
        this.lineArtBitmap = bitmap;
        this.lineArtDirty = true;
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        this.backgroundBitmap = bitmap;
        this.backgroundDirty = true;
    }

    /** Re-uploads the paint layer on the next frame. */
    public void requestRedraw() {
        this.paintDirty = true;
    }

    /** Restores the whole view state, e.g. after rotation. */
    public void setViewport(float zoom, float panX, float panY, float scaleX, float scaleY) {
        this.zoom = zoom;
        this.panX = panX;
        this.panY = panY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * One pinch step: (xpos, ypos) is the centre that zooms about the pinch focus, and
     * (xscale, yscale) the finger movement since the last step, signed as in pan().
     */
    public void setTransform(float zoom, float xpos, float ypos, float xscale, float yscale) {
        this.zoom = zoom;
        this.scaleX += xscale;
        this.scaleY += yscale;
        // the picture follows the fingers as well
        this.panX = xpos - this.scaleX;
        this.panY = ypos - this.scaleY;
    }

    /** Moves the picture against the scroll distance (dx > 0 when the finger goes left, dy > 0 down). */
    public void pan(float dx, float dy) {
        this.panX -= dx;
        this.panY -= dy;
    }

    /** Starts a pinch: the finger movement sum starts again at zero. */
    public void beginScale() {
        this.scaleX = 0.0f;
        this.scaleY = 0.0f;
    }

    public float getPanX() {
        return this.panX;
    }

    public float getPanY() {
        return this.panY;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public float getOffsetX() {
        return this.panX;
    }

    public float getOffsetY() {
        return this.panY;
    }

    /** Longer side over shorter side of the surface (1 while unknown). */
    public float getZoom() {
        int w = this.surfaceWidth, h = this.surfaceHeight;
        if (w <= 0 || h <= 0) {
            return 1.0f;
        }
        return (float) Math.max(w, h) / Math.min(w, h);
    }

    public int getImageWidth() {
        return this.surfaceWidth;
    }

    public int getImageHeight() {
        return this.surfaceHeight;
    }

    /** Drops the bitmaps; GL objects are deleted on the next frame or go with the context. */
    public void release() {
        this.released = true;
        this.paintBitmap = null;
        this.lineArtBitmap = null;
        this.backgroundBitmap = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context: every old handle is gone, so build and upload everything again.
        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(this.program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(this.program);
        this.posHandle = GLES20.glGetAttribLocation(this.program, "aPos");
        this.rectHandle = GLES20.glGetUniformLocation(this.program, "uRect");
        this.texHandle = GLES20.glGetUniformLocation(this.program, "uTex");
        GLES20.glGenTextures(3, this.textures, 0);
        for (int texture : this.textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        this.paintDirty = true;
        this.lineArtDirty = true;
        this.backgroundDirty = true;
        // Android bitmaps upload premultiplied
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (this.released) {
            if (this.program != 0) {
                GLES20.glDeleteTextures(3, this.textures, 0);
                GLES20.glDeleteProgram(this.program);
                this.program = 0;
            }
            return;
        }
        if (this.program == 0) {
            return;
        }
        Bitmap paint = this.paintBitmap, lineArt = this.lineArtBitmap, background = this.backgroundBitmap;
        // Re-upload the paint layer when asked, or when its pixels changed after the last upload
        // (the fragment may queue the redraw before it commits the fill).
        if (paint != null && !paint.isRecycled()
                && (this.paintDirty || paint.getGenerationId() != this.paintGeneration)) {
            this.paintDirty = false;
            this.paintGeneration = paint.getGenerationId();
            upload(this.textures[1], paint);
        }
        if (this.lineArtDirty && lineArt != null && !lineArt.isRecycled()) {
            this.lineArtDirty = false;
            upload(this.textures[2], lineArt);
        }
        if (this.backgroundDirty && background != null && !background.isRecycled()) {
            this.backgroundDirty = false;
            upload(this.textures[0], background);
        }

        GLES20.glUseProgram(this.program);
        GLES20.glUniform1i(this.texHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glVertexAttribPointer(this.posHandle, 2, GLES20.GL_FLOAT, false, 0, this.quad);
        GLES20.glEnableVertexAttribArray(this.posHandle);

        int w = Math.max(1, this.surfaceWidth), h = Math.max(1, this.surfaceHeight);
        if (background != null) {
            // cover the view, keeping the background's aspect (overflow is clipped)
            float fit = ((float) background.getWidth() / background.getHeight()) / ((float) w / h);
            draw(this.textures[0], 0.0f, 0.0f, Math.max(1.0f, fit), Math.max(1.0f, 1.0f / fit));
        }
        float z = this.zoom, r = getZoom();
        float halfX = w > h ? z / r : z, halfY = w > h ? z : z / r;
        if (paint != null) {
            draw(this.textures[1], this.panX, this.panY, halfX, halfY);
        }
        if (lineArt != null) {
            draw(this.textures[2], this.panX, this.panY, halfX, halfY);
        }
    }

    private void draw(int texture, float x, float y, float halfX, float halfY) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform4f(this.rectHandle, x, y, halfX, halfY);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static void upload(int texture, Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
