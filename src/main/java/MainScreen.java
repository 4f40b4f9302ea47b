/*
 * Runs the main menu scene and the screens opened from it: the menu with drifting clouds, the
 * save-slot picker, the music volume panel, the scrolling help and about text, a credit roll and
 * the link screens. Control is driven by the shared GameScreen2.state value: update advances
 * timers for the current state, keyPressed routes each key to the handler for that state, and
 * paint draws that state. Handlers change screens by writing GameScreen2.state, and they share
 * statics such as saveSlot, message, phase and archiveLabels with GameScreen2. State 0 makes
 * update call loadMenu, which must have filled images and clouds before drawMenu runs; release
 * drops them again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Singleton scene: instances come only from getInstance, and most scroll and selection fields are
 * static so the static draw and key helpers can reach them.
 */
public final class MainScreen implements Scene
{

    /**
     * Upper clamp for GameScreen2.phase; with steps of 20 this gives six volume levels, 0 to 100.
     */
    private static int maxVolume = 100;
    private GameScreen game;

    /**
     * Parallel string tables; menu entries 6 and 2 read urls and bodies at index 1 and 2, so both
     * arrays need at least three entries before those entries are chosen.
     */
    static String[] names = null;
    static String[] urls = null;
    static String[] bodies = null;
    /**
     * Target handed to platformRequest on the link screens; set from urls when one of those
     * screens opens.
     */
    private String url;
    /**
     * Scroll position for state 93: update moves it up one pixel per frame and resets it to the
     * screen height.
     */
    private int textY;
    private String[] textLines;
    /**
     * Cached instance; release clears it, so the next getInstance builds a fresh scene.
     */
    static MainScreen screen;
    /**
     * Frame counter that wraps to 0 above 1000; drawSaveScreen also uses it as the selected
     * label's scroll offset, and handleSaveKey resets it to 0.
     */
    static int tick;
    private int menuIndex;
    /**
     * Wrapped lines of the text being scrolled; drawHelp rebuilds them whenever this is null, so
     * clearing it forces a re-wrap of GameScreen2.message.
     */
    static String[] scrollText;
    /**
     * Index of the first visible line in scrollText.
     */
    static int scrollPos;
    /**
     * Countdown for the wipe phase of states 81 and 82; the text only starts moving once it drops
     * below zero.
     */
    private int scrollTimer;
    /**
     * Vertical offset of the credit roll, lowered by 2 pixels per frame.
     */
    private int scrollOffset;
    /**
     * Selected row of the music panel: 0 is the volume row, 1 the return row.
     */
    private static int optionSel;
    private int animTick;
    /**
     * Number of menu entries; the seventh entry, index 6, exists only when GameScreen.hasLink is
     * set.
     */
    private int menuCount;
    private int spacing;
    /**
     * State restored when a help or about scroll view is closed.
     */
    private static int returnState;
    /**
     * Seven menu images loaded by loadMenu from /mainmenu/m0.png to m6.png.
     */
    private Image[] images;
    private Animation yunAnim;
    /**
     * Particles for the cloud layer, created by loadMenu and moved each frame by drawMenu.
     */
    private Vector clouds;
    private int cloudTick;
    private Image esImage;
    private Image exitImage;
    private Image buttonImage;
    private Image buttonImage2;

    private MainScreen(GameScreen game)
    {
        url = "";
        textY = 0;
        textLines = null;
        esImage = null;
        menuIndex = 0;
        animTick = 0;
        menuCount = 6;
        spacing = 20;
        exitImage = null;
        buttonImage = null;
        this.game = game;
        if(GameScreen.hasLink) {
            menuCount = 7;
        } else {
            menuCount = 6;
        }
    }
    /**
     * Nothing is loaded here; loading happens in loadMenu when the state is 0.
     */
    public final void load(){}

    /**
     * The game argument is only used when the instance is first created; later calls return the
     * cached screen unchanged.
     */
    public static MainScreen getInstance(GameScreen game)
    {
        if(screen == null) {
            screen = new MainScreen(game);
        }
        return screen;
    }

    /**
     * Scrolls the help or about text one line with wrap-around, e.g. five lines at position 0
     * going up moves to 4; keys are ignored while scrollText is still null. Any confirm or soft
     * key closes the view and restores returnState.
     */
    static void handleScrollKey(int key)
    {
        switch(key)
        {
        default:
            break;
        case 50: // '2'
        case -1: // UP arrow
            if( scrollText != null )
                if( --scrollPos < 0 ) {
                    scrollPos = ( scrollText.length - 1 );
                    break;
                }
            break;
        case 56: // '8'
        case -2: // DOWN arrow
            if( scrollText != null )
                if( ++scrollPos > ( scrollText.length - 1 ) ) {
                    scrollPos = 0;
                    break;
                }
            break;
        case 53: // '5'
        case -5: // FIRE
        case -6: // LEFT SOFT
        case -7: // RIGHT SOFT
            GameScreen2.message = null;
            scrollText = null;
            GameScreen2.state = returnState;
            break;
        }
    }

