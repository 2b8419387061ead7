package com.evnelor.telnet;

import com.evnelor.log.ConditionalLogger;
import com.evnelor.log.Logger;
import com.evnelor.log.MiscUtils;
import com.evnelor.util.StateHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Buffer for a terminal. The buffer keeps track of changes made to it by
 * maintaining the beginning and ending points of changes to the buffer.
 * <p>
 * Input bytes are processed as follows:
 * (1) an escape byte starts an escape sequence, which is buffered and parsed;
 * (2) a lead byte of a double-byte character is kept until the next byte;
 * (3) any other byte is written to the buffer or handled as a control
 * character.
 * <p>
 * Note: the escape flag ends when a command is parsed. A double-byte sequence
 * ends when it is completed or an illegal byte is found.
 */
public class TerminalBuffer {

  public static char filler = 0x1f;

  private boolean textDirty = false;

  // The flag that indicates the provided input is in an escape sequence.
  private boolean inEscape = false;

  private boolean inMultiByte = false;

  // The pending bytes for an incomplete escape sequence.
  private byte[] pendingBytes;
  private byte pendingHighByte = 0x00;

  // Current row. The row index starts from 0.
  private int currentRow;

  // Current cell array index. The index starts from 0.
  private int cursor = 0;

  // Rows and columns of visible screen.
  public int rowCount = 24;
  public int columnCount = 80;

  // Number of total rows scrolled off.
  private int scrollOffset = 0;

  // The current text attributes. It gets updated when the buffer processes a
  // escape code.
  private TextAttribute attributes;

  // Buffer for pending input.
  private ByteBuffer inputBuffer;

  // Array holds text and styles.
  private TerminalCell[] cells;

  // The unstyled text array.
  private char[] chars;

  private int bufferSize;

  public boolean styled;

  private String cachedText = "";

  private List<String> rowTexts = new ArrayList<String>();

  private Pattern escapePattern = null;

  // Bounds of the region changed while tracking.
  private boolean tracking;
  private int dirtyStart = -1;
  private int dirtyEnd = -1;
  private int dirtyMinCol = Integer.MAX_VALUE;
  private int dirtyMaxCol = Integer.MIN_VALUE;
  // Rows changed since the text was last read.
  private int dirtyMinRow = Integer.MAX_VALUE;
  private int dirtyMaxRow = Integer.MIN_VALUE;

  public final boolean wrapEnabled = false;

  StateHolder stateHolder = new StateHolder();

  /**
   * Creates a terminal buffer.
   */
  public TerminalBuffer(boolean store) {
    styled = store;
    bufferSize = rowCount * columnCount;
    chars = new char[bufferSize];
    attributes = (TextAttribute) TextAttribute.DEFAULT.clone();
    for( int i = 0; i < rowCount; i++ )
    { rowTexts.add(""); }

    for( int i = 0; i < chars.length; i++ )
    { chars[i] = ' '; }

    if( store )
    {
      cells = new TerminalCell[bufferSize];
      for( int i = 0; i < cells.length; i++ )
      { cells[i] = new TerminalCell(); }
    }
  }

  // Moves the cursor, never before the first cell, growing the arrays until they hold the cursor's
  // cell and the one after it.
  private void setCursor(int i) {
    cursor = Math.max(0, i);
    while( cursor + 1 >= chars.length )
    {
      chars = (char[]) MiscUtils.resizeArray(chars,
        ( chars.length * 2 ));
      if( styled )
      {
        int oldcnt = cells.length;
        cells = (TerminalCell[]) MiscUtils.resizeArray(cells, cells.length * 2);
        for( ; oldcnt < cells.length; oldcnt++ )
        { cells[oldcnt] = new TerminalCell(); }
      }
    }
  }

  public void setRow(int i) {
    currentRow = i;
    ConditionalLogger.debug(false, this.toString(), "Current row: " + i);
    adjustScroll();
  }

  public void adjustScroll() {
    if( currentRow >= rowCount )
    { scrollOffset = Math.max(scrollOffset, currentRow - rowCount + 1); }
    if( scrollOffset > 0 )
    {
      ConditionalLogger.debug(false, this.toString(), "First row exceeds "
        + "zero: " + scrollOffset);
    }
  }

