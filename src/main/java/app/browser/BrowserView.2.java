/*
 * Holds a browser view that plays several roles through shared fields: glyph atlas, deflate
 * inflater, page navigator with its back stack, and multitap text editor. The private constructor
 * reads glyph widths from stream 0 once into Config, then loads an atlas image and converts its
 * pixels into shade levels and tones. inflate and decodeSymbols decode a deflate stream into the
 * ring buffer `buffer`, reusing fields such as top, height, anchorY and remaining as decoder
 * state. navigate, goHistory and canGo move through the per-view `history` vector (anchorY is the
 * newest entry, cursor the target). handleCommand routes keys either to page scrolling or, when
 * flag 16 is set, to handleKey and commitPending, which edit editBuffer at cursorPos.
 */
package app.browser;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserView implements Runnable {
 public static BrowserView current;
 public static Vector views;
 public static String[] labels;
 protected static byte[] sharedBuffer;
 // таблицы deflate: базовые длины и расстояния
 private static int[] lengthBase;
 private static int[] distBase;
 public static BrowserView focusedView;
 public static BrowserView dragTarget;
 public static int charCount;
 public static int bitShift;
 // символы текущей клавиши и позиция выбранного среди них
 public static char[] charBuffer;
 public static int charIndex;
 public static OffscreenBuffer offscreen;
 public static int[] offsets;
 public static boolean enabled;
 public static String title;
 public static String status;
 public static int count;
 public boolean active;
 public byte kind;
 public boolean visible;
 public boolean ready;
 public Vector children;
 public BrowserView parent;
 public int top;
 public Page page;
 public int cursor;
 public int anchorY;
 /**
  * Bytes still to copy: the pending back-reference length in compressed blocks, or the bytes left
  * in a stored block.
  */
 public int remaining;
 public int counter;
 public String name;
 public long stamp;
 public int copyPos;
 /**
  * Holds each glyph's atlas row after construction, and is reused as scratch code lengths when
  * Huffman tables are built.
  */
 private byte[] block;
 public int height;
 public int fullHeight;
 private byte[] columns;
 public boolean restoreFlag;
 public int viewWidth;
 public boolean skipSlide;
 private boolean slideSkipped;
 public Page previousPage;
 /**
  * Ring buffer that inflate writes into; height is the write position and viewWidth its size.
  */
 protected byte[] buffer;
 private boolean editing;
 private boolean hasEditor;
 private boolean paused;
 private BrowserView child;
 public int left;
 public Vector history;
 private ImageSet[] cells;
 private int slideOffset;
 private int spinX;
 private int spinY;
 private int slideStart;
 private int slideTime;
 public boolean highlighted;
 private Vector tasks;
 private int hintOffset;
 private int lastKey;
 private int pendingChar;
 private int cursorPos;
 private int contentHeight;
 private int contentTop;
 private boolean measured;
 private boolean pendingClose;
 private boolean capitalized;
 // таблицы кодов Хаффмана (deflate)
 private short[] litLenTable;
 private short[] distTable;
 private int[] tones;
 private Transition transition;
 private byte[] shades;
 private StringBuffer editBuffer;
 private TextInputBox charsetRef;
 private int savedY;
 private int savedX;
 private int outputEnd;
 public boolean incognito;

 // распаковка символов блока до end-of-block или заполнения буфера
 private boolean decodeSymbols() throws IOException {
  // A match cut short by a full output is finished first; true here means the output filled up
  // again before the match ended.
  if (remaining > 0 && copyMatch()) {
   return true;
  }
  int symbol;
  // Symbol 256 ends the block, so false tells inflate to read the next block header; true means
  // the output limit was reached mid-block and decoding resumes on the next call.
  while ((symbol = decodeSymbol(litLenTable)) != 256) {
   if (symbol > 256) {
    // Length symbols 257..285 become indices 0..28. Indices up to 7 and index 28 take no extra
    // bits; otherwise (index>>2)-1 extra bits are added, e.g. symbol 265 is index 8 and reads 1
    // extra bit.
    symbol -= 257;
    remaining = lengthBase[symbol];
    if (symbol > 7 && symbol != 28) {
     remaining += readBits((symbol >> 2) - 1);
    }
    int distCode = decodeSymbol(distTable);
    int distance = distBase[distCode];
    // Distance codes 0..3 are exact; a larger code reads (code>>1)-1 extra bits, e.g. code 4 reads
    // 1 bit and code 10 reads 4.
    if (distCode > 3) {
     distance += readBits((distCode >> 1) - 1);
    }
    copyPos = height - distance;
    // A back-reference that reaches before the start of the ring wraps to its end, e.g. height 5
    // and distance 20 in a 100-byte ring give copyPos 85.
    if (copyPos < 0) {
     copyPos = viewWidth + copyPos;
    }
    if (copyMatch()) {
     return true;
    }
   } else {
    buffer[height++] = (byte) symbol;
   }
   if (outputEnd == height) {
    return true;
   }
  }
  return false;
 }

 private BrowserView(boolean m) {
  DataInputStream dis = null;
  try {
   // The width columns are shared through Config, so they are read only for the first view; any
   // read error sets Config.failed and leaves the tables unset.
   if (Config.tableA == null) {
    dis = Config.readStream(0);
    // The sign of the first byte selects the glyph set: a non-negative byte gives 299 glyphs with
    // bitShift 14, a negative one gives 225 with bitShift 10.
    Config.largeFont = dis.readByte() >= 0;
    if (Config.largeFont) {
     Config.glyphCount = 299;
     bitShift = 14;
    } else {
     Config.glyphCount = 225;
     bitShift = 10;
    }
    final byte[] colA = new byte[Config.glyphCount];
    final byte[] colB = new byte[Config.glyphCount];

    // первый столбец хранится дельтами
    int accA = 0;
    Config.seedA = dis.readByte();
    for (int i = 0; i < Config.glyphCount; i++) {
     accA += dis.readByte();
     colA[i] = (byte) accA;
    }

    // второй столбец — разница с первым
    Config.seedB = dis.readByte();
    for (int i = 0; i < Config.glyphCount; i++) {
     colB[i] = (byte) (colA[i] + dis.readByte());
    }

    Config.tableA = colA;
    Config.tableB = colB;
   }
  } catch (Exception e) {
   Config.failed = true;
  } finally {
   Config.closeStream(dis);
  }

  Image img;
  if (m) {
   img = Config.loadImage(4);
   buffer = Config.tableB;
   left = 0;
   // Flag m chooses image 4 with table B and 4 cells, otherwise image 5 with table A and 7 cells;
   // charCount takes the matching seed byte.
   charCount = Config.seedB;
   height = 4;
  } else {
   img = Config.loadImage(5);
   buffer = Config.tableA;
   left = 0;
   charCount = Config.seedA;
   height = 7;
  }
  if (img == null) {
   Config.failed = true;
   return;
  }

  // Here top is the atlas width in pixels and viewWidth its height, so row holds top*viewWidth
  // ARGB pixels.
  top = img.getWidth();
  viewWidth = img.getHeight();

  cells = new ImageSet[height];
  for (int idx = 0; idx < height; idx++) {
   cells[idx] = new ImageSet((byte) 0);
  }

  copyPos = 0;
  int[] row = new int[top * viewWidth];
  img.getRGB(row, 0, top, 0, 0, top, viewWidth);
  shades = new byte[top * viewWidth];
  tones = new int[8];
  int length = row.length;
  // яркость пикселя сводится к одному из 8 уровней
  for (int idx = 0; idx < length; idx++) {
   // Only the low (blue) byte counts: brighter pixels give lower shades. For example, blue 0x20
   // gives 0x20>>5 = 1, shade 6, tone 255-32 = 223. Shade 0 always maps to tone 0.
   shades[idx] = (byte) (7 - ((row[idx] & 0xff) >> 5));
   tones[shades[idx]] = 255 - (row[idx] & 0xff);
  }
  tones[0] = 0;
  if (!Config.antialias) {
   // Without antialiasing the tones become two-level: shades 0..2 are 0 and shades 3..7 are 255.
   for (int idx = 0; idx < tones.length; idx++) {
    tones[idx] = idx >= 3 ? 255 : 0;
   }
  }

  columns = new byte[Config.glyphCount];
  block = new byte[Config.glyphCount];
  byte x0 = 0;
  byte y0 = 0;
  // раскладка глифов по строкам атласа
  for (int idx = 0; idx < Config.glyphCount; idx++) {
   // Glyphs are packed left to right; a glyph that would reach or pass the atlas width starts a
   // new row at x 0. For example, width 100 with x0 at 95 and glyph width 6 moves that glyph to
   // the next row.
   if (x0 + buffer[idx] >= top) {
    x0 = 0;
    y0++;
   }
   columns[idx] = x0;
   block[idx] = y0;
   x0 += buffer[idx];
  }
  buffer[0] -= left;
 }

 private void navigate(Page p, boolean n, boolean len) {
  if (p == null) {
   return;
  }
  if (page != p) {
   // The transition effect applies only when the old page is still unfinished; otherwise a
   // non-restoring switch just turns autoplay on.
   if (page != null && !page.done) {
    if (p.restoring) {
     n = true;
    }
    page.stop();
    if (p.extras.length > 10) {
     p.extras[10] = null;
    }
    try {
     // The old page is painted into the offscreen image on a white background so it can slide out.
     // The slide starts at +width when moving forward or staying (cursor >= anchorY) unless the
     // history is non-empty on a home page, and at -width otherwise. Failures during the snapshot
     // are ignored.
     if (offscreen != null && offscreen.prepare(counter, this) != null) {
      Graphics prev = offscreen.image.getGraphics();
      spinX = 0;
      spinY = 0;
      Config.drawBackground(prev, 0, 0, offscreen.width, offscreen.height, 0xFFFFFF);
      if (!Config.smallCanvas) {
       page.paint(prev, -page.getX(), -page.getY());
      }
      if (skipSlide) {
       slideSkipped = true;
       skipSlide = false;
      } else {
       Transition.running = true;
       slideOffset = cursor >= anchorY && (anchorY < 0 || !page.home) ? offscreen.width : -offscreen.width;
       slideStart = slideOffset;
       slideTime = (int) System.currentTimeMillis();
      }
     }
    } catch (Exception e) {}
    if (!Config.keepSpinner) {
     Browser.canvas.spinning = false;
    }
    setFocus(0);
    // Autoplay precedence: off when auto-scroll is disabled; on for autoStart pages on a fresh,
    // non-restored visit; from args[4] for restored pages; otherwise the page's own setting.
    if (!Config.autoScroll) p.setAutoPlay(false);
    else if (p.autoStart && !n && Config.autoScroll && !p.restored) p.setAutoPlay(true);
    else if (p.restored) p.setAutoPlay(p.args != null && p.args[4] == 1);
    else p.setAutoPlay(p.isAutoPlay());
    p.commit();
    savedX = p.getX();
    savedY = p.getY();
   } else if (!n) {
    p.setAutoPlay(true);
   }
   p.commit();
   int key;
   // On restoring navigation away from a page whose key lies in 4096..4101, no history is
   // recorded.
   if (n && page != null && (key = Config.keyOf(page.url)) >= 4096 && key <= 4101) {
    len = false;
   }
   page = p;
   if (this == Browser.canvas.activeView) {
    Bridge.updateTitle();
   }
  }
  if (len) {
   Object[] pArgs = page.getArgs();
   Object anchorObj = pArgs[8];
   Page mainLeg = anchorObj != null && anchorObj instanceof Page ? (Page) anchorObj : null;
   boolean hasAnchoredRestore = anchorObj != null && anchorObj instanceof Boolean && ((Boolean) anchorObj).booleanValue();
   // The global history list is updated only outside incognito, and only when args[8] holds a
   // visible Page, or when keepMarked is set and args[8] is Boolean true for a page that is not
   // excluded.
   if (!incognito && (mainLeg != null && !mainLeg.hidden || Config.keepMarked && hasAnchoredRestore && !page.excluded)) {
    String normalizedUrl = Config.normalize(Config.currentKey());
    int pos;
    if (Config.useTranslit) {
     pos = Config.findIndex(normalizedUrl, TextTools.backfillSort((String) pArgs[0]));
    } else {
     pos = Config.findIndex(normalizedUrl, (String) pArgs[0]);
    }
    // An existing entry for the same key is replaced in place; a new one goes to the front.
    if (pos == -1) Config.historyList.insertElementAt(pArgs, 0);
    else Config.historyList.setElementAt(pArgs, pos);

    // сортировка пузырьком по времени посещения
    for (int idx = 0; idx < Config.historyList.size(); idx++) {
     for (int i1 = 0; i1 < Config.historyList.size() - idx - 1; i1++) {
      long t1 = ((Long) ((Object[]) Config.historyList.elementAt(i1))[11]).longValue();
      long t2 = ((Long) ((Object[]) Config.historyList.elementAt(i1 + 1))[11]).longValue();
      if (t2 > t1) {
       Object swap = Config.historyList.elementAt(i1);
       Config.historyList.setElementAt(Config.historyList.elementAt(i1 + 1), i1);
       Config.historyList.setElementAt(swap, i1 + 1);
      }
     }
    }
    while (Config.historyList.size() > Config.maxHistory) {
     Config.historyList.removeElementAt(Config.historyList.size() - 1);
    }

    Config.saveHistory(Config.serialize(Config.historyList));
    Config.historyDirty = true;
    Config.persist("h42", Config.historyList);
   }
   // Home pages and finished pages never enter the back stack; reloads keep the previous saved
   // state in the found view.
   if (!page.home && !page.done) {
    if (!page.isReload()) {
     Bridge.findView(this, null).state = Config.createState(false);
     Bridge.findView(this, null).state[1] = page.title;
     Bridge.findView(this, null).state[0] = page.url;
     Bridge.findView(this, null).state[2] = page.referrer;
    }
    // A new entry is appended only when at the head of the stack and not restoring or reloading
    // the same URL. The stack is then capped at maxHistory+1 entries by dropping the oldest, e.g.
    // anchorY 11 with maxHistory 10 removes entry 0 and anchorY becomes 10.
    if (cursor == anchorY) {
     boolean dupVisit = false;
     if (anchorY >= 0) {
      Object[] pEntry = (Object[]) history.elementAt(anchorY);
      if (page.isReload() && pEntry != null && pArgs != null && pEntry.length > 0 && pArgs.length > 0 && pArgs[0] != null
        && pArgs[0].equals(pEntry[0])) {
       dupVisit = true;
      }
     }
     if (!page.restored && !dupVisit) {
      anchorY++;
      history.setSize(anchorY + 1);
     }
     if (anchorY > Config.maxHistory) {
      history.removeElementAt(0);
      anchorY--;
     }
     cursor = anchorY;
    }
    // When navigating from a back position, the entry at cursor is overwritten and becomes the new
    // head, while entries beyond it stay in the vector.
    anchorY = cursor;
    history.setElementAt(pArgs, anchorY);
   }
   for (int i = 0; i < history.size(); i++) {}
   for (int i = 0; i < Config.historyList.size(); i++) {}
  }
  if (page != null) {
   page.activate();
  }
 }

 // распаковка deflate в кольцевой буфер
 protected final int inflate(byte[] output, int offset, int length) throws IOException {
  counter = 0;
  // A full ring restarts at 0, and a call is limited to the space left before the end: with a
  // 100-byte ring, height 90 and length 50, only 10 bytes are produced.
  if (height == viewWidth) {
   height = 0;
  }
  int liveLen = length;
  int spaceLen = viewWidth - height;
  if (liveLen < spaceLen) {
   spaceLen = liveLen;
  }
  outputEnd = height + spaceLen;
  int recordStart = height;
  mainLoop:
  while (outputEnd != height && cursor < savedX) {
   // top is the decoder state: 0, 1 and 2 are block types read from the header and fall through
   // into 3, 4 and 5, which resume copying or decoding; 7 means the stream is finished.
   switch (top) {
    case 0: // несжатый блок
    {
     left = 0;
     remaining = readBits(16);
     // The second 16-bit field (the one's-complement length) is read and discarded.
     readBits(16);
     top = 3;
    }
    case 3:
     while (remaining > 0) {
      remaining--;
      buffer[height++] = (byte) nextByte();
      if (outputEnd == height) {
       break mainLoop;
      }
     }
     break;
    case 1: // фиксированные таблицы
    {
     int nextLen;
     // Fixed literal/length code lengths: 0-143 use 8 bits, 144-255 use 9, 256-279 use 7 and
     // 280-287 use 8; all 32 distance codes use 5 bits.
     for (nextLen = 0; nextLen < 144; nextLen++) {
      block[nextLen] = 8;
     }
     for (; nextLen < 256; nextLen++) {
      block[nextLen] = 9;
     }
     for (; nextLen < 280; nextLen++) {
      block[nextLen] = 7;
     }
     for (; nextLen < 288; nextLen++) {
      block[nextLen] = 8;
     }
     buildHuffmanTable(block, 288, litLenTable);
     for (int idx = 0; idx < 32; idx++) {
      block[idx] = 5;
     }
     buildHuffmanTable(block, 32, distTable);
     top = 4;
    }
    case 4:
     if (decodeSymbols()) {
      break mainLoop;
     }
     break;
    case 2: // динамические таблицы Хаффмана
    {
     int hlit = readBits(5) + 257;
     int hdist = readBits(5) + 1;
     int hclen = readBits(4) + 4;
     // Code-length lengths arrive in the order 16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15: odd
     // idx maps to 7-(idx-5)/2 and even idx to 8+(idx-4)/2. Entries beyond hclen are zero, so
     // hclen 4 reads only 16, 17, 18 and 0.
     for (int idx = 0; idx < 19; idx++) {
      int code;
      if (idx < 3) {
       code = idx + 16;
      } else if (idx == 3) {
       code = 0;
      } else if ((idx & 1) == 1) {
       code = 7 - (idx - 5 >>> 1);
      } else {
       code = 8 + (idx - 4 >>> 1);
      }
      block[code] = idx >= hclen ? (byte) 0 : (byte) readBits(3);
     }
     short[] lowscore = new short[36];
     buildHuffmanTable(block, 19, lowscore);
     buildHuffmanTable(readCodeLengths(lowscore, hlit), hlit, litLenTable);
     buildHuffmanTable(readCodeLengths(lowscore, hdist), hdist, distTable);
     top = 5;
    }
    case 5:
     if (!decodeSymbols()) {
      break;
     }
     break mainLoop;
    case 7: // поток закончен
     return 0;
    default:
     break;
   }
   // последний блок уже прочитан
   if (anchorY == 1) {
    top = 7;
    break;
   }
   anchorY = readBits(1);
   top = readBits(2);
  }
  if (output != null) {
   System.arraycopy(buffer, recordStart, output, offset, height - recordStart);
  }
  return height - recordStart;
 }

 private void setSource(byte[] snapshot, int duration) {
  child = new BrowserView(snapshot, duration);
 }

 public final boolean canGo(int coordsOnly) {
  if (coordsOnly == -1 && page != null && page.home) {
   coordsOnly = 0;
  }
  // delta is relative to anchorY; -1 on a home page is treated as 0, so it reloads the current
  // entry instead of going back.
  if (anchorY + coordsOnly >= 0 && anchorY + coordsOnly < history.size()) {
   return true;
  }
  return false;
 }

 public final boolean containsPoint(int cx, int cy) {
  if (hasFlag(16)) {
   // With flag 16 the hit height is contentTop+contentHeight instead of height; both edges count
   // as inside.
   if (cx >= left && cx <= left + viewWidth && cy >= top && cy <= top + contentTop + contentHeight) {
    return true;
   }
   return false;
  }
  if (cx >= left && cx <= left + viewWidth && cy >= top && cy <= top + height) {
   return true;
  }
  return false;
 }

 public final int getBottom() {
  if (hasFlag(16)) {
   return top + contentTop + contentHeight;
  }
  if (page != null && page.hasForm && page.expanded) {
   return top + fullHeight;
  }
  return top + height;
 }

 public final void goHistory(int coordsOnly, int absY) {
  // fwd is true for any negative step and is passed on to navigateTo.
  boolean fwd = coordsOnly < 0;
  boolean chain = false;
  // -2: назад с отбрасыванием текущей и следующих записей
  if (coordsOnly == -2) {
   chain = true;
   coordsOnly = -1;
  }
  if (coordsOnly == -1 && page != null && page.home) {
   coordsOnly = 0;
  }
  if (!canGo(coordsOnly)) {
   // A blocked move shows message absY when it is positive; otherwise it does nothing.
   if (absY > 0) {
    Browser.canvas.showMessage(Config.message(absY));
    return;
   }
  } else {
   cursor = anchorY + coordsOnly;
   if (chain) {
    cursor = anchorY - 1;
    while (history.size() > anchorY) {
     history.removeElementAt(anchorY);
    }
    anchorY = cursor;
   }
   Object[] h = (Object[]) history.elementAt(cursor);
   BrowserView p1;
   if ((p1 = Bridge.findView(this, null)) != null && p1.active && Config.keyOf((String) h[0]) == 8200) {
    h[0] = Config.message(53362);
   }
   navigateTo(h, null, false, false, restoreFlag, fwd, true, true);
  }
 }

 /**
  * Linear search that returns the first task with a matching id, or null; it is synchronized on
  * the view like any other synchronized access to tasks.
  */
 private synchronized Task findTask(int id) {
  for (int i = 0; i < tasks.size(); i++) {
   Task task;
   if ((task = (Task) tasks.elementAt(i)).id == id) {
    return task;
   }
  }
  return null;
 }

 private int byteAt(int pos) {
  return buffer[Config.mapIndex(pos)];
 }

 // ввод текста с цифровой клавиатуры (мультитап)
 private void handleKey(int key, int repeats) {
  if (Config.keyMap == null) return;
  if (key == -6 || key == -7) return;
  if (key == -11 && Config.keyMode == 2) key = 49;
  // Pressing the same key again within 1000 ms while a character is pending cycles that character;
  // any other key first commits it, and force records whether that happened.
  boolean layout = pendingChar != -1 && lastKey == key && System.currentTimeMillis() - stamp < 1000L;
  boolean force = false;
  boolean clear = true;

  if (pendingChar != -1 && !layout) {
   force = commitPending(true);
  }
  charBuffer = null;
  charIndex = -1;

  switch (key) {
   // Clears the whole buffer right after an editing reset; otherwise removes the character before
   // the cursor, but only when no hint is selected or a pending character was just committed.
   case -8: // удаление символа
    if (editing) {
     editBuffer = new StringBuffer();
    } else if ((force || hintOffset == -1) && editBuffer.length() > 0 && cursorPos > 0) {
     editBuffer.deleteCharAt(--cursorPos);
    }
    hintOffset = -1;
    break;

   case -5: {
    transition = null;
    if (!force) {
     Browser.canvas.selectView(this);
     if (hasEditor && charsetRef != null) {
      parent.page.submit(name);
     } else {
      String triggeredKey;
      // With a hint selected, the last hint opens a new view from the first default key, and any
      // other hint opens as a link; without a hint the typed name opens. The chosen key is stored
      // under "o:a" for pages whose key is 45056.
      if (hintOffset != -1 && !Config.historyItems.isEmpty()) {
       if (hintOffset == Config.historyItems.size() - 1) {
        Browser.canvas.openView((String) Config.lookupRow(Config.defaultKeys, 0)[0], name, this);
        triggeredKey = name;
       } else {
        triggeredKey = (String) Config.historyItems.elementAt(hintOffset);
        Browser.canvas.openLink(triggeredKey);
       }
      } else {
       triggeredKey = name;
       Browser.canvas.openLink(name);
      }
      Page p = parent.page;
      if (triggeredKey != null && Config.keyOf(p.url) == 45056) {
       p.storage.put("o:a", triggeredKey);
      }
     }
     clear = false;
    }
    break;
   }

   case 1:
    if (!force) {
     // Up from no selection picks the last hint, then moves toward index 0; down past the last
     // entry clears the selection.
     if (hintOffset < 0) {
      hintOffset = Config.historyItems.size() - 1;
     } else {
      hintOffset--;
     }
     clear = Config.historyItems.isEmpty();
    }
    break;

   case 2:
    // Left or right on a real hint first copies it into the edit buffer so the cursor can move
    // inside it.
    if (hintOffset != -1 && hintOffset < Config.historyItems.size() - 1) {
     editBuffer = new StringBuffer((String) Config.historyItems.elementAt(hintOffset));
     hintOffset = -1;
    }
    cursorPos = Config.clampStart(0, cursorPos - 1);
    break;

   case 5:
    if (editing) {
     cursorPos = editBuffer.length();
     break;
    }
    if (!force) {
     if (hintOffset != -1 && hintOffset < Config.historyItems.size() - 1) {
      editBuffer = new StringBuffer((String) Config.historyItems.elementAt(hintOffset));
      hintOffset = -1;
      cursorPos = editBuffer.length();
      break;
     }
     cursorPos = Config.clampEnd(editBuffer.length(), cursorPos + 1);
    }
    break;

   case 6:
    if (!force) {
     if (editing) cursorPos = editBuffer.length();
     else if (hintOffset >= Config.historyItems.size() - 1) hintOffset = -1;
     else hintOffset++;
     clear = Config.historyItems.isEmpty();
    }
    break;

   default: {
    // '*' переключает регистр: одна заглавная, затем все заглавные
    if (key == 42) {
     if (!pendingClose) {
      if (capitalized) {
       capitalized = false;
       pendingClose = false;
      } else pendingClose = true;
     } else {
      capitalized = true;
      pendingClose = false;
     }
     measured = true;
     break;
    }
    int mappedKey;
    if ((mappedKey = Config.mapKey(key, pendingChar, repeats > 0)) != -1) {
     if (pendingClose || capitalized) mappedKey = Config.applyCase((char) mappedKey);
     if (editing) editBuffer = new StringBuffer();
     // Codes 8 and 127 act as backspace; any other code becomes the pending character.
     if (mappedKey != 8 && mappedKey != 127) {
      pendingChar = (char) mappedKey;
      int code = key;
      int mapIndex = Config.keyMap.length - 1;
      // Scans keyMap rows from the end for the one led by this key, stopping at row 1. A row with
      // more than one character keeps the character pending for cycling; a single-character row
      // commits it at once.
      while (mapIndex > 0) {
       if (Config.keyMap[mapIndex][0] != (char) code) {
        mapIndex--;
        continue;
       }
       if (Config.keyMap[mapIndex].length > 2) clear = false;
       else force = commitPending(true);
       break;
      }
      // charBuffer receives the key's characters in the current case, and charIndex marks the
      // pending one so it can be shown highlighted.
      if (Config.wrapKeys && Config.keyMap[mapIndex].length > 1) {
       charBuffer = new char[Config.keyMap[mapIndex].length - 1];
       System.arraycopy(Config.keyMap[mapIndex], 1, charBuffer, 0, charBuffer.length);
       if (pendingClose || capitalized) Config.applyCase(charBuffer);
       for (int i = 0; i < charBuffer.length; i++) {
        if (charBuffer[i] == pendingChar) charIndex = i;
       }
      }
      break;
     }
     if ((force || hintOffset == -1) && editBuffer.length() > 0 && cursorPos > 0) {
      editBuffer.deleteCharAt(--cursorPos);
     }
     hintOffset = -1;
    }
    break;
   }
  }

  // Matches are not refreshed after a select opened something or a hint moved over an empty list.
  if (clear) {
   refreshMatches(force);
  }
  layoutText();
  editing = false;
  stamp = System.currentTimeMillis();
  lastKey = key;
 }

 public final void handleCommand(int command, int gameAction) {
  // Flag 16 means the view is a text field, so keys go to multitap input instead of the page.
  if (hasFlag(16)) {
   handleKey(command, gameAction);
   return;
  }
  int w = page.getViewWidth();
  int h = page.getViewHeight();
  switch (command) {
   case -10:
   case 56:
    page.scrollBy(0, h, true, true);
    return;
   case -9:
   case 50:
    page.scrollBy(0, -h, true, true);
    return;
   case -5:
    page.pageUp();
    return;
   case 1:
    // In a playlist, Up moves the queue index back. When a limit is set and the index leaves the
    // range itemLimit-1..baseLimit, it jumps to baseLimit and only repaints. A locked queue also
    // stops at itemLimit without scrolling.
    if (page.playlist) {
     Audio.queue.index--;
     if (Audio.queue.itemLimit != -1 && (Audio.queue.index < Audio.queue.itemLimit - 1 || Audio.queue.index > Audio.queue.baseLimit)) {
      Audio.queue.index = Audio.queue.baseLimit;
      Browser.canvas.repaint();
      return;
     }
     if (Audio.queue.index < 0) {
      Audio.queue.index = 0;
     }
     if (Audio.queue.locked() && Audio.queue.index >= Audio.queue.itemLimit) {
      Browser.canvas.repaint();
      return;
     }
    }
    page.scroll(0, -1, gameAction);
    return;
   case 2:
    if (hasFlag(2)) {
     Browser.canvas.selectView(this);
     return;
    }
    page.scroll(-1, 0, gameAction);
    return;
   case 5:
    if (hasFlag(2)) {
     page.pageDown();
     return;
    }
    page.scroll(1, 0, gameAction);
    return;
   case 6:
    // Down mirrors Up: outside itemLimit..baseLimit+1 the index jumps to itemLimit, it is clamped
    // to the last item, and a locked queue below baseLimit only repaints.
    if (page.playlist) {
     Audio.queue.index++;
     if (Audio.queue.itemLimit != -1 && (Audio.queue.index < Audio.queue.itemLimit || Audio.queue.index > Audio.queue.baseLimit + 1)) {
      Audio.queue.index = Audio.queue.itemLimit;
      Browser.canvas.repaint();
      return;
     }
     if (Audio.queue.index >= Audio.items.size()) {
      Audio.queue.index = Audio.items.size() - 1;
     }
     if (Audio.queue.locked() && Audio.queue.index < Audio.queue.baseLimit) {
      Browser.canvas.repaint();
      return;
     }
    }
    page.scroll(0, 1, gameAction);
    return;
   case 52:
    page.scrollBy(-w, 0, true, true);
    return;
   case 53:
    page.setAutoPlay(!page.isAutoPlay());
    break;
   case 54:
    page.scrollBy(w, 0, true, true);
    return;
   default:
    break;
  }
 }

 public final void stopLoading() {
  stopLoading(false, false);
 }

 // вставляет ожидающий символ мультитапа, если он подтверждён или истёк таймаут
 public final boolean commitPending(boolean force) {
  // A pending character is inserted at the cursor when forced or after 1000 ms of inactivity, and
  // true reports the insertion. The '*' one-shot capital is spent here.
  if (pendingChar != -1 && (force || System.currentTimeMillis() - stamp >= 1000L)) {
   editBuffer.insert(cursorPos, (char) pendingChar);
   cursorPos++;
   pendingChar = -1;
   measured = false;
   pendingClose = false;
   return true;
  }
  // measured also expires after the same 1000 ms timeout.
  if (measured && System.currentTimeMillis() - stamp >= 1000L) {
   measured = false;
  }
  return false;
 }

 public final void resize(boolean compact) {
  left = 0;
  // The view sits below whichever title and status bars exist; the soft-key bar is subtracted only
  // when a command bar is shown and the screen is not full screen.
  top = (Bridge.hasTitleBar() ? Bridge.barHeight : 0) + (Bridge.hasStatusBar() ? Bridge.barHeight : 0);
  viewWidth = Bridge.width;
  height = Bridge.height - (Browser.canvas.hasCommandBar() && !Config.fullScreen ? Bridge.softKeyHeight : 0) - top;
  if (compact) {
   fullHeight = height;
   int line = Config.lineHeight(0) + 3;
   height = Bridge.height - (Config.fullScreen ? 0 : Bridge.softKeyHeight) - (line << 2) - line - top - 1;
  }
  // remaining and copyPos are both set to the usable width, which is the view width minus the
  // scroll bar.
  remaining = copyPos = viewWidth - Config.scrollBarWidth;
 }
}
