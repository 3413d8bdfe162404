package com.lorlenex.tibiame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.nio.Buffer;
import java.nio.ByteBuffer;

//
// The renderer supports rendering a glyph to an internal bitmap and returning access to that internal memory buffer.
//
public class Renderer
{
    /**
     * Bit flag tested against aTextFlags; any other bits set there are ignored.
     */
    static final int GLYPH_ITALIC         = 2;

    /**
     * Side length in pixels of the square bitmap; both the reported width and height are clamped
     * to it.
     */
    private int m_MaxFontDimension = 0; // this is the size of the internal bitmap buffer, fonts are clipped to this
    
    private Bitmap mTextBitmap;
    private Canvas mTextCanvas;
    /**
     * Sized to match ARGB_8888 exactly, so copyPixelsToBuffer fits the whole bitmap. For example,
     * a dimension of 64 gives 64 * 64 * 4 = 16384 bytes.
     */
    private ByteBuffer mBuffer;
    
    private float m_DensityMultiplier = 1.0f;
    
    // initialize the bitmap render buffers and other setup stuff
    void init(String aFontName, int aMaxFontDimension)
    {
        // save our max font dimension so we can render fonts and know if they are clipped
        m_MaxFontDimension = aMaxFontDimension;
        
        // create a bitmap to render into with the alpha channel included
        mTextBitmap = Bitmap.createBitmap(aMaxFontDimension, aMaxFontDimension, Bitmap.Config.ARGB_8888);
        
        // create an area of memory to transfer the bitmap too (4 bytes for each pixel RGBA)
        mBuffer = ByteBuffer.allocateDirect(aMaxFontDimension * aMaxFontDimension * 4);

        // For rendering we use an android bitmap and copy it into the buffer afterwards
        mTextCanvas = new Canvas(mTextBitmap);

        // remember the device density
        DisplayMetrics dm = new DisplayMetrics();
        // MainActivity.sInstance must already be set when init runs. Density is read once here.
        MainActivity.sInstance.getWindowManager().getDefaultDisplay().getMetrics(dm);
        m_DensityMultiplier = dm.density;

    }

    
    // this will render text to the buffer as requested
    Object renderGlyphToBuffer(String aGlyph,                
                               int    aTextSize, 
                               int    aTextFlags,
                               int[]  aSize)
    {
        // Paint works with float text sizes
        float adjustedTextSize = (float)aTextSize;
        
        // Draw into an offscreen bitmap, then use the data
        Paint fontPaint = new Paint();
        // Fills the whole bitmap with opaque black. The bitmap is reused, so without this the
        // previous glyph would show through.
        fontPaint.setColor(0xff000000);
        mTextCanvas.drawPaint(fontPaint);
        
        // setup paint attributes for rendering
        fontPaint.setTextSize(adjustedTextSize);
    
        // italic is the only supported style attribute
        if ((aTextFlags & Renderer.GLYPH_ITALIC) != 0)
            fontPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));

        // Read after the text size and typeface are set, so the metrics match the glyph being
        // drawn.
        Paint.FontMetrics fontMetric = fontPaint.getFontMetrics();

        // clip to dimension size of the internal bitmap
        int textWidth  = Math.min (m_MaxFontDimension, (int)Math.ceil(fontPaint.measureText(aGlyph)));
        // top is negative (above the baseline). For example, top -30 and bottom 8 give a height of
        // 38, capped at m_MaxFontDimension.
        int textHeight = Math.min (m_MaxFontDimension, (int)Math.ceil(Math.abs(fontMetric.top) + fontMetric.bottom));
        // aSize is optional; when given it needs at least two entries. It receives the clipped
        // size of the used top-left region, while rows in the buffer stay m_MaxFontDimension
        // pixels wide.
        if (null != aSize)
        {
            aSize[0] = textWidth;
            aSize[1] = textHeight;
        }

        // White on an opaque black background leaves alpha at 0xff everywhere, so the glyph shape
        // is carried in the colour channels.
        fontPaint.setColor(0xffffffff);
        fontPaint.setTextAlign(Paint.Align.LEFT);
        
        // we need to move the text down to handle those glyphs that are negative in the buffer
        mTextCanvas.drawText(aGlyph, 0, Math.abs(fontMetric.top), fontPaint);
       
        // now transfer the Bitmap data to the direct byte buffer
        mBuffer.rewind();
        // rewind is needed because the copy starts at the buffer's current position, which the
        // previous call left at the end.
        mTextBitmap.copyPixelsToBuffer(mBuffer);
        
        // Every call returns the same buffer, and the next call overwrites its contents.
        return mBuffer;
    }
}