  public boolean isTracking() {
    return tracking;
  }

  private void setTracking(boolean b) {
    tracking = b;
  }

  public int getDirtyStartRow() {
    return dirtyStart / columnCount;
  }

  public int getDirtyEndRow() {
    return dirtyEnd / columnCount;
  }

  public int getDirtyStartCol() {
    return dirtyMinCol;
  }

  public int getDirtyEndCol() {
    return dirtyMaxCol;
  }
  
  /**
   * Gets the text of the terminal buffer.
   * 
   * @return the text of the terminal buffer.
   */
  public String getText() {
    synchronized( this )
    {
      if( textDirty )
      {
        int rowIndex = 0;
        StringBuilder sb = new StringBuilder();
        StringBuilder single = new StringBuilder();
        for( int i = columnCount * scrollOffset, j =
          i + bufferSize, k = 0; i < j; i++ )
        {
          // Unchanged rows reuse their cached text.
          if( rowIndex < dirtyMinRow || rowIndex > dirtyMaxRow )
          {
            single.setLength(0);
            sb.append(rowTexts.get(rowIndex) + "\n");
            i += ( columnCount - 1 );
            k = 0;
            rowIndex++;
            continue;
          }

          if( chars[i] != filler )
          { single.append(chars[i]); }

          k++;
          if( k == columnCount )
          {
            rowTexts.set(rowIndex, single.toString());
            single.setLength(0);
            sb.append(rowTexts.get(rowIndex) + "\n");
            k = 0;
            rowIndex++;
          }
        }
        cachedText = sb.toString();
        textDirty = false;
      }
    }

    return cachedText;
  }

  // Clears cells of given range.
  private void clearCells( int i, int j ) {
    if( !styled )
    { return; }

    synchronized( cells )
    {
      for( int k = i; k <= j; k++ )
      {
        try
        {
          cells[k].setAttribute(TextAttribute.DEFAULT);
          cells[k].character = ' ';
        }
        catch( ArrayIndexOutOfBoundsException e )
        { break; }
      }
    }
  }

  /**
   * Writes a double-width character at the cursor, followed by a filler cell.
   */
  public void writeChar( char c ) {
    ConditionalLogger.debug(false, this.toString(), "Cmd: char " + c);
    chars[cursor] = c;
    chars[cursor + 1] = filler;
    if( styled )
    {
      synchronized( cells )
      {
        cells[cursor].character = c;
        cells[cursor].setAttribute(attributes);
        cells[cursor + 1].character = filler;
        cells[cursor + 1].setAttribute(attributes);
      }
    }
    dirtyMinRow = Math.min(dirtyMinRow, ( cursor / columnCount ));
    dirtyMaxRow = Math.max(dirtyMaxRow, ( cursor / columnCount ));
    if( tracking )
    {
      dirtyStart = Math.min(cursor, dirtyStart);
      dirtyEnd = Math.max(( cursor + 1 ), dirtyEnd);
      dirtyMinCol = Math.min(dirtyMinCol, ( cursor % columnCount ));
      dirtyMaxCol = Math.max(dirtyMaxCol, ( cursor % columnCount ));
    }
    setCursor(cursor + 2);
  }

  /**
   * Writes a single-width character at the cursor.
   */
  public void putChar( char c ) {
    try
    {
      ConditionalLogger.debug(false, this.toString(), "Cmd: char " + c
        + "(" + (byte) c + ")");
      chars[cursor] = c;
      if( styled )
      {
        synchronized( cells )
        {
          cells[cursor].character = c;
          cells[cursor].setAttribute(attributes);
        }
      }
      dirtyMinRow = Math.min(dirtyMinRow, ( cursor / columnCount ));
      dirtyMaxRow = Math.max(dirtyMaxRow, ( cursor / columnCount ));
      if( tracking )
      {
        dirtyStart = Math.min(cursor, dirtyStart);
        dirtyEnd = Math.max(cursor, dirtyEnd);
        dirtyMinCol = Math.min(dirtyMinCol, ( cursor % columnCount ));
        dirtyMaxCol = Math.max(dirtyMaxCol, ( cursor % columnCount ));
      }
    }
    catch( ArrayIndexOutOfBoundsException e )
    { }
    setCursor(cursor + 1);
  }

