/*
 * Turns a message into runs of plain text and emoticon tokens and paints each token as an animated
 * sprite. Each run is recorded in parallel arrays: lines holds its text, and positions holds its
 * sprite index (-1 for text) and x offset. Mode 0 wraps the runs into lines of the item's width
 * and truncates with an ellipsis at maxLines. Mode 1 lays every run out on one row. Each paint
 * call clips to the item, draws according to the mode, restores the clip and then advances the
 * scroll and every sprite's animation frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class EmoticonTextItem extends unnamed.ScrollingText {

    /**
     * Parallel to lines; each entry is {sprite index or -1 for text, x offset}. In mode 0, an
     * entry after the first with x offset 0 starts a new line.
     */
    private int[][] positions;
    
    /**
     * Static, so each sprite set is loaded only once and shared by every instance.
     */
    private static Sprite[] defaultSprites;
    private static Sprite[] alternateSprites;
    /**
     * Indexed by positions[i][0]; sprite i must match token pair i of the tokens array used for
     * wrapping.
     */
    private Sprite[] sprites;
    
    /**
     * Serves both as the frame size passed to Sprite and as the horizontal advance after each
     * face.
     */
    private int faceWidth;
    private int faceHeight;
    
    /**
     * Alternating token and image-name array; loadSprites and the wrap methods all read this
     * field.
     */
    private String[] tokens;
    /**
     * A value of zero or less turns off truncation.
     */
    private int maxLines;
    private int lineCount;
    
    /**
     * Replaces the last character of the final allowed line, or forms its own entry when a line
     * cannot start.
     */
    private String ellipsis = "...";

    public EmoticonTextItem() {}    
    public EmoticonTextItem(int date, boolean wigy, String message, int offsetX, int offsetY, int unusedLength, int h, Font font, int to, int fr, int ss, int sc) {
        mode = 0;

        text = message;

        // The horizontal clip and text origin are fixed at x 58 with width 153; only the vertical
        // position comes from offsetY.
        clipX = 58;
        clipY = offsetY;
        width = 153;

        height = h;

        this.font = font;
        color = 0;

        //maxLines
        maxLines = 100;

        //lineheight
        fontHeight = font.getHeight();
        // Line advance equals the font height; both contentExtent and drawVisibleLines step by it.
        lineHeight = fontHeight;

        this.offsetX = 58;
        this.offsetY = offsetY;

        //step
        scrollStep = 1;
        //speed
        scrollSpeed = 4;
        enabled = false;


        //SET SPRITE PARAMETERS
        faceWidth = 15;
        faceHeight = 15;
        // loadSprites reads the tokens field, so it is pointed at each table before that table's
        // load and left on codes afterwards.
        tokens = EmoticonTable.codes;

        //if not already set, load default sprites
        if (defaultSprites == null) {
            defaultSprites = loadSprites();
        }
        tokens = EmoticonTable.extras;
        if (alternateSprites == null) {
            alternateSprites = loadSprites();
        }
        tokens = EmoticonTable.codes;
	// Keeps sprite indexes aligned with the codes pairs that wrapping searches.
	sprites = defaultSprites;
        reset();
    }

   /**
    * Creates one Sprite per token pair from /face/<name>.png, using faceWidth by faceHeight
    * frames. If an image fails to load, the loop stops, so that slot and all later slots stay
    * null.
    */
   private Sprite[] loadSprites(){

        //if no tokens return null
        if(tokens==null || tokens.length<=0) return null;

        Sprite[] resultSprites = null;

        try {
            // Odd trailing entries are dropped; codes has 26 entries and gives 13 sprites, while
            // extras gives 1.
            resultSprites = new Sprite[tokens.length/2];
            Image img;

            //load the sprites
            for (int s = 0; s < resultSprites.length; s++) {
                // The image name for pair s sits at index s*2+1, so pair 0 loads the second entry.
                img = Image.createImage("/face/"+ tokens[s*2+1] +".png");
                resultSprites[s] = new Sprite(img, faceWidth, faceHeight);
            }
        }
        catch (Exception ex) {
            System.out.println("loadAllFaceSprite error:" + ex.toString());
        }

        return resultSprites;
  }

     

    //----------------------------------------------------------------------------------------------
    
    final void updateLines() {
        // Any other mode leaves lines and positions unchanged.
        if(this.mode == 0)
            wrapTextMultiline();
        else if(this.mode == 1)
            wrapTextLinear();
    }

    /**
     * Each loop pass finds the earliest token in the remaining text, wraps the text before it, and
     * places the face, starting a new line if the face does not fit. It then cuts the text after
     * the token. When no token remains, the rest is wrapped and the loop ends. Local width tracks
     * the current x and lineCount counts the lines.
     */
    private void wrapTextMultiline() {
        int face_count = tokens.length/2;
        String s =   this.text;
        Vector temp_v_text = new Vector();
        Vector temp_v_pos  = new Vector();
        int width = 0;
        int draw_width = this.width;
        boolean b_over_size = false;
        
        lineCount = 0;
        //---------------------------
        while (s != null && s.length() > 0 && b_over_size == false) {
            boolean b_find_face = false;
            int face_index = -1;
            int res = -1;
            // Finds the earliest token, and on equal positions the lower pair index wins. For
            // example, with "hi :( :)" the token ":(" at 3 beats ":)" at 6, so res is 3.
            for (int i = 0; i < face_count; i++) {
                int bak = s.indexOf(tokens[i*2]);
                if(bak > -1) {
                    if(b_find_face == false) {  
                        b_find_face = true;
                        face_index  = i;
                        res = bak;
                    }
                    if((res > bak)) {
                        face_index  = i;
                        res = bak;
                    }
                }   
            }//end for
            // A res above 0 means text comes before the token. A res of 0 puts the token first
            // with no text run, and -1 means no token.
            if(res > 0 && b_over_size == false) {
                String str = s.substring(0, res);
                // The width of one CJK character is used as the minimum room needed; if even that
                // does not fit, the line breaks before the text.
                String next = "一";
                int cn_width = font.stringWidth(next);//取第一个中文汉字的宽度。                
                if((width + cn_width) > draw_width){
                    width   = 0;
                    lineCount++;
                    
                    // Once the limit is reached, a lone ellipsis entry at x 0 is added and
                    // wrapping stops.
                    if (maxLines > 0 && lineCount >= maxLines) {
                        // Too many lines, cancel!
                        temp_v_text.addElement(ellipsis);
                        temp_v_pos.addElement(new int[]{-1, 0});
                        break;
                    }   
                }
                // The current x is passed in so the first piece can continue the partly filled
                // line.
                String[] sArray = ScrollingText.wrapText(str, font, width, this.width);
                               
                if((sArray != null) && (sArray.length > 0) && b_over_size == false) {
                    for(int m = 0; m < sArray.length; m++) {
                        // The first piece continues the line at the current x, and it counts as a
                        // new line only when x is 0. Each later piece starts a new line at x 0.
                        if(m == 0) {  //m == 0 需要处理之前文本所占的width。
                                temp_v_pos.addElement(new int[]{-1, width});
                            if(width == 0)
                                lineCount++;
                        }
                        else{
                            temp_v_pos.addElement(new int[]{-1, 0});
                            lineCount++;
                        }

                        // The limit is hit while more pieces remain, so this piece ends in the
                        // ellipsis and b_over_size stops the outer loop.
                        if (maxLines > 0 && lineCount >= maxLines && m < sArray.length-1) {
                            if (sArray[m].length() == 1)
                                 temp_v_text.addElement(ellipsis);
                            else
                                temp_v_text.addElement(sArray[m].substring(0, sArray[m].length()-1) + ellipsis);
                            b_over_size = true;
                            break;
                        }

                        temp_v_text.addElement(sArray[m]);
                    }//end for
                }
                // The inherited lineWidth becomes the x where the next run starts.
                width = lineWidth;
            }
            // The face is placed with its sprite index, and x then advances by faceWidth.
            if(face_index >= 0 && b_over_size == false) {
                if( (width + faceWidth) > draw_width ) {
                    width   = 0;
                    lineCount++;
                    if (maxLines > 0 && lineCount >= maxLines) {
                        // Too many lines, cancel!
                        temp_v_text.addElement(ellipsis);
                        temp_v_pos.addElement(new int[]{-1, 0});
                        break;
                    }
                }
                temp_v_text.addElement(tokens[face_index*2]);
                temp_v_pos.addElement(new int[]{face_index, width});
                width += faceWidth;
                // Skips past the token; for example, with res 3 and ":(" the remaining text
                // resumes at index 5.
                int index = res + tokens[face_index*2].length();
                s = s.substring(index);
            }
            
            // Breaks the line early if the next character could not fit after the face.
            if(s != null && s.length() > 0) {
                String next = "一";
                int cn_width = font.stringWidth(next);//取第一个中文汉字的宽度。
                if( (width + cn_width) > draw_width) {
                    width   = 0;
                    lineCount++;  
                    
                    if (maxLines > 0 && lineCount >= maxLines) {
                        // Too many lines, cancel!
                        temp_v_text.addElement(ellipsis);
                        temp_v_pos.addElement(new int[]{-1, 0}); 
                        break;
                    }
                }
            } 
            
            // With no token left, the whole remainder is wrapped and s is set to null to end the
            // loop.
            if(b_find_face == false && b_over_size == false) {  //没有找到表情符号。直接画文字
                   String[] sArray = ScrollingText.wrapText(s, font, width, this.width);
                   s = null;
                   if(sArray != null && sArray.length > 0) {
                        for(int m = 0; m < sArray.length; m++) {
                            if(m == 0) { //m == 0 需要处理之前文本所占的width。
                               temp_v_pos.addElement(new int[]{-1, width});
                               if(width == 0)
                                   lineCount++;
                            }
                            else{
                               temp_v_pos.addElement(new int[]{-1, 0});
                               lineCount++;
                            }

                            if (maxLines > 0 && lineCount >= maxLines && m < sArray.length-1) {
                                if (sArray[m].length() == 1)
                                     temp_v_text.addElement(ellipsis);
                                else
                                    temp_v_text.addElement(sArray[m].substring(0, sArray[m].length()-1) + ellipsis);
                                b_over_size = true;
                                break;
                            }

                            temp_v_text.addElement(sArray[m]);
                        }//for
                   }//if
                   width = lineWidth;   
            }
       }
      
       
       //--------------------------------------------------
       int func_size = Math.min(temp_v_text.size(), temp_v_pos.size());
       lines            = new String[func_size];
       positions        = new int[func_size][];
       contentExtent       = 0;
            
       for(int j = 0; j < func_size; j++) {
           lines[j]     = (String)temp_v_text.elementAt(j);
           positions[j] = (int[])temp_v_pos.elementAt(j);

           // Counts one line height per line start after the first and adds one for the first
           // line. Three lines give 2*lineHeight + lineHeight.
           if(positions[j][1] == 0 && j != 0) {
               contentExtent += lineHeight;
           }
       } 
       
       contentExtent += lineHeight;
    }
    
    /**
     * The mode is for keeping the text on one line, only moving the text inside.
     * Does no wrapping.
     */
    private void wrapTextLinear() {
        // Uses the same earliest-token search as the multiline mode but never wraps: runs are
        // appended at increasing absolute x. contentExtent becomes the total row width.
        int face_count = tokens.length/2;
        String s =   this.text;
        Vector temp_v_text = new Vector();
        Vector temp_v_pos  = new Vector();
        int width = 0;
        //-------------------------------------------------
        while (s != null && s.length() > 0) {
            boolean b_find_face = false;
            int face_index = -1;
            int res = -1;
            for (int i = 0; i < face_count; i++) {
                int bak = s.indexOf(tokens[i*2]);
                if(bak > -1) {
                    if(b_find_face == false) {
                        b_find_face = true;
                        face_index  = i;
                        res = bak;
                    }
                    if((res > bak)) {
                        face_index  = i;
                        res = bak;
                    }
                }
            }//end for
            
            // The text before the token becomes its own run, and x advances by its measured width.
            if(res > 0) {
                String str = s.substring(0, res);
                temp_v_text.addElement(str);
                temp_v_pos.addElement( new int[]{-1, width});
                width += font.stringWidth(str);
            }
            if(face_index >= 0) {
                temp_v_text.addElement(tokens[face_index*2]);
                temp_v_pos.addElement( new int[]{face_index, width});
                width += faceWidth;//一个表情的宽度
                int index = res + tokens[face_index*2].length();
                s = s.substring(index);
            }
            // With no token left, the remainder becomes one final run.
            if(b_find_face == false) {
                temp_v_text.addElement(s);
                temp_v_pos.addElement( new int[]{-1, width});
                width += font.stringWidth(s); //从现在开始算，向后堆文字就可以了
                s = null;
            }
        }
       //--------------------------------------------------
       int func_size = Math.min(temp_v_text.size(), temp_v_pos.size());
       lines            = new String[func_size];
       positions        = new int[func_size][];
       contentExtent    = width;
       for(int j = 0; j < func_size; j++) {
           lines[j]     = (String)temp_v_text.elementAt(j);
           positions[j] = (int[])temp_v_pos.elementAt(j);
       }
    }
 
    //----------------------------------------------------------------------------------------------
    
    public final void paint(Graphics g) {
        //select clip
        int old_clip_x = g.getClipX();
        int old_clip_y = g.getClipY();
        int old_clip_w = g.getClipWidth();
        int old_clip_h = g.getClipHeight();
        // Drawing is limited to the item's rectangle; the caller's clip is restored afterwards so
        // later painting is unaffected.
        g.setClip(clipX, clipY, width, height);

        //set color-font
        g.setColor(color);
        g.setFont(font);

        //select draw mode
        if (mode == 0) {
            drawVisibleLines(g);
        } else if (mode == 1) {
            drawAllLines(g);
        }

        //release clip
        g.setClip(old_clip_x, old_clip_y, old_clip_w, old_clip_h);
        // Every paint call advances the scroll and animation by one step.
        scroll();
    }

    /**
     * Runs the inherited scroll, then moves each sprite to its next frame; Sprite.nextFrame wraps
     * back to the first frame at the end of the sequence.
     */
    public final void scroll() {
        super.scroll();//scroll the text inside this text item

        // sprites is null when loadSprites found no tokens.
        if (sprites != null && sprites.length > 0) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].nextFrame();//scroll the sprites animation
            }
        }
    }

   
    /**
     * y starts at offsetY and moves down one lineHeight at each later entry with x 0. Entries
     * above y -30 are skipped, and drawing stops past y 320.
     */
    final void drawVisibleLines(Graphics g) {
        int temp_y = offsetY;
        if(lines != null && lines.length > 0) {
            int icount = lines.length;
            for(int i=0; i < icount; i++) {
                if(positions[i][1] == 0 && i != 0) {
                    temp_y += this.lineHeight;
                }
                if(temp_y < -30){continue;}
                if(temp_y > 320){break;}
                if(positions[i][0] == -1)
                    g.drawString(lines[i], offsetX + positions[i][1], temp_y, 0);
                else {
                    // Centers the face on the text line; for example, a font height of 19 gives
                    // (19-15)/2 = 2 pixels down.
                    sprites[positions[i][0]].setPosition(offsetX + positions[i][1], temp_y + (fontHeight-faceHeight)/2 );
                    sprites[positions[i][0]].paint(g);
                }
            }
        }
    }

    /**
     * Draws every run on a single row at offsetY and stops at the first run whose x is past 240.
     */
    final void drawAllLines(Graphics g) {
        int temp_x;
        int temp_y = offsetY;
        if(lines != null && lines.length > 0) {
            int icount = lines.length;
            for(int i=0; i < icount; i++) {
                temp_x = offsetX + positions[i][1];
                if(temp_x > 240){ break;}
                if(positions[i][0] == -1)
                    g.drawString(lines[i], temp_x, temp_y, 0);
                else {
                    sprites[positions[i][0]].setPosition(temp_x, temp_y + (fontHeight-faceHeight)/2 );
                    sprites[positions[i][0]].paint(g);
                }
            }
        }
    }
}
