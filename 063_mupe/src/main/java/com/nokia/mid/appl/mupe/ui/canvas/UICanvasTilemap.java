/*
 * Implements a canvas item that draws a grid of fixed-size cells, each holding an index into a
 * growable pool of image tiles. init reads the grid and tile sizes from the item's XML, sizes the
 * item to cols*tileWidth by rows*tileHeight, and registers this class's message tags with the
 * parser. handleMessage edits the tileMap array in place (add tiles, write rows, columns or single
 * cells, replace, clear, shift) and asks the UI to repaint the changed rectangle. draw paints only
 * the cells under the clip, fetching each tile's image lazily and caching its size and alignment
 * until setResource drops those caches.
 */
package com.nokia.mid.appl.mupe.ui.canvas;

import com.nokia.mid.appl.mupe.ui.Rect;
import com.nokia.mid.appl.mupe.ui.Resource;
import com.nokia.mid.appl.mupe.ui.UIInterface;
import com.nokia.mid.appl.mupe.ui.UIItemInterface;
import com.nokia.mid.appl.mupe.xml.Int;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Tilemap item
 */

public class UICanvasTilemap extends CanvasItem implements UIItemInterface {
 /**
  * Tiles in the order addtile added them; a cell value n draws tiles[n]. Only the first nofTiles
  * entries are used, and the array grows in steps of INITIAL_TILEPOOL_SIZE.
  */
 private Tile[] tiles;
 /**
  * Row-major grid of tile indexes, with cell (row, col) at col + row*cols. Values outside
  * 0..nofTiles-1, such as -1 for an empty cell, draw nothing; a new map starts as all zeros, so
  * every cell shows tile 0 once a tile is added.
  */
 private short[] tileMap;
 private int tileWidth;
 private int tileHeight;
 private int rows;
 private int cols;
 private int nofTiles;
 /**
  * Scratch rectangle reused for the dirty area passed to ui.updateItem.
  */
 private Rect tempRect;

 /**
  * Scratch buffers, sized rows and cols in init, that hold one column or one row while shiftrows
  * and shiftcolumns rotate it.
  */
 private short[] onecol;
 private short[] onerow;

 private int cellAlign;

 /**
  * Message tag names; their order must match the i_ constants below, because tagCodeMap turns a
  * parser tag code into an index into this array.
  */
 private static String tags[] = {
                                  "addtile",
                                  "replace",
                                  "row",
                                  "column",
                                  "clear",
                                  "settile",
                                  "gettile",
                                  "shiftrows",
                                  "shiftcolumns"
                                };

 private static final byte i_addtile = 0;
 private static final byte i_replace = 1;
 private static final byte i_row = 2;
 private static final byte i_column = 3;
 private static final byte i_clear = 4;
 private static final byte i_settile = 5;
 private static final byte i_gettile = 6;
 private static final byte i_shiftrows = 7;
 private static final byte i_shiftcolumns = 8;

 /**
  * Shared by all instances, so the tags are registered with the parser only by the first init.
  */
 private static int moduleCode = -1;

 final static int INITIAL_TILEPOOL_SIZE=8;

 public String init(UIInterface uii, XmlDocument doc, XmlSection xs) {
  cols = api.evaluateIntParam(valuepath, uii, this, doc, xs, "columns", 1, 1, false);
  rows = api.evaluateIntParam(valuepath, uii, this, doc, xs, "rows", 1, 1, false);
  if(cols*rows<=0) {
   return null; // Illegal params
  }
  tileWidth = api.evaluateIntParam(valuepath, uii, this, doc, xs, "tilewidth", 16, 1, false);
  tileHeight = api.evaluateIntParam(valuepath, uii, this, doc, xs, "tileheight", 16, 1, false);
  // Opaque by default; an opaque map is filled with bgColor under the clip before the tiles are
  // drawn.
  isTransparent = ! api.evaluateBoolParam(valuepath, uii, this, doc, xs, "opaque", true);

  cellAlign = strToAnchor(api.evaluateStringParam(valuepath, uii, this, doc, xs,
                        "cellalign", "top_left"));

  // The item size always follows the grid, and the width and height params are overwritten to
  // report it.
  rect.w = cols * tileWidth;
  rect.h = rows * tileHeight;
  ((Int)parmWidth.value).value = rect.w;
  ((Int)parmHeight.value).value = rect.h;

  tileMap = new short[rows*cols];

  tiles = new Tile[INITIAL_TILEPOOL_SIZE];
  nofTiles=0;

  tempRect=new Rect(0,0,0,0);

  if(moduleCode==-1) {
   moduleCode = api.getParser().registerModule(getClass().getName());
   api.getParser().registerTags(moduleCode, tags);
  }
  tagCodeMap = api.getParser().getTagCodeMap(moduleCode);

  onecol=new short[rows];
  onerow=new short[cols];

  return id;
 }