    /**
     * Dispatches a key press to the handler for the current GameScreen2.state; states without a
     * case ignore keys.
     */
    public final void keyPressed(int key)
    {
stateSwitch:
        switch(GameScreen2.state)
        {
        default:
            break;
        case 8: // '\b'
            switch(key)
            {
            case -6: // LEFT SOFT
            case -5: // '\ufffb'
            case 53: // '5'
                GameScreen2.confirmPending = true;
                // Under state 8 the confirm key is routed by dialogReturnState: 21 goes to the menu
                // handler, 122 to the save handler, with confirmPending already set for the save
                // case.
                switch(GameScreen2.dialogReturnState)
                {
                case 21: // '\025'
                    handleMenuKey(key);
                    break stateSwitch;

                case 122: // 'z'
                    handleSaveKey(key);
                    break;
                }
                break;

            case -7: // RIGHT SOFT
                // Cancelling the dialog returns to the screen recorded in dialogReturnState.
                GameScreen2.state = GameScreen2.dialogReturnState;
                break;
            }
            break;

        case 80: // 'P'
            handleSettingsKey(key);
            break;

        case 122: // 'z'
            handleSaveKey(key);
            break;

        // Link screen with the text from urls[2]: left soft frees its images and goes back to the
        // menu, right soft stops the game loop and then opens url. A ConnectionNotFoundException
        // is swallowed, so a failed request leaves the state unchanged.
        case 116: // 't'
            switch(key)
            {
            case -6: // LEFT SOFT
                releaseImages();
                GameScreen2.state = 21;
                break stateSwitch;

            case -7: // RIGHT SOFT
                try
                {
                    game.stopLoop();
                }
                catch(Exception _ex) { }
                try
                {
                    game.midlet.platformRequest(url);
                }
                catch(ConnectionNotFoundException _ex) { }
                break stateSwitch;
            }
            break;

        case 21: // '\025'
            handleMenuKey(key);
            break;

        case 79: // 'O'
        case 78: // 'N'
            handleScrollKey(key);
            break;

        case 0: // '\0'
            break;

        // Screen opened by menu entry 6: left soft returns to the menu, right soft only stops the
        // game loop.
        case 93: // ']'
            switch(key)
            {
            case -6: // LEFT SOFT
                releaseImages();
                GameScreen2.state = 21;
                break;

            case -7: // RIGHT SOFT
                try
                {
                    game.stopLoop();
                }
                catch(Exception _ex) { }
                break;
            }
            break;

        // Here the soft keys are swapped compared with state 116, matching the button frames paint
        // draws for state 115.
        case 115: // 's'
            switch(key)
            {
            case -6: // LEFT SOFT
                try
                {
                    game.stopLoop();
                }
                catch(Exception _ex) { }
                try
                {
                    game.midlet.platformRequest(url);
                }
                catch(ConnectionNotFoundException _ex) { }
                return;

            case -7: // RIGHT SOFT
                try
                {
                    game.stopLoop();
                }
                catch(Exception _ex) { }
                break;
            }
            break;
        }
    }

    /**
     * Moves through three save slots with wrap-around or confirms the selected slot. Resetting
     * tick restarts the label scroll in drawSaveScreen for the newly chosen slot.
     */
    private void handleSaveKey(int key)
    {
        tick = 0;
        switch(key)
        {
        case 50: // '2'
        case 52: // '4'
        case -3: // LEFT
        case -1: // UP
previousSlot:
            {
                // Leaving the labelled block skips the wrap, so only a drop below 0 reaches the
                // next line, e.g. slot 0 going back becomes -1 and then 2.
                if(--GameScreen2.saveSlot >= 0)
                    break previousSlot;
                GameScreen2.saveSlot = 2;
            }
            break;

        case 54: // '6'
        case 56: // '8'
        case -4: // RIGHT
        case -2: // DOWN
nextSlot:
            {
                // Same pattern forward: slot 2 becomes 3, which fails the test, so it wraps to 0.
                if(++GameScreen2.saveSlot < 3)
                    break nextSlot;
                GameScreen2.saveSlot = 0;
            }
            break;

        case -6: // LEFT SOFT
        case 53: // '5'
        case -5: // FIRE
// A slot with a non-empty label requests action 10. An empty slot first asks for confirmation;
// keyPressed sets confirmPending under state 8 before routing the confirm key back here, so the
// second pass resets the slot and requests action 0.
confirm:
            {
                if(!GameScreen2.archiveLabels[GameScreen2.saveSlot].equals(""))
                {
                    game.pendingAction = 10;
                }
                else if(!GameScreen2.confirmPending)
                {
                    GameScreen2.askConfirm("没有记录，是否开始新游戏？");
                }
                else
                {
                    GameScreen2.saveSlot = 0;
                    GameScreen2.confirmPending = false;
                    GameScreen2.tick = 0;
                    game.pendingAction = 0;
                    break;
                }
            }
            break;

        // Backing out resets the slot so the next visit starts at the first one.
        case -7: // RIGHT SOFT
            GameScreen2.saveSlot = 0;
            GameScreen2.state = 21;
            break;
        }
    }

