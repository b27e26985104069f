/*
 * Runs a single-screen mine-sweeping game. Eight level buttons each set a row count and a mine
 * count (columns stay at 8), clear the current board and build a new grid of Block views. Mines
 * are placed on the first tap, never on the tapped cell. Taps uncover cells, flood-filling through
 * cells with no neighbouring mines, and long presses cycle a cell through flag, question mark and
 * blank while adjusting the remaining-mine counter. A Handler-posted runnable ticks the seconds
 * display from the first tap until a win, loss or level change stops it. Background music, sound
 * effects, a sound on/off setting stored in a private file, a banner ad and a screen-bright wake
 * lock follow the activity lifecycle.
 */
package com.telvilio.minefinder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Random;

public class MineFinder extends Activity 
{
	private static final String TAG = "MineFinder";
	
	/**
	 * Created and first acquired in onCreate, released in onPause and onDestroy and taken again in
	 * onResume.
	 */
	PowerManager.WakeLock wl;
	
	/**
	 * Level buttons double as the status face: the button for m_nLevel shows a smile during play,
	 * cool on a win and sad on a loss, while the others show their level picture.
	 */
	private ImageButton btnLevel01;
	
	private ImageButton btnLevel02;
	private ImageButton btnLevel03;
	private ImageButton btnLevel04;
	private ImageButton btnLevel05;	
	private ImageButton btnLevel06;
	private ImageButton btnLevel07;
	private ImageButton btnLevel08;
	/**
	 * Tapping it flips m_bSoundOnOff, swaps its icon and saves the value through WriteSoundInfo.
	 */
	private ImageButton btnSound;
	
	//sound button 
	private boolean m_bSoundOnOff = true;
	
	/**
	 * Sized (rows + 2) by (columns + 2). Index 0 and the last index on each axis form a border
	 * ring, so neighbour reads at i-1 and i+1 around any playable cell 1..rows, 1..columns stay
	 * inside the array.
	 */
	private Block[][] blocks;
	/**
	 * Set by winGame and finishGame, cleared by endExistingGame and startNewGame.
	 */
	private boolean isGameOver;
	
	private TextView txtMineCount;
	private TextView txtTimer;
	
	/**
	 * Cell size before padding. Each cell's layout box is 10 + 2*1 = 12 wide and 80 + 2*6 = 92
	 * tall, so a row of 8 columns is 96 wide.
	 */
	private int blockDimensionx = 10;
	private int blockPaddingx = 1;
	private int blockDimensiony = 80;
	private int blockPaddingy = 6;
	
	// level
	private int m_nLevel = 1;
	
	/**
	 * Rows change per level, from 10 up to 120. Columns stay 8 in every level, which the debug
	 * dumps in setMines rely on when they print indices 0 to 9.
	 */
	private int numberOfRowsInMineField = 10;
	private int numberOfColumnsInMineField = 8;
	private int totalNumberOfMines = 10;
	/**
	 * Mines still to mark. It starts at totalNumberOfMines, drops by one per flag and rises when a
	 * flag becomes a question mark. It goes below zero if more cells are flagged than there are
	 * mines.
	 */
	private int minesToFind;
	private boolean isTimerStarted;
	/**
	 * Mines are placed lazily on the first tap of a game, so the tapped cell is never a mine.
	 */
	private boolean areMinesSet;
	
	/**
	 * Ticks once a second on the main thread. secondsPassed is both the shown time and the gate
	 * startTimer uses, so the clock starts only when it is 0.
	 */
	private Handler timer = new Handler();
	private int secondsPassed = 0;
	
	private TableLayout mineField;
	
        
    int backm_type = 1;
    /**
     * Looping background track. It is null whenever music is stopped, so playMedia knows to build
     * a new player.
     */
    MediaPlayer backm1 = null;
    
    Bitmap mSoundImg[] = new Bitmap[2];
    
    private Vibrator mVibrator;
    
    /**
     * Used only in onCreate to pick one of four backgrounds; setMines makes its own Random.
     */
    Random mRan = new Random();
    
    /**
     * Plays up to three effects at once. The int fields below hold the load ids that play() takes.
     */
    private SoundPool sound_pool;
    private int sbinggo;
    private int sfail;
    private int syeehaw ;
    private int sboommys ;
    
    private AdView adViewMob;
	private static final String LOGTAG = "BannerTypeXML1";
     
