/*
 * Runs an on-screen keyboard for typing a code: a cursor moves over 40 key slots (0 to 39), select
 * appends that slot's character, deletes, or submits. setupPanel resets the message and builds
 * touch buttons once; open then places the keyboard and must follow setupPanel, since it appends
 * to message. handleKey and handlePress change the cursor and text and call updateTargets to aim
 * the highlight. animate eases the keyboard, highlight and scroll toward their targets each frame,
 * and paint draws them.
 */
import javax.microedition.lcdui.Graphics;

public final class InputPanel {
  public static String inputText = "";
  public static String message = "";
  /**
   * Key slot under the highlight: 0 deletes, 1-10 are digits, 30 submits, 39 is the last slot.
   */
  private static int cursor;
  
  private static int maxCursor = 39;
  
  /**
   * Typing stops at maxLength, and submitting needs at least minLength, so both cap the code at
   * exactly 8 characters.
   */
  private static int maxLength = 8;
  
  private static int minLength = 8;
  

  /**
   * Drawn highlight position, moved toward targetX/targetY by stepX/stepY in animate.
   */
  private static int currentX;
  

  private static int currentY;
  
  private static int targetX;
  
  private static int targetY;
  

  private static int stepX;
  

  private static int stepY;
  

  /**
   * Frame of sprite 31 drawn for the highlight: 0 for letter keys, 1, 2 and 3 for slots 39, 0 and
   * 30.
   */
  private static int highlightType;
  
  /**
   * Drawn keyboard position, starting below the screen and halving its distance to homeX/homeY
   * each frame.
   */
  private static int baseX;
  
  private static int baseY;
  
  private static int homeX;
  
  private static int homeY;
  

  /**
   * Horizontal scroll, used only when the keyboard sprite is wider than the screen (homeX < 0).
   */
  private static int offset;
  
  private static int offsetTarget;
  
  /**
   * When set, select types only slots 1-10, the digit row.
   */
  private static boolean restricted;
  
  private static Rect panel = null;
  

  private static Rect leftButton;
  
  private static Rect rightButton;
  
  private static Rect upButton;
  
  private static Rect downButton;
  
  private static Rect selectButton;
  

  public static void setupPanel() {
    // message is reset here and extended by open, so each open adds exactly one suffix.
    message = LicenseChecker.shiftChars(FontText.lines[98][0], 8);
    
    if (GameCanvas.pointerEvents) {
      if (panel == null) {
        // A 164 by 110 block centred at the bottom, split into 55-pixel cells: up and select on
        // the top row, left, down and right below, with the top-left cell empty.
        panel = new Rect((Screen.screenWidth >> 1) - 82, Screen.screenHeight - 110, 
          (Screen.screenWidth >> 1) + 82, Screen.screenHeight);
        leftButton = new Rect(panel.left, panel.top + 55, panel.left + 55, panel.bottom);
        upButton = new Rect(leftButton.right, panel.top, 
          leftButton.right + 55, panel.top + 55);
        downButton = new Rect(leftButton.right, panel.top + 55, 
          leftButton.right + 55, panel.bottom);
        rightButton = new Rect(upButton.right, panel.top + 55, 
          upButton.right + 55, panel.bottom);
        selectButton = new Rect(rightButton.left, panel.top, 
          panel.right, rightButton.top);
      }
    }
  }
  

  /**
   * Maps a touch to the same key codes as the soft keys; the buttons exist only after setupPanel
   * ran with pointer events.
   */
  public static void handlePress(int x, int y) {
    if (leftButton.contains(x, y)) {
      handleKey(15);
    } else if (rightButton.contains(x, y)) {
      handleKey(13);
    } else if (upButton.contains(x, y)) {
      handleKey(12);
    } else if (downButton.contains(x, y)) {
      handleKey(14);
    } else if (selectButton.contains(x, y)) {
      handleKey(16);
    }
  }
  

