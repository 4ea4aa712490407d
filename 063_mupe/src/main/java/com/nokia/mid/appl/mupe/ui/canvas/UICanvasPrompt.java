/*
 * A one-line text entry item drawn on a canvas that builds a string from phone keypad presses
 * using multi-tap, or directly from character-code events. handleEvent turns key events into calls
 * to key, clear and caps toggles. key keeps the latest letter pending in current and schedules a
 * one-second KeyTimer, and timeout appends that letter to result when the timer fires or when
 * selection changes. parmText mirrors the committed text plus any pending letter and is exposed as
 * the "text" attribute. Text, style and width come from XML in init and can be changed later by
 * settext, setstyle and resize messages.
 */
package com.nokia.mid.appl.mupe.ui.canvas;

import com.nokia.mid.appl.mupe.ClientMain;
import com.nokia.mid.appl.mupe.ui.CustomFont;
import com.nokia.mid.appl.mupe.ui.FontListener;
import com.nokia.mid.appl.mupe.ui.UIInterface;
import com.nokia.mid.appl.mupe.ui.UIItemInterface;
import com.nokia.mid.appl.mupe.xml.Int;
import com.nokia.mid.appl.mupe.xml.XmlDocument;
import com.nokia.mid.appl.mupe.xml.XmlParam;
import com.nokia.mid.appl.mupe.xml.XmlSection;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class UICanvasPrompt extends CanvasItem implements UIItemInterface, FontListener {
  XmlParam parmText;
  int strWidth;
  boolean editMode = false;
  boolean caps = false;
  boolean capslock = false;
  boolean autocaps = true;
  boolean repeatMode = true;
  
  /**
   * result is the committed text, current is the pending multi-tap character with 0 meaning none,
   * and currentWidth is that character's pixel width as used by draw.
   */
  private String result = "";
  private char current = 0;
  private int currentWidth = 0;
  private static String numberkeys[] = {
    "0", "1", "2", "3", "4",
    "5", "6", "7", "8", "9"
  };
  /**
   * Indexed by key digit, like the other key tables; keys 0 and 1 map to '\0', so in this mode
   * they only commit the pending letter and leave nothing pending.
   */
  private static String limitedkeys[] = {
    "\0", "\0", "abc", "def", "ghi",
    "jkl", "mno", "pqrs", "tuv", "wxyz"
  };
  /**
   * Repeated presses of the same key step through that key's string and wrap back to its first
   * character.
   */
  private static String fullkeys[] = {
    " 0", ".,?!1@'-_():;&/%*#+<=>\"$&\u00A7\u00A5\u00A4\u00A1\u00BF", "abc2\u00E4\u00E6\u00E5\u00E0\u00E1\u00E2\u00E3\u00E7",
    "def3\u00E8\u00E9\u00EA\u00EB\u00F0", "ghi4\u00EC\u00ED\u00EE\u00EF", "jkl5\u00A3",
    "mno6\u00F6\u00F8\u00F2\u00F3\u00F4\u00F5\u00F1", "pqrs7\u00DF$", "tuv8\u00F9\u00FA\u00FB\u00FC", "wxyz9\u00FD\u00DE"
  };
  /**
   * lastkey is -1 when no multi-tap sequence is in progress; times is the position within
   * keyset[lastkey].
   */
  private int lastkey = -1;
  private int times = -1;
  private String keyset[] = fullkeys;
  private CustomFont font;
  private boolean qwertyMode = false;
  private int textWidth;
  private int max = 32;
  private Timer keyTimer;
  private KeyTimer currentTimer;
  private int size;
  private int style;
  private int face;
  private boolean drawBorder = true;
  /**
   * Vertical text offset: 3 pixels on a device, 0 under emulation.
   */
  private int yoff = 0;
  /**
   * Registered once per class; tagCodeMap translates parser tag codes to the i_ constants, which
   * follow this array's order.
   */
  private static String tags[] = {"settext", "resize", "setstyle"};
  private final static byte i_settext = 0;
  private final static byte i_resize = 1;
  private final static byte i_setstyle = 2;
  private static int moduleCode = -1;

  /**
   * Cancels any scheduled commit before switching tables; a mode value other than 0, 1 or 2 leaves
   * keyset unchanged.
   */
  private synchronized void setMode(int mode) {
    if (currentTimer != null) {
      currentTimer.cancel();
    }
    switch (mode) {
      case 0:
        keyset = fullkeys;
        break;
      case 1:
        keyset = limitedkeys;
        break;
      case 2:
        keyset = numberkeys;
        break;
    }
  }

  /**
   * Any "mode" value other than "limited" or "number" selects the full table.
   */
  private void setMode(String valuepath, XmlDocument xml, XmlSection section) {
    String mode = api.evaluateStringParam(valuepath, ui, this, xml, section, "mode", "full");
    if (mode.equals("limited")) {
      setMode(1);
    } else if (mode.equals("number")) {
      setMode(2);
    } else {
      setMode(0);
    }
  }

  /**
   * An unrecognised face or size keeps the previous value. A named custom font is tried first and
   * falls back to a built-in font. The listener is added only for a custom font, so that
   * fontLoaded can repaint. The height is the font height plus 2 pixels of padding above and
   * below, and the width is kept.
   */
  private void setStyle(String valuepath, XmlDocument xml, XmlSection section) {
    String s = api.evaluateStringParam(valuepath, ui, this, xml, section, "face", "system");
    if (s.equals("monospace")) {
      face = Font.FACE_MONOSPACE;
    } else if (s.equals("proportional")) {
      face = Font.FACE_PROPORTIONAL;
    } else if (s.equals("system")) {
      face = Font.FACE_SYSTEM;
    }
    s = api.evaluateStringParam(valuepath, ui, this, xml, section, "size", "small");
    if (s.equals("large")) {
      size = Font.SIZE_LARGE;
    } else if (s.equals("medium")) {
      size = Font.SIZE_MEDIUM;
    } else if (s.equals("small")) {
      size = Font.SIZE_SMALL;
    }
    style = Font.STYLE_PLAIN;
    if (api.evaluateBoolParam(valuepath, ui, this, xml, section, "bold", false)) {
      style |= Font.STYLE_BOLD;
    }
    if (api.evaluateBoolParam(valuepath, ui, this, xml, section, "italic", false)) {
      style |= Font.STYLE_ITALIC;
    }
    if (api.evaluateBoolParam(valuepath, ui, this, xml, section, "plain", false)) {
      style |= Font.STYLE_PLAIN;
    }
    if (api.evaluateBoolParam(valuepath, ui, this, xml, section, "underlined", false)) {
      style |= Font.STYLE_UNDERLINED;
    }
    s = api.evaluateStringParam(valuepath, ui, this, xml, section, "font", "");
    if (font != null) {
      font.removeListener(this);
    }
    if (s.length() > 0) {
      font = CustomFont.getFont(this, s);
      if (font == null) {
        font = CustomFont.getFont(face, style, size);
      } else {
        font.addListener(this);
      }
    } else {
      font = CustomFont.getFont(face, style, size);
    }

    isTransparent = !api.evaluateBoolParam(valuepath, ui, this, xml, section, "opaque", true);
    
    drawBorder = api.evaluateBoolParam(valuepath, ui, this, xml, section, "border", drawBorder);
    
    textWidth = font.stringWidth(result);

    rect.h = font.getHeight() + 4;
    ((Int) parmWidth.value).value = rect.w;
    ((Int) parmHeight.value).value = rect.h;
  }

  /**
   * In qwerty mode the key value is a character code that is appended at once, up to max, with no
   * timer. Otherwise it is a key index: pressing 2 twice in full mode first commits any pending
   * letter and sets current to keyset[2].charAt(0), then advances times to 1. In number mode each
   * press counts as a new key, so digits never cycle.
   */
  private synchronized void key(int key) {
    if (qwertyMode) {
      if (result.length() < max) {
        current = 0;
        result = result + (char) key;
        parmText.value = result;
        currentWidth = 0;
        textWidth = font.stringWidth(result);
        ui.updateItem(this, rect);
        ui.refresh();
      }
      return;
    }
    if (currentTimer != null) {
      currentTimer.cancel();
    }
    if (key == lastkey && keyset != numberkeys) {
      times++;
      if (times == keyset[key].length()) {
        times = 0;
      }
      current = keyset[key].charAt(times);
    } else {
      // Counts the pending letter that is about to be committed: with 31 committed characters, a
      // pending letter and max 32, the press is ignored.
      if (result.length() + (current != 0 ? 1 : 0) >= max) {
        return;
      }
      times = 0;
      if (current != 0) {
        result = result + current;
      }
      current = keyset[key].charAt(times);
      lastkey = key;
    }
    // Caps lock uppercases every letter. Otherwise autocaps arms caps at the start of the text or
    // after a '.', and the next character that is neither '.' nor a space is uppercased once.
    if (capslock) {
      current = Character.toUpperCase(current);
    } else {
      if (autocaps && ((result.length() == 0) || (current == '.'))) {
        caps = true;
      }
      if ((current != '.') && (current != ' ') && caps) {
        current = Character.toUpperCase(current);
        caps = false;
      }
    }
    // the pending character is committed when the timer fires
    currentTimer = new KeyTimer(this);
    // The pending character is committed after 1000 ms unless another press cancels and replaces
    // this timer.
    keyTimer.schedule(currentTimer, 1000);

    // parmText includes the pending character, so readers of the attribute see what is displayed.
    if (current != 0) {
      parmText.value = result + current;
      currentWidth = font.stringWidth("" + current);
    } else {
      currentWidth = 0;
      parmText.value = result;
    }
    textWidth = font.stringWidth(result);
    ui.updateItem(this, rect);
    ui.refresh();
  }

  /**
   * The identity check drops a timer that was replaced after it started to run. When called from
   * handleEvent with currentTimer, the check always passes, so the pending character is committed
   * immediately even if no timer is scheduled.
   */
  private synchronized void timeout(KeyTimer kt) {
    if (kt != currentTimer) {
      return;
    }
    currentWidth = 0;
    currentTimer = null;
    if (current != 0) {
      result = result + current;
    }
    parmText.value = result;
    current = 0;
    lastkey = -1;
    textWidth = font.stringWidth(result);
    ui.updateItem(this, rect);
    ui.refresh();
  }

  /**
   * The first press drops the pending character and later presses delete committed characters one
   * at a time; on empty text nothing is removed but the item still repaints.
   */
  private synchronized void clear() {
    if (currentTimer != null) {
      currentTimer.cancel();
    }
    if (current != 0) {
      current = 0;
    } else if (result.length() > 0) {
      result = result.substring(0, result.length() - 1);
    }
    lastkey = -1;
    currentWidth = 0;
    parmText.value = result;
    textWidth = font.stringWidth(result);
    ui.updateItem(this, rect);
    ui.refresh();
  }

  public String init(UIInterface ui, XmlDocument xml, XmlSection section) {
    isTransparent = false;
    selectable = true;
    rect.w = api.evaluateIntParam(valuepath, ui, this, xml, section, "width", (itemGroup.rect.w / 2), itemGroup.rect.w, true);
    // parmText must exist before setStyle and setText write to it, and setStyle must run before
    // setText because setText measures with the font.
    keyTimer = new Timer();
    parmText = new XmlParam("", 0);

    max = api.evaluateIntParam(valuepath, ui, this, xml, section, "max", max, 0, false);
    autocaps = api.evaluateBoolParam(valuepath, ui, this, xml, section, "autocaps", true);
    setStyle(valuepath, xml, section);
    setText(valuepath, xml, section);
        setMode(valuepath, xml, section);
    if (ClientMain.isEmulated) {
      yoff = 0;
    } else {
      yoff = 3;
    }
    // moduleCode is static, so the tags are registered with the parser only by the first instance.
    if (moduleCode == -1) {
      moduleCode = api.getParser().registerModule(getClass().getName());
      api.getParser().registerTags(moduleCode, tags);
    }
    tagCodeMap = api.getParser().getTagCodeMap(moduleCode);
    return id;
  }

  /**
   * Text longer than max is cut to its first max characters. The pending character is discarded,
   * so a timer that is still scheduled commits nothing.
   */
  private void setText(String valuepath, XmlDocument xml, XmlSection section) {
    result = api.evaluateStringParam(valuepath, ui, this, xml, section, "text", "");
    if (result.length() > max) {
      result = result.substring(0, max);
    }
    parmText.value = result;
    textWidth = font.stringWidth(result);
    current = 0;
  }

  /**
   * Stops the timer thread and releases the font; the item cannot take input after this.
   */
  public int deinit() {
    font.removeListener(this);
    keyTimer.cancel();
    keyTimer = null;
    font = null;
    return 0;
  }

  public XmlParam getAttribute(String s) {
    if (s.equals("text")) {
      return parmText;
    }
    return null;
  }

  /**
   * Returns 0 for handled press, clear, caps and selection events, and -1 otherwise, including the
   * _up and _repeat events.
   */
  public int handleEvent(String event) {
    if (event.endsWith("_up")) {
      repeatMode = true;
      
    } else if (event.endsWith("_repeat") && event.startsWith("on_num")) {
      
      // long press on a number key enters the digit itself
      if (keyset == fullkeys && !qwertyMode && repeatMode) {
        repeatMode = false;
        qwertyMode = true;
        key(event.charAt(6));
        qwertyMode = false;
      }
      
    } else if (event.equals("on_num0_down")) {
      // In qwerty mode the character code ('0' is 48) is passed, so key appends it literally;
      // otherwise the key index is passed.
      if (qwertyMode) {
        key('0');
      } else {
        key(0);
      }
      return 0;
    } else if (event.equals("on_num1_down")) {
      if (qwertyMode) {
        key('1');
      } else {
        key(1);
      }
      return 0;
    } else if (event.equals("on_num2_down")) {
      if (qwertyMode) {
        key('2');
      } else {
        key(2);
      }
      return 0;
    } else if (event.equals("on_num3_down")) {
      if (qwertyMode) {
        key('3');
      } else {
        key(3);
      }
      return 0;
    } else if (event.equals("on_num4_down")) {
      if (qwertyMode) {
        key('4');
      } else {
        key(4);
      }
      return 0;
    } else if (event.equals("on_num5_down")) {
      if (qwertyMode) {
        key('5');
      } else {
        key(5);
      }
      return 0;
    } else if (event.equals("on_num6_down")) {
      if (qwertyMode) {
        key('6');
      } else {
        key(6);
      }
      return 0;
    } else if (event.equals("on_num7_down")) {
      if (qwertyMode) {
        key('7');
      } else {
        key(7);
      }
      return 0;
    } else if (event.equals("on_num8_down")) {
      if (qwertyMode) {
        key('8');
      } else {
        key(8);
      }
      return 0;
    } else if (event.equals("on_num9_down")) {
      if (qwertyMode) {
        key('9');
      } else {
        key(9);
      }
      return 0;
    } else if (event.equals("on_clear_down") || event.equals("on_clear_repeat")) {
      clear();
      return 0;
    } else if (event.equals("on_pound_down")) {
      capslock = !capslock;
      return 0;
    } else if (event.equals("on_selector_enter")) {
      editMode = true;
      capslock = false;
      caps = false;
      repeatMode = true;
      timeout(currentTimer);
      return 0;
    } else if (event.equals("on_selector_leave")) {
      editMode = false;
      capslock = false;
      repeatMode = true;
      caps = false;
      timeout(currentTimer);
      return 0;
    } else if (event.startsWith("on_char") && event.endsWith("_down")) {
      qwertyMode = true;
      if (currentTimer != null) {
        timeout(currentTimer);
        currentTimer = null;
      }
      key(Integer.parseInt(event.substring(7, event.indexOf('_', 7))));
      return 0;
    }
    return -1;
  }

  public int handleMessage(XmlDocument xml, XmlSection section) {

    // A section that has not been compiled yet is compiled so that its tag code can be looked up.
    if (section.tagCode == -1) {
      api.getParser().compile(xml, section, false);
    }
    if (section.tagCode != -1) {
      switch (tagCodeMap[section.tagCode]) {
        case i_setstyle:
          // updateItem runs with the old rect before the style or size changes, and notifyResize
          // runs afterwards.
          ui.updateItem(this, rect);
          setStyle(null, xml, section);
          ui.notifyResize(this);
          ui.refresh();
          return 0;
        case i_settext:
          setText(null, xml, section);
          ui.updateItem(this, rect);
          ui.refresh();
          return 0;
        case i_resize:
          ui.updateItem(this, rect);
          rect.w = api.evaluateIntParam(ui, this, xml, section, "width", rect.w, itemGroup.rect.w, true);
          // deltawidth is added after width: width 100 with deltawidth -10 gives 90.
          rect.w += api.evaluateIntParam(ui, this, xml, section, "deltawidth", 0, itemGroup.rect.w, true);
          ((Int) parmWidth.value).value = rect.w;
          ((Int) parmHeight.value).value = rect.h;
          ui.notifyResize(this);
          ui.refresh();
          return 0;
      }
    }
    return -1;
  }

  public void draw(Graphics g) {
    if (!visible) {
      return;
    }
    if (!isTransparent) {
      g.setColor(bgColor);
    g.fillRect(rect.x, rect.y, rect.w, rect.h);
    }
    g.setColor(fgColor);
    if (drawBorder) g.drawRect(rect.x, rect.y, rect.w - 1, rect.h - 1);
    // If the text and the pending character fit within the width minus 8, the text is left-aligned
    // with the cursor after the committed text. Otherwise it is right-aligned so its end stays
    // visible: with width 100, textWidth 120 and no pending character, the text starts 22 pixels
    // left of rect.x and the cursor is at rect.x + 98.
    if (textWidth + currentWidth < rect.w - 8) {
      font.drawString(g, result, rect.x + 2, rect.y + 2 + yoff);
      if (editMode) {
        g.drawLine(rect.x + textWidth + 2, rect.y + 4, rect.x + textWidth + 2, rect.y + rect.h - 4);
      }
      if (currentWidth > 0) {
        font.drawChar(g, current, rect.x + textWidth + 4, rect.y + 2 + yoff);
      }
    } else {
      font.drawString(g, result, rect.x + 2 + rect.w - (textWidth + currentWidth + 4), rect.y + 2 + yoff);
      if (editMode) {
        g.drawLine(rect.x + 2 + rect.w - (currentWidth + 4), rect.y + 4, rect.x + 2 + rect.w - (currentWidth + 4), rect.y + rect.h - 4);
      }
      if (currentWidth > 0) {
        font.drawChar(g, current, rect.x + 2 + rect.w - (currentWidth + 2), rect.y + 2 + yoff);
      }
    }
  }

  public boolean needsKeyEvents() {
    return true;
  }

  /**
   * Repaints once a custom font has finished loading.
   */
  public void fontLoaded(CustomFont font) {
    ui.updateItem(this, rect);
    ui.refresh();
  }

  /**
   * Commits through timeout with itself as the argument, so a timer that has been replaced does
   * nothing.
   */
  static class KeyTimer extends TimerTask {
    private final UICanvasPrompt owner;

    KeyTimer(UICanvasPrompt owner) {
      this.owner = owner;
    }

    public void run() {
      owner.timeout(this);
      cancel();
    }
  }
}
