/*
 * Draws every screen of the game into the off-screen buffer of one GameCanvas, and turns key
 * events into a flag array. renderScreen is the per-frame entry point. It reads app.screenState,
 * resets the shared animation and scroll counters when that state changes, and then draws either a
 * menu screen (states below 28) or the board from renderer with its HUD and banner dialogs (states
 * 28 and up). All text comes from getString, which reads the byte table that loadData fills, so
 * loadData must run before any text is drawn. drawWrappedText splits and scrolls text and passes
 * each line to drawText, which copies glyphs from a font sheet; hideNotify and showNotify stop and
 * restart music.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Game rules live on app: this class reads and writes app's counters (screenState, menuSelection,
 * cellCount, level, warnCode) every frame. None of the image fields are assigned in this class, so
 * they must be filled before rendering reaches a state that draws them.
 */
public class GameScreen extends GameCanvas {

  /**
   * The shared game object. Rendering reads its state fields and also writes some of them
   * (menuSelection, screenState, warnCode, cellCount, level), so drawing a frame is not free of
   * side effects.
   */
  private RotateItApp app;

  /**
   * Paints the board for states 28 and up, and supplies tileImages (used for inline pictures in
   * text) and the background image for menu screens.
   */
  private TileEngine renderer;

  /**
   * One flag per logical key, indexed by the slot numbers that setKeyState assigns. Slot 0
   * receives every code that setKeyState does not list, and slots 1 to 13 are the mapped keys.
   */
  public boolean[] keyStates;

  /**
   * A frame counter shared by several states, each using it differently: the length of the logo
   * bars in -6, the slider keyframe in -5, the dot count in -3, a 0 to 9 blink cycle in -13, and a
   * fixed x of 76 for the banner. renderScreen sets it to 0 whenever the state changes.
   */
  public static int animFrame = 0;