  /**
   * Starts tracking changes.
   */
  public void startTracking() {
    setTracking(true);
    dirtyStart = Integer.MAX_VALUE;
    dirtyEnd = -1;
    dirtyMinCol = Integer.MAX_VALUE;
    dirtyMaxCol = Integer.MIN_VALUE;
  }

  /**
   * Returns the text changes. The dirty buffer tracking is stopped.
   */
  public String getChangedText() {
    setTracking(false);
    if( dirtyStart == Integer.MAX_VALUE || dirtyEnd == -1 )
    { return null; }

    StringBuilder sb = new StringBuilder();
    int i = 0;
    int k;
    for( k = dirtyStart % columnCount, i = dirtyStart;
      i <= dirtyEnd;
      i++ )
    {
      if( chars[i] != filler )
      { sb.append(chars[i]); }
      k++;
      if( k == columnCount )
      {
        sb.append('\n');
        k = 0;
      }
    }
    return sb.toString();
  }

  private void newLine() {
    ConditionalLogger.debug(false, this.toString(), "Cmd: new line");
    setRow(currentRow + 1);
    setCursor(( cursor % columnCount ) + ( currentRow * columnCount ));
  }

  private void scrollDown() {
    ConditionalLogger.debug(false, this.toString(), "Cmd: scroll down");
    for( int i = ( rowCount - 1 ) + scrollOffset; i > scrollOffset; i-- )
    {
      System.arraycopy(chars, (( i - 1 ) * columnCount),
        chars, ( i * columnCount ), columnCount);
      if( styled )
      {
        System.arraycopy(cells, (( i - 1 ) * columnCount),
          cells, ( i * columnCount ), columnCount);
      }
    }
    Arrays.fill(chars, scrollOffset * columnCount,
      (( scrollOffset + 1 ) * columnCount), ' ');
    if( styled )
    {
      for( int i = scrollOffset; i < (
        ( scrollOffset + 1 ) * columnCount );
        i++ )
      { cells[i] = new TerminalCell(); }
    }
    if( tracking )
    {
      dirtyStart = 0;
      dirtyEnd = ( chars.length - 1 );
      dirtyMinCol = 0;
      dirtyMaxCol = ( columnCount - 1 );
    }
    dirtyMinRow = 0;
    dirtyMaxRow = ( rowCount - 1 );
  }

  private void carriageReturn() {
    ConditionalLogger.debug(false, this.toString(), "Cmd: Return");
    setCursor(currentRow * columnCount);
  }

  private void moveTo( int r, int c ) {
    r += scrollOffset;
    setRow(r);
    setCursor((( r ) * columnCount) + c);
  }

  private void eraseToEnd() {
    ConditionalLogger.debug(false, this.toString(), "Cmd: Erase to end");
    int end = ( ( currentRow + 1 ) * columnCount ) - 1;
    for( int i = cursor; i <= end; i++ )
    {
      if( i >= chars.length )
      {
        return;
      }
      chars[i] = ' ';
      dirtyMinRow = Math.min(dirtyMinRow, ( i / columnCount ));
      dirtyMaxRow = Math.max(dirtyMaxRow, ( i / columnCount ));
      if( tracking )
      {
        dirtyStart = Math.min(i, dirtyStart);
        dirtyEnd = Math.max(i, dirtyEnd);
        dirtyMinCol = Math.min(dirtyMinCol, ( i % columnCount ));
        dirtyMaxCol = Math.max(dirtyMaxCol, ( i % columnCount ));
      }
    }
    clearCells(cursor, end);
  }

  /**
   * Clears the whole buffer and resets every cell to the default attribute.
   */
  void clearScreen() {
    for( int i = 0; i < chars.length; i++ )
    {
      chars[i] = ' ';
      dirtyMinRow = Math.min(dirtyMinRow, ( i / columnCount ));
      dirtyMaxRow = Math.max(dirtyMaxRow, ( i / columnCount ));
      if( tracking )
      {
        dirtyStart = Math.min(i, dirtyStart);
        dirtyEnd = Math.max(i, dirtyEnd);
        dirtyMinCol = Math.min(dirtyMinCol, ( i % columnCount ));
        dirtyMaxCol = Math.max(dirtyMaxCol, ( i % columnCount ));
      }
    }
    if( styled )
    { clearCells(0, ( cells.length - 1 )); }
  }

