/*
 * Runs the game as one integer state machine: update advances the current state each tick, paint
 * draws for that same state, and handleKey routes key codes to the board, cursor or menu according
 * to it. Startup moves through the 1000-range states: load saved params, optionally unload and
 * pause, show two timed pictures, load sprites behind a progress bar, wait for a key, then load
 * the menu map and enter the 100-range menu states. Gameplay runs in states 1 and 5. A first
 * out-of-memory error switches to a reduced mode kept in params.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Display {

	/**
	 * Current step of the state machine; after exit sets it to -1, update and handleKey match no
	 * case and paint falls to its black default.
	 */
	public static int state;
	/**
	 * State for restoreState to return to; -1 means none, and only enterMenu sets it, only from
	 * state 5.
	 */
	public static int pendingState=-1;
   
	/**
	 * Selects what state 1009 loads: 0 a campaign map file ending in c.tmx, 1 one ending in m.tmx,
	 * 2 the menu map.
	 */
	public static int mapType=2;
	/**
	 * Index into the map's spawn points and funds for the player being shown.
	 */
	public static int mapLayer=1;

	public static LevelLoader currentMap;

	public static int mapIndex = 0;

	/**
	 * Fixed pool of 15 effects whose free slot indices sit in unitPool; only slots with active set
	 * are updated and drawn.
	 */
	public static Effect[] units;	
	public static FixedStack unitPool;
	
	public static Image backBuffer;
	public static boolean bufferEnabled=true;
	public static boolean resizePending=false;
	/**
	 * Orientation the back buffer was made for: 0 when wider than tall, 1 otherwise, -1 before one
	 * exists.
	 */
	public static int backBufferOrientation=-1;
	
	/**
	 * Saved settings, 16 ints addressed by the RECORDOFFSET constants; null until the first boot
	 * tick fills it.
	 */
	public static int[] params;
	/**
	 * Tick countdown for each splash picture; set to 250 and decremented until below zero, so each
	 * picture lasts 251 ticks.
	 */
	private static int delayCounter;
	/**
	 * Slots 0 to 2 hold the logo, six-frame noise tile and three-frame gear drawn while loading;
	 * slots 3 and 4 hold the pictures shown in states 1011 and 1012.
	 */
	private static Sprite[] splashImages;

	public GameScreen(GameCanvas gc) {
		super(gc);

		// Every session starts in state 1001, whose first update loads params before anything else
		// reads them.
		state = 1001;
		if (!isSupported()) {
		} else {
			units = new Effect[15];
			unitPool = new FixedStack(15);
			
			// Every slot index 0 to 14 starts free, so spawnUnit can hand out up to 15 effects at
			// once.
			for (int i = 0; i < 15; i++) {
				units[i] = new Effect(i);
				unitPool.push(i);
			}
			
			UpdateChecker.loadSettings();
			getDeviceModel();			
		}
	}
	       

	public final void update() {
		InputController.runInputLoop();
		// Runs before the state switch so a rotated screen has its camera, buttons and buffer
		// reset before this tick's logic and the following paint.
		handleResize();
		switch (state) {
		case 1:
		case 5:
			// Held keys repeat here every tick; each pair of key-state indices feeds one cursor
			// key code, so either key of a pair moves the cursor the same way.
			if (keyStates[15] || keyStates[4])
				CursorController.handleKey(15);
			if (keyStates[13] || keyStates[6])
				CursorController.handleKey(13);
			if (keyStates[12] || keyStates[2])
				CursorController.handleKey(12);
			if (keyStates[14] || keyStates[8])
				CursorController.handleKey(14);
			CursorController.updateCursor();
			currentMap.tick();
			break;
		case 2:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
			MenuScreen.update();
			currentMap.tick();
			// Counts stagger down to -1 and stops there, since the decrement only runs while it is
			// zero or more.
			if(Effect.stagger>=0)Effect.stagger--;
			for (int i = 0; i < 15; i++)if (units[i].active)units[i].update();
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			MenuScreen.update();
			break;	
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 110:
		case 111:
			if(currentMap!=null)currentMap.tick();
			MenuScreen.update();
			break;
		case 112:
		case 113:
		case 115:
			if(mapType==2&&currentMap!=null)currentMap.tick();
			MenuScreen.update();
			break;	
		case 1001:
			RandomUtil.musicOn=true;
			loadSettingsData();
			// A value of 1 at RECORDOFFSET_MUTESOUNDS, as saved by onOutOfMemory, routes boot
			// through the unloading state 1002 first.
			if(params[RECORDOFFSET_MUTESOUNDS]==1)state=1002;else state=1005;
			// A stored non-negative value turns off automatic control mode and becomes the control
			// mode.
			if(params[RECORDOFFSET_LOADMAP]>=0)
			{
				Display.autoControlMode=false;
				Display.controlMode=params[RECORDOFFSET_LOADMAP];
			}
			Display.setGameSpeed(96);
			break;
		case 1002:
			RandomUtil.musicOn=true;
			// Drops text, sprites, splash images, map and back buffer and turns buffering off
			// before collecting and pausing three seconds; buffering stays off, so no back buffer
			// is created later in this session.
			TextRenderer.unload();
			SpriteAtlas.resetSprites();
			splashImages=null;
			currentMap=null;
			backBuffer=null;
			bufferEnabled=false;
			System.gc();
			
			try{
				Thread.sleep(3000);
			}catch (Throwable t){
			}
			
			state=1005;			
			break;
		case 1005:
			TextRenderer.load();
			loadSplashImages();
			RandomUtil.musicOn=false;
			// The 1006 assignment is overwritten at once, so the order is 1011 and 1012 (the two
			// pictures), then 1006.
			state=1006;
			delayCounter=250;
			state=1011;			
			break;
		case 1006:
			// Each tick loads one more sprite; the result is read as a percentage, and 100 or more
			// ends loading.
			if(SpriteAtlas.loadNextSprite(params[RECORDOFFSET_MUTESOUNDS])>=100)state=1007;
			break;
		case 1007:
			// Only normal mode tries a full-screen back buffer; reduced mode drops it. State 1008
			// then waits for a key.
			if(params[RECORDOFFSET_MUTESOUNDS]==0)createBackBuffer();else{
				backBuffer=null;
				bufferEnabled=false;
			}
			System.gc();
			state=1008;
			Display.setGameSpeed(24);
			break;
		case 1009:
			try{
				switch (mapType) {
					case 0:
						currentMap = null;
						currentMap=new LevelLoader("map"+mapIndex+"c.tmx",0);
						// Remembers the campaign map index and writes params at once, before play
						// starts.
						params[RECORDOFFSET_LASTCAMPAIGNMAP]=mapIndex;
						saveSettings();
						state=1010;
						break;
					case 1:
						currentMap=new LevelLoader("map"+mapIndex+"m.tmx",1);
						state=201;
						break;
					case 2:
						 if(splashImages!=null){
							 splashImages=null;
							 System.gc();
						 }
						 // The menu map loads only in normal mode on a screen that is not small;
						 // otherwise currentMap stays null and paint uses drawBackground behind
						 // the menu.
						 if(params[RECORDOFFSET_MUTESOUNDS]==0&&(!GameCanvas.smallScreen)){
							 currentMap=new LevelLoader("menu_map.tmx",2);
						 }else currentMap=null;			 
						state=101;
						//reset menu history
						MenuItem.historyIndex=0;
						// Entry 0 of the menu history is kept; every later entry becomes -1 and
						// the index returns to 0.
						for(int i=1;i<MenuItem.history.length;i++){
							if(i>=0&&i<MenuItem.history.length) 
								MenuItem.history[i]=-1;
						}
						break;	
				}
			}catch (Throwable t){
				//out of memory error is caught here			
				if(t instanceof OutOfMemoryError){
					onOutOfMemory();
				}else{
					restartLoad();
				}
			}		
			System.gc();
			break;
		case 1010:

			// Centres the camera on the first spawn point of the current layer: with a spawn at
			// pixel x 200 on a 240-pixel-wide screen, the camera goes to x 80 and the cursor,
			// which adds the half width back, lands on 200.
			int x=(currentMap.game.spawnPoints[mapLayer][0].x*LevelMap.TILE_SIZE)-(Display.screenWidth>>1);
			int y=(currentMap.game.spawnPoints[mapLayer][0].y*LevelMap.TILE_SIZE)-(Display.screenHeight>>1);
			
			CursorController.setCursor(x+(Display.screenWidth>>1), y+(Display.screenHeight>>1));
			Camera.moveTo(x, y, true, true);
			state=1;
			
			break;
		case 1011:
			delayCounter--;
			if (delayCounter < 0) {
				delayCounter=250;
				state=1012;					
			}			
			break;
		case 1012:
			delayCounter--;
			// Picture 3 is released on every tick of this state since it is no longer shown;
			// picture 4 is released when the countdown ends.
			if(splashImages!=null)splashImages[3]=null;
			if (delayCounter < 0) {
				delayCounter=250;
				state=1006;
				if(splashImages!=null)splashImages[4]=null;				
			}			
			break;
		}
		// The board, when active, updates after every state's logic, boot states included.
		if (Board.active)Board.update();
	}

	public final void paint(Graphics g) {
		
		switch (state) {
		case 1:
		case 5:
			if (currentMap != null) {
				currentMap.game.render(g);
				CursorController.render(g);
				drawHud(g);
				for (int i = 0; i < 15; i++) 
					if (units[i].active)units[i].draw(g);				
			}
			 
			drawBottomBar(g,80);
			// Shows the button label for the current speed; a speed other than 24, 48 or 96 draws
			// no button.
			switch (Display.gameSpeed) {
			case 24:
				drawBottomBarButton(g,141);
				break;
			case 48:
				drawBottomBarButton(g,142);
				break;
			case 96:
				drawBottomBarButton(g,143);
				break;
			}
			if (Board.active)Board.draw(g);			
			return;
		case 2:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
			currentMap.game.render(g);
			for (int i = 0; i < 15; i++) if (units[i].active)units[i].draw(g);	
			MenuScreen.paint(g);
			drawBottomBar(g,81);
			drawHud(g);
			return;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 110:
		case 111:
		case 112:
		case 113:
		case 114:
		case 115:
			if(currentMap!=null){
				currentMap.game.render(g);
			}else{
				drawBackground(g);		
			}
			MenuScreen.paint(g);
			// Menu states 10, 11, 15 and 101 draw without the bottom bar.
			if(state!=101&&state!=10&&state!=11&&state!=15){
					drawBottomBar(g,81);
			}
			if (Board.active)Board.draw(g);						
			return;
		case 1004:
		case 1006:
		case 1007:
		case 1008:
		case 1011:
		case 1012:
			drawSplash(g);
			return;
		case 1009:
			drawBackground(g);
			return;
		// States with no case here, such as 1001, 1002, 1003, 1005, 1010 and -1, show a black
		// screen.
		default:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
			break;
		}
	}

	public final static void handleKey(int code) {
		switch (state) {
		case 1:
			// While the board is active it receives the key in place of the cursor; the speed and
			// menu keys below are handled either way.
			if (Board.active)Board.onKey(code);else{
				CursorController.cursorCooldown = 0;
				CursorController.handleKey(code);
			}
			
			switch (code) {
			// Key 17 cycles speed 24, 48, 96 and back to 24; a speed outside those three is left
			// unchanged.
			case 17:
				switch (Display.gameSpeed) {
				case 24:
					Display.setGameSpeed(48);
					break;
				case 48:
					Display.setGameSpeed(96);
					break;
				case 96:
					Display.setGameSpeed(24);
				}
				break;
			case 18:
				// Key 18 opens the in-game menu in state 12 with its history reset, and an active
				// board also receives the key.
				state = 12;
				//reset menu history
				MenuItem.historyIndex=0;
				for(int i=1;i<MenuItem.history.length;i++){
					MenuItem.history[i]=-1;
				}							
				if (Board.active)Board.onKey(code);
				break;
			}
			return;
		case 2:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 110:
		case 111:
		case 112:
		case 113:
		case 115:
			MenuScreen.onKey(code);
			break;
		case 5:
			CursorController.cursorCooldown = 0;
			CursorController.handleKey(code);
			return;
		// In states 1003 and 1008 any non-negative key code acts: 1003 exits the application, 1008
		// starts loading the menu map.
		case 1003:
			if(code>=0)MenuScreen.exitApp();
			break;
		case 1008:
			if(code>=0)restartLoad();
			break;	
		}
	}

	/**
	 * Returns false only for gameplay states 1 and 5 and in-game menu states 2, 4 and 6 to 9;
	 * every boot and main-menu state reports true.
	 */
	public final boolean isOverlayBlocking() {
		switch (state) {
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			return false;
		}
		return true;
	}

	/**
	 * Takes a free slot and starts its effect with lineId and half the screen height; when pop
	 * returns a negative value the request is dropped.
	 */
	public static void spawnUnit(int lineId) {
		int slot;
		if ((slot = unitPool.pop()) >= 0) {
			units[slot].start(lineId, 1, 7, Display.screenHeight >> 1);
		}
	}	


	/**
	 * Creates the screen-sized image only when buffering is on and none exists; any Throwable
	 * leaves no buffer and turns buffering off, and nothing in this class turns it back on.
	 */
	private static void createBackBuffer() {
		if(bufferEnabled==true){ 
			try{
				if(backBuffer==null){
					int w=Display.screenWidth;
					int h=Display.screenHeight;
					backBuffer=Image.createImage(w, h);
					backBufferOrientation=1;
					if(w>h)backBufferOrientation=0;		
				}
	
			}catch (Throwable t){
				backBuffer=null;
				bufferEnabled=false;
			}
		}
	}

	private static void drawBottomBar(Graphics g, int label){	
				
		// Both bottom-bar helpers draw in an 18-pixel strip at the foot of the screen; sprite
		// decorations need a non-zero control mode, normal mode and a screen that is not small,
		// while the label is always drawn.
		int y=Display.screenHeight-18; 
		if(Display.controlMode!=0&&params[RECORDOFFSET_MUTESOUNDS]==0&&(!GameCanvas.smallScreen)){
			SpriteAtlas.drawSpriteRaw(g, 35, 0, Display.screenWidth-(16+30), y);
			SpriteAtlas.drawSpriteRaw(g, 31, 0, Display.screenWidth-(16+14), y);				
		}
		
		TextRenderer.drawText(g,label,Display.screenWidth-2,y+1,-1,2,1);
	}	
	private static void drawBottomBarButton(Graphics g, int label){
		
		int y=Display.screenHeight-18; 
		if(Display.controlMode!=0&&params[RECORDOFFSET_MUTESOUNDS]==0&&(!GameCanvas.smallScreen)){
			SpriteAtlas.drawSpriteRaw(g, 31, 0, -10, y);
			SpriteAtlas.drawSpriteRaw(g, 31, 0, 26, y);
			SpriteAtlas.drawSpriteRaw(g, 35, 1, 62, y);
		}
		
		TextRenderer.drawText(g,label,0,y+1,-1,2,0);		
	}
	
	/**
	 * Draws funds near the top right, then from x 2 rightwards: wave icon, current wave, text 115,
	 * the fixed number 25, a 5-pixel gap, lives icon, 13 pixels on, lives count. x grows by the
	 * width each drawNumber call returns.
	 */
	private static void drawHud(Graphics g){
		int x;
		
		int y=-18;

		if(Display.controlMode>0&&params[RECORDOFFSET_MUTESOUNDS]==0&&(!GameCanvas.smallScreen)){
			SpriteAtlas.drawSpriteRaw(g, 31, 0, Display.screenWidth-(16+20), y);
			
			SpriteAtlas.drawSpriteRaw(g, 31, 0, 0, y);
			x=SpriteAtlas.getSpriteWidth(31);	
		
			SpriteAtlas.drawSpriteRaw(g, 31, 0, x, y);
			
			SpriteAtlas.drawSpriteRaw(g, 35, 1,x+SpriteAtlas.getSpriteWidth(31), y);
			
			SpriteAtlas.drawSpriteRaw(g, 35, 0, Display.screenWidth-54, y);
		}

		TextRenderer.drawNumber(g,currentMap.game.funds[mapLayer], Display.screenWidth-(16*3+2),0,1,2);

		x = 2;
		y = 0;

		// waves
		SpriteAtlas.drawSpriteRaw(g, 30, 1, x, y);

		x += SpriteAtlas.getSpriteWidth(30);
		x += TextRenderer.drawNumber(g, currentMap.game.waves.currentWave, x, y,0,2);
		TextRenderer.drawText(g, 115, x, y,0,1,0);
		x += TextRenderer.getTextWidth(115);
		x += TextRenderer.drawNumber(g, 25, x, y,0,2);

		// lives
		x += 5;
		SpriteAtlas.drawSpriteRaw(g, 30, 0, x, y);

		x += 13;
		// Lives come from the opposite index: layer 0 reads lives[1], any other layer reads
		// lives[0].
		int playerIndex=0;
		if(mapLayer==0)playerIndex=1;
		TextRenderer.drawNumber(g, currentMap.game.lives[playerIndex], x, y,0,2);
	}

	/**
	 * Returns once to the state saved by enterMenu and clears it, so a second call does nothing.
	 */
	public final void restoreState() {
		if (pendingState >= 0) {
			state = pendingState;
			pendingState = -1;
		}
	}

	public final void enterMenu() {
		// Only states 1 to 98 open the menu; state 5 is remembered for restoreState, state 1 is
		// not, and the history index becomes -1.
		if(state>0&& state<99){
			if(state==5)
				pendingState=state;
			
			state = 12;
			MenuItem.historyIndex=-1;
		}
	}

	public static final int RECORDOFFSET_ALLOWINFO=0;
	public static final int RECORDOFFSET_RUN=1;
	public static final int RECORDOFFSET_UID=2;
	public static final int RECORDOFFSET_SUBMITHS=3;
	public static final int RECORDOFFSET_LASTCAMPAIGNMAP=5;
	public static final int RECORDOFFSET_HASSERVLETS=6;
	public static final int RECORDOFFSET_MUTESOUNDS=7;
	public static final int RECORDOFFSET_ENABLEVIBRATION=8;
	public static final int RECORDOFFSET_ENABLELIGHTS=9;
	public static final int RECORDOFFSET_ENABLEUPDATE=10;
	public static final int RECORDOFFSET_LOADMAP=12;
	public static final int RECORDOFFSET_DIFFICULTY=13;
	public static final int RECORDOFFSET_UTC=14;
	public static final int RECORDOFFSET_CURRENTMAP=15;

	private static void loadSettingsData(){
		if(params==null){
			// Runs once per session because params stays non-null afterwards. A stored record is
			// read as 16 four-byte ints, 64 bytes, and the run count rises by one.
			params = new int[16];
			Display.fpsStatistics=new int[48];
			
			byte[] data;
			int idx=0;
			if( (data=RecordStorage.readBytes("params"))!=null){
				idx=0;
				for(int i=0;i< params.length;i++){
					byte d1=data[idx++];
					byte d2=data[idx++];
					byte d3=data[idx++];
					byte d4=data[idx++];
					params[i]=RandomUtil.bytesToInt(d1,d2,d3,d4);
				}
				
				//increase no of ups
				params[RECORDOFFSET_RUN]++;
				new StringBuffer().append("RMS: RMS_UNIQUE_ID==").append(params[RECORDOFFSET_UID]).toString();
				new StringBuffer().append("RMS: RMS_START_UPS==").append(params[RECORDOFFSET_RUN]).toString();
			}else{
				//unique id from the current time
				params[RECORDOFFSET_UID]=RandomUtil.abs((int)System.currentTimeMillis());
				new StringBuffer().append("RMS: setting RMS_UNIQUE_ID==").append(params[RECORDOFFSET_UID]).toString();
				
				//construct default data
				
				params[RECORDOFFSET_LASTCAMPAIGNMAP]=-1;
				
				params[RECORDOFFSET_ALLOWINFO]=0;//allow info
				
				params[RECORDOFFSET_SUBMITHS]=Integer.MAX_VALUE;//submit hs	
				
				params[RECORDOFFSET_RUN]=1;//no of ups
				
				params[RECORDOFFSET_HASSERVLETS]=1;
				
				params[RECORDOFFSET_CURRENTMAP]=0;
				
				params[RECORDOFFSET_DIFFICULTY]=-1;
				
				params[RECORDOFFSET_MUTESOUNDS]=0;
				
				params[RECORDOFFSET_LOADMAP]=-1;
								
				params[RECORDOFFSET_ENABLEVIBRATION]=0;
				
				params[RECORDOFFSET_ENABLELIGHTS]=-1;
				
				params[RECORDOFFSET_ENABLEUPDATE]=0;		

				params[RECORDOFFSET_UTC]=0;

			}	
		    
			// Frame statistics load separately as 48 four-byte ints, 192 bytes; with no stored
			// record they stay all zero.
			if( (data=RecordStorage.readBytes("fpsstatistics"))!=null){
				idx=0;
				for(int i=0;i< Display.fpsStatistics.length;i++){
					byte d1=data[idx++];
					byte d2=data[idx++];
					byte d3=data[idx++];
					byte d4=data[idx++];
					Display.fpsStatistics[i]=RandomUtil.bytesToInt(d1,d2,d3,d4);
				}	
			}			
		}		
	}
	
	/**
	 * Writes both records in the four-bytes-per-int layout loadSettingsData reads, so the count
	 * and order of ints must match on both sides; params must already be loaded.
	 */
	public static void saveSettings() {
		byte[] data =new byte[4*params.length];
        byte[] rec;
        int idx=0;
		for (int i = 0; i < params.length; i++) {
            rec=RandomUtil.intToBytes(params[i]);
            data[idx++]=rec[0];
            data[idx++]=rec[1];
            data[idx++]=rec[2];
            data[idx++]=rec[3];            
		}
		RecordStorage.writeBytes("params", data);	
		
		data =new byte[4*Display.fpsStatistics.length];
		idx=0;
		for (int i = 0; i < Display.fpsStatistics.length; i++) {
            rec=RandomUtil.intToBytes(Display.fpsStatistics[i]);
            data[idx++]=rec[0];
            data[idx++]=rec[1];
            data[idx++]=rec[2];
            data[idx++]=rec[3];            
		}
		RecordStorage.writeBytes("fpsstatistics", data);			
	}

	public final void exit() {
		// Setting state to -1 first keeps update and handleKey from acting on any later call.
		state = -1;
		saveSettings();
		System.gc();
	}

	private static boolean isSupported() {
		return true;
	}

	private static String getDeviceModel() {
		String m = null;
		// Prefers the platform property unless it is the generic value j2me, then falls back to
		// the device model property.
		m = System.getProperty("microedition.platform");
		if (m != null && m.equals("j2me"))
			m = null;

		String m2 = System.getProperty("device.model");

		return m != null ? m : m2;
	}
	
	/**
	 * The first out-of-memory error turns reduced mode on, saves it and reboots through state
	 * 1002; if it was already on, settings are saved and state 1003 waits for a key to exit. The
	 * saved flag makes later launches start reduced too.
	 */
	public static void onOutOfMemory(){
		if(params[RECORDOFFSET_MUTESOUNDS]==1){
			saveSettings();
			state=1003;
		}else{
			params[RECORDOFFSET_MUTESOUNDS]=1;
			saveSettings();
			state=1002;
		}
	}
	
	/**
	 * Sends the next update to state 1009 with mapType 2, which loads the menu.
	 */
	public static void restartLoad(){
		mapType=2;
		state=1009;
	}
		
	
	private static void drawBackground(Graphics g){
		
		 g.setColor(0,0,0);
		 g.fillRect(0,0, Display.screenWidth, Display.screenHeight);

		// tile the screen with cycling animation frames
		int dx = 0, dy;
		int incx = SpriteAtlas.getSpriteWidth(31);
		int incy = SpriteAtlas.getSpriteHeight(31);
		// The frame advances per tile and wraps after 5, starting from frameCounter mod 6, so
		// neighbouring tiles differ and the pattern shifts as the counter moves.
		int frameNo = Display.frameCounter % 6;

		for (dy = 0; dy < Display.screenHeight; dy += incy) {
			for (dx = 0; dx < Display.screenWidth; dx += incx) {
				SpriteAtlas.drawSpriteRaw(g, 31, frameNo, dx,
						dy);
				if (++frameNo > 6 - 1)
					frameNo = 0;
			}
		}
		
	}

		/**Draws the loading and splash screens*/
		private static void drawSplash(Graphics g) {
					
			switch (state) {			
			case 1006:
			case 1007:
			case 1008:
			if(splashImages!=null){
				//draw background noise
				int x=0,y;
				int incx=36;
				int incy=36;
				int frameNo=Display.frameCounter%6;			
			
				for(y=0;y<Display.screenHeight;y+=incy){
					for(x=0;x<Display.screenWidth;x+=incx){
						splashImages[1].draw(g,frameNo,x,y);
						if(++frameNo>5)frameNo=0;
					}
				}		
				//draw logo and gear animation
				int step=Display.tickCounter%9;
				int frame=step/3;			
				int cx=Display.screenWidth>>1;
				int cy=Display.screenHeight>>1;
				splashImages[0].draw(g,0,cx-splashImages[0].halfWidth,cy-splashImages[0].halfHeight);
				splashImages[2].draw(g,frame,cx-splashImages[2].halfWidth,cy-splashImages[2].halfHeight);			
			}else{
				//draw black screen
				g.setColor(0,0,0);
				g.fillRect(0,0,Display.screenWidth,Display.screenHeight);			
			}
			
			// Text may be unloaded, as after state 1002, so the title and progress text wait until
			// it is loaded.
			if(TextRenderer.texts==null)return;
			
			TextRenderer.drawText(g, 140, Display.screenWidth>>1, Display.screenHeight>>3,-1,2,2);				

			int y=Display.screenHeight-(Display.screenHeight>>3)-TextRenderer.getLineHeight();

			if(state!=1008){
				//draw progress text	
				//draw progress bar
				int ww,hw;
				
				ww=TextRenderer.getTextWidth(32);
				hw=Display.screenWidth>>1;
				
				if(ww>0){
					g.setColor(80,120,80);
					// The bar grows with loadPercent across the width of text 32: for text 120
					// pixels wide at 50 percent it is 60 pixels long, 3 high, 17 below the text
					// line.
					g.fillRect((hw-(ww>>1)),y+17, (SpriteAtlas.loadPercent*ww/100), 3);
				}		
				
				TextRenderer.drawText(g, 32, hw, y,-1,2,2);
					
	
			}else{
				// In state 1008 the key prompt depends on whether the device reports pointer
				// events.
				if(GameCanvas.pointerEvents){
					TextRenderer.drawText(g, 158, Display.screenWidth>>1, y, -1,2,2);
				}else{
					TextRenderer.drawText(g, 31, Display.screenWidth>>1, y, -1,2,2);
				}
				
					
			}
			break;				
			case 1011:
			g.setColor(0,0,0);
			g.fillRect(0,0,Display.screenWidth,Display.screenHeight);				
			if(splashImages!=null)splashImages[3].draw(g,0,(Display.screenWidth>>1)-(splashImages[3].frameWidth>>1),(Display.screenHeight>>1)-(splashImages[3].frameHeight>>1));		
			break;		
			case 1012:
			g.setColor(0,0,0);
			g.fillRect(0,0,Display.screenWidth,Display.screenHeight);
			if(splashImages!=null)splashImages[4].draw(g,0,(Display.screenWidth>>1)-(splashImages[4].frameWidth>>1),(Display.screenHeight>>1)-(splashImages[4].frameHeight>>1));
		}
		}
		
		private static void loadSplashImages(){
			// Images load only in normal mode; in reduced mode splashImages stays null and each
			// splash state draws plain black.
			if(params[RECORDOFFSET_MUTESOUNDS]==0){
				splashImages=new Sprite[5];
				splashImages[3]=new Sprite("/ovi_splash2.png",1,0);
				splashImages[4]=new Sprite("/ovi_splash.png",1,0);
				splashImages[3].load(0);
				splashImages[4].load(0);
					
				splashImages[0]=new Sprite("/robodef_logo.png",1,0);
				splashImages[1]=new Sprite("/back_noise.png",6,0);
				splashImages[2]=new Sprite("/robodef_logo-gear.png",3,0);
				splashImages[0].load(0);
				splashImages[1].load(0);
				splashImages[2].load(0);
			}
		}
		
		public static boolean isFlagSet(int idx){
			// Index 0 always counts as set; index n tests bit n-1 of the ALLOWINFO value, so index
			// 3 tests mask 4.
			if(idx==0)return true;
			
			int flag=1<<(idx-1);
			
			if((params[RECORDOFFSET_ALLOWINFO]&flag)==flag)
			{
				return true;		
			}
			
			return false;  	
		}
		
		private void handleResize(){
			// Acts only once an orientation has been handled and the current one differs; it
			// rebinds camera and screen rectangle to the new size, rebuilds input buttons and
			// records the orientation.
			if(Display.handledOrientation!=-1&&Display.handledOrientation!=Display.orientation){
				
				if(currentMap!=null){
					Camera.setMap(currentMap.game);
					currentMap.game.screenRect.set(0,0,Display.screenWidth,Display.screenHeight);
				}					
				InputController.initButtons();
				Display.handledOrientation=Display.orientation;
				
				// The buffer is rebuilt only when buffering is on, one was created and its
				// orientation no longer matches; the old one is dropped and collected first so two
				// full-screen images are never held together.
				if(bufferEnabled==true&&backBufferOrientation!=-1&&backBufferOrientation!=Display.orientation){
					backBuffer=null;
					System.gc();
					createBackBuffer();
					resizePending=false;
				}
				
				
			}			
		}
}
