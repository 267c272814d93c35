package unnamed;

import com.ea.sdk.CompactString;
import com.ea.sdk.GraphicsUtil;
import com.ea.sdk.Progress;
import com.ea.sdk.SoundManager;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen
{
	public static final int SELECTION_MODE_MULTI = 1;

	public static final int GAME_STATE_PLAYING = 1;

	public static final int COLOR_TILE_SELECTED = 8770871;
	public static final int COLOR_FORMATION_SELECTED = 13973307;
	public static final int COLOR_GRID_CELL = 16777215;
	public static final int COLOR_BLOCKED_TILE = 36820;
	public static final int COLOR_TILE_EMPTY = 64804;
	public static final int COLOR_SHOOT = 16742195;

	private static final int HEADQ_ID 						= 22;

	private static int												screenState								= 1;

	private static int												exitTarget								= -1;

	private static int													selectionMode								= 0;

	static int														mode										= 1;

	static int												phase										= 1;

	private static AnimatedSprite						hudSprite;
	public static Formation[][] cellGrid = new Formation[3][];
	public static int					selectedUnit								= 0;
	public static int					difficulty2								= 1;
	public static int disabledMask = 0;
	public static int coins = 0;
	public static CompactString		font								= CompactString.fromString( "", 1 );

	private AnimatedSprite currentScreen;
	private static AnimatedSprite effectSprite;
	public static AnimatedSprite menuSprite;

	static boolean paused = false;
	private static boolean blinkFlag = false;

	public static boolean musicOn = true;

	public static SequenceAnimator currentDialog;	
	
	static Object tiles0;
	static Object lock;
	
	private static int 		dragOriginX,dragOriginY;
	private static int 		effectFrame = 0;	
	
	static byte mode2;	
	
	static long elapsedTime = 0;	     
	private int          effectAnim = 1;    

	public static byte[] commandIds = new byte[]{ 1, 2, 3, 4 };
	public static int actionIndex = 0;	
	
	public static Unit tiles[];
	
	public static int cursorCol = 0;
	public static int cursorRow = 0;
	
	public static int boardOriginX;
	public static int boardHeight;

	private static AnimatedSprite commandSprite;

	private static boolean 		 			busy 					= false;
	private static byte 						attackStep 				= -1;
	private static short 			  		comboTimer  			= 0;
	private static short 					actionCode    			= 0;
	private static short            baseX         = 0;
	private static short            baseY         = 0;
	
	private static int cellB=0,cellC=0,cellD=0,cellE=0,cellF=0,cellG=0,cellH=0,cellI=0;
	
	private static int clickX, bottomMessageId;
	
	static boolean effectsActive 		= false;
	
	static int px1,py1,px2,py2;
	static int ratiox=0;
	static CompactString str;
	
	private static SpriteAnimator[] effects2 = new SpriteAnimator[ 10 ];
	private static int[] effectX = new int [ 10 ];	
	private static int[] effectY = new int [ 10 ];
	
	private static int effectCount = 0;
	
	private static int capturedCount;
	
	static short angle;
	
	public static boolean bonusActive = false;
	public static long bonusElapsed, bonusLimit;
	
	public static short ammoSecondary;	
	
	private static Actor[] actors;
	private static int actorCount = 0;
	
	private static byte[] animationFrames = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
	
	// string ids of the tile type names
	private static int[] colorTable = new int[]{ 61, 62, 63, 64, 65, 66, 67, 71, 72, 70 };
	
	private static int[] bufferInts = new int[10];
	private static byte[] bufferBytes = new byte[10];
	private static short bufferShortsA[] = new short[10];
	private static short bufferShortsB[] = new short[10];

	private static void moveCursor(int direction){
		int row=cursorRow;
		int col=cursorCol;
		
		switch(direction){
			case 0: // previous row
			{
				int index=(row-1)*5+col;
				if( row>0 && tiles[index].type!=-3 && tiles[index].type!=-2 ){
					clearMarks(cursorCol, cursorRow);
					row--;
					cursorRow--;
					fillAround(cursorCol, cursorRow, Unit.sentinelMinus2);	
				}
				break;
			}
			case 1: // next row
			{
				int index=(row+1)*5+col;
				if( row<4 && tiles[index].type!=-3 && tiles[index].type!=-2 ){
					clearMarks(cursorCol, cursorRow);
					row++;
					cursorRow++;
					fillAround(cursorCol, cursorRow, Unit.sentinelMinus2);	
				}
				break;
			}
			case 2: // next column
			{
				int index=row*5+col+1;
				if( col<4 && tiles[index].type!=-3 && tiles[index].type!=-2 ){
					clearMarks(cursorCol, cursorRow);
					col++;
					cursorCol++;
					fillAround(cursorCol, cursorRow, Unit.sentinelMinus2);
				}
				break;
			}
			case 3: // previous column
			{
				int index=row*5+col-1;
				if( col>0 && tiles[index].type!=-3 && tiles[index].type!=-2 ){
					clearMarks(cursorCol, cursorRow);
					col--;
					cursorCol--;
					fillAround(cursorCol, cursorRow, Unit.sentinelMinus2);
				}
				break;
			}
			default:
				clearMarks(cursorCol, cursorRow);
				break;
		}
		
		MapCamera.targetX=boardOriginX+row*10+16+(col<<5);
		MapCamera.targetY=boardHeight+(row<<5)+16-col*10;
		MapCamera.moveX=MapCamera.targetX-(MapCamera.scrollX+(MapCamera.viewWidth>>1));
		MapCamera.moveY=MapCamera.targetY-(MapCamera.scrollY+(MapCamera.viewHeight>>1));
		MapCamera.clampPending();
	}
	
	
	
	private static void updateTiles( long elapsedTime, int frameTime ){
		for( int i=0; i<tiles.length ; i++ ){
			if( tiles[i].type>=0 ){
				tiles[i].update(elapsedTime, frameTime);
				if(tiles[i].health<=0){
					Obstacle fx=new Obstacle((byte)14,(short)tiles[i].posX,(short)tiles[i].posY,(byte)4);
					MapCamera.addObject(fx);
					
					tiles[i].removeFromCell(i);
					
					capturedCount++;
					if(musicOn) SoundManager.vibrate2(700);
					tiles[i]=Unit.sentinelMinus1;
					Unit.refreshStates();
				}
			}
		}
	}
	
    private static int chooseStepToward(Unit unit, int toX, int toY)
    {
    	if( unit == null ) return -1;
        int newX = unit.posX;
        int newY = unit.posY;
        int best = 0x0fffffff;
        int bestDir = -1;
        
        for(int dir = 0; dir < PathFinder.DIRECTIONS.length; dir++)
        {
            int cx = newX + (PathFinder.DIRECTIONS[dir][0] << 1 << 4);
            int cy = newY + (PathFinder.DIRECTIONS[dir][1] << 1 << 4);
            int dist;
            if(MapCamera.isBlocked(cx, cy) == false && (dist = StreamCodec.approxMagnitude(cx - toX, cy - toY)) < best)
            {
                best = dist;
                bestDir = dir;
            }
        }
        if(bestDir !=  -1)
        {
            newX += PathFinder.DIRECTIONS[bestDir][0] << 1 << 4;
            newY += PathFinder.DIRECTIONS[bestDir][1] << 1 << 4;
        }
        // x in the high 16 bits, y in the low ones
        return (newX << 16) + newY;
    }
    
	static int findClosestUnit(int fromX, int fromY, int targetType,
			boolean fallbackAny, Creature unit) {
		Unit bestUnit = null;
		Unit bestAnyUnit = null;
		int bestUnitDistance = 0x0fffffff;
		int bestAnyUnitDistance = 0x0fffffff;
		int dist;
		int cnt = 0;
		// find the closest unit, and the closest one of the wanted type
		for ( int i = 0; i < tiles.length; i++) {
			if (tiles[i].type >= 0) {
				if ((dist = ((fromX - tiles[i].posX) * (fromX - tiles[i].posX) + (fromY - tiles[i].posY)
						* (fromY - tiles[i].posY))) < bestAnyUnitDistance) {
					bestAnyUnit = tiles[i];
					bestAnyUnitDistance = dist;
				}
				if (tiles[i].type == targetType && dist < bestUnitDistance) {
					bestUnit = tiles[i];
					bestUnitDistance = dist;
				}
			}
		}
		if (bestUnit != null) {
			if (unit.kind == HEADQ_ID)
				unit.target = bestUnit;
			return chooseStepToward( bestUnit, fromX, fromY);
		}
		if (fallbackAny) {
			if (unit.kind == HEADQ_ID)
				unit.target = bestAnyUnit;
			return chooseStepToward( bestAnyUnit, fromX, fromY);
		} else
			return -1;
	}
	

	private void drawBoard(Graphics g){	
		MapCamera.paint(g);
		
		if( mode==1 ){
			int originX=boardOriginX-MapCamera.scrollX+MapCamera.viewX;
			int originY=boardHeight-MapCamera.scrollY+MapCamera.viewY;
			
			// dotted outlines of the 5x5 isometric board
			for( int row=0; row<5; row++ ){
				int cellX=originX+row*10;
				int cellY=originY+(row<<5);
				for( int col=0; col<5; col++ ){
					if( tiles[row*5+col].type!=-3 ){
						if( tiles[row*5+col].type==-2 ){
							g.setColor( COLOR_BLOCKED_TILE );
						}
						else{
							g.setColor( COLOR_TILE_EMPTY );
						}
						g.setStrokeStyle( 1 );
						g.drawLine( cellX+1-5, cellY+1+5, cellX+1+32-2-5, cellY+1-5 );
						g.drawLine( cellX+1+32-2-5, cellY+1-5, cellX+1+32-2+5, cellY+1+32-2-5 );
						g.drawLine( cellX+1+32-2+5, cellY+1+32-2-5, cellX+1+5, cellY+1+32-2+5 );
						g.drawLine( cellX+1+5, cellY+1+32-2+5, cellX+1-5, cellY+1+5 );
						g.setStrokeStyle( 0 );
					}
					cellX+=32;
					cellY-=10;
				}
			}
        			
    		cellB=originX+cursorRow*10+(cursorCol<<5);
    		cellC=originY+(cursorRow<<5)-(cursorCol<<1)*5;
    		cellD=cellB+32-5-1;	
            cellE=cellC-5+1;	
            cellF=cellB+32+5-1;	
            cellG=cellC+32-5-1;
            cellH=cellB+5+1;
            cellI=cellC+32+5-1;
            cellB=cellB-5+1;
            cellC=cellC+5+1;
    		if( selectionMode==SELECTION_MODE_MULTI ){
    			int cl;
    			if( tiles[cursorRow*5+cursorCol].type==-1 ){
    				cl=COLOR_TILE_SELECTED;
    			}
    			else{
    				cl=COLOR_FORMATION_SELECTED;
    			}
    			
    			GraphicsUtil.fillTriangle(cellB, cellC, cellD, cellE, cellF, cellG, cl );
    			GraphicsUtil.fillTriangle(cellB, cellC, cellH, cellI, cellF, cellG, cl );
    		}			
			drawSweep( g, 32, COLOR_GRID_CELL );
		}

    	for( int i=0; i<25 ; i++ ){
    		if( tiles[i].type >= 0 && MapCamera.scrollX <= tiles[i].posX + 32 && MapCamera.scrollY <= tiles[i].posY + 32
    				&& MapCamera.scrollX + MapCamera.viewWidth + 32 >= tiles[i].posX
    				&& MapCamera.scrollY + MapCamera.viewHeight + 32 >= tiles[i].posY ){
				int mouseScreenX=0;
				int mouseScreenY=0;
				
				int mouseScreenX2=0;
				int mouseScreenY2=0;
				
				if( ammoSecondary!=-1 && tiles[i].type==ammoSecondary ){
					mouseScreenX=tiles[i].posX-MapCamera.scrollX+MapCamera.viewX;
	    			mouseScreenY=tiles[i].posY-MapCamera.scrollY+MapCamera.viewY;
	    			
	    			cellB=mouseScreenX-16;
	    			cellC=mouseScreenY-16;	
	                cellD=cellB+32-5-1;	
	                cellE=cellC-5+1;	
	                cellF=cellB+32+5-1;	
	                cellG=cellC+32-5-1;
	                cellH=cellB+5+1;
	                cellI=cellC+32+5-1;
	                cellB=cellB-5+1;
	                cellC=cellC+5+1;
        			drawSweep( g, 32, COLOR_SHOOT );
        			
        			mouseScreenX2=boardOriginX-MapCamera.scrollX+MapCamera.viewX+16+cursorRow*10+(cursorCol<<5);
    				mouseScreenY2=boardHeight-MapCamera.scrollY+MapCamera.viewY+16+(cursorRow<<5)-(cursorCol<<1)*5;
				}					
    			
    			tiles[i].draw(g);
    			
    			if( ammoSecondary!=-1 && tiles[i].type==ammoSecondary && mouseScreenX!=mouseScreenX2 && mouseScreenY!=mouseScreenY2 ){
    				hudSprite.drawCurrent									(10, g, mouseScreenX, mouseScreenY-16);
    				hudSprite.advanceSequence									(10, 1);
    			}
    		}
    	}

    	
        for(int i = 0; i < actorCount; i++){
        	if( actors[i]!=null ) actors[i].draw(g);
        }
        
        if( cellGrid[0][selectedUnit]!=null && cellGrid[0][selectedUnit].active ) cellGrid[0][selectedUnit].draw();	

		
		if( mode==1 ){
			if( selectionMode==0 && tiles[cursorRow*5+cursorCol].type>=0 ){
				g.setColor(0);
				font=GraphicsUtil.loadString( colorTable[ tiles[cursorRow*5+cursorCol].type ], font );
				GraphicsUtil.setFont( lock );	
				
				int wi=GraphicsUtil.stringWidth( font );
				int hei=GraphicsUtil.fontHeight();
				
				g.fillRect((240 - wi - 10)/2, 28, wi+10, hei+2);					
				
				GraphicsUtil.drawString( font, 120, 29, 1);
			}
		}
		
		if( mode==2 ){
			for( int i=0; i<2; i++ ){
				if( cellGrid[0][i]!=null && cellGrid[0][i].active
						&& StreamCodec.approxMagnitude(cellGrid[0][i].homeX - cellGrid[0][i].centerX, cellGrid[0][i].homeY - cellGrid[0][i].centerY) >= 20 ){
					int ax = cellGrid[0][i].homeX - MapCamera.scrollX
							+ MapCamera.viewX;
					int ay = cellGrid[0][i].homeY - MapCamera.scrollY
							+ MapCamera.viewY;
					hudSprite.advanceSequence(i + 4, 1);
					hudSprite.drawCurrent(i + 4, g, ax, ay);
				}	
			}
			
			Effects.paint( g );
		}
		
        if(mode == 6 || mode == 7){
        	Effects.paint(g);
        	bottomMessageId = -1;
        	if(MessageBox.visible)
                clickX = 14;	
            else
                clickX = -1;
            if(mode == 7)
            {
                bottomMessageId = 13;
                clickX = -1;
            }
        }
        
        if( mode!=3 && mode!=4 ){
        	for( int i=0; i<10; i++ ){
        		if( bufferBytes[i]==0 ) continue;
				g.setColor( bufferInts[i] );
				for( int j=0; j<( bufferBytes[i]<<1 ); j++ ){
					short s1=bufferShortsA[ i ];
					short s2=bufferShortsB[ i ];
					g.drawLine( s1-1, s2-1, s1+1, s2+1 );
					g.drawLine( s1-1, s2+1, s1+1, s2-1 );
				}
			}
        }
		
        if(  busy ){
        	switch( actionCode  ){

        		case 17:
        			if(attackStep>=0){
        				effectSprite.drawCurrent( 0, g, dragOriginX-MapCamera.scrollX+MapCamera.viewX, dragOriginY-MapCamera.scrollY+MapCamera.viewY );
        			}
        			else{
        				effectSprite.drawFrame( effectFrame, g, dragOriginX-MapCamera.scrollX+MapCamera.viewX, dragOriginY-MapCamera.scrollY+MapCamera.viewY );
        			}
        			break;
        		case 18:
        			effectSprite.drawFrame( effectFrame, g, dragOriginX-MapCamera.scrollX+MapCamera.viewX, dragOriginY-MapCamera.scrollY+MapCamera.viewY );
        			break;

        		case 27:
        			currentScreen.drawCurrent( effectAnim, g, baseX-MapCamera.scrollX+MapCamera.viewX, baseY-MapCamera.scrollY+MapCamera.viewY );

        			if( comboTimer<2000){
        				// vertical flash lines, brightest at the screen centre
        				int mod=(comboTimer/300)+2;
        				int viewW=MapCamera.viewWidth/mod;
        				for( int i=0; i<viewW; i++ ){
        					int color;
        					if( i*mod<120 ){
        						color=(((120-i*mod)<<4)/120);
        					}
        					else{
        						color=(((i*mod)-120)<<4)/120;
        					}
        					g.setColor(0xffffffff - (color * 0x111100));
        					g.fillRect( i*mod, MapCamera.viewY, 1, MapCamera.viewHeight  );
        				}
        			}
        			break;
        		default:
        			break;
        	}
        }	

        if(effectCount>0){
        	for( int i=0; i<10; i++ ){
        		if( effects2[i]!=null ){
					int ax = effectX[i] - MapCamera.scrollX
							+ MapCamera.viewX;
					int ay = effectY[i] - MapCamera.scrollY
							+ MapCamera.viewY;
					effects2[i].draw(g, ax, ay);
        		}
        	}
        }	
		
		if( effectsActive==true && screenState!=22 ){
			GraphicsUtil.setFont( lock );
			
			int pos_x,pos_y;
			
			// text slides from (px1, py1) to (px2, py2) while ratiox counts down from 1000
			if( ratiox>=0 ){
				pos_x=px1 + ( (px2-px1)*(1000-ratiox)/1000 );
				pos_y=py1 + ( (py2-py1)*(1000-ratiox)/1000 );
			}
			else{
				pos_x=px2;
				pos_y=py2;
			}
			GraphicsUtil.drawString( str, pos_x, pos_y, 4 );
		}

		if( mode!=6 && mode!=7 ){

			int ax = MapCamera.viewX + MapCamera.targetX - MapCamera.scrollX;
			int ay = MapCamera.viewY + MapCamera.targetY - MapCamera.scrollY;
			
			int animType	=-1;
			
			if( mode==2){
				if( blinkFlag ){	
					animType		=7;
					g.setColor( 16711680 );
					g.fillRect( ax-68, ay-68, 62, 2 );
					g.fillRect( ax+6, ay-68, 62, 2 );
					g.fillRect( ax-68, ay+68, 62, 2 );
					g.fillRect( ax+6, ay+68, 62, 2 );
					g.fillRect( ax-68, ay-68, 2, 62 );
					g.fillRect( ax-68, ay+6, 2, 62 );
					g.fillRect( ax+68, ay-68, 2, 62 );
					g.fillRect( ax+68, ay+6, 2, 62 );
					 
					g.fillRect( ax-68+8, ay-68+8, 22, 2 );
					g.fillRect( ax+68-22-8, ay-68+8, 22, 2 );
					g.fillRect( ax-68+8, ay+68-8, 22, 2 );
					g.fillRect( ax+68-22-8, ay+68-8, 22, 2 );
					
					g.fillRect( ax-68+8, ay-68+8, 2, 22 );
					g.fillRect( ax-68+8, ay+68-8-22, 2, 22 );
					g.fillRect( ax+68-8, ay-68+8, 2, 22 );
					g.fillRect( ax+68-8, ay+68-8-22, 2, 22 );
				}
				else{
					g.setColor( (selectedUnit==0) ? 65280 : 255 );
					g.fillRect( ax-3, ay-3+1, 6, 4 );
					g.fillRect( ax-3+1, ay-3, 4, 6 );
					
					g.setColor( 0 );
					g.fillRect( ax-1, ay-1, 2, 2 );
				}
			}
			else if( mode==1 ){
				animType		=6;
			}
			
			if( animType!=-1 ){
				hudSprite.drawCurrent										( animType, g, ax, ay );
				hudSprite.advanceSequence									( animType, 1 );
			}
			
			if( paused ){
				int cmdX=(240-36*commandIds.length)/2;
				g.setColor( 208724 );
				g.fillRect( cmdX, 266, 36*commandIds.length, 34 );
				g.setColor( 16777215 );
				g.drawRect( cmdX-1, 265, 36*commandIds.length+2, 36 );
				for( int i=0; i<commandIds.length; i++ ){
					if( isCommandAvailable( commandIds[i] ) ){
						commandSprite.drawFrame( animationFrames[ commandIds[i] ], g, cmdX, 266 );
						if( i==actionIndex ){
							if( commandIds[i]==18 ){
								GraphicsUtil.setFont( tiles0 );
								GraphicsUtil.drawString( CompactString.fromString( ""+Unit.bonusCharges, 1 ), cmdX+3, 267, 4 );
							}
							else if( commandIds[i]==17 ){
								GraphicsUtil.setFont( tiles0 );
								GraphicsUtil.drawString( CompactString.fromString( ""+Unit.extraCharges, 1 ), cmdX+3, 267, 4 );
							}
						}
					}
					else{
						commandSprite.drawFrame( 30, g, cmdX, 266 );
					}
					if( i==actionIndex ){
						commandSprite.drawFrame( 31, g, cmdX, 266 );
					}
					if( commandIds[i]==angle ){
						setHighlightRect( cmdX, 266, 36, 34 );
						drawSweep( g, 36, COLOR_SHOOT );
					}
					cmdX+=36;
				}
			}
			
			else if( selectionMode==SELECTION_MODE_MULTI && mode == GAME_STATE_PLAYING ){
				paintList( g );
			}
		}
		
		drawHud(g);

		if( mode==4 ){
			bottomMessageId = -1;
			clickX = -1;
		
			if(currentDialog!=null)
			{
				paintMenu(g, 0);
			
				if( exitTarget == 4 ){
					bottomMessageId = 17;
					clickX = 12;
				}
				else{
					bottomMessageId = 5;
					clickX = 6;
				}
			}
		}
		else if( mode==5 ){
			if(currentDialog!=null){
				paintMenu(g, 0);
			}
			bottomMessageId = 10;
			clickX = -1;
		}
		else if( mode==3 ){
			bottomMessageId = -1;
			clickX = -1;
			
			if(currentDialog!=null)
			{
				paintMenu(g, 1);
				bottomMessageId = (currentDialog.canAdvance())?13:10;
			}
		}

		if( bonusActive && screenState!=22 ){
			GraphicsUtil.drawPanel( g, 0, 0, 240, 28 );
			
			long tim=bonusLimit-bonusElapsed;
			String stri=""+(tim/60000L);
			
			GraphicsUtil.setFont( lock );
			
			String stt="0"+(tim/60000L)+"'";
			
			if((tim/1000L%60L)>9L){
				stt=stt+(tim/1000L%60L)+"''";
			}
			else{
				stt=stt+"0"+(tim/1000L%60L)+"''";
			}
			
			GraphicsUtil.drawString( CompactString.fromString( stt, 1 ), 230, 23, 40 );
			
			if( tim<120000L){
				Progress.flags[33]=1;
			}
			if( tim<30000L){
				Progress.flags[34]=1;
			}
		}
	}
}