  /**
   * Parses the escape sequence that follows an escape byte at the buffer's
   * position, and moves the position past the parsed command. An unknown
   * sequence at the end of the input is kept for the next feed.
   * 
   * @return false if the buffer is empty or the sequence is incomplete.
   */
  boolean parseEscape( ByteBuffer buffer )
  {
    if( buffer.remaining() == 0 )
    { return false; }

    String escape;
    int len = Math.min(15, buffer.remaining());
    byte[] data = new byte[len];
    buffer.get(data, 0, len);
    escape = ByteConverter.getInstance().decode(data, 0, len);
    ConditionalLogger.debug(false, this.toString(), "ParseCmd: string '"
      + escape + "'");

    if( escapePattern == null )
    {
      final String regex
        = "^\\[(?:(?>(?>(?>\\d*;)*\\d+)?)m|(?>(?>(\\d+);(\\d+))?)H|K|2J)";
      escapePattern = Pattern.compile(regex);
    }

    int popChars = 2;
    if( escape.startsWith("[K") )
    {
      ConditionalLogger.debug(false, this.toString(), "ParseCmd: [K");
      eraseToEnd();
    }
    else if( escape.startsWith("[m") )
    {
      ConditionalLogger.debug(false, this.toString(), "ParseCmd: [m");
      attributes.applyFrom(AnsiAttributes.DEFAULT);
    }
    else if( escape.startsWith("M") )
    {
      ConditionalLogger.debug(false, this.toString(), "ParseCmd: [m");
      scrollDown();
      popChars = 1;
    }
    else
    {
      Matcher matcher = escapePattern.matcher(escape);
      if( matcher.find() )
      {
        final String seq = matcher.group();
        ConditionalLogger.debug(false, this.toString(), "ParseCmd: "
          + seq);
        if( seq.endsWith("2J") )
        {
          moveTo(0, 0);
          clearScreen();
        }
        else if( seq.length() > 1 )
        {
          final char action = seq.toCharArray()[seq.length() - 1];
          if( action == 'm' )
          {
            AnsiAttributes newattr;
            if( seq.length() == 2 ) //"ESC[m"
            { newattr = AnsiAttributes.DEFAULT; }
            else
            {
              String[] attrs = seq.substring(1, matcher.end() - 1).split(";");
              newattr = new AnsiAttributes(attrs);
            }
            attributes.applyFrom(newattr);
          }
          else if( action == 'H' )
          {
            if( matcher.group(1) == null )
            {
              ConditionalLogger.debug(false, this.toString(), "Cmd: "
                + "move to home");
              setCursor(( scrollOffset * columnCount ) + 0);
              setRow(scrollOffset + 0);
            }
            else
            {
              int row = Integer.parseInt(matcher.group(1)) - 1;
              int col = Integer.parseInt(matcher.group(2)) - 1;
              ConditionalLogger.debug(false, this.toString(), "Cmd: "
                + "move to (" + row + "," + col + ")");
              moveTo(row, col);
            }
          }
        }
        popChars = matcher.end();
      }
      else
      {
        if( buffer.position() == buffer.limit() )
        {
          Logger.warn(this.toString(), "ParseCmd: unknown command "
            + escape);
          pendingBytes = new byte[len];
          System.arraycopy(data, 0, pendingBytes, 0,
            pendingBytes.length);
          return false;
        }
        else
        {
          Logger.warn(this.toString(), "ParseCmd: unknown command "
            + escape);
          popChars = escape.indexOf(0x1b);
          // No ESC in sight: drop what was read rather than parse the same ESC again.
          if( popChars < 0 )
          { popChars = len; }
        }
      }
    }

    int offset = len - popChars;
    ((Buffer) buffer).position(buffer.position() - offset);
    return true;
  }

