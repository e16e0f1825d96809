/*
 * Runs the whole game from one static integer, state, which update advances once per frame and
 * which render and onKeyPressed read to choose what to draw and how keys act. Startup goes 1001,
 * then 1002 (reduced mode) or 1005, then 1006, 1007 and 1008; a key press in 1008 starts a load in
 * 1009, which leads to gameplay through 1010 and then 1, or to menu state 101. Network screens
 * live in the 200s, with 297 as the error screen and 298 as the disconnect step. Settings are 19
 * ints kept in the "params" store; loadSettings reads them once and saveSettings writes them. The
 * loaded map, network client, text panel and offscreen buffer are shared static fields that many
 * states read and reset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game state machine. Orchestrates state transitions,
 * input routing, dialog handling, and network coordination.
 * State integers: 1-99 gameplay, 100-199 menu, 200-299 network, 1000+ loading.
 */
public final class GameState extends Screen {

   // === Static Fields ===

   // Current state integer
   public static int state;

   // Pending state to resume after returning from the background
   public static int pendingState = -1;

   // Load mode: 0=level, 2=menu
   public static int loadMode = 2;

   // Load argument (level index)
   public static int loadArg = 0;

   // The player's side of the loaded map
   public static LevelState playerSide = null;

   // The enemy's side of the loaded map
   public static LevelState enemySide = null;

   // --- Network state ---

   // Network client of the current session
   public static NetworkClient networkClient;

   // Input field target routing (0=player name, 1=password, 2=chat message, 3=menu text)
   public static int inputTarget = 0;

   // Frames to wait before the next hello request
   public static int delayFrames = 400;

   // Error message text
   public static String errorMessage;

   // Error message index
   public static int errorCode;

   // Text panel for the network room's messages
   public static MessageLog textPanel;

   /**
    * Platform property value, or the device model when the platform property is missing or reads
    * "j2me"; set once in state 1001.
    */
   public static String deviceModel;

   // === Layer Data ===

   // Sprite sheets of the loading screen (logo, background noise, gear)
   private static TileSheet[] splashSheets;

   // Loaded map for gameplay or the menu background
   public static MapLoader world;

   // Pending input dialog
   public static TextInputScreen dialog = null;

   // === Offscreen Buffer ===

   public static Image offscreenImage;

   /**
    * Graphics of offscreenImage; allocOffscreen creates it together with the image, and every path
    * that drops the image drops this too.
    */
   public static Graphics offscreenGraphics;

   // Whether the offscreen buffer is enabled
   public static boolean offscreenEnabled = true;

   // Offscreen buffer ready flag
   public static boolean doubleBufReady = false;

   // Orientation when the image was created (for change detection)
   public static int offscreenState = -1;

   // === Configuration array — maps setting indices ===
   public static int[] settings;
   /**
    * IMEI read in state 1001; a null or empty value stops startup at storage error state 1013, and
    * loadSettings splits it into settings slots 11 to 14.
    */
   public static String phoneId = "";
   /**
    * Polled by states 114 and 115 through its result field, where 0 means still running; state 114
    * treats 2 as done and 1 as canceled, and both states clear the field once the task ends.
    */
   public static Sms loadTask = null;
   public static String licenseKey = "";
   public static String displayName;
   /**
    * Either 0 or 1, recomputed by updateDayCycle in state 1005.
    */
   public static int dayCycle;
   /**
    * Stays "0" unless loadRegistration finds the store; saveRegistration replaces it.
    */
   public static String registrationCode = "0";

   // === Instance Methods ===

   public GameState(GameCanvas canvas) {
      // Startup begins at 1001, so the first update reads the IMEI and settings before anything is
      // drawn.
      super(canvas);
      state = 1001;
      // LicenseChecker.loadSettings runs only when isLicensed passes.
      if (isLicensed()) {
         LicenseChecker.loadSettings();
      }
   }