 /**
  * Unregisters this item from each tile's resource, emptying the pool from the top, then drops
  * both arrays.
  */
 public int deinit() {
  if(tiles!=null) {
   while(nofTiles>0) {
    nofTiles--;
    tiles[nofTiles].res.removeListener(this);
   }
  }
  tiles=null;
  tileMap=null;
  return 0;
 }

 public XmlParam getAttribute(String attr) {
   return null;
 }

 /**
  * Compiles the section on first use, then dispatches on the local tag index. Every recognised tag
  * returns 0, even when its params are rejected; -1 means the section did not compile or its tag
  * is not one of this item's.
  */
 public int handleMessage(XmlDocument msgToModifyDoc, XmlSection msgSection) {
  if(msgSection.tagCode == -1) {
   api.getParser().compile(msgToModifyDoc, msgSection, false);
  }
  if(msgSection.tagCode == -1) {
   // Failed to compile, should trace error
   return -1;
  }
  switch(tagCodeMap[msgSection.tagCode]) {
   case i_addtile:
    {
     String resource = api.evaluateStringParam(ui, this, msgToModifyDoc, msgSection, "resource", "");
     String cellalign = api.evaluateStringParam(ui, this, msgToModifyDoc, msgSection, "cellalign",null);
     // -1 means the tile has no alignment of its own and draw falls back to the item's cellAlign.
     int ca = -1;
     if(cellalign != null) ca = strToAnchor(cellalign);
     if(resource.length()==0) {
      // Should trace error
      return 0;
     }
     Resource resobj = ui.getResourceItem(resource);
     if(resobj == null) {
      // Should trace error
      return 0;
     }
     // The listener is removed here and added back only after the tile is stored, so a resource
     // shared by several tiles gets a remove before each add.
     resobj.removeListener(this);
     Tile newtile=null;
     int cx = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "cropx", -1, 0, false);
     int cy = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "cropy", -1, 0, false);
     // Cropping needs both offsets; if either is missing or negative the tile draws the whole
     // image.
     if(cx>=0 && cy>=0) {
      newtile=new Tile(resobj, cx, cy, ca);
     }
     else {
      newtile=new Tile(resobj, -1, -1, ca);
     }
     // Grow the tile pool when full
     if(nofTiles==tiles.length) {
      // Grows by a fixed step, e.g. from 8 to 16 slots when the ninth tile arrives; the new tile's
      // index is nofTiles before the increment.
      Tile a[] = new Tile[tiles.length+INITIAL_TILEPOOL_SIZE];
      for(int i=0; i<nofTiles; i++) {
       a[i]=tiles[i];
      }
      tiles=a;
     }
     tiles[nofTiles]=newtile;
     nofTiles++;
     resobj.addListener(this);
     return 0;
    }
   case i_replace:
    {
     // newtile defaults to oldtile, so without it matching cells keep their value and are only
     // repainted.
     int oldcode = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "oldtile", -1, 1, false);
     int newcode = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "newtile", oldcode, 1, false);
     int startcol=-1, endcol=-1, startrow=0, endrow=0;
     // Scans row-major: the first match fixes startrow and startcol, later matches move endrow
     // down and endcol right. E.g. cols 4 with matches at (1,2) and (3,3) repaints from column 2,
     // two tiles wide and three rows high.
     for(int r=0; r<rows; r++) {
      int y=r*cols;
      for(int c=0; c<cols; c++) {
       if(tileMap[y+c]==oldcode) {
        if(startcol < 0) {
         startrow=r;
         endrow=r;
         startcol=c;
         endcol=c;
        }
        else {
         endrow=r;
         if(c>endcol) {
          endcol=c;
         }
        }
        tileMap[y+c]=(short)newcode;
       }
      }
     }
     // No match means nothing changed, so no repaint is requested.
     if(startcol >= 0) {
      tempRect.x = rect.x + startcol*tileWidth;
      tempRect.y = rect.y + startrow*tileHeight;
      tempRect.w = (endcol-startcol+1)*tileWidth;
      tempRect.h = (endrow-startrow+1)*tileHeight;
      ui.updateItem(this, tempRect);
      ui.refresh();
     }
     return 0;
    }
   case i_row:
    {
     int i, t;
     // index is the starting row; only negatives are rejected, and writes stop at the end of
     // tileMap.
     int r = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "index", -1, 0, false);
     if(r<0) {
      // Should trace error
      return 0;
     }
     int c = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "column", 0, 0, false);
     if(c >= cols) {
      // Should trace error
      return 0;
     }
     String data = api.evaluateStringParam(ui, this, msgToModifyDoc, msgSection, "data", "");
     if(data.length()==0) {
      // Should trace error
      return 0;
     }
     // o is the flat cell index; data continues past the row's end into the following rows.
     int o = r*cols + c;
     i = data.indexOf(',');
     c=0;
     String s=null;
     // For each token before a comma: _ stores -1, a number of -1 or more is stored, * (t=-2) and
     // lower numbers leave the cell unchanged, and an unparseable token stores -1.
     while(i>0 && o<tileMap.length) {
      s = data.substring(c,i);
      if(s.equals("_")) {
       t=-1;
      }
      else if(s.equals("*")) {
       t=-2;
      }
      else {
       try { t = Integer.parseInt(s); } catch(Exception e) { t=-1; }
      }
      if(t>=-1) {
       tileMap[o]=(short)t;
      }
      c=i+1;
      i=data.indexOf(',',c);
      o++;
     }
     // The token after the last comma, or the whole string if there is none, goes only through
     // parseInt and skips the t>=-1 test, so any non-number there stores -1.
     s=data.substring(c);
     try { t = Integer.parseInt(s); } catch(Exception e) { t=-1; }
     if(o<tileMap.length) {
      tileMap[o]=(short)t;
     }
     tempRect.x = rect.x;
     tempRect.y = rect.y + r*tileHeight;
     tempRect.w = cols*tileWidth;
     // Repaints full-width rows from r down to the row of the last cell reached, clamped to the
     // map. E.g. cols 4, index 1, column 2, data 3,4,5: cells 6, 7 and 8 are written, o ends at 8,
     // and 8/4 - 1 + 1 gives two rows.
     tempRect.h = Math.max(1, Math.min(o, tileMap.length-1)/cols - r + 1)*tileHeight;
     ui.updateItem(this, tempRect);
     ui.refresh();
     return 0;
    }
   case i_column:
    {
     int o;
     // index is the column; only negatives are rejected, and writes stop at the end of tileMap.
     int c = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "index", -1, 0, false);
     if(c<0) {
      // Should trace error
      return 0;
     }
     int r = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "row", 0, 0, false);
     if(r >= rows) {
      // Should trace error
      return 0;
     }
     String data = api.evaluateStringParam(ui, this, msgToModifyDoc, msgSection, "data", "");
     if(data.length()==0) {
      // Should trace error
      return 0;
     }
     // Tokens walk down the column, each step adding cols to o; the token rules are the same as
     // for row.
     o = c + r*cols;
     int i = data.indexOf(',');
     int t, j;
     String s=null;
     j=0;
     while(i>0 && o<tileMap.length) {
      s = data.substring(j,i);
      if(s.equals("_")) {
       t=-1;
      }
      else if(s.equals("*")) {
       t=-2;
      }
      else {
       try { t = Integer.parseInt(s); } catch(Exception e) { t=-1; }
      }
      if(t>=-1) {
       tileMap[o]=(short)t;
      }
      j=i+1;
      i=data.indexOf(',',j);
      o+=cols;
     }
     s = data.substring(j);
     try { t = Integer.parseInt(s); } catch(Exception e) { t=-1; }
     if(o<tileMap.length) {
      tileMap[o]=(short)t;
     }
     // The whole column height is repainted, whichever rows were written.
     tempRect.x = rect.x + c*tileWidth;
     tempRect.y = rect.y;
     tempRect.w = tileWidth;
     tempRect.h = rows*tileHeight;
     ui.updateItem(this, tempRect);
     ui.refresh();
     return 0;
    }
   case i_clear:
    {
     // Without a value every cell becomes -1, which draws nothing.
     int value = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "value", -1, 1, false);
     for(int r=0; r<rows; r++) {
      int y=r*cols;
      for(int c=0; c<cols; c++) {
       tileMap[y+c]=(short)value;
      }
     }
     ui.updateItem(this, rect);
     ui.refresh();
     return 0;
    }
   case i_settile:
    {
     int r = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "row", -1, 1, false);
     int c = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "column", -1, 1, false);
     int value = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "value", -1, 1, false);
     // Cells outside the grid are ignored, still returning 0.
     if(r<0 || c<0 || r>=rows || c>=cols) {
      return 0;
     }
     tileMap[c+r*cols]=(short)value;
     tempRect.x = rect.x+c*tileWidth;
     tempRect.y = rect.y+r*tileHeight;
     tempRect.w = tileWidth;
     tempRect.h = tileHeight;
     ui.updateItem(this, tempRect);
     ui.refresh();
     return 0;
    }
   case i_gettile:
    {
     int r = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "row", -1, 1, false);
     int c = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "column", -1, 1, false);
     String dest = api.evaluateStringParam(ui, this, msgToModifyDoc, msgSection, "attr", "");
     if(r<0 || r>=rows || c<0 || c>=cols || dest.length()==0) {
      return 0;
     }
     short itemval=tileMap[c+r*cols];
     // Only reads: the cell value is written into the named attribute and nothing is repainted.
     api.setItemAttribute(dataDoc, attributes, dest, itemval);
     return 0;
    }
   case i_shiftrows:
    {
     int i;
     // Java's % keeps the sign, so the shift lies strictly between -rows and rows, and a single
     // wrap by rows in either direction brings each offset back into range.
     int shiftcount = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "value", 1, 0, false) % rows;
     if(shiftcount==0) {
      return 0;
     }
     int end = rows*cols;
     for(int c=0; c<cols; c++) {
      i=0;
      // r steps by cols, so it is the flat offset of a row rather than a row number.
      for(int r=0; r<end; r+=cols) {
       onecol[i]=tileMap[c+r];
       i++;
      }
      i=0;
      // Row i receives old row i+shift, so a positive value moves content up. E.g. rows 4, shift
      // 1: new row 0 is old row 1 and new row 3 is old row 0.
      for(int r=0; r<end; r+=cols) {
       int offset=i+shiftcount;
       i++;
       if(offset<0) {
        offset+=rows;
       }
       else
       if(offset>=rows) {
        offset-=rows;
       }
       tileMap[c+r]=onecol[offset];
      }
     }
     ui.updateItem(this, rect);
     ui.refresh();
     return 0;
    }
  case i_shiftcolumns:
    {
     // Same sign and wrap rules as shiftrows, applied across cols.
     int shiftcount = api.evaluateIntParam(ui, this, msgToModifyDoc, msgSection, "value", 1, 0, false) % cols;
     if(shiftcount==0) {
      return 0;
     }
     int offset=0;
     for(int r=0; r<rows; r++) {
      for(int c=0; c<cols; c++) {
       onerow[c]=tileMap[offset+c];
      }
      // Column c receives old column c+shift, so a positive value moves content left; e.g. cols 5,
      // shift 2: new column 0 is old column 2 and new column 3 is old column 0.
      for(int c=0; c<cols; c++) {
       int j=c+shiftcount;
       if(j<0) {
        j+=cols;
       }
       else
       if(j>=cols) {
        j-=cols;
       }
       tileMap[offset+c]=onerow[j];
      }
      offset+=cols;
     }
     ui.updateItem(this, rect);
     ui.refresh();
     return 0;
    }
  }
  return -1;
 }

 /**
  * Called back by the resources this item listens to. It returns early when id is 0 and the item
  * has its own resourceObj; otherwise it drops every tile's cached image so the next draw
  * refetches it and recomputes its alignment.
  */
 public void setResource(Object res, Object obj, int id) {
  if(id==0 && this.resourceObj != null) return;
  for(int i=0; i<nofTiles; i++) {
   tiles[i].cachedImage=null;
  }
  ui.notifyResize((UIItemInterface)this);
  ui.refresh();
 }

 public void draw(Graphics g) {
  if(!visible) {
   return;
  }
  Image img;
  int clipX = g.getClipX();
  int clipY = g.getClipY();
  int clipW = g.getClipWidth();
  int clipH = g.getClipHeight();

  // Turns the clip into a half-open range of cells, rounding the start down and the end up. E.g.
  // rect.x 10, tileWidth 16, clip x 30 width 20: tx = 20/16 = 1, endtx = 55/16 = 3, so columns 1
  // and 2.
  int tx=(clipX-rect.x)/tileWidth;
  int ty=(clipY-rect.y)/tileHeight;
  int endtx=(clipX-rect.x + clipW + (tileWidth-1))/tileWidth;
  int endty=(clipY-rect.y + clipH + (tileHeight-1))/tileHeight;

  // Fill the area with background if not transparent
  if(!isTransparent) {
   g.setColor(bgColor);
   g.fillRect(clipX, clipY, clipW, clipH);
  }

  // Blit the tiles
  int cropw, croph, tile;
  // xtileoffs and ytileoffs hold the current cell's pixel offset from the item's origin.
  int ytileoffs=ty*tileHeight;
  for(int r=ty; r<endty; r++) {
   int xtileoffs=tx*tileWidth;
   int rowoffs=r*cols;
   for(int c=tx; c<endtx; c++) {
    tile=tileMap[rowoffs+c];
    // Negative values and indexes past the pool draw nothing, leaving the background showing.
    if(tile >=0 && tile<nofTiles) {
     // Draw tile #tile
     Tile obj=tiles[tile];
     if(obj==null) {
      continue;
     }
     img=obj.cachedImage;
     // The image is fetched and measured on first use; while the resource returns null the cache
     // stays empty and the fetch is retried on the next draw.
     if(img==null) {
      img = (Image)obj.res.getResource();
      obj.cachedImage=img;
      if(img!=null) {
       obj.cachedImageWidth=img.getWidth();
       obj.cachedImageHeight=img.getHeight();
       int ca=obj.align;
       if(ca < 0) {
        ca=cellAlign;
       }
       // The low two bits of the anchor scale the spare width in halves, and the higher bits scale
       // the spare height. E.g. tileWidth 16, an image 10 wide, ca&3 of 1: (6*1)/2 = 3 pixels in.
       obj.cachedXAlign=((tileWidth-obj.cachedImageWidth)*(ca&3))/2;
       obj.cachedYAlign=((tileHeight-obj.cachedImageHeight)*(ca>>2))/2;
      }
      else {
       obj.cachedImageWidth=0;
       obj.cachedImageHeight=0;
       obj.cachedXAlign=0;
       obj.cachedYAlign=0;
      }
     }
     if(img!=null) {
      // A cropped tile copies a tileWidth by tileHeight window from (cropx, cropy), narrowed where
      // it runs past the image edge. E.g. an image 40 wide, cropx 32, tileWidth 16: cropw = 8.
      if(obj.cropx>=0) {
       if(obj.cropx+tileWidth>obj.cachedImageWidth) {
        cropw=obj.cachedImageWidth-obj.cropx;
       }
       else {
        cropw=tileWidth;
       }
       if(obj.cropy+tileHeight>obj.cachedImageHeight) {
        croph=obj.cachedImageHeight-obj.cropy;
       }
       else {
        croph=tileHeight;
       }
       g.drawRegion(img, obj.cropx, obj.cropy, cropw, croph, Sprite.TRANS_NONE,
                    rect.x + xtileoffs + obj.cachedXAlign,
                    rect.y + ytileoffs + obj.cachedYAlign, Graphics.TOP | Graphics.LEFT);
      }
      else {
       g.drawImage(img, rect.x + xtileoffs + obj.cachedXAlign,
                     rect.y + ytileoffs + obj.cachedYAlign, Graphics.TOP | Graphics.LEFT);
      }
     }
    }
    xtileoffs += tileWidth;
   }
   ytileoffs += tileHeight;
  }
 }

 /**
  * One pool entry: the resource, an optional crop origin (-1 for the whole image), an optional
  * alignment (-1 for the item's cellAlign), and image data that draw fills lazily and setResource
  * clears.
  */
 class Tile
 {
  public Resource res;
  public int cropx, cropy;
  public Image cachedImage;
  public int cachedImageWidth, cachedImageHeight;
  public int cachedXAlign, cachedYAlign;
  public int align;

  public Tile(Resource res, int cropx, int cropy, int align) {
   this.res=res;
   this.cropx=cropx;
   this.cropy=cropy;
   this.align=align;
   cachedImage=null;
  }
 }

}
