import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileEngine
{
   
    private Image offscreen;
    private Graphics offscreenGraphics;
    private int bufferCols, bufferRows;
    private int bufferWidth, bufferHeight;
    private int originX, originY;
    public int cameraX, cameraY;
    public Image background;
    public byte[][] tileData;
    public short[][] palettes;
    public short[] tileRefs;
    public int tileCount, spriteCount;
    public int levelWidth, levelHeight;
    public Image[][] tileImages;

    private short[] drawQueue;
    public int queueSize;
    RotateItApp app;
    
    public TileEngine(RotateItApp app)
    {
        this.app=app;
    }
    
    public void initTables()
    {
        
        tileImages = new Image[palettes.length][tileData.length];
        drawQueue = new short[5 * 211];
      
    }

    public void createBuffer(int attCols,int attRows)
    {
        
        bufferCols = attCols+2;
        bufferRows = attRows+2;
      
        // Each tile is 8 pixels square, so the buffer is the visible area plus one spare tile on
        // every side; 20 columns give 22 tiles, or 176 pixels.
        bufferWidth =(attCols+2)<<3;
        bufferHeight =(attRows+2)<<3;
      
       
        // The old buffer is dropped before the new one is allocated, so both need not be reachable
        // at once.
        releaseBuffer();
      
      
        offscreen = Image.createImage(bufferWidth, bufferHeight);
        offscreenGraphics = offscreen.getGraphics();
       
    }

    public void releaseBuffer()
    {
        offscreen = null;
        offscreenGraphics = null;
    }

    private int clamp(int attValue,int attMin,int attMax)
    {
        if (attValue < attMin) return attMin;
        if (attValue > attMax) return attMax;
        return attValue;
    }

    public void updateCamera(int attX, int attY)
    {
        // The camera may run 16 pixels past the range the origin may take. The origin trails the
        // camera by 8. With levelWidth 320 and bufferWidth 176, cameraX spans 0..160 and originX
        // spans 0..144.
        cameraX = (short)clamp(attX, 0, levelWidth - bufferWidth+16);
        cameraY = (short)clamp(attY, 0, levelHeight - bufferHeight+16);
        originX = (short)clamp(attX - 8, 0, levelWidth - bufferWidth);
        originY = (short)clamp(attY - 8, 0, levelHeight - bufferHeight);
    }

    // tile layout: 5 header bytes (width at 1, height at 2, pivot at 3 and 4), then palette indices
    public boolean buildTileImage(int attISprite, int attIPal)
    {
        byte[] tileData = this.tileData[attISprite];
        short[] pal = palettes[attIPal];

        // An array of exactly 5 bytes is a header whose pixels were already released by trimTile,
        // so no image can be built from it.
        if (tileData.length == 5) return false;
		
        byte w = tileData[1], h = tileData[2];
        int n = w * h;
        int[] img = new int[n];
        short col;
        byte v;
		
        for (int i = 0; i < n; i++)
        {
            v = tileData[i + 5];
            // Index 0 is transparent: alpha 0, with alpha processing on in createRGBImage.
            if (v == 0) img[i] = 0;
            else
            {
                // The mask turns the signed byte into a palette index from 0 to 255.
                col = pal[v & 0xFF];
                
                // expand 12-bit palette colour to opaque ARGB
                img[i] = 0xFF000000 |
                    ((col << 12) & 0xF00000) |
                    ((col << 8) & 0xF000) |
                    ((col << 4) & 0xF0);
                
            }
        }

        // save image
        tileImages[attIPal][attISprite] = Image.createRGBImage(img, w, h, true);

        // release tile datas once every palette has its image
        for (int p = 0; p < palettes.length; p++)
            if (tileImages[p][attISprite] == null) return true;
        // Pixels are released only after the last palette has its image. Trimming earlier would
        // leave the other palettes nothing to build from.
        trimTile(attISprite);

        return true;
    }

    public void trimTile(int attISprite)
    {
        byte[] buf = tileData[attISprite];
        byte[] header = new byte[5];
		
        for (int i = 0; i < header.length; i++)
            header[i] = buf[i];
		
        tileData[attISprite] = header;
        System.gc();
    }

   /*****************************************************************

        GRAPHICS

    *****************************************************************/
    public synchronized void enqueueDraw(int attX, int attY, int attSprite, int attPal, int attFlip)
    {
        // Each entry takes five shorts, so the queue holds at most 211 entries. Values wrap
        // outside the short range.
        drawQueue[queueSize++] = (short)attX;
        drawQueue[queueSize++] = (short)attY;
        drawQueue[queueSize++] = (short)attSprite;
        drawQueue[queueSize++] = (short)attPal;
        drawQueue[queueSize++] = (short)attFlip;
    }

    public synchronized void clearQueue()
    {
        queueSize = 0;
    }

    /**
     * Synchronized with enqueueDraw and clearQueue so the queue is not read while it is being
     * filled or reset.
     */
    public synchronized void paint(Graphics attGraphics,int attOffsetX,int attOffsetY)
    {
       try
        {
            attGraphics.setColor(0x000000);
            attGraphics.fillRect(0, 0, RotateItApp.boardWidth*8, RotateItApp.boardHeight*8);
            // The board is boardWidth*8 pixels wide, so <<2 gives half of that and the background
            // is centred.
            if (background != null) attGraphics.drawImage(background, RotateItApp.boardWidth<<2, RotateItApp.boardHeight<<2, Graphics.VCENTER |Graphics.HCENTER);

            int i = 0, x, y, sprite, pal, flip;
            int transform = 0;
            byte[] spriteData;

            while (i < queueSize)
            {
                x = drawQueue[i++];
                y = drawQueue[i++];
                sprite = drawQueue[i++];
                pal = drawQueue[i++];
                flip = drawQueue[i++];

                // Images are built lazily on first draw, one per sprite and palette pair.
                if (tileImages[pal][sprite] == null)
                    buildTileImage( sprite,pal);

                // carreg sprite
                    spriteData = tileData[sprite];

                
                // faz os ajustes de coordenadas (p/ desenhar certo)
                switch (flip)
                {
                    // Each case shifts x and y so the pivot at bytes 3 and 4 lands on the queued
                    // point after the transform. Width and height swap for quarter turns. With
                    // pivot (4,6) and no flip, a sprite queued at (100,50) is drawn at (96,44).
                    case 0: // normal
                        x -= spriteData[3];
                        y -= spriteData[4];
                        transform = Sprite.TRANS_NONE;
                        break;
                    case 1: // 90 graus
                        x += spriteData[4] - spriteData[2];
                        y -= spriteData[3];
                        transform = Sprite.TRANS_ROT90;
                        break;
                    case 2: // 180 graus
                        x += spriteData[3] - spriteData[1];
                        y += spriteData[4] - spriteData[2];
                        transform = Sprite.TRANS_ROT180;
                        break;
                    case 3: // 270 graus
                        x -= spriteData[4];
                        y += spriteData[3] - spriteData[1];
                        transform = Sprite.TRANS_ROT270;
                        break;
                    case 4: // normal invertido
                        x += spriteData[3] - spriteData[1];
                        y -= spriteData[4];
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 5: // 180 invertido
                        x -= spriteData[3];
                        y += spriteData[4] - spriteData[2];
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case 6: // 270 invertido
                        x -= spriteData[4];
                        y -= spriteData[3];
                        transform = Sprite.TRANS_MIRROR_ROT270;
                        break;
                    case 7: // 90 graus invertido
                        x += spriteData[4] - spriteData[2];
                        y += spriteData[3] - spriteData[1];
                        transform = Sprite.TRANS_MIRROR_ROT90;
                        break;
                }
                // draw the sprite
                attGraphics.drawRegion(tileImages[pal][sprite], 0, 0, spriteData[1], spriteData[2], 
                    transform, x + attOffsetX - cameraX, y + attOffsetY - cameraY, Graphics.TOP | Graphics.LEFT);
                // Resetting the transform makes a flip value outside 0..7 draw untransformed.
                transform =0;
            }
            app.paint(attGraphics);
        }
       catch(Exception ex)
       {
           System.out.println("exception in paint function in engine");
       }
      
    }
}