  Image logoImage;
  Image bannerImage;
  Image backgroundPreview;
  Image sliderKnob;
  Image sliderTrack;
  /**
   * Indices used in this class: 1 is the piece drawn many times by drawScene, 2 is the bottom bar,
   * 4 is the corner frame drawn in four orientations, and 5 is the scroll arrow. fontGlyphs[0] is
   * the glyph sheet for highlighted text and fontGlyphs[1] the sheet for every other colour.
   */
  Image[] uiImages;
  Image[] sceneImages;
  Image[] fontGlyphs;
  /**
   * Taken once in the constructor and reused every frame, so every draw in renderScreen goes to
   * the same off-screen buffer. Clip and translation changes persist between frames unless they
   * are reset, which is why the code resets the clip after each clipped draw.
   */
  private Graphics screenGraphics;
  /**
   * Horizontal position of the first intro slider; the -5 keyframe switch moves it from 16 to 32.
   */
  short scrollX = 0;
  /**
   * Number of entries in the offset table, read from a single byte by loadData, so it ranges from
   * 0 to 255. getString returns a placeholder for any index at or above it.
   */
  short stringCount = 0;
  /**
   * The resource file minus its first 3 header bytes. It starts with a table of 2-byte big-endian
   * offsets, one per string, followed by strings that each begin with a 2-byte big-endian length.
   */
  byte[] stringData;
  /**
   * Index of the first wrapped line that drawWrappedText shows. drawWrappedText clamps it on every
   * call, and renderScreen sets it to 0 when the state changes.
   */
  int scrollLine = 0;
  /**
   * Pixel height of one text row in drawWrappedText. renderScreen also uses it to space menu items
   * and to turn pixel heights into row counts.
   */
  int lineHeight = 14;
  /**
   * Besides its use as a colour, drawText compares its colour argument with this value to choose
   * fontGlyphs[0]; any other value selects fontGlyphs[1].
   */
  int highlightColor = 0xffffff;
  int textColor = 0x0;
  /**
   * The position of each character is its glyph slot: drawText replaces an accented character at
   * position q with 'a' + q. The 22 entries therefore occupy the lowercase slots 'a' to 'v' of the
   * font sheet, which plain text never reaches because drawText upper-cases first.
   */
  char[] accentChars = {'ä', 'ü', 'ö', 'ß', 'é', 'î', 'ê', 'ì',
      'è', 'à', 'û', 'ù', 'ô', 'ï', 'ç', 'â', 'ò', '¿', '¡', 'í',
      'á', 'ó'
  };
  /**
   * The screenState seen on the previous renderScreen call. A mismatch triggers the per-state
   * reset.
   */
  int lastState = 0;
  /**
   * Static step counter for the menu scene animation. drawScene adds 8 per call until it reaches
   * at least 149, and nothing in this class resets it.
   */
  public static int sceneProgress = 0;

  
     public GameScreen(RotateItApp midlet, TileEngine tileEngine) 
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them for GameCanvas key polling.
        super(false);
        app = midlet;
        renderer = tileEngine;
        // 15 slots, enough for the highest slot setKeyState writes (13).
        keyStates = new boolean[15];
        setFullScreenMode(true);
        // GameCanvas.getGraphics returns a Graphics for the off-screen buffer; it is taken after
        // the switch to full screen mode and kept for every frame.
        screenGraphics = this.getGraphics();
        
    }


  /**
   * Returns a fixed 320 instead of the real canvas height. Every vertical position derived from
   * getHeight() (bottom bar, lower scroll arrow, clip reset) therefore assumes a 320-pixel screen.
   */
  public int getHeight() {
    return 320;
  }

  public String getString(int index) {
    // String 53 is replaced by string 65 when app.mode is 4, so callers asking for 53 get the
    // mode-specific text without knowing about the swap.
    if (index == 53) {
      if (app.mode == 4) {
        index = 65;
      }
    }

    // Indices past the table give "?" plus the number, for example "?70", instead of failing. This
    // is also what every call returns if loadData read nothing, since stringCount stays 0.
    if (index >= stringCount) {
      return "?" + index;
    } else {
      // The offsets count from the start of the file, but stringData omits the 3 header bytes, so
      // 3 is subtracted. For example, table bytes 0x00 0x20 give 32 - 3 = 29 as the index in
      // stringData.
      int offset = ((stringData[2 * index] & 0xff) << 8) +
          (stringData[2 * index + 1] & 0xFF) - 3;
      // The string body starts right after its 2-byte length. With offset 29 and length bytes 0x00
      // 0x05, the result is built from bytes 31 to 35, decoded with the platform's default
      // encoding.
      int length = ((stringData[offset] & 0xFF) << 8) +
          (stringData[offset + 1] & 0xFF);
      return new String(stringData, offset + 2, length);
    }
  }

 
   public void loadData(String resourceName) 
    {
        try 
        {
            DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream(resourceName));
            // The first two bytes give the buffer size, big-endian (0x01 0x2C makes 300 bytes).
            // The buffer then holds everything after the 3-byte header, which is why getString
            // subtracts 3.
            stringData = new byte[(dataStream.read() & 0xFF) << 8 | dataStream.read() & 0xFF];
            // The third byte is the string count; read() returns 0 to 255, so the count can never
            // be negative.
            stringCount = (short) dataStream.read();
            // readFully blocks until the whole buffer is filled, or throws if the stream ends
            // first.
            dataStream.readFully(stringData);
            dataStream.close();
        }
        catch (Exception exception) 
        {
        }
    }
    
    
  /**
   * e.g. Highlight colour using ~, '^' starts a new line,
   * '`' draws an inline image in states 47 to 55
   */
  public void drawWrappedText(Graphics g, String text, int width, int height,
                          int y) {

    // Lays the text out into lines at most width pixels wide, clamps scrollLine, draws scroll
    // arrows, and then draws the rows from scrollLine onward starting at y. height is measured in
    // rows; reducing it by 2 here sets the visible window to rows scrollLine through scrollLine +
    // height - 2.
    height -= 2;

    // The index of the current line, -1 before the first word. At the end it is the index of the
    // last line, so the text has lineCount + 1 lines.
    int lineCount = -1;

    char[] input = text.toCharArray();

    int len = text.length();

    // A capacity estimate: roughly one entry per 7 pixels of text across the width, plus a margin
    // of 50. For 100 characters and width 160 this is 100*7/160 + 50 = 54 entries.
    int[] lines = new int[len*7/width+50];

    int[] lineSizes = new int[lines.length - 1];

    // lines[k] holds the index of the separator before line k, and lines[k+1] the separator after
    // it. Starting with -1 makes the first line begin at character 0 when the drawing loop adds 1.
    lines[0] = -1;
    int currentSize = 0;

    for (int q = 0; q < len; q++) {

      // Every character that is not a separator counts as 8 pixels, so the layout assumes a fixed
      // glyph width.
      if (input[q] != ' ' && input[q] != '^') {

        currentSize += 8;
      }

      // A word ends at a space, at a '^', or at the last character. Only then is the word placed,
      // so a single word never breaks across lines.
      if (q == len - 1 || input[q] == ' ' || input[q] == '^') {

        // The word joins the current line only if the line width plus the word plus 8 pixels of
        // margin fits. For example, with width 160, a line already 120 wide and a 32-pixel word,
        // 120+32+8 = 160 fits, and 7 pixels are added for the space.
        if (lineCount != -1 && lineSizes[lineCount] + currentSize + 8 <= width) {

          lineSizes[lineCount] += 7;

        } else {

          // The word does not fit, or it is the first word, so it starts a new line. For the very
          // first word this moves lineCount from -1 to 0.
          lineCount++;

        }

        lineSizes[lineCount] += currentSize;

        // Records where this line now ends. At the last character the end is one past it, so
        // substring keeps that character; otherwise the end is the separator itself, which the
        // next line skips.
        lines[lineCount + 1] = q == len - 1 ? q + 1 : q;

        currentSize = 0;
        // A '^' forces a break: the next word is placed on a new line. The character is blanked
        // only in the local copy; the drawing loop reads the original text and skips the separator
        // position anyway.
        if(input[q]=='^'){
          input[q]=' ';
          lineCount++;
        }
      }
    }

    StringBuffer sb = new StringBuffer(0);

    // Keeps scrollLine at or above 0 and, when the text is taller than the window, at or below
    // lineCount - height. If everything fits, scrolling is reset to 0.
    if(scrollLine < 0) {
      scrollLine = 0;
    }
    if (lineCount > height) {
      if (scrollLine >= lineCount - height) {
        scrollLine = lineCount - height;
      }
    } else {
      scrollLine = 0;
    }


    // Scroll arrows are drawn only on menu-type screens: not on the high score (-13), -14 and -16
    // screens, and not on screens above 28. Screen 28 and below, including the board state, does
    // get them.
    if(app.screenState != -13 &&
        app.screenState != -16 &&
        app.screenState != -14 &&
        app.screenState <= 28){
      // Somewhere in the middle of the text both arrows are drawn: the mirrored arrow at y 187 and
      // the rotated arrow near the bottom.
      if(scrollLine > 0 && scrollLine < lineCount - height){
        g.drawRegion(uiImages[5],0,0,uiImages[5].getWidth(), uiImages[5].getHeight(),
                Sprite.TRANS_MIRROR, getWidth() / 2, 187, Graphics.HCENTER | Graphics.VCENTER);
        g.drawRegion(uiImages[5],0,0,uiImages[5].getWidth(), uiImages[5].getHeight(),
                Sprite.TRANS_ROT180, getWidth() / 2,
                getHeight() - 40, Graphics.HCENTER | Graphics.VCENTER);
      }

      // At the end of the text only the upper arrow is drawn, and at the start only the lower one.
      // When everything fits, scrollLine is 0 and lineCount - height is at most 0, so only the
      // upper arrow shows.
      if(scrollLine >= lineCount - height){
        g.drawRegion(uiImages[5],0,0,uiImages[5].getWidth(), uiImages[5].getHeight(),
                Sprite.TRANS_MIRROR, getWidth() / 2, 187, Graphics.HCENTER | Graphics.VCENTER);
      }else if(scrollLine == 0){
        g.drawRegion(uiImages[5],0,0,uiImages[5].getWidth(), uiImages[5].getHeight(),
                Sprite.TRANS_ROT180, getWidth() / 2,
                getHeight() - 40, Graphics.HCENTER | Graphics.VCENTER);
      }
    }



    // Draws each visible row from the clamped scrollLine. The test below skips row indices past
    // the last line, so short text leaves the rest of the window empty.
    for (int q = scrollLine; q <= scrollLine + height; q++) {

      if (q < lineCount + 1 && q > -1) {
        sb.setLength(0);
        // Line q runs from one past its leading separator up to its trailing separator, so the
        // spaces and '^' that separate lines are never drawn.
        sb.insert(0, text.substring(lines[q] + 1, lines[q + 1]));
        int colorToUse = textColor;
        if (sb.length() > 0) {
          // A leading '~' on a line switches that line to highlightColor, which also makes
          // drawText use the highlight glyph sheet.
          if (sb.charAt(0) == '~') {
            sb = sb.deleteCharAt(0);
            colorToUse = highlightColor;
          }
          // A leading backquote marks a line that gets a picture from renderer.tileImages[0], but
          // only in states 47 to 55. In other states the backquote stays in the text.
          if (sb.charAt(0) == '`' &&
              (app.screenState >= 47 &&
                  app.screenState <= 47 + 8)) { // inline images only in states 47 to 55
            sb = sb.deleteCharAt(0);
            // Each of states 47 to 55 cycles through its own run of tile images. menuSelection
            // goes up by one per frame in these states, and shifting it right by one changes the
            // picture every second frame.
            switch (app.screenState - 47) {
             
              case 0:
                // Four frames starting at tile 262. For example, menuSelection 5 gives 5>>1 = 2,
                // 2&3 = 2, so tile 264. The tile is centred at boardWidth << 2 and aligned with
                // the top of the row.
                g.drawImage(renderer.tileImages[0][262+(app.menuSelection >> 1 &3)],
                    app.boardWidth << 2,
                    y +
                        (q - scrollLine) * lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
                break;


              case 1:
                // Eight frames from tile 279, picked by (menuSelection>>1) % 8.
                g.drawImage(renderer.tileImages[0][279+(app.menuSelection >> 1) % 8],
                    app.boardWidth << 2,
                    y +
                        (q - scrollLine) * lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
                break;


              case 2:
                // Six frames from tile 273.
                g.drawImage(renderer.tileImages[0][273+(app.menuSelection >> 1) % 6],
                    app.boardWidth << 2,
                    y +
                        (q - scrollLine) * lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
                break;

 
              case 3:
                // Four frames from tile 266, masked with &3 like the first case.
                g.drawImage(renderer.tileImages[0][266+(app.menuSelection >> 1 & 3)],
                    app.boardWidth << 2,
                    y +
                        (q - scrollLine) *
                        lineHeight, 
                        Graphics.TOP | Graphics.HCENTER);
                break;


              case 4:
                // Two frames, tiles 287 and 288, alternating every two frames.
                g.drawImage(renderer.tileImages[0][287+(app.menuSelection >> 1 & 1)],
                    app.boardWidth << 2,
                    y +
                        (q - scrollLine) *
                        lineHeight, 
                        Graphics.TOP | Graphics.HCENTER);
                break;


              case 5:
                // Three frames from tile 270.
                g.drawImage(renderer.tileImages[0][270+(app.menuSelection >> 1) % 3],
                    app.boardWidth << 2,
                    y +
                        (q - scrollLine) * lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
                break;

              case 6:
                // Three frames from tile 297.
                g.drawImage(renderer.tileImages[0][297+(app.menuSelection >> 1) % 3],
                    app.boardWidth << 2,
                    y +
                        (q - scrollLine) * lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
                break;

              case 7:
                // Eight frames from tile 254.
                g.drawImage(renderer.tileImages[0][254+(app.menuSelection >> 1) % 8],
                    app.boardWidth << 2,
                    y +
                        (q - scrollLine) *
                        lineHeight, Graphics.TOP | Graphics.HCENTER);
                break;

              case 8:
                // Eight frames from tile 289.
                g.drawImage(renderer.tileImages[0][289+(app.menuSelection >> 1) % 8],
                    app.boardWidth << 2,
                    y +
                        (q - scrollLine) *
                        lineHeight, Graphics.TOP | Graphics.HCENTER);
                break;
            }
          }
        }

        // Lines are centred on the screen by default. State 32 left-aligns them at x 50 instead,
        // and states 47 to 55 shift them 3 pixels right.
        int placement = Graphics.TOP | Graphics.HCENTER;
        int xP = getWidth() >> 1;
        if (app.screenState == 32) {
          placement = Graphics.TOP | Graphics.LEFT;
          xP = 50;
        }

        if(app.screenState >= 47 && app.screenState <= 47+8){
          xP += 3;
        }


        // Rows are lineHeight apart, counted from the first visible row, with a 10-pixel offset
        // below y.
        drawText(g, sb.toString(), xP,
            y + (q - scrollLine) *
            lineHeight + 10,
            placement, colorToUse);
      }
    }
  }

  /**
   * Draws the text with a fixed-width bitmap font: each character is copied from a sheet of 9x11
   * cells, 13 cells per row, by clipping to one cell and offsetting the whole sheet. Only
   * TOP|HCENTER is handled as centring; any other anchor draws from x, y as the top-left corner.
   */
  public void drawText(Graphics g, String text, int x, int y, int anchor,
                       int color) {

    int glyphWidth = 9;
    int glyphHeight =  11;

    int glyphsPerRow = 13;

    // Font colour is chosen by sheet, not by Graphics colour: only an exact match with
    // highlightColor uses sheet 0.
    int colorset = color == highlightColor ? 0 : 1;

    if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
      // Centring moves the start left by half the total width. For 10 characters that is 90 >> 1 =
      // 45 pixels.
      x -= text.length() * glyphWidth >> 1;
    }

    for (int w = 0; w < text.length(); w++) {

      // The sheet holds capital letters only, so every character is upper-cased before the lookup.
      char c = Character.toUpperCase(text.charAt(w));

      // A space draws nothing but still takes up its cell, because positions come from the
      // character index w.
      if (c == ' ') {
        continue;
      } else {
        // Characters above 'z' are looked up in accentChars, with both sides upper-cased the same
        // way. A match becomes 'a' + position, for example the fifth entry maps to 'e', the slot
        // holding that accented glyph.
        if (c > 'z') {
          for (int q = 0; q < accentChars.length; q++) {
            if (Character.toUpperCase(accentChars[q]) == c) {
              c = (char) ('a' + q);
              break;
            }
          }
        }
      }

      int xP = x + w * glyphWidth;
      int yP = y;

      // Clipping to one cell lets the full sheet be drawn while only the wanted glyph shows.
      g.setClip(xP, yP, glyphWidth, glyphHeight);

      // The sheet starts at the space character (code 32).
      c = (char) (c - 32);

      // 'A' (65) becomes 33, that is column 33 % 13 = 7 and row 33 / 13 = 2. So the sheet is drawn
      // at xP - 63, y - 22, which brings that cell under the clip.
      g.drawImage(fontGlyphs[colorset], xP - (c % glyphsPerRow) * glyphWidth,
                y - (c / glyphsPerRow) * glyphHeight, Graphics.TOP | Graphics.LEFT);
    }

    // Restores the full-screen clip so the clip for the last glyph does not cut off later drawing.
    g.setClip(0, 0, this.getWidth(), this.getHeight());
  }


    /**
     * Called when the canvas stops being shown. Held keys are cleared first so no key stays stuck
     * down when the game resumes.
     */
    protected void hideNotify() 
    {
        app.clearKeys();
        // During play (state 28) the game moves to state 31, the in-game menu, and the music is
        // left alone. In every other state the player is stopped and its resources are released.
        if (app.screenState == 28) 
        {
            app.screenState = 31;
        } else if (app.musicPlayer != null) 
        {
            try 
            {
                app.musicPlayer.stop();
                app.musicPlayer.deallocate();
            } catch (Exception exception) 
            {
            }
        }
    }

    /**
     * Called when the canvas is shown again. Music restarts only on the loading screen (-3) or in
     * the game states (28 and up), and only if a player exists; playback errors are ignored.
     */
    protected void showNotify() {
        try {
            System.out.println(" showNotify1111 " + app.paused);
            if (app.screenState == -3 || app.screenState >= 28) {
                if (app.musicPlayer != null) {
                    System.out.println(" showNotify ");
                    app.musicPlayer.start();
                }
            }
        } catch (Exception exception) {
        }
        // Reset on every return to the screen, whether or not music restarted.
        app.soundtrackTimer = 0;
    }
  
  /**
   * The per-frame draw. It resets shared counters on a state change, then draws the screen for
   * app.screenState into the off-screen buffer. Menu states below 28 use the first branch; states
   * 28 and up draw the board and then either return (plain play and result banners) or draw a
   * dialog.
   */
  public void renderScreen()
  {   
   // Entering a new state always starts its animation, selection, scroll and warning counters from
   // 0. Code that sets menuSelection together with a state change loses that value on the next
   // frame.
   if(app.screenState != lastState){//resets state when moving from one to another
     lastState = app.screenState;
     animFrame = 0;
     app.menuSelection = 0;
     scrollLine = 0;
     app.warnCode = 0;
   }
   if(app.screenState < 28)
   {
   // The menu states request a garbage collection on every frame.
   System.gc();
   
   if(app.screenState == -6)
   {
    screenGraphics.setColor(0x000000);
    screenGraphics.fillRect(0,0,getWidth(),getHeight());
    // Until the logo image is loaded, this screen is just the black fill.
    if(logoImage == null) return;
    //draw logo
    screenGraphics.drawImage(logoImage,
    getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

    // The counter grows by one per frame, and the loop redraws every step up to it. Bar q is q/10
    // pixels wide and sits q/5*15 pixels above the bottom, so the two side bars grow wider and
    // climb over time.
    animFrame++;
    for(int q = 0; q < animFrame; q++) {
    screenGraphics.setColor(0xFFFFFF);
    screenGraphics.fillRect(0, getHeight() -q/5* 15, q/10, 10);
    screenGraphics.fillRect(getWidth() -2-q/10, getHeight() -q/5* 15, q/10, 10);
    }
   }
   // The intro screen: a logo with four sliders that slide into place over the first 20 frames.
   if(app.screenState == -5)//intro screen
   {
    screenGraphics.setColor(0x000000);
    screenGraphics.fillRect(0,0,getWidth(),getHeight());
   // after 50 frames move on to the loading screen

   if(animFrame++ > 50) app.screenState = -3;
   //short delay
   try
   {
    Thread.sleep(10);
   }
   catch (Exception ex)
   {

   }
   screenGraphics.drawImage(logoImage,
   getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
   //sliders
   screenGraphics.translate(30,0);
    // translate shifts all four slider draws 30 pixels right; the translation is undone below so
    // later screens are not offset.
    if(animFrame >= 0) {
      screenGraphics.setClip(scrollX+20, 203, 55,11);
      screenGraphics.drawImage(sliderTrack, scrollX+20, 203, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setClip(0, 0, getWidth(), getHeight());
    }

    // menuSelection, cellCount and level are used here as x positions for the sliders, and the
    // keyframe switch below sets them. These shared fields hold animation positions while this
    // screen runs.
    if(animFrame > 3) {
      screenGraphics.setClip(app.menuSelection, 217, 34,15);
      screenGraphics.drawImage(sliderKnob, app.menuSelection, 217, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setClip(0, 0, getWidth(), getHeight());
    }

    if(animFrame > 9) {
      screenGraphics.setClip(app.cellCount, 203, 55,11);
      // The track is drawn 55 pixels left of the clip edge, so it is revealed from its right end
      // as cellCount decreases.
      screenGraphics.drawImage(sliderTrack, app.cellCount-55, 203, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setClip(0, 0, getWidth(), getHeight());
    }

    if(animFrame > 14) {
      screenGraphics.setClip(app.level, 217, 34,15);
      // The second knob is drawn 33 pixels left of its clip start, so only its rightmost part
      // shows in the 34-pixel clip.
      screenGraphics.drawImage(sliderKnob, app.level-33, 217, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setClip(0, 0, getWidth(), getHeight());
    }
    screenGraphics.translate(-30,0);
    screenGraphics.setClip(0, 0, getWidth(), getHeight());
   // Keyframes for the sliders. They are set after drawing, so a position chosen on frame n shows
   // on frame n+1. For example, frame 5 sets menuSelection to 63, and the knob shows at 63 + 30 on
   // the next frame.
   switch(animFrame){
    case 0: scrollX = 0;//starting position
    break;

    case 1: scrollX = 16;
    break;

    case 2: scrollX = 32;//ending position
    break;
  
    case 3: app.menuSelection = 0;
    break;

    case 4: app.menuSelection = 23;
    break;

    case 5: app.menuSelection = 63;
    break;

    case 6: app.menuSelection = 103;
    break;

    case 7: app.menuSelection = 123;
    break;

    case 8: app.cellCount = 148;
    break;

    case 9: app.cellCount = 128;
    break;

    case 10: app.cellCount = 108;
    break;

    // cellCount goes down to 88 and back to 98, and level goes up to 122 and back to 119, giving a
    // small overshoot before each slider settles.
    case 11: app.cellCount = 98;
    break;

    case 12: app.cellCount = 88;
    break;

    case 13: app.cellCount = 98;
    break;

    case 14: app.level = 0;
    break;

    case 15: app.level = 19;
    break;

    case 16: app.level = 49;
    break;

    case 17: app.level = 99;
    break;

    case 18: app.level = 119;
    break;

    case 19: app.level = 122;
    break;

    case 20: app.level = 119;
    break;
   }
  }
  
  
  if(app.screenState == -3) 
  {
   screenGraphics.drawImage(logoImage,
   getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
   // The loading text gets animFrame % 3 dots; animFrame 4, for example, shows one dot. This line
   // uses the device font, not drawText.
   screenGraphics.drawString(getString(67)+"...".substring(0,(animFrame) % 3),
   (app.boardWidth << 2) - 20,
   (app.boardHeight << 3) - 30, Graphics.TOP | Graphics.LEFT);
  }
  
  // These states share the menu frame: a black fill, an optional background, the four corner
  // pieces, the bottom bar and, for most of them, the scroll arrows. The text for each state is
  // then drawn on top.
  if(app.screenState  == -1 ||
      app.screenState == 6 ||
      app.screenState == -15 ||
      app.screenState == -16 ||
      app.screenState == 7 ||
      app.screenState == -9 ||
      app.screenState == -10 ||
      app.screenState == -11 ||
      app.screenState == -12 ||
      app.screenState == -13 ||
      app.screenState == -14 ||
      app.screenState == 10 ||
      app.screenState == 11){
    screenGraphics.setColor(0x000000);
    screenGraphics.fillRect(0,0, getWidth(), getHeight());
    // Options (-11) show the preview image when one exists. Other states draw the selected
    // background only when backgroundIndex is above 0. Both are centred 60 pixels above the middle
    // of the screen.
    if(renderer.background != null) {
      if(app.screenState == -11 && backgroundPreview != null) {
        screenGraphics.drawImage(backgroundPreview, getWidth() / 2, getHeight() / 2-60,
          Graphics.HCENTER | Graphics.VCENTER);
      } else if(app.backgroundIndex > 0){
       screenGraphics.drawImage(renderer.background, getWidth() / 2, getHeight() / 2 -  60,
          Graphics.VCENTER | Graphics.HCENTER);
      }
    }
    // Only the main menu (-1) draws the animated scene, and it does so before the frame so the
    // frame pieces cover its edges.
    if(app.screenState == -1) drawScene(screenGraphics);
     // The one corner image is drawn as-is, mirrored, mirrored and rotated, and rotated 180, to
     // fill the four corners of the upper panel. The right-hand x values assume the panel ends
     // near x 180 plus half the image width.
     screenGraphics.drawImage(uiImages[4],1,
          0,
          Graphics.TOP | Graphics.LEFT);
     screenGraphics.drawRegion(uiImages[4],0,0,uiImages[4].getWidth(),
                               uiImages[4].getHeight(),Sprite.TRANS_MIRROR,
                                uiImages[4].getWidth()/2+180-1,
                               0,Graphics.TOP | Graphics.RIGHT);
     screenGraphics.drawRegion(uiImages[4],0,0,uiImages[4].getWidth(),
                               uiImages[4].getHeight(),Sprite.TRANS_MIRROR_ROT180,
                               1,
                               200, Graphics.BOTTOM | Graphics.LEFT);
     
     screenGraphics.drawRegion(uiImages[4],0,0,uiImages[4].getWidth(),
                               uiImages[4].getHeight(),Sprite.TRANS_ROT180,
                               uiImages[4].getWidth()/2 + 180,
                               200,Graphics.BOTTOM | Graphics.RIGHT);   
    screenGraphics.setClip(0,0, getWidth(), getHeight());
    //bottom bar
    screenGraphics.drawImage(uiImages[2],1,
                             getHeight(), Graphics.BOTTOM | Graphics.LEFT);
    screenGraphics.drawRegion(uiImages[2],0,0,uiImages[2].getWidth(),
		uiImages[2].getHeight(),Sprite.TRANS_MIRROR,getWidth()-1,
                getHeight(),Graphics.BOTTOM | Graphics.RIGHT);
    
    // The scroll arrows are left out on the text screens (-12, -13, -14, -16), which draw their
    // own through drawWrappedText, and on the two confirmation screens (6 and 7).
    if(app.screenState != -12 &&
        app.screenState != -14 &&
        app.screenState != -13 &&
        app.screenState != -16 &&
        app.screenState != 7 &&
        app.screenState != 6){
        screenGraphics.drawRegion(uiImages[5],0,0,uiImages[5].getWidth(), uiImages[5].getHeight(),
                Sprite.TRANS_MIRROR, getWidth() / 2, 187, Graphics.HCENTER | Graphics.VCENTER);
        screenGraphics.drawRegion(uiImages[5],0,0,uiImages[5].getWidth(), uiImages[5].getHeight(),
                Sprite.TRANS_ROT180, getWidth() / 2,
			                        getHeight() - 40 + 10, Graphics.HCENTER | Graphics.VCENTER);
    }
  // ////////////Menu states////////////
    if(app.screenState == 6 || app.screenState == 7){
      // Positions throughout are built from board cells of 8 pixels: boardWidth << 2 is the
      // horizontal centre, and (boardHeight << 3) + 4 is the row below the board where the two
      // softkey labels go.
      drawText(screenGraphics, getString(6), app.boardWidth << 2, (app.boardHeight << 3 >> 1) - 56, Graphics.TOP | Graphics.HCENTER, highlightColor);
      drawText(screenGraphics, getString(7), 10, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
      drawText(screenGraphics, getString(8), (app.boardWidth << 3) - 20, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
    }
    if(app.screenState == -1){
      drawText(screenGraphics, getString(27), (app.boardWidth << 3) - 60, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
      for (int w = 0; w <= 5; w++) {
        // Main menu items are strings 0 to 5, and the one at menuSelection is drawn in the
        // highlight colour. With boardHeight 40, item 0 sits at 240 + 14 - 35 - 15 + 10 = 214, and
        // each next item is 14 pixels lower.
        drawText(screenGraphics, getString(w), (app.boardWidth * 8) / 2, (app.boardHeight * 6) + lineHeight - (5 * lineHeight / 2) - 15 + w * lineHeight + 10, Graphics.TOP | Graphics.HCENTER, app.menuSelection == w ? highlightColor : textColor);
      }
    }
    if(app.screenState == -9){
      drawText(screenGraphics, getString(27), (app.boardWidth << 3) - 60, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
      drawText(screenGraphics, getString(32), 10, (app.boardHeight << 3) + 4, Graphics.BOTTOM | Graphics.RIGHT, textColor);

      for (int w = 19; w <= 21; w++) {
        drawText(screenGraphics, getString(w), (app.boardWidth * 8) / 2, (app.boardHeight * 6) + lineHeight -  ((2 * lineHeight/2)) - 10 + (w - 19) * lineHeight + 10, Graphics.TOP | Graphics.HCENTER, app.menuSelection == (w - 19) ? highlightColor : textColor);
      }
      // String 35 is shown while any entry other than the first is selected and extraUnlock is 0.
      // It is placed at half the board height minus 60.
      if(app.menuSelection > 0){
          if(app.extraUnlock == 0) {
        drawWrappedText(screenGraphics,
        getString(35),(app.boardWidth << 3)-34,(app.boardHeight << 3) / lineHeight - lineHeight + 2,
        (app.boardHeight << 3 >> 1) -60);
      }
      }
    }
    if(app.screenState == -15){
        drawText(screenGraphics, getString(27), (app.boardWidth << 3) - 60, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
        drawText(screenGraphics, getString(32), 10, (app.boardHeight << 3) + 4, Graphics.BOTTOM | Graphics.RIGHT, textColor);
        for (int w = 9; w <= 10; w++) {
          drawText(screenGraphics, getString(w), (app.boardWidth * 8) / 2, (app.boardHeight * 6) + lineHeight -  ((1 * lineHeight/2)) - 10 + (w - 9) * lineHeight + 10,Graphics.TOP | Graphics.HCENTER, app.menuSelection == (w - 9) ? highlightColor : textColor);
        }
    }
    if(app.screenState == -16){

    // The width comes from the banner image, so bannerImage must be loaded before this state is
    // drawn.
    drawWrappedText(screenGraphics,
    getString(66),(bannerImage.getWidth() - 12) << 1,(app.boardHeight << 3) / lineHeight,40);
    drawText(screenGraphics, getString(7), 10, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, highlightColor);
    drawText(screenGraphics, getString(8), (app.boardWidth << 3) - 20, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, highlightColor);
    }
    if(app.screenState == -10){
      drawText(screenGraphics, getString(27), (app.boardWidth << 3) - 60, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
      drawText(screenGraphics, getString(32), 10, (app.boardHeight << 3) + 4, Graphics.BOTTOM | Graphics.RIGHT, textColor);
      for (int w = 14; w <= 16; w++) { //loop through 3 items
        drawText(screenGraphics, getString(w), (app.boardWidth * 8) / 2, (app.boardHeight * 6) + lineHeight -  ((2 * lineHeight/2)) - 10 + (w - 14) * lineHeight + 10, Graphics.TOP | Graphics.HCENTER, app.menuSelection == (w - 14) ? highlightColor : textColor);
      }
      // The text below the list is the string 36 + menuSelection, so each of the three items
      // selects its own text.
      drawWrappedText(screenGraphics,
              getString(36+app.menuSelection),(app.boardWidth << 3)-34,(app.boardHeight << 3) / lineHeight - lineHeight + 2,
      40);
    }
    if(app.screenState == -11){
      drawText(screenGraphics, getString(27), (app.boardWidth << 3) - 60, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
      drawText(screenGraphics, getString(32), 10, (app.boardHeight << 3) + 4, Graphics.BOTTOM | Graphics.RIGHT, textColor);
      for (int w =  22; w <= 24; w++) { //loop through 3 items
        // The first options item gets the on or off word (string 25 or 26) added according to
        // app.soundOn.
        String t = getString(w) + (w == 22? (app.soundOn ? getString(25) : getString(26)) : "");
        drawText(screenGraphics, t, (app.boardWidth << 2), (app.boardHeight * 6) + lineHeight -  ((2 * lineHeight/2)) - 10 + (w - 22) * lineHeight + 10, Graphics.TOP | Graphics.HCENTER, app.menuSelection == (w - 22) ? highlightColor : textColor);

      }
    }



    if(app.screenState == -12){
      drawText(screenGraphics, getString(32), 10, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
      // A height of 8 lets at most 7 rows (8 - 2 + 1) show at a time; scrollLine moves through the
      // rest.
      drawWrappedText(screenGraphics,
      getString(11), (app.boardWidth << 3) - 34, 8, 45);
    }
      if(app.screenState == -14){
      drawWrappedText(screenGraphics,
      getString(12), app.boardWidth << 3, 66, 35);
      drawText(screenGraphics, getString(32), 10, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
    }
    // high scores
      if(app.screenState == -13){
      // The counter cycles 0 to 9, and scrolling is held at 0 so the table always starts at the
      // top.
      animFrame = animFrame > 8 ? 0 : animFrame + 1;//wrapping animation
      scrollLine = 0;
      StringBuffer tbox = new StringBuffer(0);
      for (int w = 0; w < 5; w++) {
      // Each row starts with '^' to force a line break, and the row being edited also gets '~' so
      // drawWrappedText draws it in the highlight colour.
      if (app.selectedHigh == (w)) {
        tbox.append("^" + '~');
      } else {
        tbox.append("^");
      }
      String username = app.highNames[w].trim();
      // On frames where (animFrame / 2) is even (0, 1, 4, 5, 8, 9), the character at the cursor
      // (menuSelection) is blanked, which makes it blink.
      if(app.selectedHigh == w &&
         ((animFrame / 2) % 2 == 0)){
         StringBuffer sb = new StringBuffer(username);
         sb.setCharAt(app.menuSelection, ' ');
         username = sb.toString();
      }
      tbox.append(w+1).append('.').append(' ').append(username + " - ");
     
      StringBuffer sb2 = new StringBuffer(String.valueOf(app.highScores[w]));
      // Scores are padded on the left to 6 characters, so 420 becomes "   420" and the columns
      // line up in the fixed-width font.
      while(sb2.length() < 6){
           sb2.insert(0,' ');
         }
      tbox.append(sb2);
      }
      drawWrappedText(screenGraphics,
        tbox.toString(),app.boardWidth << 3,app.boardHeight * 8 / lineHeight * 2,25);
      drawText(screenGraphics, getString(2), app.boardWidth << 2, 23, Graphics.TOP | Graphics.HCENTER, highlightColor);
      // While a name is being entered (selectedHigh is not -1) string 28 is shown on the right;
      // otherwise string 32 is shown on the left.
      drawText(screenGraphics, getString((app.selectedHigh == -1 ? 32  : (28))), (app.selectedHigh != -1 ? (app.boardWidth << 3) - 40 : 10), (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
    }
  }
  }
  try
  {
    if(app.screenState >= 28)
    {
      // States 28 and up always paint the board first. The HUD and any dialog banner are drawn
      // over it.
      renderer.paint(screenGraphics, 0, 0);
      // timeLeft divided by 18 gives the seconds shown as m:ss. For example, 1350 / 18 = 75, shown
      // as "1:15", with the 0 added when the seconds are below 10.
      long rt = app.timeLeft / 18L;

      StringBuffer sb2 = new StringBuffer();
      sb2.append("" + (rt / 60L) + ":");
      if(rt % 60L < 10L) sb2.append("0");
      sb2.append(rt % 60L);

      screenGraphics.setColor(0xFFFFFF);
      // The timer shows during play only when mode is 2 or phase is not 0. It is pushed right by
      // about 10 pixels per character.
      if(app.screenState == 28 && (app.mode == 2 || app.phase != 0)) drawText(screenGraphics, sb2.toString(), (app.boardWidth << 3) - sb2.length() * 10 - 6, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
      if(app.screenState == 28 && app.phase != 1) {
        sb2.setLength(0);
        // The live score is score plus the counters, each weighted by mode. For example, with mode
        // 2, 3 matched and 1 locked: 3*5*2 + 1*10*2 = 50 added to score.
        sb2.append(app.score + app.matchedCount * 5 * app.mode + app.lockedCount * 10 * app.mode + app.bonus * 50 * app.mode + 250 * app.specialCount * app.mode);
        drawText(screenGraphics, sb2.toString(), 10, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
      } else if(app.screenState == 28) drawText(screenGraphics, String.valueOf(app.score + (app.clearTimer == 0 ? 0 : 2000)), 10, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
      // The warning (string 74) shows on a black strip for as many frames as warnCode held,
      // counting down one per frame. A state change resets it to 0.
      if(app.screenState == 28 && app.warnCode > 0) {
        app.warnCode--;
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(51,31,151,11);
        drawText(screenGraphics, getString(74), app.boardWidth << 2, 31, Graphics.TOP | Graphics.HCENTER, highlightColor);
      }
      
      // States outside 41 to 77, other than 31, draw no dialog. Among them, only 32 to 36 draw a
      // result banner before returning; plain play states return with just the board and HUD.
      if (app.screenState != 31 &&
          (app.screenState < 41 || app.screenState > 77)) 
           {
        if (app.screenState >= 32 && app.screenState <= 36) {

        // animFrame is set to 76 and used as the banner x. The four copies of the banner image
        // (plain, mirrored, and two rotations) form one panel whose vertical centre uses
        // boardWidth << 2.
        animFrame = 76;
        screenGraphics.drawImage(bannerImage, animFrame, (app.boardWidth << 2) -  30, Graphics.VCENTER
                   | Graphics.HCENTER);

        screenGraphics.drawRegion(bannerImage, 0, 0, bannerImage.getWidth(),
                   bannerImage.getHeight(),
                   Sprite.TRANS_MIRROR, animFrame + bannerImage.getWidth(),
                   (app.boardWidth <<
                   2) - 30, Graphics.HCENTER | Graphics.VCENTER);

        screenGraphics.drawRegion(bannerImage,0,0,bannerImage.getWidth(),bannerImage.getHeight(),
                          Sprite.TRANS_MIRROR_ROT180,animFrame,(app.boardWidth << 2) + bannerImage.getHeight()-30,
                          Graphics.HCENTER | Graphics.VCENTER);

        screenGraphics.drawRegion(bannerImage,0,0,bannerImage.getWidth(),bannerImage.getHeight(),
                                  Sprite.TRANS_ROT180,animFrame + bannerImage.getWidth(),
                                  (app.boardWidth << 2) + bannerImage.getHeight()-30,
                                  Graphics.HCENTER | Graphics.VCENTER);

      if (app.screenState == 32) {
          // The level result: the level line, the counter points (the same weighted sum as the
          // live score, without score), and then the total score in highlight.
          drawText(screenGraphics, getString(39) + " " + app.level + " " + getString(68), app.boardWidth << 2, 74, Graphics.TOP | Graphics.HCENTER, highlightColor);
          drawText(screenGraphics, getString(64) + (app.matchedCount * 5 * app.mode + app.lockedCount * 10 * app.mode + app.bonus * 50 * app.mode + 250 * app.specialCount * app.mode), (app.boardWidth << 2) + 5, 81 + lineHeight, Graphics.TOP | Graphics.HCENTER, textColor);
          drawText(screenGraphics, getString(75), app.boardWidth << 2, 81 + lineHeight * 2 + 3, Graphics.TOP | Graphics.HCENTER, highlightColor);
          drawText(screenGraphics, String.valueOf(app.score), app.boardWidth << 2, 81 + lineHeight * 3 + 3, Graphics.TOP | Graphics.HCENTER, highlightColor);
          sb2.setLength(0);
          // Builds a list of counters with one '^'-separated line each, leaving out counters that
          // are 0. Label strings 40 to 43 match the four counters in order.
          sb2.append("^ ");
          for (int w = 0; w <= 3; w++) {
            switch (w) {
              case 0:
                if (app.matchedCount > 0) {
                  sb2.append(getString(40 + w));
                  sb2.append(app.matchedCount);
                  sb2.append("^ ");
                }
                break;

              case 1:
                if (app.lockedCount > 0) {
                  sb2.append(getString(40 + w));
                  sb2.append(app.lockedCount);
                  sb2.append("^ ");
                }
                break;

              case 2:
                if (app.bonus > 0) {
                  sb2.append(getString(40 + w));
                  sb2.append(app.bonus);
                  sb2.append("^ ");
                }
                break;

              case 3:
                if (app.specialCount > 0) {
                  sb2.append(getString(40 + w));
                  sb2.append(app.specialCount);
                  sb2.append("^ ");
                }
                break;
            }
          }
          // Height 10 starting below the total score; drawWrappedText left-aligns these lines at x
          // 50 because the state is 32.
          drawWrappedText(screenGraphics, sb2.toString(), bannerImage.getWidth() << 1, 10, 81 + lineHeight * 3);
        }
        // State 36 is a confirmation with string 6 and the two softkey labels. State 33 shows
        // string 44 and the final score, and states 34 and 35 show one wrapped message each.
        if (app.screenState == 36) {
          drawText(screenGraphics, getString(6), app.boardWidth << 2, (app.boardHeight << 3 >> 1) - 30, Graphics.TOP | Graphics.HCENTER, highlightColor);
          drawText(screenGraphics, getString(7), 10, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
          drawText(screenGraphics, getString(8), (app.boardWidth << 3) - 20, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
        } else if (app.screenState == 33) {
          drawText(screenGraphics, getString(44), app.boardWidth << 2, (app.boardHeight << 3 >> 1) - 30, Graphics.TOP | Graphics.HCENTER, highlightColor);
          drawText(screenGraphics, getString(63) + app.score, app.boardWidth << 2, app.boardHeight << 2, Graphics.TOP | Graphics.HCENTER, textColor);
        } else if (app.screenState == 34) {
          drawWrappedText(screenGraphics, getString(61), (bannerImage.getWidth() - 24) << 1, (app.boardHeight << 3) / lineHeight, 65);
        } else if (app.screenState == 35) {
          drawWrappedText(screenGraphics, getString(62), (bannerImage.getWidth() - 24) << 1, (app.boardHeight << 3) / lineHeight, 65);
        }
      // Every banner state except the confirmation gets the right softkey label (string 27).
      if (app.screenState != 36)  drawText(screenGraphics, getString(27), (app.boardWidth << 3) - 60, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
        }
        // Stops here so the dialog code below draws only in state 31 and states 41 to 77.
        return;
      }

      // Same banner panel as above, used here as the background for the in-game menu and for the
      // message dialogs.
      animFrame = 76;
      screenGraphics.drawImage(bannerImage, animFrame, (app.boardWidth << 2) -  30, Graphics.VCENTER
                 | Graphics.HCENTER);

      screenGraphics.drawRegion(bannerImage, 0, 0, bannerImage.getWidth(),
                 bannerImage.getHeight(),
                 Sprite.TRANS_MIRROR, animFrame + bannerImage.getWidth(),
                 (app.boardWidth <<
                 2) - 30, Graphics.HCENTER | Graphics.VCENTER);

      screenGraphics.drawRegion(bannerImage,0,0,bannerImage.getWidth(),bannerImage.getHeight(),
                        Sprite.TRANS_MIRROR_ROT180,animFrame,(app.boardWidth << 2) + bannerImage.getHeight()-30,
                        Graphics.HCENTER | Graphics.VCENTER);

      screenGraphics.drawRegion(bannerImage,0,0,bannerImage.getWidth(),bannerImage.getHeight(),
                                Sprite.TRANS_ROT180,animFrame + bannerImage.getWidth(),
                                (app.boardWidth << 2) + bannerImage.getHeight()-30,
                                Graphics.HCENTER | Graphics.VCENTER);

      if (app.screenState == 42) {
        // The intro message depends on the mode: 45 for mode 1, 46 for mode 2, and 47 for any
        // other mode.
        drawWrappedText(screenGraphics, getString(app.mode == 1 ? 45 : (app.mode == 2 ? 46 : 47)), (bannerImage.getWidth() - 24) << 1, (app.boardHeight << 3) / lineHeight, 65);
      } else if (app.screenState == 43) {
        // Unlike the other dialogs, this one has half the row count and starts 4 rows above the
        // vertical middle of the board.
        drawWrappedText(screenGraphics, getString(48), (bannerImage.getWidth() - 16) << 1, (app.boardHeight << 2) / lineHeight, (app.boardHeight << 2) - 4 * lineHeight);
      } else if (app.screenState == 44) {
        drawWrappedText(screenGraphics, getString(app.phase != 1 ? 49 : 50), ((bannerImage.getWidth() - 20) << 1) + 2, (app.boardHeight << 3) / lineHeight, 65);
      } else if (app.screenState == 45) {
        drawWrappedText(screenGraphics, getString(51), ((bannerImage.getWidth() - 16) << 1) + 2, (app.boardHeight << 3) / lineHeight, 65);
      } else if (app.screenState >= 47 && app.screenState <= 47 + 8) {
        // Advances the counter that drawWrappedText uses to animate the inline tile pictures. Each
        // of states 47 to 55 shows string 52 plus its offset from 47.
        app.menuSelection++;
        drawWrappedText(screenGraphics, getString(52 + (app.screenState - 47)), (bannerImage.getWidth() - 20) << 1, (app.boardHeight << 3) / lineHeight, 65);
      } else if (app.screenState == 31) {
        // The in-game menu lists strings 30 to 32, and the middle item gets the on or off word
        // from soundOn. The items start about at a quarter of the board height and are 14 pixels
        // apart.
        for (int w = 30; w <= 32; w++) {
          if (w == 31) {
            drawText(screenGraphics, getString(w) + " : " + (app.soundOn ? getString(25) : getString(26)), (app.boardWidth * 8) / 2, (app.boardHeight * 3) + lineHeight - ((2 * lineHeight / 2)) - 10 + (w - 30) * lineHeight + 10, Graphics.TOP | Graphics.HCENTER, app.menuSelection == (w - 30) ? highlightColor : textColor);
          } else {
            drawText(screenGraphics, getString(w), (app.boardWidth * 8) / 2, (app.boardHeight * 3) + lineHeight - ((2 * lineHeight / 2)) - 10 + (w - 30) * lineHeight + 10, Graphics.TOP | Graphics.HCENTER, app.menuSelection == (w - 30) ? highlightColor : textColor);
          }
        }
      } else if (app.screenState == 41) {
        // The text depends on maxLevel: maxLevel 1 gives string 69, and each level above that
        // moves one string further.
        drawWrappedText(screenGraphics, getString(69 + app.maxLevel - 1), (bannerImage.getWidth() - 24) << 1, (app.boardHeight << 3) / lineHeight, 65);
      } else if (app.screenState == 60) {
        drawWrappedText(screenGraphics, getString(76), (bannerImage.getWidth() - 24) << 1, (app.boardHeight << 3) / lineHeight, 65);
      } else if (app.screenState == 61) {
        drawWrappedText(screenGraphics, getString(77), (bannerImage.getWidth() - 20) << 1, (app.boardHeight << 3) / lineHeight, 65);
      }
      drawText(screenGraphics, getString(27), (app.boardWidth << 3) - 60, (app.boardHeight << 3) + 4, Graphics.TOP | Graphics.LEFT, textColor);
    }
  }
  catch (Exception ex)
  {
   // Any exception from the board or dialog drawing is caught here, so the frame ends early
   // instead of stopping the caller.
   System.out.println("exception in update function");
  }
 }
  
  /**
   * Maps a key code to a keyStates slot and stores the pressed or released flag there. Negative
   * codes and digit characters share slots: -1 and '2' use 1, -3 and '4' use 2, -4 and '6' use 5,
   * -2 and '8' use 6, -5 and '5' use 8. -6 and -7 have slots of their own.
   */
  private void setKeyState(int code, boolean b) {
    try {
      // Codes that match nothing stay at slot 0, so every unmapped key shares one flag.
      int w = 0;

      if(code == -1 || code == '2')
        w = 1;
      if(code == -3 || code == '4')
        w = 2;
      // The checks run in order and the last match wins, so '0' reaches this line as slot 3 but
      // ends up at 13 at the check further down.
      if(code == '0')
        w = 3;
      if(code == '1')
        w = 4;

      if(code == -4 || code == '6')
        w = 5;
      if(code == -2 || code == '8')
        w = 6;
      if(code == '3')
        w = 7;
      
      if(code == -5 || code == '5')
        w = 8;
      if(code == '7')
        w = 9;
      if(code == '9')
        w = 10;

      if(code == -6)
        w = 11;
      if(code == -7)
        w = 12;
      if(code == '0')
        w = 13;

      // w is at most 13 here, within the 15 slots.
      if(w < 14)
        keyStates[w] = b;
    } catch (Exception ex) {
    }
  }

  /**
   * Draws one keyframe of the menu scene, chosen by sceneProgress in bands of 10, and then moves
   * to the next keyframe. Offsets are relative to a 32-pixel right translation that is undone at
   * the end.
   */
  public void drawScene(Graphics g) {

    g.translate(32, 0);

    // Keyframe 0: many uiImages[1] pieces in several rotations spread over the area, with scene
    // images 1 to 5, 8 and 9 among them.
    if (sceneProgress < 10) {
      // With BOTTOM|LEFT anchors the y value is the bottom edge, so the rotated pieces with small
      // or negative y values sit mostly above the top of the drawing area.
      g.drawImage(uiImages[1], -32, 53, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 38, -1,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 68, 10,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 139, -15,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(uiImages[1], 136, 57, Graphics.TOP | Graphics.LEFT);
      g.drawImage(uiImages[1], 142, 89, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 139, -15,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 124, 90,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 100, 114,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 70, 109,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 54, 94,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 21, 94,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[4], 0, 0, sceneImages[4].getWidth(),
                   sceneImages[4].getHeight(), Sprite.TRANS_MIRROR, 5, 51,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[8], 0, 0, sceneImages[8].getWidth(),
                   sceneImages[8].getHeight(), Sprite.TRANS_MIRROR, -8, 85,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, -1, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[3], 67, 9, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[4], 0, 0, sceneImages[4].getWidth(),
                   sceneImages[4].getHeight(), Sprite.TRANS_MIRROR, 116, 1,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[2], 0, 0, sceneImages[2].getWidth(),
                   sceneImages[2].getHeight(), Sprite.TRANS_ROT90, 116, 1,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[9], 127, 125, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[9], 101, 126, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[8], 0, 0, sceneImages[8].getWidth(),
                   sceneImages[8].getHeight(), Sprite.TRANS_MIRROR, 69, 126,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[5], 21, 126, Graphics.TOP | Graphics.LEFT);
    } else

    if (sceneProgress >= 10 && sceneProgress < 20) {
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 38, 19,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 68, 31,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 114, -6,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 137, 16,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(uiImages[1], 106, 56, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 124, 70,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 100, 85,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 100, 85,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 70, 99,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 53, 74,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 53, 74,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(uiImages[1], -25, 90, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 19, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[3], 67, 29, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[4], 0, 0, sceneImages[4].getWidth(),
                   sceneImages[4].getHeight(), Sprite.TRANS_MIRROR, 115, 21,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 16, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[2], 0, 0, sceneImages[2].getWidth(),
                   sceneImages[2].getHeight(), Sprite.TRANS_ROT90, 138, 56,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[6], 0, 0, sceneImages[6].getWidth(),
                   sceneImages[6].getHeight(), Sprite.TRANS_MIRROR, 127, 104,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[9], 0, 0, sceneImages[9].getWidth(),
                   sceneImages[9].getHeight(), Sprite.TRANS_MIRROR, 100, 116,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[9], 0, 0, sceneImages[9].getWidth(),
                   sceneImages[9].getHeight(), Sprite.TRANS_MIRROR, 100,
                   116, Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[8], 0, 0, sceneImages[8].getWidth(),
                   sceneImages[8].getHeight(), Sprite.TRANS_ROT270, 68, 116,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[2], 0, 0, sceneImages[2].getWidth(),
                   sceneImages[2].getHeight(), Sprite.TRANS_ROT90, 53, 109,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[0], 0, 0, sceneImages[0].getWidth(),
                   sceneImages[0].getHeight(), Sprite.TRANS_ROT90, 21, 74,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[8], 0, 0, sceneImages[8].getWidth(),
                   sceneImages[8].getHeight(), Sprite.TRANS_ROT90, 9, 90,
                   Graphics.BOTTOM | Graphics.LEFT);
    } else

    if (sceneProgress >= 20 && sceneProgress < 30) {
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 37, 39,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 67, 54,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(uiImages[1], 50, 51, Graphics.TOP | Graphics.LEFT);
      g.drawImage(uiImages[1], 76, 56, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 114, 6,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 138, 36,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 21, 54,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, -6, 88,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 51, 54,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 70, 79,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 100, 81,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 124, 50,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[6], 35, 16, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 39, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[1], 0, 0, sceneImages[1].getWidth(),
                   sceneImages[1].getHeight(), Sprite.TRANS_ROT180, 67, 54,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[3], 0, 0, sceneImages[3].getWidth(),
                   sceneImages[3].getHeight(), Sprite.TRANS_MIRROR, 88,
                   51, Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[2], 0, 0, sceneImages[2].getWidth(),
                   sceneImages[2].getHeight(), Sprite.TRANS_ROT90, 111, 56,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[3], 0, 0, sceneImages[3].getWidth(),
                   sceneImages[3].getHeight(), Sprite.TRANS_ROT90, 114, 36,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 36, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[0], 21, 87, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[8], 0, 0, sceneImages[8].getWidth(),
                   sceneImages[8].getHeight(), Sprite.TRANS_MIRROR, 31, 88,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[2], 0, 0, sceneImages[2].getWidth(),
                   sceneImages[2].getHeight(), Sprite.TRANS_ROT90, 52, 89,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[8], 70, 106, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[8], 0, 0, sceneImages[8].getWidth(),
                   sceneImages[8].getHeight(), Sprite.TRANS_ROT90, 99, 113,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[5], 0, 0, sceneImages[5].getWidth(),
                   sceneImages[5].getHeight(), Sprite.TRANS_ROT90, 127, 85,
                   Graphics.BOTTOM | Graphics.LEFT);
    } else

    if (sceneProgress >= 30 && sceneProgress < 40) {
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 22, 43,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 35, 2,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 52, 28,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 114, 26,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 124, 40,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(uiImages[1], 124, 4, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 37, 57,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 54, 84,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 70, 70,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 100, 59,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT90, 139, 66,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(uiImages[1], 79, 89, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[6], 0, 0, sceneImages[6].getWidth(),
                   sceneImages[6].getHeight(), Sprite.TRANS_ROT270, 35, 29,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[0], 21, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 63, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[2], 0, 0, sceneImages[2].getWidth(),
                   sceneImages[2].getHeight(), Sprite.TRANS_ROT180, 51, 59,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[3], 0, 0, sceneImages[3].getWidth(),
                   sceneImages[3].getHeight(), Sprite.TRANS_ROT270, 67, 59,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[2], 0, 0, sceneImages[2].getWidth(),
                   sceneImages[2].getHeight(), Sprite.TRANS_ROT90, 86, 56,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[4], 0, 0, sceneImages[4].getWidth(),
                   sceneImages[4].getHeight(), Sprite.TRANS_MIRROR, 105,
                   51, Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[4], 0, 0, sceneImages[4].getWidth(),
                   sceneImages[4].getHeight(), Sprite.TRANS_ROT270, 115, 59,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[5], 127, 65, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 60, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[8], 0, 0, sceneImages[8].getWidth(),
                   sceneImages[8].getHeight(), Sprite.TRANS_ROT270, 40, 90,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[7], 0, 0, sceneImages[7].getWidth(),
                   sceneImages[7].getHeight(), Sprite.TRANS_ROT180, 53,
                   116, Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[8], 0, 0, sceneImages[8].getWidth(),
                   sceneImages[8].getHeight(), Sprite.TRANS_ROT270, 70, 98,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[9], 0, 0, sceneImages[9].getWidth(),
                   sceneImages[9].getHeight(), Sprite.TRANS_ROT90, 99, 91,
                   Graphics.BOTTOM | Graphics.LEFT);
    } else

    if (sceneProgress >= 40 && sceneProgress < 50) {
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 35, 12,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 53, 69,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(uiImages[1], 29, 90, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_MIRROR, 99, 90,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[0], 21, 56, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[6], 0, 0, sceneImages[6].getWidth(),
                   sceneImages[6].getHeight(), Sprite.TRANS_ROT180, 35, 39,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 63, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[2], 0, 0, sceneImages[2].getWidth(),
                   sceneImages[2].getHeight(), Sprite.TRANS_ROT270, 53, 55,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[3], 67, 59, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[2], 0, 0, sceneImages[2].getWidth(),
                   sceneImages[2].getHeight(), Sprite.TRANS_ROT180, 85, 56,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[4], 102, 51, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[4], 0, 0, sceneImages[4].getWidth(),
                   sceneImages[4].getHeight(), Sprite.TRANS_MIRROR, 115, 70,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[5], 127, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 60, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[8], 0, 0, sceneImages[8].getWidth(),
                   sceneImages[8].getHeight(), Sprite.TRANS_ROT270, 58, 89,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[8], 70, 90, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[7], 0, 0, sceneImages[7].getWidth(),
                   sceneImages[7].getHeight(), Sprite.TRANS_ROT90, 53, 107,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[9], 100, 84, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[11], 171, 60, Graphics.TOP | Graphics.LEFT);
    } else

    if (sceneProgress >= 50 && sceneProgress < 60) {
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 35, 35,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(),
                   uiImages[1].getHeight(), Sprite.TRANS_ROT270, 53, 74,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[0], 21, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 63, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 35, 39, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[3], 0, 0, sceneImages[3].getWidth(),
                   sceneImages[3].getHeight(), Sprite.TRANS_ROT180, 67, 63,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(sceneImages[2], 0, 0, sceneImages[2].getWidth(),
                   sceneImages[2].getHeight(), Sprite.TRANS_ROT180, 85, 57,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[4], 102, 51, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[5], 127, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[11], 134, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 60, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[6], 0, 0, sceneImages[6].getWidth(),
                   sceneImages[6].getHeight(), Sprite.TRANS_ROT180, 35, 69,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[7], 53, 100, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 70, 90, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 85, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[9], 100, 84, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[4], 0, 0, sceneImages[4].getWidth(),
                   sceneImages[4].getHeight(), Sprite.TRANS_MIRROR, 115, 90,
                   Graphics.BOTTOM | Graphics.LEFT);
    } else

    if (sceneProgress >= 60 && sceneProgress < 70) {
      g.drawImage(sceneImages[0], 21, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 63, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 52, 55, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[3], 0, 0, sceneImages[3].getWidth(),
                   sceneImages[3].getHeight(), Sprite.TRANS_ROT180, 67, 63,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[2], 83, 57, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 102, 51, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[5], 127, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[11], 117, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[6], 35, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[7], 53, 85, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 70, 90, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 85, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[9], 100, 84, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 115, 91, Graphics.TOP | Graphics.LEFT);
    } else

    if (sceneProgress >= 70 && sceneProgress < 80) {
      g.drawImage(sceneImages[0], 21, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 63, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 52, 55, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[3], 0, 0, sceneImages[3].getWidth(),
                   sceneImages[3].getHeight(), Sprite.TRANS_ROT180, 66, 59,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[2], 83, 57, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 102, 51, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[5], 127, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[11], 117, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[6], 35, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[7], 53, 85, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 70, 90, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 85, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[9], 100, 84, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 115, 91, Graphics.TOP | Graphics.LEFT);
    } else

    if (sceneProgress >= 80 && sceneProgress < 90) {
      g.drawImage(sceneImages[0], 21, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 63, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 52, 55, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[3], 67, 59, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 83, 57, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 102, 51, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[5], 127, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[11], 117, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[6], 35, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[7], 53, 85, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 70, 90, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 85, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[9], 100, 84, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 115, 91, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[10], 132, 5, Graphics.TOP | Graphics.LEFT);
    } else

    if (sceneProgress >= 90 && sceneProgress < 100) {
      g.drawImage(sceneImages[0], 21, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 63, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 52, 55, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[3], 67, 59, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 83, 57, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 102, 51, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[5], 127, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[11], 117, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[6], 35, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[7], 53, 85, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 70, 90, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 85, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[9], 100, 84, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 115, 91, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[10], 0, 0, sceneImages[10].getWidth(),
                   sceneImages[10].getHeight(), Sprite.TRANS_ROT90, 129, 30,
                   Graphics.BOTTOM | Graphics.LEFT);
    } else

    if (sceneProgress >= 100 && sceneProgress < 110) {
      g.drawImage(sceneImages[0], 21, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 63, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 52, 55, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[3], 67, 59, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 83, 57, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 102, 51, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[5], 127, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[11], 117, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[6], 35, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[7], 53, 85, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 70, 90, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 85, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[9], 100, 84, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 115, 91, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[10], 0, 0, sceneImages[10].getWidth(),
                   sceneImages[10].getHeight(), Sprite.TRANS_ROT180, 132, 50,
                   Graphics.BOTTOM | Graphics.LEFT);
    } else

    if (sceneProgress >= 110 && sceneProgress < 120) {
      g.drawImage(sceneImages[0], 21, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 63, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 52, 55, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[3], 0, 0, sceneImages[3].getWidth(),
                   sceneImages[3].getHeight(), Sprite.TRANS_ROT90, 67, 59,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[2], 83, 57, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 102, 51, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[5], 127, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[11], 117, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[6], 35, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[7], 53, 85, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 70, 90, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 85, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[9], 100, 84, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 115, 91, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[10], 0, 0, sceneImages[10].getWidth(),
                   sceneImages[10].getHeight(), Sprite.TRANS_ROT270, 128,
                   75, Graphics.BOTTOM | Graphics.LEFT);
    } else

    if (sceneProgress >= 120 && sceneProgress < 130) {
      g.drawImage(sceneImages[0], 21, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 63, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 52, 55, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[3], 0, 0, sceneImages[3].getWidth(),
                   sceneImages[3].getHeight(), Sprite.TRANS_ROT180, 67, 59,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[2], 83, 57, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 102, 51, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[5], 127, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[11], 117, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[6], 35, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[7], 53, 85, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 70, 90, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 85, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[9], 100, 84, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 115, 91, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[10], 132, 81, Graphics.TOP | Graphics.LEFT);
    } else

    if (sceneProgress >= 130 && sceneProgress < 140) {
      g.drawImage(sceneImages[0], 21, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 63, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 52, 55, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(sceneImages[3], 0, 0, sceneImages[3].getWidth(),
                   sceneImages[3].getHeight(), Sprite.TRANS_ROT270, 67, 59,
                   Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(sceneImages[2], 83, 57, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 102, 51, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[5], 127, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[11], 117, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[6], 35, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[7], 53, 85, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 70, 90, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 85, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[9], 100, 84, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 115, 91, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[10], 132, 88, Graphics.TOP | Graphics.LEFT);
    } else

    if (sceneProgress >= 140) {
      g.drawImage(sceneImages[0], 21, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[1], 37, 63, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 52, 55, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[3], 67, 59, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 83, 57, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 102, 51, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[5], 127, 56, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[11], 117, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[2], 138, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[6], 35, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[7], 53, 85, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 70, 90, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[8], 85, 88, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[9], 100, 84, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[4], 115, 91, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[10], 132, 88, Graphics.TOP | Graphics.LEFT);
    }

    // Undoes the translation. The clip is then set to the board area, boardWidth and boardHeight
    // times 8 pixels, rather than to the whole screen.
    g.translate(-32, 0);
    g.setClip(0, 0, app.boardWidth << 3, app.boardHeight << 3);

    // Steps of 8 pass through 0, 8, 16 and so on up to 144 and then 152, where they stop, so most
    // keyframes last one or two frames. After 19 calls the scene stays on its resting frame.
    if (sceneProgress < 149) {
      sceneProgress += 8;
    }

  }

  protected void keyPressed(int code) {
    // Outside play (state 28), digit keys are ignored on press, so menus react only to the
    // negative codes. During play, digits reach their keyStates slots.
    if(app.screenState != 28 &&
        (code >= '0' && code <= '9')){
              return;
    }
    setKeyState(code, true);
  }




  protected void keyReleased(int code) {
    // Releases are recorded only outside state 28. During play a flag set by keyPressed is not
    // cleared here; app.clearKeys in hideNotify is one call in this class that clears them.
    if(app.screenState != 28){
    setKeyState(code, false);}
  }

}
