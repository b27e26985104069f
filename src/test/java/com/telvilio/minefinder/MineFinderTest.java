/*
 * Drives MineFinder through its real views: it presses buttons and cells, advances the main
 * looper's clock, and reads each Block's state and background resource. The helpers cell, opened
 * and spread model the field with 1-based rows and columns. spread predicts which cells a tap
 * should open, and assertOpened checks the field against that prediction. Each test starts from a
 * freshly set-up activity, and controller is kept so that a test can drive pause, resume and
 * destroy.
 */
package com.telvilio.minefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs MineFinder as Robolectric starts it, with only the host's part (DeviceHost) handed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.class)
public class MineFinderTest
{
	/**
	 * Each level button's id, at the same index as the picture that button shows while its level
	 * is not the current one.
	 */
	private static final int[] LEVELS = { R.id.id_level01, R.id.id_level02, R.id.id_level03, R.id.id_level04,
			R.id.id_level05, R.id.id_level06, R.id.id_level07, R.id.id_level08 };
	private static final int[] LEVEL_IMAGES = { R.drawable.level01, R.drawable.level02, R.drawable.level03,
			R.drawable.level04, R.drawable.level05, R.drawable.level06, R.drawable.level07, R.drawable.level08 };

	private ActivityController<MineFinder> controller;
	private MineFinder activity;

	@Before
	public void start()
	{
		// The sounds are registered before the activity is built, so the music can start during
		// setup, which runs create, start and resume.
		DeviceHost.registerSounds();
		controller = Robolectric.buildActivity(MineFinder.class).setup();
		activity = controller.get();
	}

