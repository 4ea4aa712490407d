package com.nokia.mid.appl.emcl2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.nokia.mid.appl.emcl2.stream.ChunkedOutputStream;

public class MailUtil
{
  /**
   * Shared work area for the scanning methods below, most of which read it directly.
   */
  public static byte[] buffer = new byte[27001];
  public static StreamConnection connection;
  public static ByteArrayInputStream bufferInput;
  public static DataInputStream dataIn;
  public static ChunkedOutputStream bufferStream;
  public static DataOutputStream dataOut;
  public static DataOutputStream netOut;
  
  public static DataInputStream netIn;
  
  static String[] labels = new String[8];
  
  static short[] labelIds = new short[8];
  /**
   * -1 means no labels. buildLabelList shows the first count entries of labelIds.
   */
  static int count = -1;
  
  public static String defaultCharset = "US-ASCII";
  public static String fallbackCharset;
  
  public static String localAddress;
  public static boolean connected = false;
  
  static 
  {
    // bufferInput wraps buffer itself, so bytes written into buffer are what dataIn reads.
    bufferInput = new ByteArrayInputStream(buffer);
    dataIn = new DataInputStream(bufferInput);
    bufferStream = new ChunkedOutputStream();
    dataOut = new DataOutputStream(bufferStream);
  }
private MailUtil()
{
  
}
  /**
   * Closes the connection and resets its state
   */
  public static void closeConnection()
  {
    // Any error from close, including one from a null connection, is ignored. The finally block
    // still clears the reference and the flag.
    try
    {
      connection.close();
      
    } catch(Exception e)
    {
      
    }
    finally
    {
      connection = null;
      System.gc();
      connected = false;
    }
  }
  
  
  /**
   * Index Of String using Buffer, start and end
   * 
   * @param aBuffer
   * @param aString
   * @param start
   * @param length
   * @return
   */
  // Searching String based on index (start, length)
  public static int indexOfString(byte[] aBuffer, String aString, int start, int length)
  {
    // length is an exclusive end index, and the result is the position where the match starts, or
    // -1. Characters are compared with signed bytes, so only ASCII text matches. aString must not
    // be empty.
    int stringLength = aString.length();
    int count = 0;
    
    int i;
    char ch = aString.charAt(0);
    for(i = start; i < length; i++)
    {
      i = indexOfChar(aBuffer, ch, i, length);
      
      
      if(i<=-1)
        return -1;
      int j = 1;
      
      for(j=1; j < stringLength;j++)
      {
        if( i + j >= length)
          return -1;
        if(aString.charAt(j) != aBuffer[i + j] )
        {
          i+= j - 1;
          break;
        }
      }
      
      // Check Continuation
      if(j == stringLength)
      {
        return (i);
      }
      
    }
    
    return -1;
  }
  
  
  
  /**
   * Join Shorter Items
   * 
   * @param aValue
   * @param aCount
   * @param max_length
   * @return
   */
  public static String joinShortItems (String aValue, int aCount, int max_length)
  {
    // Keeps, in order, at most aCount addresses no longer than max_length, joined by commas.
    // Longer ones are skipped, not cut: "a,bbbb,c" with 2 and 3 gives "a,c".
    String output = "";
    aValue.replace(';',',');
    String[] addrs = splitAddresses(aValue);
    int index = 0;
    int added = 0;
    
    for(index  = 0;index<addrs.length && added < aCount;index++)
    {
      if(addrs[index].length() <= max_length)
      {
        
        if(added == 0)
          output = addrs[index];
        else
        {
          output = output + "," + addrs[index];
        }
        added+=1;
      }
            
    }
    
    return output;
  }
  
  /**
   * Return the Index of a character in the Buffer
   * 
   * @param aBuffer
   * @param aChar
   * @param beginIndex
   * @param endIndex
   * @return 
   */
  public static int indexOfChar(byte[] aBuffer, char aChar, int beginIndex, int endIndex)
  {
    // endIndex is exclusive. The byte at beginIndex is read before the bound is tested, so
    // beginIndex must be a valid index into aBuffer.
    while(!(aChar == aBuffer[beginIndex]) && beginIndex < endIndex)
    {
      beginIndex+=1;
    }
    
    if(beginIndex >= endIndex)
    {
      return -1;
    }
    return beginIndex;
     
  }
  
