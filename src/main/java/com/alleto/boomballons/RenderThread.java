/*
 * Loads the game's fonts, tinted paints, sprites, background grid and rotated tiles, redrawing a
 * frame after each step, then runs a frame loop of about 33 ms. Each frame processes touch events,
 * updates the current state, draws through the view on a locked surface canvas, posts it, and then
 * swaps in a menu state if the dirty flag was raised. The thread shares the GameContext and the
 * GameView with other threads. setRunning(true) must be called before start, or the loop never
 * runs and loading stops after its first sprite.
 */
package com.alleto.boomballons;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import app.game.Assets;
import app.game.BackgroundBalloon;
import app.game.HandPointer;
import app.game.SplashScreen;
import app.progress.ProgressDrawer;
import app.graphics.Sprite;
import app.graphics.TextRenderer;
import app.util.SurfaceCanvasLocker;
import app.util.TimeFormatCache;

public class RenderThread extends Thread{
    /**
     * Volatile because another thread clears it to stop the frame loop and to abort loading at its
     * next check.
     */
    private volatile boolean running = false;
    private GameView view = null;
    private GameContext gameState;  
    /**
     * Set only while the activity has focus, so after focus is lost the elapsed time written to
     * view.startTime keeps growing from the last focused frame.
     */
    private long frameStartTime;
    SurfaceCanvasLocker canvasLock = null;

    public RenderThread(GameView view, GameContext gameState) {
        this.view = view;
        this.gameState = gameState;
        canvasLock = new SurfaceCanvasLocker(view);
    }


