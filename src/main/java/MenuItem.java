/*
 * Represents one menu row. The constructors store a line id or literal text plus an action code
 * and measure the row. draw and isHit place it relative to CampaignMap.gridTop, so it scrolls with
 * the grid. activate(selected) sets the style, shows or clears a MessageBox hint for some actions,
 * then calls CampaignMap.runTransition. runAction mostly writes the next screen number into
 * GameState.state; some cases also change settings, LicenseChecker data or queue a message object
 * in GameState.loadTask.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A menu entry that shows either a line from FontText.lines (imageId of 0 or more) or a literal
 * string, and maps its action code to a screen change or effect. style is 1 when unselected and 3
 * when selected.
 */
public final class MenuItem
{
    public int x;
    public int y;

    public int anchor;
    public int width;
    public int action;
    private int style;
    public int imageId;
    public String text;

    /**
     * Shared by all items; it starts at 1 and is set to 4 by action 62.
     */
    public static int spawnMode = 1;

    public MenuItem(int image, int actionCode)
    {
        // imageId and action get -1 before their real values. This constructor leaves text null,
        // so loadGraphic and draw take the line path unless the item is 91.
        imageId = -1;
        style = 1;
        action = -1;
        imageId = image;
        text = null;
        action = actionCode;
        anchor = 2;
        x = 0;
        y = 0;
        loadGraphic();
    }

    public MenuItem(String label, int actionCode)
    {
        // imageId stays -1 here, so loadGraphic measures the label and draw takes the text path.
        imageId = -1;
        style = 1;
        action = -1;
        text = label;
        action = actionCode;
        anchor = 2;
        x = 0;
        y = 0;
        loadGraphic();
    }

    private void loadGraphic()
    {
        // An imageId of 0 or more takes precedence over text. Item 91 is the exception: it fills a
        // placeholder from currentRecord, using field 8 when the screen is 11 and field 7
        // otherwise. It then holds text, so draw takes the text path for it.
        if (imageId >= 0)
        {
            if (imageId == 91)
            {
                String value = GameState.state == 11 ? LicenseChecker.currentRecord[8] : LicenseChecker.currentRecord[7];
                text = FontText.fillPlaceholders(FontText.lines[imageId][0], value, null, null);
                FontText.getMaxWidth(text);
                width = FontText.getTextHeight(text);
            }
            else
            {
                width = FontText.getLineHeight(imageId);
            }
        }
        else if (text != null)
        {
            FontText.getMaxWidth(text);
            width = FontText.getTextHeight(text);
        }
    }

    public final void scrollIntoView()
    {
        // Scrolls only when the item is selected (style 3), pointer input is off and the grid has
        // finished its last scroll, so one step is queued at a time. With a 320 px screen, an
        // on-screen y below 40 adds scrollStep to targetScroll, and one above 240 subtracts it.
        if (!GameCanvas.pointerEvents && CampaignMap.gridTop == CampaignMap.targetScroll && style == 3)
        {
            int visibleY = y + CampaignMap.gridTop;
            if (visibleY < Screen.screenHeight >> 3)
            {
                CampaignMap.targetScroll += CampaignMap.scrollStep;
            }
            else if (visibleY > Screen.screenHeight - (Screen.screenHeight >> 2))
            {
                CampaignMap.targetScroll -= CampaignMap.scrollStep;
            }
        }
    }

    public final void activate(boolean selected)
    {
        // Style 3 marks the selection for both draw and scrollIntoView.
        if (selected)
        {
            style = 3;
        }
        else
        {
            style = 1;
        }
        // Actions 8, 41 and 42 show a fixed hint. Actions 9 and 10 show one hint when flag 1 or 2
        // is set and message 77 otherwise. On small screens these cases leave the MessageBox
        // untouched, keeping whatever it held, while every other action only clears the box.
        switch (action)
        {
            default:
                MessageBox.reset();
                break;
            case 8:
                if (GameCanvas.smallScreen)
                {
                    break;
                }
                MessageBox.reset();
                MessageBox.appendMessage(119);
                MessageBox.open(4, 10000, false);
                break;
            case 9:
                if (GameCanvas.smallScreen)
                {
                    break;
                }
                if (GameState.isFlagSet(1))
                {
                    MessageBox.reset();
                    MessageBox.appendMessage(120);
                    MessageBox.open(4, 10000, false);
                    break;
                }
                MessageBox.reset();
                MessageBox.appendMessage(77);
                MessageBox.open(4, 10000, false);
                break;
            case 10:
                if (GameCanvas.smallScreen)
                {
                    break;
                }
                if (GameState.isFlagSet(2))
                {
                    MessageBox.reset();
                    MessageBox.appendMessage(121);
                    MessageBox.open(4, 10000, false);
                    break;
                }
                MessageBox.reset();
                MessageBox.appendMessage(77);
                MessageBox.open(4, 10000, false);
                break;
            case 41:
                if (GameCanvas.smallScreen)
                {
                    break;
                }
                MessageBox.reset();
                MessageBox.appendMessage(104);
                MessageBox.open(4, 10000, false);
                break;
            case 42:
                if (GameCanvas.smallScreen)
                {
                    break;
                }
                MessageBox.reset();
                MessageBox.appendMessage(103);
                MessageBox.open(4, 10000, false);
                break;
            case 34:
                MessageBox.reset();
                break;
            case 35:
                MessageBox.reset();
                break;
        }
        // Runs after every case, including the small-screen breaks.
        CampaignMap.runTransition();
    }