	/**
	 * Compares looks by the drawable resource the background was made from, as recorded by
	 * Robolectric's shadow.
	 */
	private static int look(View view)
	{
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void press(int id)
	{
		activity.findViewById(id).performClick();
	}

	/**
	 * Moves the main looper's clock forward, so posted timer callbacks run: a tap followed by
	 * idle(3) reads "003".
	 */
	private void idle(int seconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private boolean key(int code)
	{
		// Calls onKeyDown directly; its result tells whether the activity took the key.
		return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private TableLayout field()
	{
		return activity.findViewById(R.id.MineField);
	}

	private int rows()
	{
		return field().getChildCount();
	}

	// row 1..rows and column 1..8, as MineFinder's blocks[row][column]
	private Block cell(int row, int column)
	{
		return (Block) ((TableRow) field().getChildAt(row - 1)).getChildAt(column - 1);
	}

	/**
	 * Scans in reading order and throws while no mines are placed, which is the case before the
	 * first tap of a level.
	 */
	private Block firstMine()
	{
		for (int r = 1; r <= rows(); r++)
			for (int c = 1; c <= 8; c++)
				if (cell(r, c).hasMine())
					return cell(r, c);
		throw new AssertionError("no mine");
	}

	private boolean played(int sound)
	{
		// sound_pool is private, so it is read by reflection; the shadow records each resource
		// that was played.
		SoundPool pool = ReflectionHelpers.getField(activity, "sound_pool");
		return shadowOf(pool).wasResourcePlayed(sound);
	}

	private boolean musicPlays()
	{
		// backm1 is checked for null first, so a missing player counts as not playing instead of
		// throwing.
		return activity.backm1 != null && activity.backm1.isPlaying();
	}

	private int toastFace()
	{
		// Expects the first child of the toast's LinearLayout, the one DeviceHost gives, to be an
		// ImageView holding the face.
		LinearLayout view = (LinearLayout) ShadowToast.getLatestToast().getView();
		return shadowOf(((ImageView) view.getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	private boolean[][] opened()
	{
		// Padded by one on every side, so the indices match cell(): level 1 gives a 12 by 10 array
		// whose row and column 0 stay unused.
		boolean[][] open = new boolean[rows() + 2][10];
		for (int r = 1; r <= rows(); r++)
			for (int c = 1; c <= 8; c++)
				open[r][c] = !cell(r, c).isCovered();
		return open;
	}

	// What a tap opens: the cell, and the neighbours of each opened cell with no mine around; never a flag
	private void spread(boolean[][] open, int row, int column)
	{
		// Bounds are checked before the array is read; a cell that is already open stops the
		// recursion, which is why the zero-count loop below can revisit its own cell safely.
		if (row < 1 || row > rows() || column < 1 || column > 8 || open[row][column] || cell(row, column).isFlagged())
			return;
		open[row][column] = true;
		// Only a cell with no mines around spreads, so spreading never reaches a mine: every
		// neighbour of a zero-count cell is free of mines.
		if (cell(row, column).getNumberOfMinesInSorrounding() == 0)
			for (int r = -1; r < 2; r++)
				for (int c = -1; c < 2; c++)
					spread(open, row + r, column + c);
	}

	private void assertOpened(boolean[][] open)
	{
		for (int r = 1; r <= rows(); r++)
			for (int c = 1; c <= 8; c++)
			{
				int count = cell(r, c).getNumberOfMinesInSorrounding();
				assertEquals("cell " + r + "," + c, open[r][c], !cell(r, c).isCovered());
				// Opened cells must show their count, or no text for zero, as Block.OpenBlock sets
				// it.
				if (open[r][c])
					assertEquals(count > 0 ? Integer.toString(count) : "", cell(r, c).getText().toString());
			}
	}

	@Test
	public void startShowsTheGame()
	{
		// The background is one of four pictures, and the test does not fix which one.
		int background = look(activity.findViewById(R.id.mainScroll));
		assertTrue(Arrays.asList(R.drawable.goh01, R.drawable.goh02, R.drawable.goh03, R.drawable.goh04).contains(background));
		Typeface lcd = ((TextView) activity.findViewById(R.id.MineCount)).getTypeface();
		assertNotEquals(Typeface.DEFAULT, lcd);
		assertSame(lcd, ((TextView) activity.findViewById(R.id.Timer)).getTypeface());
		assertEquals(R.drawable.soundon, look(activity.findViewById(R.id.id_soundonoff)));
		// No field is built until a level is picked.
		assertEquals(0, rows());
		// The placeholder ad shows "Ad" only once loadAd has been called.
		assertEquals("Ad", text(R.id.adview_admob));
		assertTrue(musicPlays());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void eachLevelBuildsItsField()
	{
		// Pairs of rows and mines for each level, for example level 4 gives 80 rows of 8 cells and
		// a counter of "090".
		int[][] rowsAndMines = { { 10, 10 }, { 20, 20 }, { 40, 40 }, { 80, 90 }, { 90, 100 }, { 100, 120 }, { 110, 130 }, { 120, 150 } };
		for (int level = 0; level < 8; level++)
		{
			press(LEVELS[level]);
			assertEquals(rowsAndMines[level][0], rows());
			assertEquals(8, ((TableRow) field().getChildAt(0)).getChildCount());
			assertEquals(String.format("%03d", rowsAndMines[level][1]), text(R.id.MineCount));
			for (int other = 0; other < 8; other++)
				assertEquals(other == level ? R.drawable.smile : LEVEL_IMAGES[other], look(activity.findViewById(LEVELS[other])));
		}
	}

	@Test
	public void firstTapPlacesMinesAwayFromItAndUncovers()
	{
		// one field in eight would mine the tapped cell if it were drawn like the others
		boolean[][] open = null;
		// One hundred fresh fields are played, so that a rule letting the tapped cell hold a mine
		// would show up in at least one of them.
		for (int game = 0; game < 100; game++)
		{
			press(R.id.id_level01);
			// The snapshot is taken before the tap, so spreading from (5,4) later models exactly
			// what that tap opened.
			open = opened();
			cell(5, 4).performClick();
			assertFalse(cell(5, 4).hasMine());
		}
		// The vibrator's shadow records the length of the latest vibration, 14 ms for a tap.
		assertEquals(14, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
		int mines = 0;
		// Only the last field is checked: each safe cell's count must equal the mines among its up
		// to eight neighbours inside the 10 by 8 field.
		for (int r = 1; r <= 10; r++)
			for (int c = 1; c <= 8; c++)
			{
				if (cell(r, c).hasMine())
				{
					mines++;
					continue;
				}
				int around = 0;
				for (int dr = -1; dr < 2; dr++)
					for (int dc = -1; dc < 2; dc++)
						if (r + dr >= 1 && r + dr <= 10 && c + dc >= 1 && c + dc <= 8 && cell(r + dr, c + dc).hasMine())
							around++;
				assertEquals(around, cell(r, c).getNumberOfMinesInSorrounding());
			}
		assertEquals(10, mines);
		spread(open, 5, 4);
		assertOpened(open);
	}

	@Test
	public void spreadStopsAtFlagsAndNumberedCells()
	{
		// Up to fifty level-3 fields are tried, since a field may lack an interior covered empty
		// cell with a covered cell below it.
		for (int game = 0; game < 50; game++)
		{
			press(R.id.id_level03);
			cell(1, 1).performClick();
			for (int r = 2; r < 40; r++)
				for (int c = 2; c < 8; c++)
				{
					Block empty = cell(r, c);
					Block neighbour = cell(r + 1, c);
					// Because empty has no mines around, neighbour holds no mine and would open in
					// the spread if it were not flagged.
					if (empty.hasMine() || !empty.isCovered() || empty.getNumberOfMinesInSorrounding() > 0 || !neighbour.isCovered())
						continue;
					// A long press flags the cell.
					neighbour.performLongClick();
					boolean[][] open = opened();
					empty.performClick();
					spread(open, r, c);
					assertOpened(open);
					// a flagged cell does not open on a tap either
					neighbour.performClick();
					assertTrue(neighbour.isCovered());
					return;
				}
		}
		fail("no field with a covered empty cell");
	}

	@Test
	public void longPressCyclesFlagQuestionMarkClearedWithTheCounter()
	{
		// No tap is made, so marks work before the mines are placed.
		press(R.id.id_level01);
		Block block = cell(3, 3);
		block.performLongClick();
		assertTrue(block.isFlagged());
		assertEquals(R.drawable.block_flag, look(block));
		// The counter follows flags only: 10 minus 1 flag gives "009", and a question mark gives
		// the flag back.
		assertEquals("009", text(R.id.MineCount));
		block.performLongClick();
		assertTrue(block.isQuestionMarked());
		assertFalse(block.isFlagged());
		assertEquals(R.drawable.block_question, look(block));
		assertEquals("010", text(R.id.MineCount));
		block.performLongClick();
		assertFalse(block.isQuestionMarked());
		assertEquals(R.drawable.block_covered, look(block));
		assertEquals("010", text(R.id.MineCount));

		// more flags than mines: the counter goes below zero, unpadded
		for (int i = 0; i < 11; i++)
			cell(1 + i / 8, 1 + i % 8).performLongClick();
		assertEquals("-1", text(R.id.MineCount));
	}

	@Test
	public void timerCountsFromTheFirstTapAndStopsOnANewLevel()
	{
		press(R.id.id_level01);
		idle(2);
		// The clock does not run before the first tap.
		assertEquals("000", text(R.id.Timer));
		cell(5, 4).performClick();
		idle(3);
		assertEquals("003", text(R.id.Timer));
		press(R.id.id_level02);
		idle(2);
		// A new level puts the timer back to "000" and stops it.
		assertEquals("000", text(R.id.Timer));
	}

	@Test
	public void openingEverySafeCellWins()
	{
		press(R.id.id_level01);
		cell(5, 4).performClick();
		// Cells already opened by a spread are skipped through the isCovered check, so only the
		// still covered safe cells are tapped.
		for (int r = 1; r <= 10; r++)
			for (int c = 1; c <= 8; c++)
				if (!cell(r, c).hasMine() && cell(r, c).isCovered())
					cell(r, c).performClick();

		assertTrue(played(R.raw.snd_yeehaw));
		assertEquals(R.drawable.cool, look(activity.findViewById(R.id.id_level01)));
		// On a win every mine is shown as a flag and the counter reads "000".
		assertEquals("000", text(R.id.MineCount));
		for (int r = 1; r <= 10; r++)
			for (int c = 1; c <= 8; c++)
			{
				assertFalse(cell(r, c).isClickable());
				if (cell(r, c).hasMine())
					assertEquals(R.drawable.block_flag, look(cell(r, c)));
			}
		// The toast text uses the same seconds value that the timer shows.
		assertEquals("You win : " + Integer.parseInt(text(R.id.Timer)) + " seconds!", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.cool, toastFace());
	}

	@Test
	public void tappingAMineLosesAndShowsTheField()
	{
		press(R.id.id_level01);
		cell(5, 4).performClick();
		// One second passes before the loss, so both the timer and the toast read 1.
		idle(1);
		Block tapped = firstMine();
		tapped.performClick();

		assertTrue(played(R.raw.snd_boommys));
		assertEquals(R.drawable.sad, look(activity.findViewById(R.id.id_level01)));
		for (int r = 1; r <= 10; r++)
			for (int c = 1; c <= 8; c++)
			{
				Block block = cell(r, c);
				int count = block.getNumberOfMinesInSorrounding();
				if (block == tapped)
					assertEquals(R.drawable.block_mine_triggered, look(block));
				else if (block.hasMine())
					assertEquals(R.drawable.block_mine, look(block));
				else
					assertEquals(count > 0 ? Integer.toString(count) : "", block.getText().toString());
			}
		idle(2);
		// The timer still reads "001" two seconds later, so it stops on a loss.
		assertEquals("001", text(R.id.Timer));
		assertEquals("You lose : 1 seconds!", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.sad, toastFace());
	}

	@Test
	public void soundSwitchIsSavedReadAtStartAndSilencesTheGame() throws Exception
	{
		// The sound switch is saved as "0" or "1" in gemgame.txt in the app's files folder.
		File saved = new File(activity.getFilesDir(), "gemgame.txt");
		press(R.id.id_soundonoff);
		assertEquals(R.drawable.soundoff, look(activity.findViewById(R.id.id_soundonoff)));
		assertEquals("0", Files.readString(saved.toPath()));
		assertFalse(musicPlays());
		press(R.id.id_level01);
		cell(5, 4).performClick();
		firstMine().performClick();
		// With the sound off, the explosion sound is not played on a loss either.
		assertFalse(played(R.raw.snd_boommys));

		// A new activity reads the saved "0" at start and comes up silent with the off icon.
		activity = Robolectric.buildActivity(MineFinder.class).setup().get();
		assertEquals(R.drawable.soundoff, look(activity.findViewById(R.id.id_soundonoff)));
		assertFalse(musicPlays());
		press(R.id.id_soundonoff);
		assertEquals("1", Files.readString(saved.toPath()));
		assertTrue(musicPlays());
	}

	@Test
	public void volumeKeysAdjustTheMusicStreamAndOtherKeysGoOn()
	{
		AudioManager audio = activity.getSystemService(AudioManager.class);
		// From a volume of 5, one step up gives 6 and two steps down give 4; any other key returns
		// false, so it goes on to default handling.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(key(KeyEvent.KEYCODE_A));
	}

	@Test
	public void pauseStopsTheMusicAndWakeLockResumeTakesThemAgainDestroyStopsTheTimer()
	{
		press(R.id.id_level01);
		cell(5, 4).performClick();
		// Pausing stops the music and releases the wake lock, and resuming takes both again.
		controller.pause();
		assertFalse(musicPlays());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(musicPlays());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The timer had been started by the tap, yet it still reads "000" after destroy, so
		// destroy stops it.
		idle(2);
		assertEquals("000", text(R.id.Timer));
	}

	@Test
	public void startDialogShowsAndClosesOnATap()
	{
		// The start dialog is the latest dialog that Robolectric saw shown during setup.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MyDialog);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_image).performClick();
		assertFalse(dialog.isShowing());
	}
}