   /**
    * Processes queued input first and checks orientation next, so the state step of this frame
    * sees current keys and screen size; the message box is updated last, after any state change
    * this frame made.
    */
   public final void update() {
      InputHandler.processQueue();
      checkResize();

      // Queued network work is retried every frame while a client exists, in every state.
      if(networkClient != null) {
         networkClient.retryQueued();
      }

      switch(state) {
      case 1: // STATE_RUNNING (normal gameplay)
      case 2: // STATE_PAUSED
         // Each pair of key slots folds into one code: holding slot 15 or slot 4 sends 15 to
         // Buttons, so either key has the same effect.
         if(keys[15] || keys[4]) {
            Buttons.handleKey(15);
         }
         if(keys[13] || keys[6]) {
            Buttons.handleKey(13);
         }
         if(keys[12] || keys[2]) {
            Buttons.handleKey(12);
         }
         if(keys[14] || keys[8]) {
            Buttons.handleKey(14);
         }
         Buttons.update();
         // No null check here, because states 1 and 2 expect a map loaded by state 1009 with
         // loadMode 0.
         world.tick();
         HudPanel.updateParticles();
         break;
      // These states run the campaign overlay while the map keeps ticking underneath.
      case 3:
      case 5:
      case 6:
         CampaignMap.update();
         world.tick();
         HudPanel.updateParticles();
         break;
      // Only the campaign overlay is updated here; the map is not ticked.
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
         CampaignMap.update();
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
      case 111: // Menu states — keep the background map alive
         // The menu background map is null in reduced mode or on small screens, so the tick is
         // guarded.
         if(world != null) {
            world.tick();
         }
         CampaignMap.update();
         break;
      case 112:
      case 113:
      case 116:
      case 117:
      case 119:
      case 121:
      case 122:
         // Keep background alive
         if(loadMode == 2 && world != null) {
            world.tick();
         }
         CampaignMap.update();
         break;
      case 114:
         CampaignMap.update();
         if(loadTask.result == 2) { // Done
            // A spawnMode above 1 is added to settings[6], reset to 1 and saved at once, so the
            // gain survives a restart; for example, spawnMode 3 with settings[6] at 1 leaves 4.
            if (MenuItem.spawnMode > 1) { settings[6] += MenuItem.spawnMode; MenuItem.spawnMode=1; saveSettings();}
            // Blocks the game thread for one second before returning to state 9.
            try{Thread.sleep(1000);}catch(final InterruptedException e){e.printStackTrace();}
            loadTask = null;
            state = 9;
         }
         else if(loadTask.result == 1) { // Canceled
            state = 9;
            loadTask = null;
         }
         break;
      case 115:
         CampaignMap.update();
         // Any nonzero result ends the task and returns to menu state 101.
         if (loadTask.result != 0) {
            loadTask = null;
            state = 101;
         }
         break;
      case 118: // Key Restore request
         // A restore request needs a network client; if none can be started, state 119 is shown.
         if(startActivator()) {
            NetworkClient.statsResult = null;
            // The address comes from the application setting, with a built-in default when the
            // setting is absent.
            final String gameUrl = NetworkClient.getSetting("Key-Restore-URL", "http://keys.example/kr/kr.php?jcode=1");
            // The phone number is the trimmed text of campaign item 51.
            final String phone = CampaignMap.findItem(51).text.trim();
            // The post body combines the phone number, a fixed text and phoneId passed through
            // encodeLetters.
            final String postData = "phone=" + phone + "&newtext=" + ("C" + "C" + "B" + "T+" + "r" + "b" + "d" + "e" + "f" + "+" + "a" + "g" + "o" + "n" + "e" + "r+") + LicenseChecker.encodeLetters(GameState.phoneId);
            NetworkClient.postStatistics(gameUrl, postData, false, true);
            // statsBusy is raised here so state 120 waits for the reply instead of reading a stale
            // result.
            NetworkClient.statsBusy = true;
            String logLine = "Key Restore request adress: " + gameUrl;
            logLine = "Key Restore post: " + postData;
            state = 120;
         } else {
            state = 119;
         }
         break;
      case 120: // Key Restore wait
         if (NetworkClient.statsBusy) {
            // Keep background alive
            if(loadMode == 2 && world != null) {
               world.tick();
            }
            CampaignMap.update();
         } else if(NetworkClient.statsResult != null && !NetworkClient.statsResult.equals("")) {
            final String response = NetworkClient.statsResult;
            String marker = "Key:";
            final int markerIndex = response.indexOf(marker);
            if(markerIndex >= 0) {
               final String key = response.substring(markerIndex + marker.length(), response.length());
               // Four parts of the key are stored in slots 15 to 18 and saved right away, so a
               // restored key persists.
               settings[15] = LicenseChecker.parseKey(key, 15);
               settings[16] = LicenseChecker.parseKey(key, 16);
               settings[17] = LicenseChecker.parseKey(key, 17);
               settings[18] = LicenseChecker.parseKey(key, 18);
               saveSettings();
               String logLine = "Inet Activation: Key entered = " + key;
               NetworkClient.statsResult = null;
               state = 122;
               break;
            }
            // A nonempty reply without the marker leads to state 121.
            state = 121;
         } else if(NetworkClient.statsResult != null) {
            // Reached only when the result is an empty string.
            state = 119; // No connection
         }
         break;
      case 201: // Network start
         // Collects garbage before state 202 allocates the network client.
         System.gc();
         state = 202;
         break;
      case 202: // Network init
         if(startActivator()) {
            // The result is ignored, so textPanel can stay null; state 253 checks for that before
            // drawing messages.
            createTextPanel();
            state = 203;
         } else {
            state = 297;
         }
         break;
      case 203: // Network hello
         if(networkClient != null) {
            // The state moves to 204 before the hello is sent, so the wait countdown starts even
            // if no reply arrives.
            state = 204;
            networkClient.sendHello();
         }
         break;
      case 204: // Network wait
         // Counts delayFrames down to zero, then returns to 203 and refills it to 400, so the
         // hello repeats every 400 frames while the state stays in 203 and 204.
         if(delayFrames > 0) {
            --delayFrames;
         } else {
            state = 203;
            delayFrames = 400;
         }
         break;
      case 205:
         state = 206;
         break;
      case 206:
         CampaignMap.update();
         break;
      case 208:
         CampaignMap.update();
         break;
      case 209:
         CampaignMap.update();
         break;
      case 250: // Network leave room
         if(networkClient != null) {
            // The leave request is sent once, because the state moves on to 251 in the same step.
            networkClient.sendLeaveRoom();
            state = 251;
         }
         break;
      case 254:
         if(networkClient != null) {
         }
         break;
      case 298: // Disconnect
         if(networkClient != null) {
            // The client is dropped, and the menu loadMode is set so that state 102 shows the
            // menu.
            networkClient.disconnect();
            networkClient = null;
         }
         loadMode = 2;
         state = 102;
         break;
      case 1001: // Platform init
         MathUtil.loading = true;

         phoneId = LicenseChecker.getImei();
         // Without an IMEI, startup stops at 1013 and settings are never loaded.
         if(GameState.phoneId == null || GameState.phoneId.equals(""))
         {
            state = 1013;
            break;
         }

         deviceModel = detectDeviceModel();

         // Must follow the IMEI read, because loadSettings fills slots 11 to 14 from phoneId.
         loadSettings();
         // settings[7] is 1 after showMemoryError switched to reduced mode; that path goes through
         // 1002, which frees sprites, the map and the buffer before the images load again.
         state = (settings[7] == 1) ? 1002 : 1005;
         // A stored detail level of 0 or more turns off automatic detail and is used directly; -1
         // keeps automatic detail.
         if (settings[9] >= 0) {
            autoPhase = false;
            detailLevel = settings[9];
         }
         Screen.setMode(96);
         break;
      case 1002:
         MathUtil.loading = true;

         // Releases everything loaded so far and turns off the offscreen buffer, so a reload after
         // an out-of-memory error starts from empty memory.
         SpriteBank.reset();
         splashSheets = null;
         world = null;
         offscreenImage = null;
         offscreenEnabled = false;

         FontText.reset();

         state = 1005;
         break;
      case 1005:
         updateDayCycle();
         FontText.init();
         // In reduced mode loadSplash does nothing, and splashSheets stays null, so drawLoading
         // just fills the screen black.
         loadSplash();

         MathUtil.loading = false;

         state = 1006;
         break;
      case 1006: // Load images
         // loadNext loads one step per frame and returns a percentage; the state stays in 1006
         // until it reaches 100, so the loading screen is redrawn between steps.
         if(SpriteBank.loadNext(settings[7]) >= 100) {
            System.gc();
            state = 1007;
         }
         break;
      case 1007: // Offscreen buffer
         // The offscreen buffer is created only in full mode; reduced mode clears it.
         if(settings[7] == 0) {
            allocOffscreen();
         } else {
            offscreenImage = null;
            offscreenEnabled = false;
         }

         loadRegistration();

         CampaignMap.mainMenu.verify();
         System.gc();

         state = 1008;
         Screen.setMode(24);
         break;
      case 1010: // Center the view on the start point
	 // The camera origin is the first enemy-side marker in pixels minus half the screen; for
	 // example, marker (10, 5) with tileSize 16 on a 240 by 320 screen gives x 160 - 120 = 40 and
	 // y 80 - 160 = -80.
	 int xLoc = (enemySide.markers[0].x * TowerMap.tileSize) - (Screen.screenWidth >> 1);
	 int yLoc = (enemySide.markers[0].y * TowerMap.tileSize) - (Screen.screenHeight >> 1);
	 // Adding half the screen back puts the cursor on the marker's own pixel position.
	 Buttons.setCursorPosition(xLoc + (Screen.screenWidth >> 1), yLoc + (Screen.screenHeight >> 1));
	 Camera.moveTo(xLoc, yLoc, true, true);
         state = 1;
	 break;
      case 1009: // Load map/data
         try {
            MessageBox.reset();
            switch(loadMode) {
            case 0: // Level
               // For a level, side 1 is the player and side 0 the enemy; state 1010 then centers
               // on the enemy side's first marker.
               world = new MapLoader(loadArg, 0);
               playerSide = world.map.sides[1];
               enemySide = world.map.sides[0];
               state = 1010;
               break;
            case 2: // Menu
               // The splash sheets are no longer needed once the menu loads, so they are freed
               // here.
               if(splashSheets != null) {
                  splashSheets = null;
                  System.gc();
               }
               // The menu background map is loaded only in full mode on a screen that is not
               // small; otherwise render falls back to drawBackground.
               if(settings[7] == 0 && !GameCanvas.smallScreen) {
                  world = new MapLoader(0, 2);
               } else {
                  world = null;
               }
               state = 101;
               break;
            default:
               break;
            }
         } catch(final Throwable e) {
            // Running out of memory goes to showMemoryError, which either reloads in reduced mode
            // or shows state 1003; any other failure reloads the menu through retryLoad.
            if(e instanceof OutOfMemoryError) {
               showMemoryError();
            } else {
               retryLoad();
            }
         }
         System.gc();
         break;
      default:
         break;
      }

      // The message box is updated in every state, after the state step.
      if(MessageBox.visible) {
         MessageBox.update();
      }
   }