    public final void setPosition(int px, int py)
    {
        x = px;
        y = py;
    }

    public final int measure()
    {
        // Measures by imageId alone, so an item built from a string passes -1.
        return FontText.getMaxLineWidth(imageId);
    }

    public final void runAction()
    {
        // Most cases only write the next screen number into GameState.state, and an unlisted
        // action does nothing.
        switch (action)
        {
            case 7: // '\007'
                GameState.state = 202;
                break;
            case 6: // '\006'
                GameState.state = 111;
                break;
            case 5: // '\005'
                GameState.state = 105;
                break;
            case 4: // '\004'
                GameState.state = 106;
                break;
            case 3: // '\003'
                GameState.state = 104;
                break;
            case 2: // '\002'
                GameState.state = 103;
                break;
            case 1: // '\001'
                GameState.state = 102;
                break;
            case 0: // '\0'
                // Continues only when settings[5] holds 0 or more. That value becomes loadArg, and
                // screen 1009 follows with loadMode 0.
                if (GameState.settings[5] >= 0)
                {
                    GameState.loadArg = GameState.settings[5];
                    GameState.loadMode = 0;
                    GameState.state = 1009;
                }
                break;
            case 8: // '\b'
                // Load 0 starts unconditionally, while loads 1 and 2 need flags 1 and 2, the same
                // flags activate checks to pick its hint.
                GameState.startLoad(0, 0);
                break;
            case 9: // '\t'
                if (GameState.isFlagSet(1))
                {
                    GameState.startLoad(1, 0);
                }
                break;
            case 10: // '\n'
                if (GameState.isFlagSet(2))
                {
                    GameState.startLoad(2, 0);
                }
                break;
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
            {
                break;
            }
            // Each press moves imageId one step along 112 to 116 and back to 112. It sets detail level 3,
            // 2, 1, 0 and then automatic from level 3. settings[9] stores the level, or -1 for
            // automatic.
            case 14: // '\016'
            {
                // Cycles through the detail levels; the last one switches to automatic
                switch (imageId)
                {
                    case 112: // 'p'
                    {
                        imageId = 113;
                        Screen.detailLevel = 3;
                        Screen.autoPhase = false;
                        GameState.settings[9] = 3;
                        GameState.saveSettings();
                        break;
                    }
                    case 113: // 'q'
                    {
                        imageId = 114;
                        Screen.detailLevel = 2;
                        Screen.autoPhase = false;
                        GameState.settings[9] = 2;
                        GameState.saveSettings();
                        break;
                    }
                    case 114: // 'r'
                    {
                        imageId = 115;
                        Screen.detailLevel = 1;
                        Screen.autoPhase = false;
                        GameState.settings[9] = 1;
                        GameState.saveSettings();
                        break;
                    }
                    case 115: // 's'
                    {
                        imageId = 116;
                        Screen.detailLevel = 0;
                        Screen.autoPhase = false;
                        GameState.settings[9] = 0;
                        GameState.saveSettings();
                        break;
                    }
                    case 116: // 't'
                    {
                        imageId = 112;
                        Screen.detailLevel = 3;
                        Screen.autoPhase = true;
                        GameState.settings[9] = -1;
                        GameState.saveSettings();
                        break;
                    }
                }
                break;
            }
            case 15: // '\017'
            {
                // Swaps imageId between 117 and 118 and writes settings[10] as 0 after 117 and 1
                // after 118. FontText.reset runs first and FontText.init last, with a 3 s sleep
                // between them that blocks the calling thread; an interrupted sleep is ignored.
                switch (imageId)
                {
                    case 117: // 'u'
                    {
                        FontText.reset();
                        try
                        {
                            Thread.sleep(3000L);
                        }
                        catch (Throwable t)
                        {
                        }
                        imageId = 118;
                        GameState.settings[10] = 0;
                        FontText.init();
                        break;
                    }
                    case 118: // 'v'
                    {
                        FontText.reset();
                        try
                        {
                            Thread.sleep(3000L);
                        }
                        catch (Throwable t)
                        {
                        }
                        imageId = 117;
                        GameState.settings[10] = 1;
                        FontText.init();
                        break;
                    }
                }
                // Settings are saved even when imageId matched neither case.
                GameState.saveSettings();
                break;
            }
            case 16: // '\020'
                GameState.state = 107;
                break;
            case 17: // '\021'
                GameState.state = 108;
                break;
            case 18: // '\022'
                GameState.state = 109;
                break;
            case 19: // '\023'
                GameState.state = 110;
                break;
            case 20: // '\024'
                // Cases 20 to 23 each open a fixed address through CampaignMap.launchUrl.
                CampaignMap.launchUrl("http://m.games-one.example", false);
                break;
            case 21: // '\025'
                CampaignMap.launchUrl("http://wap.games-two.example", false);
                break;
            case 22: // '\026'
                CampaignMap.launchUrl("http://wap.games-three.example", false);
                break;
            case 23: // '\027'
                CampaignMap.launchUrl("http://m.games-four.example", false);
                break;
            case 24: // '\030'
                CampaignMap.exitApp();
                break;
            case 25: // '\031'
                GameState.state = 101;
                break;
            case 26: // '\032'
                GameState.showDialog(146, "+7 ", 0, 30, 0);
                break;
            case 27: // '\033'
                GameState.showDialog(147, "", 1, 15, 65536);
                break;
            case 28: // '\034'
                // Stays on this screen until a client exists and the login request could be sent.
                if (GameState.networkClient != null && GameState.networkClient.sendCredentials())
                {
                    GameState.state = 207;
                }
                break;
            case 29: // '\035'
                GameState.state = 250;
                break;
            case 30: // '\036'
                GameState.state = 208;
                break;
            case 31: // '\037'
                GameState.state = 298;
                break;
            case 32: // ' '
            case 33: // '!'
            case 38: // '&'
            case 39: // '\''
            case 49: // '1'
            case 53: // '5'
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
            case 57: // '9'
            case 58: // ':'
            case 59: // ';'
            case 61: // '='
            default:
                break;
            case 34: // '"'
            {
                // Mode 24 is one of the three speeds for which HudPanel.render draws a left badge;
                // it is set before returning to screen 1.
                Screen.setMode(24);
                GameState.state = 1;
                break;
            }
            case 36: // '$'
            {
                // The speed is reset to 24 as in case 34, and the network client is released
                // before retryLoad runs.
                Screen.setMode(24);
                GameState.releaseNetworkClient();
                GameState.retryLoad();
                break;
            }
            case 35: // '#'
            {
                GameState.state = 10;
                break;
            }
            case 37: // '%'
            {
                GameState.state = 9;
                break;
            }
            case 40: // '('
            {
                // The number comes from field 5 of the current record, and the registration is
                // saved before the message is queued.
                String number = LicenseChecker.currentRecord[5];
                String text = LicenseChecker.keyWordOne;
                GameState.saveRegistration(text);
                // keyWordOne is read as it stands, since this case does not call generateKeyWords.
                // The message is queued in loadTask and screen 115 follows.
                GameState.loadTask = new Sms(number, text);
                GameState.state = 115;
                (new StringBuffer()).append("Sending registration sms = ").append(text).append(", to number = ").append(number).toString();
                break;
            }
            case 41: // ')'
            {
                // With a match, keywords are generated before keyWordTwo is copied into the
                // subtitle, and the footer shows settings[6] as text. Without one, screen 12
                // follows. System.gc runs in both cases.
                if (LicenseChecker.matchIndex >= 0)
                {
                    GameState.state = 11;
                    LicenseChecker.generateKeyWords();

                    // View values
                    CampaignMap.statusLine = GameState.displayName;
                    CampaignMap.subtitle = LicenseChecker.keyWordTwo;
                    CampaignMap.footer = GameState.settings[6] + "";
                }
                else
                {
                    GameState.state = 12;
                }
                System.gc();
                break;
            }
            case 42: // '*'
            {
                // Uses one unit of settings[6] only while the player's wave scale is 1. So the count
                // never drops below zero here, and a second press does nothing until the scale is 1
                // again.
                if (GameState.settings[6] > 0 && GameState.playerSide.waves.scale == 1)
                {
                    GameState.settings[6]--;
                    GameState.playerSide.waves.scale = 2;

                    // Particle
                    HudPanel.spawnParticle(106);
                }
                break;
            }
            case 43: // '+'
            {
                // Cases 43 to 45 upgrade the power, range or rate of the piece at
                // CampaignMap.pieceIndex.
                GameState.world.upgradePower(CampaignMap.pieceIndex);
                break;
            }
            case 44: // ','
            {
                GameState.world.upgradeRange(CampaignMap.pieceIndex);
                break;
            }
            case 45: // '-'
            {
                GameState.world.upgradeRate(CampaignMap.pieceIndex);
                break;
            }
            case 46: // '.'
            {
                // The choice reads the screen already queued in state.
                if (GameState.state == 11)
                {
                    GameState.state = 12;
                }
                else
                {
                    GameState.state = 112;
                }
                break;
            }
            case 47: // '/'
            {
                GameState.state = 116;
                InputPanel.setupPanel();
                InputPanel.message = (new StringBuffer()).append(InputPanel.message).append(LicenseChecker.shiftChars(FontText.lines[99][0], 8)).toString();
                InputPanel.open(false);
                break;
            }
            case 48: // '0'
            {
                // Makes the same check as case 41, but shows field 5 of the record, the name and
                // keyWordOne, and moves to 113 or 112 instead of 11 or 12; there is no System.gc
                // here.
                if (LicenseChecker.matchIndex >= 0)
                {
                    LicenseChecker.generateKeyWords();

                    // View values
                    CampaignMap.statusLine = LicenseChecker.currentRecord[5];
                    CampaignMap.subtitle = GameState.displayName;
                    CampaignMap.footer = LicenseChecker.keyWordOne;
                    GameState.state = 113;
                }
                else
                {
                    GameState.state = 112;
                }
                break;
            }
            case 50: // '2'
            {
                GameState.state = 117;
                break;
            }
            case 51: // '3'
            {
                // A fixed default entry is used unless this item carries text.
                String input = "79991112233";
                if (text != null)
                {
                    input = text;
                }
                // Constraint 3 is TextField.PHONENUMBER.
                GameState.showDialog(146, input, 3, 30, 3);
                break;
            }
            case 52: // '4'
            {
                // Screen 118 follows only when the item CampaignMap.findItem returns for 51 holds
                // text.
                String courier = CampaignMap.findItem(51).text;
                if (courier != null)
                {
                    GameState.state = 118;
                }
                break;
            }
            case 60: // '<'
            {
                // The selected row becomes the match. Keywords are regenerated before keyWordOne
                // is read below, and settings[8] stores the choice before saveSettings.
                LicenseChecker.matchIndex = CampaignMap.selItem;
                LicenseChecker.generateKeyWords();

                GameState.settings[8] = LicenseChecker.matchIndex;
                GameState.saveSettings();

                // View values
                CampaignMap.statusLine = LicenseChecker.currentRecord[5];
                CampaignMap.subtitle = GameState.displayName;
                CampaignMap.footer = LicenseChecker.keyWordOne;

                // Select appropriate menu
                if (GameState.state == 112)
                {
                    GameState.state = 113;
                }
                else
                {
                    GameState.state = 11;
                }
                break;
            }
            case 62: // '>'
            {
                // keyWordTwo is read as the last generateKeyWords call left it, since this case
                // does not regenerate it. The message goes to field 6 of the record, spawnMode
                // becomes 4 and screen 114 follows.
                String dest = LicenseChecker.currentRecord[6];
                String message = LicenseChecker.keyWordTwo;
                GameState.loadTask = new Sms(dest, message);
                spawnMode = 4;
                GameState.state = 114;
                (new StringBuffer()).append("Sending bonus wave sms = ").append(message).append(", to number = ").append(dest).toString();
                break;
            }
        }
    }

    public final void draw(Graphics g)
    {
        if (text == null)
        {
            // Both paths add gridTop, so items scroll with the grid, and draw in the selected or
            // unselected style.
            FontText.drawLines(g, imageId, x, y + CampaignMap.gridTop, style, anchor);
        }
        else
        {
            FontText.drawText(g, text, x, y + CampaignMap.gridTop, style, anchor);
        }
    }

    public final boolean isHit(int type, int py)
    {
        // Only type 2 counts. The hit band runs from 20 px above the item's on-screen y to spacing
        // minus 10 below it, both ends excluded. For y 100, gridTop 0 and spacing 30, a py from 81
        // to 119 hits.
        int screenY = CampaignMap.gridTop + y;
        switch (type)
        {
            default:
                break;
            case 2: // '\002'
                if (py > screenY - 20 && py < screenY + CampaignMap.spacing - 10)
                {
                    return true;
                }
                break;
        }
        return false;
    }
}
