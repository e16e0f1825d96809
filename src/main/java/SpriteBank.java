/*
 * Keeps the game's sprite sheets in a 57-slot table indexed by sprite id and loads them one per
 * call, so loading can report progress. Callers repeat loadNext until it returns 100: the first
 * call builds every TileSheet through loadSpriteTable, each call then loads the slot at loadStep,
 * and the final call drops sheets whose load failed. The drawing and size queries read the same
 * table. They return early or return 0 while it is null, and for some missing ids they fall back
 * to another sheet or a fixed size. reset empties the table so loading starts over.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteBank
{
    /**
     * One slot per sprite id; ids 5, 6 and 46 to 49 are never filled.
     */
    private static TileSheet[] sprites;
    /**
     * Next slot loadNext will load, from 0 up to 56.
     */
    private static int loadStep;
    /**
     * Load progress times 10000; loadPercent is this value divided by 10000.
     */
    private static int loadAccum;
    public static int loadPercent;
    
    /**
     * Only assigns the sheet objects; loadNext later calls load on each slot in index order, one
     * per call.
     */
    private static final void loadSpriteTable() {
        SpriteBank.sprites[1] = new TileSheet("/cur_move.png", 4, 0);
        SpriteBank.sprites[0] = new TileSheet("/cur_build.png", 6, 0);
        SpriteBank.sprites[8] = new TileSheet("/tank_dbl_base_rotating_6.png", 12, 0);
        SpriteBank.sprites[9] = new TileSheet("/tank_dbl_gun_rotating_4.png", 16, 0);
        SpriteBank.sprites[26] = new TileSheet("/back_noise.png", 6, 0);
        SpriteBank.sprites[27] = new TileSheet("/menu_frame.png", 8, 1);
        SpriteBank.sprites[3] = new TileSheet("/cur_build_overlay.png", 2, 0);
        SpriteBank.sprites[23] = new TileSheet("/explosion01.png", 8, 0);
        SpriteBank.sprites[21] = new TileSheet("/cloud_smoking_white.png", 8, 0);
        SpriteBank.sprites[24] = new TileSheet("/color_flags.png", 3, 0);
        SpriteBank.sprites[37] = new TileSheet("/flash_yellow.png", 4, 1);
        SpriteBank.sprites[7] = new TileSheet("/trike_tiles_30_2.png", 28, 0);
        SpriteBank.sprites[10] = new TileSheet("/rocket_tank_base_rotating_3.png", 12, 0);
        SpriteBank.sprites[11] = new TileSheet("/rocket_tank_gun_rotating_4.png", 16, 0);
        SpriteBank.sprites[20] = new TileSheet("/rocket_rotating_5.png", 16, 0);
        SpriteBank.sprites[14] = new TileSheet("/tank_gun_rotating_6.png", 16, 0);
        SpriteBank.sprites[15] = new TileSheet("/tank_base_rotating_4.png", 12, 0);
        SpriteBank.sprites[34] = new TileSheet("/expl_big.png", 19, 1);
        SpriteBank.sprites[44] = new TileSheet("/track_horiz.png", 3, 1);
        SpriteBank.sprites[45] = new TileSheet("/track_vert.png", 3, 1);
        SpriteBank.sprites[13] = new TileSheet("/robot_head.png", 16, 0);
        SpriteBank.sprites[28] = new TileSheet("/arrows.png", 5, 0);
        SpriteBank.sprites[22] = new TileSheet("/cloud_smoking_black.png", 8, 0);
        SpriteBank.sprites[33] = new TileSheet("/ground_numbers.png", 14, 1);
        SpriteBank.sprites[2] = new TileSheet("/cur_upgrade.png", 6, 0);
        SpriteBank.sprites[38] = new TileSheet("/flash_blue.png", 4, 1);
        SpriteBank.sprites[39] = new TileSheet("/lightning_effect.png", 8, 1);
        SpriteBank.sprites[35] = new TileSheet("/tree.png", 4, 1);
        SpriteBank.sprites[40] = new TileSheet("/menu_top_bar.png", 1, 1);
        SpriteBank.sprites[36] = new TileSheet("/shader.png", 4, 1);
        SpriteBank.sprites[41] = new TileSheet("/film_effect.png", 1, 1);
        SpriteBank.sprites[16] = new TileSheet("/tyrel_type1.png", 16, 1);
        SpriteBank.sprites[17] = new TileSheet("/tyrel_type3.png", 16, 1);
        SpriteBank.sprites[18] = new TileSheet("/tyrel_type4.png", 16, 1);
        SpriteBank.sprites[19] = new TileSheet("/tyrel_type5.png", 16, 0);
        SpriteBank.sprites[29] = new TileSheet("/round_corner.png", 2, 0);
        SpriteBank.sprites[25] = new TileSheet("/heart_icon.png", 2, 0);
        SpriteBank.sprites[30] = new TileSheet("/keyboard.png", 1, 0);
        SpriteBank.sprites[31] = new TileSheet("/keyboard_cursor.png", 4, 0);
        SpriteBank.sprites[32] = new TileSheet("/key_window.png", 3, 0);
        SpriteBank.sprites[42] = new TileSheet("/lock.png", 1, 0);
        SpriteBank.sprites[43] = new TileSheet("/red_dot.png", 1, 0);
        SpriteBank.sprites[4] = new TileSheet("/ground.png", 5, 5, 0);
        SpriteBank.sprites[12] = new TileSheet("/robot.png", 24, 2, 0);
        SpriteBank.sprites[50] = new TileSheet("/hp.png", -1, 0);
        SpriteBank.sprites[51] = new TileSheet("/hp_yellow.png", -1, 0);
        SpriteBank.sprites[52] = new TileSheet("/hp_red.png", -1, 0);
        SpriteBank.sprites[53] = new TileSheet("/upgrade_indicator.png", 3, 0);
        SpriteBank.sprites[54] = new TileSheet("/turret_base_blue.png", 4, 0);
        SpriteBank.sprites[55] = new TileSheet("/turret_base_red.png", 4, 0);
        SpriteBank.sprites[56] = new TileSheet("/ground_add.png", 5, 5, 1);
    }
    
    /**
     * Drops the whole table, so the next loadNext rebuilds every sheet object and restarts from 0
     * percent; until then the draw methods draw nothing and the size queries return 0.
     */
    public static final void reset() {
        SpriteBank.sprites = null;
        SpriteBank.loadPercent = 0;
        SpriteBank.loadStep = 0;
        SpriteBank.loadAccum = 0;
    }
    
    /**
     * Loads at most one sheet per call. Mode 1 selects tier 0, while mode 0 and any other
     * value select 1.
     */
    public static final int loadNext(final int mode) {
        int tier = 1;
        switch (mode) {
            case 0: {
                tier = 1;
                break;
            }
            case 1: {
                tier = 0;
                break;
            }
        }
        // The first call, or the first after reset, builds the table and restarts the counters.
        if (SpriteBank.sprites == null) {
            SpriteBank.sprites = new TileSheet[57];
            loadSpriteTable();
            SpriteBank.loadPercent = 0;
            SpriteBank.loadAccum = 0;
            SpriteBank.loadStep = 0;
        }
        // Empty slots are skipped but still use up a call and a step.
        if (SpriteBank.loadStep < 57 && SpriteBank.sprites[SpriteBank.loadStep] != null) {
            SpriteBank.sprites[SpriteBank.loadStep].load(tier);
        }
        // loadAccum grows by 1000000 / 57 a call, so the returned percentage climbs 1..98 over
        // successive calls. It becomes 100 only on the call that loads slot 56, 57 calls in all.
        if (SpriteBank.loadStep < 56) {
            ++SpriteBank.loadStep;
            SpriteBank.loadAccum += 17543;
            SpriteBank.loadPercent = SpriteBank.loadAccum / 10000;
            return SpriteBank.loadPercent;
        }
        // drop the sheets that failed to load
        for (int i = 0; i < SpriteBank.sprites.length; ++i) {
            if (SpriteBank.sprites[i] != null && !SpriteBank.sprites[i].loaded) {
                SpriteBank.sprites[i] = null;
            }
        }
        // Later calls find loadStep still at 56, so they load slot 56 again, repeat this pass and
        // keep returning 100.
        return SpriteBank.loadPercent = 100;
    }
    
    /**
     * Moves x, y from the frame centre to its top-left using halfCol and halfRow; missing ids 16,
     * 17 and 18 borrow the halves of sheets 14, 9 and 13, and other missing ids get no offset.
     */
    public static final void drawCentered(final Graphics graphics, final int id, final int frame, int x, int y) {
        if (SpriteBank.sprites == null) {
            return;
        }
        if (SpriteBank.sprites[id] != null) {
            x -= SpriteBank.sprites[id].halfCol;
            y -= SpriteBank.sprites[id].halfRow;
        }
        else {
            switch (id) {
                case 16: {
                    x -= SpriteBank.sprites[14].halfCol;
                    y -= SpriteBank.sprites[14].halfRow;
                    break;
                }
                case 17: {
                    x -= SpriteBank.sprites[9].halfCol;
                    y -= SpriteBank.sprites[9].halfRow;
                    break;
                }
                case 18: {
                    x -= SpriteBank.sprites[13].halfCol;
                    y -= SpriteBank.sprites[13].halfRow;
                    break;
                }
            }
        }
        drawSprite(graphics, id, frame, x, y);
    }
    
    public static final void drawSprite(final Graphics graphics, final int id, final int frame, final int x, final int y) {
        if (SpriteBank.sprites == null) {
            return;
        }
        if (SpriteBank.sprites[id] != null && frame < SpriteBank.sprites[id].count) {
            SpriteBank.sprites[id].drawFrame(graphics, frame, x, y);
            return;
        }
        // missing sheets and frames past the end fall back to substitute sheets
        switch (id) {
            // Reached when frame is at or past sheet 4's count: frames continue on sheet 56, so
            // with a count of N, frame N + 2 draws frame 2 of sheet 56.
            case 4: {
                final int extraFrame = frame - SpriteBank.sprites[4].count;
                SpriteBank.sprites[56].drawFrame(graphics, extraFrame, x, y);
                return;
            }
            // Missing sheets 16, 17, 18 and 29 draw the same frame from sheets 14, 9, 13 and 26,
            // which are used without a null check and so must have loaded.
            case 16: {
                SpriteBank.sprites[14].drawFrame(graphics, frame, x, y);
                return;
            }
            case 17: {
                SpriteBank.sprites[9].drawFrame(graphics, frame, x, y);
                return;
            }
            case 18: {
                SpriteBank.sprites[13].drawFrame(graphics, frame, x, y);
                break;
            }
            case 29: {
                SpriteBank.sprites[26].drawFrame(graphics, frame, x, y);
                return;
            }
            // Sheet 34 falls back to sheet 23 only for frames within 23's count; otherwise nothing
            // is drawn, as for any id without a case here.
            case 34: {
                if (frame < SpriteBank.sprites[23].count) {
                    SpriteBank.sprites[23].drawFrame(graphics, frame, x, y);
                    return;
                }
                break;
            }
            // Ids 50 to 52 pass the frame on even when it is at or past the sheet's count.
            case 50:
            case 51:
            case 52: {
                SpriteBank.sprites[id].drawFrame(graphics, frame, x, y);
                return;
            }
        }
    }
    
    /**
     * Returns the sheet's cols. For absent sheets, ids 16 to 18 borrow from their substitutes, 26
     * and 29 report 36, 36 reports 48, 41 reports 4, and any other id reports 0. Missile centres
     * its rocket with this value, so 0 means no offset there.
     */
    public static final int getWidth(final int id) {
        if (SpriteBank.sprites == null) {
            return 0;
        }
        if (SpriteBank.sprites[id] != null) {
            return SpriteBank.sprites[id].cols;
        }
        switch (id) {
            case 16: {
                return SpriteBank.sprites[14].cols;
            }
            case 17: {
                return SpriteBank.sprites[9].cols;
            }
            case 18: {
                return SpriteBank.sprites[13].cols;
            }
            case 26: {
                return 36;
            }
            case 29: {
                return 36;
            }
            case 36: {
                return 48;
            }
            case 41: {
                return 4;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Mirrors getWidth using rows, reporting 36, 36, 48 and 64 for missing ids 26, 29, 36 and 41.
     */
    public static final int getHeight(final int id) {
        if (SpriteBank.sprites == null) {
            return 0;
        }
        if (SpriteBank.sprites[id] != null) {
            return SpriteBank.sprites[id].rows;
        }
        switch (id) {
            case 16: {
                return SpriteBank.sprites[14].rows;
            }
            case 17: {
                return SpriteBank.sprites[9].rows;
            }
            case 18: {
                return SpriteBank.sprites[13].rows;
            }
            case 26: {
                return 36;
            }
            case 29: {
                return 36;
            }
            case 36: {
                return 48;
            }
            case 41: {
                return 64;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * A missing sheet without a substitute counts as one frame, while 0 comes back before the
     * table exists.
     */
    public static final int getFrameCount(final int id) {
        if (SpriteBank.sprites == null) {
            return 0;
        }
        if (SpriteBank.sprites[id] != null) {
            return SpriteBank.sprites[id].count;
        }
        switch (id) {
            case 16: {
                return SpriteBank.sprites[14].count;
            }
            case 17: {
                return SpriteBank.sprites[9].count;
            }
            case 18: {
                return SpriteBank.sprites[13].count;
            }
            default: {
                return 1;
            }
        }
    }
    
    static {
        SpriteBank.loadStep = 0;
    }
}
