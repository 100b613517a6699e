package com.solsatra.android.GAND.GloftPOPZ_ML;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

class GameEngine extends GameBase
	implements Updatable, Drawable2, Drawable, Runnable
{
    static Sprite textFont;                                // System font
    private static GameImage backgroundImage;
    private static Command graphics;
    public static int gameState;
    public static boolean musicPaused;
    public static int cameraX;
    public static int cameraY;
    public static int cameraVelX;
    public static int cameraVelY;
    public static boolean stateFlag;
    public static int canvasWidth;
    private static int levelHeight;
    public static Creature player;
    public static Creature cursorActor;
    public static byte[][][] scriptData;
    public static short[] keyTable;
    public static short[] buttonStates;                   // Frame counter of every script layer, negative - not running
    public static int[][] layerIndices;                   // Current offset of every script
    public static boolean layerReady;
    public static boolean cameraFollowOff;
    public static int activeLayer;
    static int enabledFlags;
    static int keyPressedMask;
    static int lockedFlags;
    static int heldFlags;
    static int activeFlags;
    static int holdFrames;
    static int liveFlags;
    static int blockedFlags;
    private static String currentResource;
    private static InputStream inStream;                  // Stream for resource data
    private static short lastOffset;
    private static short entryCount;
    private static short[] blockStarts;                   // Offset table
    private static int currentBlock;
    private static Creature menuPanel;
    static int lastHeldKeys;
    static int heldFrameCount;
    private static int scrollLimit;
    public static int accountState;
    static Sprite panelSprite = null;
    private static int[] chapterStack = new int[8];
    private static int[] pathYs = new int[8];
    static boolean dirtyFlag = true;
    public static byte[] entityData = new byte[maxItems * 14];
    static int keyBase2 = 0;
    static int keyBase12 = 1;
    static byte[] saveData = new byte[512];
    public static byte[][] soundData = new byte[37][];
    public static GameAudioPlayer[] levelSprites = new GameAudioPlayer[37];
    public static boolean menuReady = true;
    public static GameAudioPlayer currentPlayer = null;
    public static int lastWarpTarget = -1;
    public static int pendingMenuId = -1;
    public static int pendingSubId = -1;
    public static boolean stopRequested = false;
    public static boolean pendingStart = false;
    public static int lastSlot = -1;
    static int[] slotDelays = new int[37];
    static boolean slotDelaysSet = false;
    static long lastPlayTime = -1L;
    public static boolean ambientActive = false;
    public static int ambientTrack = -2;
    public static long ambientTime = -1L;
    public static int ambientIndex = 0;
    // Pairs of (sound index, length in seconds) for the two ambient tracks
    public static final byte[][] ambientSchedule = {
    	{8,14, 8,14, 10,18, 11,28, 11,28},
    	{8,14, 10,18, 10,18, 11,28, 11,28}
    };
    private static int[] actorPool = new int[screenWidth * 10];
    static int lineHeight = 18;
    public static int lastState = -1;
    public static boolean introShown = false;

    static void drawGradientBar(Command g, int x, int y, int w, int h)
	{
		g.setColor(0x550A0A);
		// The background spans 2w+2 pixels centred on x. If w is 0 the loop is skipped, so there
		// is no division by zero.
		g.fillRect(x - w - 1, y - 1, w * 2 + 2, 9);
		for(int i = 0; i < w; i++)
		{
			// Colour runs from (236,21,0) at i = 0 toward white. For example, i = w/2 gives about
			// (245,133,121), with each strip 2 pixels narrower and centred.
			g.setColor(((236 + i * 19 / w) << 16) + ((21 + i * 225 / w) << 8) + (0 + i * 243 / w));
			g.fillRect(x - w + i, y, w * 2 - i * 2, 7);
		}
        
		g.setColor(0x552E00);
		// The marker sits h/10 pixels from the centre, e.g. h = 50 puts it 5 pixels right.
		g.fillRect(h / 10 + x - 2, y - 3, 5, 13);
		g.setColor(0xFFFF8A);
		g.fillRect(h / 10 + x - 1, y - 2, 3, 11);
		g.setColor(0xFFFFFF);
		g.fillRect(h / 10 + x - 0, y - 1, 1, 9);
	}

	static void drawProgressBar(Command g, int x, int y, int w, int h, int orientation)
	{
		// Reset clip to the full screen
		g.setClip(0, 0, screenWidth, screenHeight);

		// Draw the percent bar
		if(h > w - 1)
			h = w - 1;
		// Orientation 1 is vertical and fills upward from the bottom edge. Otherwise the bar is
		// horizontal and fills from the left.
		if(orientation == 1)
		{
			// white around with red progress
			g.setColor(0xFFFFFF);
			g.drawRect(x, y - w / 2, 5, w);
			g.setColor(0xFF0000);
			g.fillRect(x + 1, w / 2 + y - h, 4, h);
		}
		else
		{
			// white around with red progress
			g.setColor(0xFFFFFF);
			g.drawRect(x - w / 2, y, w, 5);
			g.setColor(0xFF0000);
			g.fillRect(x - w / 2 + 1, y + 1, h, 4);
		}
	}

    
    public static void initActor(Creature creature, int typeIndex)
    {
        // Records are 14 bytes: kind, variant, 16-bit X at +2, 16-bit Y at +4, 32-bit state at +6,
        // 32-bit flags at +10.
        creature.posX = readShort(entityData, typeIndex * 14 + 2);
        creature.posY = readShort(entityData, typeIndex * 14 + 4);
        creature.state = readInt(entityData, typeIndex * 14 + 6);
        creature.flags = readInt(entityData, typeIndex * 14 + 10);
        // Type 56 in state 4 is rewritten to state 1 with flag 0x10. In that case kind and variant
        // are not copied.
        if(creature.typeId == 56 && creature.state == 4)
        {
            creature.state = 1;
            creature.baseState = 1;
            creature.flags |= 0x10;
            creature.applyState();
        }
        else
        {
            creature.kind = entityData[typeIndex * 14];
            creature.variant = entityData[typeIndex * 14 + 1];
        }
    }
    
    // Opens a packed resource and reads its offset table
    static void openScript(String resourceName) throws IOException
    {
        // Check if right resource loaded
        if(currentResource == null || resourceName.compareTo(currentResource) != 0)
        {
            // Close previous resource
            if(inStream != null)
                closeStream();
            // Load new resource
            currentResource = resourceName;
            inStream = openResource(currentResource.getClass(), currentResource);
            // Header: a last offset, an entry count, then one block start per entry, each read
            // with readUnsigned.
            lastOffset = (short)readUnsigned();
            entryCount = (short)readUnsigned();     
            blockStarts = new short[entryCount];
            for(int i = 0; i < entryCount; i++)
                blockStarts[i] = (short)readUnsigned();
            currentBlock = 0;
            readHeader();
        }
    }
    
    // Advances every running script by one frame
    public static void updateScripts()
    {
        if(!layerReady)
        {
            cameraVelX = 0;
            cameraVelY = 0;
            // This is checked before the layers run, so the restart decision at the end of this
            // frame already sees it.
            if(hasEnabledFlag(0x20000))
                cameraFollowOff = true;
            Creature optionTarget = null;

            // Process scripts execution
            for(int layerIndex = 0; layerIndex < keyTable.length; layerIndex++)
            {
                // Layers with a negative counter are skipped entirely.
                if(buttonStates[layerIndex] < 0)
                    continue;

                int fDone = 1; // 1 - every script of the layer finished, 0 - not
                byte[][] layerScripts = scriptData[layerIndex];
                short bc = buttonStates[layerIndex];
                // The counter is bumped first, but bc keeps the value for this pass, so every
                // comparison below uses the frame being executed.
                buttonStates[layerIndex] = (short)(bc + 1);
                for(int objectIndex = 0; objectIndex < layerScripts.length; objectIndex++)
                {
                    Creature context = null;
                    byte[] command = layerScripts[objectIndex];
                    // The last two bytes of a script are its restart offset and are never executed
                    // as commands.
                    if(layerIndices[layerIndex][objectIndex] < command.length - 2)
                    {
                        int p = 0;
                        byte op = command[p++];
                        p++; // second header byte is not used here
                        switch(op)
                        {
                            case 2:
                            {
                                int objectId = (command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8);
                                context = getActor(objectId);
                                break;
                            }
                            case 3:
                            {
                                // The cast makes an alias above 0x7FFF negative, and this also
                                // affects the packed key.
                                short objectAlias = (short)((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8));
                                // The key packs alias << 16, layer << 8 and object index, e.g.
                                // alias 5, layer 2, object 3 gives 0x50203. Keys stay distinct
                                // only while layer and object index are below 256.
                                int key = (objectAlias << 16) + (layerIndex << 8) + objectIndex;
                                context = getActorByKey(key);
                                // No actor owns this key yet, so spawn one. It stays disabled
                                // until a flag command sets bit 0, and lastActor is cleared so the
                                // actor is not picked up twice.
                                if(context == null)
                                {
                                    player.spawn(0, objectAlias, 0, 200);
                                    context = Actor.lastActor;
                                    Actor.lastActor = null;
                                    context.scriptId = key;
                                    context.enabled = false;

                                    addPending(context);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        if(context != null)
                            context.scripted = true;
                        p = layerIndices[layerIndex][objectIndex];

                        short alphaTarget = 0;
                        // Block layout: 16-bit little-endian frame number, one count byte, then
                        // that many commands.
                        short moveTimer = (short)((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8));
                        p += 2;
                        byte bLim = command[p++];
                        int newY = 0;
                        short moveEnd = -1;
                        short alphaEnd = -1;
                        int newX = 0;
                        for(int i = 0; i < bLim; i++)
                        {
                            byte bOp = command[p++];
                            // Opcodes from 100 up are handled elsewhere, and the return value is
                            // the number of operand bytes consumed.
                            if(bOp >= 100)
                            {
                                p += handleMessage(bOp, command, p, bc, moveTimer);
                                continue;
                            }
                            switch(bOp)
                            {
                                // positions
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                {
                                    short argX = (short)((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8));
                                    p += 2;
                                    short argY = (short)((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8));
                                    p += 2;
                                    // The target is captured on every frame up to moveTimer, so
                                    // the interpolation below keeps aiming at it.
                                    if(bc <= moveTimer)
                                    {
                                        if(bOp == 21)
                                        {
                                            // For op 21 a negative coordinate keeps the actor's
                                            // current value on that axis.
                                            if(argX < 0)
                                                newX = context.posX;
                                            else
                                                newX = argX;
                                            if(argY < 0)
                                                newY = context.posY;
                                            else
                                                newY = argY;
                                        }
                                        else
                                        {
                                            newY = argY;
                                            newX = argX;
                                        }
                                        if(bOp == 12)
                                        {
                                            // Op 12 coordinates are shifted by the view offset
                                            // before use.
                                            newX -= Drawable.viewOffsetX;
                                            newY -= Drawable.viewOffsetY;
                                        }
                                        if(bOp == 11 || bOp == 12)
                                        {
                                            // Ops 11 and 12 are clamped so a whole tile stays
                                            // inside the canvas and level.
                                            if(newX < 0)
                                                newX = 0;
                                            else if(newX > canvasWidth - Drawable.tileWidth)
                                                newX = canvasWidth - Drawable.tileWidth;
                                            if(newY < 0)
                                                newY = 0;
                                            else if(newY > levelHeight - Drawable.tileHeight)
                                                newY = levelHeight - Drawable.tileHeight;
                                        }
                                        moveEnd = moveTimer;
                                    }
                                    // An op-3 actor with a frame-0 block is placed directly
                                    // instead of moving there.
                                    if(op == 3 && bc == 0 && moveTimer == 0)
                                    {
                                        context.posX = argX;
                                        context.posY = argY;
                                        continue;
                                    }
                                    break;
                                }

                                // animation
                                case 22:
                                case 32:
                                case 42:
                                    if(moveTimer <= bc)
                                    {
                                        int anim = command[p];
                                        if(bOp == 22)
                                            anim = (short)((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8));
                                        // A single signed byte is mapped back to 0-255, e.g. -56
                                        // becomes 200.
                                        if(anim < 0)
                                            anim += 256;
                                        if(context == cursorActor) {}
                                        context.setAnimation(anim);
                                    }
                                    if(bOp == 22)
                                    {
                                        p += 2;
                                        continue;
                                    }
                                    p += 1;
                                    continue;

                                // Set some bits
                                case 23:
                                case 43:
                                    if(moveTimer <= bc)
                                    {
                                        // Four operand bytes are always consumed. The flags change
                                        // only once the block's frame has been reached, and
                                        // enabled then mirrors bit 0 of the result.
                                        context.flags = (command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8)
                                                + (command[p + 2] & 0xFF) << ((command[p + 3] & 0xFF) << 24) + 16
                                                >> 16 | context.flags;
                                        context.enabled = (context.flags & 1) != 0;
                                    }
                                    p += 4;
                                    continue;

                                // Clear some bits
                                case 24:
                                case 44:
                                    if(moveTimer <= bc)
                                    {
                                        // Same layout as the set case, but the bits are cleared.
                                        // Enabled again follows bit 0.
                                        context.flags = ~((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8)
                                                + (command[p + 2] & 0xFF) << ((command[p + 3] & 0xFF) << 24) + 16
                                                >> 16) & context.flags;
                                        context.enabled = (context.flags & 1) != 0;
                                    }
                                    p += 4;
                                    continue;

                                // alpha
                                case 25:
                                {
                                    short target = (short)((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8));
                                    p += 2;
                                    // The alpha target is captured only up to the block's frame,
                                    // the same as a position target.
                                    if(bc <= moveTimer)
                                    {
                                        alphaEnd = moveTimer;
                                        alphaTarget = target;
                                        continue;
                                    }
                                    break;
                                }

                                case 34:
                                case 35:
                                case 36:
                                {
                                    int targetId = (command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8);
                                    p += 2;
                                    optionTarget = getActor(targetId);
                                }
                                // falls through
                                case 37:
                                case 38:
                                case 39:
                                {
                                    // 34 and 37 read one argument, 35 and 38 read two, 36 and 39
                                    // read three.
                                    int argCount = (bOp - 34) % 3 + 1;
                                    int arg3 = -1;
                                    int arg1;
                                    if(argCount >= 1)
                                    {
                                        arg1 = (command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8);
                                        p += 2;
                                    }
                                    else
                                        arg1 = -1;
                                    int arg2;
                                    if(argCount >= 2)
                                    {
                                        arg2 = (command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8);
                                        p += 2;
                                    }
                                    else
                                        arg2 = -1;
                                    if(argCount >= 3)
                                    {
                                        arg3 = (command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8);
                                        p += 2;
                                    }
                                    if(optionTarget != null)
                                    {
                                        optionTarget = null;
                                        continue;
                                    }
                                    // Equality makes the option run exactly once, on the frame the
                                    // block fires.
                                    if(moveTimer == bc)
                                        applyOption(arg1, arg2, arg3, argCount);
                                    continue;
                                }
                                default:
                                    break;
                            }
                        }

                        // Mark current offset for the next frame
                        if(moveTimer == bc)
                            layerIndices[layerIndex][objectIndex] = p;
                        else if(moveTimer < bc)
                            layerIndices[layerIndex][objectIndex] = p;
                        // A script counts as finished when only its two trailing restart bytes are
                        // left. A finished op-3 script removes the actor it spawned.
                        if(layerIndices[layerIndex][objectIndex] < command.length - 2)
                            fDone = 0;
                        else if(op == 3)
                            removeObject(context);
                        // Adjust given position
                        if(moveEnd >= 0)
                        {
                            if(op == 1)
                            {
                                // Each frame covers the remaining distance divided by the
                                // remaining frames, e.g. target 100, camera 40, moveEnd 10, frame
                                // 7 gives 60 / 4 = 15. On the last frame the divisor is 1, so the
                                // camera lands exactly on the target.
                                cameraVelX = (newX - cameraX) / (moveEnd - bc + 1);
                                cameraX += cameraVelX;
                                cameraVelY = (newY - cameraY) / (moveEnd - bc + 1);
                                cameraY += cameraVelY;
                            }
                            else if(context != null)
                            {
                                // Same stepping as the camera. moveEnd is only set while bc <=
                                // moveTimer, so the divisor is at least 1.
                                context.posX += (newX - context.posX) / (moveEnd - bc + 1);
                                context.posY += (newY - context.posY) / (moveEnd - bc + 1);
                                if(context.scriptId == 101) {}
                                context.updateBounds();
                            }
                        }
                        // Adjust given alpha
                        if(alphaEnd >= 0 && context != null)
                        {
                            // Alpha eases toward its target the same way. Sprite, front and back
                            // alphas all get the same value so they stay in step.
                            context.alpha += (alphaTarget - context.alpha) / (alphaEnd - bc + 1);
                            Sprite anim = context.sprite;
                            int alpha = context.alpha;
                            context.drawAlpha = alpha;
                            anim.backAlpha = alpha;
                            anim.frontAlpha = alpha;
                            context.backAlpha = alpha;
                            context.frontAlpha = alpha;
                            context.updateBounds();
                        }
                    }
                }

                if(fDone != 0)
                {
                    // Rewinding happens only when a layer is active and camera follow is off.
                    // Otherwise the layer stays stopped.
                    resetButton(layerIndex);
                    if(activeLayer >= 0 && !cameraFollowOff)
                    {
                        releaseButton(activeLayer);
                        byte[][] scripts = scriptData[layerIndex];
                        // The restart offset is stored in the last two bytes of every script
                        for(int i = 0; i < scripts.length; i++)
                        {
                            byte[] script = scripts[i];
                            int[] pArray = layerIndices[layerIndex];
                            // The restart offset is little-endian, e.g. trailing bytes 0x34, 0x12
                            // give offset 0x1234.
                            int scriptLow = script[script.length - 2] & 0xFF;
                            pArray[i] = ((script[script.length - 1] & 0xFF) << 8) + scriptLow;
                        }
                    }
                }
            }
        }
    }
    
	
    public static void resetSeed()
	{
		// Only the first two save bytes survive. All 512 bytes are cleared before they are written
		// back and saved.
		byte seed1 = readByte(saveData, 0);
		byte seed2 = readByte(saveData, 1);
		saveData = new byte[512];
		writeByte(saveData, 0, seed1);
		writeByte(saveData, 1, seed2);
		handleSave(true);
		dirtyFlag = true;
	}
    
    // Buttons stuff
    public static void advanceInputFrame()
    {
        // The old pressed set is recorded before being replaced, and heldFrameCount restarts at 0
        // then becomes 1 below.
        if(enabledFlags != 0)
        {
            lastHeldKeys = enabledFlags;
            heldFrameCount = 0;
        }
        heldFrameCount++;
        // A change in the held set resets the count to -1. If keys are still held it becomes 0 on
        // this frame, so holdFrames counts frames with an unchanged set.
        if(activeFlags != heldFlags)
            holdFrames = -1;
        if(activeFlags != 0)
            holdFrames++;
        // Pending masks are promoted to the current frame. Pressed and blocked are one-frame, but
        // heldFlags is kept.
        activeFlags = heldFlags;
        enabledFlags = keyPressedMask;
        liveFlags = blockedFlags;
        keyPressedMask = 0;
        blockedFlags = 0;
    }

    public static boolean hasHeldKeys()
    {
        // True when any key was pressed in the frame that was just promoted.
        return(enabledFlags != 0 ? true : false);
    }
    
    public static void resetInput()
    {
        heldFlags = 0;
        activeFlags = 0;
        enabledFlags = 0;
        liveFlags = 0;
        keyPressedMask = 0;
        blockedFlags = 0;
        lockedFlags = 0;
        Actor.clearInputFlags();
    }
    
    private static void renderScreen()
    {
    	graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if(gameState == 6 && backgroundImage != null)
        {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            fillTranslucentRect(graphics, 0, 0, screenWidth, screenHeight, 0xB0000000);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight - 40);
        
       	String introString;
       	if(gameState == 6) 
       	{
       		// queueDraw runs only on the first entry into state 6.
       		if(!introShown)
       		{
       			queueDraw(0, 0, screenWidth, screenHeight - 40, 5);
		        lastState = gameState;
		        introShown = true;
       		}
       		introString = lookupString(keyBase12, 0);
       	}
       	else
       		introString = "222";
        if(gameState == 24)
        	textFont.drawText(graphics, introString, screenWidth >> 1, (screenHeight) >> 1, 3); 
        else
        {
            graphics.setClip(0, 60, screenWidth, screenHeight - 80 - 30);
            //Scroll the text
            textFont.drawText(graphics, introString, screenWidth >> 1, scrollLimit, 17); 
            // The text rises 3 pixels per frame and restarts at the bottom once its last line is
            // more than 6 pixels above the top.
            scrollLimit -= 3;
            if(textFont.getTextHeight(introString, screenWidth) + scrollLimit < -6)
            	scrollLimit = (screenHeight - 40);
        }
        
        graphics.setClip(0, 0, screenWidth, screenHeight);  
        //Draw the dialog box and buttons
        showDialog(gameState == 24 ? "" : lookupString(keyBase2, 18), gameState == 6 ? "" : lookupString(keyBase2, 17));
        if(hasEnabledFlag(0x40000) && gameState == 20)
        {
        	setScreen(9);
		}
        else if(hasEnabledFlag(0x50020) && gameState == 24)
		{
			setScreen(27);
		}
        else if(!hasActiveFlag(0x10020) && accountState != 5 && !hasActiveFlag(0x4004))
        {
            if(hasActiveFlag(0x8100))
            {
            	// Holding these keys scrolls 5 extra pixels per frame.
            	scrollLimit -= 5;
            }
            else if(hasEnabledFlag(0x20000) && gameState != 24)
            {
                popScreen();   
            }
        }
    }
    
    public static void loadSounds()
    {
        try
        {
            // All 37 entries come from one packed resource. On an exception the remaining entries
            // stay null, and decoding still runs.
            openScript("/17");

            for(int i = 0; i < 37; i++)
            {
                soundData[i] = readFrameData(i);
            }

            closeStream();
        }
        catch(Exception e)
        {

        }
        decodeSounds();
    }
    public static void decodeSounds()
    {
        for(int i = 0; i < soundData.length; i ++ )
        {
            try
            {
                // The format is chosen from the header: "RIFF" is WAV, "MThd" is MIDI, and
                // anything else is treated as AMR.
                if(soundData[i] != null && soundData[i].length > 0)
                {
                	if(soundData[i][0]=='R'&&soundData[i][1]=='I'&&soundData[i][2]=='F'&&soundData[i][3]=='F'){
                		levelSprites[i] = GameAudioFactory.createPlayer(new ByteArrayInputStream(soundData[i]),"audio/x-wav");
                	}else{
                		if(soundData[i][0]=='M'&&soundData[i][1]=='T'&&soundData[i][2]=='h'&&soundData[i][3]=='d'){
                			levelSprites[i] = GameAudioFactory.createPlayer(new ByteArrayInputStream(soundData[i]),"audio/midi");
                		}else{
                			levelSprites[i] = GameAudioFactory.createPlayer(new ByteArrayInputStream(soundData[i]),"audio/amr");
                		}
                	}
                    levelSprites[i].realize();
                    levelSprites[i].addPlayerListener(GameActivity.gameLoop);
                    // Raw bytes are dropped only after the player is set up. A failed entry keeps
                    // its bytes and the loop goes on.
                    soundData[i] = null;
                }
            }
            catch(Exception e)
            {
            }
        }
    }
    public static void stopSound()
    {
        if(lastWarpTarget >= 0)
        {
            try
            {

                // The listener is removed first. The slot is cleared even when stopping throws, so
                // the next call does not retry it.
                levelSprites[lastWarpTarget].removePlayerListener(GameActivity.gameLoop);
                if(levelSprites[lastWarpTarget].getState() == 400)
                {
                    levelSprites[lastWarpTarget].stop();
                }
                if(levelSprites[lastWarpTarget].getState() == 300)
                {
                    levelSprites[lastWarpTarget].deallocate();
                }
                lastWarpTarget = -1;
            }
            catch(Exception e)
            {
                lastWarpTarget = -1;
            }
        }
        if(musicPaused)
            lastSlot = -1;
    }
    public static void updateSound()
    {
        if(musicPaused)
        {
            stopSound();
            return;
        }
        if(!slotDelaysSet)
        {
            // Slots 4, 7, 2 and 3 replay after these delays in milliseconds. They are set once.
            slotDelays[4] = 2000;
            slotDelays[7] = 2000;
            slotDelays[2] = 3000;
            slotDelays[3] = 2000;
            slotDelaysSet = true;
        }
        if((lastWarpTarget == 4 || lastWarpTarget == 7 || lastWarpTarget == 2 || lastWarpTarget == 3) && lastWarpTarget >= 0
                && System.currentTimeMillis() - lastPlayTime > slotDelays[lastWarpTarget])
        {
            pendingStart = true;
        }
        if(ambientActive)
        {
            updateAmbientSound();
        }
        if(pendingStart)
        {
            pendingStart = false;
            if(lastWarpTarget == 4)
            {
                confirmSelection();
            }
            if(stopRequested)
            {
                stopRequested = false;
                stopSound();
            }
            boolean canPlay;
            // Only slots below 18 repeat. pendingSubId -1 repeats without limit, a value above 1
            // is counted down, and 0 or 1 stops playback.
            if(lastWarpTarget >= 0 && lastWarpTarget < 18)
            {
                if(pendingSubId == -1)
                {
                    pendingMenuId = lastWarpTarget;
                    canPlay = true;
                }
                else if(pendingSubId > 1)
                {
                    pendingSubId--;
                    pendingMenuId = lastWarpTarget;
                    canPlay = true;
                }
                else
                {
                    pendingMenuId = -1;
                    canPlay = false;
                }
            }
            else
            {
                canPlay = false;
            }
            if(pendingMenuId >= 0 && (canPlay || pendingMenuId != lastWarpTarget))
            {
                try
                {
                	  levelSprites[pendingMenuId].realize();
                      levelSprites[pendingMenuId].addPlayerListener(GameActivity.gameLoop);
                      levelSprites[pendingMenuId].prefetch();
                      currentPlayer = levelSprites[pendingMenuId];
                      if(currentPlayer.getState() == 100)
                      {
                          currentPlayer.realize();
                      }
                      if(currentPlayer.getState() == 200)
                      {
                          currentPlayer.prefetch();
                      }
                      levelSprites[pendingMenuId].start();
                      lastPlayTime = System.currentTimeMillis();
                      lastWarpTarget = pendingMenuId;
                      pendingMenuId = -1;
                }
                catch(Exception e)
                {

                }
            }
        }
    }
    public static void updateAmbientSound()
    {
        // Ambient switching waits while one of the timed repeating slots is playing.
        if(menuReady && lastWarpTarget != 4 && lastWarpTarget != 7 && lastWarpTarget != 2 && lastWarpTarget != 3)
        {
        	long ts = System.currentTimeMillis();
        	boolean force = false;
        	// While slot 1 plays, the ambient sound switches after 6 seconds. Setting the track to
        	// 1 makes the toggle below pick track 0.
        	if(lastWarpTarget == 1)
            {
                if(ts - ambientTime <= 6000)
                    return;
                ambientTrack = 1;
                force = true;
            }
            // A negative track means ambient is not started. Otherwise it waits the entry's length
            // plus 2 seconds, e.g. the 28-second entry waits 30000 ms.
            if(ambientTrack < 0 || !force && ts - ambientTime <= ambientSchedule[ambientTrack][ambientIndex * 2 + 1] * 1000 + 2000)
                return;
            stopSound();
            ambientTime = ts;
            // The two schedules alternate, and the pair index picks one sound and its length.
            ambientTrack = (ambientTrack + 1) % 2;
            ambientIndex = randomRange(0, 5);
            pendingMenuId = ambientSchedule[ambientTrack][ambientIndex * 2];
            if(pendingMenuId >= 0)
            {
                try
                {
                    levelSprites[pendingMenuId].realize();
                    levelSprites[pendingMenuId].addPlayerListener(GameActivity.gameLoop);
                    levelSprites[pendingMenuId].prefetch();
                    currentPlayer = levelSprites[pendingMenuId];
                    if(currentPlayer.getState() == 100)
                    {
                        currentPlayer.realize();
                    }
                    if(currentPlayer.getState() == 200)
                    {
                        currentPlayer.prefetch();
                    }
                    levelSprites[pendingMenuId].start();
                    lastWarpTarget = pendingMenuId;
                    pendingMenuId = -1;
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    public static void initRootActor()
    {
        menuPanel = new Creature();
        menuPanel.sprite = panelSprite;
        menuPanel.posX = 0;
        for(int i = 0; i < actorPool.length; i++)
            actorPool[i] = -1073741824;
    }
}