  // Moves the keyboard cursor or edits the text for the given key; returns -1 once a code was submitted.
  public static int handleKey(int key) {
    int delete = 0;
    switch (key) {
    case -8: 
    case 20: 
      delete = 1;
      break;
    default: 
      break;
    
    case 2: 
    case 12: 
      // Up from slot 39 goes to 35; otherwise a row up, e.g. 5 becomes -5 and is clamped to 0, the
      // delete slot.
      if (cursor == maxCursor) {
        cursor = 35;
      } else {
        cursor -= 10;
        
        if (cursor < 0) {
          cursor = 0;
        }
      }
      

      break;
    case 4: 
    case 15: 
      // Left from 39 goes to 31, and from 0 it goes to 1 rather than staying.
      if (cursor == maxCursor) {
        cursor = 31;
      } else if (cursor == 0) {
        cursor = 1;
      } else {
        cursor -= 1;
        
        if (cursor < 0) {
          cursor = 0;
        }
      }
      
      break;
    case 5: 
    case 16: 
      if (cursor == 0) {
        delete = 1;
      } else if (cursor == 30) {
        if (inputText.length() >= minLength) {
          GameState.settings[15] = LicenseChecker.parseKey(inputText, 15);
          GameState.settings[16] = LicenseChecker.parseKey(inputText, 16);
          GameState.settings[17] = LicenseChecker.parseKey(inputText, 17);
          GameState.settings[18] = LicenseChecker.parseKey(inputText, 18);
          
          if ((GameState.settings[15] == GameState.settings[11]) && 
            (GameState.settings[16] == GameState.settings[12])) {
            GameState.saveSettings();
            GameState.state = 101;
          } else {
            CampaignMap.label = message;
          }
          return -1;
        }
      } else if (inputText.length() < maxLength) {
        // Indexed by cursor, so slot 12 gives 'w'; slots 0 and 30 are handled above and never
        // reach this string.
        String charSet = "_1234567890qwertyuiopasdfghjkl_zxcvbnm- ";
        
        if ((!restricted) || (cursor <= 10)) {
          inputText += charSet.charAt(cursor) + "";
        }
      }
      break;
    
    case 6: 
    case 13: 
      // Right from 38 wraps to the submit slot 30; otherwise one step, clamped at 39.
      if (cursor == 38) {
        cursor = 30;
      } else {
        cursor += 1;
        
        if (cursor > maxCursor) {
          cursor = maxCursor;
        }
      }
      
      break;
    case 8: 
    case 14: 
      // Down from 29 goes to 38; otherwise a row down, e.g. 35 becomes 45 and clamps to 39.
      if (cursor == 29) {
        cursor = 38;
      } else {
        cursor += 10;
        
        if (cursor > maxCursor) {
          cursor = maxCursor;
        }
      }
      break;
    }
    
    updateTargets();
    
    // Deletion runs after the cursor update. Clear (-8, or 20 from the canvas) and select on slot 0 remove one
    // character, and empty text is left alone.
    if ((delete != 0) && (inputText.length() > 0)) {
      inputText = inputText.substring(0, inputText.length() - 1);
    }
    
    // Typed letters are stored in upper case.
    inputText = inputText.toUpperCase();
    
    return key;
  }
  

  public static void open(boolean isRestricted) {
    restricted = isRestricted;
    
    int extra = 0;
    if (GameCanvas.pointerEvents) {
      // With touch, the keyboard sits 100 pixels higher so the 110-pixel button block does not
      // cover it.
      extra = 100;
    }
    
    int spacing;
    
    // Gap below the keyboard is a fifth of the free height; screens 132 pixels or shorter add 20
    // first, enlarging the gap.
    if (Screen.screenHeight > 132) {
      spacing = (Screen.screenHeight - SpriteBank.getHeight(30) + 1) / 5;
    } else {
      spacing = (Screen.screenHeight - SpriteBank.getHeight(30) + 1 + 20) / 5;
    }
    
    int total = spacing + extra;
    
    message += LicenseChecker.shiftChars(FontText.lines[100][0], 8);
    
    homeY = (Screen.screenHeight - SpriteBank.getHeight(30) - total);
    homeX = ((Screen.screenWidth - SpriteBank.getWidth(30)) / 2);
    // Starting at the screen bottom makes animate slide the keyboard up into place.
    baseY = Screen.screenHeight;
    baseX = homeX;
    offset = 0;
    offsetTarget = 0;
    cursor = 1;
    updateTargets();
    // The highlight jumps straight to slot 1 instead of gliding in.
    currentX = targetX;
    currentY = targetY;
  }
  

