/*
 * Loads the game's binary data from the /bin/ resources and keeps the per-scene actor lists that
 * the canvas culls and draws. loadConfig reads the counts and the per-level animation bitmasks
 * from config.bin. Over successive calls, tickStep carries out a level change: it unloads the
 * animations only the old level used, loads the tile map, loads the newly needed animations, and
 * finally reads the script, dialog and scene data. Each frame, clampView sets three rectangles
 * from a focus point, cullObjects and processPending fill buffer2 and bufferB with actor ids, and
 * renderObjects updates and draws those ids. Almost all state is static and shared, so loadConfig
 * must run before any level load, and loadScene must run before culling.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

/**
 * The game's main canvas. This part loads the configuration, scene, animation, script and
 * string data from the resources under /bin/, and culls and draws the scene's actors.
 */
public final class GameContext extends Canvas implements Runnable {

    /**
     * Starting value only; loadScene overwrites it with a short read from the scene header.
     */
    public static long sceneMode = 70;
	public static int counter;
	public static long timer;
	
	/** Number of levels (length of {@link #sceneOffsets} minus one and half of {@link #flagMasks}). */
	public static byte mode;                  	
    /**
     * Byte offsets into scenes.bin, one per level plus one more; loadScene skips to
     * sceneOffsets[level].
     */
    public static int sceneOffsets[];  	

    /**
     * Number of animation slots; it sizes Actor.animations, and slot i maps to a bit in one of a
     * level's two 64-bit masks.
     */
    public static byte actionCode;
    /**
     * Number of entries in the three parallel tables codeTable, tileData and spriteData.
     */
    public static byte direction;
    
	/**
	 * Two longs per level; animation i below 64 is marked by bit 63-i of the first long, otherwise
	 * by bit 63-(i-64) of the second.
	 */
	public static long flagMasks[];
	public static byte[] codeTable;
	public static byte[] tileData;
	public static byte[] spriteData;
	public static String hintTexts[];           
	public static String extraStrings[];
	
	/**
	 * First short of the scene header; loadScene also passes it to loadStrings as the string table
	 * index.
	 */
	public static short heroHp;							
	/**
	 * Number of actor records in the scene; loadScene adds 20 after reading them.
	 */
	private static short hitCount;  

	public static long frameTimes[];    
	
	/**
	 * A single slot, updated and drawn after the scene actors in renderObjects.
	 */
	public static PlayerCharacter[] characterSlots = new PlayerCharacter[1];  
	public static short animFrames[][] = new short[1][];  
	public static PlayerCharacter hero;   
	/**
	 * Set to the scene's record count, which is the index of the first of the 20 slots added at
	 * run time.
	 */
	public static short lastFreeSlot;
	/**
	 * Indexed by actor id; culling and scene creation start at index 2, because records 0 and 1
	 * hold scene settings.
	 */
	public static Actor[] enemies;   
	public static short pendingId;
	/**
	 * Ids of actors inside the wide culling rectangle, pendingId of them valid; ids beyond 120 are
	 * dropped.
	 */
	public static short[] buffer2 = new short[120];
    
	public static short nearbyCount;
	/**
	 * Ids of actors inside the near rectangle, nearbyCount of them valid, also capped at 120.
	 */
	public static short[] bufferB = new short[120];

	/**
	 * Number of entries in animBuffer that processPending checks against buffer2.
	 */
	private static int animFrame;  
	private static short[] animBuffer = new short[120];

	/**
	 * renderObjects stops drawing and remembers its position as soon as this equals 8.
	 */
	public static byte currentScene;
	public static int previousLevel;
	public static int currentLevel;
	public static int flagBits;
	public static boolean busyFlag                                   ;
	public static boolean flagAlternate                            ;
	public static boolean restartFlag;
	public static int lastMusic;           
	public static int animTick2;
	public static int alphaStep;
	public static int fadeStep;
	public static int hudHeight;                           