  // Searches the buffer backwards from pos for aChar
  public static int lastIndexOfChar(char aChar, int pos)
  {
    // Always searches MailUtil.buffer. pos itself is checked, and -1 means not found.
    while((pos > -1) && (aChar != MailUtil.buffer[pos]))
    {
      pos--;
    }
    return pos;
  }

  
  /**
   * Get First Address FROM the list
   * Split the String until the first "," or ";"
   * 
   * @param aAddresses
   */
  public static String firstAddress(String aAddresses)
  {
    String address;
    // ';' is a separator like ','. The result is not trimmed, and a list without a separator is
    // returned whole.
    aAddresses = aAddresses.replace(';', ','); 
    //subString will throw an execption if the given argument is greater than string length
    if(aAddresses.indexOf(',')>-1)
      address = aAddresses.substring(0,aAddresses.indexOf(','));
    else
     address = aAddresses; 
    return address;
  }
  
  /**
   * Count the number of addresses in a list of addresses
   * 
   * @param aAddressList
   *      addresses separated by "," or ";"
   * @return
   *      the number of address in the list 
   */
  public static int countAddresses(String aAddressList)
  {
    // Counts separators plus one for non-empty input, and empty items count. "" gives 0, "a,,b"
    // gives 3 and "a," gives 2.
    int count = 0;    
    aAddressList = aAddressList.replace(';' , ',');
    
    for(int position=0;position<aAddressList.length();position++)  
    {      
      if(aAddressList.charAt(position) == ',')
        count+=1;
    }
    
    if(aAddressList.length()>0)
      count+=1;
    
    return count; 
    
  }
      
  /**
   * Get addresses into array from a list of addresses
   * 
   * @param pAddressList
   *        addresses separated by "," or ";"
   *        
   * @return
   *        an array of addresses, number = countAddresses(pAddressList)
   */
  public static String[] splitAddresses(String pAddressList)
  {
    int posIndexList      = 0;
    int index             = 0;
    int addressListLength = 0;
    int comaIndex         = -1;
    int fromIndex         = 0;
    int endIndex          = 0;
    String[] pAddresses   = null; 
    
    
    pAddressList        = pAddressList.replace(';',',');
    addressListLength   = countAddresses(pAddressList);
    
    // Empty input still yields a one-element array holding "", so element 0 can always be read.
    // Items keep their spaces: "a; b" gives "a" and " b".
    if(addressListLength>0)
    {
      pAddresses = new String[addressListLength];
      fromIndex = 0;
      comaIndex = -1;
      for(index = 0; index < addressListLength; index++)
      {
        
        comaIndex = pAddressList.indexOf(',',fromIndex);
        
        if(comaIndex > -1)
          endIndex = comaIndex;
        else
          endIndex = pAddressList.length();
        
        pAddresses[index] = pAddressList.substring(fromIndex,endIndex);
        // Equal to endIndex + 1, the first character after the separator.
        fromIndex = fromIndex + (endIndex - fromIndex) + 1;
      }
      
    }
    else
    {
      pAddresses = new String[1];
      pAddresses[0] = "";
    }
    
      
    return pAddresses;
    
  }
  
