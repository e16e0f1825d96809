/*
 * Keeps one static table of 62 sprite slots, indexed by fixed ids, that the rest of the game draws
 * and measures through. resetSprites clears the table. After that, repeated calls to
 * loadNextSprite first rebuild it through loadSpriteTable, then load one slot per call and report
 * a 0..100 percentage. The draw and size methods look a sprite up by id. When a slot is empty or
 * its image is not loaded, a fixed switch maps some ids onto other slots or onto constant sizes.
 * Each accessor returns early, or yields 0, while the table is null, so nothing is drawn before
 * the first load call.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAtlas
{
    /**
     * Slot table of length 62 once allocated. It is null until the first loadNextSprite call and
     * again after resetSprites; ids that loadSpriteTable does not assign stay null.
     */
    private static Sprite sprites[];
    /**
     * Running progress sum in units of 1/10000 percent; it grows by 127*127 = 16129 for each slot
     * advanced.
     */
    private static int progressAccum;
    /**
     * Last percentage reported by loadNextSprite; it reaches 100 only on the call that handles the
     * final slot.
     */
    public static int loadPercent;    
    /**
     * Next slot id that loadNextSprite will load; it is capped at 61.
     */
    private static int loadIndex = 0;
    
    /**
     * Constructs the Sprite entries and stores each at its fixed id. Image data is fetched later,
     * one slot per call, through Sprite.load in loadNextSprite. Ids 4 and 16 are never assigned
     * here, so they always go through the fallback switches in the draw and size methods.
     */
    private static void loadSpriteTable()
    {
        sprites[1] = new Sprite("/cur_move.png", 4, 0);
        sprites[0] = new Sprite("/cur_build.png", 6, 0);
        sprites[12] = new Sprite("/tank_dbl_base_rotating_6.png", 
                                            12, 0);
        
        sprites[13] = new Sprite("/tank_dbl_gun_rotating_4.png", 
                                            16, 0);
        
        sprites[25] = new Sprite("/baza.png", 18, 1);
        // noise
        sprites[31] = new Sprite("/back_noise.png", 6, 0);
        sprites[32] = new Sprite("/menu_frame.png", 8, 1);
        
        // defence base
        sprites[34] = new Sprite("/turel_base_7.png",  
                                            1, 0);
   
        // building overlay
        sprites[3] = new Sprite("/cur_build_overlay.png",
                                            2, 0);
        
        // explosion
        sprites[28] = new Sprite("/explosion01.png",
                                            8,0);
        // white smoke
        sprites[26] = new Sprite("/cloud_smoking_white.png",
                                            8,0);
        // flags
        sprites[29] = new Sprite("/color_flags.png",
                                            3,0);
        // flash
        sprites[43] =  new Sprite("/flash_yellow.png",
                                            4, 1);
        
        // magenta beacon
        sprites[45] =  new Sprite("/baza_magenta_flare_on.png",
                                            1, 1);
        sprites[44] =  new Sprite("/baza_magenta_flare_off.png",
                                            1, 1);
        
        // trike tiles, 28 tiles
        sprites[11] = new Sprite("/trike_tiles_30_2.png",
                                            28, 0);

        // rocket tank base
        sprites[14] = new Sprite("/rocket_tank_base_rotating_3.png", 
                                            12, 0);
        
        // rocket tank gun
        sprites[15] = new Sprite("/rocket_tank_gun_rotating_4.png", 
                                            16, 0);
        // rocket
        sprites[24] = new Sprite("/rocket_rotating_5.png", 
                                            16, 0);
        
        sprites[18] = new Sprite("/tank_gun_rotating_6.png", 
                                            16, 0);
        
        sprites[19] = new Sprite("/tank_base_rotating_4.png", 
                                            12, 0);

        sprites[40] = new Sprite("/expl_big.png", 
                                            19, 1);
        // track
        sprites[52] = new Sprite("/track_horiz.png",
                                            3, 1);

        // track
        sprites[53] = new Sprite("/track_vert.png",
                                            3,1);
            
        // robot01 gun
        sprites[17] = new Sprite("/robot01_head.png", 
                                                 16, 0);
        //arrows
        sprites[33] = new Sprite("/arrows.png", 5, 0);
        // black smoke
        sprites[27] = new Sprite("/cloud_smoking_black.png",
                                                8,0);
        
        // numbers
        sprites[39] = new Sprite("/ground_numbers.png",
                                                14,1);  
        // upgrade cursor
        sprites[2] = new Sprite("/cur_upgrade.png",
                                                6,0);
        // blue flash
        sprites[46] =  new Sprite("/flash_blue.png",
                                                4, 1);
        
        // lightning effect
        sprites[47] = new Sprite("/lightning_effect.png",
                                                8, 1);
        
        // trees
        sprites[41] = new Sprite("/tree.png",
                                                4, 1);
        // top bar
        sprites[48] =  new Sprite("/menu_top_bar.png",
                                                1,1);
        // overlay 
        sprites[42] =  new Sprite("/shader.png",
                                                4,1);
        
        // film effect 
        sprites[49] = new Sprite("/film_effect.png",
                                                1,1);
                
        
        // tyrel tanks
        sprites[20] = new Sprite("/tyrel_type1.png",16, 1);
        sprites[21] = new Sprite("/tyrel_type3.png",16, 1);
        sprites[22] = new Sprite("/tyrel_type4.png",16, 1);
        sprites[23] = new Sprite("/tyrel_type5.png",16, 0);
            
        // round corner
        sprites[35] = new Sprite("/round_corner.png",2,0);
        
        // heart 
        sprites[30] = new Sprite("/heart_icon.png", 2, 0);
        
        // keyboard
        sprites[36] = new Sprite("/keyboard.png", 1, 0);
        // keyboard cursor
        sprites[37] = new Sprite("/keyboard_cursor.png", 4, 0);
        //window
        sprites[38] = new Sprite("/key_window.png", 3, 0);
        // lock for input box
        sprites[50] = new Sprite("/lock.png", 1, 0);        
        // red dot 
        sprites[51] = new Sprite("/red_dot.png", 1, 0);

        // The four ground sheets are built with 36 each. The id-4 mapping in drawSpriteRaw and the
        // 36*4 count in getSpriteFrameCount assume that split, so changing one means changing all
        // of them.
        sprites[5] = new Sprite("/ground0.png", 36, 0);
        sprites[6] = new Sprite("/ground1.png", 36, 0);
        sprites[7] = new Sprite("/ground2.png", 36, 0);
        sprites[8] = new Sprite("/ground3.png", 36, 0);            
        
            // robot frames
            sprites[9] = new Sprite("/robot01.png", 24, 0);
            // Robot sheets 9 and 10 are built with 24 each. drawSpriteRaw maps frames 0..23 of
            // combined id 16 to sheet 9 and frames 24..47 to sheet 10.
            sprites[10] = new Sprite("/robot02.png", 24, 0);
        // hp bar backdrop
        sprites[58] = new Sprite("/hp.png", -1, 0);
        // hp bar progress
        sprites[59] = new Sprite("/hp_yellow.png", -1, 0);
        // hp bar red
        sprites[60] = new Sprite("/hp_red.png", -1, 0);
                
        // upgrade indicator
        sprites[61] = new Sprite("/upgrade_indicator.png",3,0);
        
        
        // Palm slots 54..57 are filled only when either screen side exceeds 400. Otherwise they
        // stay null, loadNextSprite skips them, and drawing them does nothing because no fallback
        // case covers them.
        if(Runner.APP_WIDTH>400 || Runner.APP_HEIGHT>400)
        {
            // palms
            sprites[54] = new Sprite("/palm_left.png", 1,1);
            sprites[55] = new Sprite("/palm_right.png", 1,1);
            sprites[56] = new Sprite("/palm_top.png", 1,1);
            sprites[57] = new Sprite("/palm_down.png", 1,1);
        }
        
    }    
    
    /**
     * Drops the whole table and rewinds progress, so the next loadNextSprite call rebuilds every
     * entry from scratch. Until then, all draw and size calls see a null table.
     */
    public static void resetSprites()
    {
        sprites = null;
        loadPercent = 0;
        loadIndex = 0;
        progressAccum = 0;
    }   
    
    
    /**
     * Loads one slot per call and returns the progress percentage; the caller keeps calling until
     * it gets 100. Mode 0 passes quality 1 to Sprite.load, mode 1 passes 0, and any other mode
     * keeps the default of 1.
     */
    public static int loadNextSprite(int mode)
    {
        
        int quality = 0x01;
        switch(mode)
        {            
            case 0: quality = 0x01; break;
            case 1: quality = 0x00; break;
        }
        
        // load next
        if(sprites==null)
        {
            // First call after a reset: allocate all 62 slots, build the entries, and restart
            // progress counting from slot 0.
            sprites = new Sprite[62];
            loadSpriteTable();
            loadPercent = 0;
            progressAccum = 0;
            loadIndex = 0;
        }

        // Null slots (unassigned ids, or palms on small screens) load nothing but still advance
        // progress.
        if(loadIndex < 62 && sprites[loadIndex]!=null)            
            sprites[loadIndex].load(quality);
        
        // Each of the first 61 calls loads slot loadIndex, advances it and adds 16129. After call
        // 61, progressAccum is 983869 and loadPercent is 98. Call 62 loads slot 61 and takes the
        // else branch, which sets 100. loadIndex stays at 61, so any further call loads slot 61
        // again and returns 100.
        if(loadIndex < 62-1)
        {
            loadIndex++;
            progressAccum+=127*127;
            loadPercent  = progressAccum / 10000;
        }
        else
        {
            loadPercent = 100;
        }
                
        return loadPercent;
    }
    
    /**
     * Centres the frame on (screenX, screenY) by subtracting the half frame size, then hands the
     * shifted point to drawSpriteRaw.
     */
    public static void drawSpriteAligned(Graphics gfx,int sprite,int frameIndex,int screenX,int screenY)
    {   
        if(sprites==null)return;
        
        if(sprites[sprite]!=null && sprites[sprite].image!=null)
        {
            screenX -= sprites[sprite].halfWidth;
            screenY -= sprites[sprite].halfHeight;       
        }
        else
        {
            // ids without an image of their own use the offsets of the sprite they are drawn with
            switch(sprite)
            {
                // Only these four ids get an offset here. Any other id without an image keeps the
                // caller's point unchanged. Id 16 always uses sheet 9's half size, even when its
                // frame lands on sheet 10.
                case 16:
                        screenX -= sprites[9].halfWidth;
                        screenY -= sprites[9].halfHeight;
                break;
                case 20:
                        screenX -= sprites[18].halfWidth;
                        screenY -= sprites[18].halfHeight;
                break;
                case 21:
                        screenX -= sprites[13].halfWidth;
                        screenY -= sprites[13].halfHeight;
                break;
                case 22:
                        screenX -= sprites[17].halfWidth;
                        screenY -= sprites[17].halfHeight;
                break;
            }
                       
        }
                    
        drawSpriteRaw(gfx,sprite,frameIndex,screenX,screenY);        
        
    }

    /**
     * Draws a frame at the given point without centring, using the slot's own Sprite.draw. Ids
     * without a loaded image are remapped below, and an id the switch does not handle draws
     * nothing.
     */
    public static void drawSpriteRaw(Graphics gfx,int sprite,int frameIndex,int screenX,int screenY)
    {   
        if(sprites==null)return;
        if(sprites[sprite]!=null&&sprites[sprite].image!=null)
        {
            // draw
            sprites[sprite].draw(gfx, frameIndex, screenX, screenY); 
        }
        else
        {
            // ids without an image of their own are drawn from the sprites holding their frames
            switch(sprite)
            {
                // Id 4 is one 144-frame tile set spread over ground sheets 5..8, 36 frames each.
                // The sheet is chosen by range and the frame is rebased. For example, frame 80
                // exceeds 71 but not 107, so sheet 7 draws frame 80-72 = 8.
                case 4:
                    if(frameIndex>36*2+35) // 107
                    {
                        sprites[8].draw(gfx, frameIndex-(36*3), screenX, screenY); 
                    }
                    else if(frameIndex>36+35)
                    {
                        sprites[7].draw(gfx, frameIndex-(36*2), screenX, screenY); 
                    }
                    else if(frameIndex>35)
                    {
                        sprites[6].draw(gfx, frameIndex-(36*1), screenX, screenY); 
                    }
                    else
                    {
                        sprites[5].draw(gfx, frameIndex, screenX, screenY); 
                    }
                    break;
                case 16:
                                        
                    // Frames 24 and up belong to sheet 10; for example, frame 30 draws sheet 10
                    // frame 6.
                    if(frameIndex>(3*8)-1)
                    {                        
                        sprites[10].draw(gfx, frameIndex-(3*8), screenX, screenY);            
                    }
                    else
                    {
                        
                        sprites[9].draw(gfx, frameIndex, screenX, screenY);            
                    }                    
                    break;
                case 20:
                    sprites[18].draw(gfx, frameIndex, screenX, screenY);            
                    break;
                case 21:
                    sprites[13].draw(gfx, frameIndex, screenX, screenY);            
                    break;
                case 22:
                    sprites[17].draw(gfx, frameIndex, screenX, screenY);            
                    break;
                // Id 35 falls back to sheet 31 when it has no image of its own.
                case 35:
                    sprites[31].draw(gfx, frameIndex, screenX, screenY);            
                    break;
                // Id 40 falls back to sheet 28, but only for frame indices below that sheet's
                // frameCount. Higher frames draw nothing.
                case 40:    
                    if(frameIndex<sprites[28].frameCount)
                        sprites[28].draw(gfx,frameIndex,screenX, screenY);
                    break;                   
                    
            }            
        }                   
    }
    
    /**
     * Returns one frame's width. Ids without a loaded image take the width of the sheet they are
     * drawn from or a fixed constant, and any other id gets 0.
     */
    public static int getSpriteWidth(int sprite)
    {
        if(sprites==null)return 0;
        
        if(sprites[sprite]!=null && sprites[sprite].image!=null)
        {
            return sprites[sprite].frameWidth;
        }  
        switch(sprite)
        {
            case 16:
                return 36;
            case 20:
                return sprites[18].frameWidth;
            case 21:
                return sprites[13].frameWidth;
            case 22:
                return sprites[17].frameWidth;
            case 31:
                return 36;
            case 35:
                return 36;
            case 42:
                return 48;
            case 49:
                return 4;
        }
        return 0;
    }
    
    /**
     * Mirrors getSpriteWidth for height. The fixed constants match the widths except for id 49,
     * which reports 4 wide by 64 high.
     */
    public static int getSpriteHeight(int sprite)
    {        
        if(sprites==null)return 0;
        
        if(sprites[sprite]!=null && sprites[sprite].image!=null)
        {
            return sprites[sprite].frameHeight;
        }  
        switch(sprite)
        {
            case 16:
                return 36;
            case 20:
                return sprites[18].frameHeight;
            case 21:
                return sprites[13].frameHeight;
            case 22:
                return sprites[17].frameHeight;
            case 31:
                return 36;
            case 35:
                return 36;
            case 42:
                return 48;
            case 49:
                return 64;
        }
        return 0;
    }
    
    /**
     * Combined ids report the sum of their sheets: 4 ground sheets of 36 give 144, and 2 robot
     * sheets of 24 give 48. Unlike the size methods, an unlisted id without an image reports 1,
     * not 0.
     */
    public static int getSpriteFrameCount(int sprite)
    {  
        if(sprites==null)return 0;
        
        if(sprites[sprite]!=null && sprites[sprite].image!=null)
        {            
            return sprites[sprite].frameCount;
        }
            
        switch(sprite)
        {
            case 4:
                return 36*4; 
            case 16:
                return 24*2; 
            case 20:return sprites[18].frameCount;            
            case 21:return sprites[13].frameCount;            
            case 22:return sprites[17].frameCount;            
        }
        
        return 1;        
    }
       
}