   /**
    * Each case paints the full frame for its state; the default case covers the menu and campaign
    * states and blacks out every other state without a case.
    */
   public final void render(final Graphics g) {
      switch(state) {
      case 1: // STATE_RUNNING
      case 2: // STATE_PAUSED
         if(world != null) {
            world.map.render(g);
            Buttons.render(g);
            HudPanel.render(g);
         }
         if(MessageBox.visible) {
            MessageBox.paint(g);
         }
         return;
      case 3:
      case 5:
      case 6:
         world.map.render(g);
         CampaignMap.render(g);
         HudPanel.render(g);
         if(MessageBox.visible) {
            MessageBox.paint(g);
         }
         return;
      case 201:
      case 202:
      case 203:
      case 204:
      case 205:
         // Network status screen
         drawBackground(g);
         drawBottomRight(g, 53);
         drawFooter(g);
         FontText.drawLines(g, 126, 5, 5, 2, 0);
         if(state <= 202) {
            break;
         }

         FontText.drawLines(g, 95, 5, 20, 2, 0);
         FontText.drawLines(g, 25, 5, 35, 2, 0);
         if(state <= 204) {
            break;
         }

         FontText.drawLines(g, 26, 5, 50, 2, 0);
         break;
      case 206:
         drawBackground(g);
         CampaignMap.render(g);
         drawBottomRight(g, 53);
         drawFooter(g);
         if(networkClient != null) {
            // Server info sits 20 px above the bottom edge, above the bottom-right label.
            FontText.drawText(g, networkClient.serverInfo, 5, Screen.screenHeight - 5 - 15, 1, 0);
         }
         break;
      case 207:
         drawBackground(g);
         drawBottomRight(g, 53);
         drawFooter(g);
         FontText.drawLines(g, 128, 5, 5, 2, 0);
         break;
      case 208:
         drawBackground(g);
         CampaignMap.render(g);
         drawBottomRight(g, 17);
         drawFooter(g);
         if(networkClient != null) {
            FontText.drawText(g, networkClient.serverInfo, 5, Screen.screenHeight - 5 - 15, 1, 0);
         }
         break;
      case 209:
         drawBackground(g);
         CampaignMap.render(g);
         break;
      case 250:
      case 251:
      case 252:
         drawBackground(g);
         FontText.drawLines(g, 127, 5, 5, 2, 0);
         drawBottomRight(g, 53);
         drawFooter(g);
         break;
      case 253: // Room panel
         drawBackground(g);
         if(textPanel != null && textPanel.messages != null) {
            int row = 0;
            int line;
            // drawText returns the number of rows it used, so a wrapped message pushes the next
            // one down by 15 px per row.
            for(line = 0; line < textPanel.messages.length; ++line) {
               if(textPanel.messages[line] != null && !textPanel.messages[line].equals("")) {
                  // Messages that start with a tab character (code 9) use style 1, and all others
                  // use style 2.
                  if(textPanel.messages[line].charAt(0) != 9) {
                     row += FontText.drawText(g, textPanel.messages[line], 5, 5 + row * 15, 2, 0);
                  } else {
                     row += FontText.drawText(g, textPanel.messages[line], 5, 5 + row * 15, 1, 0);
                  }
               }
            }
         }
         if(networkClient != null) {
            drawBottomRight(g, 53);
            // The bottom-left label is shown only while no leave has been requested, which matches
            // the condition under which key 17 sends ready.
            if(!networkClient.leaveRequested) {
               drawBottomLeft(g, 95);
            }
         } else {
            // Without a client, label 52 replaces label 53.
            drawBottomRight(g, 52);
         }
         drawFooter(g);
         break;
      case 254:
      case 255:
         drawBackground(g);
         drawBottomRight(g, 17);
         drawFooter(g);
         FontText.drawLines(g, 151, 5, 5, 2, 0);
         break;
      case 297: // Message Box
         // Error screen
         drawBackground(g);
         drawBottomRight(g, 53);
         drawFooter(g);
         // A message string takes priority over the indexed text line errorCode.
         if(errorMessage != null) {
            FontText.drawText(g, errorMessage, 5, 5, 2, 0);
         } else {
            FontText.drawLines(g, errorCode, 5, 5, 2, 0);
         }
         break;
      case 298: // Disconnect
         drawBackground(g);
         break;
      case 1003:
         // Out of memory error
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
         g.setColor(200, 0, 0);
         // Lines are stacked by font height, and the first line starts one line down.
         final int lineHeight = g.getFont().getHeight();
         int y = 0;
         y += lineHeight;
         g.drawString("Not enough", 0, y, 0);
         y += lineHeight;
         g.drawString("memory even", 0, y, 0);
         y += lineHeight;
         g.drawString("for low", 0, y, 0);
         y += lineHeight;
         g.drawString("version.:((", 0, y, 0);
         y += lineHeight;
         g.drawString("Press any", 0, y, 0);
         y += lineHeight;
         g.drawString("key to quit...", 0, y, 0);
         return;
      case 1004:
      case 1006:
      case 1007:
      case 1008:
      case 1011:
      case 1012:
         // drawLoading draws only for 1006 to 1008, so states 1004, 1011 and 1012 leave the frame
         // undrawn.
         drawLoading(g);
         return;
      case 1009:
         drawBackground(g);
         return;
      case 1013:

         // Storage error
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
         g.setColor(200, 0, 0);
         final int textHeight = g.getFont().getHeight();
         int textY = 0;
         textY += textHeight;
         g.drawString("Cant get access", 0, textY, 0);
         textY += textHeight;
         g.drawString("to storage memory", 0, textY, 0);
         textY += textHeight;
         g.drawString("on this device, ", 0, textY, 0);
         textY += textHeight;
         g.drawString("sorry.", 0, textY, 0);
         textY += textHeight;
         g.drawString("Press any", 0, textY, 0);
         textY += textHeight;
         g.drawString("key to quit...", 0, textY, 0);
         return;

      default:
         // Paints black unless the state is 1 to 98 or 101 to 198; the remaining states draw the
         // map, or the tiled background when no map is loaded, with the campaign overlay on top.
         if((state <= 100 || state >= 199) && (state <= 0 || state >= 99)) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            break;
         }

         if(world != null) {
            world.map.render(g);
         } else {
            drawBackground(g);
         }
         CampaignMap.render(g);
         if(MessageBox.visible) {
            MessageBox.paint(g);
         }
         return;
      }
   }

   // === Static Methods ===

   // Handle key pressed in MIDP platform
   public static final void onKeyPressed(final int key) {
      switch(state) {
      case 1: // STATE_RUNNING
         // A visible message box takes the key; otherwise Buttons gets it, with moveCooldown reset
         // first.
         if(MessageBox.visible) {
            MessageBox.onKey(key);
         } else {
            Buttons.moveCooldown = 0;
            Buttons.handleKey(key);
         }
         // Keys 17 and 18 are handled here as well, whether or not the message box took the key.
         switch(key) {
         case 17:
            // With loadMode 1, key 17 opens the room panel; otherwise it cycles the screen mode
            // 24, 48, 96 and back to 24, and any other mode is left unchanged.
            if(loadMode == 1) {
               state = 253; // Room panel
            } else {
                  switch (Screen.currentMode) {
                  case 24: Screen.setMode(48); break;
                  case 48: Screen.setMode(96); break;
                  case 96: Screen.setMode(24); break;
                  }
            }
            break;
         case 18:
            // Key 18 switches to state 9, and a visible message box also receives the key.
            state = 9;
            if(MessageBox.visible) {
               MessageBox.onKey(key);
            }
            break;
         default:
            break;
         }
         break;
      case 2: // STATE_PAUSED
         Buttons.moveCooldown = 0;
         Buttons.handleKey(key);
         break;
      case 203:
      case 204:
      case 205:
      case 297:
         // Key 18 abandons the connection on the wait and error screens.
         if(key == 18) {
            state = 298; // Disconnect
         }
         break;
      case 206:
         if(key == 18) {
            state = 298;
            break;
         }
         CampaignMap.handleKey(key);
         break;
      case 207:
         if(key == 18) {
            // showInfo pings the server and moves to state 206.
            showInfo();
         }
         break;
      case 208:
         // The key still reaches CampaignMap after the switch to 209.
         if(key == 18) {
            state = 209;
         }
         CampaignMap.handleKey(key);
         break;
      case 209:
         CampaignMap.handleKey(key);
         break;
      case 250:
      case 251:
         if(key == 18) {
            returnToMenu();
         }
         break;
      case 252:
         if(key == 18) {
            showConfirm();
         }
         break;
      case 253: // Room panel
         if(key == 18) {
            if(networkClient != null) {
               // Key 18 returns to the game while a match is running, goes to state 208 when no
               // match is running, and disconnects when no client exists.
               if(networkClient.inGame) {
                  state = 1; // STATE_RUNNING
               } else {
                  returnToMenu();
               }
            } else {
               state = 298; // Disconnect
            }
         }
         // Key 17 sends ready once per press, and never after a leave was requested.
         if(key == 17 && networkClient != null && !networkClient.leaveRequested) {
            networkClient.sendReady();
         }
         if(key == 16 && textPanel != null) {
            showDialog(129, "", 2, 120, 0);
            break;
         }
         break;
      case 254:
         if(key == 18) {
            state = 102;
         }
         break;
      case 1003:
      case 1013:
         // Any key with a nonnegative code quits from the fatal error screens.
         if(key >= 0) {
            CampaignMap.exitApp();
         }
         break;
      case 1008:
         if(key >= 0) {
            // The first key press after loading starts the menu load in state 1009.
            retryLoad();
         }
         break;
      default:
         // Keys go to the campaign overlay only in menu states 101 to 198 and gameplay states 3 to
         // 98.
         if((state > 100 && state < 199) || (state > 2 && state < 99)) {
            CampaignMap.handleKey(key);
         }
         break;
      }
   }

   // Start loading from menu click
   public static void startLoad(final int arg, final int mode) {
      // settings[5] is reset to -1 but not saved here; the load itself runs on the next update in
      // state 1009.
      settings[5] = -1;
      loadArg = arg;
      loadMode = mode;
      state = 1009;
   }

   // Check if game accepts input
   public final boolean acceptsInput() {
      // Returns false in states 1, 2, 3, 5 and 6, and true in every other state.
      switch(state) {
      case 1:
      case 2:
      case 3:
      case 5:
      case 6:
         return false;
      default:
         return true;
      }
   }

   private static void allocOffscreen() {
      // Does nothing when the buffer is disabled or an image already exists; a failure clears the
      // image and its Graphics and turns the buffer off, so later calls return at once.
      if(!offscreenEnabled) {
         return;
      }
      try {
         if(offscreenImage == null) {
            offscreenImage = Image.createImage(Screen.screenWidth, Screen.screenHeight);
            offscreenGraphics = offscreenImage.getGraphics();
            // Remember which orientation the image was created for (0=landscape, 1=portrait)
            offscreenState = 1;
            if(Screen.screenWidth > Screen.screenHeight) {
               offscreenState = 0;
            }
         }
      } catch(final Throwable e) {
         offscreenImage = null;
         offscreenEnabled = false;
         offscreenGraphics = null;
      }
   }

   // Resume from background — restore pending state
   public final void resume() {
      // The saved state is restored once and then cleared to -1, so a second resume does nothing.
      if(pendingState >= 0) {
         state = pendingState;
         pendingState = -1;
      }
   }

   // Suspend for background — remember paused state and switch to state 9
   public final void pause() {
      // Only states 1 to 98 are suspended to state 9, and only state 2 is remembered, so any other
      // state stays at 9 after resume.
      if(state > 0 && state < 99) {
         if(state == 2) {
            pendingState = state;
         }
         state = 9;
      }
   }

   private static void loadSettings() {
      // Runs only once; a later call returns while settings already exists.
      if(settings != null) {
         return;
      }

      // Allocate store array
      settings = new int[19];
      // fpsStats is allocated with settings, so saveSettings, which checks only settings, can rely
      // on it.
      Screen.fpsStats = new int[48];

      byte[] stored = SaveData.readStore("params");
      if(stored != null) {
         int offset = 0;
         // Each value comes from four consecutive bytes, so the stored record must hold at least
         // 76 bytes.
         for(int index = 0; index < settings.length; offset += 4) {
            final int value = MathUtil.bytesToInt(stored[offset], stored[offset + 1], stored[offset + 2], stored[offset + 3]);
            settings[index] = value;
            ++index;
         }
         // Counts startups; the new value is written by the next saveSettings call.
         settings[1]++;
         String logLine = "RMS: RMS_UNIQUE_ID==" + settings[2];
         logLine = "RMS: RMS_START_UP#==" + settings[1];
      } else {
         // First run
         settings[2] = MathUtil.abs((int)System.currentTimeMillis());
         String set = "RMS: setting RMS_UNIQUE_ID==" + settings[2];
         settings[5] = -1;
         settings[0] = 0;
         settings[3] = Integer.MAX_VALUE;
         settings[1] = 1;
         settings[6] = 1;
         settings[8] = -1;
         settings[10] = -1;
         settings[9] = -1;
         settings[7] = 0;
         settings[11] = -1;
         settings[12] = -1;
         settings[13] = -1;
         settings[14] = -1;

         saveSettings();
      }

      byte[] fpsData = SaveData.readStore("fpsstatistics");
      if(fpsData != null) {
         int offset = 0;
         for(int index = 0; index < Screen.fpsStats.length; offset += 4) {
            final int value = MathUtil.bytesToInt(fpsData[offset], fpsData[offset + 1], fpsData[offset + 2], fpsData[offset + 3]);
            Screen.fpsStats[index] = value;
            ++index;
         }
      }

      // Fill the IMEI parts if not yet saved
      if(settings[11] == -1 && settings[12] == -1) {
         if(settings[13] == -1 && settings[14] == -1) {
            settings[11] = LicenseChecker.parseImei(phoneId, 11);
            settings[12] = LicenseChecker.parseImei(phoneId, 12);
            settings[13] = LicenseChecker.parseImei(phoneId, 13);
            settings[14] = LicenseChecker.parseImei(phoneId, 14);
            saveSettings();
         }
      }

      // Hands the saved slot 8 to LicenseChecker; the first-run value is -1.
      LicenseChecker.matchIndex = settings[8];
   }

   /**
    * Writes 4 bytes per int in slot order, which gives 76 bytes for "params" and 192 bytes for
    * "fpsstatistics", the same layout loadSettings reads.
    */
   public static final void saveSettings() {
      if(settings == null) {
         return;
      }

      byte[] data = new byte[settings.length * 4];
      for(int index = 0; index < settings.length; ++index) {
         final byte[] bytes = MathUtil.intToBytes(settings[index]);
         final int offset = index * 4;
         data[offset] = bytes[0];
         data[offset + 1] = bytes[1];
         data[offset + 2] = bytes[2];
         data[offset + 3] = bytes[3];
      }
      SaveData.writeStore("params", data);

      byte[] fpsData = new byte[Screen.fpsStats.length * 4];
      for(int index = 0; index < Screen.fpsStats.length; ++index) {
         final byte[] bytes = MathUtil.intToBytes(Screen.fpsStats[index]);
         final int offset = index * 4;
         fpsData[offset] = bytes[0];
         fpsData[offset + 1] = bytes[1];
         fpsData[offset + 2] = bytes[2];
         fpsData[offset + 3] = bytes[3];
      }
      SaveData.writeStore("fpsstatistics", fpsData);
   }

   // Save settings and stop
   public final void shutdown() {
      // State -1 has no case in update or render other than the default.
      state = -1;
      saveSettings();
      System.gc();
   }

   // Detect device model from system properties
   private static String detectDeviceModel() {
      String platform;
      // A platform value of "j2me" is treated as absent, so the device model is used instead.
      if((platform = System.getProperty("microedition.platform")) != null && platform.equals("j2me")) {
         platform = null;
      }
      String model = System.getProperty("device.model");
      return platform == null ? model : platform;
   }

   // On out of memory: reload in reduced mode, or show the memory error if already reduced
   public static final void showMemoryError() {
      // A second memory failure in reduced mode is fatal and shows state 1003; the first one saves
      // reduced mode and restarts at 1002.
      if(settings[7] == 1) {
         saveSettings();
         state = 1003;
         return;
      }
      settings[7] = 1;
      saveSettings();
      state = 1002;
   }

   // Reset to menu on error
   public static final void retryLoad() {
      // Always loads the menu, whatever load failed.
      loadMode = 2;
      state = 1009;
   }

   // Draw tiled animated background
   private static void drawBackground(final Graphics g) {
      // Tiles frames 0 to 5 of sprite 26, and each next tile takes the next frame, wrapping after
      // 5; for example, frameCount 8 starts at frame 2, so the frame shift animates the pattern.
      int frameCount = Screen.frameCount;
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
      int tileWidth = SpriteBank.getWidth(26);
      int tileHeight = SpriteBank.getHeight(26);
      int frame = frameCount % 6;
      for(int y = 0, x = 0; y < Screen.screenHeight; y += tileHeight) {
         for(x = 0; x < Screen.screenWidth; x += tileWidth) {
            SpriteBank.drawSprite(g, 26, frame, x, y);
            if(++frame > 5) {
               frame = 0;
            }
         }
      }
   }

   // Draw loading screen — centered logo with progress bar
   private static final void drawLoading(final Graphics g) {
      switch(state) {
      case 1006: // Load images
      case 1007: // Offscreen buffer
      case 1008:
         if(splashSheets != null) {
            final int frameCount = Screen.frameCount;
            final int animTick = Screen.animTick;
            int frame = frameCount % 6;
            // Noise tiles are placed every 36 px whatever the sheet size, with frames stepping as
            // in drawBackground.
            for(int y = 0; y < Screen.screenHeight; y += 36) {
               for(int x = 0; x < Screen.screenWidth; x += 36) {
                  if(splashSheets[1] != null && splashSheets[1].loaded) {
                     splashSheets[1].drawFrame(g, frame, x, y);
                  }
                  if(++frame > 5) {
                     frame = 0;
                  }
               }
            }
            // The gear frame is (animTick mod 9) / 3, so each of frames 0 to 2 lasts three ticks;
            // for example, animTick 7 gives 7 / 3 = 2.
            int tickPhase = animTick % 9;

            int gearFrame = tickPhase / 3;
            int centerX = Screen.screenWidth >> 1;
            int centerY = Screen.screenHeight >> 1;

            // Logo
            if(splashSheets[0] != null && splashSheets[0].loaded) {
               splashSheets[0].drawFrame(g, 0, centerX - splashSheets[0].halfCol, centerY - splashSheets[0].halfRow);
            }

            // Gear
            if(splashSheets[2] != null && splashSheets[2].loaded) {
               splashSheets[2].drawFrame(g, gearFrame, centerX - splashSheets[2].halfCol, centerY - splashSheets[2].halfRow);
            }
         } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
         }

         // Text and the progress bar are skipped until fonts are ready.
         if(FontText.instance == null) {
            return;
         }

         // Title
         FontText.drawLines(g, 108, (Screen.screenWidth >> 1), (Screen.screenHeight >> 3), 2, 2);

         // The bottom text row sits at seven eighths of the screen height.
         int bottomY = Screen.screenHeight - (Screen.screenHeight >> 3);

         if(state == 1008) {
         FontText.drawLines(g, 9, (Screen.screenWidth >> 1), bottomY, 2, 2);
         } else {
         int barWidth = FontText.getMaxLineWidth(10);
         int centerX = Screen.screenWidth >> 1;
         if(barWidth > 0) {
            g.setColor(80, 120, 80);
            g.fillRect(centerX - (barWidth >> 1), bottomY + 17, (SpriteBank.loadPercent * barWidth) / 100, 3);
         }
         FontText.drawLines(g, 10, centerX, bottomY, 2, 2);
         }
         break;
      }
   }

   public static final boolean isFlagSet(final int bit) {
      // Bit 0 always counts as set; bit n tests bit n - 1 of settings[0], since the shift binds
      // looser than the subtraction, so bit 3 uses mask 4.
      if(bit == 0) {
         return true;
      }

      int mask = 1 << bit - 1;
      if((settings[0] & mask) == mask) {
         return true;
      }

      return false;
   }

   // === Multi-Resolution Support ===

   // Detect screen size change and reinitialize resources
   private static void checkResize() {
      // -1 means no orientation has been recorded yet; only a change of orientation triggers the
      // rebuild.
      if(Screen.startOrientation == -1) {
         return;
      }
      if(Screen.startOrientation == Screen.orientation) {
         return;
      }

      // The buffer is dropped before the pause and font rebuild to free memory, and the 3 s sleep
      // blocks the game thread.
      offscreenImage = null;
      offscreenGraphics = null;
      System.gc();
      try
      {
      	Thread.sleep(3000);
      }
      catch(Throwable th)
      {}
      // Reinitialize fonts
      FontText.init();
      System.gc();

	if(world != null)
	{
        // The camera and the map's screen bounds are rebuilt only when a map is loaded; the HUD
        // and touch areas are rebuilt every time.
        Camera.setWorld(world.map);

	// Update map screen bounds to match new resolution
	world.map.screenBounds.set(0, 0, Screen.screenWidth, Screen.screenHeight);
	}
	HudPanel.dirty = true;
	InputHandler.initAreas();

   // Recording the new orientation makes this rebuild run once per change.
   Screen.startOrientation = Screen.orientation;

	// Recreate offscreen buffer for new screen size
	if(offscreenEnabled && offscreenState != -1 && offscreenState != Screen.orientation) {
		allocOffscreen();
		doubleBufReady = false;
	}
   }

   // Load the loading-screen sprites — full version only
   private static final void loadSplash() {
      // Runs in full mode only; the three sheets hold 1, 6 and 3 frames, which is the frame range
      // drawLoading uses for the logo, the noise and the gear.
      if(settings[7] != 0) {
         return;
      }

      splashSheets = new TileSheet[3];
      splashSheets[0] = new TileSheet("/robodef_logo.png", 1, 0);
      splashSheets[1] = new TileSheet("/back_noise.png", 6, 0);
      splashSheets[2] = new TileSheet("/robodef_logo-gear.png", 3, 0);

      splashSheets[0].load(0);
      splashSheets[1].load(0);
      splashSheets[2].load(0);
   }

   // === Dialog System ===

   public static final void showDialog(final int messageIndex, final String text, final int inputTarget, final int maxSize, final int constraints) {
	  // The dialog title is text line messageIndex.
	  openDialog(FontText.getLineText(messageIndex), text, inputTarget, maxSize, constraints);
   }

   private static void openDialog(final String title, final String text, final int target, final int maxSize, final int constraints) {
      dialog = new TextInputScreen();
      // A showing dialog returns without reconfiguring or changing inputTarget.
      if(dialog.isShowing()) {
         return;
      }
      dialog.configure(title, maxSize, constraints, text);
      // inputTarget is set before the dialog is shown, so applyInput routes the text that comes
      // back.
      inputTarget = target;
      dialog.toggle();
   }

   // Apply dialog text input
   public static final void applyInput(final String text) {
      // Routes the text by inputTarget, then sets it to -1, so a second call with no new dialog
      // hits the default case and does nothing.
      switch(inputTarget) {
      case 0: // Player name
         if(networkClient != null) {
            networkClient.playerName = text;
         }
         break;
      case 1: // Password
         if(networkClient != null) {
            networkClient.password = text;
         }
         break;
      case 2: // Chat message
         if(networkClient != null) {
            networkClient.sendChatMessage(text);
         }
         break;
      case 3: // Menu text
         CampaignMap.pendingText = text;
         break;
      default:
         break;
      }
      inputTarget = -1;
   }

   // === Network System ===

   // Start the network client — attempts server connection
   private static boolean startActivator() {
      // An existing client is reused, so repeated calls from states 118 and 202 do not open a
      // second connection.
      if(networkClient != null) {
         return true;
      }

      try {
         Midlet.canvas.repaint();
         networkClient = new NetworkClient();
      } catch(final Throwable e) {
         networkClient = null;
         textPanel = null;
      }

      // The new client counts only if it raised no error flags; otherwise it is dropped, the flags
      // are cleared for the next try, and the error message is set.
      if(networkClient != null && NetworkClient.errorFlags == 0) {
         networkClient.startReceiver();
         return true;
      }

      networkClient = null;
      NetworkClient.errorFlags = 0;
      errorMessage = "ERROR ACTIVATING NETWORK";

      System.gc();
      return false;
   }

   // Create text display panel for the network room — safe allocation
   private static boolean createTextPanel() {
      // The panel is allocated only with a live client; an allocation failure leaves it null.
      if(networkClient == null) {
         return false;
      }
      try {
         textPanel = new MessageLog();
         return true;
      } catch(final Throwable e) {
         textPanel = null;
         return false;
      }
   }

   // Disconnect the network client safely
   public static void releaseNetworkClient() {
      if(networkClient != null) {
         networkClient.disconnect();
         networkClient = null;
      }
   }

   // Draw the network status line in the bottom-right corner
   private static void drawFooter(final Graphics g) {
      // The byte count is right-aligned 3 px from the right edge, two 15 px rows above the bottom
      // margin.
      String text = NetworkClient.formatBytes(NetworkClient.byteCount);
      int x = Screen.screenWidth - 3;
      int y = Screen.screenHeight - 3 - 15 - 15;
      FontText.drawText(g, text, x, y, 1, 1);
   }

   // Set error and transition to error state
   public static void setErrorMessage(final String message, final int code) {
      // The message string takes priority over the code when state 297 is drawn.
      errorMessage = message;
      errorCode = code;
      state = 297;
   }

   private static void returnToMenu() {
      // Sets the menu loadMode but moves to network state 208, not to a menu state.
      loadMode = 2;
      state = 208;
   }

   private static void showConfirm() {
      state = 254;
   }

   public static void showInfo() {
      if(networkClient != null) {
         networkClient.sendPing();
      }
      state = 206;
   }

   // Draw button at bottom-right info bar
   private static final void drawBottomRight(final Graphics g, final int infoIndex) {
      // The decoration sprites appear only in full mode with a nonzero detail level on a screen
      // that is not small; the label is always drawn, right-aligned 2 px from the edge.
      final int y = Screen.screenHeight - 18;
      if(detailLevel != 0 && settings[7] == 0 && !GameCanvas.smallScreen) {
      SpriteBank.drawSprite(g, 29, 0, Screen.screenWidth - 46, y);
      SpriteBank.drawSprite(g, 26, 0, Screen.screenWidth - 30, y);
      }
      FontText.drawLines(g, infoIndex, Screen.screenWidth - 2, y + 1, 2, 1);
   }

   // Draw button at bottom-left info bar
   private static final void drawBottomLeft(final Graphics g, final int infoIndex) {
      // Uses the same decoration rule as drawBottomRight, with the label left-aligned at x 0.
      final int y = Screen.screenHeight - 18;
      if(detailLevel != 0 && settings[7] == 0 && !GameCanvas.smallScreen) {
      SpriteBank.drawSprite(g, 26, 0, -10, y);
      SpriteBank.drawSprite(g, 26, 0, 26, y);
      SpriteBank.drawSprite(g, 29, 1, 62, y);
      }
      FontText.drawLines(g, infoIndex, 0, y + 1, 2, 0);
   }

   // Check the JAD entry named by the character codes: its last six characters
   // must add up to 607, and the entry with the next number must not exist
   private static final boolean isLicensed() {
      boolean valid = true;
      try {
         final int[] nameCodes = new int[8];
         nameCodes[0] = 77;
         nameCodes[1] = 73;
         nameCodes[2] = 68;
         nameCodes[3] = 108;
         nameCodes[4] = 101;
         nameCodes[5] = 116;
         nameCodes[6] = 45;
         nameCodes[7] = 49;
         String propertyName = "";
         // The property name is built from these codes, and the second name differs only by adding
         // one to the last code.
         for(int i = 0; i < nameCodes.length; ++i) {
            propertyName = propertyName + (char)nameCodes[i];
         }
         String property;
         if((property = GameMidlet.inst.getAppProperty(propertyName)) != null) {
            // Sums the character codes of the last six characters of the property value.
            final String suffix = property.substring(property.length() - 6, property.length());
            int sum = 0;
            for(int i = 0; i < suffix.length(); ++i) {
               sum += suffix.charAt(i);
            }
            valid = sum == 607;
            nameCodes[7] = nameCodes[7] + 1;
            String nextName = "";
            for(int i = 0; i < nameCodes.length; ++i) {
               nextName = nextName + (char)nameCodes[i];
            }
            if(GameMidlet.inst.getAppProperty(nextName) != null) {
               // The next entry must NOT exist
               valid = false;
            }
         } else {
            valid = false;
         }
      } catch(Exception e) {}
      return valid;
   }

   // === Registration ===

   // Read the registration string from the "regsmsstring" store
   private static void loadRegistration() {
      // The whole stored byte array is decoded, with the same flag saveRegistration encodes with.
      byte[] data = SaveData.readStore("regsmsstring");
      if(data != null) {
         registrationCode = NetworkClient.decodeString(data, 0, data.length, true);
      }
   }

   // Save the registration string to the "regsmsstring" store
   public static final void saveRegistration(final String code) {
      // The value is written to the store before the field changes, so the store and the field
      // agree once this returns.
      SaveData.writeStore("regsmsstring", NetworkClient.encodeString(code, true));
      registrationCode = code;
   }

   // === Day Cycle ===

   // Update dayCycle, which alternates between 0 and 1 every two days
   private static void updateDayCycle() {
      long now = System.currentTimeMillis();
      // One period is two days, or 172,800,000 ms; for example, 3.5 days after the epoch gives
      // period 1, so dayCycle is 1.
      dayCycle = (int)(now / (60L * 60L * 24L * 1000L * 2L)) % 2;
   }
}