	/**
	 * For each level, the level indices whose flagMasks pairs are ORed together to form that
	 * level's animation set.
	 */
	public static final byte[][] levelLayers;
	private static short blockCount;
	/**
	 * Headers (A) and bodies (B) of script table 0, read once; C and D hold the current level's
	 * table. unloadLevel sets all four to null.
	 */
	private static byte[][][] frameTableA;
	private static byte[][][] frameTableB;
	/**
	 * Dialog table 0, with its texts and key lists as parallel arrays; the B arrays hold the
	 * current level's table.
	 */
	private static String[] dialogTextA;
	private static short[][] dialogIdsA;
	private static byte[][][] frameTableC;
	private static byte[][][] frameTableD;
	private static String[] dialogTextB;
	private static short[][] dialogIdsB;
	/**
	 * Load progress for tickStep, from 0 to 100.
	 */
	private static int fillX;

	public static final DataInputStream openBinResource(String fileName) throws Exception
	{
		// Resolves through the String class, so the absolute path under /bin/ is looked up in the
		// application's resources.
		return new DataInputStream(fileName.getClass().getResourceAsStream("/bin/" + fileName));
	}
	
	/**
	 * Loads the global configuration from config.bin.
	 * @see #openBinResource(String)
	 */
	private static void loadConfig()
	{	
		DataInputStream stream = null;
		try
		{
			int i;
			stream = openBinResource("config.bin");
			// The level count comes first, and the sizes of most of the following arrays derive
			// from it.
			mode = stream.readByte();
			{
				TileMap.setLevelCount(mode);  
				// Holds mode+1 offsets, so level i's data spans offsets i to i+1.
				sceneOffsets = new int[mode + 1];
				for(i = 0; i < sceneOffsets.length; i++)
					sceneOffsets[i] = stream.readInt();        
				actionCode = stream.readByte();                                                                            
				Actor.animations = new Sprite2[actionCode];                          
				flagMasks = new long[mode << 1];       
				for(i = 0; i < flagMasks.length; i++)
				flagMasks[i] = stream.readLong();  

				// The three tables are stored interleaved, one triple per entry.
				direction = stream.readByte();                                    
				codeTable = new byte[direction];
				tileData = new byte[direction];
				spriteData = new byte[direction];
				for(i = 0; i < direction; i++)                                 
				{
					codeTable[i] = stream.readByte();
					tileData[i] = stream.readByte();
					spriteData[i] = stream.readByte();
				}
			}
            stream.close();

            // Reached only when config.bin was read without an exception.
            loadRecord("WULIN2_V1.0.0_RMS_SUPER_VARIABLE", 1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Runs even if config reading failed; with index 0 it fills hintTexts if they are not yet
		// loaded.
		loadStrings(0);
	}
	
	/**
	 * Advances the level loading by one step and returns the progress (100 when done).
	 */
	private static int tickStep()
	{
        // Each call advances one step, and the real work happens at 5→6, 10→11, 15→16 and 99→100.
        // Starting from 0, call 6 unloads, call 11 loads the map, call 16 loads animations and
        // call 100 loads script and scene. After that it keeps returning 100 without changing
        // anything.
        if(fillX < 5)
            fillX++;
        else if(fillX < 6)
        {
            unloadLevel(currentLevel, previousLevel);
            fillX = 6;
        }
        else if(fillX < 10)
            fillX++;
        else if(fillX < 11)
        {
            TileMap.loadLevel(currentLevel);
            fillX = 11;
        }
        else if(fillX < 15)
            fillX++;
        else if(fillX < 16)
        {
            loadAnimations(currentLevel, previousLevel);
            fillX = 16;
        }
        else if(fillX < 99)
            fillX++;
        else if(fillX < 100)
        {
            loadScript(currentLevel);
            loadScene(currentLevel);
            fillX = 100;
        }

		return fillX;
	}

	/**
	 * Loads a scene's actor table, groups and strings from scenes.bin.
	 * @param newSceneIndex Index of the new scene.
	 */
	private static void loadScene(int newSceneIndex)
	{
		short[][] actorData = null;            
		DataInputStream stream = null;
		int i;
		try
		{
			int j;
			int[] aSceneOffsets;
			stream = openBinResource("scenes.bin");                           
			// Offsets are counted from the start of scenes.bin, so a single skip reaches this
			// level's header.
			stream.skip(sceneOffsets[newSceneIndex]);                              
			heroHp = stream.readShort();                                 
			// This int is read only to keep the stream aligned.
			stream.readInt();  
			sceneMode = stream.readShort(); 
			hitCount = stream.readShort();                         

			// With hitCount+1 offsets, record i is (off[i+1]-off[i])/2 shorts; offsets 0 and 40
			// give a 20-short record.
			aSceneOffsets = new int[hitCount+1];
			for(i = 0; i < aSceneOffsets.length; i++)
				aSceneOffsets[i] = stream.readInt();        
	
			actorData = new short[hitCount][];                     
			for(i = 0; i < actorData.length; i++)
			{
				actorData[i] = new short[(aSceneOffsets[i+1]-aSceneOffsets[i]) >> 1];
				for(j = 0; j < actorData[i].length; j++)
					actorData[i][j] = stream.readShort();
			}
			
			// The group section follows the actor records directly in the same stream.
			readGroups(stream);                   

			// Loads the scene's extra strings from the table indexed by heroHp.
			loadStrings(heroHp);
			stream.close();
		}
		catch(Exception e){ e.printStackTrace(); }
		{
			// This block runs whether or not the try block threw.
			lastFreeSlot = hitCount;                   
			// 20 extra slots for actors created at run time
			hitCount += 20;                    
			frameTimes = new long[hitCount];  
			enemies = new Actor[hitCount];                    
			// Record 0 carries scene settings when its first short is 0: shorts 15 and 16 set the
			// two flags and short 17 sets atk.
			if(actorData[0][0] == 0)
			{
				if(actorData[0][15] == 1)                 
					busyFlag = true;
				else
					busyFlag = false;
				if(actorData[0][16] == 1)          
					flagAlternate = true;
				else
					flagAlternate = false;
				atk = actorData[0][17];                  
			}
			
			animFrames[0] = actorData[1];  

			// Walks only the records read from the file, skipping the 20 added slots. An actor is
			// created only when bit 2 of its short 2 is set, and createUnit may return null.
			for(short k = 2; k < hitCount - 20; k++)    
			{
				if((actorData[k][2] & 2) == 2)                    
				{
					enemies[k] = createUnit(actorData[k][0], k);
					if(enemies[k] != null)
					{
						enemies[k].init(actorData[k]);    
						frameTimes[k] = computeTileMask(enemies[k].getCollisionData());
					}
				}
			}
		}
	}
	
	/**
	 * Releases the animations that only the previous level used and drops the loaded scripts.
	 * nGrade Index of the level being entered.
	 * oGrade Index of the previous level, or -1.
	 */
	private static void unloadLevel(int nGrade, int oGrade)
	{
        Sprite.updateAll();

		{
			TileMap.releaseLevel(nGrade);
			{
				// The new set is the OR of the mask pairs of every level listed in
				// levelLayers[nGrade].
				long newLevelMask1 = 0,newLevelMask2 = 0,oldLevelMask1 = 0,oldLevelMask2 = 0;
				for (int i = 0; i < levelLayers[nGrade].length; i++)
				{
					byte which = levelLayers[nGrade][i];
					newLevelMask1 |= flagMasks[which << 1];
					newLevelMask2 |= flagMasks[(which << 1) + 1];
				}

				long diffMask1, diffMask2, diffMask3, diffMask4;
				// The XOR with the previous level's own mask pair, then the AND with that pair,
				// keeps the animations the old level had and the new set lacks. Example: old {3,5}
				// and new {5,7} give XOR {3,7} and then {3}, so only animation 3 is released. With
				// oGrade -1, nothing is released.
				diffMask1 = (oGrade == -1 ? 0 : flagMasks[oGrade << 1]) ^ newLevelMask1;
				diffMask2 = (oGrade == -1 ? 0 : flagMasks[(oGrade << 1) + 1]) ^ newLevelMask2;
				diffMask3 = diffMask1 & (oGrade == -1 ? 0 : flagMasks[oGrade << 1]);
				diffMask4 = diffMask2 & (oGrade == -1 ? 0 : flagMasks[(oGrade << 1) + 1]);
				for (int i = 0; i < actionCode; i++)
				{
					// For i=0 this tests the top bit of the first mask; for i=70 it tests bit 57
					// of the second mask.
					if (((i < 64 ? diffMask3 : diffMask4) & (1L << (63 - (i < 64 ? i : i - 64)))) != 0L)
					{
						Actor.animations[i].release();
						Actor.animations[i] = null;
					}
				}
				// With the tables null, the next loadScript rereads the shared table 0 for script
				// and dialogs.
				frameTableA = frameTableB = frameTableC = frameTableD = null;              
				dialogTextA = dialogTextB = null;                       
			}

            // Makes renderObjects start from the first collected actor again.
            currentLevelId = -1;
		}
	}
	
	/**
	 * Loads the animations that the new level needs and the previous level did not.
	 * nGrade Index of the level being entered.
	 * oGrade Index of the previous level, or -1.
	 */
	private static void loadAnimations(int nGrade, int oGrade)
	{
		long newLevelMask1 = 0,newLevelMask2 = 0;
		for(int i = 0; i < levelLayers[nGrade].length; i++)
		{
			byte which = levelLayers[nGrade][i];
			newLevelMask1 |= flagMasks[which << 1];
			newLevelMask2 |= flagMasks[(which << 1) + 1];
		}
		
		if(true)
		{
			long diffMask1, diffMask2, diffMask3, diffMask4;
			diffMask1 = (oGrade == -1? 0 : flagMasks[oGrade << 1]) ^ newLevelMask1;
			diffMask2 = (oGrade == -1 ? 0 : flagMasks[(oGrade << 1) + 1]) ^ newLevelMask2;
			// Unlike unloadLevel, this AND with the new set keeps the animations needed now that
			// the old level did not have; with oGrade -1, everything in the new set is loaded.
			diffMask3 = diffMask1 & newLevelMask1;
			diffMask4 = diffMask2 & newLevelMask2;
		
			// animation.bin is opened only when at least one slot must be loaded.
			if (diffMask3 != 0l || diffMask4 != 0l)
			{
			    DataInputStream stream = null;
				try
				{
					short number;
					int[] aAnimationOffsets;
					stream = openBinResource("animation.bin");                             
					number = stream.readShort();                    
					aAnimationOffsets = new int[number+1];
					for(int i = 0; i < aAnimationOffsets.length; i++)
						aAnimationOffsets[i] = stream.readInt();            

					for (int i = 0; i < actionCode; i++)
					{
						// Unneeded slots are skipped by their byte length, so the stream stays
						// aligned; this assumes Sprite2.load consumes exactly one slot's bytes.
						if(((i < 64 ? diffMask3 : diffMask4) & (1L << (63-(i < 64 ? i : i - 64)))) != 0L)
							Actor.animations[i] = Sprite2.load(stream);
						else
							stream.skip(aAnimationOffsets[i+1]-aAnimationOffsets[i]);
					}
					stream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		{
			// Prints a diagnostic when the slot named by codeTable[56] holds no animation.
			if (Actor.animations[codeTable[56]] == null)System.out.println("水花的动画没有载入!");
		}
	}
	
	/**
	 * Loads script to events.
	 * @param sceneNumber Scene or layer number.
	 */
	public static final void loadScript(int sceneNumber)
	{
		DataInputStream stream = null;
		try{  
			stream= openBinResource("script.bin");
			// Table 0 is shared, so level n uses table n+1. The script section ends by skipping to
			// its end, which leaves the stream at the dialog section.
			readScriptSection(stream, ++sceneNumber);
			readDialogs(stream, sceneNumber);    
			stream.close();  
		  
		}
		catch(Exception e){  e.printStackTrace(); }
	}
	
	/**
	 * Reads the dialog tables; table 0 is read only once, the level's table every time.
	 */
	private static void readDialogs(DataInputStream stream, int numberOfTables) throws Exception
	{
		int i;
		// True on the first load, or after unloadLevel, when table 0 must be read as well.
		boolean ok = dialogTextA == null;
		short number;
		int[] aDialogOffsets;  

		number = stream.readShort();                   
		aDialogOffsets = new int[number+1];           
		for(i = 0; i < aDialogOffsets.length; i++)
			aDialogOffsets[i] = stream.readInt();           

		if(ok)
		{
		    dialogTextA = new String[stream.readShort()];                    
		    dialogIdsA = new short[dialogTextA.length][];                     
		    for(i = 0; i < dialogTextA.length; i++)
		    {
		        short nKeys = stream.readShort(), j;
		        for(dialogIdsA[i] = new short[nKeys], j = 0; j < nKeys; j++)
		            dialogIdsA[i][j] = stream.readShort();                     
		        String dummy = stream.readUTF();                
		        dialogTextA[i] = dummy;
		    }
		    // After table 0 the stream sits at offset 1; for table 3 with offsets[1]=100 and
		    // offsets[3]=400 this skips 300 bytes.
		    stream.skip(aDialogOffsets[numberOfTables] - aDialogOffsets[1]);
		    dialogTextB = new String[stream.readShort()];                
		    dialogIdsB = new short[dialogTextB.length][];
		    for(i = 0; i < dialogTextB.length; i++)
		    {
		        short nKeys = stream.readShort(), j;
		        for(dialogIdsB[i] = new short[nKeys], j = 0; j < nKeys; j++)
		            dialogIdsB[i][j] = stream.readShort();            
		        String dummy = stream.readUTF();        
		        dialogTextB[i] = dummy;  
		    }
		}
		else
		{
		    // Offsets are relative to the end of the offset list, so this skips straight to the
		    // level's table.
		    stream.skip(aDialogOffsets[numberOfTables]);  
		    dialogTextB = new String[stream.readShort()];                
		    dialogIdsB = new short[dialogTextB.length][];
		    for(i = 0; i < dialogTextB.length; i++)
		    {
		        short nKeys = stream.readShort(), j;
		        for(dialogIdsB[i] = new short[nKeys], j = 0; j < nKeys; j++)
		            dialogIdsB[i][j] = stream.readShort();            
		        String dummy = stream.readUTF();        
		        dialogTextB[i] = dummy;  
		    }
		 }
		 // Skips the remaining tables, assuming table n ends where table n+1 begins.
		 stream.skip(aDialogOffsets[number] - aDialogOffsets[numberOfTables+1]);
   }
	
	private static void readScriptSection(DataInputStream stream, int numberOfTables) throws Exception
	{
		int i;
		// Same structure as readDialogs: table 0 is read only while frameTableA is null, and the
		// level's table is read on every call.
		boolean newFile = frameTableA == null;
		short number;
		int[] aScriptOffsets;
		number = stream.readShort();                   
		aScriptOffsets = new int[number+1];                     
		for(i = 0; i < aScriptOffsets.length; i++)
			aScriptOffsets[i] = stream.readInt();           
	
		if(newFile)
		{
			readBlockGroup(stream, 0, true);        
			stream.skip(aScriptOffsets[numberOfTables] - aScriptOffsets[1]);
			readBlockGroup(stream, numberOfTables, false);   
		}
		else
		{
			stream.skip(aScriptOffsets[numberOfTables]);
			readBlockGroup(stream, numberOfTables, false);    
		}
		stream.skip(aScriptOffsets[number] - aScriptOffsets[numberOfTables+1]);
	}
	
	/**
	 * Reads a count, then one header and body pair per block into parallel arrays; the flag
	 * chooses whether they become the shared A/B tables or the level's C/D tables.
	 */
	private static void readBlockGroup(DataInputStream stream, int unused, boolean files1and2) throws Exception
	{
		int i;
		byte[][][] ret1 = new byte[stream.readShort()][][];        
		byte[][][] ret2 = new byte[ret1.length][][];
		for(i = 0; i < ret1.length; i++)
		{
			readChunkPair(stream);
			ret1[i] = chunkHeaders;    
			ret2[i] = chunkBodies;     
			// The statics only pass results out of readChunkPair and are cleared after each block.
			chunkHeaders = chunkBodies = null;
		}
		if(files1and2)   
		{
			frameTableA = ret1;
			frameTableB = ret2;
			blockCount = (short)ret1.length;    
		}
		else
		{
			frameTableC = ret1;
			frameTableD = ret2;
		}
	}
	
	static byte[][] chunkHeaders;  
	static byte[][] chunkBodies;  

	/**
	 * All headers are stored before all bodies, each with its own int length prefix.
	 */
	private static void readChunkPair(DataInputStream stream) throws Exception
	{
		int i;
		chunkHeaders = new byte[stream.readShort()][];        
		chunkBodies = new byte[chunkHeaders.length][];
		for(i = 0; i < chunkHeaders.length; i++)
			chunkHeaders[i] = readPaddedBytes(stream);
		for(i = 0; i < chunkBodies.length; i++)
			chunkBodies[i] = readSizedBytes(stream);
	}
	
	/**
	 * Allocates one byte more than the stored length and reads into the whole array.
	 */
	private static byte[] readSizedBytes(DataInputStream stream) throws Exception
	{
		int size;
		byte[] ret = new byte[(size = stream.readInt())+1];  
		stream.read(ret);                            
		return ret;
	}
	
	/**
	 * Like readSizedBytes, but with two bytes more than the stored length.
	 */
	private static byte[] readPaddedBytes(DataInputStream stream) throws Exception
	{
		int size;
		byte[] ret = new byte[(size = stream.readInt())+2];          
		stream.read(ret);                            
		return ret;
	}

	/**
	 * Re-centers the view on the controlled actor, using its attributes 8 and 9 as x and y.
	 */
	private static void updateFocusView()
	{
		if(controlledUnit != null)
			clampView(
					controlledUnit.attributes[8],
					controlledUnit.attributes[9]);
	}
	
	/**
	 * Scrolls only when the focus changes to another non-null actor, offsetting by the same 120
	 * and 160 half-extents clampView uses.
	 */
	private static void setFocusObject(Actor actor)
	{
		if(actor != null && actor != controlledUnit)
			TileMap.scrollTo(
                    actor.attributes[8] - 120, 
                    actor.attributes[9] - 160, 
                    true);
		controlledUnit = actor;
	}
	
	/**
	 * Centers the view on the given point, kept inside the map, and updates the view,
	 * culling and nearby rectangles.
	 */
	private static void clampView(int focusX, int focusY)
	{
		// Keeps the focus at least 160 from the top and bottom edges, and 120 from the left and
		// right edges; on a 1000-high map, focusY 950 becomes 840.
		if(focusY < 160)
			focusY = 160; 
		else if(focusY > TileMap.getHeight()-160)
			focusY = TileMap.getHeight()-160;
		if(focusX < 120)
			focusX = 120;
		else if(focusX > TileMap.getWidth()-240/2)
			focusX = TileMap.getWidth()-240/2;
		// Maps no larger than 120 in a dimension are centered in that dimension instead.
		if(TileMap.getWidth() <= 240/2) 
			focusX = TileMap.getWidth()>>1;
		if(TileMap.getHeight() <= 240/2) 
			focusY = TileMap.getHeight()>>1;
		
		cameraX = focusX-120; 
		cameraY = focusY-160;
		// itemCounts is the view rectangle, itemValues is twice its size for culling, and
		// itemCosts is the view grown by two tiles per side. Example: focus (300,400) with
		// 16-pixel tiles gives view 180..420 × 240..560, wide 60..540 × 80..720 and near 148..452
		// × 208..592.
		itemCounts[0] = (short)(focusX-120); 
		itemCounts[1] = (short)(focusY-160);
		itemCounts[2] = (short)(focusX+120); 
		itemCounts[3] = (short)(focusY+160);
		itemValues[0] = (short)(focusX-240); 
		itemValues[1] = (short)(focusY-320);
		itemValues[2] = (short)(focusX+240); 
		itemValues[3] = (short)(focusY+320);
		itemCosts[0] = (short)(itemCounts[0] - (TileMap.getTileWidth()<<1));
		itemCosts[1] = (short)(itemCounts[1] - (TileMap.getTileHeight()<<1));
		itemCosts[2] = (short)(itemCounts[2] + (TileMap.getTileWidth()<<1));
		itemCosts[3] = (short)(itemCounts[3] + (TileMap.getTileHeight()<<1));
	}

	public static short[] itemCounts;
	public static short[] itemValues; 
	public static short[] itemCosts; 
	public static Actor controlledUnit;
	public static int cameraX;
	public static int cameraY;
	
	public static short atk;
	/**
	 * Both are reset to -1 per scene; renderObjects draws in linked mode only when both are at
	 * least 0.
	 */
	public static int def;
	public static int hitSubIndex;
	/**
	 * Number of groups read by readGroups, and the loop bound for findGroup.
	 */
	public static int crit;

	public static short[] groupIds;
	public static byte[] groupSizes;
	public static short[][] groupMembers;
	public static byte[][][] groupData;
	
	public static Actor mapObject;

	/**
	 * Reads the scene's action groups.
	 * stream is a stream to read from.
	 */
	private static void readGroups(DataInputStream stream) throws IOException
	{
		int i,j;
        // Each group is a short id and a byte size, then per member a short code, a byte n and 9n
        // bytes of data; n=2 reads 18 bytes.
        crit = stream.readByte();      
		groupIds = new short[crit];               
		groupSizes = new byte[crit];
		groupMembers = new short[crit][];
		groupData = new byte[crit][][];
        for(i = 0; i < crit; i++)
        {
            groupIds[i] = stream.readShort();       
            groupMembers[i] = new short[groupSizes[i] = stream.readByte()];
            groupData[i] = new byte[groupSizes[i]][];
            for(j = 0; j < groupMembers[i].length; j++)
            {
                groupMembers[i][j] = stream.readShort();
            	groupData[i][j] = new byte[stream.readByte()*9];
            	stream.read(groupData[i][j]);
            }
        }
        def = hitSubIndex = -1;
        mapObject = null;
    }
	
	/**
	 * Finds a group index by action code.
	 * code Action code to search for.
	 */
	public static final int findGroup(int code)
	{
		int i,j;
		// Linear search that returns the first group containing the code, or -1.
		for(i = 0; i < crit; i++)
			for(j = 0; j < groupSizes[i]; j++)
				if(groupMembers[i][j] == code)
					return i;
		return -1;
	}
	
	/**
	 * Loads strings to the specified texts array.
	 */
	private static void loadStrings(int index)
	{
		DataInputStream stream = null;
		try 
		{
			int i;
			short number;
			int[] aStringOffsets;
			{  
				stream = openBinResource("string.bin");                               
				number = stream.readShort();                                
				
				aStringOffsets = new int[number+1];
				for(i = 0; i < aStringOffsets.length; i++)
					aStringOffsets[i] = stream.readInt();           

				// A negative index skips nothing, so reading starts at table 0.
				if(index >= 0)                   
			    	stream.skip(aStringOffsets[index]);
	
			    // Index 0 fills hintTexts only once; every other case, including index 0 when
			    // hints are already loaded, replaces extraStrings.
			    if(index == 0 && hintTexts == null)
				{
					hintTexts = new String[stream.readShort()];        
					for(i = 0; i < hintTexts.length; i++)
						hintTexts[i] = stream.readUTF();
				} 
			   else
			   {
			     extraStrings = new String[stream.readShort()]; 
				  for(i = 0; i < extraStrings.length; i++)
				     extraStrings[i] = stream.readUTF();
			   }
				
			  stream.close();  
			}
		  
		  }
		  catch(Exception e){  e.printStackTrace(); }
    }
	
	/**
	 * Gets a string from one of the string tables.
	 * index of the string in the total string array (hint + extra).
	 * @return The string obj
	 */
	public static final String getString(int index)
	{
		// Hints come first and extras follow; with 30 hints, index 32 returns extraStrings[2].
		if(index < 0) return null;         
		int pos = hintTexts.length;                 	         
		if(index >= pos)               
			return extraStrings[index-pos];
		return hintTexts[index];                 
	}
	
	/**
	 * Combines two bytes to make a short.
	 * b1 First byte.
	 * b2 Second byte.
	 * short.
	 */
	public static final short combineBytes(byte b1, byte b2)
	{
		// b2 is masked so that its sign does not spread into the high byte; 0x12 and 0xFF give
		// 0x12FF.
		return (short)((b1<<8)|(b2&0xff));
	}

	/**
	 * Collects the ids of the actors inside the culling rectangle; reactivates or drops
	 * inactive ones.
	 */
	private static void cullObjects()
    {
		pendingId = 0;
		nearbyCount = 0;
		// Walks from the last slot down to 2, rebuilding both id buffers from zero.
		for(int i = enemies.length-1;i >= 2;i--)
		{
			Actor a;
			if((a = enemies[i]) == null) continue;
			// Flag 256 marks an inactive actor. The 20 run-time slots at the end are freed, and
			// scene actors are revived only when collisionEnabled is set and bit 2 of spriteData
			// for their attributes[0] is set.
			if(a.hasFlag(256))
			{
				if(i >= enemies.length-20)          
				{
				  enemies[i] = null;                
					continue;
				}
				if(!collisionEnabled
						|| (spriteData[a.attributes[0]] & 2) != 2) continue;
				// A revived actor is reset and gets flags 16 and 8; without flag 8, renderObjects
				// skips it.
				a.reset();                 
				a.clearFlag(256);
				a.setFlag(16);
				a.setFlag(8);
			}

			// Flag 4 forces collection regardless of where the actor is.
			if (a.hasFlag(4) ||
				Collision.inRect(a.attributes[8],
							a.attributes[9],
							itemValues[0],   
							itemValues[1],
							itemValues[2],
							itemValues[3])
				)
				collectVisible(a);                
		}
    }
	
	/**
	 * Adds a visible actor to the first array.
	 */
	private static void collectVisible(Actor actor)
	{
		// Stores attributes[1] as the id, which renderObjects uses to index enemies.
		if(pendingId < buffer2.length)
			buffer2[pendingId++] = actor.attributes[1];
		// The near check runs even when buffer2 is full.
		if(Collision.inRect(actor.attributes[8],
                             actor.attributes[9],
                             itemCosts[0], itemCosts[1], itemCosts[2], itemCosts[3]))
			collectNearby(actor);
	}

	/**
	 * Adds a nearby actor to the second array.
	 */
	private static void collectNearby(Actor actor)
	{
		if(nearbyCount < bufferB.length)
			bufferB[nearbyCount++] = actor.attributes[1];
	}
	
	/**
	 * Adds the pending actors that are not yet in the first array.
	 */
	private static final void processPending()
	{
		// Adds each of the first animFrame ids in animBuffer that the cull pass did not already
		// put into buffer2.
		for (int n = animFrame, i;--n >= 0; )
		{
			for (i = pendingId; --i >= 0;)                       
			{
				if (animBuffer[n] == buffer2[i]) break;
			}
			if (i < 0) collectVisible(enemies[animBuffer[n]]);              
		}
	}

	private static int currentLevelId;

	/**
	 * Updates and draws the collected actors, then the player characters; stops early
	 * when the scene switches to 8.
	 */
	private static void renderObjects()
	{
		updateSlots();                     
		Sprite.moveAll();              
		Actor a;
		boolean stop = hitSubIndex >= 0 && def >= 0;

		// Resumes from the index saved when a previous call stopped on scene 8.
		for(int i = (currentLevelId < 0? 0 : currentLevelId);i < pendingId;i++)
		{
			// While hero attributes[2] has bit 0x800 set, only actors whose attributes[3] is 6 or
			// 8 are updated and drawn.
			if((a = enemies[buffer2[i]]) == null || !a.hasFlag(8)
			        || ((hero.attributes[2] & 0x800) == 0x800 && !(a.attributes[3] == 6 || a.attributes[3] == 8) ))
			    continue;
	        a.updateAnimation();                                                          
			if(stop && a.linkIndex >= 0)                
    			a.drawLinked(); 
    		else
                a.draw();

			if(8 == currentScene)                
			{	
				currentLevelId = i;                                   
				return;
			}
		}  

		currentLevelId = -1;                                      
		for(int i = 0;i < 1;i++)
		{                                   
			if(characterSlots[i].hasFlag(8))
			{
				characterSlots[i].updateAnimation();
				// In linked mode, the character is drawn only if it has a link.
				if(stop)         
				{
					if(characterSlots[i].linkIndex >= 0)   
						characterSlots[i].drawLinked();
				}
				else
					characterSlots[i].draw();
			}
		}
		// Flag 256 on the hero sets bit 0x20 of flagBits and switches to scene 5.
		if(hero.hasFlag(256))
		{        
			flagBits |= 0x20;
			setScene((byte) 5);        
		}
	}

	/**
	 * Gates the revival of inactive scene actors in cullObjects.
	 */
	private static boolean collisionEnabled;
}
