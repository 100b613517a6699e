/*
 * Plays one sound through a MediaPlayer fed from a private app file named after the sound. When
 * that file cannot be opened, the given stream is first copied into it. state tracks the player: 0
 * means released or not yet prepared, 300 prepared or stopped, and 400 started. start() rebuilds,
 * prepares or resets the player according to state and reuseSource, then starts it, swallowing any
 * failure.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundPlayer
  implements Playable
{
  private String fileName;
  public MediaPlayer player = null;
  public static boolean reuseSource = false;
  
  /**
   * One static 4096-byte copy buffer is shared by every instance.
   */
  private static final byte[] buffer = new byte[4096];
  public int state = 0;
  protected boolean looping = false;

  /**
   * Failures are thrown, so the caller does not take the player as prepared.
   */
  private void recreatePlayer() throws SoundException {
	  try {
		  // The old player is released before a fresh one gets a new completion listener, the
		  // saved file and prepare().
		  player.release();
		  player = null;
		  player = new MediaPlayer();
	      player.setOnCompletionListener(new RestartOnCompletion(this));
		  setDataSourceFromFile(fileName);
	      player.prepare();
	  } catch(Exception e) {
		  throw new SoundException("recreate FAILED");
	  }
  }

  protected SoundPlayer(String name, InputStream input)
    throws SoundException
  {
	  FileOutputStream output = null;
	  fileName = name;
	  player = new MediaPlayer();
	  player.setOnCompletionListener(new RestartOnCompletion(this));	  
	  try
	  {
		  // When the file already opens, prepare is not called and state stays 0, so the first
		  // start() rebuilds the player.
		  FileInputStream ins = GameContext.getContext().openFileInput(name);
		  player.setDataSource(ins.getFD());
		  ins.close();
	  }
	  catch (Exception e)
	  {
		  //create file
		  try
		  {
		  	output = GameContext.getContext().openFileOutput(name, Context.MODE_PRIVATE);
		  }
		  catch (Exception e1)
		  {
		  	throw new SoundException("openFileOutput FAILED");
		  }
		  //write stream to file
		  try
		  {
		  	int i;
		  	// read returns -1 at the end of the stream; each chunk is up to 4096 bytes.
		  	while ((i = input.read(buffer)) >= 0)
		  		output.write(buffer, 0, i);
		  	output.close();
		  }
		  catch (IOException e2)
		  {
		  	// A partly written file is not kept, so setting the data source below fails.
		  	try { output.close(); } catch (IOException e4) {}
		  	GameContext.getContext().deleteFile(name);
		  }
		  
		  // set DataSource
		  setDataSourceFromFile(fileName);
		  
		  try
		  {
		  	player.prepare();
		  	state = 300;
		  }
		  catch (Exception e3)
		  {
		  	player = null;
		  	throw new SoundException("Unsupport this format!");
		  }
		  
	  }
  }

  private void setDataSourceFromFile(String fileName) throws SoundException {
	  FileInputStream ins;
	  try {
		  ins = GameContext.getContext().openFileInput(fileName);
		  player.setDataSource(ins.getFD());
		  ins.close();
	  } catch(Exception e) {
		  throw new SoundException("setDataSource FAILED");
	  }
  }
  
  public void addCallback(SoundCallback c) {}

  public long seek(long time)
  {
    long l;
    if (state < 300) l = -1L; else
    {
    	// Returns -1 below state 300, else 0 even if seekTo failed.
    	try {
    		player.seekTo((int) time);
    	} catch(Exception e) {
    	}
      l = 0L;
    };    
    return l;
    
  }

  public void removeCallback(SoundCallback c)
  {
  }

  public void release() {
	  try {
		  if (player != null) {
			  player.release();			  
		  }
		  looping = false;
		  // player stays non-null, so a later start() with state 0 rebuilds it through
		  // recreatePlayer.
		  state = 0;
	  } catch(Exception e) {
	  }
  }

  public void prepare()
  {
	  try {
		  // A failed prepare is swallowed and leaves state unchanged.
		  if(state < 300) {
			  player.prepare();
		  }
		  state = 300;
	  }
	  catch (Exception e)
    {
    }
  }

  public void close()
  {
  }

  public int getState()
  {
    return (player != null) ? state : 0;
  }

  public void start()
  {
	  if( player != null) {
		  try {
			// Without reuseSource, state 300 or 400 goes straight to player.start(); with
			// reuseSource, the player is always reset, reloaded and prepared first.
			if(!reuseSource) {
				if(state == 0) {
					recreatePlayer();
					state = 300;
				}
				else if(state < 300) {
					prepare();
				}
			}
			else {
				player.reset();
				setDataSourceFromFile(fileName);
				player.prepare();
			}						
			  player.start();
			  state = 400;
		  } catch(Exception e) {
		  }
	  }
  }

  public void stop() {
	  looping = false;
	  // player must be non-null here. Pausing keeps the position; otherwise seek rewinds to 0,
	  // which does nothing below state 300.
	  if(player.isPlaying()) {
		  player.pause();
	  } else {
		  seek(0L);
	  }
	  state = 300;
  }

  public static void cleanTempFiles(Context ctx) {
	  // Deletes every app-private file whose name ends in .tmp; any failure only prints a stack
	  // trace.
	  try {
		  String[] files = ctx.fileList();
		  if(files != null) {
			  for(int i=0; i<files.length; i++) {
				  String f = files[i];
				  if(f != null && f.endsWith(".tmp")) {
					  ctx.deleteFile(f);
				  }			  						
			  }
		  }
	  } catch(Exception e) {
		  e.printStackTrace();
	  }
	  
  }
}