    /**
     * Moves the menu cursor with wrap-around inside menuCount, or runs the chosen entry on a
     * confirm key.
     */
    private void handleMenuKey(int key)
    {
        switch(key)
        {
        case 50: // '2'
        case 52: // '4'
        case -3: // LEFT
        case -1: // UP
            if(--menuIndex < 0)
                menuIndex = menuCount - 1;
            break;

        case 54: // '6'
        case 56: // '8'
        case -4: // RIGHT
        case -2: // DOWN
            if(++menuIndex >= menuCount)
                menuIndex = 0;
            break;

        case -6: // LEFT SOFT
        case 53: // '5'
        case -5: // FIRE
            switch(menuIndex)
            {
            default:
                break;

            // The save stores are read before the picker opens, so archiveLabels holds current
            // labels when drawSaveScreen runs.
            case 0: // '\0'
                loadSaveSlots();
                GameScreen2.state = 122;
                GameScreen2.saveSlot = 0;
                break;

            // Goes straight to action 0 with slot 0, the same request the save picker makes after
            // confirming an empty slot.
            case 1: // '\001'
                GameScreen2.saveSlot = 0;
                loadSaveSlots();
                GameScreen2.tick = 0;
                game.pendingAction = 0;
                break;

            // Only reachable when menuCount is 7. Loads the link screen images and wraps bodies[1]
            // to the screen width minus 10, using one CJK character's width as the per-character
            // width.
            case 6: // '\006'
                exitImage = ImageUtil.loadImage(exitImage, "/logo/exit.png");
                buttonImage2 = ImageUtil.loadImage(buttonImage2, "/logo/button.png");
                buttonImage = ImageUtil.loadImage(buttonImage, "/logo/button.png");
                textY = game.getHeight();
                url = urls[1];
                textLines = ImageUtil.wrapText(bodies[1], game.getWidth() - 10, BitmapFont.measureText("\u4E00"));
                GameScreen2.state = 93;
                break;

            case 3: // '\003'
                openMusicSettings(GameScreen2.state);
                break;

            case 4: // '\004'
                showHelp(game);
                break;

            // Takes the text after "@about=" up to the next CRLF, e.g. "x@about=Hi\r\n" gives
            // "Hi". Both the key and a following CRLF must be present, or substring gets a -1
            // index and throws.
            case 5: // '\005'
                returnState = GameScreen2.state;
                String about = game.readText("/tt");
                int start = about.indexOf("@about=", 0);
                start = about.indexOf("=", start);
                GameScreen2.message = about.substring(start + 1, about.indexOf("\r\n", start));
                GameScreen2.state = 79;
                scrollText = null;
                break;

            // Same setup as entry 6 but with urls[2], bodies[2] and a 20 pixel margin, and it
            // opens state 116.
            case 2: // '\002'
                exitImage = ImageUtil.loadImage(exitImage, "/logo/exit.png");
                buttonImage2 = ImageUtil.loadImage(buttonImage2, "/logo/button.png");
                buttonImage = ImageUtil.loadImage(buttonImage, "/logo/button.png");
                textY = game.getHeight();
                url = urls[2];
                textLines = ImageUtil.wrapText(bodies[2], game.getWidth() - 20, BitmapFont.measureText("\u4E00"));
                GameScreen2.state = 116;
                break;
            }
            break;
        }
    }