    /**
     * Sets paused to false at the start and true only at the very end, so run calls this again on
     * a later start only if the previous load was aborted before it finished. The splash screen is
     * installed first so the progress frames drawn here have a state to show.
     */
    private void loadResources()
    {
        Bitmap gr = null;
        Canvas gc;
        int i;
        int j;

        gameState.currentState = new SplashScreen(gameState);

        gameState.paused = false;
        view.sprites = null;
        view.sprites = new Sprite[Assets.activeUiSprites.length];

        // create text renders

        gameState.screen.shadowText = new TextRenderer(gameState.context, Assets.shortSide, Assets.longSide, R.drawable.font_score,
                                                         "0123456789:", Assets.digitSpans, 1600,
                                                         0.03f, 0.35f);
       
        gameState.screen.outlineText = new TextRenderer(gameState.context, Assets.shortSide, Assets.longSide, R.drawable.font_menu_o,
                                                          "ABCDEFGHIJKLMNOPQRSTUWXYZV", Assets.letterSpans, 1600,
                                                          0.03f, 0.35f);
        gameState.screen.textRenderer = new TextRenderer(gameState.context, Assets.shortSide, Assets.longSide, R.drawable.font_menu_f,
                                                       "ABCDEFGHIJKLMNOPQRSTUWXYZV", Assets.letterSpans, 1600,
                                                       0.03f, 0.35f);

        

        ProgressDrawer pd = gameState.progressDrawer;
        if (pd != null){
        	// Matches the advance calls below: one per UI sprite, one per background row, and
        	// three single steps (hand pointer, first background, tiles). For example, 40 sprites
        	// and 4 background rows give a maximum of 47.
        	pd.setMax(Assets.activeUiSprites.length - 1 + 1 + Assets.activeBackgrounds.length - 1 + 1 + 1 + 2);
        }


        gameState.screen.textColors = new Paint[Assets.palette.length];
        gameState.screen.altTextColors = new Paint[Assets.palette.length];        
        for (int k = 0; k < gameState.screen.textColors.length; ++k)
        {
            Paint pnt = new Paint();
            // With a multiplier of zero, the filter drops the source RGB and adds the palette
            // colour, so glyphs draw solid in that colour while keeping their own alpha.
            pnt.setColorFilter(new LightingColorFilter(0x000000, Assets.palette[k]));
            pnt.setAntiAlias(true);
            gameState.screen.textColors[k] = pnt;

            pnt = new Paint();
            pnt.setColorFilter(new LightingColorFilter(0x000000, Assets.palette[k]));
            pnt.setAntiAlias(true);
            // The alternate paint is the same tint at alpha 190 of 255.
            pnt.setAlpha(190);
            gameState.screen.altTextColors[k] = pnt;
        }

        gameState.screen.paint = new Paint();
        gameState.screen.paint.setColorFilter(new LightingColorFilter(0x000000, 0xFF111111));
        gameState.screen.paint.setAntiAlias(true);
        gameState.screen.paint.setAlpha(190);

        for (i = 0; i < Assets.activeUiSprites.length; ++i)
        {
            if (pd != null){
            	pd.advance();
            }

            // images 33 and 34 are not loaded up front
            if (i < 33 || i >= 35){            	
            	gameState.ensureImage(i);
            }
            // Repainting after each image keeps the progress display moving, and the running check
            // lets a stop request end the load early, leaving paused false.
            drawFrame();   	
            if (!isRunning()){
            	return;
            }
            
        }     

        gameState.handPointer =  new HandPointer(gameState.context, Assets.screenWidth, Assets.screenHeight);



        if (pd != null){
        	pd.advance();
        }
        drawFrame();        

        // Builds the background for index 0 without the loading overlay; it returns at once if
        // index 0 is already built.
        prepareBackground(0, false);

        if (pd != null){
        	pd.advance();
        }
        drawFrame();  

        // load backgrounds
        view.spriteGrid = new Sprite[Assets.activeBackgrounds.length][Assets.activeBackgrounds[0].length];       

        for (i = 0; i < Assets.activeBackgrounds.length; ++i)
        {
            for (j = 0; j < Assets.activeBackgrounds[0].length; ++j)
            {
                float scale = Assets.screenWidth / Assets.layoutHeight;
                // Sprites are resampled only when the scale differs from 1 by more than 10
                // percent.
                view.spriteGrid[i][j] = new Sprite(gameState.context, Assets.activeBackgrounds[i][j], scale, Math.abs(1 - scale) > 0.1);
            }
            if (pd != null){
            	pd.advance();
            }
            drawFrame();   
            if (!isRunning()){
            	return;
            }
            
        }
        
        // This enlarges the first background sprite by 5% with integer maths, so a width of 100
        // gives 105 and an sx of 1260.
        int w = ((gameState.screen.spriteGrid[0][0].getWidth() * 21) / 20);
        int h = ((gameState.screen.spriteGrid[0][0].getHeight() * 21) / 20);
        Assets.sx = w * 12;
        Assets.sy = h * 12;

        // Three tiles are made for each background row. They share one crop of that row's first
        // sprite and differ in alpha and rotation.
        view.tiles = new Bitmap[(view.spriteGrid.length * 3)];


        Paint paint = new Paint();

        paint.setAntiAlias(true);
        for( i = 0 ; i < view.tiles.length; ++i)
        {
            int index0 = i / 3;
            int index = i % 3;
                   

            // The crop and shader are made only on the first tile of each triple. Since i starts
            // at 0, gr is always set before tiles 1 and 2 reuse it. For a 600 by 900 bitmap, the
            // crop starts at (300, 300) and is 100 by 150.
            if (index == 0)
            {
            	
                gr = Bitmap.createBitmap(view.spriteGrid[index0][0].bitmap, view.spriteGrid[index0][0].bitmap.getWidth() / 2,
                                              view.spriteGrid[index0][0].bitmap.getHeight() / 3,
                                              view.spriteGrid[index0][0].bitmap.getWidth() / 6,
                                              view.spriteGrid[index0][0].bitmap.getHeight() / 6);

                paint.setShader(new BitmapShader(gr, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            }

            // This gives alpha 180, 200 and 220 for the three tiles of a row.
            paint.setAlpha(Math.min(20 * index + 180, 255));

            Bitmap output = Bitmap.createBitmap(gr.getWidth(), gr.getHeight(), Bitmap.Config.ARGB_8888);
            gc = new Canvas(output);

            final RectF rectF = new RectF(0, 0, output.getWidth(), output.getHeight());

            // Corner radii of 7/16 of each side make the shape close to an ellipse.
            gc.drawRoundRect(rectF, 7 * output.getWidth() / 16, 7 * output.getHeight() / 16, paint);

            Matrix mx = new Matrix();
            mx.setScale(1, 1);
            // setRotate replaces the whole matrix, giving rotations of 10, 52 and 94 degrees.
            // createBitmap then grows the output to hold the rotated bounds.
            mx.setRotate(10 + index * 42);

            view.tiles[i] = Bitmap.createBitmap(output, 0, 0, output.getWidth(),
                                                     output.getHeight(), mx, true);

        }
        
        if (pd != null){
        	pd.advance();
        }

        // calculate spacing among menu items
       gameState.screen.rowHeight = gameState.screen.sprites[9].getHeight();
       // The height left after adFrameHeight, sprite 31 and five rows is split into ten gaps. For
       // example, 800 - 0 - 100 - 5*80 = 300 gives a gap of 30. If the gap is under 1, four rows
       // and nine gaps are used instead.
       gameState.screen.rowGap = Assets.screenHeight - Assets.adFrameHeight - gameState.screen.sprites[31].getHeight()
               - gameState.screen.rowHeight * 5;

	    gameState.screen.rowGap = gameState.screen.rowGap / 10;

	    if (gameState.screen.rowGap < 1){
	    	gameState.screen.rowGap = Assets.screenHeight - Assets.adFrameHeight - gameState.screen.sprites[31].getHeight()
                    - gameState.screen.rowHeight * 4;
	    	gameState.screen.rowGap = gameState.screen.rowGap / 9;
	    }


        // The cast applies to the converted width before the integer halving.
        BackgroundBalloon.margin = (int)Assets.toDesignX(gameState.screen.sprites[17].getWidth()) / 2;

        // Marks loading as done, so a later run skips loadResources.
        gameState.paused = true;

    }




    /**
     * Unlike the frame loop, exceptions from onDraw propagate to the caller. The finally block
     * still posts the canvas so the surface is not left locked.
     */
    public void drawFrame()
    {
        try
        {
            canvasLock.lockCanvas();
            synchronized (view.getHolder())
            {              
                if (canvasLock.canvas != null){
                	view.onDraw(canvasLock.canvas);
                }
            }
        }
        finally
        {
            if (canvasLock.canvas != null)
            {
                view.getHolder().unlockCanvasAndPost(canvasLock.canvas);                
            }

        }

    }
    /**
     * Draws the view's loading screen. Any failure while posting is swallowed.
     */
    public void drawOverlayFrame()
    {
        try
        {
            canvasLock.lockCanvas();
            synchronized (view.getHolder())
            {              
                if (canvasLock.canvas != null){
                	view.drawLoading(canvasLock.canvas);
                }
            }
        }
        finally
        {
            if (canvasLock.canvas != null)
            {                
                try
                {
                    view.getHolder().unlockCanvasAndPost(canvasLock.canvas);
                }
                catch (Exception e) {}
            }

        }
    }


    /**
     * Repaints the shared background bitmap for a menu index. A call for the index already built
     * returns at once, and selectedIndex is written only after a full build.
     */
    public void prepareBackground(int index, boolean willDisplay)
    {
        if (gameState.screen.selectedIndex == index && gameState.screen.background != null){
        	return;
        }

        Canvas gc = null;
        
        if (willDisplay){
        	drawOverlayFrame();
        }
        // For example, a sprite 8 height of 165 gives a bottom margin of 100.
        gameState.screen.bottomMargin = view.sprites[8].getHeight() * 100 / 165;

        System.gc();
        int width = Assets.screenWidth;
        int screenHeight = Assets.screenHeight + gameState.screen.bottomMargin + Assets.adFrameHeight;

        Sprite dot = Sprite.createBar(32, Assets.screenHeight + gameState.screen.bottomMargin + Assets.adFrameHeight, 0xFF78C1E6, 0xFFA7E1FE);

        // The bitmap is reallocated only when its size no longer matches, so repeated builds reuse
        // one buffer. RGB_565 stores no alpha.
        if (gameState.screen.background != null &&
            (gameState.screen.background.getWidth() != width || gameState.screen.background.getHeight() != screenHeight))
        {
            gameState.screen.background = null;
            System.gc();
        }
        if (gameState.screen.background == null){
        	gameState.screen.background = Bitmap.createBitmap(width, screenHeight, Bitmap.Config.RGB_565);
        }

        gc = new Canvas(gameState.screen.background);

        gc.drawColor(0xFF000000);      

        int i = 0;
        // Tiles a 32-pixel-wide vertical gradient strip across the width. The last strip is
        // clipped by the canvas if the width is not a multiple of 32.
        while ((i < width))
        {
            gc.drawBitmap(dot.bitmap, i, 0, null);
            i += 32;
        }

        // Indices 0, 2 and any unlisted value use sprite 3. Index 1 uses 4, 3 uses 6, 4 uses 5,
        // and 5 uses 9.
        int bgIndex = 3;
        if (index == 5){            
            bgIndex = 9;
        }
        else if (index == 3){ 
        	bgIndex = 6;
        }
        else if (index == 4){ 
        	bgIndex = 5;
        }
        else if (index == 1){ 
        	bgIndex = 4; 
        }
       
   
        System.gc();
        
        dot = Assets.createSpriteWithFlag(bgIndex, gameState.context, false);
        
        // The sprite may come back null, and then the scene picture is left out.
        if (dot !=null){
        	// The y value is screenHeight minus the sprite height, placing the sprite against the
        	// bottom of the play area.
        	dot.draw(gc, Assets.screenWidth / 2, Assets.screenHeight - dot.getHeight());
        }
        
        System.gc();
        dot = Sprite.createBar(Assets.screenWidth, gameState.screen.bottomMargin, 0xFF1989BE, 0xFF105779);

        // The second gradient bar fills the bottomMargin rows just under the play area.
        gc.drawBitmap(dot.bitmap, 0, Assets.screenHeight, null);

        System.gc();

        if (Assets.adFrameHeight > 0)
        {
            Paint bgPaint = new Paint();
            bgPaint.setColor(0xFF105779);
            // The ad strip is painted over the last adFrameHeight rows of the bitmap.
            gc.drawRect(0, gc.getHeight() - Assets.adFrameHeight, Assets.screenWidth, gc.getHeight(), bgPaint);
        }

        gameState.screen.selectedIndex = index;
    }

    @Override
    public void run(){

        try
        {
            // Raising the priority can fail on some devices; the thread then runs at its default
            // priority.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        }
        catch (Exception e1)
        {
        }
        // A finished earlier load leaves paused true, so the resources are not loaded again.
        if (!gameState.paused)
        {

            loadResources();
        }

        while(running)
        {
            long delayTime = 0;
            long startTime = System.currentTimeMillis();

            // While focus is lost, no update or drawing happens, but the loop still sleeps about
            // 33 ms each time.
            if (!gameState.activity.focusLost)
            {
                frameStartTime = System.currentTimeMillis(); 

                gameState.screen.processTouchEvents();

                gameState.currentState.update2();
                

                try
                {
                    canvasLock.lockCanvas();
                    synchronized (view.getHolder())
                    {                      
                        if (canvasLock.canvas != null){
                        	view.onDraw(canvasLock.canvas);
                        }
                    }
                }
                catch (Exception e) { System.out.println(e); }
                finally
                {
                    if (canvasLock.canvas != null)
                    {
                        try
                        {
                            view.getHolder().unlockCanvasAndPost(canvasLock.canvas);
                        }
                        catch (Exception e) { }
                    }
                }

                // The state is switched only after the frame is posted. State 1 selects
                // PuzzleMenuScreen, and any other value selects ClassicMenuScreen.
                if (gameState.dirty)
                {
                    gameState.dirty = false;

                    if (gameState.state == 1)
                        gameState.currentState = new PuzzleMenuScreen(gameState);
                    else
                        gameState.currentState = new ClassicMenuScreen(gameState);
                }


            }
            // The frame budget is 33 ms. A 20 ms frame leaves 13 ms to sleep, while an overrun
            // gives a negative value that is stored in lastFrameTime without sleeping.
            delayTime = 33L - (System.currentTimeMillis() - startTime);
            view.lastFrameTime = delayTime;
            view.startTime = System.currentTimeMillis() - frameStartTime;
            if (delayTime > 1)
            {
                try
                {

                    Thread.sleep(delayTime);
                }
                catch (Exception e) { }

                // A one-time extra pause of 4 seconds happens only after a normal sleep. The flag
                // is then cleared so it does not repeat.
                if (MainActivity.appStarted)
                {
                    try
                    {
                        Thread.sleep(4000);
                    }
                    catch (Exception e) { }
                    MainActivity.appStarted = false;
                    
                }
            }

        }

    	// Runs once the loop ends, after setRunning(false).
    	TimeFormatCache.resetInstance();

    }	


    public boolean isRunning() {
            return running;
    }

    /**
     * Clearing the flag ends the loop after the current frame and aborts loading at its next
     * check.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }
	
}