  /**
   * Converts cursor into a highlight target on 13-pixel key spacing, e.g. slot 12 gives x = homeX
   * + 13, y = homeY + 26, so the target is (homeX + 9, homeY + 25).
   */
  private static void updateTargets() {
    int x = homeX;
    int y = homeY;
    
    highlightType = 0;
    
    if ((cursor >= 1) && (cursor <= 10)) {
      x = homeX + (cursor - 1) * 13;
      y += 13;
    } else if ((cursor >= 11) && (cursor <= 20)) {
      x = homeX + (cursor - 11) * 13;
      y += 26;
    } else if ((cursor >= 21) && (cursor <= 29)) {
      // Lower rows are indented by 3 and 6 pixels to follow the staggered key layout.
      x = homeX + (cursor - 21) * 13 + 3;
      y += 39;
    } else if ((cursor >= 31) && (cursor <= 38)) {
      x = homeX + (cursor - 31) * 13 + 6;
      y += 52;
    } else if (cursor == 30) {
      x = homeX + 104 + 7;
      y += 39;
      highlightType = 3;
    } else if (cursor == 39) {
      x = homeX + (cursor - 36) * 13;
      y += 66;
      highlightType = 1;
    } else if (cursor == 0) {
      x = homeX + 104;
      y--;
      highlightType = 2;
    }
    

    targetX = (x - 4);
    targetY = (y - 1);
    

    // Each frame moves a third of the distance measured when the cursor moved, and at least a
    // pixel.
    stepX = Math.abs(currentX - targetX) / 3 + 1;
    stepY = Math.abs(currentY - targetY) / 3 + 1;
    
    if (homeX < 0) {
      int targetLeft = targetX;
      int center = Screen.screenWidth / 2;
      // Scrolls up to 24 pixels opposite to the target's side: with centre 64 and targetX 16,
      // offsetTarget = 48 * 24 / 64 = 18.
      offsetTarget = ((center - targetLeft) * 24 / center);
    }
  }
  
  public static void paint(Graphics g) {
    SpriteBank.drawSprite(g, 30, 0, baseX + offset, baseY);
    
    // The highlight uses the horizontal scroll but not baseY, so it sits at its final height while
    // the keyboard is still sliding up.
    SpriteBank.drawSprite(g, 31, highlightType, currentX + offset, currentY);
    
    if (GameCanvas.pointerEvents) {
      int[] fill = {255, 255, 255};
      int[] border = { 80, 80, 70 };
      
      leftButton.draw(g, fill, border);
      SpriteBank.drawCentered(g, 28, 0, leftButton.origin.x, leftButton.origin.y);
      
      rightButton.draw(g, fill, border);
      SpriteBank.drawCentered(g, 28, 1, rightButton.origin.x, rightButton.origin.y);
      
      upButton.draw(g, fill, border);
      SpriteBank.drawCentered(g, 28, 2, upButton.origin.x, upButton.origin.y);
      
      downButton.draw(g, fill, border);
      SpriteBank.drawCentered(g, 28, 3, downButton.origin.x, downButton.origin.y);
      
      selectButton.draw(g, fill, border);
      SpriteBank.drawCentered(g, 28, 4, selectButton.origin.x, selectButton.origin.y);
    }
  }
  

  public static void animate() {
    // Integer halving, e.g. baseY 200 toward homeY 100 gives 150, 125, 112 and so on.
    baseX = ((homeX + baseX) / 2);
    baseY = ((homeY + baseY) / 2);
    
    // Moves a quarter of the way toward offsetTarget, e.g. 0 toward 24 gives 6, then 10.
    offset = ((offset * 3 + offsetTarget) / 4);
    
    if (currentX < targetX) {
      currentX += stepX;
      // Clamping stops the step from overshooting the target.
      if (currentX >= targetX) {
        currentX = targetX;
      }
    } else if (currentX > targetX) {
      currentX -= stepX;
      if (currentX <= targetX) {
        currentX = targetX;
      }
    }
    
    if (currentY < targetY) {
      currentY += stepY;
      if (currentY >= targetY) {
        currentY = targetY;
      }
    } else if (currentY > targetY) {
      currentY -= stepY;
      if (currentY <= targetY) {
        currentY = targetY;
      }
    }
  }
}