	/**
	 * Wires the UI but starts no game: the board is built only when a level button is pressed.
	 * That is also why mVibrator can be fetched last, before any block listener can use it.
	 */
	public void onCreate(Bundle savedInstanceState)
	{     
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		txtMineCount = findViewById(R.id.MineCount);
		txtTimer = findViewById(R.id.Timer);

    	// nextInt(4) yields 0 to 3, each mapped to one background; the final else is only a
    	// fallback.
    	int rannum = mRan.nextInt( 4 );
    	ScrollView mainScroll = findViewById(R.id.mainScroll);
		if( rannum == 0 )
			mainScroll.setBackgroundResource( R.drawable.goh01 );
		else if( rannum == 1 )
			mainScroll.setBackgroundResource( R.drawable.goh02 );
		else if( rannum == 2 )
			mainScroll.setBackgroundResource(  R.drawable.goh03 );
		else if( rannum == 3 )
			mainScroll.setBackgroundResource(  R.drawable.goh04 );
		else 
			mainScroll.setBackgroundResource(  R.drawable.goh01 );
		
		Typeface lcdFont = Typeface.createFromAsset( getAssets(), "fonts/lcd2mono.ttf" );
		txtMineCount.setTypeface( lcdFont );
		txtTimer.setTypeface( lcdFont );
		
		btnLevel01 = findViewById(R.id.id_level01);
		btnLevel01.setOnClickListener
		(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// Each level handler sets the new level, row count and mine count first.
						// endExistingGame then clears the old board, and startNewGame builds one
						// from these values.
						m_nLevel = 1;
						numberOfRowsInMineField = 10;
						totalNumberOfMines = 10;
						
						endExistingGame();
						startNewGame();
					}
				}
		);


		btnLevel02 = findViewById(R.id.id_level02);
		btnLevel02.setOnClickListener
		(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						m_nLevel = 2;
						numberOfRowsInMineField = 20;
						totalNumberOfMines = 20;
						
						endExistingGame();
						startNewGame();
					}
				}
		);
		
		btnLevel03 = findViewById(R.id.id_level03);
		btnLevel03.setOnClickListener
		(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						m_nLevel = 3;
						
						numberOfRowsInMineField = 40;
						totalNumberOfMines = 40;
						
						endExistingGame();
						startNewGame();
					}
				}
		);
		
		btnLevel04 = findViewById(R.id.id_level04);
		btnLevel04.setOnClickListener
		(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						m_nLevel = 4;
						
						numberOfRowsInMineField = 80;
						totalNumberOfMines = 90;
						
						endExistingGame();
						startNewGame();
					}
				}
		);
		
		btnLevel05 = findViewById(R.id.id_level05);
		btnLevel05.setOnClickListener
		(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						m_nLevel = 5;
						
						numberOfRowsInMineField = 90;
						totalNumberOfMines = 100;
						
						endExistingGame();
						startNewGame();
					}
				}
		);
		
		btnLevel06 = findViewById(R.id.id_level06);
		btnLevel06.setOnClickListener
		(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						m_nLevel = 6;
						
						numberOfRowsInMineField = 100;
						totalNumberOfMines = 120;
						
						endExistingGame();
						startNewGame();
					}
				}
		);

		btnLevel07 = findViewById(R.id.id_level07);
		btnLevel07.setOnClickListener
		(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						m_nLevel = 7;
						
						numberOfRowsInMineField = 110;
						totalNumberOfMines = 130;
						
						endExistingGame();
						startNewGame();
					}
				}
		);
		
		btnLevel08 = findViewById(R.id.id_level08);
		btnLevel08.setOnClickListener
		(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						m_nLevel = 8;
						
						numberOfRowsInMineField = 120;
						totalNumberOfMines = 150;
						
						endExistingGame();
						startNewGame();
					}
				}
		);
		
		
		//==============================================
		ReadSoundInfo();
		// ReadSoundInfo runs just above, so the icon reflects the saved setting rather than the
		// default.
		btnSound = findViewById(R.id.id_soundonoff);
		if( m_bSoundOnOff )
			btnSound.setBackgroundResource(R.drawable.soundon);
		else 
			btnSound.setBackgroundResource(R.drawable.soundoff);
		
		btnSound.setOnClickListener
		(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// WriteSoundInfo both starts or stops the music and saves the new value.
						m_bSoundOnOff = !m_bSoundOnOff;
						
						if( m_bSoundOnOff )
							btnSound.setBackgroundResource(R.drawable.soundon);
						else btnSound.setBackgroundResource(R.drawable.soundoff);
						
						WriteSoundInfo( m_bSoundOnOff );
					}
				}
		);
		
		sound_pool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		sbinggo = sound_pool.load( getApplicationContext(), R.raw.snd_binggo, 1);
		sfail = sound_pool.load( getApplicationContext(), R.raw.snd_fail, 1);
		syeehaw = sound_pool.load( getApplicationContext(), R.raw.snd_yeehaw, 1);
		sboommys = sound_pool.load( getApplicationContext(), R.raw.snd_boommys, 1);
		
		Resources res = getApplicationContext().getResources();
		mSoundImg[0] = BitmapFactory.decodeResource( res, R.drawable.soundon );
		mSoundImg[1] = BitmapFactory.decodeResource( res, R.drawable.soundoff );
			
		// Looked up once here. showMineField adds rows to this table and endExistingGame clears
		// them.
		mineField = findViewById(R.id.MineField);
		ShowMyDialog();

		adViewMob = findViewById(R.id.adview_admob);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adViewMob.loadAd(adRequest);

		Log.i(TAG, "soudn pre" );
		
		// Starts music only if the saved setting has sound on.
		playMedia();
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Held while the activity is in front so the screen stays bright; released in onPause and
		// taken again in onResume. Not reference counted, so one release always lets it go.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		wl.setReferenceCounted(false);
		wl.acquire();

		mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	}
    
   /**
    * Maps effect ids: 2 is played on a win, 3 on a loss and 4 plays the fail sound. 1 plays
    * nothing, so the calls with 1 on a new game and a mine-free tap are silent. Returns early when
    * sound is off.
    */
   public void playSound(final int nID) 
   {
		if( m_bSoundOnOff == false )
			return;
		
		if( nID == 1 )
		{
		}
		else if( nID == 2 )
		{
			sound_pool.play( syeehaw, 0.8f, 0.8f, 0, 0, 1);
		}
		else if( nID == 3 )
		{
			sound_pool.play( sboommys, 0.8f, 0.8f, 0, 0, 1);
		}
		else if( nID == 4 )
		{
			sound_pool.play( sfail, 0.8f, 0.8f, 0, 0, 1);
		}
   }
    
   /**
    * Creates the looping player on first use, or after stopMediaPlayer released it, then starts
    * it. Does nothing when sound is off.
    */
   public void playMedia()
	{
		if( m_bSoundOnOff == false )
			return;
		
		if( backm1 == null )
		{
			backm1 = MediaPlayer.create( this, R.raw.backm1 );
			backm1.setLooping( true );
		}
		backm1.start();
	}

 	/**
 	 * A released MediaPlayer cannot be started again, so the field is nulled and playMedia builds
 	 * a fresh one next time.
 	 */
 	public void stopMediaPlayer()
	{
		if( backm1 != null )
		{
			backm1.stop();
			backm1.release();
			backm1 = null;
		}
	}
    
    /**
     * Volume keys adjust the music stream, which both the effects and the background track use,
     * and return true so the key is consumed. Every other key, Back included, gets the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean ret = false;
     
    	AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
  		
    	switch( keyCode )
    	{
    	case KeyEvent.KEYCODE_VOLUME_UP:
    		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    		ret = true;	
    		break;
    	case KeyEvent.KEYCODE_VOLUME_DOWN:
    		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    		ret = true;
    		break;
    		
    	case KeyEvent.KEYCODE_BACK:
    		ret = super.onKeyDown( keyCode, event );
    		
      		break;
    	default:
    		ret = super.onKeyDown( keyCode, event );
    		break;
    	}
    	
    	return ret;
    }
    
    /**
     * Order matters: createMineField fills blocks before showMineField adds them to the table.
     * Resetting secondsPassed to 0 is what lets startTimer run again on the next first tap.
     */
    private void startNewGame()
    {	
    	playSound(1);
    	
    	// All eight icons are reset first, so only the current level ends up with the smile.
    	btnLevel01.setBackgroundResource(R.drawable.level01);
    	btnLevel02.setBackgroundResource(R.drawable.level02);
    	btnLevel03.setBackgroundResource(R.drawable.level03);
    	btnLevel04.setBackgroundResource(R.drawable.level04);  
    	btnLevel05.setBackgroundResource(R.drawable.level05);
    	btnLevel06.setBackgroundResource(R.drawable.level06);
    	btnLevel07.setBackgroundResource(R.drawable.level07);
    	btnLevel08.setBackgroundResource(R.drawable.level08);

    	if( m_nLevel == 1 )
    		btnLevel01.setBackgroundResource(R.drawable.smile);
    	else if( m_nLevel == 2 )
    		btnLevel02.setBackgroundResource(R.drawable.smile);
    	else if( m_nLevel == 3 )
    		btnLevel03.setBackgroundResource(R.drawable.smile);
    	else if( m_nLevel == 4 )
    		btnLevel04.setBackgroundResource(R.drawable.smile);
    	else if( m_nLevel == 5 )
    		btnLevel05.setBackgroundResource(R.drawable.smile);   
    	else if( m_nLevel == 6 )
    		btnLevel06.setBackgroundResource(R.drawable.smile);
    	else if( m_nLevel == 7 )
    		btnLevel07.setBackgroundResource(R.drawable.smile);
    	else if( m_nLevel == 8 )
    		btnLevel08.setBackgroundResource(R.drawable.smile);
    	else
    		btnLevel01.setBackgroundResource(R.drawable.smile);	
  	
    	createMineField();
    	showMineField();
    	
    	minesToFind = totalNumberOfMines;
    	updateMineCountDisplay();
    	isGameOver = false;
    	secondsPassed = 0;
    }

	/**
	 * Adds only the playable cells 1..rows by 1..columns to the table; the border ring stays in
	 * blocks but is never shown. For level 1 this adds 10 rows of 8 cells.
	 */
	private void showMineField() 
	{
		for (int i = 1; i < numberOfRowsInMineField + 1; i++) 
		{
        	TableRow tr = new TableRow(this);		    
		    
        	tr.setLayoutParams(new TableRow.LayoutParams((blockDimensionx + (blockPaddingx * 2)) * numberOfColumnsInMineField,
                            (blockDimensiony + (blockPaddingy * 2))));
		            
		    for (int j = 1; j < numberOfColumnsInMineField + 1; j++) 
		    {
		    	blocks[i][j].setLayoutParams(new TableRow.LayoutParams(blockDimensionx + (blockPaddingx * 2), blockDimensiony + (blockPaddingy * 2)));
		    	blocks[i][j].setPadding(blockPaddingx, blockPaddingx, blockPaddingy, blockPaddingy);
			    tr.addView(blocks[i][j]);
		    }
		            
		    mineField.addView(tr, new TableLayout.LayoutParams((blockDimensionx + (blockPaddingx * 2))
		                                                * numberOfColumnsInMineField,
		                                               (blockDimensiony + (blockPaddingy * 2))));   
		}
	}
	
	/**
	 * Each level button calls this after m_nLevel already holds the new level, so the icon
	 * restored here belongs to the new level; startNewGame then resets all eight anyway.
	 */
	private void endExistingGame() 
	{
		stopTimer();
		
		txtTimer.setText("000");
		txtMineCount.setText("000");

		if( m_nLevel == 1 )
    		btnLevel01.setBackgroundResource(R.drawable.level01);
    	else if( m_nLevel == 2 )
    		btnLevel02.setBackgroundResource(R.drawable.level02);
    	else if( m_nLevel == 3 )
    		btnLevel03.setBackgroundResource(R.drawable.level03);
    	else if( m_nLevel == 4 )
    		btnLevel04.setBackgroundResource(R.drawable.level04);
		else if( m_nLevel == 5 )
    		btnLevel05.setBackgroundResource(R.drawable.level01); 
		else if( m_nLevel == 6 )
    		btnLevel06.setBackgroundResource(R.drawable.level02); 
		else if( m_nLevel == 7 )
    		btnLevel07.setBackgroundResource(R.drawable.level03); 
		else if( m_nLevel == 8 )
    		btnLevel08.setBackgroundResource(R.drawable.level04);
		else
    		btnLevel01.setBackgroundResource(R.drawable.level01);
		
		// Drops every row view; createMineField replaces the old blocks array.
		mineField.removeAllViews();
		
		// Reset so the next first tap starts the timer and places mines again.
		isTimerStarted = false;
		areMinesSet = false;
		isGameOver = false;
		minesToFind = 0;
	}

	/**
	 * Every block, border included, gets the same tap and long-press listeners. The loop variables
	 * are copied into final locals because anonymous listeners can only capture effectively final
	 * values.
	 */
	private void createMineField() 
	{
		// one extra row and column on every side serve as a border around the field
		blocks = new Block[numberOfRowsInMineField + 2][numberOfColumnsInMineField + 2];
		
		for (int row = 0; row < numberOfRowsInMineField + 2; row++)
		{
		    for(int column = 0; column < numberOfColumnsInMineField + 2; column++)
		    {
		    	blocks[row][column] = new Block(this);
		    	blocks[row][column].setDefaults();
		    	
		    	final int currentRow = row;
		    	final int currentColumn = column;
		    	
		    	blocks[row][column].setOnClickListener
		    	(
		    			new View.OnClickListener() 
		    			{
		    				public void onClick(View v) 
		    				{
		    					// Short vibration for a tap; the first tap of a game also starts
		    					// the clock.
		    					mVibrator.vibrate(14);
		    					
		    					if (!isTimerStarted) 
		    					{
		    						startTimer();
		    						isTimerStarted = true;
		    					}

		    					// setMines runs before rippleUncover, so neighbour counts exist
		    					// when the flood fill reads them.
		    					if (!areMinesSet) 
		    					{
		    						areMinesSet = true;
		    						setMines(currentRow, currentColumn);
		    					}
		    					
		    					// Flagged cells ignore taps; the flag has to be removed by long
		    					// press first.
		    					if (!blocks[currentRow][currentColumn].isFlagged()) 
		    					{
		    						rippleUncover(currentRow, currentColumn);
		    						
		    						// rippleUncover returns at once on a mine, so a mined cell is
		    						// left for finishGame to reveal.
		    						if (blocks[currentRow][currentColumn].hasMine()) 
		    							finishGame(currentRow, currentColumn);
		    						else
		    						{
		    							playSound(1);
		    						}
		    							
		    						
		    						// Checked after every uncovering tap; flags play no part in
		    						// winning.
		    						if (checkGameWin())
		    							winGame();
		    					}
		    				}
		    			}
		    	);
		    	
		    	blocks[row][column].setOnLongClickListener
		    	(
		    			new View.OnLongClickListener() 
		    			{
		    				@Override
		    				public boolean onLongClick(View v) 
		    				{
		    					// Longer vibration marks a long press; only covered cells react.
		    					mVibrator.vibrate(30);
		    					
		    					if (blocks[currentRow][currentColumn].isCovered()) 
		    					{
		    						if (!blocks[currentRow][currentColumn].isCovered() 
		    								&& blocks[currentRow][currentColumn].getNumberOfMinesInSorrounding() > 0
		    								&& !isGameOver) 
		    						{
		    							int numberOfFlagsInSurrounding = 0;
		    							// if number of flaged cell in sorrounding are same as number of mines in
		    							// corrent cell
		    							for (int r = -1; r < 2; r++) 
		    							{
		    								for (int c = -1; c < 2; c++) 
		    								{
		    									if (blocks[currentRow + r][currentColumn + c]
		    											.isFlagged()) 
		    									{
		    										numberOfFlagsInSurrounding++;
		    									}
		    								}
		    							}
		    							
		    							if( numberOfFlagsInSurrounding == blocks[currentRow][currentColumn].getNumberOfMinesInSorrounding() )
		    							{
		    								// uncover all remaining sorrounding cell
		    								for( int r = -1; r < 2; r++ )
		    								{
		    									for( int c = -1; c < 2; c++ )
		    									{
		    										if (!blocks[currentRow + r][currentColumn + c].isFlagged()) 
		    										{
		    											rippleUncover(currentRow + r, currentColumn + c);
		    											if (blocks[currentRow + r][currentColumn + c].hasMine())
		    												finishGame(currentRow + r, currentColumn + c);
		    											if (checkGameWin())
		    												winGame();
		    										}
		    									}
		    								}
		    							}
		    						} 
		    						else if (blocks[currentRow][currentColumn].isEnabled() 
		    								|| blocks[currentRow][currentColumn].isFlagged()) 
		    						{
		    							// Cycle for a covered cell goes blank, flag, question
		    							// mark, blank. With 10 mines, flagging one shows 009, and
		    							// turning it into a question mark shows 010 again.
		    							if (!blocks[currentRow][currentColumn].isFlagged()
		    									&& !blocks[currentRow][currentColumn].isQuestionMarked()) 
		    							{
		    								blocks[currentRow][currentColumn].setBlockAsDisabled(false);
		    								blocks[currentRow][currentColumn].setFlagIcon(true);
		    								blocks[currentRow][currentColumn].setFlagged(true);
		    								minesToFind--;
		    								updateMineCountDisplay();
		    							} 
		    							else if (!blocks[currentRow][currentColumn].isQuestionMarked()) 
		    							{		    								
		    								blocks[currentRow][currentColumn].setBlockAsDisabled(true);
		    								blocks[currentRow][currentColumn].setQuestionMarkIcon(true);
		    								blocks[currentRow][currentColumn].setFlagged(false);
		    								blocks[currentRow][currentColumn].setQuestionMarked(true);
		    								minesToFind++;
		    								updateMineCountDisplay();
		    							} 
		    							else 
		    							{
		    								// isFlagged was already cleared when the cell became a
		    								// question mark, so this step does not raise the count
		    								// a second time.
		    								blocks[currentRow][currentColumn].setBlockAsDisabled(true);
		    								blocks[currentRow][currentColumn].clearAllIcons();
		    								blocks[currentRow][currentColumn].setQuestionMarked(false);
		    								if (blocks[currentRow][currentColumn].isFlagged()) 
		    								{
		    									minesToFind++;
		    									updateMineCountDisplay();
		    								}
		    								
		    								blocks[currentRow][currentColumn].setFlagged(false);
		    							}
		    							updateMineCountDisplay();
		    						}
		    					}
		    					// Returning true consumes the long press, so the tap listener does
		    					// not also fire.
		    					return true;
		    				}
		    			}
		    	);
		    }
		}
	}

	/**
	 * The game is won once no mine-free cell in the playable area is still covered. For example,
	 * level 1 has 80 cells and 10 mines, so all 70 mine-free cells must be open.
	 */
	private boolean checkGameWin() 
	{
		for (int currentRow = 1; currentRow < numberOfRowsInMineField + 1; currentRow++) 
		{
		    for (int currentColumn = 1; currentColumn < numberOfColumnsInMineField + 1; currentColumn++)
		    {
		    	if (!blocks[currentRow][currentColumn].hasMine() && blocks[currentRow][currentColumn].isCovered())
		    	{
			    	return false;
		    	}
		    }
		}
		
		return true;
	}
	
	/**
	 * Pads to three digits: 5 shows as 005, 42 as 042 and 150 as 150. Negative values such as -2
	 * are shown unpadded.
	 */
	private void updateMineCountDisplay() 
	{
		if (minesToFind < 0)
		{
			txtMineCount.setText(Integer.toString(minesToFind));
		} 
		else if (minesToFind < 10) 
		{    
			txtMineCount.setText("00" + Integer.toString(minesToFind));
		} 
		else if (minesToFind < 100) 
		{
		    txtMineCount.setText("0" + Integer.toString(minesToFind));
		}
		else 
		{
		    txtMineCount.setText(Integer.toString(minesToFind));
		}
	}

	/**
	 * On a win the clock stops and the counter is zeroed and shown as 000. Every cell is locked
	 * and every mine flagged, then the time is shown in a toast.
	 */
	private void winGame() 
	{	
		playSound( 2 );
		
		stopTimer();
		isTimerStarted = false;
		isGameOver = true;
		minesToFind = 0;
	
		if( m_nLevel == 1 )
    		btnLevel01.setBackgroundResource(R.drawable.cool);
    	else if( m_nLevel == 2 )
    		btnLevel02.setBackgroundResource(R.drawable.cool);
    	else if( m_nLevel == 3 )
    		btnLevel03.setBackgroundResource(R.drawable.cool);
    	else if( m_nLevel == 4 )
    		btnLevel04.setBackgroundResource(R.drawable.cool);
		else if( m_nLevel == 5 )
    		btnLevel05.setBackgroundResource(R.drawable.cool);   
		else if( m_nLevel == 6 )
    		btnLevel06.setBackgroundResource(R.drawable.cool);
		else if( m_nLevel == 7 )
    		btnLevel07.setBackgroundResource(R.drawable.cool);
		else if( m_nLevel == 8 )
    		btnLevel08.setBackgroundResource(R.drawable.cool);
		else
    		btnLevel01.setBackgroundResource(R.drawable.cool);	
		
		updateMineCountDisplay();
		
		for (int currentRow = 1; currentRow < numberOfRowsInMineField + 1; currentRow++) 
		{
		    for (int currentColumn = 1; currentColumn < numberOfColumnsInMineField + 1; currentColumn++) 
		    {
		    	// setClickable(false) stops further taps on the finished board.
		    	blocks[currentRow][currentColumn].setClickable(false);
		    	
		    	if (blocks[currentRow][currentColumn].hasMine()) 
		    	{
		    		blocks[currentRow][currentColumn].setBlockAsDisabled(false);
					blocks[currentRow][currentColumn].setFlagIcon(true);
		    	}
		    }
		}
		
		showDialog("You win : " + Integer.toString(secondsPassed) + " seconds!",
			   1000, false, true);
	}

	/**
	 * On a loss the whole board is revealed: numbers on mine-free cells that touch mines, mine
	 * icons on mines. The clock stops and the loss face is shown.
	 */
	private void finishGame(int currentRow, int currentColumn) 
	{
		playSound( 3 );
		
		isGameOver = true;
		
		stopTimer();
		isTimerStarted = false;
		
		if( m_nLevel == 1 )
    		btnLevel01.setBackgroundResource(R.drawable.sad);
    	else if( m_nLevel == 2 )
    		btnLevel02.setBackgroundResource(R.drawable.sad);
    	else if( m_nLevel == 3 )
    		btnLevel03.setBackgroundResource(R.drawable.sad);
    	else if( m_nLevel == 4 )
    		btnLevel04.setBackgroundResource(R.drawable.sad);
		else if( m_nLevel == 5 )
    		btnLevel05.setBackgroundResource(R.drawable.sad);   
		else if( m_nLevel == 6 )
    		btnLevel06.setBackgroundResource(R.drawable.sad);
		else if( m_nLevel == 7 )
    		btnLevel07.setBackgroundResource(R.drawable.sad);
		else if( m_nLevel == 8 )
    		btnLevel08.setBackgroundResource(R.drawable.sad);
		else
    		btnLevel01.setBackgroundResource(R.drawable.sad);	
		
		for (int r = 1; r < numberOfRowsInMineField + 1; r++) 
		{
		    for (int c = 1; c < numberOfColumnsInMineField + 1; c++) 
		    {
		    	blocks[r][c].setBlockAsDisabled(false);
		    	
		    	if (!blocks[r][c].hasMine() && blocks[r][c].getNumberOfMinesInSorrounding() > 0) 
		    	{
		    		blocks[r][c].setNearMineNumber();
		    	}
		    	
		    	if (blocks[r][c].hasMine()) 
		    	{
		    		blocks[r][c].setMineIcon(false);
		    	}
		    }
		}
		// Runs after the reveal loop, so it is the last change made to the tapped cell.
		blocks[currentRow][currentColumn].triggerMine();
		showDialog("You lose : " + Integer.toString(secondsPassed) + " seconds!",
			   1000, false, false);
	}

	/**
	 * Picks random interior cells until totalNumberOfMines are planted, repeating an attempt (t--)
	 * when it hits the tapped cell or a mined one. This only ends if mines do not exceed playable
	 * cells minus one. Every level meets that; level 4, for example, has 80 x 8 = 640 cells for 90
	 * mines.
	 */
	private void setMines(int row, int column) 
	{	    
	    Random rand = new Random();
	    int cnt = 0;
	    
	    for (int t = 0; t < totalNumberOfMines; t++) 
	    {
	    	// X and Y are 0-based, and adding 1 maps them onto the 1-based playable area. For
	    	// example, X = 0 and Y = 2 plant at blocks[3][1].
	    	int X = rand.nextInt(numberOfColumnsInMineField);
		    int Y = rand.nextInt(numberOfRowsInMineField);
		    
	    	if( ( ( X + 1 == column ) && ( Y + 1 == row ) ) || blocks[Y + 1][X + 1].hasMine() ) 
	    	{
    			t--;
    		} 
    		else 
    		{
    			blocks[Y + 1][X + 1].plantMine();
    			cnt++;
    		}
	    }
	    
	    Log.d("crony", "mineCount:" + cnt);
	    
		// Copies each block's mine state into cronymine for the debug dump below.
		for (int r1 = 0; r1 < numberOfRowsInMineField+2; r1++)
	    {
	    	for(int c1 = 0; c1 < numberOfColumnsInMineField + 2; c1++)
	    	{
	    		if( blocks[r1][c1].isMined == true )
	    			blocks[r1][c1].cronymine = 1;
	    		else 
	    			blocks[r1][c1].cronymine = 0;
	    	}
	    }

	    for (int r1 = 0; r1 < numberOfRowsInMineField+2; r1++) 
	    {
		    for (int c1 = 0; c1 < numberOfColumnsInMineField + 2; c1++) 
		    {
		    	int mineCount = 0;
		    	// Border cells are given 9 and opened; they are never displayed.
		    	if( r1 == 0 || r1 == numberOfRowsInMineField + 1 || c1 == 0 || c1 == numberOfColumnsInMineField + 1 ) 
		    	{
		    		blocks[r1][c1].setNumberOfMinesInSurrounding(9);
				    blocks[r1][c1].OpenBlock();
		    	} 
		    	else
		    	{
			    	// Counts mines in the 3x3 square around the cell, the cell itself included, so
			    	// only a mined cell's own count is raised by one. Mine-free cells get the true
			    	// neighbour count, and reads at r1 and c1 plus or minus 1 land in the border
			    	// at worst.
			    	for (int r = -1; r < 2; r++) 
			    	{
					    for (int c = -1; c < 2; c++) 
					    {
							    if (blocks[r1 + r][c1 + c].hasMine()) 
							    {
							    	mineCount++;
							    }
						    }
					}
			    	blocks[r1][c1].setNumberOfMinesInSurrounding(mineCount);
		    	}
			}
		}  
	    
	    // Debug dumps: indices 0 to 9 span the full padded width, 8 columns plus 2 border cells.
	    for (int r1 = 0; r1 < numberOfRowsInMineField+2; r1++)
	    {
			Log.d("crony", "Mines count:"
					+ blocks[r1][0].cronymine
					+ " " +blocks[r1][1].cronymine
					+ " " +blocks[r1][2].cronymine
					+ " " +blocks[r1][3].cronymine
					+ " " +blocks[r1][4].cronymine
					+ " " +blocks[r1][5].cronymine
					+ " " +blocks[r1][6].cronymine
					+ " " +blocks[r1][7].cronymine
					+ " " +blocks[r1][8].cronymine 
					+ " " +blocks[r1][9].cronymine);
		}

	    for (int r1 = 0; r1 < numberOfRowsInMineField+2; r1++)
	    {
	    	Log.d("crony", "numberOfMinesInSurrounding:"
					+ blocks[r1][0].numberOfMinesInSurrounding
					+ " " +blocks[r1][1].numberOfMinesInSurrounding
					+ " " +blocks[r1][2].numberOfMinesInSurrounding
					+ " " +blocks[r1][3].numberOfMinesInSurrounding
					+ " " +blocks[r1][4].numberOfMinesInSurrounding
					+ " " +blocks[r1][5].numberOfMinesInSurrounding
					+ " " +blocks[r1][6].numberOfMinesInSurrounding
					+ " " +blocks[r1][7].numberOfMinesInSurrounding
					+ " " +blocks[r1][8].numberOfMinesInSurrounding 
					+ " " +blocks[r1][9].numberOfMinesInSurrounding);
		}

	}

	/**
	 * Recursive flood fill. It stops at mines and flags and opens the cell. Only when the cell has
	 * no neighbouring mines does it visit each covered neighbour inside the playable area.
	 */
	private void rippleUncover(int rowClicked, int columnClicked) 
	{
	    if (blocks[rowClicked][columnClicked].hasMine() || blocks[rowClicked][columnClicked].isFlagged()) 
	    	return;
	    
	    blocks[rowClicked][columnClicked].OpenBlock();
	    
		if (blocks[rowClicked][columnClicked].getNumberOfMinesInSorrounding() == 0) 
		{
			for (int r = 0; r < 3; r++) 
			{
				for (int c = 0; c < 3; c++) 
				{
					// The covered check can read a border cell before the bounds checks run, which
					// stays inside the array because it is padded by one on every side.
					if ( blocks[rowClicked + r - 1][columnClicked + c - 1].isCovered() 
							&& (rowClicked + r - 1) > 0 && (columnClicked + c - 1) > 0
							&& (rowClicked + r - 1) < (numberOfRowsInMineField + 1) 
							&& ((columnClicked + c - 1) < (numberOfColumnsInMineField + 1)) ) 
					{
						rippleUncover(rowClicked + r - 1, columnClicked + c - 1);
					}
				}
		    }
		}
	}

	/**
	 * Only starts a fresh clock; secondsPassed is 0 after startNewGame. Any queued tick is removed
	 * first, and the first tick comes one second after the first tap.
	 */
	public void startTimer() 
	{
		if (secondsPassed == 0) 
		{
		    timer.removeCallbacks(updateTimeElasped);
		    timer.postDelayed(updateTimeElasped, 1000);
		}
	}
	
	/**
	 * removeCallbacks drops every pending post of the runnable, so a single call halts the
	 * ticking.
	 */
	public void stopTimer() 
	{
		timer.removeCallbacks(updateTimeElasped);
	}
	
	/**
	 * Each run adds one second and shows it padded to three digits (7 shows as 007, 45 as 045),
	 * then schedules the next run one second later.
	 */
	private Runnable updateTimeElasped = new Runnable() 
	{
		public void run() 
		{
		    long currentMilliseconds = System.currentTimeMillis();
		    ++secondsPassed;
		    if (secondsPassed < 10) 
		    {
		    	txtTimer.setText("00" + Integer.toString(secondsPassed));
		    } 
		    else if (secondsPassed < 100) 
		    {
		    	txtTimer.setText("0" + Integer.toString(secondsPassed));
		    } 
		    else 
		    {
		    	txtTimer.setText(Integer.toString(secondsPassed));
		    }
		    timer.postAtTime(this, currentMilliseconds);
		    //run again after 1 second
		    timer.postDelayed(updateTimeElasped, 1000);
		}
	};
    
    
    /**
     * Shows the message as a centred toast with a face image inserted before the text. The face is
     * a smile if smiled is set, otherwise cool if coolFaced is set, otherwise sad; winGame asks
     * for cool and finishGame for sad.
     */
    private void showDialog(String message, int duration, boolean smiled, boolean coolFaced) 
    {
    	Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
    	
    	toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    	
    	LinearLayout toastView = (LinearLayout) toast.getView();
    	ImageView imageFace = new ImageView(getApplicationContext());
    	if (smiled) 
    	{
    	    imageFace.setImageResource(R.drawable.smile);
    	} 
    	else if(coolFaced) 
    	{
    	    imageFace.setImageResource(R.drawable.cool);
    	}
    	else
    	{
    		imageFace.setImageResource(R.drawable.sad);
    	}
    	toastView.addView(imageFace, 0);
    	toast.setDuration(duration);
    	toast.show();
    }

    
    /**
     * Opens the MyDialog overlay, with the Transparent style, once from onCreate.
     */
    void ShowMyDialog()
    {
   	 MyDialog dlg = new MyDialog( MineFinder.this, R.style.Transparent );
   	dlg.show();
    }
    
  

	
	/**
	 * Music is fully released, not paused, and the screen lock is let go while the activity is not
	 * in front.
	 */
	@Override
	protected void onPause() 
	{
		stopMediaPlayer();
		wl.release();
		super.onPause();
		Log.i(TAG, "mainscreen-onPause");
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		Log.i(TAG, "mainscreen-onResume");
		
		playMedia();
		// Right after onCreate this acquires a lock that is already held, which has no extra
		// effect because the lock is not reference counted.
		wl.acquire();
	}
	 
	@Override
	public void onStop()
	{
		Log.d(TAG, "onStop()");
		super.onStop();
	}
    
    /**
     * Starts or stops the music to match m_bSoundOnOff, which the only caller has already set
     * equal to bSound. It then saves bSound as one character in a private file, and write errors
     * are only printed.
     */
    public void WriteSoundInfo( boolean bSound ) 
        {
    		String fileName = "gemgame.txt";
    		
    		Context context = getApplicationContext();
    		
    		if( m_bSoundOnOff == false )
    		{
    			stopMediaPlayer();
    		}
    		else 
    		{
    			playMedia();
    		}
    	
    		try 
    		{
    			// MODE_PRIVATE replaces the file, so it always holds a single "1" or "0".
    			OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
    			
    			if( bSound == true ) 	out.write( "1" );
    			else 					out.write( "0" );
    			
    			out.close();
    		} 
    		catch (FileNotFoundException e) 
    		{
    			e.printStackTrace();
    		} 
    		catch (IOException e) 
    		{
    			e.printStackTrace();
    		}
    
        }

     /**
      * Loads the saved setting: a first line of exactly 1 turns sound on and any other content
      * turns it off. A missing file keeps the default of on.
      */
     public void ReadSoundInfo() 
         {
    	 String value = "";
    	 
    	 String fileName = "gemgame.txt";
    		
         Context context = getApplicationContext();
             
         try 
         {
             InputStream in = context.openFileInput(fileName);
     
             if ( in != null) 
             {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
     
                try 
                {
                    value = reader.readLine();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
     
                try 
                {
                    in.close();
                    
                    // readLine() gives null for an empty file
                    if( "1".equals( value ) )		m_bSoundOnOff = true;
                    else 							m_bSoundOnOff = false;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
             }
         }
         catch (FileNotFoundException e) 
         {
        	 e.printStackTrace();
         }
     }
     
     
     @Override
     protected void onDestroy() 
     {
     	wl.release();
     	// Stops the clock so no tick runs after the activity is gone, then frees the loaded sound
     	// effects.
     	stopTimer();
     	sound_pool.release();
 
        super.onDestroy();
     	
     }


}