  /**
   * Finds aString in the buffer between beginIndex and endIndex, ignoring case
   * 
   * @param aString
   * @param beginIndex
   * @param endIndex
   * @return the position found or -1
   */
  public static int indexOfIgnoreCase(String aString, int beginIndex, int endIndex)
  {
    // Searches MailUtil.buffer. endIndex bounds only where a match may start, and the compared
    // bytes may run past it. Only ASCII A-Z in the buffer are folded to lower case.
    int index           = 0;
    String aStringLower = aString.toLowerCase();
    int indexWordBufLower;
    int indexValue;
    
    if(beginIndex < 0 || endIndex < 0)
      return -1;
      
    while(beginIndex < endIndex)
    {
      index = 0;
      while(index < aStringLower.length())
      {
        indexWordBufLower = buffer[beginIndex + index];
        indexValue = aStringLower.charAt(index);
        if( indexWordBufLower >= 0x41 && indexWordBufLower <= 0x5A)
        {
          indexWordBufLower = indexWordBufLower + 0x20;
        }
        
        if(indexValue != indexWordBufLower)
          break;
        
        index+=1;
      }
      
      if(index == aStringLower.length())
        return beginIndex;
      
      beginIndex+=1;
      
    }
    
    return -1;
    
    
  }
  
  // Checks whether the buffer holds aChar at position index
  public static boolean matchesCharAt(char aChar, int index)
  {
    if (aChar == MailUtil.buffer[index])
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Return true if word pattern is in the Buffer at position index
   * 
   * @param pWord
   * @param index
   * @return boolean
   */
  public static boolean matchesAt(String pWord, int index)
  {
    // index + pWord.length() must not exceed buffer.length.
    int lengthWord    = pWord.length();
    for( int i        =0; i < lengthWord;i++)
    {
      if( pWord.charAt(i) != buffer[index + i])
        return false;
    }
    
    return true;
  }
  
  /**
   * Return true if wordBuf match pWord pattern in the Buffer at position index
   * 
   * @param pWord
   * @param index
   * @return boolean
   */
  public static boolean matchesAtIgnoreCase(String pWord, int index)
  {
    // Only A-Z in the buffer are folded. index + pWord.length() must stay within the buffer.
    int lengthWord = pWord.length();
    String pWordLower = pWord.toLowerCase();
    for (int i = 0; i < lengthWord; i++)
    {
      int indexWordBufLower = buffer[index + i];
      if (indexWordBufLower >= 0x41 && indexWordBufLower <= 0x5A)
      {
        indexWordBufLower = indexWordBufLower + 0x20;
      }
      
      if ( pWordLower.charAt(i) != indexWordBufLower)
        return false;
    }
    return true;
  }
  
  /**
   * Extract int value from the buffer between begin and end pos and return it.
   * only 0-9 and '-' characters are used, other characters are ignored
   * 
   * @param beginIndex
   * @param aEndIndex
   * @return 
   */
  public static int parseIntRange(int beginIndex, int aEndIndex)
  {
    // aEndIndex is inclusive. A '-' anywhere makes the result negative, and other bytes are
    // skipped: "1-2" gives -12 and "12a3" gives 123. Values beyond the int range wrap.
    int index       = beginIndex;
    int value       = 0;
    boolean negative = false; 
    
    while(index <= aEndIndex)
    {
      
      if(buffer[index] >= 0x30 && buffer[index] <= 0x39)
      {
        value = value * 10; 
        value = value + (buffer[index] - 0x30);
      }else if (buffer[index] == 0x2D) // -
      {
        negative = true;
      }
      else
      {
        new AppException("");
      }
      
      index+=1;
    }
    
    if(negative)
      value = -value;
    
    return value;
  }
  
  
  
  /**
   * Record String into buffer
   * 
   * 
   * @param pString
   * @param pPos
   * @param pRecordEOL
   * @return the position after the written data
   */
  public static int writeString(String pString, int pPos, boolean pRecordEOL)
  {
    
    // Each char is cut to its low byte. The caller must leave room for the string plus two bytes
    // when pRecordEOL is set: "OK" at 10 with EOL fills 10..13 and returns 14. A null string
    // writes nothing, not even the line end.
    if(pString != null)
    {
      int sLength = pString.length();
      for (int i=0;i<sLength;i++)
      {
        buffer[pPos++] = (byte) pString.charAt(i);
      }
      if(pRecordEOL)
      {
        buffer[pPos++] = 0x0D;
        buffer[pPos++] = 0x0A;
      }
    }
    return pPos;
  }
  

  
  /**
   * Show alert with alert type INFO
   * 
   * @param pMessage
   * @param aNextViewOrNull
   */
  public static void showAlert(String pMessage, Displayable aNextViewOrNull)
  {
    showAlert(pMessage,aNextViewOrNull,AlertType.INFO);
  }
    
  
  /**
   * Show Alert with UI Alert type
   * 
   * @param pMessage
   * @param aNextViewOrNull
   * @param aAlertType
   */
  public static void showAlert (String pMessage, Displayable aNextViewOrNull, AlertType aAlertType)
  {
    // Default display time of 2000 ms.
    showAlert(pMessage,aNextViewOrNull,aAlertType,2000);
  }

  /**
   * Show Alert UI with provided Alert Type for duration set in timeout
   * 
   * @param aMessage
   * @param aNextViewOrNull
   * @param aAlertType
   * @param aTimeOut
   */
  public static void showAlert(String aMessage,
                  Displayable aNextViewOrNull,
                  AlertType aAlertType,
                  int aTimeOut)
  {
    Alert alert = new Alert("", aMessage, null, aAlertType);
    alert.setTimeout(aTimeOut);
    EMCL2.display.setCurrent(alert, aNextViewOrNull);
  }
  
  /**
   * Escapes backslashes and double quotes with a backslash
   * 
   * @param pText
   * @return
   */
  public static String escapeQuotes(String pText)
  {   
    // Backslashes are doubled first, because doing the quotes first would double the backslashes
    // just inserted. a"b\c becomes a\"b\\c.
    int quotePositionIndex    = pText.indexOf("\\",0);
    
    while(quotePositionIndex > -1)
    {
      pText = pText.substring(0,quotePositionIndex) + "\\" + pText.substring(quotePositionIndex,pText.length());
      // Adding 2 steps over both the inserted backslash and the one found.
      quotePositionIndex = pText.indexOf("\\",quotePositionIndex+2);
    }
    
    quotePositionIndex = pText.indexOf("\"",0);
    
    while(quotePositionIndex > -1)
    {
      pText = pText.substring(0,quotePositionIndex) + "\\" + pText.substring(quotePositionIndex,pText.length());
      quotePositionIndex = pText.indexOf("\"",quotePositionIndex + 2);
    }
      
    return pText;
  }
  
  /**
   * Decodes a header without a length limit
   */
  public static String decodeHeader(byte[] aBuffer, int aBeginIndex, int aEndIndex, String aHeaderCs, String aMessageCs)
  {
    return decodeHeader(aBuffer, aBeginIndex, aEndIndex, aHeaderCs, aMessageCs, -1);
  }
  
  /**
   * Decodes the header held in aBuffer between aBeginIndex and aEndIndex.
   * 
   * Encoded words ("=?" ... "?Q?" / "?B?" ... "?=") are decoded with the header
   * charset, else the charset named in the word, else the message charset,
   * else the fallback charset. Text without encoded words is decoded with the
   * message charset, else the header charset, else the fallback charset.
   * 
   * @param aBeginIndex
   *          start position to decode
   * @param aEndIndex
   *          end position to decode
   * @param aMaxLength
   *          maximum length of the result, -1 for no limit; longer results
   *          are cut and get a marker from LangStrings appended
   * @return
   *        the decoded header string
   */
  public static String decodeHeader(byte[] aBuffer, int aBeginIndex, int aEndIndex, String aHeaderCs, String aMessageCs, int aMaxLength)
  {
    String result = "";
    // This check applies only when aBeginIndex is not negative.
    if (aBeginIndex > -1 && (aEndIndex - aBeginIndex) < 0 ) 
    {
      return "";
    }
      
    // Both markers must occur somewhere in the range. Otherwise the whole range is decoded below
    // as one plain string.
    if(indexOfString(aBuffer,"=?",aBeginIndex,aEndIndex) > -1 && indexOfString(aBuffer,"?=",aBeginIndex,aEndIndex) > -1)
    {
      // position of the current encoding marker, the loop stops once none is left
      int marker = 1;
      int wordEnd;
      int wordStart;
      String bufferString = null;
      String cS;
      
      // One pass per encoded word. pos moves to wordEnd + 2, just past the closing "?=". The loop
      // ends when neither a Q nor a B marker is left (marker drops below 1) or when pos reaches
      // aEndIndex, which is an exclusive bound in this branch.
      for(int pos = aBeginIndex; marker > 0 && pos < aEndIndex; pos = wordEnd + 2)
      {
        bufferString = null;
        wordStart = indexOfString(aBuffer,"=?",pos,aEndIndex);
        marker = indexOfString(aBuffer,"?Q?",pos,aEndIndex);
        if(marker < 0)
        {
          marker = indexOfString(aBuffer,"?q?",pos,aEndIndex);
        }
        if(marker > -1 && wordStart > -1 && (marker < wordStart || indexOfChar(aBuffer,'?',wordStart + 2,aEndIndex) != marker))
        {
          marker = -1;
        }
        // cS is chosen before the encoding is known, and the B branch chooses it again from its
        // own marker. The charset named in the word is the text between "=?" and the marker, such
        // as "UTF-8" in "=?UTF-8?Q?".
        if(aHeaderCs!=null)
          cS = aHeaderCs;
        else if(wordStart + 2 < marker)
          cS = new String(aBuffer, wordStart + 2, marker - wordStart - 2);
        else if(aMessageCs!=null)
          cS = aMessageCs;
        else
          cS = fallbackCharset;
        
        wordEnd = indexOfString(aBuffer,"?=",marker + 3,aEndIndex);
        
        if(marker > pos)
        {
          if(wordEnd > -1)
          {
            bufferString = new String(aBuffer, marker + 3, wordEnd - marker - 3);
            
            byte[] temp = bufferString.getBytes();

            //replace underscores with spaces
            for (int i = 0; i < temp.length; i++)
            {
              if (temp[i] == '_')
              {
                temp[i] = ' ';
              }
            }
            
            int iIndex = TransferDecoder.decodeQuotedPrintable(temp,0,temp.length);
           
            // The charset is tried in this order: cS, then defaultCharset, then the platform
            // default. An unknown or null charset name therefore never stops decoding.
            try
            {
              bufferString = new String(temp, 0, iIndex, cS);
            }            
            catch (Exception e)
            {
              try
              {
                bufferString = new String(temp, 0, iIndex, defaultCharset);
              } 
              catch (Exception e2)
              {
                bufferString = new String(temp, 0, iIndex);
              }
            }
          }else
           {
            // Without a closing "?=", the range from "=?" to the end is kept undecoded, and marker
            // = -1 ends the loop.
            try    
            {
              bufferString = new String(aBuffer, wordStart, aEndIndex - wordStart, fallbackCharset);
            }catch(Exception e)
            {
              bufferString = new String(aBuffer, wordStart, aEndIndex - wordStart);
            }
            marker = -1;
            }
        }else
        {
          marker = indexOfString(aBuffer,"?B?",pos,aEndIndex);
          if(marker < 0)
          {
            marker = indexOfString(aBuffer,"?b?",pos,aEndIndex);
          }
          if(aHeaderCs!=null)
            cS = aHeaderCs;
          else if(wordStart + 2 < marker)
            cS = new String(aBuffer, wordStart + 2, marker - wordStart - 2);
          else if(aMessageCs!=null)
            cS = aMessageCs;
          else
            cS = fallbackCharset;
          wordEnd = indexOfString(aBuffer,"?=",marker + 3,aEndIndex);
          
          // When there is no B marker either, the rest of the range from pos is taken as raw
          // bytes, and the negative marker stops the loop.
          if(marker < 0)
          {
            bufferString = new String(aBuffer, pos, aEndIndex - pos);
          }
          else if(wordEnd < 0)
          {
            bufferString = new String(aBuffer, wordStart, aEndIndex - wordStart);
            marker = -1;
          }
          else if(marker > pos)
          {
            byte[] temp = new String(aBuffer, marker + 3, wordEnd - marker - 3).getBytes();
            int iIndex = TransferDecoder.decodeBase64(temp, 0, temp.length);
            
            try
            {
              bufferString = new String(temp, 0, iIndex, cS);
            } catch (Exception e)
            {
              try
              {
                bufferString = new String(temp, 0, iIndex, defaultCharset);
              } catch (Exception e1)
              {
                bufferString = new String(temp, 0, iIndex);
              }
            }
          }
        }
        
        // Plain text between the previous word and this "=?" is appended before the decoded word,
        // in fallbackCharset. Whitespace between adjacent encoded words is kept as well.
        if(pos > -1 && wordStart < aBuffer.length)
        {
          if(pos < wordStart)
          { 
            try
            {
              result = result + new String(aBuffer,pos,wordStart - pos, fallbackCharset);
            } catch(Exception e)
            {
              result = result + new String(aBuffer,pos,wordStart - pos);
            }
          }
        }
        if(bufferString != null)
          result += bufferString;
        
      }
      
      // In this branch the limit counts decoded characters after all words are joined, and the
      // marker from LangStrings comes on top of aMaxLength.
      if(aMaxLength > -1 && result.length()> aMaxLength)
      {
        result = result.substring(0, aMaxLength) + LangStrings.getString(10);
        System.gc();
      }
      return result;
    }
    
    boolean ellipsized = false;
    
    String cS;
    if(aHeaderCs==null && aMessageCs==null)
      cS = fallbackCharset;
    else if(aMessageCs!=null)
      cS = aMessageCs;
    else cS = aHeaderCs;
    
    // Here aEndIndex is inclusive, so the cut keeps aMaxLength + 1 bytes: begin 0, end 9 and limit
    // 5 keep bytes 0..5. The limit counts bytes, so a multi-byte charset yields fewer characters.
    if (aMaxLength > -1 && (aEndIndex - aBeginIndex + 1) > aMaxLength)
    {
      aEndIndex = aBeginIndex + aMaxLength;
      ellipsized = true;
    }
    
    
    try
    {
      result =
              new String(aBuffer, aBeginIndex, aEndIndex - aBeginIndex + 1, cS);
    } 
    catch (Exception e) 
    {
      try 
      {
        result = new String(aBuffer, aBeginIndex, aEndIndex - aBeginIndex + 1, defaultCharset);
      } 
      catch (Exception e1) 
      {
        result = new String(aBuffer, aBeginIndex, aEndIndex - aBeginIndex + 1);
      }
    }
    
    if (ellipsized) {
      result += LangStrings.getString(10);
    }
    
  	return result;
    
  }
  
  /**
   * Skips characters, since Reader.skip counts characters. It stops when a skip returns 0 or an
   * IOException occurs, and returns the number skipped, which may be fewer than asked.
   */
  public static final long skipFully(InputStreamReader rd, long bytes) 
  {
    long len = 0;
    long cnt = 0;
    try
    {
      do 
      {
        cnt = rd.skip(bytes-len);
        len+=cnt;
      } while(cnt != 0 && len < bytes);
    } 
    catch (IOException e1)
    {
    }
    return len;
  }
  
  
  /**
   * Extract Email Addresses from a string
   * 
   */
  public static String extractAddresses(String pAddresses, boolean pExtractAlso)
  {
    StringBuffer addresses  = new StringBuffer(200);
    boolean comma           = false;
    // len is the last index and the loop runs while pos < len, so a one-character input extracts
    // nothing.
    int len                 = pAddresses.length() - 1;
    int pos                 = 0;
    char extractedAccount;

    while(pos < len)
    {
      // An exception inside one step is dropped, and scanning goes on from the current pos.
      try{
      extractedAccount = pAddresses.charAt(pos);
      
      if(extractedAccount == '<')
      {
        int sPos = pos + 1;
        
        // Repeated '<' are skipped, so "<<a@b>" yields "a@b".
        while(sPos <= len && pAddresses.charAt(sPos) == '<')
        {
          sPos+=1;
        }
        
        pos = sPos - 1;
        
        int begin = pos + 1;
        
        extractedAccount = pAddresses.charAt(pos++);
        
        while(!(extractedAccount == '>' || extractedAccount == ',' || extractedAccount == ';' || extractedAccount == ' ' || extractedAccount =='\r' || extractedAccount == '\n') && (pos <= len))
        {
          extractedAccount = pAddresses.charAt(pos++);
        }
        
        // When the scan reaches the end with no terminator, pos moves one further so that
        // substring(begin, pos - 1) still includes the last character.
        if(pos > len && !(extractedAccount == '>' || extractedAccount == ',' || extractedAccount == ';' || extractedAccount == ' ' || extractedAccount == '\r' || extractedAccount == '\n'))
        {
          pos++;
        }
        
        String str = pAddresses.substring(begin,pos - 1);
        
        if(pExtractAlso)
        {
          addresses.append(str);
        }
        else
        {
          addresses.append('<');
          addresses.append(str);
          addresses.append('>');
        }
        
        comma = true;
      }
      else if(extractedAccount == '"')
      {
        int sPos = pos;
        
        while(pos < len)
        {
          pos++;
          if(pAddresses.charAt(pos) == '"')
          {
            break;
          }
          // A backslash escapes the next character, so an escaped quote does not end the display
          // name.
          if(pAddresses.charAt(pos) == '\\')
          {
            pos++;
          }
        }
      pos++;
      }
      else if(extractedAccount == '=')
      {
        int sPos = pos;
        
        while(pos < len)
        {
          pos++;
          if(pAddresses.charAt(pos) == ' ' || pAddresses.charAt(pos) == '.' || pAddresses.charAt(pos) == '<')
          {
            break;
          }
          
          if(pAddresses.charAt(pos) == '\\')
          {
            pos++;
          }
        }
        
        // A '<' that ends the token is left in place, so the next pass reads the bracketed
        // address.
        if(pAddresses.charAt(pos) != '<')
        {
          pos++;
        }
      }
      else if(extractedAccount == ' ' || extractedAccount == ',' 
        || extractedAccount == ';' 
          || extractedAccount == '\r' || extractedAccount == '\n')
      {
        pos+= 1;
      }
      else
      {
        boolean hasAt = false;
        int begin = pos;
        extractedAccount = pAddresses.charAt(pos++);
        
        while(!(extractedAccount == ','|| extractedAccount == ';') && (pos <= len) && !(extractedAccount == '<'
          || extractedAccount == ' ' 
            || extractedAccount == '"'
              || extractedAccount == '\r' 
                || extractedAccount == '\n'))
        {
          if(pAddresses.charAt(pos) == '@')
          {
            hasAt = true;
          }
          
          extractedAccount = pAddresses.charAt(pos++);
        }
        if(pos > len && !(extractedAccount == '>'
          || extractedAccount == ','
            || extractedAccount == ';'
              || extractedAccount == ' '
                || extractedAccount == '\r'
                  || extractedAccount == '\n'))
        {
          pos+=1;
        }
        
        // A token directly followed by '<' is a display name, not an address, and is dropped.
        if(hasAt && !((pos <= len) && pAddresses.charAt(pos) == '<') && pos - begin > 0)
        {
          String str = pAddresses.substring(begin, pos - 1);
          
          if(pExtractAlso)
          {
           addresses.append(str); 
          }
          else
          {
            addresses.append("<");
            addresses.append(str);
            
            if(str.indexOf('>') < 0)
            {
              addresses.append(">");
            }
          }
          
          comma = true;
        }
      }
      if(comma && pos < len)
      {
        addresses.append(",");
      }
      
      comma = false;
      }catch (Exception e)
      {
                
      }
    } //end while
    
    if(addresses.length() != 0 && addresses.charAt(addresses.length() - 1) == ',')
    {
      addresses.deleteCharAt(addresses.length() - 1);
    }
    
    // If nothing was extracted from non-blank input, the input is returned unchanged rather than
    // an empty list.
    if(addresses.length() == 0 && !pAddresses.trim().equals(""))
    {
      return pAddresses;
    }
    else
    {
      return addresses.toString();
    }
    
    
    
  }
  
  /**
   * Joins the two parts with a space and hashes the result. Host "h" with user "u" sums 104 + 32 +
   * 117 = 253, giving "fd", and swapping the parts gives the same value.
   */
  public static String hashPair(String pString1, String pString2)
  {
    String hashString = pString1 + " " + pString2;
    return hashString(hashString);
  }
  
  /**
   * Sums the character codes, so anagrams hash alike. Only the low 16 bits survive the short cast,
   * and a negative short prints as eight hex digits. "ab" gives 97 + 98 = 195, which is "c3"; a
   * sum of 32768 gives "ffff8000".
   */
  public static String hashString(String pString)
  {
    int stringLength = pString.length();
    int count = 0;
    long counter = 0;
    
    while(count < stringLength)
    {
      counter = counter + pString.charAt(count);
      count+=1;
    }
    
    long primeNumber = Integer.MAX_VALUE;
    int  startValue = (int)(counter % primeNumber);
    String hashString = Integer.toHexString((short)startValue);
    pString = hashString;
    return pString;
  }
  
  /**
   * Removes the first occurrence of pMailAddress, together with its enclosing '<' '>' when
   * present. It then puts pAddItem in front and returns bare comma-separated addresses. The match
   * is a plain substring search.
   */
  public static String replaceAddress(String pMailAddress, String pAllAddresses, String pAddItem)
  {
    String replacedString = pAllAddresses;
    int index = replacedString.indexOf(pMailAddress);
    int replacedLength = pMailAddress.length();
    if(index > -1)
    {
      if(index - 1 > -1 && replacedString.charAt(index - 1) == '<')
      {
        index--;
        replacedLength++;
        
        if(index + replacedLength <replacedString.length() && replacedString.charAt(index + replacedLength) == '>')
        {
          replacedLength++;
        }
      }
    
      replacedString = replacedString.substring(0,index) + replacedString.substring(index + replacedLength, replacedString.length());
    }
    
    if(pAddItem != null && pAddItem.length() > 0)
    {
      replacedString = pAddItem + "," + replacedString;
    }
    
    // Re-extracting drops the doubled separator left where the address was removed.
    return extractAddresses(replacedString,true);
       
  }
  
  // Returns the "=?...?Q?" prefix of the first encoded word in the range, or null
  public static final String extractEncodedWord(byte[] aBuffer, int aBegin, int aEnd)
  {
    // Returns the prefix through the Q marker, such as "=?UTF-8?Q?" from "=?UTF-8?Q?abc?=". It
    // returns null when there is no "=?" or no Q marker after it. Only Q-encoded words are
    // matched.
    String returnValue = null;
    
    int beginIndex = indexOfString(aBuffer,"=?",aBegin,aEnd);
    
    if(beginIndex != -1)
    {
      int endIndex = indexOfString(aBuffer,"?Q?",beginIndex,aEnd);
      
      if (endIndex < 0){
        endIndex = indexOfString(aBuffer,"?q?",beginIndex,aEnd);
      }
      
      if(endIndex != -1)
      {
        byte[] buf = new byte[endIndex + 3 - beginIndex];
        System.arraycopy(aBuffer, beginIndex, buf, 0, endIndex + 3 - beginIndex);
        returnValue = new String(buf);
      }
    }
    
    return returnValue;
  }
  
  /**
   * Build list of labels/categories for saving message to a specified label
   * 
   */
  public static List buildLabelList() 
  {
  
    List st_lbl                       = new List(LangStrings.getString(17),List.IMPLICIT);
    st_lbl.setFitPolicy(List.TEXT_WRAP_ON);
    st_lbl.addCommand(EMCL2.backCommand);
    st_lbl.setCommandListener(EMCL2.instance);
    
    // With count at -1 or 0, the list is empty.
    for(int index = 0; index < count; index++)
    {
      st_lbl.append(LangStrings.getString(labelIds[index]), null);
    }
    
    return st_lbl;
  }
  
    
  
}