  /**
   * Puts a byte to the buffer. The byte either starts or completes a
   * double-byte character, or is handled as a control character, or is
   * written as a single character.
   * 
   * @param b
   *          the byte.
   */
  void processByte( byte b ) {
    int c = MiscUtils.toUnsigned(b);
    boolean normal;

    // Lead byte of a double-byte character:
    if( !inMultiByte && Big5ToUnicode.isLeadByte(c) )
    {
      normal = false;
      inMultiByte = true;
      pendingHighByte = b;
    }
    else if( inMultiByte )
    {
      normal = false;
      inMultiByte = false;

      // Multi-byte processing.
      if( Big5ToUnicode.isTrailByte(c) )
      {
        writeChar(Big5ToUnicode.toUnicode(pendingHighByte, b));
      }
      else if( Big5ToUnicode.isLeadByte(c) )
      {
        inMultiByte = true; // Keep waiting for next byte.
        putChar((char) pendingHighByte);
        pendingHighByte = b;
      }
      else
      {
        putChar((char) pendingHighByte);
        putChar((char) b);
      }
    }
    else
    { normal = true; }

    if( !normal )
    { return; }

    // Display character:
    char ch = (char) b;
    switch( ch )
    {
      case '\n':
        newLine();
        break;
      case '\r':
        carriageReturn();
        break;
      case '\b':
        ConditionalLogger.debug(false, this.toString(), "Cmd: Backspace");
        setCursor(cursor - 1);
        break;
      case 0x07:// bell
        bellRang = true;
        break;
      default:
        putChar(ch);
    }
  }

  public boolean bellRang;

  /**
   * Feeds the socket data into the buffer.
   * 
   * @param data
   *          the data.
   * @param offset
   *          offset in the byte array
   * @param count
   *          number of bytes to feed.
   */
  public void feed( byte[] data, int offset, int count )
  {
    if( !textDirty )
    {
      dirtyMinRow = Integer.MAX_VALUE;
      dirtyMaxRow = Integer.MIN_VALUE;
    }
    synchronized( this )
    {
      textDirty = true;

      int size = count;
      if( pendingBytes != null )
      { size += pendingBytes.length; }

      if( inputBuffer == null || inputBuffer.capacity() < size )
      {
        ConditionalLogger.info(false, this.toString(), "Buffer size is not"
          + " enough, allocate...");
        if( inputBuffer != null )
        { ((Buffer) inputBuffer).clear(); }

        inputBuffer = ByteBuffer.allocate(size);
      }

      ((Buffer) inputBuffer).clear();

      if( pendingBytes != null )
      {
        inputBuffer.put(pendingBytes, 0, pendingBytes.length);
        inputBuffer.put(data, offset, count);
        ((Buffer) inputBuffer).flip();
        count += pendingBytes.length;
        pendingBytes = null;
      }
      else
      {
        inputBuffer.put(data, offset, count);
        ((Buffer) inputBuffer).flip();
      }

      while( inputBuffer.position() < count )
      {
        int prim = inputBuffer.get() & 0xff;
        if( prim == -1 )
        { break; }
        byte next = (byte) prim;

        if( next == 0x1b )
        { inEscape = true; }

        if( !inEscape )
        {
          processByte(next);
        }
        else
        {
          if( next != 0x1b )
          {
            ((Buffer) inputBuffer).position(inputBuffer.position() - 1);
            inputBuffer.put(next);
            ((Buffer) inputBuffer).position(inputBuffer.position() - 1);
          }
          if( !parseEscape(inputBuffer) )
          { break; }
          inEscape = false;
        }
      }

      if( scrollOffset > 0 )
      {
        Logger.info(this.toString(), "First row changed, move buffer... "
          + "first row:"
          + scrollOffset + ", current row:" + currentRow);
        int length = Math.min(chars.length
          - ( scrollOffset * columnCount ),
          bufferSize);
        System.arraycopy(chars, scrollOffset * columnCount, chars,
          0, length);
        Arrays.fill(chars, length, chars.length, ' ');
        if( styled )
        {
          System.arraycopy(cells, scrollOffset * columnCount,
            cells, 0, length);
          for( int i = length; i < cells.length; i++ )
          { cells[i] = new TerminalCell(); }
        }
        setRow(currentRow - scrollOffset);
        dirtyMinRow = 0;
        dirtyMaxRow = ( rowCount - 1 );
        setCursor(cursor - ( scrollOffset * columnCount ));
        scrollOffset = 0;
      }
    }
  }
}