    /**
     * Opens the three stores named gameName plus "Game" and the slot number, creating any that are
     * missing, and counts 1 for each store that has records. It then reads three UTF labels from
     * record 1 of the "save" store. It returns whether the currently selected slot's store had
     * records; any exception in the outer part gives false.
     */
    private static boolean loadSaveSlots()
    {
        try
        {
            int[] counts = {0, 0, 0};
            int slot = 0;
            RecordStore rs = RecordStore.openRecordStore(GameScreen.gameName + "Game" + slot, true);
            if (rs.getNumRecords() > 0) {
                rs.closeRecordStore();
                rs = null;
                counts[slot]++;
            }
            if (counts[slot] == 0) {
                rs.closeRecordStore();
            }
            slot = 1;
            rs = RecordStore.openRecordStore(GameScreen.gameName + "Game" + slot, true);
            if (rs.getNumRecords() > 0) {
                rs.closeRecordStore();
                rs = null;
                counts[slot]++;
            }
            if (counts[slot] == 0) {
                rs.closeRecordStore();
            }
            slot = 2;
            rs = RecordStore.openRecordStore(GameScreen.gameName + "Game" + slot, true);
            if (rs.getNumRecords() > 0) {
                rs.closeRecordStore();
                rs = null;
                counts[slot]++;
            }
            if (counts[slot] == 0) {
                rs.closeRecordStore();
            }
            // Labels are cleared first, so if reading the "save" record fails, all three stay
            // empty and every slot shows as blank.
            for (int i = 0; i < 3; i++)
                GameScreen2.archiveLabels[i] = "";
            rs = RecordStore.openRecordStore(GameScreen.gameName + "save", true);
            try {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < 3; i++) {
                    GameScreen2.archiveLabels[i] = dis.readUTF();
                }
                rs.closeRecordStore();
            } catch (Exception ex) {
                rs.closeRecordStore();
            }
            // For example, saveSlot 1 with records in store Game1 gives counts[1] == 1 and returns
            // true.
            return counts[GameScreen2.saveSlot] == 1;
        } catch (Exception ex) {
            return false;
        }
    }

    public final void keyReleased(int key){}

    /**
     * Shows the "help" text in the scroll view and remembers the current state so the view can
     * return to it. The nextState value of 1 matches the start value openMusicSettings uses.
     */
    static void showHelp(GameScreen game)
    {
        returnState = GameScreen2.state;
        String text = game.readText("help");
        GameScreen2.message = text.substring(0, text.length());
        GameScreen2.state = 78;
        scrollText = null;
        GameScreen2.nextState = 1;
    }

    /**
     * Draws a 176 by 208 panel centred on screen. The message is wrapped on the first call after
     * scrollText is cleared, and up and down arrows bob between two positions every six ticks when
     * more lines lie above or below.
     */
    static void drawHelp(Graphics g)
    {
        int screenW = GameScreen.screenWidth;
        int screenH = GameScreen.screenHeight;
        int panelW = 176;
        int panelH = 208;
        int x = (screenW - panelW) >> 1;
        int y = (screenH - panelH) >> 1;
        int lineHeight = BitmapFont.getFontHeight();
        GameScreen2.drawHud(g, x, y);
        GameScreen2.blank(g, x + 18, y + 33, 140, 158);
        // State 78 is help and state 79 is about; they differ only in the title image.
        if (GameScreen2.state == 78) {
            g.drawImage(GameScreen2.bitmapFonts[11], (screenW - 23) / 2, y + 12, 0);
        } else {
            g.drawImage(screen.images[4], (screenW - 45) / 2, y + 12, 0);
        }
        if (scrollText == null) {
            String text = GameScreen2.message;
            // The first character of the message is dropped before wrapping.
            text = text.substring(1, GameScreen2.message.length());
            scrollText = ImageUtil.wrapText(text, 136, BitmapFont.measureText("\u4E00"));
            scrollPos = 0;
        }
        if (scrollPos > 0) {
            ImageUtil.drawRegion(g, GameScreen2.barImages[3], 0, 0, 10, 11, 5, x + 81, (y + 29) - 7 + tick / 6 % 2, 0);
        }
        if (scrollPos < scrollText.length - 1) {
            ImageUtil.drawRegion(g, GameScreen2.barImages[3], 0, 0, 10, 11, 6, x + 81, (y + (panelH - 3)) - 12 - tick / 6 % 2, 0);
        }
        // For example, a line height of 16 gives 9 visible lines and startY = 205 - 144 = 61, and
        // half of that is added to centre the block vertically.
        int maxLines = 157 / lineHeight;
        int startY = (panelH - 3) - maxLines * lineHeight;
        g.setColor(0);
        for (int line = 0; line < maxLines; line++) {
            if (scrollPos + line < scrollText.length) {
                ImageUtil.drawString(g, scrollText[scrollPos + line], x + 20, (y + 10) + line * lineHeight + startY / 2);
            }
        }
        GameScreen2.drawFooter(g, true, true);
    }

    /**
     * Draws the current state; states with no case draw nothing this frame.
     */
    public final void paint(Graphics g)
    {
        switch(GameScreen2.state)
        {
        default:
            break;

        case 0: // '\0'
            break;

        case 8: // '\b'
            GameScreen2.drawDialog(g);
            break;

        case 7: // '\007'
            GameScreen2.drawDialog(g);
            break;

        case 15: // '\017'
            (new GameScreen2(game)).drawLoadingScreen(g);
            break;

        case 78: // 'N'
        case 79: // 'O'
            drawHelp(g);
            break;

        case 21: // '\025'
            drawMenu(g);
            break;

        case 80: // 'P'
            drawMusicPanel(g);
            break;

        // Credit roll. While scrollTimer is at or above zero, strips of width scrollTimer are
        // drawn at every 10 pixel column for the wipe; after that the text moves up 2 pixels per
        // frame. scrollText must be set by the time the wipe ends.
        case 81: // 'Q'
        case 82: // 'R'
            int oldColor = g.getColor();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            int lineHeight = BitmapFont.getFontHeight();
            int textWidth = GameScreen.screenWidth - 10;
            // Ceiling division, e.g. width 176 gives 17 columns plus one for the 6 pixel
            // remainder, 18 in all.
            int blockCols = GameScreen.screenWidth / 10;
            if(GameScreen.screenWidth % 10 != 0) {
                blockCols++;
            }
            if (scrollTimer >= 0) {
                for (int col = 0; col < blockCols; col++) {
                    g.fillRect(col * 10, 0, scrollTimer, 5);
                }
                scrollTimer--;
                break;
            }
            int visibleHeight = GameScreen.screenHeight - 5;
            int textX = (GameScreen.screenWidth - textWidth) / 2;
            if(scrollOffset > -900)
            {
                g.setClip(0, 5, GameScreen.screenWidth, visibleHeight);
                g.setColor(255, 255, 255);
                for(int i = 0; i < scrollText.length; i++) {
                    // Only lines that overlap the clipped band from y 5 to one line below the
                    // screen are drawn.
                    if(scrollOffset + i * lineHeight > 5 - lineHeight) {
                        if(scrollOffset + i * lineHeight < GameScreen.screenHeight + lineHeight) {
                            BitmapFont.drawText(g, scrollText[scrollPos + i], textX, scrollOffset + i * lineHeight, g.getColor());
                        }
                    }
                }
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            scrollOffset -= 2;
            // Once the last line has moved above y 5, the roll ends and requests action 1 with
            // sub-code 21.
            if(scrollOffset < 5 - scrollText.length * lineHeight)
            {
                scrollText = null;
                game.pendingAction = 1;
                game.subCode = 21;
            }
            GameScreen2.drawFooter(g, true, true);
            g.setColor(oldColor);
            break;

        case 122: // 'z'
            drawSaveScreen(g);
            break;

        // Shared drawing for the three link screens: a black background, the centred exit image
        // and the wrapped text centred both ways, with a line step one pixel taller than the font.
        case 93: // ']'
        case 116: // 't'
        case 115: // 's'
            int savedColor = g.getColor();
            g.setColor(0);
            g.fillRect(0, 0, game.getWidth(), game.getHeight());
            g.drawImage(exitImage, (game.getWidth() - exitImage.getWidth()) >> 1, (game.getHeight() - exitImage.getHeight()) >> 1, 0);
            int lineH = game.font.getHeight() + 1;
            // For example, height 208 with 4 lines of step 15 starts at (208 - 60) / 2 = 74.
            int startY = (game.getHeight() - textLines.length * lineH) >> 1;
            for(int l = 0; l < textLines.length; l++) {
                BitmapFont.drawText(g, textLines[l], (game.getWidth() - BitmapFont.measureText(textLines[l])) >> 1, startY + l * lineH, 0xffffff);
            }
            // State 115 uses button frames 2 and 3; the others use frames 1 and 0, placed at the
            // bottom left and bottom right corners.
            if(GameScreen2.state == 115) {
                ImageUtil.drawFrame(g, buttonImage, 0, (game.getHeight() - 17), 40, 17, 2);
                ImageUtil.drawFrame(g, buttonImage, (game.getWidth() - 40), (game.getHeight() - 17), 40, 17, 3);
            } else {
                ImageUtil.drawFrame(g, buttonImage, 0, (game.getHeight() - 17), 40, 17, 1);
                ImageUtil.drawFrame(g, buttonImage, (game.getWidth() - 40), (game.getHeight() - 17), 40, 17, 0);
            }
            g.setColor(savedColor);
            break;

        case 83: // 'S'
            break;
        }
    }

    /**
     * Draws the three slots 52 pixels apart, with the selected one in button style 1 and the
     * others in style 4. Slots with a label show it clipped to 130 by 44 pixels, and only the
     * selected label scrolls.
     */
    static void drawSaveScreen(Graphics g)
    {
        GameScreen2.drawBackground(g);
        int screenW = GameScreen.screenWidth;
        int screenH = GameScreen.screenHeight;
        int lineHeight = BitmapFont.getFontHeight();
        int panelW = 176;
        int panelH = 208;
        int x = (screenW - panelW) >> 1;
        int y = (screenH - panelH) >> 1;
        int slotW = 140;
        int slotH = 50;
        GameScreen2.drawHud(g, x, y);
        GameScreen2.drawButton(g, (GameScreen.screenWidth - 80) >> 1, y + 13, 80, 26, 0);
        g.drawImage(GameScreen2.bitmapFonts[9], (screenW - 23) / 2, y + 20, 0);
        for(int i = 0; i < 3; i++) {
            if( i == GameScreen2.saveSlot ) {
                GameScreen2.drawButton(g, (GameScreen.screenWidth - slotW) >> 1, y + 42 + i * 52, slotW, slotH, 1);
            } else {
                GameScreen2.drawButton(g, (GameScreen.screenWidth - slotW) >> 1, y + 42 + i * 52, slotW, slotH, 4);
            }
            g.setColor(0x7e553a);
            if(GameScreen2.archiveLabels[i] != null && !GameScreen2.archiveLabels[i].equals(""))
            {
                String labelText = GameScreen2.archiveLabels[i];
                String[] lines = ImageUtil.wrapText(labelText, screenW - 50, BitmapFont.measureText("\u4E00"));
                g.setClip(x + 23, y + 45 + i * 52, 130, 44);
                g.setColor(0xfff6ce);
                for(int j = 0; j < lines.length; j++) {
                    // The selected label is shifted up by tick, which grows by one each frame.
                    ImageUtil.drawString(g, lines[j], x + 25, y + 45 + i * 52 + j * lineHeight - (i != GameScreen2.saveSlot ? 0 : tick));
                }
                if(i == GameScreen2.saveSlot) {
                    tick++;
                }
                // The test uses each drawn label's own line count. Once tick has scrolled past the
                // last line, setting it to -44 makes the text come back in from below the 44 pixel
                // clip.
                if(tick > lines.length * lineHeight) {
                    tick = -44;
                }
                g.setClip(0, 0, screenW, screenH);
            } else {
                g.setColor(0xfff99d);
                // Empty slots show a fixed centred label; slot 2 has its own text.
                if(i == 2) {
                    // Centres the text in a 41 pixel band; the shift binds after the subtraction,
                    // so a 15 pixel font gives 13.
                    BitmapFont.drawText(g, "自动存档", (screenW - BitmapFont.measureText("自动存档")) / 2, y + 42 + i * 52 + (41 - lineHeight >> 1), g.getColor());
                } else {
                    BitmapFont.drawText(g, "空", (screenW - BitmapFont.measureText("空")) / 2, y + 42 + i * 52 + (41 - lineHeight >> 1), g.getColor());
                }
            }
        }
        GameScreen2.drawFooter(g, true, true);
    }

    /**
     * Draws the menu background and moves each cloud 4 pixels left per frame. Clouds that leave
     * the area are placed off to the right again, and only those within 100 pixels of the screen
     * are painted. The selected entry is cut from a seven-row strip in images[1], flanked by
     * mirrored decorations and two copies of bgAnim animated by animTick.
     */
    final void drawMenu(Graphics g)
    {
        int selRow = 0;
        int oldColor = g.getColor();
        g.setColor(0x104);
        int width = GameScreen.screenWidth;
        int height = GameScreen.screenHeight;
        g.fillRect(0, 0, width, height);
        g.drawImage(images[0], 0, 0, 0);
        boolean cloudsDrift = (0 == 0);
        GameScreen2.frameCounter = 0;
        for(int c = 0; c < clouds.size(); c++)
        {
            Particle particle = (Particle)clouds.elementAt(c);
            if(cloudsDrift) {
                particle.x -= 4;
            }
            if(particle.x < -100 || particle.y > height + 100)
            {
                // Half the time a cloud restarts at height 55 a random distance past the right
                // edge; otherwise it restarts 85 pixels past the edge at a random height from 35
                // to 184.
                if(ImageUtil.randomInt(GameScreen2.random, 2) == 0)
                {
                    particle.x = ImageUtil.randomInt(GameScreen2.random, width - 50) + GameScreen.screenWidth;
                    particle.y = 55;
                } else
                {
                    particle.x = width + 85;
                    particle.y = ImageUtil.randomInt(GameScreen2.random, 150) + 35;
                }
            }
            if(particle.x > -100 && particle.x < width + 100 && particle.y > -100 && particle.y < height + 100) {
                Animation.paint(yunAnim, g, particle.x, particle.y, particle.sequence, particle.frame, false);
            }
        }
        g.drawImage(images[5], width - images[5].getWidth(), height - images[5].getHeight(), 0);
        g.drawImage(images[6], 0, (height - images[6].getHeight()) >> 1, 0);
        // the first two entries of the menu strip are stored in swapped order
        selRow = menuIndex;
        if(menuIndex == 0) {
            selRow = 1;
        } else if(menuIndex == 1) {
            selRow = 0;
        }
        int menuY = height - 44;
        int bannerH = images[3].getHeight();
        int bannerW = images[3].getWidth();
        g.drawImage(images[3], width >> 1, menuY - 8, 20);
        // Transform 2 draws the banner mirrored, anchored on the other side of the centre line
        // from the first copy.
        ImageUtil.drawRegion(g, images[3], 0, 0, bannerW, bannerH, 2, width >> 1, menuY - 8, 24);
        // Each row of the strip is one seventh of the image height, e.g. a 140 pixel strip gives
        // 20 pixel rows and selRow 2 starts at y 40.
        ImageUtil.drawRegion(g, images[1], 0, (images[1].getHeight() / 7) * selRow, images[1].getWidth(), images[1].getHeight() / 7, 0, (width - 65) >> 1, menuY + 2 + 1, 0);
        g.drawImage(images[2], (width >> 1) - bannerW - images[2].getWidth(), menuY + 2, 0);
        ImageUtil.drawRegion(g, images[2], 0, 0, images[2].getWidth(), images[2].getHeight(), 2, (width >> 1) + bannerW, menuY + 2, 0);
        Animation.paint(GameScreen2.bgAnim, g, (width >> 1) - bannerW + 7, menuY - 1, 0, animTick % Animation.getFrameCount(GameScreen2.bgAnim, 0), false);
        Animation.paint(GameScreen2.bgAnim, g, (width >> 1) + bannerW - 8, menuY - 1, 0, animTick % Animation.getFrameCount(GameScreen2.bgAnim, 0), false);
        g.setColor(oldColor);
    }

    /**
     * Drops the menu images, clouds and cloud animation and clears the singleton. drawMenu needs
     * loadMenu to run again before it can draw.
     */
    public final void release()
    {
        System.gc();
        images = null;
        scrollText = null;
        screen = null;
        clouds.removeAllElements();
        clouds = null;
        Animation.clear(yunAnim);
        yunAnim = null;
        System.gc();
    }

    /**
     * Advances per-state timers once per frame; tick wraps to 0 after passing 1000.
     */
    public final void update()
    {
        if(++tick > 1000) {
            tick = 0;
        }
        switch(GameScreen2.state)
        {
        // While the state is 0, each update calls loadMenu.
        case 0: // '\0'
            loadMenu();
            break;
        case 7: // '\007'
            GameScreen2.advanceMessage();
            break;
        case 8: // '\b'
            GameScreen2.stepFadeIn();
            break;
        case 80: // 'P'
            if(++GameScreen2.frameCounter > 1000) {
                GameScreen2.frameCounter = 0;
            }
            break;
        case 21: // '\025'
            animTick++;
            if(animTick > 1000) {
                animTick = 0;
            }
            cloudTick++;
            break;
        // Once the last wrapped line has risen above y 60, the text restarts from the bottom of
        // the screen.
        case 93: // ']'
            textY--;
            int lineHeight = BitmapFont.getFontHeight();
            if(textY < 60 - textLines.length * lineHeight) {
                textY = GameScreen.screenHeight;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Loads everything drawMenu needs: bgAnim once, the seven menu images, and 25 clouds spawned
     * past the right edge with a random sequence. It resets the cursor and starts music track 1 at
     * volume phase, or stops the audio when phase is 0.
     */
    private void loadMenu()
    {
        esImage = null;
        String payInfo;
        // the pay record is split at '&', but neither part is kept
        if((payInfo = ImageUtil.readRecord(GameScreen.gameName + "pay")) != null && !payInfo.equals(""))
        {
            int idx = payInfo.indexOf("&");
            if(idx > 0) {
                String tmp = payInfo.substring(0, idx);
            }
            int len = payInfo.length();
            if(len > idx + 1) {
                String tmp = payInfo.substring(idx + 1, len);
            }
        }
        if (GameScreen2.bgAnim == null) {
            GameScreen2.bgAnim = new Animation("/ui/m" + 4 + ".ani");
        }
        images = new Image[7];
        for(int i = 0; i < images.length; i++) {
            images[i] = ImageUtil.loadImage(images[i], "/mainmenu/m" + i + ".png");
        }
        clouds = new Vector();
        yunAnim = new Animation("/mainmenu/yun.ani");
        for(int i = 0; i < 25; i++) {
            Particle particle = new Particle();
            particle.x = ImageUtil.randomInt(GameScreen2.random, GameScreen.screenWidth - 50) + GameScreen.screenWidth;
            particle.y = ImageUtil.randomInt(GameScreen2.random, 150) + 35;
            particle.frame = 0;
            particle.sequence = ImageUtil.randomInt(GameScreen2.random, 2);
            clouds.addElement(particle);
        }
        menuIndex = 0;
        GameScreen2.setLoading(false);
        GameScreen2.menuSel = 5;
        if(GameScreen2.phase > 0)
        {
            GameScreen2.audio.setTrack(1);
            GameScreen2.audio.setVolume(GameScreen2.phase);
            GameScreen2.audio.apply();
        } else
        {
            GameScreen2.audio.stop();
        }
    }

    /**
     * Simply runs loadMenu.
     */
    final void startMenu()
    {
        loadMenu();
    }

    /**
     * Setting state 0 makes the next update run loadMenu. loadMenu clears esImage again at its
     * start.
     */
    final void prepareExit()
    {
        GameScreen2.state = 0;
        esImage = ImageUtil.loadImage(esImage, "/es.png");
    }

    /**
     * The panel grows from one fifth to full size as nextState counts from 1 to 5, e.g. width 140
     * at step 2 is 56 wide and offset 42. Its contents appear only once it is full.
     */
    static void drawMusicPanel(Graphics g)
    {
        int oldColor = g.getColor();
        int lh = BitmapFont.getFontHeight();
        int w = 140;
        int h = (lh << 1) + 30;
        int x = (GameScreen.screenWidth - w) >> 1;
        int y = (GameScreen.screenHeight - h) >> 1;

        GameScreen2.drawButton(g, x + (w - (w * GameScreen2.nextState) / 5) / 2,
                y + (h - (h * GameScreen2.nextState) / 5) / 2,
                (w * GameScreen2.nextState) / 5, (h * GameScreen2.nextState) / 5, 0);
        if(GameScreen2.nextState < 5) {
            GameScreen2.nextState++;
        }
        if(GameScreen2.nextState >= 5)
        {
            int tx = x + 20;
            String musicText = "音乐";
            g.setColor(0xff4564);
            BitmapFont.drawText(g, musicText, tx, y + 13, g.getColor());
            tx += 50;
            // The arrows beside the volume row appear only when that row is selected and shift one
            // pixel every five frames.
            if(optionSel == 0) {
                ImageUtil.drawRegion(g, GameScreen2.barImages[3], 0, 0, 10, 11, 0, tx + GameScreen2.frameCounter / 5 % 2, y + 13 + (20 - GameScreen2.barImages[3].getHeight() >> 1), 0);
            }
            tx += 10;
            // Volume shown as five bars of height 4 times i, and bars up to level are filled, e.g.
            // phase 60 fills the first three.
            int level = GameScreen2.phase / 20;
            int barsX = tx;
            int barsY = y + 14;
            int totalHeight = 5;
            int colorBeforeBars = g.getColor();
            for(int i = 1; i < 6; i++)
            {
                if(i <= level)
                {
                    g.setColor(0xff4564);
                    g.fillRect(barsX + (i * 3 << 1), barsY + ((totalHeight - i) << 2), 4, i << 2);
                } else
                {
                    g.setColor(0xff4564);
                    g.drawRect(barsX + (i * 3 << 1), barsY + ((totalHeight - i) << 2), 4, i << 2);
                }
            }
            g.setColor(colorBeforeBars);
            tx += 42;
            if(optionSel == 0) {
                ImageUtil.drawRegion(g, GameScreen2.barImages[3], 0, 0, 10, 11, 2, tx - GameScreen2.frameCounter / 5 % 2, y + 13 + (20 - GameScreen2.barImages[3].getHeight() >> 1), 0);
            }
            tx = x + 20;
            String returnText = "返回";
            g.setColor(0xff4564);
            BitmapFont.drawText(g, returnText, tx, y + 13 + lh, g.getColor());
            g.drawImage(GameScreen2.cursorImage, x + 5, y + 14 + optionSel * lh, 0);
        }
        GameScreen2.drawFooter(g, true, true);
        g.setColor(oldColor);
    }

    static void openMusicSettings(int returnTo)
    {
        // The caller's state is stored in settingsReturnState so handleSettingsKey can return to it.
        GameScreen2.settingsReturnState = returnTo;
        optionSel = 0;
        GameScreen2.state = 80;
        GameScreen2.nextState = 1;
    }

    /**
     * Left and right change phase by 20, clamped from 0 to maxVolume, and only while the volume
     * row is selected. Audio restarts at the new volume, or stops at 0. Any confirm or soft key
     * returns to settingsReturnState whichever row is selected.
     */
    static void handleSettingsKey(int key)
    {
        switch(key)
        {
        default:
            break;

        case 56: // '8'
        case -2: // '\uFFFE' #DOWN
            if(++optionSel > 1)
            {
                optionSel = 0;
                break;
            }
            break;

        case 50: // '2'
        case -1: // '\uFFFF' #UP
            if(--optionSel < 0)
            {
                optionSel = 1;
                break;
            }
            break;

        case 54: // '6'
        case -4: // '\uFFFC' # RIGHT
            if(optionSel == 0)
            {
                GameScreen2.phase += 20;
                if(GameScreen2.phase >= maxVolume) {
                    GameScreen2.phase = maxVolume;
                }
                if(GameScreen2.phase > 0)
                {
                    GameScreen2.audio.setTrack(-1);
                    GameScreen2.audio.setVolume(GameScreen2.phase);
                    GameScreen2.audio.apply();
                } else
                {
                    GameScreen2.audio.stop();
                }
                break;
            }
            break;

        case 52: // '4'
        case -3: // '\uFFFD' # LEFT
            if(optionSel == 0)
            {
                GameScreen2.phase -= 20;
                if(GameScreen2.phase < 0) {
                    GameScreen2.phase = 0;
                }
                if(GameScreen2.phase > 0)
                {
                    GameScreen2.audio.setTrack(-1);
                    GameScreen2.audio.setVolume(GameScreen2.phase);
                    GameScreen2.audio.apply();
                } else
                {
                    GameScreen2.audio.stop();
                }
                break;
            }
            break;

        case 53: // '5'
        case -5: // '\uFFFB' # DPAD FIRE
        case -6: // '\uFFFA' # LEFT SOFT
        case -7: // '\uFFF9' # RIGHT SOFT
            GameScreen2.state = GameScreen2.settingsReturnState;
            break;
        }
    }

    /**
     * With scrollTimer set to 10, paint runs the wipe for 11 frames, 10 down to 0, before the roll
     * starts.
     */
    final void startFadeOut()
    {
        GameScreen2.state = 82;
        scrollText = null;
        scrollOffset = 0;
        scrollTimer = 10;
    }

    /**
     * Same reset as startFadeOut, but it moves to state 1.
     */
    final void startFadeIn()
    {
        GameScreen2.state = 1;
        scrollText = null;
        scrollOffset = 0;
        scrollTimer = 10;
    }

    /**
     * Frees the link screen images; menu entries 6 and 2 load them again the next time a link
     * screen opens.
     */
    private void releaseImages()
    {
        buttonImage2 = null;
        exitImage = null;
        buttonImage = null;
        System.gc();
    }

}
