/*
 * Calls SoundEngine, Renderer and EglWrapper directly while the activity runs, and checks what the
 * engine would get back. Each test starts the app through TestApp and stops it afterwards. The
 * sound test reaches into SoundEngine's private source list by reflection to check the MediaPlayer
 * each source holds.
 */
package com.lorlenex.tibiame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * SoundEngine, Renderer and EglWrapper, called as the engine calls them in the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class JniWrappersTest
{
	private ActivityController<MainActivity> mController;

	@Before
	public void setUp()
	{
		// The version is static and shared by every wrapper, so it is cleared before the app
		// starts; the version a test then sees is one recorded during its own start.
		EglWrapper.sEglVersion = null;
		mController = TestApp.start();
	}

	@After
	public void tearDown()
	{
		TestApp.stop(mController);
	}

	/**
	 * Relies on the id from createAudioSource being the index into the private mAudioSources
	 * vector.
	 */
	private static MediaPlayer player(SoundEngine sound, int id) throws Exception
	{
		Field sources = SoundEngine.class.getDeclaredField("mAudioSources");
		sources.setAccessible(true);
		return ((Vector<SoundEngine.AudioSourceData>) sources.get(sound)).get(id).mPlayer;
	}

	@Test
	public void audioSourcesHandOutTheLowestFreeId()
	{
		SoundEngine sound = new SoundEngine();
		sound.init();
		assertEquals(0, sound.createAudioSource());
		assertEquals(1, sound.createAudioSource());
		assertEquals(2, sound.createAudioSource());
		// Releasing 1 leaves a gap, and the next create fills it before numbering goes on to 3.
		sound.releaseAudioSource(1);
		assertEquals(1, sound.createAudioSource());
		// release frees every source, so numbering starts at 0 again without a new init.
		sound.release();
		assertEquals(0, sound.createAudioSource());
	}

	@Test
	public void playsFilesWithTheSourcesSettings() throws Exception
	{
		// Every data source reports a 1000 ms duration and no preparation delay, so preparing ends
		// as soon as the main looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		File music = new File(mController.get().getDataPath(), "music.ogg");
		music.createNewFile();
		SoundEngine sound = new SoundEngine();
		sound.init();
		int id = sound.createAudioSource();
		sound.setLooping(id, true);
		sound.setVolume(id, 75);

		// A path to a file that does not exist never enters preparing.
		sound.play(id, new File(music.getParent(), "missing.ogg").getPath());
		assertFalse(sound.isPreparing(id));
		sound.play(id, music.getPath());
		assertTrue(sound.isPreparing(id));
		// Preparing is asynchronous; only after idle does the source play, with the looping and
		// volume set before play applied to the player.
		TestApp.idle();
		assertTrue(sound.isPlaying(id));
		assertFalse(sound.isPreparing(id));
		assertTrue(player(sound, id).isLooping());
		assertEquals(75, sound.getVolume(id));
		assertTrue(sound.getLooping(id));

		MediaPlayer first = player(sound, id);
		player(sound, id).pause();
		// Playing a paused source resumes the same player rather than building a new one.
		sound.play(id, music.getPath());
		assertSame(first, player(sound, id));
		assertTrue(sound.isPlaying(id));
		sound.stop(id);
		assertFalse(sound.isPlaying(id));
		// After stop, the next play builds a fresh player.
		sound.play(id, music.getPath());
		assertNotSame(first, player(sound, id));

		// An error reported by the player ends preparing.
		Shadows.shadowOf(player(sound, id)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFalse(sound.isPreparing(id));
		// The overload taking a number instead of a path leaves the source not playing, and its
		// volume is kept.
		sound.play(id, 7);
		assertFalse(sound.isPlaying(id));
		assertEquals(75, sound.getVolume(id));
	}

	@Test
	public void rendersGlyphsIntoOneBufferClippedToTheMaxDimension()
	{
		Renderer renderer = new Renderer();
		renderer.init("sans-serif", 32);
		int[] size = new int[2];

		ByteBuffer small = (ByteBuffer) renderer.renderGlyphToBuffer("W", 12, 0, size);
		// One buffer sized for the 32 pixel maximum at four bytes per pixel: 32 * 32 * 4 = 4096
		// bytes.
		assertEquals(32 * 32 * 4, small.capacity());
		assertTrue(size[0] > 0 && size[0] < 32 && size[1] <= 32);
		String wide = new String(new char[40]).replace('\0', 'W');
		// Forty letters at size 100 are far wider than 32 pixels, so the reported width is clipped
		// to exactly 32 and the same buffer is returned.
		assertSame(small, renderer.renderGlyphToBuffer(wide, 100, Renderer.GLYPH_ITALIC, size));
		assertEquals(32, size[0]);
		assertTrue(size[1] <= 32);
		// A null size array is accepted, and the same buffer still comes back.
		assertSame(small, renderer.renderGlyphToBuffer("W", 12, 0, null));
	}

	@Test
	public void eglWrapperDrivesTheDisplayContextAndSurfaces()
	{
		EglWrapper egl = new EglWrapper();
		int[] version = new int[2];
		// The app's own start has already run eglInitialize, so even a fresh wrapper reports 1.4.
		egl.eglGetVersion(version);
		assertArrayEquals(new int[] { 1, 4 }, version);
		// With the shared version cleared, eglGetVersion throws until eglInitialize records it
		// again.
		EglWrapper.sEglVersion = null;
		try
		{
			egl.eglGetVersion(version);
			fail("no version before initialise");
		}
		catch (RuntimeException expected)
		{
		}
		EGLDisplay display = egl.eglGetDisplay();
		egl.eglInitialize(display, null);
		egl.eglGetVersion(version);
		assertArrayEquals(new int[] { 1, 4 }, version);

		try
		{
			// A spec no config matches makes eglChooseConfig throw rather than return null.
			egl.eglChooseConfig(display, new int[] { EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_NONE });
			fail("no config has a stencil buffer");
		}
		catch (RuntimeException expected)
		{
		}
		EGLConfig config = egl.eglChooseConfig(display, new int[] { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_NONE });
		EGLContext context = egl.eglCreateContext(display, config, null);
		EGLSurface surface = egl.eglCreatePbufferSurface(display, config, new int[] { EGL10.EGL_WIDTH, 64, EGL10.EGL_HEIGHT, 32, EGL10.EGL_NONE });
		int[] width = new int[1];
		assertTrue(egl.eglQuerySurface(display, surface, EGL10.EGL_WIDTH, width));
		assertEquals(64, width[0]);
		assertEquals("1.4", egl.eglQueryString(display, EGL10.EGL_VERSION));

		assertTrue(egl.eglMakeCurrent(display, surface, surface, context));
		assertSame(display, egl.eglGetCurrentDisplay());
		assertSame(context, egl.eglGetCurrentContext());
		assertSame(surface, egl.eglGetCurrentSurface());
		// After unbinding, the current-context and current-surface getters return the EGL_NO_
		// constants.
		assertTrue(egl.eglMakeCurrent(display, null, null, null));
		assertSame(EGL10.EGL_NO_CONTEXT, egl.eglGetCurrentContext());
		assertSame(EGL10.EGL_NO_SURFACE, egl.eglGetCurrentSurface());
		assertTrue(egl.eglDestroySurface(display, surface));
		assertTrue(egl.eglDestroyContext(display, context));
		assertEquals(EGL10.EGL_SUCCESS, egl.eglGetError());
	}
}
